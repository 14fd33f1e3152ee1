/*
 * Routes app telemetry into one RUM event pipeline. initialize reads the endpoint, batch threshold
 * and sampling config, sets up RumSampler, and then builds a RumEventQueue, either at once or
 * after a ping chooses between the primary and backup endpoint. Helper methods and lifecycle hooks
 * wrap network switches, foreground and background changes, crashes and service calls as
 * RumTraceNormalEvent objects. traceEvent filters events through the sampler and queues their
 * string form. While no queue exists, traceEvent, flush and the lifecycle hooks do nothing.
 * onPause persists queued events and onResume restores them.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexDataChannelType;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class ObterexRum extends BaseModule implements Proguard {

    private static final String LOG_TAG = ObterexRum.class.getSimpleName();

    /**
     * Eager singleton; all callers share one queue and one recorded network state.
     */
    private static final ObterexRum instance = new ObterexRum();

    /**
     * Starts as the configured primary URL and may be replaced by the backup inside the ping
     * callback before the queue is built.
     */
    private String endpoint;
    /**
     * Stays null unless the config has the backup key.
     */
    private String endPointBackUp = null;

    private RumEventQueue eventQueue;

    /**
     * Last network type seen; the next network_switch event reports it as source_state.
     */
    private String oldNetWorkState = null;

    public static ObterexRum getInstance() {
        return instance;
    }

    /**
     * REQUIRED.
     * Init function.
     *
     * @param rumConfig
     */
    @Override
    public synchronized void initialize(JSONObject rumConfig) throws Exception {
        try {
            // getString throws if any required key is missing. The catch below absorbs that, so no
            // queue is built and the module stays uninitialized.
            final String appId = rumConfig.getString("rum_app_id");
            final String appTag = rumConfig.getString("rum_app_tag");
            final String appKey = rumConfig.getString("rum_app_key");
            final String rumVersion = rumConfig.getString("rum_version");

            endpoint = rumConfig.getString("log_server_url");
            if(rumConfig.has("log_server_url_backup")){
                endPointBackUp = rumConfig.getString("log_server_url_backup");
            }

            // With the default of 1, each add sends at once while online, because the queue size
            // reaches the threshold after the first event.
            int threshold = 1;
            if (rumConfig.has("cache_threshold")) {
                threshold = rumConfig.getInt("cache_threshold");
            }

            // get sampling config
            JSONObject samplingConfig = rumConfig.optJSONObject("sampling");
            // The sampler is set up before the queue, so sampling decisions are ready once events
            // can be queued. A missing "sampling" object arrives here as null.
            RumSampler.getInstance().initialize(samplingConfig);

            // The ping path runs only when a runtime backup config value is present. Otherwise the
            // queue is built directly with the primary endpoint.
            if(!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
                String[] split = endpoint.split("/");
                if(split.length > 0 ){
                    // Copied into a local so the anonymous callback can capture it.
                    int finalThreshold = threshold;
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean isCanConnected) {
                            if (!isCanConnected) {
                                // If no backup was configured, this sets endpoint to null.
                                // sendRumData then puts each payload back into the queue instead
                                // of sending it.
                                endpoint = endPointBackUp;
                            }
                            eventQueue = new RumEventQueue(appId,
                                    appTag,
                                    appKey,
                                    rumVersion,
                                    endpoint,
                                    finalThreshold);
                            // The module counts as initialized only once the ping reports, not
                            // when initialize returns.
                            moduleInitialized = true;

                        }

                    }, split[2]);
                }
            }else{
                eventQueue = new RumEventQueue(appId,
                        appTag,
                        appKey,
                        rumVersion,
                        endpoint,
                        threshold);
                moduleInitialized = true;
            }

            // Baseline for the first network_switch event, taken at init time.
            oldNetWorkState = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());

        } catch (Exception e) {
            // Errors are logged and swallowed, so initialize does not rethrow despite its throws
            // clause.
            e.printStackTrace();

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    "RUM module initialize failed");
        }
    }

    public void flush() {
        if (eventQueue != null) {
            eventQueue.forceFlush();
        }
    }

    public void traceEvent(RumBaseEvent rumBaseEvent) {
        boolean shouldBeSent = false;
        String eventName = rumBaseEvent.eventName;
        // "server_log" events skip sampling and are always queued when a queue exists.
        if (eventName.equals("server_log")) {
            shouldBeSent = true;
        } else {
            shouldBeSent = RumSampler.getInstance().isEventShouldBeSent(rumBaseEvent);
        }
        if (eventQueue != null && shouldBeSent) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    "RUM event add queue:" + rumBaseEvent.toString());
            // The queue stores each event's toString form, and flush later counts it by its lines.
            eventQueue.add(rumBaseEvent.toString());
        }
    }

    /**
     * service_monitorin 详细事件包装
     *
     * @param serviceName
     * @param httpUrl
     * @param httpStatus
     * @param httpLatency
     * @param requestSize
     * @param responseSize
     */
    public void traceServiceMonitoring(final String serviceName, final String httpUrl, final String httpStatus,
                                       final int httpLatency, final int requestSize, final int responseSize) {
        JsonObject props = new JsonObject();
        props.addProperty("service_name", serviceName);
        props.addProperty("http_url", httpUrl);
        props.addProperty("http_status", httpStatus);
        props.addProperty("http_latency", httpLatency);
        props.addProperty("request_size", requestSize);
        props.addProperty("response_size", responseSize);
        // Network type is sampled at call time, not taken from oldNetWorkState.
        props.addProperty("current_state", SystemUtil.getNetworkType(ContextUtils.getCurrentActivity()));

        new RumTraceNormalEvent(RumType.SERVER_MONITORIN_EVENT, props).trace();
    }

    /**
     * service_monitorin 详细事件报装
     *
     * @param serviceName
     * @param httpUrl
     * @param httpStatus
     * @param httpLatency
     * @param requestSize
     * @param responseSize
     */
    public void traceServiceMonitoring(final String serviceName, final String httpUrl, final String httpStatus,
                                       final int httpLatency, final int requestSize, final int responseSize,
                                       final String target_user_id, final String req_id, final String gameserver_id,
                                       final long request_ts, final long received_ts) {
        // Same payload as the shorter overload, plus request ids and timestamps for matching the
        // request with the server side.
        JsonObject props = new JsonObject();
        props.addProperty("service_name", serviceName);
        props.addProperty("http_url",httpUrl);
        props.addProperty("http_status", httpStatus);
        props.addProperty("http_latency", httpLatency);
        props.addProperty("request_size", requestSize);
        props.addProperty("response_size", responseSize);
        props.addProperty("current_state", SystemUtil.getNetworkType(ContextUtils.getCurrentActivity()));

        props.addProperty("target_user_id", target_user_id);
        props.addProperty("req_id", req_id);
        props.addProperty("gameserver_id", gameserver_id);
        props.addProperty("request_ts", request_ts);
        props.addProperty("received_ts", received_ts);

        new RumTraceNormalEvent(RumType.SERVER_MONITORIN_EVENT, props).trace();
    }

    /**
     * 网络切换事件
     *
     * @param isConnected
     */
    @Override
    public void netWorkConnection(boolean isConnected) {
        // Only connect transitions are reported, and only after the SDK is installed. Disconnects
        // leave oldNetWorkState unchanged.
        if (isConnected && ObterexSdk.isSdkInstalled()) {

            String currentType = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Network changed: " + oldNetWorkState + "-->" + currentType);

            JsonObject props = new JsonObject();
            props.addProperty("source_state", oldNetWorkState);
            props.addProperty("current_state", currentType);
            new RumTraceNormalEvent(RumType.NETWORK_EVENT, props).trace();

            // Updated after emitting, so each event pairs the previous type with the new one.
            oldNetWorkState = currentType;

            // add does not send while offline, so events gathered during the outage are pushed out
            // here on reconnect.
            flush();
        }
    }

    /**
     * app foreground
     */
    public void appForeGround() {
        new RumTraceNormalEvent(RumType.FOREGRAOUND_EVENT).trace();
    }

    /**
     * app backGround
     */
    public void appBackGround() {
        new RumTraceNormalEvent(RumType.BACKGRAOUND_EVENT).trace();
    }

    public void appCrashEvent(final JsonObject jsonObject) {
        new RumTraceNormalEvent(RumType.CRASH_EVENT, jsonObject).trace();
    }

    @Override
    public void onPause() {
        if (eventQueue != null) {
            // The background event is traced before save, so it comes ahead of persisting the
            // queue.
            new RumTraceNormalEvent(RumType.BACKGRAOUND_EVENT).trace();
            eventQueue.save();
        }
    }

    @Override
    public void onResume() {
        if (eventQueue != null) {
            // Saved events are re-added before the foreground event is traced. If online and over
            // the threshold, that add sends them at once.
            eventQueue.restore();
            new RumTraceNormalEvent(RumType.FOREGRAOUND_EVENT).trace();
        }
    }

    @Override
    public void onStop() {
        if (eventQueue != null) {
            // Sends whatever is queued when the app stops, rather than persisting it as onPause
            // does.
            flush();
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject properties, int whichDataChannel) {
        // -1: no channel specified; bit 8: thinking game data channel
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("[century game] thinking game onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.THINKINGGAME:%d",
                        whichDataChannel, whichDataChannel & ObterexDataChannelType.RUM));
        // Accepts the event when the channel equals ALL_NOINCLUDE_ADJUST or has the RUM bit set.
        // Other channels are ignored.
        if (whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST ||
                (0 != (whichDataChannel & ObterexDataChannelType.RUM))) {
            if (properties == null) {
                traceEvent(new RumTraceNormalEvent(eventName));
            } else {
                JsonParser jsonParser = new JsonParser();
                // Converts the org.json object to a Gson object by re-parsing its string form,
                // since RUM events are built on Gson.
                JsonObject jsonObject = jsonParser.parse(properties.toString()).getAsJsonObject();
                traceEvent(new RumTraceNormalEvent(eventName, jsonObject));
            }
        }
    }

    /**
     * Event names used by the helpers above.
     */
    public class RumType {
        public static final String SERVER_MONITORIN_EVENT = "service_monitorin";
        public static final String NETWORK_EVENT = "network_switch";
        public static final String FOREGRAOUND_EVENT = "app_foreground";
        public static final String BACKGRAOUND_EVENT = "app_background";
        public static final String CRASH_EVENT = "app_crash_event";
    }
}
