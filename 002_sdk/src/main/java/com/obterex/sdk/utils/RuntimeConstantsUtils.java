/*
 * Holds runtime settings in static fields: the passport base URL and version, the config endpoint
 * and version, the environment, the platform name and a backup-endpoint switch. One of the update
 * methods applies settings from a map or an ObterexSettings object. It fills the environment into
 * the config URL, turns debug logging on for sandbox and off otherwise, and shows a warning toast
 * in sandbox. The getters build passport URLs and pick a supported language code or name from the
 * default locale.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.proguardkeep.Proguard;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RuntimeConstantsUtils implements Proguard {
    private static final String LOG_TAG = RuntimeConstantsUtils.class
            .getSimpleName();

    private static String passportEndpoint = "https://passport.game-sdk.example";
    private static String passportVersion = "3";

    /**
     * "${env}" is replaced the first time update runs. After that the placeholder is gone, so a
     * later update with another environment leaves the host unchanged.
     */
    private static String configEndpoint = "https://config${env}.game-sdk.example/api/config";
    private static String configEndpoint_backup = "";
    private static String configVersion = "4.0";
    private static String environment = "production";
    private static String platform = "android";

    private static boolean isUseBackup = false;

    /**
     * Keys are language codes as returned by DeviceUtils.getLanguage, plus zh_CN and zh_TW for the
     * two Chinese forms. Values are the English names that getLanguageTag returns.
     */
    private static final Map<String, String> supportedLanguages = new HashMap<String, String>() {
        {
            put("ar", "Arabic");
            put("nl", "Dutch");
            put("en", "English");
            put("fr", "French");
            put("de", "German");
            put("id", "Indonesian");
            put("it", "Italian");
            put("ja", "Japanese");
            put("ko", "Korean");
            put("nb", "Norwegian");
            put("pl", "Polish");
            put("pt", "Portuguese");
            put("ru", "Russian");
            put("zh_CN", "Simplified Chinese");
            put("es", "Spanish");
            put("sv", "Swedish");
            put("th", "Thai");
            put("zh_TW", "Traditional Chinese");
            put("tr", "Turkish");
        }
    };

    /**
     * @deprecated please use{@link #update(ObterexSettings)} instead
     */
    @Deprecated
    public static void update(Map<String, String> settings) {
        if (settings == null) {
            return;
        }

        if (settings.containsKey("passport_version")) {
            passportVersion = settings.get("passport_version");
        }

        if (settings.containsKey("config_version")) {
            configVersion = settings.get("config_version");
        }

        // environment can be any string here, and only "sandbox" and "production" have effects
        // elsewhere.
        if (settings.containsKey("environment")) {
            environment = settings.get("environment");
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "Note: You're changing the SDK's settings, be careful of what you're doing.");

        // Sandbox turns the placeholder into "-sandbox" in the host and turns LOG on; any other
        // value removes the placeholder and turns LOG off, unless LogUtil.setLOG forces it on.
        if ("sandbox".equals(environment)) {
            configEndpoint = configEndpoint.replace("${env}", "-" + environment);
            LogUtil.setLOG(true);
        } else {
            configEndpoint = configEndpoint.replace("${env}", "");
            LogUtil.setLOG(false);
        }

        // Applied after the placeholder step, so an explicit endpoint replaces the built URL.
        if (settings.containsKey("config_endpoint")) {
            configEndpoint = settings.get("config_endpoint");
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                "------------------------------\n" + " # Passport Version: %s\n"
                        + " # Config API Endpoint: %s\n" + " # Config Version: %s\n"
                        + " # Environment: %s\n" + "------------------------------",
                passportVersion, configEndpoint, configVersion, environment));

        if (environment.equals("sandbox")) {
            final Activity activity = ContextUtils.getCurrentActivity();
            if (activity != null) {
                // The toast is posted to the UI thread because update may run on another thread;
                // it is skipped when no activity is set.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,
                                "[gamesdk] you app has in sandbox enviroment,If you are publishing your app, Please modify the environment to production",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            }
        }
    }

    public static void update(ObterexSettings settings) {
        if (settings == null) {
            return;
        }

        // Empty or null versions and endpoints are ignored and the current values are kept, unlike
        // the map version, which copies whatever is stored.
        String pv = settings.getPassprotVersion();
        if (!TextUtils.isEmpty(pv)) {
            passportVersion = pv;
        }

        ObterexSettings.PlatformType type = settings.getPlatformType();
        if (type != null) {
            platform = type.name();
        }
        // getEnviroment must not return null. The enum name is lower-cased, so only a name that
        // lower-cases to "sandbox" or "production" matches the checks below.
        environment = settings.getEnviroment().name().toLowerCase();
        String version = settings.getConfigVersion();
        if (!TextUtils.isEmpty(version)) {
            configVersion = version;
        }
        if ("sandbox".equals(environment)) {
            configEndpoint = configEndpoint.replace("${env}", "-" + environment);
            LogUtil.setLOG(true);
        } else {
            configEndpoint = configEndpoint.replace("${env}", "");
            LogUtil.setLOG(false);
        }
        String endpoint = settings.getConfigEndpoint();
        if (!TextUtils.isEmpty(endpoint)) {
            configEndpoint = endpoint;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                "Note: You're changing the SDK's settings, be careful of what you're doing.\n" +
                        "------------------------------\n" + " # Passport Version: %s\n"
                        + " # Config API Endpoint: %s\n" + " # Config Version: %s\n"
                        + " # Environment: %s\n" + "------------------------------",
                passportVersion, configEndpoint, configVersion, environment));
        if (environment.equals("sandbox")) {
            final Activity activity = ContextUtils.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,
                                "[gamesdk] you app has in sandbox enviroment,If you are publishing your app, Please modify the environment to production",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            }
        }
    }

    public static String getPlatform() {
        return platform;
    }

    public static String getConfigEndpoint(String env) {
        return configEndpoint;
    }

    public static String getConfigVersion() {
        return configVersion;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static String getPassportClientEndpoint() {
        // With the default version this yields the base URL followed by "/client_api.php?ver=3".
        return passportEndpoint + "/client_api.php?ver=" + passportVersion;
    }

    public static String getPassportServerEndpoint() {
        return passportEndpoint + "/server_api.php";
    }

    /**
     * Replaces the base for both the client and the server passport URLs.
     */
    public static void setPassportClientEndpoint(String passportUrl) {
        passportEndpoint = passportUrl;
    }

    public static String getPassportVersion() {
        return passportVersion;
    }

    public static boolean isProduction() {
        // Only the exact lower-case value counts; any other environment, including sandbox, gives
        // false.
        return environment.equals("production");
    }

    /**
     * The code is returned only if it is a supportedLanguages key, else "en". Chinese gives zh_CN or
     * zh_TW, as in getLanguageTag.
     */
    public static String getLanguageCode() {
        String languageCode = DeviceUtils.getLanguage(Locale.getDefault());
        // Example: locale zh_SG maps to zh_CN through getLanguageTag, zh_HK to zh_TW, and "xx"
        // falls back to "en".
        if (languageCode.equals("zh")) {
            languageCode = getLanguageTag().equals("Simplified Chinese") ? "zh_CN" : "zh_TW";
        }
        if (supportedLanguages.containsKey(languageCode)) {
            return languageCode;
        } else {
            return "en";
        }
    }

    public static String getLanguageTag() {
        String languageCode = DeviceUtils.getLanguage(Locale.getDefault());
        if (languageCode.equals("zh")) {
            String langCodeWithCountry = Locale.getDefault().toString();
            // Only zh_CN and zh_SG count as Simplified Chinese; every other Chinese locale, such
            // as zh_HK, gives Traditional Chinese.
            if (langCodeWithCountry.equals("zh_CN") || langCodeWithCountry.equals("zh_SG")) {
                languageCode = "zh_CN";
            } else {
                languageCode = "zh_TW";
            }
        }
        if (supportedLanguages.containsKey(languageCode)) {
            return supportedLanguages.get(languageCode);
        } else {
            return "English";
        }
    }

    public static void setConfigEndpointBackup(String backupUrl) {
        // The slash check means "base" and "base/" both end in "base/api/config".
        if (backupUrl.endsWith("/")) {
            configEndpoint_backup = backupUrl + "api/config";
        } else {
            configEndpoint_backup = backupUrl + "/" + "api/config";
        }
    }

    public static void setConfigEndpoint(String configEndPointUrl) {
        if (configEndPointUrl.endsWith("/")) {
            configEndpoint = configEndPointUrl + "api/config";
        } else {
            configEndpoint = configEndPointUrl + "/" + "api/config";
        }
    }

    public static String getConfigEndpointBackup() {
        return configEndpoint_backup;
    }

    /**
     * This class only stores the flag; callers decide between the main and backup endpoints.
     */
    public static boolean isUseBackup() {
        return isUseBackup;
    }

    public static void setUseBackup(boolean isUseBackup) {
        RuntimeConstantsUtils.isUseBackup = isUseBackup;
    }

}
