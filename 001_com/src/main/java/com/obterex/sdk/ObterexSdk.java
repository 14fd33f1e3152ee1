/*
 * Sets up the SDK and forwards app events to modules, all through static state shared by every
 * method. onCreate records the launch activity, starts RUM from an asset, and registers a network
 * receiver and activity lifecycle callbacks; checkNetWork pings the config host and hands the
 * result to netWorkChange. install reads credentials from the asset ddCommon.json and either
 * fetches the config online or applies a preloaded offline config string. Both paths end in
 * modulesInitFormConfig, which builds modules by reflection into enabledModules, or holds them in
 * pendingModules until a login. Lifecycle and forwarded calls made before either install flag is
 * set wait in jobQueue until a config is applied.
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
import java.io.InputStream;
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
 * <p>
 * This class is the entry point for the life cycle of the SDK.
 * <p>
 */
public class ObterexSdk {
    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();

    /**
     * Delay in milliseconds for checkHandler's re-check after a network loss: 300000 ms is five
     * minutes.
     */
    private static final int RECYCLE_TIME = 300000;

    /**
     * Holds jobs that runOrDelay receives while neither sdkInstalled nor sdkProInstalled is true.
     * runJobsInQueue drains it from modulesInitFormConfig once a config has been applied.
     */
    private static final JobQueue jobQueue = new JobQueue();
    /**
     * Modules that are initialized and receive the fan-out calls below. Each key is the name
     * string exactly as written in the config's "modules" array.
     */
    private static final EnabledModules enabledModules = new EnabledModules();
    /**
     * Config objects for modules whose isUserLoginRequired is true, keyed like enabledModules.
     * onNewUser and onUserLogin initialize them, but entries are never removed, so every later
     * login or new-user call runs initialize on them again.
     */
    private static final Map<String, JSONObject> pendingModules = new HashMap<>();

    // SDK variables
    private static final String SDK_VERSION = "3.3.2.1";
    /**
     * Read from the manifest meta-data "dd_sdk_unity_version" in initRum. When it is non-empty,
     * getSdkVersion returns a combined string instead of SDK_VERSION alone.
     */
    private static String UNITY_SDK_VERSION;
    private static final String SDK_NAME = "CenturyGame SDK for Android";
    /**
     * True after an online config has been applied. isModuleEnabled, callApi and the
     * repeat-install shortcut in the private install check only this flag.
     */
    private static boolean sdkInstalled = false;
    /**
     * True while the SDK runs on the preloaded offline config. It lets runOrDelay run jobs at
     * once, but it does not enable modules for isModuleEnabled or callApi.
     */
    private static boolean sdkProInstalled = false;
    /**
     * Saved by the public install only while the ping is incomplete, so netWorkChange can replay
     * install(obterexSettings, installSdkListener) later.
     */
    private static OnInstallSdkListener installSdkListener;
    /**
     * Saved by installOffLine. It receives the result of the online config load that netWorkChange
     * starts once the network returns.
     */
    private static OnInstallSdkListener mInstallListener;
    private static OnReceivePushNotificationListener notificationListener = null;
    private static OnReceiveMarketingMessageListener marketingListener = null;
    private static String gameLanguageCode = null;
    /**
     * Toggled only by onActivityStarted and onActivityStopped of the launch activity.
     */
    private static boolean isForeground = false;
    /**
     * Encrypted-free offline config text taken from the asset's proConfig_android_<env> entry. The
     * private install passes it to ConfigUtils.loadConfig when in offline mode with no network.
     */
    private static String preConfig = null;
    // 断网广播
    private static IntentFilter intentFilter;
    /**
     * Registered on the Application in onCreate for both CONNECTIVITY_ACTION and
     * NETWORKCALL_ACTION. It is unregistered when the launch activity is destroyed.
     */
    private static NetWorkCallBackImp netWorkCallBack;
    private static ObterexSettings obterexSettings;
    /**
     * Set only when both the device and the app's targetSdkVersion are at least API 23. The
     * private install requests these permissions before anything else.
     */
    private static ArrayList<String> extraPermission = null;
    /**
     * Class name of the launch activity. The lifecycle callbacks compare it with
     * activity.getClass().getName(), so only that one activity drives module lifecycle calls.
     */
    private static String launchActivity = null;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that loads this class.
     * Message 0 is posted RECYCLE_TIME after each network loss. It broadcasts NETWORKCALL_ACTION,
     * which the receiver registered in onCreate listens for, so connectivity is checked again.
     */
    private static Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "checkHandler in");
            Intent intent = new Intent(NetWorkCallBackImp.NETWORKCALL_ACTION);
            Activity activity = ContextUtils.getCurrentActivity();
            // After the launch activity is destroyed the current activity is cleared, so the
            // re-check broadcast is skipped.
            if (activity != null) activity.sendBroadcast(intent);
        }
    };
    /**
     * Set when an offline install arrives before the ping has finished. netWorkChange clears it
     * and replays the public install once the ping result is known.
     */
    private static boolean isinstallCalled = false;
    /**
     * Written from the ping callback and by checkNetWork, and read by install and installOffLine.
     * volatile makes the write visible to other threads.
     */
    private static volatile boolean isPingComplete = false;
    /**
     * Plain holders; the setters below replace the list reference rather than copying it.
     */
    private static List<String> SocialBindList = new ArrayList<>();
    private static List<String> SocialTypeList = new ArrayList<>();

    /**
     * The asset must hold a "secret" field and a "platform.android" object. The secret decrypts to
     * JSON with game_id, game_key and one proConfig_android_<env> entry. An empty proConfig
     * selects the online path; any other value selects the offline path. Every exception,
     * including a missing current activity, ends in listener.onError, so listener must not be
     * null.
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void install(final ObterexSettings settings, final OnInstallSdkListener listener) {
        // Only the Sandbox environment turns on logging; nothing here turns it off again.
        if (settings.getEnviroment() == ObterexSettings.EnviromentType.Sandbox) {
            LogUtil.setLOG(true);
        }
        Activity activity = ContextUtils.getCurrentActivity();

        try {
            // Settings and listener are kept only before the ping completes, because only then can
            // netWorkChange need to replay this call.
            if (!isPingComplete) {
                installSdkListener = listener;
                obterexSettings = settings;
            }
            InputStream is = activity.getAssets().open("ddCommon.json");
            String str = LibIOUtils.toString(is, "UTF-8");
            String packageName = activity.getPackageName();
            JSONObject jsonAll = new JSONObject(str);
            String secret = jsonAll.getString("secret");
            // Decrypts with a key formatted from the package name, so the asset only decrypts for
            // the package it was built for. The crypto exception types are mapped to
            // ConfigFileParsingfailure in the catch below.
            String decryptAES = DeviceUtils.decryptAES(secret, String.format("%s..", packageName));
            JSONObject jsonObject = new JSONObject(decryptAES);
            String game_id = jsonObject.getString("game_id");
            String game_key = jsonObject.getString("game_key");
            JSONObject android = jsonAll.getJSONObject("platform").getJSONObject("android");
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "androidJSON:" + android.toString());
            // Lowercased enum name, for example Production gives "production". It selects both the
            // backup URL entry and the key "proConfig_android_production".
            String env = settings.getEnviroment().name().toLowerCase();
            // 设置 fpcs 备用地址
            if (android.has("fpcs_url_backup")) {
                JSONObject backup = android.getJSONObject("fpcs_url_backup");
                if (backup.has(env)) {
                    String url = backup.getString(env);
                    ObterexSdk.setConfigEndpointBackup(url);
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("%s configbackup:%s", env, backup));
                }
            }

            // getString throws JSONException when the key is absent, which reaches the generic
            // ErrorUnspecific branch. Only a present but empty value means online.
            String proConfig = jsonObject.getString("proConfig_android_" + env);
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "gameType:" + (TextUtils.isEmpty(proConfig) ? "online" : "offline"));
            if (TextUtils.isEmpty(proConfig)) {// 在线
                install(activity, game_id, game_key, settings, listener);
            } else {// 离线
                installOffLine(activity, game_id, game_key, settings, listener, proConfig);
            }
        } catch (Exception exception) {
            ObterexError error = ObterexError.ErrorUnspecific;
            // Covers the asset being absent, since AssetManager.open throws an IOException
            // subtype.
            if (exception instanceof IOException) {
                error = ObterexError.ConfigFileNotExistError;
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, error.toJsonString());
            } else if (exception instanceof UnsupportedEncodingException || exception instanceof NoSuchAlgorithmException || exception instanceof NoSuchPaddingException || exception instanceof InvalidKeyException || exception instanceof BadPaddingException || exception instanceof IllegalBlockSizeException) {
                error = ObterexError.ConfigFileParsingfailure;
                error.setExtra(exception.getLocalizedMessage());
                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
            } else {
                error.setExtra(exception.getLocalizedMessage());
                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
            }
            listener.onError(error);
        }

    }

    /**
     * Marks offline mode before anything else, so the private install later chooses the preloaded
     * config when no network is available. If the ping has not finished, only isinstallCalled is
     * set. netWorkChange then replays the public install, which comes back here and, with
     * isPingComplete now true, calls the private install directly.
     */
    private static void installOffLine(Activity activity, String gameId, String gameKey, ObterexSettings settings, OnInstallSdkListener listener, String proConfig) {
        ContextUtils.setIsOffLineMode(true);
        if (TextUtils.isEmpty(proConfig)) {
            listener.onError(ObterexError.ProConfigEmptyError);
            return;
        }
        mInstallListener = listener;
        preConfig = proConfig;
        if (isPingComplete) {
            install(activity, gameId, gameKey, settings, listener);
        } else {
            isinstallCalled = true;
        }
    }

    /**
     * The repeat-install shortcut checks only sdkInstalled. A second call while running offline
     * therefore loads the config again instead of returning early.
     */
    private static void install(final Activity activity, String gameId, final String gameKey, final ObterexSettings settings, final OnInstallSdkListener listener) {
        if (listener == null) {
            throw new RuntimeException("exception:Funpluslistener is null");
        }
        if (extraPermission != null && extraPermission.size() > 0)
            PermissionUtil.requestPermission(activity, extraPermission);

        if (isSdkInstalled()) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");
            listener.onSuccess();
            return;
        }

        ContextUtils.initialize(activity, gameId, gameKey);
        RuntimeConstantsUtils.update(settings);
        LocalStorageUtils.saveFirstLaunchIfNeed(activity);

        // 离线模式下  断网的情况
        Log.d(LOG_TAG, "netWorkChange ContextUtils.isOffLineMode()" + ContextUtils.isOffLineMode() + "SystemUtil.isNetWorkAvailable in：" + SystemUtil.isNetWorkAvailable);
        // The preloaded config is used only when offline mode is set and the network is flagged
        // unavailable. An offline-mode app with a working network takes the online load below
        // instead.
        if (ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
            Log.d(LOG_TAG, "netWorkChange ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable in");
            LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "!!!NetworkUtils.isNetWorkAvailable");
            SystemUtil.isNetWorkAvailable = false;
            ConfigUtils.loadConfig(preConfig, new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    // The preloaded config counts as offline unless it carries "sdk_inited" set to
                    // true. For example, {"sdk_inited": true} gives fromPreConfig false, so the
                    // online branch sets sdkInstalled. A missing key or a parse error keeps the
                    // default true.
                    boolean fromPreConfig = true; // true 离线
                    try {
                        if (config.has("sdk_inited")) {
                            fromPreConfig = !config.getBoolean("sdk_inited");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    modulesInitFormConfig(config, listener, fromPreConfig);
                }

                @Override
                public void onError(ObterexError error) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            "Failed to install CenturyGame SDK, error: " + error.toJsonString());
                    listener.onError(error);
                }
            });
            return;
        }


        Log.d(LOG_TAG, "netWorkChange out");
        // The online path always passes fromPreConfig false, so success sets sdkInstalled.
        ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
            @Override
            public void onSuccess(JSONObject config) {
                modulesInitFormConfig(config, listener, false);
            }

            @Override
            public void onError(ObterexError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        "Failed to install CenturyGame SDK, error: " + error.toJsonString());
                listener.onError(error);
            }
        });
    }

    /**
     * Expects an optional "config" object and a required "modules" array of names, each naming a
     * sibling object of that module's settings. A missing array or module object throws
     * JSONException and reports SdkNotInstall without setting either flag. Modules already
     * initialized before the failure stay in enabledModules.
     */
    private static void modulesInitFormConfig(JSONObject config, OnInstallSdkListener listener, boolean fromPreConfig) {

        try {
            if (config.has("config")) {
                JSONObject configJSON = config.getJSONObject("config");
                if (configJSON != null && configJSON.has("log_white_list")) {
                    JSONArray log_white_list = configJSON.getJSONArray("log_white_list");
                    String android_id = DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity());
                    String game_version = DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity());
                    // Reset first so that, on a later config load, a device removed from the list
                    // stops logging.
                    LogUtil.setInWhileList(false);
                    // Matching works on the array's JSON text with quotes around the value, so
                    // only whole elements match. For example, ["1.2.0"] matches game version
                    // 1.2.0, but ["1.2"] does not, because the text holds "1.2" with closing
                    // quote, not "1.2.0".
                    String logWhileStr = log_white_list.toString();
                    if (logWhileStr.contains("\"all\"") || logWhileStr.contains("\"ALL\"")) {
                        LogUtil.setInWhileList(true);
                    } else if (!TextUtils.isEmpty(android_id) && logWhileStr.contains(String.format("\"%s\"", android_id))) {
                        LogUtil.setInWhileList(true);
                    } else if (!TextUtils.isEmpty(game_version) && logWhileStr.contains(String.format("\"%s\"", game_version))) {
                        LogUtil.setInWhileList(true);
                    }
                }
            }

            JSONArray modules = config.getJSONArray("modules");

            // Cache configured modules
            for (int i = 0; i < modules.length(); i++) {
                // The name is kept as written for the map keys and the sibling config lookup; only
                // getModuleByName lowercases it.
                String moduleName = modules.getString(i);

                JSONObject moduleConfig = config.getJSONObject(moduleName);

                BaseModule module = null;
                // A module whose class cannot be found or built is logged and skipped; the rest
                // still load.
                try {
                    module = getModuleByName(moduleName);
                } catch (Exception e) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            moduleName + " module init fail，check config again" + " - ClassNotFoundException");
                }

                if (module != null) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            module.getModuleName() + "mode has config");
                    // Modules that need a logged-in user wait in pendingModules until onNewUser or
                    // onUserLogin.
                    if (!module.isUserLoginRequired()) {
                        module.initialize(moduleConfig);
                        enabledModules.put(moduleName, module);
                    } else {
                        pendingModules.put(moduleName, moduleConfig);
                    }
                }
            }
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,
                    String.format("CenturyGame SDK version:%s\n Enabled modules: %s\n Pending modules: %s", getSdkVersion(), enabledModules.keySet(), pendingModules.keySet()));
            // The flag is set by onCreate when the launch intent looks like a push open. It is
            // reported here once through a helper loaded by name. If that reflective call throws,
            // the reset below is skipped and the report is retried on the next config load.
            boolean pushOpen = LocalStorageUtils.retrieveBoolean(ContextUtils.getCurrentActivity(), "push_reback_open", false);// SharedPreferences读取不到返回false
            if (pushOpen)
                try {
                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "pushOpen:" + pushOpen);
                    String obterexFcmHelperReflect = "com.obterex.sdk.caffeine.fcm.ObterexFcmHelper";
                    ReflectionUtils.invokeInstanceMethod(obterexFcmHelperReflect, "caffeinePushEventReport", new Class[]{String.class}, new Object[]{"open"});
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "push back open");
                    // Wipes the key and then writes false; the read-back only logs that the reset
                    // took effect.
                    LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "push_reback_open");
                    LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "push_reback_open", false);
                    boolean pushOpenAfterReset = LocalStorageUtils.retrieveBoolean(ContextUtils.getCurrentActivity(), "push_reback_open", false);// SharedPreferences读取不到返回false
                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "pushOpen:" + pushOpenAfterReset);

                } catch (Exception e) {
                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("tag:%s\n,%s", LOG_TAG, e.getMessage()));

                }


            // The two branches keep sdkInstalled and sdkProInstalled mutually exclusive. The
            // offline branch may run on every offline load and calls the listener before draining
            // queued jobs. The online branch runs only once and drains queued jobs before calling
            // the listener. An offline install followed by a working connection therefore calls
            // onSuccess twice on the same listener: first here with fromPreConfig true, then from
            // netWorkChange with mInstallListener.
            if (fromPreConfig) { // true 离线
                sdkProInstalled = true;
                sdkInstalled = false;
                listener.onSuccess();
                runJobsInQueue();
                // Modules learn the current network state right after install, since no broadcast
                // may arrive to tell them.
                onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            } else if (!isSdkInstalled()) {// fromPreConfig  线上 && !isSdkInstalled()
                // 此处只会执行一次
                sdkProInstalled = false;
                sdkInstalled = true;
                runJobsInQueue();
                listener.onSuccess();
                // 判断联网状态
                onNetWorkConnect(SystemUtil.isNetWorkAvailable);
                // The version gate runs only on the first online install, after the listener has
                // already been told of success.
                checkGameVersion(config);
            }
        } catch (Exception exception) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    "The configuration document is not in a well format.");
            exception.printStackTrace();
            // Both flags stay unchanged, so runOrDelay keeps queuing jobs until a later config
            // applies.
            listener.onError(ObterexError.SdkNotInstall);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "The configuration error" + exception.getMessage());

        }
    }

    private static void checkGameVersion(JSONObject config) {
        if (!RuntimeConstantsUtils.getEnvironment().equals(ObterexSettings.EnviromentType.Production.name().toLowerCase())) { // 生成环境
            return;
        }
        try {
            String game_version = DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity());
            String sdk_version = getSdkVersion();
            JSONObject configJSON = config.getJSONObject("config");
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Game versionName: %s\nCenturyGame SDK version: %s\nCenturyGame SDK configDict: %s", game_version, sdk_version, configJSON.toString()));

            if (!configJSON.has("verified_sdk_version")) {
                showVersionAlter("CenturyGame SDK");
                return;
            }
            JSONArray verifiedSdkVersion = configJSON.getJSONArray("verified_sdk_version");
            if (verifiedSdkVersion.toString().contains("all") || verifiedSdkVersion.toString().contains(String.format("\"%s\"", sdk_version))) {

                if (!configJSON.has("verified_version")) {
                    showVersionAlter("Game");
                    return;
                }
                JSONArray verifiedGameVersion = configJSON.getJSONArray("verified_version");
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Game Version:" + String.format("\"%s\"", game_version));

                if (verifiedGameVersion.toString().contains("all") || verifiedGameVersion.toString().contains(String.format("\"%s\"", game_version))) {
                    return;
                } else {
                    showVersionAlter("Game");  // 游戏版本控制
                    return;
                }
            } else {
                showVersionAlter("CenturyGame SDK");
                return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "The configuration error" + exception.getMessage());
        }
    }

    private static void showVersionAlter(String type) {
        // The click listener only logs, so the dialog is informational; install has already
        // reported success by the time it shows.
        SuperDialog.onDialogClickListener cl = new SuperDialog.onDialogClickListener() {
            @Override
            public void click(boolean stutas, int btnPosition) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        "onDialogClickListener click cancel.");

            }
        };

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "CenturyGame SDK showVersionAlter!!!! ");
        final String tips = "[obterex] " + type + " current version is under development. please contact the platform group to" +
                " modify the status after the test is passed.";
        SuperDialog dialog = new SuperDialog(ContextUtils.getCurrentActivity());
        dialog.setTitle("warning");
        dialog.setContent(tips);
        dialog.setListener(cl);
        dialog.show();
    }

    /**
     * Set game language pass special language code here.
     *
     * @param language language enum value.
     *                 EN = the language code of English.
     *                 FR = the language code of French.
     *                 DE = the language code of German.
     *                 IT = the language code of Italian.
     *                 JA = the language code of Japanese.
     *                 KO = the language code of Korean.
     *                 RU = the language code of Russian.
     *                 ZH_CN = the language code of Simplified Chinese.
     *                 ES = the language code of Spanish.
     *                 TH = the language code of Thailand.
     *                 ZH_TW = the language code of Traditional Chinese.
     *                 and more other languages in {@link ObterexLanguage}
     *                 <p>
     *                 zh_TW = Traditional Chinese
     *                 zh_CN = Simplified chinese
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void setGameLanguage(ObterexLanguage language) {
        // A null code from SystemUtil leaves the resources untouched. Otherwise zh_CN and zh_TW
        // map to the JDK's Chinese locale constants, and any other code becomes new Locale(code).
        // The update goes to the current activity's resources, so this throws if
        // getCurrentActivity returns null.
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "setGameLanguage language code = " + language);
        gameLanguageCode = SystemUtil.getLanguageCode(language);

        if (gameLanguageCode != null) {
            Resources resources = ContextUtils.getCurrentActivity().getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();

            if (gameLanguageCode.equals("zh_CN")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (gameLanguageCode.equals("zh_TW")) {
                config.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                config.locale = new Locale(gameLanguageCode);
            }
            resources.updateConfiguration(config, dm);
        }
    }

    @ApiAnnotation(clazz = "ObterexSdk")
    public static void setConfigEndpointBackup(String fpcsURLBackup) {
        // install also calls this with the asset's fpcs_url_backup entry. checkNetWork pings the
        // host of this backup when RuntimeConstantsUtils.isUseBackup is true.
        RuntimeConstantsUtils.setConfigEndpointBackup(fpcsURLBackup);
    }

    public static void traceData(String data, JSONObject object, int stage) {
        if (enabledModules != null) enabledModules.onTraceData(data, object, stage);
    }

    /**
     * Set listener to get response when push notification arrives or click.
     *
     * @param listener the listener to response callback.
     */
    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        // Cleared when the launch activity is destroyed, so it must be registered again after a
        // new launch.
        notificationListener = listener;
    }

    /**
     * Set listener to get response when Marketing message.
     *
     * @param listener the listener to response callback.
     */
    public static void registerMarketingListener(OnReceiveMarketingMessageListener listener) {
        // Also cleared when the launch activity is destroyed.
        marketingListener = listener;
    }

    /**
     * Whether the sdk is installed.
     *
     * @return true if installed, otherwise return false.
     */
    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    public static boolean isSdkProInstalled() {
        // True only while running on the preloaded offline config. It is reset to false when an
        // online config is applied.
        return sdkProInstalled;
    }

    /**
     * Get SDK version.
     *
     * @return SDK version.
     */
    public static String getSdkVersion() {
        if (!TextUtils.isEmpty(UNITY_SDK_VERSION))
            return String.format("U%s-N%s", UNITY_SDK_VERSION, ObterexSdk.SDK_VERSION);
        else return ObterexSdk.SDK_VERSION;
    }

    /**
     * Lowercases the name and builds the class name from it, e.g. "bi" gives
     * com.obterex.sdk.bi.ObterexBi. Its static getInstance must return a BaseModule. An empty name
     * throws StringIndexOutOfBoundsException.
     */
    private static BaseModule getModuleByName(String moduleName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        moduleName = moduleName.toLowerCase();
        String baseClassName = String.format("com.obterex.sdk.%s.Obterex%c%s", moduleName, Character.toUpperCase(moduleName.charAt(0)), moduleName.substring(1));
        // A getInstance that returns another type throws ClassCastException, which callers catch
        // as a generic Exception.
        return (BaseModule) ReflectionUtils.invokeStaticMethod(baseClassName, "getInstance", null);
    }

    /**
     * To judge whether the specific module is enabled or not.
     *
     * @param module the module name to check.
     * @return true if enabled, otherwise false.
     */
    public static boolean isModuleEnabled(String module) {
        // sdkProInstalled is not considered, so in offline mode every module reads as disabled,
        // and callApi returns null or ReflectionError.
        return isSdkInstalled() && enabledModules.containsKey(module);
    }

    /**
     * To judge whether the specific helper is enabled or not.
     *
     * @param module the module the helper belongs to.
     * @param helper the helper name to check.
     * @return true if enabled, otherwise false.
     */
    public static boolean isModuleHelperEnabled(String module, String helper) {
        return isSdkInstalled() && enabledModules.containsKey(module) &&
                enabledModules.get(module).isHelperEnabled(helper);
    }

    /**
     * Call the API, which allows a quick and dirty calling without referencing the API implementation.
     *
     * @param api    the API to call, the format is ModuleName.MethodName or HelperName.MethodName.
     * @param paras  to pass to the API.
     * @param clazzs to identify each parameter.
     * @return the returned object from the API.
     */
    public static Object callApi(String api, Class[] clazzs, Object... paras) {
        // "Bi.trace" splits into module "bi" and method "trace", while "a.b.c" gives three parts
        // and returns null. The lowercased module must equal a key as written in the config, so a
        // config name with capitals is not found here.
        String[] str = api.split("\\.");
        if (str == null || str.length != 2) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), invalid api name: " + str);
            return null;
        }

        String module = str[0].toLowerCase();
        String method = str[1];

        if (!isModuleEnabled(module)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), module not enabled: " + module);
            return null;
        }

        try {
            // Reflection failures are swallowed and return null. That is the same value a void or
            // null-returning target gives, so callers cannot tell the two apart.
            return ReflectionUtils.invokeInstanceMethod(enabledModules.get(module), method, clazzs, paras);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The target method must take (Bundle, ObterexCallback). Every failure here is reported as
     * ReflectionError through the callback.
     */
    public static void callApi(String api, Bundle paras, ObterexCallback callback) {
        String[] str = api.split("\\.");
        if (str == null || str.length != 2) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), invalid api name: " + str);
            callback.onError(ObterexError.ReflectionError);
            return;
        }

        String module = str[0].toLowerCase();
        String method = str[1];

        if (!isModuleEnabled(module)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), module not enabled: " + module);
            callback.onError(ObterexError.ReflectionError);
            return;
        }

        try {
            // paras and callback are passed as the two varargs matching the declared Bundle and
            // ObterexCallback parameter types.
            ReflectionUtils.invokeInstanceMethod(enabledModules.get(module), method, new Class[]{Bundle.class, ObterexCallback.class}, paras, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ObterexError.ReflectionError);
        }
    }

    /**
     * Log user registration to send event to server.<p>
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void logNewUser(String userId) {
        // Public wrapper; onNewUser below does the session start and pending-module setup.
        ObterexSdk.onNewUser(userId);
    }

    /**
     * Log session start in usual.<p>
     * <p>
     * Use it only when the session is timeout.
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void onSessionStart() {
        // Forwarded directly without runOrDelay, so calls made before install are not queued.
        enabledModules.onSessionStart();
    }

    /**
     * Log session end in usual.
     * <p>
     * Use it only when the session is timeout.
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void onSessionEnd() {
        enabledModules.onSessionEnd();
    }

    /**
     * Log user login to send event to server.<p>
     *
     * @param userId game's internal account user id
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void logUserLogin(String userId) {
        ObterexSdk.onUserLogin(userId);
    }

    /**
     * Log user logout to send event to server.
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    public static void logUserLogout() {
        ObterexSdk.onUserLogout();
    }

    /**
     * enabledModules is a final field set at class load, so the null check always passes.
     */
    public static void loginSocial(String type, ObterexCallback call) {
        if (enabledModules != null) {
            enabledModules.onSocialLogin(type, call);
        }
    }

    /*******************
     * internal methods
     *******************/
    protected static void netWorkChange(boolean status) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "netWorkChange");
        if (!status) {
            Log.d(LOG_TAG, "netWorkChange SystemUtil.isNetWorkAvailable = false");
            SystemUtil.isNetWorkAvailable = false;
            // Each loss posts another message 0; onActivityDestroyed removes all of them with
            // removeMessages(0).
            checkHandler.sendEmptyMessageDelayed(0, RECYCLE_TIME);
            if (isinstallCalled) { // 如果离线模式调用了install 接口
                isinstallCalled = false;
                // isPingComplete is already true, so the replayed install keeps the stored
                // settings and listener and reaches the private install without deferring again.
                install(obterexSettings, installSdkListener);
            }
        } else {
            Log.d(LOG_TAG, "netWorkChange SystemUtil.isNetWorkAvailable = true");
            SystemUtil.isNetWorkAvailable = true;
            // Applying the online config with fromPreConfig false flips sdkInstalled on and
            // sdkProInstalled off, and calls mInstallListener.onSuccess. On failure the offline
            // flags stay as they are. mInstallListener is non-null here because only
            // installOffLine sets offline mode, and it also sets that listener.
            if (status && isSdkProInstalled()) { // 联机 && 已离线
                ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onSuccess(JSONObject config) {
                        modulesInitFormConfig(config, mInstallListener, false);
                    }

                    @Override
                    public void onError(ObterexError error) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                                "Failed to install CenturyGame SDK, error: " + error.toJsonString());
                        mInstallListener.onError(error);
                    }
                });
            } else {
                if (isinstallCalled) {
                    isinstallCalled = false;
                    install(obterexSettings, installSdkListener);
                }

            }
            // Runs on every reconnect, so the stored external IP is refreshed each time.
            getOutNetIP(ContextUtils.getCurrentActivity());
        }
        onNetWorkConnect(status);

    }

    @ApiAnnotation(clazz = "ObterexSdk")
    public static void startGameServer() {
        if (ObterexBi.isIsSessionStarted()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startGameServer return");
            return;
        }
        if (TextUtils.isEmpty(ContextUtils.getSessionId()))
            ContextUtils.createSessionId();
        if (!TextUtils.isEmpty(ContextUtils.getSessionId())) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startGameServer sessionid!=null");
            ObterexBi.setIsSessionStarted(true);
            new BiKpiSessionStartEvent().trace();
        }
    }

    @Deprecated
    public static void endGameServer() {// 不在使用 CG
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "endGameServer");
    }

    @ApiAnnotation(clazz = "ObterexSdk")
    public static void logUserInfoUpdate(UserInfo userInfo) {
        // Updates ContextUtils and modules through onUserInfoUpdate below.
        ObterexSdk.onUserInfoUpdate(userInfo);
    }

    public static void logPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        ObterexSdk.onPayment(productId, orderId, throughCargo, purchaseData, extra);
    }

    /**********************
     * private methods
     **********************/
    private static void onNewUser(String userId) {
        // If any pending module throws, the loop stops and enabledModules.onNewUser is skipped.
        // onUserLogin differs here: it notifies modules in a finally block regardless.
        ContextUtils.startSession(userId);

        try {
            // Initialize pending modules.
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    "Enabled modules: " + enabledModules.keySet());
            enabledModules.onNewUser(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The session starts before the pending modules are initialized, so they see the logged-in
     * session. The finally block calls onUserLogin on the modules even if initialization fails.
     */
    private static void onUserLogin(String userId) {
        ContextUtils.startSession(userId);

        try {
            // Initialize pending modules.
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            enabledModules.onUserLogin(userId);
        }
    }

    private static void onUserLogout() {
        // Modules are notified before the session ends, so they can still read the session during
        // logout.
        enabledModules.onUserLogout();
        ContextUtils.endSession();
    }

    private static void onNetWorkConnect(boolean status) {
        enabledModules.onNetWorkConnect(status);
    }

    private static void onUserInfoUpdate(UserInfo userInfo) {
        // ContextUtils is updated before modules, so modules reading it see the new info. The
        // later reportUserId call uses a class looked up by name; when it is absent or fails, only
        // a log line is written.
        ContextUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);

        try {
            Class<?> buglyClass = Class.forName("com.wellaza.ddbugly.DDBugly");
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

    private static void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        enabledModules.onPayment(productId, orderId, throughCargo, purchaseData, extra);
    }

    public static void checkNetWork(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                SystemUtil.setCarryName(telephonyManager.getNetworkOperatorName());
            }
            LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onAvailed");
            Log.e("suiyi", "network_change");

            // ping the host of the config endpoint
            String configEndPoint = RuntimeConstantsUtils.isUseBackup() ? RuntimeConstantsUtils.getConfigEndpointBackup() : RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
            configEndPoint = configEndPoint.replace("${env}", "");
            String[] split = configEndPoint.split("/");
            SystemUtil.ping(new SystemUtil.pingCallBack() {
                @Override
                public void connect(boolean status) {
                    Log.e("suiyi", "network_change:" + status);
                    // Marks the ping complete before netWorkChange, so an install replayed from
                    // there no longer defers.
                    isPingComplete = true;
                    netWorkChange(status);
                }
            }, split[2]);
        } else {
            SystemUtil.isNetWorkAvailable = false;
            LogUtil.terminal(LogUtil.LogType.e, null, "network_change", "123onLost");
            isPingComplete = true;
            netWorkChange(false);
        }
    }


    /**
     * Set up the SDK when the launch Activity is created.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        if (ContextUtils.getCurrentActivity() != null) {
            return;
        }

        ContextUtils.setCurrentActivity(activity);
        DeviceUtils.resetGameVersionInfo(activity);
        initRum();
        intentFilter = new IntentFilter();
        intentFilter.addAction(
                ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(NetWorkCallBackImp.NETWORKCALL_ACTION);
        netWorkCallBack = new NetWorkCallBackImp();
        // Registered on the Application, not the activity, so it receives broadcasts for as long
        // as the application context lives.
        activity.getApplication().registerReceiver(netWorkCallBack, intentFilter);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);


        // FCM 监听
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                // The code treats the "google.sent_time" extra as a launch from a push message,
                // and records it for modulesInitFormConfig to report.
                if (keys.contains("google.sent_time")) {
                    LocalStorageUtils.save(activity, "push_reback_open", true);
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "not google push");
                }
            }
        }

        // Must be set before this activity's onStart, because the lifecycle callbacks ignore every
        // event while it is empty.
        launchActivity = SystemUtil.getLaunchActivityName(activity);
        // 预先初始化 google analytics
        try {
            String helperClassName = "com.obterex.sdk.marketing.googleanalytics.ObterexGoogleanalyticsHelper";
            // An analytics helper is loaded by name; when absent, the exception is printed and
            // startup continues.
            ReflectionUtils.invokeInstanceMethod(helperClassName, "inited", new Class[]{Context.class}, new Object[]{activity});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the same asset as install, but picks "production" or "sandbox" from manifest meta-data
     * rather than from ObterexSettings. The "rum" entry holds per-environment encrypted configs,
     * decrypted with the same package-derived key. UNITY_SDK_VERSION is read last, so it stays
     * unset when "rum" is absent (early return) or when any step throws.
     */
    private static void initRum() {
        try {
            Activity currentActivity = ContextUtils.getCurrentActivity();
            InputStream is = currentActivity.getAssets().open("ddCommon.json");
            String str = LibIOUtils.toString(is, "UTF-8");
            String packageName = currentActivity.getPackageName();
            if (TextUtils.isEmpty(str)) {
                throw new IllegalAccessException("[centurygame] exception: ddCommon.json is not exist");
            }
            PackageManager pm = currentActivity.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String key = "sandbox";
            // The default is "sandbox"; only the boolean meta-data dd_sdk_environment_production
            // set to true selects "production".
            key = ai.metaData != null && ai.metaData.getBoolean("dd_sdk_environment_production") ? "production" : key;
            JSONObject androidJson = new JSONObject(str);
            if (!androidJson.has("rum")) {
                return;
            }
            String rumStr = androidJson.getString("rum");
            if (!TextUtils.isEmpty(rumStr)) {
                JSONObject rumJson = new JSONObject(rumStr);
                String proConfig = rumJson.getString(key);
                String decryptAES = DeviceUtils.decryptAES(proConfig, String.format("%s..", packageName));
                JSONObject config = new JSONObject(decryptAES);
                ObterexRum.getInstance().initialize(config);
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "rumConfig is null");
            }
            UNITY_SDK_VERSION = ai.metaData != null ? ai.metaData.getString("dd_sdk_unity_version") : null;
        } catch (Exception exception) {
            exception.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "RUM install exception:" + exception.getMessage());
        }
    }

    /**
     * Each event is acted on only for the launch activity. Module calls go through runOrDelay, so
     * before install they wait in jobQueue and run in one batch when a config is applied.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityCreated()");
        }

        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityStarted(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityStarted()");
            if (!TextUtils.isEmpty(launchActivity)) {
                if (launchActivity.equals(activity.getClass().getName())) {
                    isForeground = true;
                    // bi start
                    ContextUtils.createSessionId();
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "ObterexSdk onStart intent action =  " + activity.getIntent().getAction());
                    runOrDelay(new JobQueue.Job() {
                        @Override
                        public void run() {
                            enabledModules.onStart();
                        }
                    });
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResumed()：return");
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResumed()：return");
            }
        }

        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityResumed(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResumed()");
            if (!TextUtils.isEmpty(launchActivity)) {
                if (launchActivity.equals(activity.getClass().getName())) {
                    // The foreground flag is set immediately, even when the module call is queued.
                    ContextUtils.setIsAppInForeground(true);
                    runOrDelay(new JobQueue.Job() {
                        @Override
                        public void run() {
                            enabledModules.onResume();
                        }
                    });
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResumed()：return");
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResumed()：return");
            }
        }

        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityPaused(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityPaused()");
            if (!TextUtils.isEmpty(launchActivity)) {
                if (launchActivity.equals(activity.getClass().getName())) {
                    ContextUtils.setIsAppInForeground(false);
                    runOrDelay(new JobQueue.Job() {
                        @Override
                        public void run() {
                            enabledModules.onPause();
                        }
                    });
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityPaused()：return");
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityPaused()：return");
            }
        }

        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityStopped(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityStopped()：" + ((activity != null) ? activity.getClass().getName() : "null"));
            if (!TextUtils.isEmpty(launchActivity)) {
                if (launchActivity.equals(activity.getClass().getName())) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onStop()");
                    isForeground = false;
                    runOrDelay(new JobQueue.Job() {
                        @Override
                        public void run() {
                            enabledModules.onStop();
                            // 服务器BI 置位
                            ContextUtils.clearSessionId();
                        }
                    });
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityStopped()：return");
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityStopped()：return");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivitySaveInstanceState()");
        }

        @Override
        @ApiAnnotation(clazz = "ObterexSdk")
        public void onActivityDestroyed(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityDestroyed()：" + ((activity != null) ? activity.getClass().getName() : "null"));
            if (!TextUtils.isEmpty(launchActivity)) {
                if (launchActivity.equals(activity.getClass().getName())) {
                    // A non-null log map makes this broadcast the game id, the app label and
                    // "type" 1 with an implicit intent, and then clear the collected logs. A label
                    // lookup failure only drops the game_name extra.
                    JSONObject dataCount = LogUtil.getLogMap();
                    if (dataCount != null) {
                        LogUtil.terminal(LogUtil.LogType.d, null, "apiTestPrint", "mapcount123:" + dataCount.length());
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "send api process test broadcast");
                        Intent mIntent = new Intent("com.wellaza.bitestswitch");
                        mIntent.addCategory("bitestswitch");
                        mIntent.putExtra("bi_test_file_path", new JSONObject().toString());
                        String gameid = ContextUtils.getGameId();
                        mIntent.putExtra("game_id", gameid);
                        try {
                            mIntent.putExtra("type", 1);
                            PackageManager pm = activity.getPackageManager();
                            mIntent.putExtra("game_name", pm.getApplicationLabel(pm.getApplicationInfo
                                    (activity.getPackageName(), 0)));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        activity.sendBroadcast(mIntent);
                        LogUtil.terminal(LogUtil.LogType.d, null, "apiTestPrint", dataCount.toString());
                        LogUtil.clearLogSet();
                    }
                    // If the SDK was never installed, this job stays queued and runs after a later
                    // install.
                    runOrDelay(new JobQueue.Job() {
                        @Override
                        public void run() {
                            enabledModules.onDestroy();
                        }
                    });
                    if (netWorkCallBack != null)
                        try {
                            // Unregistering a receiver that is not registered throws
                            // IllegalArgumentException, which is ignored here.
                            activity.getApplication().unregisterReceiver(netWorkCallBack);
                        } catch (Exception e) {

                        }
                    // Clearing the current activity lets onCreate run full setup on the next
                    // launch. Clearing the listeners and the pending re-check keeps nothing tied
                    // to the old activity.
                    ContextUtils.setCurrentActivity(null);
                    notificationListener = null;
                    marketingListener = null;
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    if (null != checkHandler && checkHandler.hasMessages(0))
                        checkHandler.removeMessages(0);
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityDestroyed()：return");
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityDestroyed()：return");
            }
        }
    };

    /**
     * This method must be called to get the result from other Activities triggered by ObterexSdk
     */
    @ApiAnnotation(clazz = "ObterexSdk")
    @Deprecated
    public static void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResult()");
        // The passed activity becomes the current one, replacing whatever onCreate stored.
        ContextUtils.setCurrentActivity(activity);

        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Install the Receiver which can get information about app's installer.
     */
    public static void onInstallReferrerReceiver(final android.content.Context context, final Intent intent) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onInstallReferrerReceiver()");

        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    /**
     * Jobs run on the calling thread: at once when either install flag is set, otherwise they are
     * queued; a null job is ignored.
     */
    private static void runOrDelay(JobQueue.Job job) {
        if (job == null) {
            return;
        }

        if (isSdkInstalled() || isSdkProInstalled()) {
            job.run();
        } else {
            jobQueue.add(job);
        }
    }

    private static void runJobsInQueue() {
        // Loops until poll returns null. Both flags are set before this is called, so any
        // runOrDelay call inside a job runs immediately instead of re-queuing.
        while (true) {
            JobQueue.Job job = jobQueue.poll();
            if (job != null) {
                job.run();
            } else {
                break;
            }
        }

    }

    public static String getVersionInfo(Context cx) {
        try {
            // getIdentifier returns 0 when fp_versionInfo is not defined, and getString(0) then
            // throws Resources.NotFoundException, so the result is null.
            int id = cx.getResources().getIdentifier("fp_versionInfo", "string", cx.getPackageName());
            return cx.getString(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    public static String getSdkName() {
        return SDK_NAME;
    }

    public static boolean isForeground() {
        return isForeground;
    }


    public static void setSocialBindList(List<String> bindlist) {
        SocialBindList = bindlist;
    }

    public static List<String> getSocialBindList() {
        return SocialBindList;
    }

    public static void setTypeList(List<String> typeList) {
        SocialTypeList = typeList;
    }

    public static List<String> getSocialTypeList() {
        return SocialTypeList;
    }

    public static void setExtraPermission(Context context, ArrayList<String> permissions) {
        // For example, on an API 22 device, or with targetSdkVersion 22, the list is ignored and
        // only logged. It must be set before install, since only the private install requests it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            extraPermission = permissions;
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestExtraPermission " +
                    "system version or targetsdkversion low 23");
        }
    }

    private static void getOutNetIP(Context context) {
        NetworkUtils.add(
                new ObterexStringRequest("http://pv.sohu.com/cityjson?ie=utf-8", "",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (TextUtils.isEmpty(response))
                                    return;
                                try {
                                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, response);
                                    // The endpoint's body wraps a JSON object in other text, so
                                    // the slice from the first "{" to the first "}" is parsed and
                                    // its "cip" value stored. A nested object would end the slice
                                    // early and make parsing fail, which is only printed. Request
                                    // errors are ignored.
                                    String json = response.substring(response.indexOf("{"), response.indexOf("}") + 1);
                                    ContextUtils.setExternalIp(new JSONObject(json).getString("cip"));
                                } catch (Exception exception) {
                                    exception.printStackTrace();

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                })
        );
    }

    /**
     * Passed to setGameLanguage, where SystemUtil.getLanguageCode maps each value to a code string
     * or null.
     */
    public enum ObterexLanguage implements Proguard {
        Arabic,
        Dutch,
        English,
        French,
        German,
        Indonesian,
        Italian,
        Japanese,
        Korean,
        Norwegian,
        Polish,
        Portuguese,
        Russian,
        SimplifiedChinese,
        Spanish,
        Swedish,
        Thai,
        TraditionalChinese,
        Turkish,
    }

    public interface OnReceivePushNotificationListener extends Proguard {
        /*
         * onReceivePushNotification is triggered when receive a push notification, whether on the background or the foreground
         *
         * @param title the push notification title
         * @ isInForeground  if The app is foreground,true
         * @param extra context which you sent
         */
        void onReceivePushNotification(String title, boolean isInForeground, String extra);

        /*
         * onPushNotificationClickBack is triggered when click a push notification
         *
         * @param extra context which you sent
         */
        void onPushNotificationClickBack(String extra);

        /*
         * when init google play service fail will callback true ：disable，callback false when gcm ready
         *
         * */
        void onPushRegisterReady(boolean disable, String errmsg);
    }

    /**
     * The public install also reports asset and decryption failures through onError. onSuccess can
     * come from the repeat-install shortcut as well as from a config being applied.
     */
    public interface OnInstallSdkListener extends Proguard {
        void onSuccess();

        void onError(ObterexError result);
    }

    /**
     * Stored by registerMarketingListener and cleared when the launch activity is destroyed.
     */
    public interface OnReceiveMarketingMessageListener extends Proguard {
        void onReceiveMarketingMessage(String title, String content, String extra);
    }
}
