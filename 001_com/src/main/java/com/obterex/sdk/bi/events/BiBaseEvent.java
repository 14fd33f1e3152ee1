/*
 * Builds one BI analytics event as two Gson objects: attributes (event name, app id, data version,
 * ts, session id, user id) and properties (device, user, game and install details). All of this
 * happens in the constructor. Subclasses call it first and then add their own keys to the
 * protected properties object. trace() sends the event through ObterexBi or saves it in the local
 * database, and toString() gives the JSON, with properties nested under attributes.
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
    private static final String LOG_TAG = "BiBaseEvent";
    /**
     * Copy of the ts attribute as a long, which trace() stores in the BiBean when the event goes
     * to the database. It stays 0 if the constructor fails before ts is set.
     */
    private long timeStamp = 0;
    protected String eventName;
    protected JsonObject attributes;
    protected JsonObject properties;
    protected EventTag eventTag;

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
        // A session_end event can be built only after ObterexBi reports a started session.
        // Otherwise UnRunSessionStartExcption is thrown before any field is filled.
        if ("session_end".equals(eventName) && !ObterexBi.isIsSessionStarted()) {
            throw new UnRunSessionStartExcption();
        }
        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo currentUser = ContextUtils.getCurrentUser();
        String fpid = currentUser == null ? null : currentUser.getUid();
        String serverId = currentUser == null ? null : currentUser.getGameServerId();
        String level = currentUser == null ? null : currentUser.getLevel();
        String vipLevel = currentUser == null ? null : currentUser.getVipLevel();
        String gameUserId = currentUser == null ? null : currentUser.getGameUserId();
        // app_version joins version name and code with a dot, e.g. name 2.1 and code 40 give
        // 2.1.40.
        String version = DeviceUtils.getGameVersionName(activity) + "." + DeviceUtils.getGameVersionCode(activity);
        attributes = new JsonObject();
        properties = new JsonObject();

        // This stays 0 unless a stored created_ts record belongs to the current uid. The new_user
        // RUM trace below sends it either way.
        long userIdCreateTs=0;
        try {
            attributes.addProperty("event", eventName);
            attributes.addProperty("app_id", BiEventQueue.getAppTag());
            attributes.addProperty("data_version", BiEventQueue.getDataVersion());
            long time = SystemUtil.getAppLiveTime();
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG,"bi ts :"+time);
            // A non-positive value from SystemUtil.getAppLiveTime() falls back to the wall clock,
            // so ts is not 0 or negative.
            if (time <=0){
                time = System.currentTimeMillis();
            }
            attributes.addProperty("ts", String.valueOf(time));
            timeStamp = time;
            attributes.addProperty("session_id", ContextUtils.getSessionId());
            if (!TextUtils.isEmpty(fpid)) {
                attributes.addProperty("user_id", fpid);
            }

            // set other common attribute to properties
            properties.addProperty("android_id", DeviceUtils.getAndroidId(activity));
            properties.addProperty("device", DeviceUtils.getDeviceName());
            properties.addProperty("sdk_version", ObterexSdk.getSdkVersion());
            properties.addProperty("data_from", "android_phone");
            String email = LocalStorageUtils.retrieve(activity, "account_email", null);
            if (!TextUtils.isEmpty(email)) {
                properties.addProperty("email", email);
            }
            String gaid = ObterexBi.getInstance().getGooglePlayAdId();
            if (!TextUtils.isEmpty(gaid)) {
                properties.addProperty("gaid", gaid);
            }

            // Server id, level and vip level each prefer the current user's value, then the last
            // value stored under its CONTEXT_UTILS_RECENTLY key. Each is left out if both are
            // null, and an empty string from the user still counts as set.
            if (serverId != null) {
                properties.addProperty("gameserver_id", serverId);
            } else {
                String recentGameServerId = LocalStorageUtils.retrieve(activity, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (recentGameServerId != null) {
                    properties.addProperty("gameserver_id", recentGameServerId);
                }
            }
            if (level != null) {
                properties.addProperty("level", level);
            } else {
                String recentLevel = LocalStorageUtils.retrieve(activity, "CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (recentLevel != null) {
                    properties.addProperty("level", recentLevel);
                }
            }
            if (vipLevel != null) {
                properties.addProperty("vip_level", vipLevel);
            } else {
                String recentVipLevel = LocalStorageUtils.retrieve(activity, "CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if (recentVipLevel != null) {
                    properties.addProperty("vip_level", recentVipLevel);
                }
            }

            properties.addProperty("app_version", version);
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", DeviceUtils.getOsVersion());
            String ip = ContextUtils.getExternalIp();
            if (!TextUtils.isEmpty(ip)) {
                properties.addProperty("ip", ip);
            }
            // fall back to the device language when the game has not set one
            String lang = ObterexSdk.getGameLanguageCode();
            if (lang == null) {
                properties.addProperty("lang", RuntimeConstantsUtils.getLanguageCode());
            } else {
                properties.addProperty("lang", lang);
            }

            String installSource = ObterexBi.getInstance().getInstallSource();
            if (!TextUtils.isEmpty(installSource)) {
                properties.addProperty("install_source", installSource);
            }
            if (!TextUtils.isEmpty(gameUserId)) {
                properties.addProperty("game_user_id", gameUserId);
            }

            // app_install_ts is the first install time as SystemUtil reports it, with no fallback,
            // while firstInstallTime is kept for the install_ts fallback below.
            properties.addProperty("app_install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));
            long firstInstallTime = SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity());

            // install_ts has three cases. With no stored created_ts record it is the first launch
            // time, and a record whose fpid matches the current uid gives its created_ts. Any
            // other record, or a null uid, gives the first install time, or the current time when
            // that is 0 or less.
            String createdTsJson = LocalStorageUtils.retrieve(activity, "created_ts", "");
            if (TextUtils.isEmpty(createdTsJson)) {
                properties.addProperty("install_ts", LocalStorageUtils.getFirstLaunchTs(activity));
            } else {
                // The stored record must be a JSON object with fpid and created_ts. A missing fpid
                // makes get() return null, so getAsString() throws and the outer try ends here.
                JsonObject jsonObject = new JsonParser().parse(createdTsJson).getAsJsonObject();
                if (fpid != null && fpid.equals(jsonObject.get("fpid").getAsString())) {
                    userIdCreateTs = jsonObject.get("created_ts").getAsLong();
                    LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG,"userIdCreateTs:"+userIdCreateTs);
                    // In offline mode a new_user event takes the earlier of the stored created_ts
                    // and the first launch time, e.g. 1700 and 1500 give 1500.
                    if (ContextUtils.isOffLineMode()) {
                        if(eventName.equals("new_user")) {
                            userIdCreateTs = Math.min(userIdCreateTs, LocalStorageUtils.getFirstLaunchTs(activity));
                        }
                    }
                    properties.addProperty("install_ts", String.valueOf(userIdCreateTs));
                } else {
                    properties.addProperty("install_ts", String.valueOf(firstInstallTime <= 0 ? System.currentTimeMillis() : firstInstallTime));
                }
            }


            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (timeZone != null) {
                properties.addProperty("time_zone", timeZone);
            }

            // the Adjust module is optional, so it is looked up by reflection
            try {
                // Any failure in this lookup, such as the class or getAdjustId being absent, is
                // caught here and only logged. adid is then left out and os_sdk_number is still
                // added.
                Class clientCls = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
                Object obj = clientCls.newInstance();
                Method getAdid = clientCls.getMethod("getAdjustId");
                String adid = (String) getAdid.invoke(obj);
                if (!TextUtils.isEmpty(adid)) {
                    properties.addProperty("adid", adid);
                }
            } catch (Exception ex) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("ADJUST module not support(%s)", ex.getLocalizedMessage()));
            }


            properties.addProperty("os_sdk_number", Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new_user event also sends a RUM trace with created_ts and the uid. created_ts is 0
        // unless a matching stored record was found, and the uid may be null.
        if (eventName.equals("new_user")) {

            JsonObject attributesRum = new JsonObject();
            attributesRum.addProperty("created_ts", userIdCreateTs);
            attributesRum.addProperty("fpid", fpid);
            new RumTraceNormalEvent(eventName, attributesRum).trace();
        }

    }


    /**
     * Sends the event, or stores it in the local database when offline.
     */
    public void trace() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "BI Trace event: " + eventName + ", attributes = " + attributes + ", properties = " + properties);
        UserInfo userInfo=ContextUtils.getCurrentUser();
        // Goes to the local database only in offline mode with no network or no logged-in uid;
        // otherwise ObterexBi sends it.
        if (ContextUtils.isOffLineMode()&&(!SystemUtil.isNetWorkAvailable||userInfo==null||TextUtils.isEmpty(userInfo.getUid()))) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "DB Trace event: " + eventName + ", attributes = " + attributes + ", properties = " + properties);

            // The stored JSON is the string toString() gives and the tag is the event tag's
            // suffix. fpid is set only when a user object exists, whose uid may be empty.
            BiBean biBean=new BiBean();
            biBean.setBiJson(this.toString());
            biBean.setTimeStamp(timeStamp);
            biBean.setTag(getEventTag().getTagSuffix());
            if (userInfo != null) {
                biBean.setFpid(userInfo.getUid());
            }
            ObterexDBInstance.getInstance().addBiBean(biBean);
        } else {
            ObterexBi.getInstance().traceEvent(this);
        }

    }

    public JsonObject getAttributes() {
        return this.attributes;
    }

    public JsonObject getProperties() {
        return this.properties;
    }

    public EventTag getEventTag() {
        return this.eventTag;
    }

    /**
     * Nests properties into attributes under the key properties and returns that JSON. attributes
     * keeps the nested object afterwards, and later calls replace it under the same key. An
     * exception gives an empty string.
     */
    @Override
    public String toString() {
        try {
            attributes.add("properties", properties);
            return attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
