/*
 * Forwards the SDK's analytics callbacks to the ThinkingAnalytics library. initialize builds the
 * shared library instance from a JSON config, and each path that reaches the library checks that
 * instance first, logging an error while it is still null. Login, new-user, user-info and session
 * callbacks turn the current uid, role and level into profile properties and events. Most events
 * pass through getBaseParamsJson, which adds device, app, language, session and user fields. State
 * shared across calls includes the static library instance, the last uid in mUid, the
 * role-id-as-account flag read at init, and static level records that turn level increases into
 * events.
 */
package com.obterex.sdk.marketing.thinkinggame;

import android.app.Activity;
import android.text.TextUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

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
    private static final String LOG_TAG = "ObterexThinkinggameHelper";
    /**
     * Static and null until initialize succeeds; every method that talks to the library tests it
     * first.
     */
    private static ThinkingAnalyticsSDK taInstance;
    /**
     * Filled by getInstance and used by initialize when the config asks for all event types.
     */
    private static List<ThinkingAnalyticsSDK.AutoTrackEventType> allEventTypeList;
    private String mUid = null;

    /**
     * Last known level and VIP level, with -1 meaning nothing has been seen yet; being static,
     * they are shared by every caller of traceLevelUp.
     */
    private static AtomicInteger level = new AtomicInteger(-1);
    private static AtomicInteger viplevel = new AtomicInteger(-1);
    /**
     * When true, the role id from onUserInfoUpdate becomes the library's account id instead of the
     * uid passed at login.
     */
    private boolean mIsRoleIdMainKey = false;

    /**
     * Picks which profile call TGUserSet makes: user_set, user_setOnce or user_add.
     */
    public enum SetUserType {
        USER_SET,
        USER_SETONCE,
        USER_ADD
    }
    /**
     * 自动上报的事件枚举类型：
     * AutoTrackEventType.APP_INSTALL  APP安装事件
     * AutoTrackEventType.APP_START    APP进入前台事件
     * AutoTrackEventType.APP_END      APP进入后台事件
     * AutoTrackEventType.APP_CRASH    APP异常闪退事件
     * AutoTrackEventType.APP_CLICK    APP控件点击事件
     * AutoTrackEventType.APP_VIEW_SCREEN APP浏览页面事件
     */


    private static final ObterexThinkinggameHelper instance = new ObterexThinkinggameHelper();

    /**
     * Each call rebuilds the static list with all six auto-track types before returning the single
     * eagerly created instance. initialize reads that list in its "all" branch, so getInstance
     * must have run before it.
     */
    public static ObterexThinkinggameHelper getInstance() {
        allEventTypeList = new ArrayList<>();
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
        return instance;
    }


    @Override
    public void initialize(JSONObject initConfig) throws Exception {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "thinking game library version = 2.5.2");
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[century game] thinking game init:" + initConfig.toString());
        // getString and getJSONArray throw JSONException if a key is missing, and initialize
        // passes that on; only the role-id flag is optional.
        String appId = initConfig.getString("ta_app_id");
        String serverUrl = initConfig.getString("ta_server_url");
        JSONArray typeJsonArray = initConfig.getJSONArray("ta_typelist");
        if (initConfig.has("is_roleId_cover_accountId")){
            mIsRoleIdMainKey = initConfig.getBoolean("is_roleId_cover_accountId");
        }
        taInstance = ThinkingAnalyticsSDK.sharedInstance(ContextUtils.getCurrentActivity(), appId, serverUrl);

        TDConfig config = TDConfig.getInstance(ContextUtils.getCurrentActivity(), appId, serverUrl);
        config.setDefaultTimeZone(TimeZone.getTimeZone("UTC"));

        //手动设置用户唯一标识（同设备唯一标识）
        String distinctId = DeviceUtils.getUuid(ContextUtils.getCurrentActivity());
        // The distinct id is the stored device uuid, the same value getDistinctId returns, set
        // before auto tracking is turned on.
        taInstance.identify(distinctId);

        // Case-insensitive test on the whole serialized array, so an entry "all" enables every
        // event type and skips the per-name list below.
        if (!typeJsonArray.toString().toLowerCase().contains("\"all\"")){
            //自定配置自动上报的事件
            List<ThinkingAnalyticsSDK.AutoTrackEventType> list = new ArrayList<>();
            for (int i = 0; i < typeJsonArray.length(); i++) {
                switch (typeJsonArray.getString(i)){
                    case "APP_INSTALL":
                        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
                        break;
                    case "APP_START":
                        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
                        break;
                    case "APP_END":
                        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
                        break;
                    case "APP_VIEW_SCREEN":
                        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
                        break;
                    case "APP_CLICK":
                        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
                        break;
                    case "APP_CRASH":
                        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
                        break;
                    // Unknown names are skipped, so a type list with no recognised names leaves
                    // auto tracking off entirely.
                    default:
                        break;
                }
            }
            if (list.size() > 0){
                taInstance.enableAutoTrack(list);
            }
        } else {
            taInstance.enableAutoTrack(allEventTypeList);
        }
    }

    @Override
    public void onUserLogin(final String userId) {
        // The uid is stored even when the library is not ready, so later base params still carry
        // it as fpid.
        mUid = userId;
        if (taInstance != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[century game] thinking game onUserLogin:" + userId);

            // In role-id mode the account login is left to onUserInfoUpdate, which logs in with
            // the role id instead.
            if (!mIsRoleIdMainKey){
                taInstance.login(userId);
            }

        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"[century game] thinking game module not init or init fail");
        }
    }

    @Override
    public void onUserLogout() {
        if (taInstance !=null){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[century game] thinking game onUserLogout");
            // mUid is left as it is, so getBaseParamsJson keeps adding the last fpid until the
            // next login or new user.
            taInstance.logout();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"[century game] thinking game module not init or init fail");
        }
    }

    @Override
    public void onNewUser(String userId){
        if (taInstance != null) {
            Activity activity = ContextUtils.getCurrentActivity();
            JSONObject properties = new JSONObject();
            // Set before the install-time block because that block compares mUid with the stored
            // fpid.
            mUid = userId;
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[century game] thinking game onNewUser:" + userId);
            String deviceEmail = LocalStorageUtils.retrieve(activity, "account_email", null);

            try {
                if (!TextUtils.isEmpty(deviceEmail)) {
                    properties.put("email", deviceEmail);
                }
                properties.put("install_os", DeviceUtils.getOsName());
                properties.put("ip", ContextUtils.getExternalIp());
                properties.put("install_device", DeviceUtils.getDeviceName());
                ObterexSession session = ObterexAccount.getInstance().getSession();
                if (session != null) {
                    String socialType = session.getAccountType().name();
                    if (!TextUtils.isEmpty(socialType)) {
                        properties.put("social_type", socialType);
                    }
                }

                // create ts //
                long localCreateTs = LocalStorageUtils.getFirstLaunchTs(activity);
                long uidCreateTs = localCreateTs;
                String createTsJson = LocalStorageUtils.retrieve(activity, "created_ts", "");
                if (!TextUtils.isEmpty(createTsJson)) {
                    JSONObject uidJsonObject = new JSONObject(createTsJson);
                    uidCreateTs = Long.parseLong(uidJsonObject.getString("created_ts"));
                    if (ContextUtils.isOffLineMode()) {
                        uidCreateTs = Math.min(uidCreateTs, LocalStorageUtils.getFirstLaunchTs(activity));
                    }
                    if (mUid != null && mUid.equals(uidJsonObject.getString("fpid"))) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"userIdCreateTs:" + uidCreateTs);
                        properties.put("install_ts", getUtcDate(uidCreateTs));
                    } else {
                        properties.put("install_ts", getUtcDate(localCreateTs));
                    }
                } else {
                    properties.put("install_ts", getUtcDate(localCreateTs));
                }
                // create ts end //
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!mIsRoleIdMainKey) {
                taInstance.login(userId);
            }
            // Base params are merged into a copy, so the properties built above are not changed.
            JSONObject baseParamsJson = getBaseParamsJson(properties);
            taInstance.user_setOnce(baseParamsJson);
            TGTrace("new_user",baseParamsJson);
            LogUtil.terminal(LogUtil.LogType.m,LogUtil.NetLogType.rum, LOG_TAG,"event new_user:" + baseParamsJson.toString());

        } else {
            LogUtil.terminal(LogUtil.LogType.e,LogUtil.NetLogType.rum, LOG_TAG,"[century game] thinking game module not init or init fail：new_user:"+userId);
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject properties, int whichDataChannel) {
        // channel -1 means all channels, bit 2 is the thinking game channel
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,String.format("[century game] thinking game onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.THINKINGGAME:%d",whichDataChannel,whichDataChannel & ObterexDataChannelType.THINKINGGAME));
        if (whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST || (whichDataChannel & ObterexDataChannelType.THINKINGGAME) != 0) {
            if (properties == null) {
                // With no properties the one-argument overload is used; it sends no base params
                // and stamps the event with the app-live time.
                TGTrace(eventName);
            } else {
                TGTrace(eventName, properties);
            }
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[century game] thinking game onUserInfoUpdate:" + userInfo.toString());
        if (taInstance != null) {
            // Super properties are replaced rather than merged, so fields missing from this update
            // stop being attached to events.
            taInstance.clearSuperProperties();
            try {
                JSONObject jsonObject = new JSONObject(userInfo.toString());
                if (!TextUtils.isEmpty(mUid)) {
                    // The stored uid is added as fpid so it travels with every later event as a
                    // super property.
                    jsonObject.put("fpid", mUid);
                }
                taInstance.setSuperProperties(jsonObject);
                String roleId = userInfo.getGameUserId();
                if (mIsRoleIdMainKey && !TextUtils.isEmpty(roleId)) {
                    // The login comes first, so the user_setOnce and user_set calls that follow
                    // are made after the account id has changed to the role id.
                    taInstance.login(roleId);
                    JSONObject baseParamsJson = getBaseParamsJson(null);
                    taInstance.user_setOnce(baseParamsJson);
                    jsonObject.put("last_login_time",getUtcDate(SystemUtil.getAppLiveTime()));
                }
                taInstance.user_set(jsonObject);

                String level = userInfo.getLevel();
                if (!TextUtils.isEmpty(level)) {
                    // The local string named level hides the static field, so the field is named
                    // through the class. A non-numeric level makes Integer.valueOf throw, and the
                    // catch below logs it.
                    traceLevelUp("level_up", "level", Integer.valueOf(level), ObterexThinkinggameHelper.level);
                }
                String vipLevel = userInfo.getVipLevel();
                if (!TextUtils.isEmpty(vipLevel)) {
                    traceLevelUp("viplevel_up", "vip_level", Integer.valueOf(vipLevel), viplevel);
                }

            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"[century game] thinking game onUserInfoUpdate JSONException:" + e.getMessage());
            }
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"[century game] thinking game module not init or init fail");
        }
    }

    /**
     * Reports an event only when a value rises. Starting from -1, an update to 5 is stored
     * silently, a later 7 sends the event with the field set to 7, and a later 6 or 7 does
     * nothing.
     */
    private void traceLevelUp(String eventName, String field, int newValue, AtomicInteger localRecord) throws JSONException {
        JSONObject properties = new JSONObject();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[century game] thinking game traceLevelUp:" + localRecord.get());
        if (localRecord.get() == -1) {
            //first setting, do not report.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[century game] thinking game un traceLevelUp");
            localRecord.set(newValue);
        } else if (localRecord.get() < newValue) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[century game] thinking game traceLevelUp");
            localRecord.set(newValue);
            properties.put(field, newValue);
            // The properties are merged with base params here, and again inside TGTrace.
            TGTrace(eventName, getBaseParamsJson(properties));
        }
    }



    @Override
    public void onSessionStart() {
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"[century game] thinking game onSessionStart");
        JSONObject properties = new JSONObject();
        try {
            // The last-login time goes to the profile with user_set, so each session start
            // overwrites it.
            properties.put("last_login_time",getUtcDate(SystemUtil.getAppLiveTime()));
            TGUserSet(properties, SetUserType.USER_SET);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TGTrace("session_start",getBaseParamsJson(null));

    }

    @Override
    public void onSesseionEnd() {
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"[century game] thinking game onSesseionEnd");
        JSONObject properties = new JSONObject();
        try {
            // If this put fails, session_end is still tracked, just without a duration.
            properties.put("duration",ContextUtils.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TGTrace("session_end",getBaseParamsJson(properties));
    }

    /**
     * Builds a fresh object, so the caller's properties are never modified. Caller keys come first
     * and are overwritten by base fields of the same name; for example, a "level" passed in is
     * replaced by the current user's level. Returns null only if a JSON put throws.
     */
    private JSONObject getBaseParamsJson(JSONObject properties){
        Activity activity = ContextUtils.getCurrentActivity();
        try {
            JSONObject jsonObj;
            if (properties != null) {
                jsonObj = new JSONObject();
                Iterator<String> iter = properties.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    jsonObj.put(key, properties.get(key));
                }
            } else {
                jsonObj = new JSONObject();
            }

            if (!TextUtils.isEmpty(mUid)) {
                jsonObj.put("fpid", mUid);
            }
            String googleAdId = ObterexBi.getInstance().getGooglePlayAdId();
            if (!TextUtils.isEmpty(googleAdId)) {
                jsonObj.put("google_adid", googleAdId);
            }
            jsonObj.put("app_version", DeviceUtils.getGameVersionName(activity));
            String gameLang = ObterexSdk.getGameLanguageCode();
            if (gameLang != null) {
                jsonObj.put("game_lang", gameLang);
            } else {
                // Without a game language from the SDK, game_lang falls back to the same device
                // language code used for lang.
                jsonObj.put("game_lang", RuntimeConstantsUtils.getLanguageCode());
            }
            jsonObj.put("lang", RuntimeConstantsUtils.getLanguageCode());
            jsonObj.put("android_id", DeviceUtils.getAndroidId(activity));
            jsonObj.put("os", DeviceUtils.getOsName());
            jsonObj.put("os_version", DeviceUtils.getOsVersion());
            jsonObj.put("device", DeviceUtils.getDeviceName());
            UserInfo userInfo = ContextUtils.getCurrentUser();
            String serverId = userInfo == null ? null : userInfo.getGameServerId();
            if (!TextUtils.isEmpty(serverId)) {
                jsonObj.put("server_id", serverId);
            }
            jsonObj.put("sdk_version", ObterexSdk.getSdkVersion());
            String roleId = userInfo == null ? null : userInfo.getGameUserId();
            if (!TextUtils.isEmpty(roleId)) {
                jsonObj.put("role_id", roleId);
            }
            // With no current user, level is reported as 0, and an empty or non-numeric level
            // also gives 0.
            String level = userInfo == null ? "0" : userInfo.getLevel();
            if (!TextUtils.isEmpty(level)) {
                try {
                    jsonObj.put("level", Integer.parseInt(level));
                } catch (NumberFormatException e) {
                    jsonObj.put("level", 0);
                }
            } else {
                jsonObj.put("level", 0);
            }
            // app_id and session_id are always present, while fpid, google_adid, server_id,
            // role_id and time_zone are added only when non-empty.
            jsonObj.put("app_id", ObterexBi.getAppTag());
            jsonObj.put("session_id", ContextUtils.getSessionId());
            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (!TextUtils.isEmpty(timeZone)) {
                jsonObj.put("time_zone", timeZone);
            }

            return jsonObj;
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 仅上报事件名
     * @param eventName 事件名称
     */
    @ApiAnnotation(clazz = LOG_TAG)
    public void TGTrace(String eventName) {
        // The event time is passed explicitly from the app-live time, unlike the two-argument
        // overload, which lets the library stamp the time.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,String.format("[century game] thinking game TGTrace eventname:%s",eventName));
        if (taInstance != null) {
            Date uploadDate = getUtcDate(SystemUtil.getAppLiveTime());
            taInstance.track(eventName, null, uploadDate);
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"[century game] thinking game module not init or init fail");
        }
    }

    /**
     * 上报事件
     * @param eventName 事件名称
     * @param properties 动态属性
     */
    @ApiAnnotation(clazz = LOG_TAG)
    public void TGTrace(String eventName, JSONObject properties) {
        // properties must not be null, because the log line calls toString on it; onTraceData
        // sends null properties to the other overload.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,String.format("[century game] thinking game TGTrace eventname:%s,properties:%s:",eventName,properties.toString()));
        if (taInstance != null) {
            // Every event tracked this way carries the base params, including device, language,
            // session and current-user fields.
            taInstance.track(eventName, getBaseParamsJson(properties));
        } else {
            LogUtil.terminal(LogUtil.LogType.m,LogUtil.NetLogType.rum, LOG_TAG,"[century game] thinking game module not init or init fail");
        }

    }

    /**
     * 用户属性更新
     * @param properties 属性
     * @param type 属性操作类型：set、setOnce 或 add 方式
     */
    @ApiAnnotation(clazz = LOG_TAG)
    public void TGUserSet(JSONObject properties, SetUserType type) {
        // Neither argument may be null, since both are dereferenced for the log. The properties go
        // to the library as given, without base params.
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum,LOG_TAG, String.format("[century game] thinking game TGUserSet ,SetUserType:%s,properties:%s:",type.name(),properties.toString()));
        if (taInstance != null) {
            switch (type) {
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
            LogUtil.terminal(LogUtil.LogType.m,LogUtil.NetLogType.rum, LOG_TAG,"[century game] thinking game module not init or init fail");
        }
    }

    /**
     *
     * @param jsonStr user properties as JSON
     * @param type
     *  0 user_set
     *  1 user_set_once
     *  2 user_add
     *  other type not use user setting
     */
    @ApiAnnotation(clazz = LOG_TAG)
    public void TGUserSet(String jsonStr, int type) {
        // A null or empty string is logged and ignored before any parsing.
        if (TextUtils.isEmpty(jsonStr)) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"[century game] thinking game TGUserSet get null jsonStr");
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG,String.format("[century game] thinking game TGUserSet jsonStr:%s,type:%d",jsonStr,type));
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
                // Types other than 0, 1 or 2 are parsed but then dropped without any library call.
                default:
                    break;
            }

        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"[century game] thinking game TGUserSet fail:" + e.getMessage());

        }
    }

    private Date getUtcDate(long localTs){
        try {
            // The text from this formatter is parsed back by a second formatter with the same
            // pattern, and the parsed Date is returned.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date localDate = new Date(localTs);
            String utcTime = sdf.format(localDate);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date utcDate = sdf2.parse(utcTime);
            return utcDate;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Any formatting or parsing failure falls back to the current time.
        return new Date();
    }

    /**
     * Reads the device uuid again instead of caching it; this is the same id passed to identify in
     * initialize.
     */
    public String getDistinctId(){
        return DeviceUtils.getUuid(ContextUtils.getCurrentActivity());
    }
}
