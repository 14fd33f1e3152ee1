/*
 * Buffers serialized RUM events in memory and ships them to the endpoint in signed requests. Each
 * entry is a string that may hold several newline-separated events; restore adds the whole saved
 * blob as one entry. add sends once online and at the threshold. flush packs entries into requests
 * capped by line count and by bytes. sendRumData signs the URL, and on a missing endpoint, offline
 * state or request error putBack returns the payload to the head of the queue. save and restore
 * move the queue through local storage under one key.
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
  private static final String KEY_RUM_EVENTS = "Rum";
  /**
   * Hard cap on entries; add and putBack drop their input once it is reached.
   */
  private static final int QUEUE_LIMIT = 512;
  /**
   * Lines per request. A request goes out when the running line count reaches this value.
   */
  private static final int REQUEST_BATCH_SIZE = 99;
  /**
   * 500 KB, that is 512000 bytes, per request body.
   */
  private static final int EVERY_SEND_LIMIT_MAX_SIZE = 1024 * 500;
  /**
   * Static config, overwritten by every constructor call. getAppId and getRumVersion return the
   * values from the latest one.
   */
  private static String appId;
  private static String appTag;
  private static String appKey;
  private static String rumVersion;
  private static String endpoint;
  private static int threshold;

  // Queue to hold events until we attempt to flush them to the server
  private final Deque<String> rumEventDeque;

  /**
   * Events queue, hold the events before agent tracker save them.
   *
   */
  public RumEventQueue(final String appId,
      final String appTag,
      final String appKey,
      final String rumVersion,
      final String endpoint,
      final int threshold) {
    this.appId = appId;
    this.appTag = appTag;
    this.appKey = appKey;
    this.rumVersion = rumVersion;
    this.endpoint = endpoint;
    this.threshold = threshold;
    rumEventDeque = new LinkedBlockingDeque<>();
  }

  public void restore() {
    String rums = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_RUM_EVENTS, null);
    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
        "RUM restore: " + rums);
    if (rums != null) {
      // The whole saved blob goes back as one entry, and flush counts its lines through the
      // newline split.
      this.add(rums);
      // Wiped after re-adding so the same events are not restored twice.
      LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), KEY_RUM_EVENTS);
    }
  }

  public void save() {
    synchronized (this.rumEventDeque) {
      LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
          "RUM save size: " + this.rumEventDeque.size());

      // With nothing queued, storage is left as it was.
      if (this.rumEventDeque.size() == 0) {
        return;
      }
      StringBuilder sb = new StringBuilder();
      int idx = 0;
      // Joins entries with "\n". For example ["a", "b"] becomes "a\nb", which restore and flush
      // treat as two lines.
      for (String s : this.rumEventDeque) {
        idx++;
        if (idx == 1) {
          sb.append(s);
        } else {
          sb.append("\n");
          sb.append(s);
        }
      }

      LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
          "RUM save: " + sb);

      LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_RUM_EVENTS, sb.toString());
      // Cleared so persisted events are not also sent from memory.
      this.rumEventDeque.clear();
    }
  }

  public void add(String rum) {
    // limit search stuck and oom
    if (this.rumEventDeque.size() >= QUEUE_LIMIT) {
      return;
    }

    // try safe add
    synchronized (this.rumEventDeque) {

      this.rumEventDeque.add(rum);

      // While offline, events stay queued until a later add or forceFlush finds the network up.
      if (!SystemUtil.isNetworkConnected()) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            "RUM queue save[network disconnect]: " + this.rumEventDeque.size());
        return;
      }
      if (this.rumEventDeque.size() >= this.threshold) {
        // The batch is copied and the queue cleared, so putBack calls during flush land in the
        // live queue rather than the batch being iterated.
        Deque<String> eventsBulk = new LinkedBlockingDeque<>(this.rumEventDeque);
        this.rumEventDeque.clear();
        this.flush(eventsBulk);
      }
    }
  }

  private boolean putBack(String event) {
    boolean success = false;
    // try safe add
    synchronized (this.rumEventDeque) {
      // limit search stuck and oom
      if (this.rumEventDeque.size() >= QUEUE_LIMIT) {
        return success;
      }
      // addFirst puts a returned payload ahead of newer events. A false return at the cap means
      // the payload is lost.
      this.rumEventDeque.addFirst(event);
      success = true;
    }
    return success;
  }

  public void forceFlush() {
    // Sent from a copy, like add's threshold flush, so the queue no longer holds what is sent.
    Deque<String> eventBulk;
    synchronized (this.rumEventDeque) {
      eventBulk = new LinkedBlockingDeque<>(this.rumEventDeque);
      this.rumEventDeque.clear();
    }
    // The send runs outside the lock, so add can continue during a long flush.
    this.flush(eventBulk);
  }

  public void flush(Deque<String> eventBulk) {

    StringBuilder sb = new StringBuilder();
    int eachSendItemCount = 0;

    for (String event : eventBulk) {
      // Collapses blank lines so they are not counted. For example "a\n\nb" becomes "a\nb", giving
      // 2 lines.
      String newEventData = event.replaceAll("\n\n", "\n");
      String[] msgAfterSplit = TextUtils.split(newEventData, "\n");
      int msgCount = msgAfterSplit.length;
      int pendingSize = sb.toString().getBytes().length;
      int readySize = event.getBytes().length;

      LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
          String.format("readySize:%d , msgCount:%d", readySize, msgCount));

      //接着需要判断size, 超限后将该条数据拆分放回队列或扔掉
      if (readySize > EVERY_SEND_LIMIT_MAX_SIZE) {
        // try to divide events line
        if (msgCount > 1) {
          // Each line is put back at the head on its own, so the lines come out in reverse order.
          // They are not sent in this pass because the loop walks the copied batch. A single-line
          // entry this large is simply skipped.
          for (String message : msgAfterSplit) {
            // return to queue
            this.putBack(message);
          }
        }
        // this item is over size, it would been just skipped
        continue;
      }

      // 超过500 KB size,先发
      if (EVERY_SEND_LIMIT_MAX_SIZE <= pendingSize + readySize) {
        // Sends the pending batch first when adding this entry would reach 500 KB.
        this.sendRumData(eachSendItemCount, sb.toString());
        sb = new StringBuilder();
        eachSendItemCount = 0;
      }


      // Counts lines, not entries. A 120-line entry alone is sent as one request with num=120.
      eachSendItemCount += msgCount;
      if (sb.length() == 0) {
        sb.append(event);
      } else {
        sb.append("\n");
        sb.append(event);
      }

      //超过每批次发送的数量, 就要先发
      if (eachSendItemCount >= REQUEST_BATCH_SIZE) {
        // For example, 99 single-line entries go out as one request on the 99th.
        this.sendRumData(eachSendItemCount, sb.toString());
        sb = new StringBuilder();
        eachSendItemCount = 0;
      }

    }

    if (eachSendItemCount != 0) {
      // Sends the remainder that reached neither limit.
      this.sendRumData(eachSendItemCount, sb.toString());
    }
  }

  private void sendRumData(int eventsSize, final String message) {
    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
        String.format("RUM events flushed, sendRumData : %s", message));
    // One timestamp is shared by the signature and the URL, so both refer to the same value.
    final String timeStamp = String.valueOf(System.currentTimeMillis());
    final String signature = ContextUtils.makeSignature(this.appTag, timeStamp, this.appKey);
    if (this.endpoint == null) {
      LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
          "RUM events flushed, endpoint==null");

      // The whole payload goes back as one entry and is re-split on a later flush.
      this.putBack(message);
      return;
    }

    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
        "RUM events flushed, endpoint=" + this.endpoint);

    // Builds endpoint?tag=T&timestamp=MS&num=N&signature=S, where num is the line count passed in.
    final StringBuilder sb = new StringBuilder(this.endpoint);
    sb.append("?tag=");
    sb.append(this.appTag);
    sb.append("&timestamp=");
    sb.append(timeStamp);
    sb.append("&num=");
    sb.append(eventsSize);
    sb.append("&signature=");
    sb.append(signature);

    final ObterexStringRequest request =
        new ObterexStringRequest(sb.toString(), message.replaceAll("\n\n", "\n"),
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    "RUM events flushed, request success: " + response);
              }
            }, new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                error.fillInStackTrace();

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    "RUM events flushed, request error: " + error.toString());

                // On a failed request the whole payload returns to the queue head, if the cap
                // allows.
                putBack(message);
              }
            });

    // Connectivity is checked again because the network may drop between add and send.
    if (SystemUtil.isNetworkConnected()) {
      DateReqestNetworkUtils.add(request);
    } else {
      this.putBack(message);
    }

  }

  public static String getAppId() {
    return appId;
  }

  public static String getRumVersion() {
    return rumVersion;
  }
}
