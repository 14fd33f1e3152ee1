/*
 * Bridges the SDK's marketing events to Firebase Analytics through one shared singleton. inited
 * reads a stored on/off switch and, unless it is off, calls initialize. initialize creates the
 * FirebaseAnalytics instance from the current activity and sets the moduleInitialized flag. After
 * that, onTraceData filters events by channel bits and hands them to traceEvent, which converts
 * JSON parameters into a Bundle; setUserPropertis and onUserLogin push user data the same way.
 * Each method that sends data first checks the Firebase instance, so calls made before
 * initialization are dropped rather than failing.
 */
package com.obterex.sdk.marketing.googleanalytics;

import android.content.Context;
import android.os.Bundle;

import com.obterex.sdk.ObterexDataChannelType;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexGoogleanalyticsHelper extends BaseMarketingHelper {

    /**
     * Created eagerly; all callers share it, and with it the single Firebase instance held below.
     */
    private static final ObterexGoogleanalyticsHelper instance = new ObterexGoogleanalyticsHelper();
    private static final String LOG_TAG = ObterexGoogleanalyticsHelper.class.getSimpleName();
    /**
     * Preference key for the enable switch: initialize writes it and inited reads it, so a change
     * only takes effect the next time inited runs.
     */
    public static final String KEY_ANALYTICS_ENABLE = "KEY_ANALYTICS_ENABLE";
    /**
     * Stays null until initialize succeeds; each sending method tests it before use.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public void onUserLogin(String uid){
        // Before initialization the user id is ignored, not queued for later.
        if (null != mFirebaseAnalytics){
            mFirebaseAnalytics.setUserId(uid);
        }
    }

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public static ObterexGoogleanalyticsHelper getInstance() {
        return instance;
    }

    public void inited(Context context) {
        try {
            // Defaults to true, so analytics is on unless a false was saved earlier.
            boolean ga_enable = LocalStorageUtils.retrieveBoolean(context, KEY_ANALYTICS_ENABLE, true);
            if (!ga_enable) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "google analytics close");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, e.getMessage());
        }
        try {
            // The empty object carries no "enable" key, so this path never rewrites the stored
            // switch; only a caller passing that key to initialize does.
            initialize(new JSONObject());
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "google analytics opened");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, e.getMessage());
        }
    }


    @Override
    public void onTraceData(String eventName, JSONObject extra, int whichDataChannel) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[century game] google analytics onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.ADJUST:%d", whichDataChannel, whichDataChannel & ObterexDataChannelType.GOOGLE_ANALYTICS));
        // -1 means every channel; otherwise trace only when the 0x20 channel bit is set
        if (whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST || (whichDataChannel & ObterexDataChannelType.GOOGLE_ANALYTICS) != 0) {
            traceEvent(eventName, extra);
        }
    }

    @Override
    public void initialize(JSONObject params) throws Exception {
        if (params.has("enable")) {
            // Saved against the current activity rather than a passed context. Initialization
            // continues below whatever the value is, so a false only stops the next inited call.
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_ANALYTICS_ENABLE, params.getBoolean("enable"));
        }
        // Repeated calls reuse the existing instance, so initialize may run more than once.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ContextUtils.getCurrentActivity());
        }

        if (null != mFirebaseAnalytics) {
            moduleInitialized = true;
        } else {
            moduleInitialized = false;
        }

        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "google analytics opened:" + moduleInitialized);
    }

    public void setUserPropertis(JSONObject userPropertis) {
        if (mFirebaseAnalytics == null) {
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,
                    "[centurygame] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null");
            return;
        }
        Iterator<String> it = userPropertis.keys();
        while (it.hasNext()) {
            try {
                String key = it.next();
                // Each value is stored in its string form, e.g. an Integer 5 becomes "5"; a key
                // that fails to read is skipped and the loop goes on.
                mFirebaseAnalytics.setUserProperty(key, String.valueOf(userPropertis.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void traceEvent(String eventName, JSONObject eventParams) {

        if (mFirebaseAnalytics == null) {
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "[centurygame] GoogleAnalytics trackEvent fail:mFirebaseAnalytics ==null");
            return;
        }

        Bundle bundle = new Bundle();
        // With no parameters the event is still sent, with an empty bundle.
        if (eventParams == null) {
            mFirebaseAnalytics.logEvent(eventName, bundle);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("google analytics trace data eventname:%s , eventParams:null", eventName));
            return;
        }

        Iterator<String> it = eventParams.keys();
        while (it.hasNext()) {
            try {
                String key = it.next();
                // Only String, Long, Integer, Boolean, Float and Double values are copied. Values
                // of any other type, such as JSONObject or JSONArray, are left out of the bundle
                // without a log line.
                Object value = eventParams.get(key);
                // e.g. a value read as Integer 3 under "level" becomes putInt("level", 3), and a
                // String "a" under "name" becomes putString("name", "a").
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sent once after all keys are copied; a key that threw is missing from the bundle but
        // does not stop the event.
        mFirebaseAnalytics.logEvent(eventName, bundle);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("google analytics trace data eventname:%s , eventParams:%s", eventName, eventParams.toString()));
    }
}
