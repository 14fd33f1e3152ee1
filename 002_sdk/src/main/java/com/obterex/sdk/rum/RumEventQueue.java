/*
 * Buffers serialized RUM events in a bounded deque and uploads them as signed HTTP batches. Once
 * the network is up and the threshold is reached, add moves the whole deque into a copy. flush
 * splits that copy into requests of at most 99 counted events and under 512,000 bytes; forceFlush
 * does the same without the threshold. sendRumData signs each batch and queues it through the
 * request helper, and a failure or offline state pushes the batch text back to the front of the
 * deque. On pause, save joins the deque into one newline-separated string in local storage, and
 * restore re-adds that string as a single entry.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DateReqestNetworkUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public class RumEventQueue {
    private static final String LOG_TAG = RumEventQueue.class.getSimpleName();
    /**
     * A batch is cut once the counted events reach 99, where a multi-line entry counts one event
     * per line.
     */
    private final static int REQUEST_BATCH_SIZE = 99;
    /**
     * The cap on deque entries; add and putBack refuse entries beyond it, and an entry holding a
     * joined batch still counts as one.
     */
    private final static int QUEUE_LIMIT = 512;
    private final static int EVERY_SEND_LIMIT_MAX_SIZE = 512 * 1000;//每次发送流量上限是 512 * 1000 字节
    private final static String KEY_RUM_EVENTS = "Rum";

    /**
     * The configuration is static, so getAppId and getRumVersion work without an instance, and
     * each new queue replaces these values for everyone.
     */
    private static String appId;
    private static String appTag;
    private static String appKey;
    private static String rumVersion;
    private static String endpoint;
    private static int threshold;
    private final Deque<String> rumEventDeque;

    public RumEventQueue(String appId, final String appTag, final String appKey, final String rumVersion, final String endpoint, final int threshold) {
        RumEventQueue.appId = appId;
        RumEventQueue.appTag = appTag;
        RumEventQueue.appKey = appKey;
        RumEventQueue.rumVersion = rumVersion;
        RumEventQueue.endpoint = endpoint;
        RumEventQueue.threshold = threshold;

        rumEventDeque = new LinkedBlockingDeque<>();
    }

    /**
     * App resume 时恢复之前保存起来的 Deque
     */
    public void restore() {

        String messagesInDeque = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_RUM_EVENTS, null);
        LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG, "RUM restore: " + messagesInDeque);

        if (messagesInDeque != null) {
            // The whole stored string goes in as one entry; flush splits it into lines only for
            // counting and size checks.
            add(messagesInDeque);
            // Wiped after adding, so a second restore does not add the same events again.
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), KEY_RUM_EVENTS);
        }
    }

    /**
     * App pause 时 存起来一直未发送的 Deque
     */
    public void save() {
        synchronized (rumEventDeque) {
            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, "RUM save size: " + rumEventDeque.size());

            if (rumEventDeque.size() == 0) {
                return;
            }

            StringBuilder messagesInDeque = new StringBuilder();
            int msgLen = 0;

            for (String message : rumEventDeque) {
                // Entries are joined with newlines so that flush can later count them line by
                // line.
                if(++msgLen == 1){
                    messagesInDeque.append(message);
                } else {
                    messagesInDeque.append("\n").append(message);
                }
            }
            LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG, "RUM save: " + messagesInDeque);

            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_RUM_EVENTS, messagesInDeque.toString());
            // Cleared after storing, so the same events are not held both in storage and in
            // memory.
            rumEventDeque.clear();
        }
    }

    /**
     * Deque 插入 String 对象
     * threshold 阈值检测
     *
     * @param message String
     */
    public void add(final String message) {
        // The size check runs before taking the lock; once the deque holds 512 entries, the new
        // message is skipped.
        if (rumEventDeque.size() >= QUEUE_LIMIT) {
            return;
        }

        synchronized (rumEventDeque) {
            rumEventDeque.add(message);
            // While offline the event stays queued and nothing is sent; netWorkConnection's flush
            // sends it after the reconnect.
            if (!SystemUtil.isNetworkConnected()) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM queue save[network disconnect]: " + rumEventDeque.size());
                return;
            }
            if (rumEventDeque.size() >= threshold) {
                // Copies and clears the deque so that flush iterates a snapshot, and entries that
                // putBack returns to the deque are not read again in the same pass.
                Deque<String> buffer = new LinkedBlockingDeque<>(rumEventDeque);
                rumEventDeque.clear();
                flush(buffer);
            }
        }
    }

    /**
     * Returns an unsent message to the head of the deque so it goes first next time; it returns
     * false, and the message is lost, when the deque is full.
     */
    private boolean putBack(final String message) {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() >= QUEUE_LIMIT) {
                return false;
            }
            rumEventDeque.addFirst(message);
            return true;
        }
    }

    /**
     * 强制发送本地数据到服务端
     * 在 app 切出后台或 app 退出时尝试调用
     */
    public void forceFlush() {
        // Sent from a copy, like add's threshold flush, so the queue no longer holds what is sent.
        Deque<String> buffer;
        synchronized (rumEventDeque) {
            buffer = new LinkedBlockingDeque<>(rumEventDeque);
            rumEventDeque.clear();
        }
        flush(buffer);
    }

    /**
     * 发送数据
     *
     * @param deque Deque
     */
    public void flush(final Deque<String> deque) {
        StringBuilder sb = new StringBuilder();
        int msgCount = 0;
        for (final String message : deque) {

            //处理deque 删除空元素，
            String messageSplitResult = message.replaceAll("\n\n","\n");
            String[] readyMsg = TextUtils.split(messageSplitResult, "\n");
            int msgNo = readyMsg.length;
            // Byte sizes use the platform default charset; needSendSize is what the current batch
            // already holds.
            int needSendSize = sb.toString().getBytes().length;
            int readySize = message.getBytes().length;

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("readySize:%d , msgCount:%d", readySize, msgNo));

            //检测单个event的大小规格
            if (readySize > EVERY_SEND_LIMIT_MAX_SIZE) {
                // An oversized multi-line entry is split and each line is returned separately, and
                // because addFirst puts each line ahead of the previous one, they come back in
                // reverse order; a single oversized event is not re-queued.
                if (msgNo > 1) {
                    for (String msg : readyMsg) {
                        putBack(msg);
                    }
                }
                continue;
            }

            // Sends the batch built so far when adding this entry would reach the byte limit; for
            // example, 400,000 queued bytes plus a 120,000-byte entry make 520,000, so the 400,000
            // bytes go first.
            if (EVERY_SEND_LIMIT_MAX_SIZE <= needSendSize + readySize) {
                sendRumData(msgCount, sb.toString());
                msgCount = 0;
                sb = new StringBuilder();
            }

            msgCount += msgNo;
            if (sb.length() == 0) {
                sb.append(message);
            } else {
                sb.append("\n").append(message);
            }
            // With 150 single-line entries, one request goes out when the count reaches 99, and
            // the remaining 51 are sent after the loop.
            if (msgCount >= REQUEST_BATCH_SIZE) {
                sendRumData(msgCount, sb.toString());
                msgCount = 0;
                sb = new StringBuilder();
            }
        }

        if (msgCount != 0) {
            sendRumData(msgCount, sb.toString());
        }
    }

    private void sendRumData(final int msgCount, final String messagesInDeque) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("RUM events flushed, sendRumData : %s", messagesInDeque));

        final String ts = String.valueOf(System.currentTimeMillis());
        // The signature is computed from the tag, the timestamp and the key, and the same
        // timestamp is sent in the URL.
        final String signature = ContextUtils.makeSignature(appTag, ts, appKey);

        if (endpoint == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM events flushed, endpoint==null");
            // Without an endpoint, the batch text goes back to the head of the queue as one entry
            // for a later attempt.
            putBack(messagesInDeque);
            return;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM events flushed, endpoint=" + endpoint);

        final StringBuilder url = new StringBuilder(endpoint);
        url.append("?tag=").append(appTag)
                .append("&timestamp=").append(ts)
                .append("&num=").append(msgCount)
                .append("&signature=").append(signature);

        // The body is the newline-joined batch, and num carries the line count computed in flush.
        final ObterexStringRequest request = new ObterexStringRequest(url.toString(), messagesInDeque.replaceAll("\n\n", "\n"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM events flushed, request success: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.fillInStackTrace();
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM events flushed, request error: " + error.toString());
                        // On a failed response the whole batch is put back as one entry, to be
                        // counted again line by line at the next flush.
                        putBack(messagesInDeque);
                    }
                });

        if (SystemUtil.isNetworkConnected()) {
            DateReqestNetworkUtils.add(request);
        } else {
            // If the device is offline at send time, the request is never queued and the batch is
            // put back instead.
            putBack(messagesInDeque);
        }
    }

    public static String getAppId() {
        return RumEventQueue.appId;
    }

    public static String getRumVersion() {
        return RumEventQueue.rumVersion;
    }
}
