/*
 * Builds the JSON payload that every BI event shares, then either stores it locally or hands it to
 * ObterexBi. The constructor fills attributes (event name, app id, data version, timestamp,
 * session, user) and properties (device, user, version, locale and install data). It reads these
 * from the current user, local storage and device helpers, and uses stored values when no user is
 * known. Subclasses add their own properties after the constructor, before trace() is called.
 * toString() nests properties inside attributes, and that string is what gets stored offline.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.biException.UnRunSessionStartExcption;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;

public class BiBaseEvent {

    private static final String LOG_TAG = BiBaseEvent.class.getSimpleName();
    protected String eventName;
    protected EventTag eventTag;
    protected JsonObject attributes;
    protected JsonObject properties;
    /**
     * Event time in milliseconds, as written to the ts attribute, kept so an offline-stored copy
     * can carry it. It stays 0 if construction failed before ts was set.
     */
    private long timeStamp = 0;

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
        // Rejects a session end when no session has started, before any payload is built, so the
        // caller gets an UnRunSessionStartExcption instead of an event.
        if("session_end".equals(eventName) && !ObterexBi.isIsSessionStarted()){
            throw new UnRunSessionStartExcption();
        }
        Activity ctx = ContextUtils.getCurrentActivity();

        UserInfo user = ContextUtils.getCurrentUser();
        // Every user-derived value is null when there is no current user; later steps then fall
        // back to values kept in local storage.
        String fpid = user == null ? null : user.getUid();
        String serverId = user == null ? null : user.getGameServerId();
        String userLevel = user == null ? null : user.getLevel();
        String userVipLevel = user == null ? null : user.getVipLevel();
        String gameUserId = user == null ? null : user.getGameUserId();
        // Stays 0 unless the stored created_ts record matches this user. It is also sent in the
        // new_user RUM trace.
        long userIdcreatedTs = 0;
        String gameVersionName = DeviceUtils.getGameVersionName(ctx);
        int gameVersionCode = DeviceUtils.getGameVersionCode(ctx);
        // Joins version name and code with a dot, e.g. "1.2" and 15 give "1.2.15".
        String gameVersion = gameVersionName + "." + gameVersionCode;
        attributes = new JsonObject();
        properties = new JsonObject();
        // Any exception in this block is printed and swallowed. The properties after the failing
        // step are then missing, but the event still exists and can be traced.
        try {
            attributes.addProperty("event", eventName);
            attributes.addProperty("app_id", BiEventQueue.getAppTag());
            attributes.addProperty("data_version", BiEventQueue.getDataVersion());
            long ts = SystemUtil.getAppLiveTime();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "bi ts :"+ts);
            // A non-positive app live time falls back to the wall clock, e.g. 0 becomes
            // System.currentTimeMillis().
            ts = ts>0?ts:System.currentTimeMillis();
            attributes.addProperty("ts", String.valueOf(ts));
            timeStamp = ts;
            attributes.addProperty("session_id", ContextUtils.getSessionId());
            if(!TextUtils.isEmpty(fpid)) {
                attributes.addProperty("user_id", fpid);
            }
            properties.addProperty("android_id", DeviceUtils.getAndroidId(ctx));
            properties.addProperty("device", DeviceUtils.getDeviceName());
            properties.addProperty("sdk_version", ObterexSdk.getSdkVersion());
            properties.addProperty("data_from", "android_phone");
            String email = LocalStorageUtils.retrieve(ctx, "account_email",
                null);
            if(!TextUtils.isEmpty(email)) {
                properties.addProperty("email", email);
            }
            String gaid = ObterexBi.getInstance().getGooglePlayAdId();
            if(!TextUtils.isEmpty(gaid)) {
                properties.addProperty("gaid", gaid);
            }
            // Server id, level and VIP level each prefer the current user's value and otherwise
            // use the most recent value kept in local storage. If neither exists, the key is left
            // out.
            if(serverId != null) {
                properties.addProperty("gameserver_id", serverId);
            } else {
                String recentServerId = LocalStorageUtils.retrieve(ctx, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if(recentServerId != null ) {
                    properties.addProperty("gameserver_id", recentServerId);
                }
            }
            if(userLevel != null) {
                properties.addProperty("level", userLevel);
            } else {
                String recentLevel = LocalStorageUtils.retrieve(ctx, "CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if(recentLevel != null) {
                    properties.addProperty("level", recentLevel);
                }
            }
            if(userVipLevel != null) {
                properties.addProperty("vip_level", userVipLevel);
            } else {
                String recentVipLevel = LocalStorageUtils.retrieve(ctx, "CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if(recentVipLevel != null) {
                    properties.addProperty("vip_level", recentVipLevel);
                }
            }

            properties.addProperty("app_version", gameVersion);
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", DeviceUtils.getOsVersion());
            String externalIp = ContextUtils.getExternalIp();
            if(!TextUtils.isEmpty(externalIp)) {
                properties.addProperty("ip", externalIp);
            }
            // The game-supplied language code takes precedence over the runtime one, so lang is
            // written either way.
            String gameLangCode = ObterexSdk.getGameLanguageCode();
            if(gameLangCode != null) {
                properties.addProperty("lang", gameLangCode);
            } else {
                properties.addProperty("lang", RuntimeConstantsUtils.getLanguageCode());
            }

            String installSource = ObterexBi.getInstance().getInstallSource();
            if(!TextUtils.isEmpty(installSource)) {
                properties.addProperty("install_source", installSource);
            }
            if(!TextUtils.isEmpty(gameUserId)) {
                properties.addProperty("game_user_id", gameUserId);
            }
            // app_install_ts and openTime both come from the first-install time; openTime is only
            // used as the install_ts fallback below.
            properties.addProperty("app_install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));
            long openTime = SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity());

            // install_ts comes from one of three sources. If a created_ts record is stored and its
            // fpid matches the current user, that record is used. If a record is stored but does
            // not match, the first-install time is used, or now if that is not positive. If no
            // record is stored, the first launch time is used.
            String jsonCreatedTs = LocalStorageUtils.retrieve(ctx, "created_ts", "");
            if(!TextUtils.isEmpty(jsonCreatedTs)) {
                // The stored record must be a JSON object with fpid and created_ts. A malformed
                // record or a missing fpid key throws, which ends the enclosing try block.
                JsonObject jsonCreatedTsObj = new JsonParser().parse(jsonCreatedTs).getAsJsonObject();

                if (null != fpid && fpid.equals(jsonCreatedTsObj.get("fpid").getAsString())) {
                    userIdcreatedTs = jsonCreatedTsObj.get("created_ts").getAsLong();
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "userIdCreateTs:" + userIdcreatedTs);
                    // Offline new_user events take the earlier of the stored creation time and the
                    // first launch, e.g. 5000 and 3000 give 3000.
                    if (ContextUtils.isOffLineMode() && (eventName.equals("new_user")))
                    {
                        userIdcreatedTs = Math.min(userIdcreatedTs, LocalStorageUtils.getFirstLaunchTs(ctx));
                    }
                    properties.addProperty("install_ts", String.valueOf(userIdcreatedTs));
                }
                else
                {
                    properties.addProperty("install_ts",openTime <= 0?String.valueOf(System.currentTimeMillis()):String.valueOf(openTime));
                }
            } else {
                properties.addProperty("install_ts", LocalStorageUtils.getFirstLaunchTs(ctx));
            }
            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (timeZone != null) {
                properties.addProperty("time_zone", timeZone);
            }
            // The helper class is looked up by name at run time. adid is added only when that
            // class is present and returns a non-empty id; any failure is logged and ignored.
            try {
                Class adjustClass = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
                Object adjustHelper = adjustClass.newInstance();
                Method getAdjustIdMethod = adjustClass.getMethod("getAdjustId");
                String adjustId = (String)getAdjustIdMethod.invoke(adjustHelper);
                if (!TextUtils.isEmpty(adjustId)) {
                    properties.addProperty("adid", adjustId);
                }
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,
                        String.format("ADJUST module not support(%s)", e.getLocalizedMessage()));
            }
            properties.addProperty("os_sdk_number", Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // new_user events are also reported straight away as a RUM trace, separately from trace().
        // It carries the creation time (0 when no record matched) and the fpid.
        if (eventName.equals("new_user")) {
            JsonObject propertis = new JsonObject();
            propertis.addProperty("created_ts", userIdcreatedTs);
            propertis.addProperty("fpid",fpid);
            new RumTraceNormalEvent(eventName,propertis).trace();
        }
    }

    /**
     * In offline mode the event is stored locally when there is no network or no logged-in uid. In
     * every other case it is forwarded to ObterexBi.traceEvent.
     */
    public void trace() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"BI Trace event: " + eventName + ", attributes = "
             + attributes + ", properties = " + properties);
        UserInfo ui = ContextUtils.getCurrentUser();
        if (ContextUtils.isOffLineMode() && (!SystemUtil.isNetWorkAvailable
                || (ui == null || TextUtils.isEmpty(ui.getUid())))) {
                // 存到本地数据库
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"DB Trace event: " + eventName + ", attributes = "
                        + attributes + ", properties = " + properties);

                // The stored row keeps the serialized JSON, the event timestamp, the tag suffix
                // such as ".core", and the uid when a user exists.
                BiBean biBean = new BiBean();
                // Calling toString() here also nests properties into attributes as a side effect.
                biBean.setBiJson(this.toString());
                biBean.setTimeStamp(timeStamp);
                biBean.setTag(getEventTag().getTagSuffix());
                if(ui != null) {
                    biBean.setFpid(ui.getUid());
                }
                ObterexDBInstance.getInstance().addBiBean(biBean);
        } else {
            ObterexBi.getInstance().traceEvent(this);
        }

    }

    public JsonObject getAttributes() {
        return attributes;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    @Override
    public String toString() {
        // Puts properties under the "properties" key of attributes and serializes the result. This
        // changes attributes itself, so getAttributes() returns the nested form afterwards.
        // Repeated calls replace the key rather than duplicating it. Returns an empty string if
        // serialization throws.
        try {
            attributes.add("properties", properties);
            return attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
