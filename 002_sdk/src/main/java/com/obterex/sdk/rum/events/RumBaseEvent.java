/*
 * Builds the shared payload of a RUM event as two Gson objects: attributes holds identity fields
 * (app id, data version, event name, device id, timestamp, session and user), while properties
 * holds app, SDK, device and network details. Subclasses add their own fields to properties after
 * this constructor has filled it. trace logs both objects and passes the event to
 * ObterexRum.traceEvent. toString merges the two objects into a single JSON string.
 */
package com.obterex.sdk.rum.events;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

/**
 * Base Event is build which is the base event and properties in every event
 */
public class RumBaseEvent {
    private final static String LOG_TAG = RumBaseEvent.class.getSimpleName();

    public String eventName;
    protected JsonObject attributes;
    protected JsonObject properties;

    public RumBaseEvent(String eventName) {
        this.eventName = eventName;

        // The Activity and user are read from ContextUtils at construction time, so an event
        // reflects the state when it is created, not when it is traced.
        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        String userId = userInfo == null ? null : userInfo.getUid();
        String apkVersionName = DeviceUtils.getGameVersionName(activity);
        int apkVersionCode = DeviceUtils.getGameVersionCode(activity);

        attributes = new JsonObject();
        properties = new JsonObject();

        // With no current Activity, both objects stay empty and only eventName is set.
        if (activity == null) {
            return;
        }

        // An exception from any lookup stops filling at that point and is only printed, so an
        // event can carry a partial set of fields.
        try {
            attributes.addProperty("app_id", RumEventQueue.getAppId());
            attributes.addProperty("data_version", RumEventQueue.getRumVersion());
            attributes.addProperty("event", eventName);
            attributes.addProperty("rum_id", DeviceUtils.getAndroidId(activity));


            long ts = SystemUtil.getAppLiveTime();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "rum ts :" + ts);
            // Uses the app live time when it is positive and wall-clock millis otherwise; for
            // example, ts 0 gives System.currentTimeMillis(). Either value is stored as a string.
            String tsValue = ts > 0 ? (ts + "") : (System.currentTimeMillis() + "");
            attributes.addProperty("ts", tsValue);

            attributes.addProperty("session_id", ContextUtils.getSessionId());
            attributes.addProperty("user_id", userId);
            properties.addProperty("app_version", apkVersionName);
            properties.addProperty("app_build_code", apkVersionCode);

            properties.addProperty("sdk_version", ObterexSdk.getSdkVersion());
            properties.addProperty("device", DeviceUtils.getDeviceName());
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", DeviceUtils.getOsVersion());
            properties.addProperty("android_id", DeviceUtils.getAndroidId(activity));
            properties.addProperty("ip", ContextUtils.getExternalIp());
            String carrierName = SystemUtil.getCarryName();
            // The carrier is added only when non-empty, so the key can be absent from properties.
            if (!TextUtils.isEmpty(carrierName)) {
                properties.addProperty("carrier", carrierName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * trace this event through ObterexRum
     */
    public void trace() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM Trace event: " + eventName + " attributes = " + attributes.toString() + " properties = " + properties.toString());
        ObterexRum.getInstance().traceEvent(this);
    }

    /**
     * get attributes json object
     *
     * @return json object containing attributes
     */
    public JsonObject getAttributes() {
        return attributes;
    }


    /**
     * get properties json object
     *
     * @return json object containing properties
     */
    public JsonObject getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        try {
            // Nests properties inside attributes itself under the key properties, so after this
            // call getAttributes also contains that member. Any exception yields an empty string.
            attributes.add("properties", properties);
            return attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
