/*
 * Loads the game configuration and keeps the latest copy in the static configSet, taking it from
 * local storage, from an encrypted preload string, or from a signed Volley POST to the config
 * endpoint. A cached copy is used only when its stored meta ID equals an md5 of game id,
 * environment, config version and app version. When a backup endpoint is configured, both
 * loadConfig variants first ping the primary host and block until the ping callback wakes them; a
 * failed ping switches loadRemoteConfig to the backup URL. Results reach the caller through
 * OnLoadConfigListener, which can be called more than once per load.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.rum.ObterexRum;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config Utils is responsible for loading remote configuration and update local cache.
 */
public class ConfigUtils {
    private static final String LOG_TAG = ConfigUtils.class.getSimpleName();

    private static final String KEY_CONFIG = "config_set";
    private static final String KEY_CONFIG_META_ID = "config_meta_id";

    /**
     * Set on each loadConfig call and written next to the config after a successful remote load,
     * so the next start can tell whether the cache still matches.
     */
    private static String configMetaID = null;
    /**
     * The last config handed to a listener; it stays null until a load succeeds and is returned by
     * getConfigSet.
     */
    private static JSONObject configSet = null;

    public interface OnLoadConfigListener {
        void onSuccess(JSONObject cfgSet);

        void onError(ObterexError error);
    }


    /**
     * Cache-first load: a matching cache is delivered at once and a remote refresh always follows,
     * so onSuccess can fire twice, first with cached data and then with server data. A cache miss
     * goes straight to the remote request.
     */
    public static synchronized void loadConfig(final OnLoadConfigListener listener) {
        try {
            String cachedMetaId = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_CONFIG_META_ID, null);
            String cachedConfig = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_CONFIG, null);
            configMetaID = getConfigMetaID(ContextUtils.getGameId(),
                    RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(),
                    DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            String configbackup = RuntimeConstantsUtils.getConfigEndpointBackup();
            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"configbackup:"+configbackup);
            if (!TextUtils.isEmpty(configbackup)){
                String configurl = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] host = configurl.split("/");
                if (host.length>2){
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean connect) {
                            if (!connect){
                                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"connect:"+connect);
                                // The flag is only ever set to true here; loadRemoteConfig reads
                                // it to pick the backup endpoint.
                                RuntimeConstantsUtils.setUseBackup(true);
                            }
                            synchronized (ConfigUtils.class) {
                                ConfigUtils.class.notifyAll();
                            }
                        }
                    },host[2]);
                    try {
                        // Called while holding the class monitor of this synchronized method; wait
                        // releases it so the callback can enter its synchronized block and call
                        // notifyAll, and the load resumes only after the ping reports.
                        ConfigUtils.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (configMetaID != null && cachedMetaId != null && cachedConfig != null
                    && configMetaID.equals(cachedMetaId)) { // game id / environment / config version / game version
                // The cached config must parse as JSON; a JSONException is caught below and the
                // load falls back to the remote request.
                configSet = new JSONObject(cachedConfig);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load config from cache success");
                loadRemoteConfig(listener);
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "loadRemoteConfig");
                loadRemoteConfig(listener);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            loadRemoteConfig(listener);
        }
    }

    /**
     * Preload variant: a matching cache is delivered with sdk_inited set to true and no remote
     * request is made. Otherwise the preload string is decrypted with the game key and delivered
     * with sdk_inited set to false. The decrypted preload is not written to local storage, and any
     * exception reports ProConfigEmptyError.
     */
    public static synchronized void loadConfig(final String preloadConfig, final OnLoadConfigListener listener) {
        try {
            String cachedMetaId = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_CONFIG_META_ID, null);
            String cachedConfig = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_CONFIG, null);
            configMetaID = getConfigMetaID(ContextUtils.getGameId(),
                    RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(),
                    DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));


            String configbackup = RuntimeConstantsUtils.getConfigEndpointBackup();
            if (!TextUtils.isEmpty(configbackup)){
                String configurl = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] host = configurl.split("/");
                if (host.length>2) {
                    if (host.length>0){
                        SystemUtil.ping(new SystemUtil.pingCallBack() {
                            @Override
                            public void connect(boolean connect) {
                                if (!connect){
                                    RuntimeConstantsUtils.setUseBackup(true);
                                }
                                synchronized (ConfigUtils.class) {
                                    ConfigUtils.class.notifyAll();
                                }
                            }
                        },host[2]);
                        try {
                            ConfigUtils.class.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (configMetaID != null && cachedMetaId != null && cachedConfig != null
                    && configMetaID.equals(cachedMetaId)) { // game id / environment / config version / game version
                configSet = new JSONObject(cachedConfig);
                configSet.put("sdk_inited",true);

                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load config from cache success");
            } else {
                String decodeConfig = DeviceUtils.decryptAES(preloadConfig,ContextUtils.getGameKey());
                // The environment check is a plain substring test on the decrypted text: in
                // production, the word sandbox anywhere in it, even inside a value, rejects the
                // config, and the reverse holds in sandbox.
                if (RuntimeConstantsUtils.getEnvironment().equals("production")
                        && decodeConfig.contains("sandbox")) { //wrong environment
                    listener.onError(ObterexError.ProConfigWrongEnviroment);
                }else if (RuntimeConstantsUtils.getEnvironment().equals("sandbox")
                        && decodeConfig.contains("production")) { //wrong environment
                    listener.onError(ObterexError.ProConfigWrongEnviroment);
                } else {
                    // sdk_inited tells the listener whether the data came from a matching cache
                    // (true) or from the preload string (false).
                    configSet = new JSONObject(decodeConfig);
                    configSet.put("sdk_inited",false);
                    SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                    listener.onSuccess(configSet);
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load pro config from success");

                }
            }

        } catch (Exception e) { // JSONException , Exception
            e.printStackTrace();
            listener.onError(ObterexError.ProConfigEmptyError);
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, ObterexError.ProConfigEmptyError.toJsonString());
        }
    }


    /**
     * String.format prints a null argument as "null", so missing pieces still produce a
     * fixed-shape key, e.g. "g1-production-4.0-null", before it is hashed with md5.
     */
    private static String getConfigMetaID(String gameId, String environment, String configVersion, String appVersion) {
        String configMetaID = String.format("%s-%s-%s-%s", gameId, environment, configVersion, appVersion);
        configMetaID = DeviceUtils.md5(configMetaID);
        return configMetaID;
    }

    /**
     * Sends the signed POST and handles three outcomes: status 1 stores and delivers the config,
     * any other status reports InvalidConfigRequestData, and a parse exception reports
     * FailedToParseConfig. Each of the three outcomes records a service-monitoring trace. A
     * network error falls back to the cached config.
     */
    private static void loadRemoteConfig(final OnLoadConfigListener listener) {
        final Activity activity = ContextUtils.getCurrentActivity();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();
        // Prepare parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("version", configVersion);
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        String gameVerion = DeviceUtils.getGameVersionName(activity);
        // An empty app version is sent as "0.0.1" so the parameter is never blank; the same map is
        // signed below, so both use this value.
        params.put("game_version", TextUtils.isEmpty(gameVerion) ? "0.0.1" : gameVerion);
        params.put("android_id", DeviceUtils.getAndroidId(activity));
        params.put("device", RuntimeConstantsUtils.getPlatform());

        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Request for game config, parameters: " + params.toString());

        // Prepare URL
        String url = RuntimeConstantsUtils.isUseBackup()?
                RuntimeConstantsUtils.getConfigEndpointBackup():
                RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Request for game config, url: " + url);

        final String requestName = "request_config";
        final String requestUrl = url;
        final String target = params.toString();
        final String callingService = "sdk";
        // One trace ID and start time are captured per request and shared by whichever monitoring
        // trace the response produces.
        final String traceId = UUID.randomUUID().toString();
        final int requestSize = 0; // We assume the request size is zero
        final long requestTs = System.nanoTime();

        // Request for game config
        ObterexJsonRequest request = new ObterexJsonRequest(
                Request.Method.POST,
                url, 
                params, 
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int status = response.getInt("status");
                            if (status == 1) { // ok
                                long responseTs = System.nanoTime();
                                int responseTime = 0;
                                if (response.has("network_time_ms")) {
                                    // A server-reported network time is preferred; otherwise the
                                    // elapsed nanoTime is converted to millis, e.g. 250,000,000 ns
                                    // becomes 250 ms.
                                    responseTime =  (int)response.getLong("network_time_ms");
                                } else {
                                    responseTime = (int)((responseTs - requestTs) / 1_000_000);
                                    if (responseTime < 0)
                                        responseTime = Math.abs(responseTime);
                                }
                                int responseSize = response.length(); // response size approximated by key count
                                ObterexRum.getInstance().traceServiceMonitoring(
                                        requestName,
                                        requestUrl,
                                        "success",
                                        responseTime,
                                        requestSize,
                                        responseSize,
                                        target,
                                        traceId,
                                        callingService,
                                        requestTs,
                                        responseTs);
                                // Config versions 3.0 and 4.0 return config_set as an encrypted
                                // string together with a server timestamp; other versions return
                                // config_set as a plain JSON object.
                                if("4.0".equals(configVersion) || "3.0".equals(configVersion)) {
                                    String configSetCipher = response.getString("config_set");

                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "cipher:" + configSetCipher);


                                    long ts = response.getLong("ts");
                                    // The server ts becomes the app open time when positive;
                                    // otherwise the local clock is used.
                                    SystemUtil.saveApkOpenTime(ts > 0 ? ts : System.currentTimeMillis());
                                    if (ts > 0) { // calibrate thinking analytics service
                                        // Passes the positive server timestamp by reflection to a
                                        // static calibrateTime(long) method on an analytics class,
                                        // so this code needs no compile-time reference to that
                                        // class.
                                        ReflectionUtils.invokeStaticMethod(
                                                "cn.thinkingdata.android.ThinkingAnalyticsSDK",
                                                "calibrateTime",
                                                new Class[] {long.class},
                                                new Object[] {ts}
                                        );
                                    }

                                    String decodeConfig = DeviceUtils.decryptAES(configSetCipher, ContextUtils.getGameKey());
                                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "config response" + decodeConfig);
                                    configSet = new JSONObject(decodeConfig);
                                } else {
                                    configSet = response.getJSONObject("config_set");
                                }
                                // The config is cached with the meta ID computed by the loadConfig
                                // call that started this request, which lets a later start reuse
                                // it through the cache branch.
                                LocalStorageUtils.save(activity, KEY_CONFIG, configSet.toString());
                                LocalStorageUtils.save(activity, KEY_CONFIG_META_ID, configMetaID);

                                listener.onSuccess(configSet);
                            } else {
                                long responseTs = System.nanoTime();
                                int responseTime = 0;
                                if (response.has("network_time_ms")) {
                                    responseTime =  (int)response.getLong("network_time_ms");
                                } else {
                                    responseTime = (int)((responseTs - requestTs) / 1_000_000);
                                    if (responseTime < 0)
                                        responseTime = Math.abs(responseTime);
                                }
                                int responseSize = response.length(); // response size approximated by key count
                                ObterexRum.getInstance().traceServiceMonitoring(
                                        requestName, 
                                        requestUrl, 
                                        String.format("failure:%s", response), 
                                        responseTime,
                                        requestSize, 
                                        responseSize, 
                                        target,
                                        traceId,
                                        callingService,
                                        requestTs,
                                        responseTs);

                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Invalid configuration response: " + response.toString());
                                listener.onError(ObterexError.InvalidConfigRequestData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            long responseTs = System.nanoTime();
                            // No server timing is available here, so elapsed time is always
                            // measured locally, and the response size is recorded as zero.
                            int responseTime = (int)((responseTs - requestTs) / 1_000_000);
                            if (responseTime < 0)
                                responseTime = Math.abs(responseTime);
                            int responseSize = 0;
                            ObterexRum.getInstance().traceServiceMonitoring(
                                    requestName, 
                                    requestUrl,
                                    String.format("failure:%s,%s", ObterexError.InvalidConfigRequestData, e.toString()), 
                                    responseTime,
                                    requestSize,
                                    responseSize,
                                    target,
                                    traceId,
                                    callingService,
                                    requestTs,
                                    responseTs);

                            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "configuration request exception: " + e.getMessage());
                            listener.onError(ObterexError.FailedToParseConfig);
                        }
                    }
                }, 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("load config error code:%d, data:%s,errorMsg:%s", error.networkResponse.statusCode, error.networkResponse.data,error.getMessage()));
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("load config error errorMsg:%s", error.toString()));
                        }
                        // On a network error, any cached config is used, whatever its meta ID, so
                        // a stale config can still be delivered. With no cache,
                        // FailedToConnectToConfigServer is reported.
                        String cachedConfig = LocalStorageUtils.retrieve(activity, KEY_CONFIG, null); // fallback to local config cache
                        if (cachedConfig != null) {
                            try {
                                configSet = new JSONObject(cachedConfig);
                                listener.onSuccess(configSet);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "load config from local cache FailedToParseConfig:" + cachedConfig);
                                listener.onError(ObterexError.FailedToParseConfig);
                            }
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Can neither load config from server nor load config from local cache");
                            listener.onError(ObterexError.FailedToConnectToConfigServer);
                        }
                    }
                });
        // The signature covers the same parameter map that is sent, so any parameter added above
        // is also signed.
        request.setAuth(makeSignature(params));
        // 20 s initial timeout, one retry and backoff multiplier 1.0, the arguments of Volley's
        // DefaultRetryPolicy.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000, 
                1, // max retries
                1.0f));
        NetworkUtils.add(request);
    }

    public static JSONObject getConfigSet() {
        return configSet;
    }

    /**
     * The signature is built from the values sorted by key name, each followed by "#", then the
     * game key; the result is md5-hashed and prefixed with "FP <gameId>:". For example, {b=2, a=1}
     * hashes "1#2#" plus the game key. A null value contributes "null", and an empty map hashes
     * only the game key.
     */
    public static String makeSignature(Map<String, String> params) {
        // Make authorization
        String auth = "";
        SortedSet keys = new TreeSet<>(params.keySet());
        Iterator<?> it = keys.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            auth += params.get(key) + "#";
        }
        auth += ContextUtils.getGameKey();
        auth = "FP " + ContextUtils.getGameId() + ":"
                + DeviceUtils.md5(auth);
        return auth;
    }
}
