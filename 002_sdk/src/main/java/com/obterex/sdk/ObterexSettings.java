/*
 * Options that tell the SDK which environment, config version, passport version, config endpoint
 * and platform type to use. The constructor is private, so instances come only from
 * sandboxFactory, productionFactory or Build.builder(), and all of them go through selfFactory.
 * Fields have getters but no setters, so a settings object stays as created. Any option may be
 * null, and toJsonString writes only the options that are set.
 */
package com.obterex.sdk;

import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSettings implements Proguard {

    /**
     * the Build object can help developers create a custom ObterexSettings object
     */
    public static class Build implements Proguard {
        /**
         * Build keeps its own copy of each option; the values move into an ObterexSettings only
         * when builder() runs.
         */
        private EnviromentType mEnviroment;
        private String mConfigVersion;
        private String mPassprotVersion;
        private String mConfigEndpoint;
        private PlatformType mPlatformType;

        /**
         * Every option starts unset, so anything never set reaches the settings as null and is
         * left out of its JSON.
         */
        public Build() {
            mEnviroment = null;
            mPassprotVersion = null;
            mConfigEndpoint = null;
            mConfigVersion = null;
            mPlatformType = null;
        }

        /**
         * set game enviroment
         */
        public Build setEnviroment(EnviromentType enviroment) {
            mEnviroment = enviroment;
            return this;
        }

        /**
         * if you want use custom config version, you can use this method
         */
        public Build setConfigVersion(String configVersion) {
            mConfigVersion = configVersion;
            return this;
        }

        /**
         * if you want use custom config endpoint, you can use this method
         */
        public Build setConfigEndPoint(String configEndPoint) {
            mConfigEndpoint = configEndPoint;
            return this;
        }

        /**
         * if you want use custom passport version, you can use this method
         */
        public Build setPassportVersion(String passportVersion) {
            mPassprotVersion = passportVersion;
            return this;
        }

        /**
         * set the platform type
         */
        public Build setPlatformType(PlatformType platformType) {
            mPlatformType = platformType;
            return this;
        }

        /**
         * create ObterexSettings
         */
        public ObterexSettings builder() {
            // Each call makes a fresh settings object from the current values. A Build can be
            // reused, and setters called afterwards do not change objects already built.
            return ObterexSettings.selfFactory(mEnviroment, mConfigVersion, mPassprotVersion, mConfigEndpoint, mPlatformType);
        }
    }

    /**
     *current enviroment
     */
    public enum EnviromentType implements Proguard {
        Sandbox,
        Production
    }

    /**
     * the platform systems
     */
    public enum PlatformType implements Proguard {
        android,
        official,
    }

    private ObterexSettings() {
    }

    /**
     * Sets only the environment, leaving the versions, endpoint and platform type null.
     */
    public static ObterexSettings sandboxFactory() {
        return selfFactory(EnviromentType.Sandbox, null, null, null, null);
    }

    public static ObterexSettings productionFactory() {
        return selfFactory(EnviromentType.Production, null, null, null, null);
    }

    /**
     * The only place where a settings object's fields are assigned.
     */
    private static ObterexSettings selfFactory(EnviromentType enviromentType, String configVersion,  String passportVersion, String configEndPoint, PlatformType platformType) {
        ObterexSettings settings = new ObterexSettings();
        settings.mEnviroment = enviromentType;
        settings.mConfigVersion = configVersion;
        settings.mPassprotVersion = passportVersion;
        settings.mConfigEndpoint = configEndPoint;
        settings.mPlatformType = platformType;
        return settings;
    }


    public EnviromentType getEnviroment() {
        return mEnviroment;
    }

    public PlatformType getPlatformType() {
        return mPlatformType;
    }

    public String getConfigVersion() {
        return mConfigVersion;
    }

    public String getPassprotVersion() {
        return mPassprotVersion;
    }

    public String getConfigEndpoint() {
        return mConfigEndpoint;
    }

    /**
     * Written only in selfFactory and read through the getters above.
     */
    private EnviromentType mEnviroment;
    private String mConfigVersion;
    private String mPassprotVersion;
    private String mConfigEndpoint;
    private PlatformType mPlatformType;

    /**
     * Builds a JSON string from the set options only. For example, sandboxFactory() gives
     * {"enviroment":"sandbox"}, with the key spelled as written in the code.
     */
    public String toJsonString() {
        JSONObject settingJson = new JSONObject();
        try {
            if (mEnviroment != null)
                settingJson.put("enviroment", mEnviroment.name().toLowerCase());

            // TextUtils.isEmpty skips both null and "" for the three string options.
            if (!TextUtils.isEmpty(mConfigVersion))
                settingJson.put("config_version", mConfigVersion);

            if (!TextUtils.isEmpty(mPassprotVersion))
                settingJson.put("passport_version", mPassprotVersion);

            if (!TextUtils.isEmpty(mConfigEndpoint))
                settingJson.put("config_endpoint", mConfigEndpoint);

            if (mPlatformType != null)
                settingJson.put("platform_type", mPlatformType.name());
        } catch (JSONException e) {
            // On a JSON error the trace is printed and the options put so far are still returned.
            e.printStackTrace();
        }

        return settingJson.toString();
    }

}
