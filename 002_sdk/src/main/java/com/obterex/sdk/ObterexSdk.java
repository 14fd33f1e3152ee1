/*
 * Static entry point for an Android game SDK: onCreate captures the launch activity, starts RUM
 * and registers a connectivity receiver and lifecycle callbacks, and install then reads the
 * bundled ddCommon.json asset, decrypts its secret block and chooses an offline (pre-config) or
 * online install. Both paths load a config through ConfigUtils into modulesInitFormConfig. That
 * method builds modules by reflection into enabledModules, or into pendingModules when a module
 * needs a logged-in user, sets sdkInstalled or sdkProInstalled, and drains the jobQueue of calls
 * that runOrDelay held back. checkNetWork's ping result reaches netWorkChange, which can re-run a
 * deferred install or upgrade a pre-config install to a full one. All state is static, and
 * onCreate must run before install because install reads the current activity.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.dynamicproxy.ApiAnnotation;
import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LibIOUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.PermissionUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SuperDialog;
import com.obterex.sdk.utils.SystemUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through its static members; every field below is process-wide state shared by install,
 * the network callbacks and the lifecycle callbacks.
 */
@SuppressWarnings({"Convert2Diamond", "rawtypes"})
public class ObterexSdk {
    private static final String       LOG_TAG      = ObterexSdk.class.getSimpleName();

    /**
     *
     *  The name of CenturyGame SDK.
     */
    private static final String       SDK_NAME      = "CenturyGame SDK for Android";

    /**
     * The version of current CenturyGame SDK.
     */
    private static final String       SDK_VERSION   = "3.3.2.1";

    // Filled by initRum from the manifest meta-data key dd_sdk_unity_version; when it is
    // non-empty, getSdkVersion reports a combined version string.
    private static String UNITY_SDK_VERSION = null;

    // Holds jobs that runOrDelay receives while neither install flag is set; runJobsInQueue
    // replays them in poll order once modulesInitFormConfig succeeds.
    private static final JobQueue      jobQueue      = new JobQueue();

    // Stored by registerPushNotificationListener, read through getNotificationListener, and reset
    // to null when the launch activity is destroyed, so it must be registered again after that.
    public interface OnReceivePushNotificationListener extends Proguard {
        void onReceivePushNotification(String title, boolean isForeground, String marketingPayload);

        void onPushRegisterReady(boolean isSuccess, String error);

        void onPushNotificationClickBack(String marketingPayload);
    }

    // Stored by registerMarketingListener and, like the push listener, reset to null in
    // onActivityDestroyed of the launch activity.
    public interface OnReceiveMarketingMessageListener extends Proguard {
        void onReceiveMarketingMessage(String messageType, String title, String message);
    }

    // onSuccess can fire more than once for one game start: once after a pre-config install, and
    // again when netWorkChange later loads the remote config through mInstallListener.
    public interface OnInstallSdkListener extends Proguard {
        void onSuccess();

        void onError(ObterexError error);
    }

    // Modules that have been initialized and receive the lifecycle, session, payment and network
    // fan-out. Keys are module names exactly as they appear in the config's modules array, while
    // callApi looks them up in lower case, so callApi reaches a module only if its config name is
    // lower case.
    private static final EnabledModules             enabledModules        = new EnabledModules();

    // Config blocks of modules whose isUserLoginRequired is true. onNewUser and onUserLogin
    // initialize them and move the instances into enabledModules, but they leave these entries in
    // place, so each later login or new-user call initializes them again and replaces the
    // enabledModules entry.
    private static final Map<String, JSONObject>    pendingModules        = new HashMap<String, JSONObject>();

    // Set only by installOffLine; netWorkChange uses it to report the outcome of upgrading a
    // pre-config install to the full remote config.
    private static OnInstallSdkListener mInstallListener = null;

    // sdkInstalled marks a full install from remote config and sdkProInstalled an install from the
    // pre-config; modulesInitFormConfig always sets exactly one of them. isModuleEnabled checks
    // only sdkInstalled, so callApi treats every module as disabled in pre-config mode.
    private static boolean sdkInstalled           = false;
    private static boolean sdkProInstalled           = false;

    // Both listeners are null until registered and are reset to null when the launch activity is
    // destroyed.
    private static OnReceivePushNotificationListener  notificationListener = null;
    private static OnReceiveMarketingMessageListener  marketingListener = null;

    // Language code from SystemUtil.getLanguageCode; it becomes null if that lookup returns null,
    // and in that case the activity's locale is left unchanged.
    private static String gameLanguageCode = null;
    // Toggled only by onActivityStarted and onActivityStopped of the launch activity; other
    // activities leave it unchanged.
    private static boolean isForeground = false;

    // The proConfig_android_<environment> value from the decrypted secret; the private install
    // passes it to ConfigUtils.loadConfig when the game is in offline mode and no network is
    // available.
    private static String preConfig = null;

    // Set by setExtraPermission and requested at the start of each private install call.
    private static ArrayList<String>  extraPermission = null;

    // Class name of the launch activity, recorded in onCreate; the lifecycle callbacks skip any
    // activity whose class name differs from it.
    private static String launchActivity = null;

    /**
     * Supported game language.
     */
    public enum ObterexLanguage implements Proguard {
        /**
         * setGameLanguage converts these names through SystemUtil.getLanguageCode; the two Chinese
         * variants get dedicated Locale constants there.
         */
        Arabic,               //阿拉伯语
        Dutch,             //荷兰语
        English,          //英语
        French,             //法语
        German,             //德语
        Indonesian,         //印尼语
        Italian,             //意大利语
        Japanese,           //日语
        Korean,             //韩国语
        Norwegian,          //挪威语
        Polish,             //波兰语
        Portuguese,         //葡萄牙语
        Russian,            //俄语
        SimplifiedChinese, //中文简体
        Spanish,            //西班牙语
        Swedish,            //瑞典语
        Thai,               //泰语
        TraditionalChinese, //中文繁体
        Turkish             //土耳其语
    }

    // Built in onCreate with the system connectivity-change action and
    // NetWorkCallBackImp.NETWORKCALL_ACTION; the second action is what checkHandler broadcasts.
    private static IntentFilter intentFilter;

    // Receiver registered on the Application in onCreate and unregistered in onActivityDestroyed
    // of the launch activity.
    private static NetWorkCallBackImp netWorkCallBack;

    /**
     * Install Obterex SDK.  the first funtion to call in obterex sdk
     * @param settings Advanced settings for installing SDK.
     * @param listener Listener for listening the success or error event.
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void install(ObterexSettings settings, OnInstallSdkListener listener) {

        // Sandbox enables logging; no branch here disables it again for other environments.
        if(settings.getEnviroment() == ObterexSettings.EnviromentType.Sandbox){
            LogUtil.setLOG(true);
        }

        // Requires onCreate to have stored an activity. If it is null, the asset read below throws
        // a NullPointerException, which the catch reports as ErrorUnspecific.
        Activity activity = ContextUtils.getCurrentActivity();
        try {
            // Until the first ping result arrives, settings and listener are kept so netWorkChange
            // can call this method again once connectivity is known; after that they are no longer
            // updated.
            if(!isPingComplete){
                installSdkListener = listener;

                obterexSettings = settings;

            }

            // The secret field is decrypted with a key made from the package name followed by two
            // dots, so the asset only decrypts under the package it was built for; encoding and
            // cipher exceptions from that step become ConfigFileParsingfailure below.
            String assetsName = "ddCommon.json";
            String configStr = LibIOUtils.toString(activity.getAssets().open(assetsName), "UTF-8");
            String configPackageName = activity.getPackageName();
            JSONObject json = new JSONObject(configStr);
            String secret = json.getString("secret");
            String decodeString = DeviceUtils.decryptAES(secret, String.format("%s..", configPackageName));

            // The decrypted JSON must contain game_id, game_key and the proConfig key read further
            // down; a missing key throws JSONException, which falls into the ErrorUnspecific
            // branch.
            json = new JSONObject(decodeString);
            String gameId = json.getString("game_id");
            String gameKey = json.getString("game_key");
            /**
             * 获取 fpcs_url_backup 的内容
             */
            JSONObject secretJson = json;
            // The plain asset is parsed again because json now holds the decrypted object;
            // platform.android.fpcs_url_backup maps environment names to backup config endpoints.
            json = new JSONObject(configStr);
            json = json.getJSONObject("platform");
            JSONObject androidJSON = json.getJSONObject("android");
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "androidJSON:" + androidJSON.toString());
            // For example, EnviromentType.Sandbox gives "sandbox", which selects
            // fpcs_url_backup.sandbox and the secret key proConfig_android_sandbox.
            String envirnStr = settings.getEnviroment().name().toLowerCase();
            if(androidJSON.has("fpcs_url_backup")) {
                JSONObject configBackup = androidJSON.getJSONObject("fpcs_url_backup");
                if (configBackup.has(envirnStr)) {
                    setConfigEndpointBackup(configBackup.getString(envirnStr));
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("%s configbackup:%s",envirnStr, configBackup));
                }
            }

            String preConfigKey = String.format("proConfig_android_%s",envirnStr);

            // getString throws when the key is absent, so the secret must carry this key even for
            // online games; an empty value is what selects the online path.
            String proConfig = secretJson.getString(preConfigKey);

            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "gameType:" + (!TextUtils.isEmpty(proConfig)? "offline":"online"));
            // A non-empty pre-config goes through installOffLine, which may wait for the ping; an
            // empty one installs online immediately.
            if(!TextUtils.isEmpty(proConfig)){
                installOffLine(activity,gameId,gameKey,settings,listener,proConfig);
            }else{
                install(activity,gameId,gameKey,settings,listener);
            }
        } catch (Exception e) {
            // IOException (missing or unreadable asset) maps to ConfigFileNotExistError, encoding
            // and cipher failures to ConfigFileParsingfailure, and everything else, JSONException
            // included, stays ErrorUnspecific with the exception message attached.
            ObterexError error = ObterexError.ErrorUnspecific;
            if (e instanceof IOException) {
                error = ObterexError.ConfigFileNotExistError;
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, error.toJsonString());
            } else if (e instanceof UnsupportedEncodingException
                    || e instanceof NoSuchAlgorithmException
                    || e instanceof NoSuchPaddingException
                    || e instanceof InvalidKeyException
                    || e instanceof BadPaddingException
                    || e instanceof IllegalBlockSizeException) {
                error = ObterexError.ConfigFileParsingfailure;
                error.setExtra(e.getLocalizedMessage());
                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
            } else {
                error.setExtra(e.getLocalizedMessage());
                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
            }
            listener.onError(error);
        }
    }

    private static void installOffLine(Activity activity, String gameId, String gameKey, ObterexSettings settings, OnInstallSdkListener listener, String preConfig) {
        // Offline mode is switched on before anything else, so the private install later chooses
        // between pre-config and remote loading based on network availability.
        ContextUtils.setIsOffLineMode(true);
        if(!TextUtils.isEmpty(preConfig)){
            mInstallListener = listener;
            ObterexSdk.preConfig = preConfig;

            // Once the ping has finished, the install runs now. Otherwise isinstallCalled makes
            // netWorkChange call the public install again, which re-reads the asset and comes back
            // here with isPingComplete true.
            if(isPingComplete){
                //安装离线模式
                install(activity,gameId,gameKey,settings,listener);
            } else {
                isinstallCalled = true;
            }
        }else{
            //首次启动游戏，pre-config 为空，需要联网安装
            listener.onError(ObterexError.ProConfigEmptyError);
        }
    }

    /**
     * Installs the SDK with the decrypted game id and key.
     * @param activity
     * @param gameId
     * @param gameKey
     * @param settings
     * @param listener
     */
    private static void install(Activity activity, String gameId, String gameKey, ObterexSettings settings, OnInstallSdkListener listener) {
        // A null listener throws; when reached from the public install, that exception is caught
        // there like any other install failure.
        if (listener == null) {
            throw new RuntimeException("exception:Funpluslistener is null");
        }
        // Permissions are requested before the installed check, so every install call, repeats
        // included, asks again.
        if(null != extraPermission && extraPermission.size() > 0) {
            PermissionUtil.requestPermission(activity, extraPermission);
        }
        // check if sdk is installed.
        if (isSdkInstalled()) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");

            listener.onSuccess();
            return;
        }
        // Game id and key, then the settings-derived runtime constants, are stored before either
        // config load starts.
        ContextUtils.initialize(activity, gameId, gameKey);

        RuntimeConstantsUtils.update(settings);

        LocalStorageUtils.saveFirstLaunchIfNeed(activity);

        Log.d(LOG_TAG, "netWorkChange ContextUtils.isOffLineMode()" + ContextUtils.isOffLineMode() +
                "SystemUtil.isNetWorkAvailable in：" + SystemUtil.isNetWorkAvailable);
        // Offline game with no network: load from the stored pre-config string. Any other case,
        // including an offline game that has a network, loads the remote config and installs
        // fully.
        if(ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable){
            Log.d(LOG_TAG, "netWorkChange ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable in");
            LogUtil.terminal(LogUtil.LogType.d,null, "network_change","!!!NetworkUtils.isNetWorkAvailable");
            SystemUtil.isNetWorkAvailable = false;
            ConfigUtils.loadConfig(preConfig, new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    boolean fromPreConfig = true;
                    // "sdk_inited" true selects the full-install branch of modulesInitFormConfig.
                    // An absent value or a parse failure leaves fromPreConfig true, which selects
                    // the pre-config branch.
                    if(config.has("sdk_inited")) {
                        //离线模式
                        try {
                            fromPreConfig = !config.getBoolean("sdk_inited");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modulesInitFormConfig(config,listener,fromPreConfig);
                }

                @Override
                public void onError(ObterexError error) {
                    LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "Failed to install CenturyGame SDK, error: " + error.toJsonString());
                    listener.onError(error);
                }
            });
        }else{
            Log.d(LOG_TAG, "netWorkChange out");
            // Remote config always takes the full-install branch of modulesInitFormConfig
            // (fromPreConfig false).
            ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    modulesInitFormConfig(config,listener,false);
                }

                @Override
                public void onError(ObterexError error) {
                    LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "Failed to install CenturyGame SDK, error: " + error.toJsonString());
                    listener.onError(error);
                }
            });
        }
    }

    // Expects an optional config object (log_white_list, verified_sdk_version, verified_version)
    // and a required modules array whose names each have a same-named object; any exception
    // escaping the steps below ends the install with SdkNotInstall, and modules already
    // initialized stay in enabledModules.
    private static void modulesInitFormConfig(JSONObject config,OnInstallSdkListener listener, boolean fromPreConfig){
        // start to initialize each module.
        try {
            //进入白名单
            if(config.has("config")){
                JSONObject configJO = config.getJSONObject("config");
                if(configJO != null && configJO.has("log_white_list")){
                    JSONArray logwhiteList = configJO.getJSONArray("log_white_list");
                    String androidId = DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity());
                    String gameVerion = DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity());
                    // The whitelist flag is cleared and then set when the list's JSON text
                    // contains a quoted all or ALL, the quoted Android id, or the quoted game
                    // version name; for example, ["1.2.0"] matches version name 1.2.0 because the
                    // quotes force a whole-entry match.
                    LogUtil.setInWhileList(false);
                    String logwhiteListStr = logwhiteList.toString();
                    if(logwhiteListStr.contains("\"all\"") || logwhiteListStr.contains("\"ALL\"")){
                        LogUtil.setInWhileList(true);
                    }else if(!TextUtils.isEmpty(androidId) && logwhiteListStr.contains(String.format("\"%s\"",androidId))){
                        LogUtil.setInWhileList(true);
                    }else if(!TextUtils.isEmpty(gameVerion) && logwhiteListStr.contains(String.format("\"%s\"",gameVerion))){
                        LogUtil.setInWhileList(true);
                    }
                }
            }
            // A missing modules array throws and fails the whole install.
            JSONArray moduleArray = config.getJSONArray("modules");

            for (int i = 0; i < moduleArray.length(); i++) {
                String moduleName = moduleArray.getString(i);
                // A missing per-module object throws and aborts the loop and the install, whereas
                // a module class that cannot be resolved below is only logged and skipped.
                JSONObject moduleConfig = config.getJSONObject(moduleName);
                BaseModule moduleInstance = null;
                try {
                    moduleInstance = getModuleByName(moduleName);
                }catch (Exception e){
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, moduleName + " module init fail，check config again - ClassNotFoundException");
                }
                if (moduleInstance != null) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, moduleInstance.getModuleName() + "mode has config");
                    // Modules that need a user are parked with their config until onNewUser or
                    // onUserLogin.
                    if (!moduleInstance.isUserLoginRequired()) {
                        moduleInstance.initialize(moduleConfig);
                        enabledModules.put(moduleName, moduleInstance);
                    } else {
                        pendingModules.put(moduleName, moduleConfig);
                    }
                }
            }

            // sdk install success
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("CenturyGame SDK version:%s\n Enabled modules: %s\n Pending modules: %s", getSdkVersion(), enabledModules.keySet(), pendingModules.keySet()));

            // The push_reback_open flag is saved by onCreate when the launch intent came from a
            // push notification; here it is reported once as an open event through a helper called
            // by class name, and then reset to false.
            boolean pushOpen = LocalStorageUtils.retrieveBoolean(ContextUtils.getCurrentActivity(), "push_reback_open",  false);

            try {
                if(pushOpen) {
                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "pushOpen:" + pushOpen);
                    ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.caffeine.fcm.ObterexFcmHelper", "caffeinePushEventReport", new Class[]{String.class}, new Object[]{"open"});
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "push back open");

                    LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "push_reback_open");
                    LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "push_reback_open", false);
                    pushOpen = LocalStorageUtils.retrieveBoolean(ContextUtils.getCurrentActivity(), "push_reback_open",  false);

                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "pushOpen:" + pushOpen);
                }
            }catch (Exception e){
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("tag:%s\n,%s",LOG_TAG,e.getMessage()));
            }

            // The pre-config branch has no guard and reruns on every call, and it reports success
            // before replaying queued jobs. The full branch runs only on the first full install,
            // replays the queue before reporting success, and is the only path that checks
            // versions, although the module loop above has already run again.
            if(fromPreConfig) {
                sdkProInstalled = true;
                sdkInstalled = false;
                listener.onSuccess();
                runJobsInQueue();
                // Tells every enabled module the network state last recorded in SystemUtil.
                onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            } else {
                if (!isSdkInstalled())
                {
                    sdkProInstalled = false;
                    sdkInstalled = true;
                    runJobsInQueue();
                    listener.onSuccess();
                    onNetWorkConnect(SystemUtil.isNetWorkAvailable);
                    checkGameVersion(config);
                }
            }

        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "The configuration document is not in a well format.");
            e.printStackTrace();
            listener.onError(ObterexError.SdkNotInstall);
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "The configuration error" + e.getMessage());
        }

    }

    private static void checkGameVersion(JSONObject config) {
        //debug 模式不限制

        String environment = RuntimeConstantsUtils.getEnvironment();
        // Compares against the lower-cased name that RuntimeConstantsUtils stored from the install
        // settings.
        if(!environment.equals(ObterexSettings.EnviromentType.Production.name().toLowerCase())) {
            return;
        }

        try {
            Activity activity = ContextUtils.getCurrentActivity();

            String versionName = DeviceUtils.getGameVersionName(activity);
            String sdkVersion = getSdkVersion();

            JSONObject configDict =config.getJSONObject("config");
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, String.format("Game versionName: %s\nCenturyGame SDK version: %s\nCenturyGame SDK configDict: %s", versionName, sdkVersion, configDict.toString()));

            if(!configDict.has("verified_sdk_version")){
                showVersionAlter("CenturyGame SDK");
                return;
            }

            JSONArray verifiedVersion = configDict.getJSONArray("verified_sdk_version");

            // The all test looks at the serialized text without quotes, so it passes when any
            // entry contains those letters; a specific version must match a whole quoted entry.
            if(verifiedVersion.toString().contains("all") || verifiedVersion.toString().contains(String.format("\"%s\"", sdkVersion))) {
                if(!configDict.has("verified_version")){
                    showVersionAlter("Game");
                    return;
                }
                JSONArray verifiedGameVersion = configDict.getJSONArray("verified_version");

                LogUtil.terminal(LogUtil.LogType.e,null, LOG_TAG, "Game Version:" +  String.format("\"%s\"", versionName));

                // Passing both checks does nothing; install has already reported success either
                // way.
                if(verifiedGameVersion.toString().contains("all") || verifiedGameVersion.toString().contains(String.format("\"%s\"", versionName)))
                {
                }else{
                    showVersionAlter("Game");
                }
            }else{
                showVersionAlter("CenturyGame SDK");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "The configuration error" + e.getMessage());

        }
    }

    // Shows a non-blocking warning on the current activity with type inserted into the message;
    // the button handler only logs and does not affect install state.
    private static void showVersionAlter(String type) {
        final SuperDialog.onDialogClickListener listener = new SuperDialog.onDialogClickListener() {
            @Override
            public void click(boolean isButtonClick, int position) {
                LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onDialogClickListener click cancel.");
            }
        };
        LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "CenturyGame SDK showVersionAlter!!!! ");
        SuperDialog superDialog = new SuperDialog(ContextUtils.getCurrentActivity());
        String text = String.format("[obterex] %s current version is under development. please contact the platform group to modify the status after the test is passed.",type);
        superDialog.setTitle("warning").setContent(text).setListener(listener).show();
    }

    /**
     * Set game language.
     * @param language
     * @see com.obterex.sdk.ObterexSdk.ObterexLanguage
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void setGameLanguage(ObterexLanguage language) {
        // Needs a current activity. zh_CN and zh_TW use built-in Locale constants, since new
        // Locale("zh_CN") would treat the whole string as a language; other codes become a
        // language-only Locale, and the change is applied to the activity's Resources.
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "setGameLanguage language code = " + language);
        gameLanguageCode = SystemUtil.getLanguageCode(language);
        if (null != gameLanguageCode) {
            Resources res = ContextUtils.getCurrentActivity().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            if (gameLanguageCode.equals("zh_CN")) {
                conf.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (gameLanguageCode.equals("zh_TW")) {
                conf.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                conf.locale = new Locale(gameLanguageCode);
            }
            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * Set BackupUrl before installing the sdk.
     * @param endpointBackup
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void setConfigEndpointBackup(String endpointBackup) {
        // install also calls this with the asset's fpcs_url_backup entry for the current
        // environment, replacing any value set earlier.
        RuntimeConstantsUtils.setConfigEndpointBackup(endpointBackup);
    }

    // Passes the event and its channel number unchanged to EnabledModules, so only modules already
    // enabled see it.
    public static void traceData(String eventName, JSONObject info, final int whichDataChannel) {
        if (enabledModules != null) {
            enabledModules.onTraceData(eventName, info, whichDataChannel);
        }
    }

    /**
     * Register listener for listening the push notification events.
     * @param listener
     */
    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        // Replaces any earlier listener; onActivityDestroyed of the launch activity clears it.
        ObterexSdk.notificationListener = listener;
    }

    /**
     * register listener for listening the marketing message event.
     * @param listener
     */
    public static void registerMarketingListener(OnReceiveMarketingMessageListener listener) {
        ObterexSdk.marketingListener = listener;
    }

    /**
     * Get the status of the current SDK initialization.
     *
     * @return
     */
    public static boolean isSdkInstalled() {
        // False during pre-config mode even though modules are running; use isSdkProInstalled to
        // detect that state.
        return sdkInstalled;
    }

    /**
     * Whether the SDK was installed from the pre-config.
     * @return
     */
    public static boolean isSdkProInstalled() {
        return sdkProInstalled;
    }

    /**
     * Name of CenturyGame SDK.
     * @return
     */
    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * Version of CenturyGame SDK.
     * @return
     */
    public static String getSdkVersion() {
        if (!TextUtils.isEmpty(UNITY_SDK_VERSION)) {
            return String.format("U%s-N%s", UNITY_SDK_VERSION, SDK_VERSION);
        } else {
            return SDK_VERSION;
        }
    }

    /**
     * Use reflection to get the sdk instance.
     * @param moduleName
     * @return
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private static BaseModule getModuleByName(String moduleName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        // Lower-casing first makes "Push" and "push" resolve alike. For example, "push" becomes
        // com.obterex.sdk.push.ObterexPush, which must have a static getInstance().
        moduleName = moduleName.toLowerCase();

        //获取module名字全名
        String className = String.format("com.obterex.sdk.%s.Obterex%c%s",
                moduleName,
                Character.toUpperCase(moduleName.charAt(0)),
                moduleName.substring(1));
        // The class must have a static no-argument getInstance; a result that is not a BaseModule
        // throws ClassCastException, which callers catch like a missing class.
        return (BaseModule)ReflectionUtils.invokeStaticMethod(className, "getInstance", null, new Object[0]);
    }

    /**
     * whether module is enabled.
     * @param moduleName
     * @return
     */
    public static boolean isModuleEnabled(String moduleName) {
        // Needs a full install, so every module counts as disabled while only the pre-config
        // install has run.
        return isSdkInstalled() && enabledModules.containsKey(moduleName);
    }

    /**
     * whether helper in module is enabled.
     * @param moduleName
     * @param helperName
     * @return
     */
    public static boolean isModuleHelperEnabled(String moduleName, String helperName) {
        // Both the module and its named helper must be present; the module decides what counts as
        // an enabled helper.
        return isSdkInstalled() && enabledModules.containsKey(moduleName) && enabledModules.get(moduleName).isHelperEnabled(helperName);
    }

    /**
     * Call the specified api with the given parameters.
     * @param api
     * @param parameterTypes
     * @param values parameters values
     * @return return object
     */
    public static Object callApi(String api, Class[] parameterTypes, Object... values) {
        // api is module.method, for example "push.register" gives module push and method register;
        // any other number of dots, a disabled module or a reflection failure all return null, so
        // null is also what a void or null-returning target looks like.
        String[] moduleNameAndMethodName = api.split("\\.");

        if (moduleNameAndMethodName != null && 2 == moduleNameAndMethodName.length) {
            String moduleName = moduleNameAndMethodName[0].toLowerCase();
            String methodName = moduleNameAndMethodName[1];

            if (!isModuleEnabled(moduleName)) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
                return null;
            }

            try {
                return ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, parameterTypes, values);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), invalid api name: " + moduleNameAndMethodName);
            return null;
        }
    }

    /**
     * Call an async api with the given parameters.
     *
     * @param api
     * @param params
     * @param callback
     */
    public static void callApi(String api, Bundle params, ObterexCallback callback) {
        // Same name parsing as the synchronous variant, but every failure is delivered as
        // ReflectionError to the callback instead of a null return.
        String[] moduleNameAndMethodName = api.split("\\.");

        if (moduleNameAndMethodName != null && 2 == moduleNameAndMethodName.length) {
            String moduleName = moduleNameAndMethodName[0].toLowerCase();
            String methodName = moduleNameAndMethodName[1];

            if (!isModuleEnabled(moduleName)) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
                callback.onError(ObterexError.ReflectionError);
                return;
            }

            try {
                // The target method must take exactly (Bundle, ObterexCallback). Any failure is
                // reported to the callback as ReflectionError instead of being thrown.
                ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, new Class[]{Bundle.class, ObterexCallback.class}, new Object[]{params, callback});
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(ObterexError.ReflectionError);
            }
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), invalid api name: " + moduleNameAndMethodName);
            callback.onError(ObterexError.ReflectionError);
        }
    }

    /**
     * called when a new user is created.
     * @param uid
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void logNewUser(String uid) {
        ObterexSdk.onNewUser(uid);
    }

    /***
     * called when start the game.
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void onSessionStart() {
        // Not routed through runOrDelay, so before install only modules enabled at that moment
        // receive it.
        enabledModules.onSessionStart();
    }

    /**
     * called when end the game.
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void onSessionEnd() {
        enabledModules.onSessionEnd();
    }

    /**
     * called when success login in game.
     * @param uid
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void logUserLogin(String uid) {
        ObterexSdk.onUserLogin(uid);
    }

    /**
     * called when logout the game.
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void logUserLogout() {
        ObterexSdk.onUserLogout();
    }
    // Forwards to EnabledModules with the callback, without waiting for install.
    public static void loginSocial(String socialType, ObterexCallback callback) {
        if (enabledModules != null) {
            enabledModules.onSocialLogin(socialType,callback);
        }
    }

    // Five minutes in milliseconds (5 × 1000 × 60 = 300000): the delay after a lost connection
    // before checkHandler triggers another network check.
    private static final int RECYCLE_TIME = 5 * 1000 * 60 ;//五分钟

    // On its delayed message, broadcasts NETWORKCALL_ACTION, which the receiver registered in
    // onCreate listens for; nothing is sent once the current activity is null.
    private static Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG ,"checkHandler in");
            Intent intent = new Intent(NetWorkCallBackImp.NETWORKCALL_ACTION);
            Activity currentActivity = ContextUtils.getCurrentActivity();
            if(null != currentActivity) {
                currentActivity.sendBroadcast(intent);
            }
        }
    };

    // Offline game launched without network: install defers, the failed ping calls this with
    // false, the retry installs from the pre-config, and a later true reloads the remote config
    // and upgrades to a full install. Each false also schedules a recheck five minutes later, and
    // both outcomes end by notifying modules.
    protected static void netWorkChange(boolean isConnect) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "netWorkChange");
        if (!isConnect) {
            Log.d(LOG_TAG, "netWorkChange SystemUtil.isNetWorkAvailable = false");
            SystemUtil.isNetWorkAvailable = false;
            checkHandler.sendEmptyMessageDelayed(0, RECYCLE_TIME);
            //非联网模式 网络断开了
            if (isinstallCalled) {
                isinstallCalled = false;
                install(obterexSettings, installSdkListener);
            }
        } else {
            Log.d(LOG_TAG, "netWorkChange SystemUtil.isNetWorkAvailable = true");
            SystemUtil.isNetWorkAvailable = true;
            // A pre-config install is upgraded here using the listener stored by installOffLine;
            // the full-install branch of modulesInitFormConfig then runs the version check.
            if (isConnect && isSdkProInstalled()){
                ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onSuccess(JSONObject config) {
                        modulesInitFormConfig(config,mInstallListener,false);
                    }

                    @Override
                    public void onError(ObterexError error) {
                        LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "Failed to install CenturyGame SDK, error: " + error.toJsonString());
                        mInstallListener.onError(error);
                    }
                });
            }else {
                if (isinstallCalled) {
                    isinstallCalled = false;
                    install(obterexSettings, installSdkListener);
                }
            }

            // The external IP is fetched again on each reported connect.
            getOutNetIP(ContextUtils.getCurrentActivity());
        }
        onNetWorkConnect(isConnect);
    }

    /**
     * must be invoked when start the game server.
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void startGameServer() {
        // Starts at most one BI session: a missing session id is created first, and the
        // session-start event is traced only if an id now exists.
        if (ObterexBi.isIsSessionStarted()) {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG ,"startGameServer return");
            return;
        }

        if (TextUtils.isEmpty(ContextUtils.getSessionId())) {
            ContextUtils.createSessionId();
        }

        if (!TextUtils.isEmpty(ContextUtils.getSessionId())) {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG ,"startGameServer sessionid!=null");
            ObterexBi.setIsSessionStarted(true);
            new BiKpiSessionStartEvent().trace();
        }
    }

    /**
     *  this method will be deleted in the future,please dont use it
     */
    @Deprecated
    public static void endGameServer() {
        // Only logs; it changes no session state.
        LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG ,"endGameServer");
    }

    /**
     * must be invoked when the user info is changed.
     * @param userInfo
     * @see com.obterex.sdk.internal.UserInfo
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void logUserInfoUpdate(UserInfo userInfo) {
        ObterexSdk.onUserInfoUpdate(userInfo);
    }
    public static void logPayment(final String productId, final String orderId, final String throughCargo, final JSONObject purchaseData, final JSONObject extra) {
        ObterexSdk.onPayment(productId, orderId, throughCargo, purchaseData, extra);
    }

    // A failure while initializing any pending module stops the loop and skips the onNewUser
    // notification, unlike onUserLogin, whose finally block notifies even after a failure.
    private static void onNewUser(String uid) {
        ContextUtils.startSession(uid);
        try {
            // modules that need a logged-in user are initialized now
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled modules: " + enabledModules.keySet());
            enabledModules.onNewUser(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The session starts before pending modules are built; the finally block still runs
    // enabledModules.onUserLogin when the catch returns early.
    private static void onUserLogin(String uid) {
        ContextUtils.startSession(uid);
        try {
            // modules that need a logged-in user are initialized now
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            enabledModules.onUserLogin(uid);
        }
    }

    // Modules are told before ContextUtils ends the session.
    private static void onUserLogout() {
        enabledModules.onUserLogout();
        ContextUtils.endSession();
    }

    private static void onNetWorkConnect(boolean isConnect) {
        enabledModules.onNetWorkConnect(isConnect);
    }

    // The context is updated before the modules are notified, and the optional crash-reporter call
    // runs last.
    private static void onUserInfoUpdate(UserInfo userInfo) {
        ContextUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);
        // report the game user id to the optional bugly library
        try {
            // The class is looked up by name so the dependency stays optional; invoke with a null
            // target requires reportUserId to be static, and each failure kind is only logged.
            Class buglyClass = Class.forName("com.wellaza.ddbugly.DDBugly");
            Method reportUserId = buglyClass.getMethod("reportUserId", String.class);
            reportUserId.invoke(null, userInfo.getGameUserId());
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "bugly reportUserId success");
        } catch (Exception e) {
            if (e instanceof ClassNotFoundException) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "reportUserId ClassNotFoundException");
            } else if (e instanceof NoSuchMethodException) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "reportUserId NoSuchMethodException");
            } else if (e instanceof IllegalAccessException) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "reportUserId IllegalAccessException");
            } else if (e instanceof InvocationTargetException) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "reportUserId InvocationTargetException");
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "reportUserId Exception:" + e.getMessage());
            }
        }
    }

    // Forwards directly to the enabled modules, without waiting for install.
    private static void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        enabledModules.onPayment(productId, orderId, throughCargo, purchaseData, extra);
    }

    // Settings and listener captured by the public install before the first ping completes;
    // netWorkChange passes them to the retried install.
    private static ObterexSettings obterexSettings;
    private static OnInstallSdkListener installSdkListener;
    // Set when an offline install waits for the ping; netWorkChange clears it before the retry so
    // the retry happens once.
    private static boolean isinstallCalled = false;

    // Volatile, so a write from whichever thread runs the ping callback is seen by a later install
    // call.
    private static volatile boolean isPingComplete = false;

    /**
     * 判断网络
     */
    public static void checkNetWork(Context context) {
        //获取管理类
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取连接信息,判断是否存在网络
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With an active network, the carrier name is stored and the config host is pinged; the
        // ping result reaches netWorkChange. With no network, the ping is marked complete and
        // netWorkChange(false) runs at once.
        if (networkInfo != null && networkInfo.isAvailable()) {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if((telephonyManager!=null)){
                SystemUtil.setCarryName(telephonyManager.getNetworkOperatorName());
            }
            LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onAvailed");

            Log.e("suiyi","network_change");
            String endpoint = RuntimeConstantsUtils.isUseBackup()?RuntimeConstantsUtils.getConfigEndpointBackup() : RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
            endpoint = endpoint.replace("${env}","");
            String[] array = endpoint.split("/");
            SystemUtil.ping(new SystemUtil.pingCallBack() {
                @Override
                public void connect(boolean isConnect) {
                    Log.e("suiyi","network_change"+":"+isConnect);
                    isPingComplete = true;
                    netWorkChange(isConnect);
                }
            },array[2]);
        } else {
            SystemUtil.isNetWorkAvailable = false;
            LogUtil.terminal(LogUtil.LogType.e, null, "network_change", "123onLost");
            isPingComplete = true;
            netWorkChange(false);
        }
    }

    // Does its setup only when no current activity is stored; onActivityDestroyed clears that
    // activity, so a later onCreate registers the receiver and callbacks again.
    public static void onCreate(Activity activity, Bundle savedInstanceState) {

        if(ContextUtils.getCurrentActivity() != null){
            return ;
        }
        ContextUtils.setCurrentActivity(activity);
        DeviceUtils.resetGameVersionInfo(activity);
        // RUM is set up here, before install, so it takes its environment from manifest meta-data
        // rather than from the install settings.
        initRum();
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction(NetWorkCallBackImp.NETWORKCALL_ACTION);
        netWorkCallBack = new NetWorkCallBackImp();
        activity.getApplication().registerReceiver(netWorkCallBack, intentFilter);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        //检查push 点击回调
        Intent intent = activity.getIntent();
        if(null != intent){
            Bundle extas = intent.getExtras();
            if(null !=extas){
                Set<String> set = extas.keySet();
                // This extra marks a launch from a push notification; the saved flag is reported
                // and cleared by modulesInitFormConfig.
                if(set.contains("google.sent_time")){
                    LocalStorageUtils.save(activity, "push_reback_open",  true);
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "not google push");
                }
            }
        }

        // Lifecycle callbacks compare every activity against this name, so it must be set before
        // those callbacks fire for the launch activity.
        ObterexSdk.launchActivity = SystemUtil.getLaunchActivityName(activity);

        try {
            // Invoked by class name so the helper stays optional; any failure is only printed.
            ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.marketing.googleanalytics.ObterexGoogleanalyticsHelper", "inited", new Class[]{Context.class}, new Object[]{activity});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Reads the same asset as install. The environment is production only when the manifest
    // boolean dd_sdk_environment_production is true, otherwise sandbox, and that environment's
    // entry in the rum string is decrypted with the package-name key. Any exception is logged and
    // RUM stays uninitialized.
    private static void initRum(){
        try {
            Activity activity = ContextUtils.getCurrentActivity();
            String configStr = LibIOUtils.toString(activity.getAssets().open("ddCommon.json"), "UTF-8");

            String packageName = activity.getPackageName();
            if (TextUtils.isEmpty(configStr)) {
                throw new IllegalAccessException("[centurygame] exception: ddCommon.json is not exist");
            }

            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            String environStr =  "sandbox";

            Bundle metaData = appInfo.metaData;
            if(metaData != null && metaData.getBoolean("dd_sdk_environment_production")){
                environStr =  "production";
            }

            JSONObject json = new JSONObject(configStr);
            if(!json.has("rum")){
                // Returning here also skips reading the Unity version, so getSdkVersion then
                // reports only SDK_VERSION.
                return ;
            }
            String rumString = json.getString("rum");
            if (!TextUtils.isEmpty(rumString)) {

                json = new JSONObject(rumString);
                String rumStr = json.getString(environStr);

                String decodeString = DeviceUtils.decryptAES(rumStr, String.format("%s..", packageName));
                ObterexRum.getInstance().initialize(new JSONObject(decodeString));
            }else {
                LogUtil.terminal(LogUtil.LogType.e,null, LOG_TAG,"rumConfig is null");
            }

            UNITY_SDK_VERSION = metaData != null ? metaData.getString("dd_sdk_unity_version") : null;

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.e,null, LOG_TAG, "RUM install exception:" +e.getMessage());
        }
    }

    /**
     * @deprecated
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Deprecated
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
        // Updates the current activity immediately but forwards the result to modules only after
        // install, replaying it from the queue if needed.
        LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityResult()");
        ContextUtils.setCurrentActivity(activity);
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onActivityResult(requestCode, resultCode, intent);
            }
        });
    }

    /**
     * 当app第一次安装并且收到google商店[市场]安装referrer的callback的时候调用
     * @param context
     * @param intent
     */
    public static void onInstallReferrerReceiver(final Context context, final Intent intent) {
        // Held in the job queue until either install completes, so a referrer that arrives early
        // is not lost.
        LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onInstallReferrerReceiver()");
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    // Runs the job now after either kind of install, otherwise queues it; a null job is ignored.
    private static void runOrDelay(JobQueue.Job job) {
        if (job != null) {
            if (isSdkInstalled() || isSdkProInstalled()) {
                job.run();
            } else {
                jobQueue.add(job);
            }
        }
    }

    // Drains on the calling thread; a job that queues another job while running is also executed
    // before this returns.
    private static void runJobsInQueue() {
        JobQueue.Job job;

        while ((job = jobQueue.poll()) != null) {
            job.run();
        }
    }

    // Looks the fp_versionInfo string up by name; if it is absent, getIdentifier returns 0,
    // getString throws, and null is returned.
    public static String getVersionInfo(Context context) {
        try {
            int id = context.getResources().getIdentifier("fp_versionInfo","string",context.getPackageName());
            return context.getString(id);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isForeground() {
        return isForeground;
    }

    private static List<String> SocialBindList = new ArrayList<String>();
    // Stores the caller's list itself; the getter returns that same instance, so changes on either
    // side are shared.
    public static void setSocialBindList(List<String> socialList) {
        SocialBindList = socialList;
    }
    public static List<String> getSocialBindList() {
        return SocialBindList;
    }

    private static List<String> SocialTypeList = new ArrayList<String>();
    // Keeps the caller's list by reference, as setSocialBindList does.
    public static void setTypeList(List<String> typeList) {
        SocialTypeList = typeList;
    }

    public static List<String> getSocialTypeList() {
        return SocialTypeList;
    }


    /**
     * set externale permisson for sdk and game to process some specific permission logic
     * @param context
     * @param permission
     */
    public static void setExtraPermission(Context context,ArrayList<String> permission) {
        // Runtime permissions exist from API 23; the list is kept only when both the device and
        // the app's target SDK are at least 23, otherwise it is dropped with a log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M)) {
            extraPermission = permission;
        } else {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "requestExtraPermission system version or targetsdkversion low 23");
        }
    }

    // Registered on the Application, so it sees every activity, but start, resume, pause, stop and
    // destroy act only on launchActivity. Module calls go through runOrDelay, so those made before
    // install are replayed in order afterwards.
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityCreated()");
        }

        /**
         * Called before activity start.
         * @param activity the start activity
         */
        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityStarted(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityStarted()");
            if(TextUtils.isEmpty(ObterexSdk.launchActivity) || !ObterexSdk.launchActivity.equals(activity.getClass().getName())) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResumed()：" + "return");
                return;
            }
            isForeground = true;
            // Each start of the launch activity creates a session id; the matching stop clears it
            // inside a deferred job, so before install the clear waits for the queue.
            ContextUtils.createSessionId();

            Intent receivedIntent = activity.getIntent();
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG,"ObterexSdk onStart intent action =  " + receivedIntent.getAction());

            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onStart();
                }
            });

        }

        /**
         * Called after activity resume.
         * @param activity the resumed activity
         */
        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityResumed(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityResumed()");
            if(TextUtils.isEmpty(ObterexSdk.launchActivity) || !ObterexSdk.launchActivity.equals(activity.getClass().getName())){
                LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityResumed()："+ "return");
                return ;
            }
            // The resume/pause flag in ContextUtils is separate from isForeground, which follows
            // start/stop.
            ContextUtils.setIsAppInForeground(true);
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onResume();
                }
            });
        }

        /**
         * Called before activity pause.
         * @param activity the pause activity
         */
        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityPaused(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityPaused()");
            if (TextUtils.isEmpty(ObterexSdk.launchActivity) || !ObterexSdk.launchActivity.equals(activity.getClass().getName())) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityPaused()："+ "return");
                return;
            }
            ContextUtils.setIsAppInForeground(false);
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onPause();
                }
            });
        }

        /**
         * Called before activity stops.
         * @param activity the stopped activity
         */
        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityStopped(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityStopped()："
                        + (activity != null ? activity.getClass().getName() : "null"));

            if(TextUtils.isEmpty(ObterexSdk.launchActivity) || !ObterexSdk.launchActivity.equals(activity.getClass().getName())){
                LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityStopped()："+ "return");
                return ;
            }
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onStop()");
            isForeground = false;

            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onStop();
                    ContextUtils.clearSessionId();
                }
            });
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivitySaveInstanceState()");
        }

        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityDestroyed(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityDestroyed()："
                    + (activity != null ? activity.getClass().getName() : "null"));
            if(TextUtils.isEmpty(ObterexSdk.launchActivity) || !ObterexSdk.launchActivity.equals(activity.getClass().getName())){
                LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "onActivityDestroyed()："+ "return");
                return ;
            }
            JSONObject map;
            // When a log map exists, a test broadcast carries the game id, type 1, the app label
            // and an empty path object, then the log set is cleared.
            if ((map = LogUtil.getLogMap()) != null) {
                LogUtil.terminal(LogUtil.LogType.d, null, "apiTestPrint", "mapcount123:" + map.length());

                LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, "send api process test broadcast");
                Intent intent = new Intent("com.wellaza.bitestswitch");
                intent.addCategory("bitestswitch");
                JSONObject jobpaths = new JSONObject();

                intent.putExtra("bi_test_file_path", jobpaths.toString());
                intent.putExtra("game_id", ContextUtils.getGameId());
                try {
                    intent.putExtra("type", 1);
                    intent.putExtra("game_name", activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0)));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                activity.sendBroadcast(intent);
                LogUtil.terminal(LogUtil.LogType.d, null, "apiTestPrint",  map.toString());

                LogUtil.clearLogSet();
            }

            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onDestroy();
                }
            });
            // Exceptions from unregistering are swallowed, so a receiver that is already
            // unregistered does not interrupt the teardown.
            try {
                if (netWorkCallBack != null) {
                    // the receiver was registered on the application context in onCreate
                    activity.getApplication().unregisterReceiver(netWorkCallBack);
                }
            } catch (Exception e) {
            }
            // Clearing the activity resets onCreate's guard; the listeners, lifecycle callbacks
            // and any pending network recheck are also dropped so a new onCreate starts clean.
            ContextUtils.setCurrentActivity(null);
            notificationListener = null;
            marketingListener = null;
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            if (checkHandler != null && checkHandler.hasMessages(0)) {
                checkHandler.removeMessages(0);
            }
        }
    };

    // The response wraps a JSON object in script text: the substring from the first { through the
    // first } is parsed and its cip value stored as the external IP. Empty responses and request
    // errors are ignored.
    private static void getOutNetIP(Context context) {
        ObterexStringRequest request = new ObterexStringRequest("http://pv.sohu.com/cityjson?ie=utf-8", "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    return;
                }
                try {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, response);

                    int satrtIndex = response.indexOf("{");
                    int endIndex = response.indexOf("}");
                    String json = response.substring(satrtIndex, endIndex + 1);
                    JSONObject jo = new JSONObject(json);
                    String ip = jo.getString("cip");
                    ContextUtils.setExternalIp(ip);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        NetworkUtils.add(request);
    }
    // Null until registered and again after the launch activity is destroyed.
    public static OnReceivePushNotificationListener getNotificationListener() {
        return notificationListener;
    }

    public static OnReceiveMarketingMessageListener getMarketingListener() {
        return marketingListener;
    }

    /**
     *
     * @return
     */
    public static String getGameLanguageCode() {
        // Null until setGameLanguage succeeds in mapping a language.
        return gameLanguageCode;
    }
}
