/*
 * Collects real-user-monitoring events for the SDK and passes them to a batching upload queue. A
 * singleton module reads the app credentials, the log server URL, an optional backup URL, a cache
 * threshold and a sampling block from the config. It sets up the shared sampler, then creates the
 * queue either at once or after a ping decides between the primary and backup hosts. Lifecycle and
 * network callbacks emit foreground, background and network-switch events and save, restore or
 * flush the queue, while traceEvent applies sampling and appends each event's string form. Until
 * the queue exists, traced events are discarded and flush, onPause, onResume and onStop do
 * nothing.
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
import com.obterex.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class ObterexRum extends BaseModule implements Proguard{
    private static final String LOG_TAG = ObterexRum.class.getSimpleName();
    private static final ObterexRum instance = new ObterexRum();
    /**
     * Created by initialize, possibly later inside the ping callback, so every method that uses it
     * checks for null first.
     */
    private RumEventQueue eventQueue;

    /**
     * The log server URL, replaced by endPointBackUp when the ping to the primary host reports no
     * connection.
     */
    private String endpoint;
    private String endPointBackUp = null;
    /**
     * The network type seen at initialize or at the last reconnect, reported as source_state in
     * the next network_switch event.
     */
    private String oldNetWorkState = null;

    public static ObterexRum getInstance() {
        return ObterexRum.instance;
    }

    @Override
    public synchronized void initialize(final JSONObject config) throws Exception {
        try {
            final String appId = config.getString("rum_app_id");
            final String appTag = config.getString("rum_app_tag");
            final String appKey = config.getString("rum_app_key");
            final String rumVersion = config.getString("rum_version");
            endpoint = config.getString("log_server_url");
            if (config.has("log_server_url_backup")) {
                endPointBackUp = config.getString("log_server_url_backup");
            }
            // The queue size at which add sends its contents; it defaults to 1, so without
            // cache_threshold every event added while online triggers a send.
            int threshold = 1;

            if (config.has("cache_threshold")) {
                threshold = config.getInt("cache_threshold");
            }

            //初始化采样器
            JSONObject samplingConfig = config.optJSONObject("sampling");
            // The sampler is set up before the queue exists, so traceEvent can consult it as soon
            // as eventQueue appears; a missing sampling object passes null, which leaves the rate
            // and lists as they were.
            RumSampler.getInstance().initialize(samplingConfig);

            //检测主域名可用性,并设置待发送的log服务器domain
            if(!TextUtils.isEmpty(endPointBackUp)){
                String [] host= endpoint.split("/");
                if (host.length >0){
                    final int finalThreshold =threshold ;
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean isConnect) {
                            if (!isConnect){
                                // Falls back to the backup URL only when the primary host did not
                                // answer; because the queue is built in this callback, it and
                                // moduleInitialized stay unset until the ping reports.
                                endpoint = endPointBackUp;
                            }
                            eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, endpoint, finalThreshold);
                            moduleInitialized = true;
                        }
                    }, host[2]);
                }
            }else{
                eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, endpoint, threshold);
                moduleInitialized = true;
            }
            oldNetWorkState = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, "RUM module initialize failed");
        }
    }

    public void flush() {
        if (eventQueue == null) {
            return;
        }
        eventQueue.forceFlush();
    }

    public void traceEvent(final RumBaseEvent event){
        boolean isSend;
        if(event.eventName.equals("server_log")){
            //服务器log不进行采样率判断
            isSend = true;
        }
        else {
            // All other events go through the sampler's user blacklist, its whitelists and the
            // stored per-user sampling decision.
            isSend = RumSampler.getInstance().isEventShouldBeSent(event);
        }

        // An event is dropped when it is not sampled or when the queue does not exist yet; the
        // queue stores the event's toString text.
        if (eventQueue != null &&isSend) {
            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, "RUM event add queue:"+event.toString());
            eventQueue.add(event.toString());
        }
    }

    //服务监控
    public void traceServiceMonitoring(String serviceName,
                                       String httpUrl, String httpStatus, int httpLatency,
                                       int requestSize, int responseSize){
        JsonObject properties = new JsonObject();
        properties.addProperty("service_name", serviceName);
        properties.addProperty("http_url", httpUrl);
        properties.addProperty("http_status", httpStatus);
        properties.addProperty("http_latency", httpLatency);
        properties.addProperty("request_size", requestSize);
        properties.addProperty("response_size",responseSize);
        // Records the network type at the moment of the call, read through the current activity.
        properties.addProperty("current_state", SystemUtil.getNetworkType(ContextUtils.getCurrentActivity()));
        // Both overloads use the service_monitorin name and a service_name property, so the
        // sampler's service-name whitelist can force these events through.
        new RumTraceNormalEvent(RumType.SERVER_MONITORIN_EVENT, properties).trace();
    }

    //服务监控，附带请求详情
    public void traceServiceMonitoring(String serviceName,
                                       String httpUrl, String httpStatus, int httpLatency,
                                       int requestSize, int responseSize,
                                        String targetUserId,String requestId ,String gameserverId,long requestTs,long receivedTs){
        JsonObject properties = new JsonObject();
        properties.addProperty("service_name", serviceName);
        properties.addProperty("http_url", httpUrl);
        properties.addProperty("http_status", httpStatus);
        properties.addProperty("http_latency", httpLatency);
        properties.addProperty("request_size", requestSize);
        properties.addProperty("response_size",responseSize);
        properties.addProperty("current_state", SystemUtil.getNetworkType(ContextUtils.getCurrentActivity()));
        // The request details are added to the same property set as in the short overload, and the
        // timestamps are stored as numbers.
        properties.addProperty("target_user_id", targetUserId);
        properties.addProperty("req_id", requestId);
        properties.addProperty("gameserver_id", gameserverId);
        properties.addProperty("request_ts", requestTs);
        properties.addProperty("received_ts", receivedTs);
        new RumTraceNormalEvent(RumType.SERVER_MONITORIN_EVENT, properties).trace();
    }

    //网络连接监听回调
    @Override
    public void netWorkConnection(boolean isConnect ) {
        // Only reconnects are reported, and only once the SDK is installed; a disconnect leaves
        // oldNetWorkState unchanged.
        if (isConnect && ObterexSdk.isSdkInstalled()) {
            String sourceState = oldNetWorkState;
            String currentState = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());
            // Updated before the event is built, so the next switch reports from this state.
            oldNetWorkState = currentState;

            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, "Network changed: " + sourceState + "-->" +currentState);

            JsonObject properties = new JsonObject();
            properties.addProperty("source_state",sourceState);
            properties.addProperty("current_state",currentState);
           new RumTraceNormalEvent(RumType.NETWORK_EVENT,properties).trace();

            // Flushes right after reconnecting, because add keeps events queued without sending
            // them while the network is down.
            flush();
        }

    }
    //前台监听回调
    public void appForeGround(){
        new RumTraceNormalEvent(RumType.FOREGRAOUND_EVENT).trace();

    }

    //后台监听
    public void appBackGround(){
        new RumTraceNormalEvent(RumType.BACKGRAOUND_EVENT).trace();
    }

    //应用crash 日志
    public void appCrashEvent(JsonObject propertis) {new RumTraceNormalEvent(RumType.CRASH_EVENT,propertis).trace();}


    /**
     * Event names for the module's own events; RumTraceNormalEvent is built with these strings.
     */
    public class RumType{
        public static final String SERVER_MONITORIN_EVENT = "service_monitorin";
        public static final String NETWORK_EVENT = "network_switch";
        public static final String FOREGRAOUND_EVENT = "app_foreground";
        public static final String BACKGRAOUND_EVENT = "app_background";
        public static final String CRASH_EVENT = "app_crash_event";

    }

    @Override
    public void onPause() {
        if (eventQueue == null) {
            return;
        }
        // Emits the background event first, then save writes the pending queue to local storage
        // and clears it.
        new RumTraceNormalEvent(RumType.BACKGRAOUND_EVENT).trace();
        eventQueue.save();
    }

    @Override
    public void onResume() {
        if (eventQueue == null) {
            return;
        }
        // Restores what onPause saved before emitting the foreground event; the saved text is
        // re-added as a single queue entry.
        eventQueue.restore();
        new RumTraceNormalEvent(RumType.FOREGRAOUND_EVENT).trace();
    }

    @Override
    public void onStop() {
        if (eventQueue == null) {
            return;
        }
        // Sends everything queued without waiting for the threshold.
        flush();
    }

    @Override
    public void onTraceData(final String eventName, final JSONObject params, int whichDataChannel) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("[century game] thinking game onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.THINKINGGAME:%d", whichDataChannel, whichDataChannel & ObterexDataChannelType.RUM)
        );

        // -1: 默认通道, 否则需 RUM 通道位
        if (whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST || (whichDataChannel & ObterexDataChannelType.RUM) != 0) {
            if (params==null) {
                traceEvent(new RumTraceNormalEvent(eventName));
            } else {
                // The org.json params are reparsed from their string form into a Gson object,
                // because RumTraceNormalEvent takes Gson JSON.
                JsonObject paramHash = new JsonParser().parse(params.toString()).getAsJsonObject();
                // Routed through traceEvent, so sampling and the server_log exception apply here
                // as well.
                traceEvent(new RumTraceNormalEvent(eventName,paramHash));
            }
        }
    }
}
