/*
 * Connects the host SDK's account, session and event callbacks to the ThinkingAnalytics library
 * through one shared helper. initialize must run first: it creates the library instance held in a
 * static field, sets UTC as its default time zone, identifies the device by UUID and turns on the
 * configured auto-track types. Methods that reach the library check that field first and only log
 * when it is null. The login, new-user and user-info callbacks pick the identity (the account uid,
 * or the role id when configured) and push user properties, while events pass through
 * getBaseParamsJson, which adds a shared set of device, app, session and player fields. Level and
 * VIP level are compared with static last-seen values to decide when to emit level-up events.
 */
package com.obterex.sdk.marketing.thinkinggame;

import android.app.Activity;
import android.text.TextUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;
import cn.thinkingdata.android.ThinkingAnalyticsSDK.AutoTrackEventType;

import com.obterex.sdk.ObterexDataChannelType;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.dynamicproxy.ApiAnnotation;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.LogUtil.LogType;
import com.obterex.sdk.utils.LogUtil.NetLogType;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexThinkinggameHelper extends BaseMarketingHelper {

    /**
     * Selects which library user-property call TGUserSet makes: user_set overwrites, user_setOnce
     * sets only keys not yet present, and user_add adds numbers.
     */
    public enum SetUserType {
        USER_SET,
        USER_SETONCE,
        USER_ADD
    }

    private static final String LOG_TAG = ObterexThinkinggameHelper.class.getSimpleName();

    /**
     * The single shared helper that getInstance returns; the static library handle and the level
     * baselines are shared through it.
     */
    private static final ObterexThinkinggameHelper instance = new ObterexThinkinggameHelper();

    /**
     * Holds all six auto-track types; getInstance refills it on every call, and initialize passes
     * it to the library when the configured list contains "all".
     */
    private static List<AutoTrackEventType> allEventTypeList;

    /**
     * Null until initialize succeeds; the tracking methods test it and log instead of calling the
     * library while it is null.
     */
    private static ThinkingAnalyticsSDK taInstance;

    /**
     * Last seen level and VIP level; -1 means no baseline yet, so traceLevelUp records the first
     * value without sending an event.
     */
    private static AtomicInteger level = new AtomicInteger(-1);
    private static AtomicInteger viplevel = new AtomicInteger(-1);

    /**
     * Account uid from onUserLogin or onNewUser; when non-empty it is added as "fpid" to super
     * properties and base params, and onNewUser compares it with the stored creation record.
     */
    private String mUid = null;

    /**
     * When true the library login uses the role id from onUserInfoUpdate, and onUserLogin and
     * onNewUser skip login(uid).
     */
    private boolean mIsRoleIdMainKey = false;

    public static ObterexThinkinggameHelper getInstance() {
        // A new list is built on each call, so it is complete before initialize reads it when the
        // instance was obtained here.
        allEventTypeList = new ArrayList<>();
        allEventTypeList.add(AutoTrackEventType.APP_INSTALL);
        allEventTypeList.add(AutoTrackEventType.APP_START);
        allEventTypeList.add(AutoTrackEventType.APP_END);
        allEventTypeList.add(AutoTrackEventType.APP_VIEW_SCREEN);
        allEventTypeList.add(AutoTrackEventType.APP_CLICK);
        allEventTypeList.add(AutoTrackEventType.APP_CRASH);

        return instance;
    }

    public void initialize(JSONObject config) throws Exception {

        LogUtil.terminal(LogType.d,null, LOG_TAG,"thinking game library version = 2.5.2");

        LogUtil.terminal(LogType.d, null, LOG_TAG, "[century game] thinking game init:" + config.toString());

        // getString and getJSONArray throw JSONException when a key is missing; initialize
        // declares throws Exception, so the failure propagates and the library instance is not
        // created.
        String appId = config.getString("ta_app_id");
        String serverUrl = config.getString("ta_server_url");
        JSONArray typeListArray = config.getJSONArray("ta_typelist");

        //是否使用roleid作为统计唯一值
        //默认使用accountid，如果设置为true则使用roleid
        if (config.has("is_roleId_cover_accountId")) {
            mIsRoleIdMainKey = config.getBoolean("is_roleId_cover_accountId");
        }

        // The library instance and its config use the same app id and server url, so the UTC
        // default time zone applies to this instance.
        taInstance = ThinkingAnalyticsSDK.sharedInstance(ContextUtils.getCurrentActivity(), appId, serverUrl);
        TDConfig.getInstance(ContextUtils.getCurrentActivity(), appId, serverUrl).setDefaultTimeZone(TimeZone.getTimeZone("UTC"));

        String uuid = DeviceUtils.getUuid(ContextUtils.getCurrentActivity());
        // Events are first tied to the device UUID; getDistinctId returns the same value, and a
        // later login call switches to the account or role id.
        taInstance.identify(uuid);

        // This matches the whole serialized array, ignoring case, so an entry "all" turns on all
        // six types. Otherwise only exact upper-case names count, and unknown names are skipped.
        if (typeListArray.toString().toLowerCase().contains("\"all\"")) {
            taInstance.enableAutoTrack(allEventTypeList);
        } else {
            List<AutoTrackEventType> eventTypeList = new ArrayList<>();

            // Names must match exactly; for example ["APP_START","app_end","X"] enables only
            // APP_START.
            int length = typeListArray.length();
            for(int i=0; i<length; i++) {

                String typeStr = typeListArray.getString(i);
                switch (typeStr) {
                    case "APP_INSTALL":
                        eventTypeList.add(AutoTrackEventType.APP_INSTALL);
                        break;
                    case "APP_START":
                        eventTypeList.add(AutoTrackEventType.APP_START);
                        break;
                    case "APP_END":
                        eventTypeList.add(AutoTrackEventType.APP_END);
                        break;
                    case "APP_VIEW_SCREEN":
                        eventTypeList.add(AutoTrackEventType.APP_VIEW_SCREEN);
                        break;
                    case "APP_CLICK":
                        eventTypeList.add(AutoTrackEventType.APP_CLICK);
                        break;
                    case "APP_CRASH":
                        eventTypeList.add(AutoTrackEventType.APP_CRASH);
                        break;
                    default:
                        break;
                }
            }

            // With no recognised names enableAutoTrack is not called, so this method enables no
            // auto-track types.
            if (eventTypeList.size() > 0)
                taInstance.enableAutoTrack(eventTypeList);
        }
    }

    public void onUserLogin(String uid) {
        // The uid is stored even when the library is missing, so base params built later still
        // carry fpid.
        mUid = uid;

        if (taInstance != null) {
            LogUtil.terminal(LogType.d, null, LOG_TAG, "[century game] thinking game onUserLogin:" + uid);

            // In role-id mode login is left to onUserInfoUpdate, which logs in with the role id.
            if (!mIsRoleIdMainKey) {
                taInstance.login(uid);
            }

        } else {
            LogUtil.terminal(LogType.e, null, LOG_TAG, "[century game] thinking game module not init or init fail");
        }
    }

    public void onUserLogout() {
        if (taInstance != null) {
            LogUtil.terminal(LogType.d, null, LOG_TAG, "[century game] thinking game onUserLogout");

            // Clears the library's login id only; mUid is not changed here.
            taInstance.logout();
        } else {
            LogUtil.terminal(LogType.e, null, LOG_TAG, "[century game] thinking game module not init or init fail");
        }
    }


    public void onNewUser(String uid) {
        if (taInstance != null) {
            Activity activity = ContextUtils.getCurrentActivity();
            mUid = uid;
            LogUtil.terminal(LogType.d, null, LOG_TAG, "[century game] thinking game onNewUser:" + uid);
            // The email saved locally under "account_email" is added only when non-empty.
            String email = LocalStorageUtils.retrieve(activity, "account_email", null);
            JSONObject properties = new JSONObject();
            try {
                if (!TextUtils.isEmpty(email)) {
                    properties.put("email", email);
                }
                properties.put("install_os", DeviceUtils.getOsName());
                properties.put("ip", ContextUtils.getExternalIp());
                properties.put("install_device", DeviceUtils.getDeviceName());

                // social_type is the name of the session's account type, added only when a session
                // exists.
                ObterexSession session = ObterexAccount.getInstance().getSession();
                if (session != null) {
                    String platform = session.getAccountType().name();
                    if (!TextUtils.isEmpty(platform)) {
                        properties.put("social_type", platform);
                    }
                }

                // 使用sdk第一次启动时间
                long appFirstLaunchTs = LocalStorageUtils.getFirstLaunchTs(activity);
                // userId以及如果不为空，则获取对应账号时间，
                String createTsJson = LocalStorageUtils.retrieve(activity, "created_ts", "");
                // The stored record is a JSON string holding "created_ts" as a string of
                // milliseconds and the "fpid" it belongs to; when nothing is stored, the first
                // launch time is used.
                if (!TextUtils.isEmpty(createTsJson)) {
                    JSONObject json = new JSONObject(createTsJson);
                    long userIdCreateTs = Long.parseLong(json.getString("created_ts"));
                    // Offline, the earlier of the two times wins; for example, created 1700 and
                    // first launch 1500 gives 1500.
                    if (ContextUtils.isOffLineMode()) {
                        userIdCreateTs = Math.min(userIdCreateTs, LocalStorageUtils.getFirstLaunchTs(activity));
                    }
                    // createts对应账号与当前账号一致
                    if (null != mUid && mUid.equals(json.getString("fpid"))){
                        LogUtil.terminal(LogType.d,null,LOG_TAG,"userIdCreateTs:"+userIdCreateTs);
                        properties.put("install_ts", getUtcDate(userIdCreateTs));
                    }else{ //非该账号，则采用安装时间
                        properties.put("install_ts", getUtcDate(appFirstLaunchTs));
                    }
                } else {
                    properties.put("install_ts", getUtcDate(appFirstLaunchTs));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!mIsRoleIdMainKey) {
                taInstance.login(uid);
            }

            // Base params are merged in and written with user_setOnce, so values already on the
            // user profile are kept; the same object is then sent as the new_user event, and
            // TGTrace merges base params into it again.
            JSONObject baseParamsJson = getBaseParamsJson(properties);
            taInstance.user_setOnce(baseParamsJson);
            TGTrace("new_user", baseParamsJson);
            LogUtil.terminal(LogType.m, NetLogType.rum, LOG_TAG, "event new_user:" + baseParamsJson.toString());
        } else {
            LogUtil.terminal(LogType.e, NetLogType.rum, LOG_TAG, "[century game] thinking game module not init or init fail：new_user:" + uid);
        }
    }


    public void onTraceData(String eventName, JSONObject properties, int whichDataChannel) {
        LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("[century game] thinking game onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.THINKINGGAME:%d",whichDataChannel,(whichDataChannel & ObterexDataChannelType.THINKINGGAME)));
        // -1: all channels, bit 2: thinking game channel
        if (whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST || (whichDataChannel & ObterexDataChannelType.THINKINGGAME) != 0) {

            // Null properties go to the one-argument TGTrace, because the two-argument form calls
            // properties.toString() for its log line and would throw on null.
            if (properties == null) {
                TGTrace(eventName);
            } else {
                TGTrace(eventName, properties);
            }
        }
    }


    public void onUserInfoUpdate(UserInfo userInfo) {
        // userInfo must be non-null, since its toString is used both for this log line and as the
        // JSON source below.
        LogUtil.terminal(LogType.d, null, LOG_TAG, "[century game] thinking game onUserInfoUpdate:" + userInfo.toString());        // level VIP
        if (taInstance != null) {
            // Super properties are cleared first so that keys from an earlier user info do not
            // stay on later events.
            taInstance.clearSuperProperties();
            try {

                // userInfo
                JSONObject properties = new JSONObject(userInfo.toString());
                if(!TextUtils.isEmpty(mUid)){
                    properties.put("fpid",mUid);
                }
                // fpid is added before the object becomes super properties, so later events carry
                // the current uid.
                taInstance.setSuperProperties(properties);

                String roleId = userInfo.getGameUserId();
                // In role-id mode, login switches the library identity to the role id, and the
                // base params are written once to that profile.
                if (mIsRoleIdMainKey && !TextUtils.isEmpty(roleId)) {
                    taInstance.login(roleId);

                    JSONObject baseParamsJson = getBaseParamsJson(null);
                    taInstance.user_setOnce(baseParamsJson);
                    long ts = SystemUtil.getAppLiveTime();
                    Date date = getUtcDate(ts);
                    // last_login_time is added after setSuperProperties, so it reaches only the
                    // user_set below and is not added to every event.
                    properties.put("last_login_time", date);
                }

                taInstance.user_set(properties);

                //level up
                String levelStr = userInfo.getLevel();
                if (!TextUtils.isEmpty(levelStr)) {
                    traceLevelUp("level_up", "level", Integer.parseInt(levelStr), level);
                }
                String vipStr = userInfo.getVipLevel();
                if (!TextUtils.isEmpty(vipStr)) {
                    traceLevelUp("viplevel_up", "vip_level", Integer.parseInt(vipStr), viplevel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(LogType.e, null, LOG_TAG, "[century game] thinking game onUserInfoUpdate JSONException:" + e.getMessage());
            }
        } else {
            LogUtil.terminal(LogType.e, null, LOG_TAG, "[century game] thinking game module not init or init fail");
        }

    }

    /**
     * Emits an event only for a value strictly higher than the last one seen. Example: with
     * baseline -1, level 5 is stored silently; level 7 then sends the event and stores 7; level 6
     * sends nothing. The baselines are static and are not reset per user.
     */
    private void traceLevelUp(String eventName, String key, int levelCount, AtomicInteger atomicInt) throws JSONException {
        JSONObject properties = new JSONObject();
        LogUtil.terminal(LogType.d, null, LOG_TAG, "[century game] thinking game traceLevelUp:" + atomicInt.get());
        if (atomicInt.get() == -1) {
            LogUtil.terminal(LogType.d, null, LOG_TAG, "[century game] thinking game un traceLevelUp");
            atomicInt.set(levelCount);
        } else if (atomicInt.get() < levelCount) {
            LogUtil.terminal(LogType.d, null, LOG_TAG, "[century game] thinking game traceLevelUp");
            atomicInt.set(levelCount);
            properties.put(key, levelCount);
            // The payload is the key and its new value plus base params; TGTrace merges base
            // params again before sending.
            TGTrace(eventName, getBaseParamsJson(properties));
        }
    }

    public void onSessionStart() {
        LogUtil.terminal(LogType.e, null, LOG_TAG, "[century game] thinking game onSessionStart");
        JSONObject properties = new JSONObject();
        try {
            long ts = SystemUtil.getAppLiveTime();
            // The time is written as a Date user property before the session_start event is sent.
            properties.put("last_login_time", getUtcDate(ts));
            TGUserSet(properties, SetUserType.USER_SET);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TGTrace("session_start", getBaseParamsJson(null));
    }

    public void onSesseionEnd() {
        LogUtil.terminal(LogType.e, null, LOG_TAG, "[century game] thinking game onSesseionEnd");
        JSONObject properties = new JSONObject();
        try {
            // If the put fails, properties stays empty and session_end still goes out with base
            // params only.
            properties.put("duration", ContextUtils.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TGTrace("session_end", getBaseParamsJson(properties));
    }


    /**
     * Builds a new object: it copies the caller's top-level entries, then adds shared fields, and
     * keys written here replace caller keys of the same name, such as "level" or "fpid". With null
     * input only the shared fields are set. On JSONException it returns null rather than a partly
     * filled object.
     */
    private JSONObject getBaseParamsJson(JSONObject properties) {
        Activity activity = ContextUtils.getCurrentActivity();
        JSONObject paramsJson = null;
        try {
            if (null != properties) {
                paramsJson = new JSONObject();
                Iterator<String> it = properties.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    paramsJson.put(key, properties.get(key));
                }
            }else {
                paramsJson = new JSONObject();
            }

            if(!TextUtils.isEmpty(mUid)){
                paramsJson.put("fpid", mUid);
            }

            // The advertising id and, further down, server id, role id and time zone are added
            // only when non-empty; all other fields are always written.
            String googleAdid = ObterexBi.getInstance().getGooglePlayAdId();
            if(!TextUtils.isEmpty(googleAdid)) {
                paramsJson.put("google_adid", googleAdid);
            }

            String appVersion = DeviceUtils.getGameVersionName(activity);
            paramsJson.put("app_version",appVersion);


            // game_lang prefers the language set by the game and falls back to the runtime
            // language code, which is also sent as "lang".
            String lang = ObterexSdk.getGameLanguageCode();

            if(null != lang){
                paramsJson.put("game_lang", lang);
            }else {
                lang = RuntimeConstantsUtils.getLanguageCode();
                paramsJson.put("game_lang", lang);
            }

            String systemlLang = RuntimeConstantsUtils.getLanguageCode();
            paramsJson.put("lang", systemlLang);

            String android_id = DeviceUtils.getAndroidId(activity);
            paramsJson.put("android_id", android_id);

            String os = DeviceUtils.getOsName();
            paramsJson.put("os", os);

            String osv = DeviceUtils.getOsVersion();
            paramsJson.put("os_version", osv);

            String device = DeviceUtils.getDeviceName();
            paramsJson.put("device", device);

            // The current user may be null; server id and role id are then left out.
            UserInfo user = ContextUtils.getCurrentUser();

            String server_id = null == user ? null : user.getGameServerId();
            if (!TextUtils.isEmpty(server_id)) {
                paramsJson.put("server_id", server_id);
            }


            String sdk_version = ObterexSdk.getSdkVersion();
            paramsJson.put("sdk_version", sdk_version);

            String roleId= null == user ? null : user.getGameUserId();
            if (!TextUtils.isEmpty(roleId)) {
                paramsJson.put("role_id", roleId);
            }

            // With no current user the level is "0", and an empty or non-numeric level is sent
            // as 0.
            String levelStr= null == user ? "0" : user.getLevel();
            if (!TextUtils.isEmpty(levelStr)) {
                try {
                    paramsJson.put("level", Integer.parseInt(levelStr));
                } catch (NumberFormatException e) {
                    paramsJson.put("level", 0);
                }
            }else {
                paramsJson.put("level", 0);
            }

            paramsJson.put("app_id", ObterexBi.getAppTag());

            paramsJson.put("session_id", ContextUtils.getSessionId());

            String time_zone = DeviceUtils.getCurrentTimeZone();
            if(!TextUtils.isEmpty(time_zone)) {
                paramsJson.put("time_zone", time_zone);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return paramsJson;
    }


    /**
     * Sends the event with no properties and an explicit event time from getAppLiveTime via
     * getUtcDate; the two-argument form instead adds base params and passes no time.
     */
    @ApiAnnotation(clazz = "ObterexThinkinggameHelper")
    public void TGTrace(String eventName) {
        LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("[century game] thinking game TGTrace eventname:%s", eventName));

        if (taInstance != null) {
            long ts = SystemUtil.getAppLiveTime();
            Date eventDateTime = getUtcDate(ts);
            taInstance.track(eventName, null, eventDateTime);
        } else {
            LogUtil.terminal(LogType.e, null, LOG_TAG, "[century game] thinking game module not init or init fail");
        }
    }

    /**
     * Merges base params into the properties before tracking; properties must not be null, because
     * the log line calls toString on it.
     */
    @ApiAnnotation(clazz = "ObterexThinkinggameHelper")
    public void TGTrace(String eventName, JSONObject properties) {
        LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("[century game] thinking game TGTrace eventname:%s,properties:%s:", eventName, properties.toString()));

        if (taInstance != null) {
            taInstance.track(eventName, getBaseParamsJson(properties));
        } else {
            LogUtil.terminal(LogType.m, NetLogType.rum, LOG_TAG, "[century game] thinking game module not init or init fail");
        }
    }

    /**
     * Dispatches to the library's user_set, user_setOnce or user_add and passes properties as
     * given, without base params; properties must be non-null for the log line.
     */
    @ApiAnnotation(clazz = "ObterexThinkinggameHelper")
    public void TGUserSet(JSONObject properties, SetUserType setType) {
        LogUtil.terminal(LogType.d, NetLogType.rum, LOG_TAG, String.format("[century game] thinking game TGUserSet ,SetUserType:%s,properties:%s:", setType.name(), properties.toString()));

        if (taInstance != null) {
            switch (setType) {
                case USER_SET:
                    taInstance.user_set(properties);
                    break;
                case USER_SETONCE:
                    taInstance.user_setOnce(properties);
                    break;
                case USER_ADD:
                    taInstance.user_add(properties);
                    break;
                default:
                    break;
            }
        } else {
            LogUtil.terminal(LogType.m, NetLogType.rum, LOG_TAG, "[century game] thinking game module not init or init fail");
        }
    }

    /**
     * type: 0-user_set,1-user_setOnce,2-user_add
     * jsonStr: json字符串
     * @param jsonStr
     * @param type
     */
    @ApiAnnotation(clazz = "ObterexThinkinggameHelper")
    public void TGUserSet(String jsonStr, int type) {
        // Null or empty strings are rejected before parsing; a type other than 0, 1 or 2 parses
        // the JSON and then does nothing.
        if (TextUtils.isEmpty(jsonStr)) {
            LogUtil.terminal(LogType.e, null, LOG_TAG, "[century game] thinking game TGUserSet get null jsonStr");
            return;
        }
        LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("[century game] thinking game TGUserSet jsonStr:%s,type:%d", jsonStr, type));

        try {
            JSONObject properties = new JSONObject(jsonStr);
            switch (type) {
                case 0:
                    TGUserSet(properties, SetUserType.USER_SET);
                    break;
                case 1:
                    TGUserSet(properties, SetUserType.USER_SETONCE);
                    break;
                case 2:
                    TGUserSet(properties, SetUserType.USER_ADD);
                    break;
            }
        } catch (JSONException e) {
            LogUtil.terminal(LogType.e, null, LOG_TAG, "[century game] thinking game TGUserSet fail:" +e.getMessage());
        }
    }


    //tsdump 毫秒数
    private Date getUtcDate(long tsdump) {
        // Formats the instant and parses the text back, using one pattern and the default time
        // zone for both steps; on any failure it returns the current time instead.
        try{
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");  //设置想要转化的时间格式
            SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");  //设置想要转化的时间格式
            return utcDateFormat.parse(simpleDate.format(new Date(tsdump)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * Returns the device UUID that initialize passed to identify, read again through the current
     * activity.
     */
    public String getDistinctId() {
        return DeviceUtils.getUuid(ContextUtils.getCurrentActivity());
    }
}
