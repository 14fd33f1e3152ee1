/*
 * Buffers analytics event strings in two in-memory deques, one for the Core tag and one for
 * Custom, and uploads them to an HTTP endpoint when a deque reaches the threshold or when
 * forceFlush is called. Uploads are split into batches by line count, signed with a timestamp and
 * the app key, and queued through a network helper; on failure the lines go back to the front of
 * their deque. saveAll persists pending lines, to local storage or, in offline mode, to the
 * database, and restoreAll reloads them from local storage. Settings live in static fields, so the
 * most recently constructed instance's values apply to all instances.
 */
package com.obterex.sdk.bi;

import android.annotation.TargetApi;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DateReqestNetworkUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class BiEventQueue {

    private static final String LOG_TAG = BiEventQueue.class.getSimpleName();
    //每批上传的最大条数
    private static final int REQUEST_BATCH_SIZE = 99;
    //队列个数限制
    private static final int QUEUE_LIMIT = 512;
    /**
     * Each deque is also its own lock: add, save, putBack and takeAll synchronize on it so that
     * check-then-act steps such as trimming and clearing are not interleaved.
     */
    private final Deque<String> kpiEventDeque;
    private final Deque<String> customEventDeque;
    /**
     * Static and overwritten by every constructor call, so getAppTag and getDataVersion report the
     * latest instance's values.
     */
    private static String appTag;
    private static String appKey;
    private static String dataVersion;
    private static String endpoint;
    private static int threshold;

    @TargetApi(21)
    public BiEventQueue(String appTag, String appKey, String dataVersion, String endpoint, int threshold) {
        BiEventQueue.appTag = appTag;
        BiEventQueue.appKey = appKey;
        BiEventQueue.dataVersion = dataVersion;
        BiEventQueue.endpoint = endpoint;
        BiEventQueue.threshold = threshold;
        kpiEventDeque = new LinkedBlockingDeque<>();
        customEventDeque = new LinkedBlockingDeque<>();
    }

    public void restoreAll() {
        restore(EventTag.Core);
        restore(EventTag.Custom);
    }

    /**
     * Reads the newline-joined string saved under the tag's name, re-adds each line through add,
     * which can trigger a flush once the threshold is reached, then wipes the key so the same
     * lines are not restored again later.
     */
    private void restore(EventTag eventTag) {
        String messages = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), eventTag.name(), null);
        if (messages != null) {
            for (String s : messages.split("\\n")) {
                add(eventTag, s, 1);
            }
        }
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), eventTag.name());
    }

    public void saveAll() {
        save(EventTag.Core);
        save(EventTag.Custom);
    }

    /**
     * Returns early on an empty deque, which leaves any earlier saved value in place; otherwise
     * the online branch overwrites the local-storage value for this tag with the current contents.
     */
    private void save(EventTag eventTag) {
        Deque<String> deque = getDequeByTag(eventTag);
        synchronized (deque) {
            if (deque.size() == 0)
                return;
            //按行拼接队列中的消息
            String messages = TextUtils.join("\n", deque);
            //若是在离线模式下保存离线bi 数据
            if (ContextUtils.isOffLineMode()) {
                UserInfo currentUser = ContextUtils.getCurrentUser();
                //在离线数据保存时打印日志
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CenturyGame warn] end save to DB Trace event tag:" + eventTag.getTagSuffix() + "  size:" + deque.size());
                //保存离线数据
                BiBean bean = new BiBean();
                //json数据
                bean.setBiJson(messages);
                //时间戳
                bean.setTimeStamp(SystemUtil.getAppLiveTime());
                //离线保存时标记这是离线的哪个 tag:core ,custom, 做区分
                bean.setTag(eventTag.getTagSuffix());
                //获取不到用户时 usr id 为null
                if (null != currentUser) {
                    bean.setFpid(currentUser.getUid());
                }
                ObterexDBInstance.getInstance().addBiBean(bean);
            } else {
                LocalStorageUtils.save(ContextUtils.getCurrentActivity(), eventTag.name(), messages);
            }
            // Cleared only after the lines are persisted, so they are not also uploaded by a later
            // flush.
            deque.clear();
        }
    }

    public void add(BiBaseEvent event) {
        add(event.getEventTag(), event.toString(), 1);
    }

    /**
     * The message is added as given; a single message may itself contain several newline-separated
     * lines, which flush counts individually.
     */
    public void add(EventTag eventTag, String message, int num) {
        Deque<String> deque = getDequeByTag(eventTag);
        synchronized (deque) {
            //如果超过队列上限则丢弃最早的消息 避免系统崩溃
            while (deque.size() >= QUEUE_LIMIT) {
                //弹出队列值
                deque.remove();
            }
            //添加消息 message
            deque.add(message);

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, eventTag.name() + " queue size: " + deque.size());
        }

        // Checked outside the lock, so another thread may have emptied the deque by then; takeAll
        // returns whatever remains and flush ignores an empty copy. With a threshold of 30, the
        // 30th add sends all 30 entries.
        if (deque.size() >= threshold) {
            flush(eventTag, takeAll(deque));
        }
    }

    /**
     * Unlike add, evicts nothing: it returns false when the deque is full. Otherwise addFirst puts
     * the retried line ahead of newer events.
     */
    private boolean putBack(EventTag eventTag, String message) {
        Deque<String> deque = getDequeByTag(eventTag);
        synchronized (deque) {
            if (deque.size() >= QUEUE_LIMIT) {
                //重传队列已满 无法存放 只能放弃本次重传
                return false;
            }
            //存放入重传队列数据
            deque.addFirst(message);
            return true;
        }
    }

    public void forceFlush() {
        if (kpiEventDeque != null && kpiEventDeque.size() > 0) flush(EventTag.Core, takeAll(kpiEventDeque));
        if (customEventDeque != null && customEventDeque.size() > 0) flush(EventTag.Custom, takeAll(customEventDeque));
    }

    /** A copy of the queue, which is emptied under its lock, so no event is lost or sent twice. */
    private static Deque<String> takeAll(Deque<String> deque) {
        synchronized (deque) {
            Deque<String> buffer = new LinkedBlockingDeque<String>(deque);
            deque.clear();
            return buffer;
        }
    }

    /**
     * Fewer than 99 entries are joined and sent in a single request. Otherwise entries are
     * accumulated and their lines counted, and a batch is sent each time the count reaches 99.
     * Because one entry can hold several lines, a batch can exceed 99. Example: 150 single-line
     * entries give a batch of 99 and then a remainder of 51.
     */
    private void flush(EventTag eventTag, Deque<String> deque) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        if (deque == null || deque.size() <= 0) return;
        //不足99个 将bi 中所有数据发送给服务器
        if (deque.size() < REQUEST_BATCH_SIZE) {
            // Collapsing double newlines removes blank lines left by empty entries, so the num
            // parameter matches the real line count. String.split also drops trailing empty
            // strings.
            String messages = TextUtils.join("\n", deque).replaceAll("\n\n", "\n");
            int size = messages.split("\n").length;
            sendBIData(size, messages, eventTag);
            return;
        }
        for (String message : deque) {
            int msgCount = TextUtils.split(message, "\n").length;
            count += msgCount;
            sb.append(message).append("\n");
            if (count < REQUEST_BATCH_SIZE) continue;

            String messages = sb.toString().replaceAll("\n\n", "\n");
            sendBIData(count, messages, eventTag);
            count = 0;
            sb = new StringBuilder();

        }
        //发送剩余不足一批的数据
        if (count != 0 && !TextUtils.isEmpty(sb.toString())) {
            String messages = sb.toString().replaceAll("\n\n", "\n");
            sendBIData(count, messages, eventTag);

        }

    }

    /**
     *
     * @param count 包数
     * @param messages 内容：json
     * @param eventTag 事件tag
     */
    private void sendBIData(int count, String messages, EventTag eventTag) {
        if (TextUtils.isEmpty(messages)) {
            //若是没有事件 应该直接返回即可
            return;
        }
        // The tag combines appTag with the tag suffix; the signature is computed from that tag,
        // the millisecond timestamp and appKey, and count is sent as num.
        final String tag = appTag + eventTag.getTagSuffix();
        final String ts = System.currentTimeMillis() + "";
        final String signature = ContextUtils.makeSignature(tag, ts, appKey);
        final String url = endpoint + "?tag=" + tag
                + "&timestamp=" + ts
                + "&num=" + count
                + "&signature=" + signature;
        ObterexStringRequest request = new ObterexStringRequest(url, messages,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Logs the success, routed to the rum log channel when
                        // ObterexBi.isTraceBiToRum is set.
                        LogUtil.terminal(LogUtil.LogType.d, ObterexBi.isTraceBiToRum ? LogUtil.NetLogType.rum : null, LOG_TAG,
                                String.format("BI events flushed success, request:%s, message:%s ",  url, messages));
                        //trace 监控测试数据
                        traceBiTest(messages, eventTag, url);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // May be null; it is only used in the log message and in the isEmpty check
                        // below.
                        final String errMsg = error.getLocalizedMessage();
                        LogUtil.terminal(LogUtil.LogType.d, ObterexBi.isTraceBiToRum ? LogUtil.NetLogType.rum : null, LOG_TAG,
                                "BI events flushed fail, onErrorResponse: " + errMsg);

                        traceBiTest(messages, eventTag, url);
                        //这个位置报错可再走一次重传流程
                        try {
                            // Lines are put back one at a time with addFirst, so the failed batch
                            // ends up at the head of the deque in reverse order.
                            List<String> dataList = Arrays.asList(messages.split("\\n"));
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onErrorResponse backData size:%d \n url:%s \nmessage:%s \n", dataList.size(), url, messages));
                            for (String curMsg : dataList) {
                                final Deque<String> deque = getDequeByTag(eventTag);
                                /**
                                 * 离线模式下 队列积压过多时 将其保存到数据库
                                 */
                                if (ContextUtils.isOffLineMode() &&
                                        deque.size() >= 99 && !TextUtils.isEmpty(errMsg)) {
                                    final String saveQueue = TextUtils.join("\n", deque).replaceAll("\n\n", "\n");
                                    UserInfo currentUser = ContextUtils.getCurrentUser();

                                    //将积压的队列保存到数据库
                                    BiBean bean = new BiBean();
                                    bean.setBiJson(saveQueue);

                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "deque size:" + deque.size());
                                    bean.setTimeStamp(SystemUtil.getAppLiveTime());
                                    bean.setTag(eventTag.getTagSuffix());
                                    //获取不到用户时 usr id 为null
                                    if (null != currentUser) {
                                        bean.setFpid(currentUser.getUid());
                                    }
                                    ObterexDBInstance.getInstance().addBiBean(bean);
                                    deque.clear();
                                }
                                //将此次传送失败的消息放入重试队列
                                if (!putBack(eventTag, curMsg)) {
                                    // Once the deque is full, this line and the rest of the failed
                                    // batch are dropped.
                                    return;
                                }
                            }

                        } catch (Exception e) {
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, e.getLocalizedMessage());
                        }
                    }
                });
        DateReqestNetworkUtils.add(request);
    }

     /**
      * Runs on both success and failure, but only for Custom events while the BI test switch is
      * on. It parses messages as a JSON object and records its "event" field together with the URL
      * and the raw payload.
      */
     private void traceBiTest( String messages ,EventTag eventTag, String url){
        if (ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
            JSONObject biTestJson = new JSONObject();
            try {
                biTestJson.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis())); //时间
                JSONObject msgJson= new JSONObject(messages);
                String eventName = msgJson.getString("event");
                biTestJson.put("event_name", eventName);//event_name
                biTestJson.put("url", url);//url
                biTestJson.put("event_param", messages);//event
                LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "BITestJson:" + biTestJson.toString());
                // Appends to the shared test array on ObterexBi; a JSONException skips the entry
                // and prints its stack trace.
                ObterexBi.getInstance().BiTestArray.put(biTestJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    //根据事件tag 返回对应队列
    private Deque<String> getDequeByTag(EventTag eventTag) {
        switch (eventTag) {
            case Core:
                return kpiEventDeque;
            case Custom:
                return customEventDeque;
            default:
                return customEventDeque;
        }

    }
}
