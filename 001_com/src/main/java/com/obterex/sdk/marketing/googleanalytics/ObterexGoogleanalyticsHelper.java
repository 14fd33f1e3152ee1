/*
 * Wraps Firebase Analytics as a singleton marketing helper. inited starts it only when the stored
 * enable flag is set, which defaults to true. initialize can update that flag from its config,
 * fetches the FirebaseAnalytics instance once and records success in moduleInitialized. Login,
 * user-property and event calls forward to that instance when it exists and otherwise only log.
 * onTraceData filters by the data channel bitmask before traceEvent turns the JSON parameters into
 * a Bundle.
 */
package com.obterex.sdk.marketing.googleanalytics;

import android.content.Context;
import android.os.Bundle;

import com.obterex.sdk.ObterexDataChannelType;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.LogUtil.LogType;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexGoogleanalyticsHelper extends BaseMarketingHelper {
    private static final String LOG_TAG = ObterexGoogleanalyticsHelper.class.getSimpleName();
    /**
     * Local storage key holding whether analytics is enabled; it is written only when a config
     * containing enable reaches initialize.
     */
    public static final String KEY_ANALYTICS_ENABLE = "KEY_ANALYTICS_ENABLE";

    private FirebaseAnalytics mFirebaseAnalytics;

    private static final ObterexGoogleanalyticsHelper instance = new ObterexGoogleanalyticsHelper();

    public void inited(Context context) {
        try {
            // If reading the flag fails, the error is only logged and analytics still starts; only
            // a stored false skips initialize.
            if (!LocalStorageUtils.retrieveBoolean(context, KEY_ANALYTICS_ENABLE, true)) {
                LogUtil.terminal(LogType.e, null, LOG_TAG, "google analytics close");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogType.e, null, LOG_TAG, e.getMessage());
        }

        try {
            // An empty config leaves the stored enable flag untouched.
            initialize(new JSONObject());
            LogUtil.terminal(LogType.e, null, LOG_TAG, "google analytics opened");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogType.e, null, LOG_TAG, e.getMessage());
        }
    }

    /**
     * init Google analytics
     */
    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        if (helperConfig.has("enable")) {
            // The saved value does not stop this call from creating the instance; it only takes
            // effect on the next inited.
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_ANALYTICS_ENABLE, helperConfig.getBoolean("enable"));
        }
        // The instance is fetched once and reused by later calls.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ContextUtils.getCurrentActivity());
        }
        if (mFirebaseAnalytics != null) {
            moduleInitialized = true;
        } else {
            moduleInitialized = false;
        }
        LogUtil.terminal(LogType.e, null, LOG_TAG, "google analytics opened:" + moduleInitialized);
    }

    @Override
    public void onUserLogin(String uid) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserId(uid);
        }
    }

    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public static ObterexGoogleanalyticsHelper getInstance() {
        return instance;
    }

    @Override
    public void onTraceData(String eventName, JSONObject eventParams,
                            int whichDataChannel) {

        LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("[century game] google analytics onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.ADJUST:%d",
                whichDataChannel, whichDataChannel & ObterexDataChannelType.GOOGLE_ANALYTICS));

        // Unlike the Adjust helper, ALL_NOINCLUDE_ADJUST still traces here; any other value needs
        // the GOOGLE_ANALYTICS bit.
        if (whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST) {
            // no specific channel given: trace anyway
        } else if ((whichDataChannel & ObterexDataChannelType.GOOGLE_ANALYTICS) == 0) {
            return;
        }
        traceEvent(eventName, eventParams);
    }

    public void setUserPropertis(JSONObject eventParams) {
        if (mFirebaseAnalytics != null) {
            Iterator<String> keys = eventParams.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    // Each value is turned into text by string concatenation, so numbers and
                    // nested JSON are sent in their string forms; a key that throws is skipped.
                    mFirebaseAnalytics.setUserProperty(key, eventParams.get(key) + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtil.terminal(LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "[centurygame] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null");
        }
    }

    public void traceEvent(String eventName, JSONObject eventParams) {
        if (mFirebaseAnalytics != null) {
            Bundle params = new Bundle();
            // Null parameters still log the event, with an empty Bundle.
            if (eventParams == null) {
                mFirebaseAnalytics.logEvent(eventName, params);
                LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("google analytics trace data eventname:%s , eventParams:null", eventName));
                return;
            }
            Iterator<String> keys = eventParams.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    Object values = eventParams.get(key);
                    // Only String, Long, Integer, Boolean, Float and Double values are copied. Any
                    // other type, such as JSONObject or JSONArray, is dropped without a log.
                    if (values instanceof String) {
                        params.putString(key, (String) values);
                    } else if (values instanceof Long) {
                        params.putLong(key, (Long) values);
                    } else if (values instanceof Integer) {
                        params.putInt(key, (Integer) values);
                    } else if (values instanceof Boolean) {
                        params.putBoolean(key, (Boolean) values);
                    } else if (values instanceof Float) {
                        params.putFloat(key, (Float) values);
                    } else if (values instanceof Double) {
                        params.putDouble(key, (Double) values);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A key with an unlisted value type is missing from the Bundle but still appears in
            // the logged eventParams text.
            mFirebaseAnalytics.logEvent(eventName, params);
            LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("google analytics trace data eventname:%s , eventParams:%s", eventName, eventParams.toString()));
        } else {
            LogUtil.terminal(LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "[centurygame] GoogleAnalytics trackEvent fail:mFirebaseAnalytics ==null");
        }
    }
}
