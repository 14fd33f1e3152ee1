/*
 * Loads the game's configuration JSON from a local cache, a bundled encrypted string or the config
 * server, and keeps the result in a static field read through getConfigSet. Both loadConfig
 * overloads first compute a meta ID from the game id, environment, config version and app version.
 * When a backup endpoint is configured, they ping the primary host and switch to the backup if it
 * cannot be reached. They serve the cache only when its stored meta ID matches. loadRemoteConfig
 * posts signed parameters through Volley, decrypts or reads the returned config, saves it with the
 * meta ID, and falls back to any cached config on a network error.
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
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration-related utility class
 */
public class ConfigUtils {
    private static final String LOG_TAG = ConfigUtils.class.getSimpleName();
    /**
     * Storage keys for the cached config JSON and the meta ID it was saved under; a successful
     * remote load writes both of them together.
     */
    private static final String KEY_CONFIG = "config_set";
    private static final String KEY_CONFIG_META_ID = "config_meta_id";

    /**
     * Shared by both loaders and the remote callbacks. configMetaID is set by loadConfig and later
     * saved by loadRemoteConfig, so a remote load must follow a loadConfig call for the saved ID
     * to match.
     */
    private static JSONObject configSet;
    private static String configMetaID;

    /**
     * Listening callback to the request config data
     */
    public interface OnLoadConfigListener{
        void onSuccess(JSONObject config);
        void onError(ObterexError error);
    }

    /**
     * Serves the cached config when its stored meta ID matches the current one, and otherwise
     * loads from the server. Because the method is static synchronized, it holds the class lock,
     * which lets it wait on ConfigUtils.class for the ping result.
     */
    public static synchronized void loadConfig(final OnLoadConfigListener listener) {
        try {
            String localConfigMetaID = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity( ), KEY_CONFIG_META_ID, null);
            String localConfig = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity( ), KEY_CONFIG, null);
            // Example: game id g1, environment sandbox, config version 4.0 and app version 1.2.3
            // give the md5 of "g1-sandbox-4.0-1.2.3"; changing any of these forces a remote load.
            configMetaID = getConfigMetaID(ContextUtils.getGameId( ), RuntimeConstantsUtils.getEnvironment( ), RuntimeConstantsUtils.getConfigVersion( ), DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            String backup = RuntimeConstantsUtils.getConfigEndpointBackup();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "configbackup:" + backup);
            // The ping runs only when a backup endpoint is configured; without one, nothing here
            // switches requests to the backup.
            if(!TextUtils.isEmpty(backup)) {
                String endpoint = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] items = endpoint.split("/");  // [http,,google.com]
                if(items.length > 0) {
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean status) {
                            // A failed ping sets the global flag that makes loadRemoteConfig use
                            // the backup endpoint; a successful ping leaves the flag unchanged.
                            if(!status) {  // can not connect, use backup
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "connect:" + status);
                                RuntimeConstantsUtils.setUseBackup(true);
                            }
                            // The callback must hold the class lock to notify, and it can only
                            // take that lock after the waiting loader releases it inside wait.
                            synchronized (ConfigUtils.class) {
                                ConfigUtils.class.notifyAll();
                            }
                        }
                    }, items[2]);

                    try {
                        // Releases the class lock and blocks the calling thread until the ping
                        // callback notifies. An interrupt just continues with whatever value the
                        // flag has at that point.
                        ConfigUtils.class.wait();  // wait for ping callback
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Any missing piece, or a meta ID mismatch such as after an app version change, counts
            // as having no cache.
            if(configMetaID == null || localConfigMetaID == null || localConfig == null || !configMetaID.equals(localConfigMetaID)) {//no cache data
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "loadRemoteConfig");
                loadRemoteConfig(listener);
                return;
            }else{
                // A corrupt cached string throws JSONException here; the catch below handles it by
                // loading from the server.
                configSet = new JSONObject(localConfig);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load config from cache success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            loadRemoteConfig(listener);
            return;
        }
        loadRemoteConfig(listener);
    }

    /**
     * Works like the other overload, but when there is no cache it decrypts the given cipher with
     * the game key instead of calling the server. Any exception is reported as
     * ProConfigEmptyError, and the result is not written to the cache.
     */
    public static synchronized void loadConfig(String cipher, final OnLoadConfigListener listener) {
        try {
            String localConfigMetaID = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_CONFIG_META_ID, null);
            String localConfig = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_CONFIG, null);
            configMetaID = getConfigMetaID(ContextUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(), RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));

            String backup = RuntimeConstantsUtils.getConfigEndpointBackup();
            if(!TextUtils.isEmpty(backup)) {
                String endpoint = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] items = endpoint.split("/");  // [http,,google.com]
                if(items.length > 0) {
                    if(items.length > 0) {
                        SystemUtil.ping(new SystemUtil.pingCallBack() {
                            @Override
                            public void connect(boolean status) {
                                if(!status) {  // can not connect, use backup
                                    RuntimeConstantsUtils.setUseBackup(true);
                                }
                                synchronized (ConfigUtils.class) {
                                    ConfigUtils.class.notifyAll();
                                }
                            }
                        }, items[2]);
                        try {
                            ConfigUtils.class.wait();  // wait for ping callback
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if(configMetaID == null || localConfigMetaID == null || localConfig == null || !configMetaID.equals(localConfigMetaID)) {//no cache data
                // Decrypts with the same game key that makeSignature uses; a failure is caught by
                // the handler below.
                String plain = DeviceUtils.decryptAES(cipher, ContextUtils.getGameKey());

                // Rejects a bundled config whose text mentions the other environment, for example
                // the word "sandbox" anywhere in it while running in production.
                if (RuntimeConstantsUtils.getEnvironment().equals("production") && plain.contains("sandbox")) {
                    listener.onError(ObterexError.ProConfigWrongEnviroment);
                    return;
                } else if (RuntimeConstantsUtils.getEnvironment().equals("sandbox") && plain.contains("production")) {
                    listener.onError(ObterexError.ProConfigWrongEnviroment);
                    return;
                }

                configSet = new JSONObject(plain);
                // Marks the config as coming from the bundled cipher; the cache branch sets this
                // key to true instead.
                configSet.put("sdk_inited", false);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load pro config from success");
            } else {
                configSet = new JSONObject(localConfig);
                configSet.put("sdk_inited", true);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load config from cache success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(ObterexError.ProConfigEmptyError);
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, ObterexError.ProConfigEmptyError.toJsonString());
            return;
        }
    }

    /**
     * Joins the four values with dashes and returns their md5, so the ID changes whenever any one
     * of them changes.
     */
    private static String getConfigMetaID(String gameID, String environment, String version, String apkVersion) {
        String metaID = String.format("%s-%s-%s-%s",gameID, environment, version, apkVersion);
        return DeviceUtils.md5(metaID);
    }

    /**
     * Posts the request asynchronously through the network queue. The listener is called later,
     * from the Volley response or error callback, not before this method returns.
     */
    private static void loadRemoteConfig(final OnLoadConfigListener listener) {
        final Activity activity = ContextUtils.getCurrentActivity();
        final String version = RuntimeConstantsUtils.getConfigVersion();

        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("game_id", ContextUtils.getGameId());
        parameters.put("version", version);
        parameters.put("environment",RuntimeConstantsUtils.getEnvironment());

        String game_version = DeviceUtils.getGameVersionName(activity);
        // An app without a readable version name reports "0.0.1" to the server.
        if(TextUtils.isEmpty(game_version)) {
            game_version = "0.0.1";
        }
        parameters.put("game_version", game_version);
        parameters.put("android_id", DeviceUtils.getAndroidId(activity));
        parameters.put("device", RuntimeConstantsUtils.getPlatform());

        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, ("Request for game config, parameters: " + parameters.toString()) );

        final String configServer;
        // Set by the ping in loadConfig when the primary host could not be reached.
        if(RuntimeConstantsUtils.isUseBackup()) {
            configServer = RuntimeConstantsUtils.getConfigEndpointBackup();
        } else {
            configServer = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Request for game config, url: " + configServer);

        // rum
        final String rumTargetUserId = parameters.toString();
        // Monitoring data for this request: the parameters string, a random request id and the
        // start time, which are reported with every outcome.
        final String rumRequestId = UUID.randomUUID().toString();
        final long rumRequestTs = System.nanoTime();

        ObterexJsonRequest jsonRequest = new ObterexJsonRequest(Request.Method.POST,
                configServer,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only status 1 counts as success. Any other value is reported to
                            // monitoring and then to the listener as InvalidConfigRequestData.
                            if (response.getInt("status") == 1) {

                                long now = System.nanoTime();    // rum
                                int rumLatency = 0;
                                // Latency uses the server's network_time_ms when present;
                                // otherwise it is the elapsed nanoTime in milliseconds, so
                                // 250,000,000 ns gives 250.
                                if (response.has("network_time_ms")) {
                                    rumLatency = (int)response.getLong("network_time_ms");
                                } else {
                                    rumLatency = Math.abs((int)((now - rumRequestTs)/(long)1e6));
                                }
                                int rumRequestSize = 0;
                                // This is the number of top-level keys in the response JSON, not a
                                // byte count.
                                int rumDatasize = response.length();
                                String rumRequestStatus = "success";
                                ObterexRum.getInstance().traceServiceMonitoring("request_config", configServer, rumRequestStatus, rumLatency, rumRequestSize, rumDatasize, rumTargetUserId, rumRequestId, "sdk", rumRequestTs, now);

                                // Config versions 3.0 and 4.0 return config_set as an encrypted
                                // string along with a server timestamp; other versions return it
                                // as a plain JSON object.
                                if("4.0".equals(version) || "3.0".equals(version)) {
                                    String cipher = response.getString("config_set");
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "cipher:" + cipher);
                                    long ts =  response.getLong("ts");
                                    // A positive ts is stored as the open time and passed by
                                    // reflection to the analytics SDK's calibrateTime; otherwise
                                    // the device clock is stored.
                                    SystemUtil.saveApkOpenTime(ts > 0 ? ts:System.currentTimeMillis());
                                    if(ts > 0) {
                                        ReflectionUtils.invokeStaticMethod("cn.thinkingdata.android.ThinkingAnalyticsSDK", "calibrateTime", new Class[]{long.class}, ts);
                                    }

                                    String plain = DeviceUtils.decryptAES(cipher, ContextUtils.getGameKey());
                                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, ("config response" + plain));
                                    configSet = new JSONObject(plain);
                                }else {
                                    configSet = response.getJSONObject("config_set");
                                }
                                // The config and the meta ID from the last loadConfig are saved
                                // together, so the next loadConfig with the same inputs is served
                                // from the cache.
                                LocalStorageUtils.save(activity, KEY_CONFIG, configSet.toString());
                                LocalStorageUtils.save(activity, KEY_CONFIG_META_ID, configMetaID);
                                listener.onSuccess(configSet);
                            } else {

                                long now = System.nanoTime();    // rum
                                int rumLatency = 0;
                                if (response.has("network_time_ms")) {
                                    rumLatency = (int)response.getLong("network_time_ms");
                                } else {
                                    rumLatency = Math.abs((int)((now - rumRequestTs)/(long)1e6));
                                }
                                int rumRequestSize = 0;
                                int rumDatasize = response.length();
                                String rumRequestStatus = String.format("failure:%s", response);
                                ObterexRum.getInstance().traceServiceMonitoring("request_config", configServer, rumRequestStatus, rumLatency, rumRequestSize, rumDatasize, rumTargetUserId, rumRequestId, "sdk", rumRequestTs, now);

                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, ("Invalid configuration response: " + response.toString()) );
                                listener.onError(ObterexError.InvalidConfigRequestData);
                            }
                        } catch (Exception e) {
                            // Missing fields, a failed decryption or bad JSON all end here, and
                            // each is reported as FailedToParseConfig.
                            e.printStackTrace();

                            long now = System.nanoTime();    // rum
                            int rumLatency =  Math.abs((int)((now - rumRequestTs)/(long)1e6));
                            int rumRequestSize = 0;
                            int rumDatasize = 0;
                            String rumRequestStatus = String.format("failure:%s,%s", ObterexError.InvalidConfigRequestData, e.toString());
                            ObterexRum.getInstance().traceServiceMonitoring("request_config", configServer, rumRequestStatus, rumLatency, rumRequestSize, rumDatasize, rumTargetUserId, rumRequestId, "sdk", rumRequestTs, now);

                            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, ("configuration request exception: " + e.getMessage()) );
                            listener.onError(ObterexError.FailedToParseConfig);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("load config error code:%d, data:%s,errorMsg:%s", error.networkResponse.statusCode, error.networkResponse.data, error.getMessage()) );
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("load config error errorMsg:%s", error.toString()) );
                        }

                        // On a network error, any cached config is used, whatever meta ID it was
                        // saved under.
                        String localConfig = LocalStorageUtils.retrieve(activity, KEY_CONFIG, null);
                        if(localConfig != null) {
                            try {
                                configSet = new JSONObject(localConfig);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, ("load config from local cache FailedToParseConfig:" + localConfig) );
                                listener.onError(ObterexError.FailedToParseConfig);
                                return;
                            }
                            listener.onSuccess(configSet);
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Can neither load config from server nor load config from local cache");

                            listener.onError(ObterexError.FailedToConnectToConfigServer);
                        }
                    }
                });

        // The signature covers the same parameters that are posted, and it is sent as the
        // request's authorization.
        String authorization = ConfigUtils.makeSignature(parameters);
        jsonRequest.setAuth(authorization);

        // A 20000 ms timeout with one retry. Volley grows the timeout by the multiplier of 1.0, so
        // the retry waits up to 40000 ms.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000, 1, 1.0f);
        jsonRequest.setRetryPolicy(retryPolicy);
        NetworkUtils.add(jsonRequest);
    }

    /**
     * Returns null until one of the loaders has produced a config.
     */
    public static JSONObject getConfigSet() {
        return configSet;
    }

    /**
     * Sorts the keys, joins their values with each one followed by '#', appends the game key and
     * hashes the result. For parameters {game_id: g1, version: 4.0}, the hashed text is "g1#4.0#"
     * plus the key, and the header reads "FP g1:" plus that md5. Only values are joined, so key
     * names do not enter the hash.
     */
    public static String makeSignature(Map<String, String> parameters) {
        String params="";
        TreeSet<String> keys = new TreeSet<String>(parameters.keySet());

        for (String k : keys) {
            params += parameters.get(k) + "#";
        }

        String signature = params + ContextUtils.getGameKey();
        return "FP " + ContextUtils.getGameId( ) + ":" + DeviceUtils.md5(signature);
    }
}
