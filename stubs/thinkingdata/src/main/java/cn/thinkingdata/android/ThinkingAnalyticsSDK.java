// Stand-in for the ThinkingData analytics SDK (not the real library): the shared instance keeps
// and logs the identity, user and super properties and events it is given (nothing is sent); once
// calibrated, events are stamped from the server time it was given.
package cn.thinkingdata.android;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Fields are public so the recorded identity, properties and events can be read back directly.
 */
public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingData(stand-in)";
    private static ThinkingAnalyticsSDK instance;
    private static long timeOffset; // calibrated server time minus the device's clock

    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_VIEW_SCREEN, APP_CLICK, APP_CRASH
    }

    public final TDConfig config;
    public String distinctId;
    public String accountId;
    public List<AutoTrackEventType> autoTrack = new ArrayList<>();
    public JSONObject superProperties = new JSONObject();
    public final JSONObject userProperties = new JSONObject();
    public final List<Pair<String, JSONObject>> events = new ArrayList<>();

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    /**
     * Later calls with another app id return this single instance, whereas the real SDK keeps one
     * instance per app id.
     */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String url) {
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(TDConfig.getInstance(context, appId, url));
        }
        return instance;
    }

    public static void calibrateTime(long timestamp) {
        timeOffset = timestamp - System.currentTimeMillis();
    }

    public void identify(String id) {
        distinctId = id;
    }

    public void login(String id) {
        accountId = id;
    }

    public void logout() {
        accountId = null;
    }

    /**
     * Only stores the list; unlike the real SDK, no automatic events are ever recorded.
     */
    public void enableAutoTrack(List<AutoTrackEventType> types) {
        autoTrack = new ArrayList<>(types);
    }

    public void setSuperProperties(JSONObject properties) {
        copy(properties, superProperties, false);
    }

    public void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    public void user_set(JSONObject properties) {
        copy(properties, userProperties, false);
    }

    public void user_setOnce(JSONObject properties) {
        copy(properties, userProperties, true);
    }

    public void user_add(JSONObject properties) {
        try {
            for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                String key = it.next();
                userProperties.put(key, userProperties.optDouble(key, 0) + properties.getDouble(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "user_add: " + e);
        }
    }

    public void track(String eventName, JSONObject properties) {
        track(eventName, properties, new Date(System.currentTimeMillis() + timeOffset));
    }

    /**
     * The time is logged but not stored, and super properties are never merged in, unlike the real
     * SDK.
     */
    public void track(String eventName, JSONObject properties, Date time) {
        Log.d(TAG, "event " + eventName + " at " + time + " " + properties);
        events.add(Pair.create(eventName, properties));
    }

    private static void copy(JSONObject from, JSONObject to, boolean once) {
        if (from == null) {
            return;
        }
        try {
            for (Iterator<String> it = from.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!once || !to.has(key)) {
                    to.put(key, from.get(key));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "properties: " + e);
        }
    }
}
