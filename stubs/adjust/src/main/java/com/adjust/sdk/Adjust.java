// Stand-in for the Adjust SDK (not the real library): keeps the config, the push token and the events it is
// given (nothing is sent), and on start answers the attribution listener, on the main thread,
// with an attribution of its own: a new adid, the default tracker or else organic.
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust(stand-in)";

    public static AdjustConfig config;
    public static String pushToken;
    public static boolean offline;
    public static boolean resumed;
    public static final List<AdjustEvent> events = new ArrayList<>();
    private static String adid;

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static void onCreate(final AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.d(TAG, "start: " + adjustConfig.appToken + " " + adjustConfig.environment + " tracker " + adjustConfig.defaultTracker);
        final AdjustAttribution attribution = new AdjustAttribution();
        attribution.adid = UUID.randomUUID().toString().replace("-", "");
        attribution.trackerName = adjustConfig.defaultTracker != null ? adjustConfig.defaultTracker : "Organic";
        attribution.network = attribution.trackerName;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adid = attribution.adid;
                if (adjustConfig.onAttributionChangedListener != null) {
                    adjustConfig.onAttributionChangedListener.onAttributionChanged(attribution);
                }
            }
        });
    }

    public static String getAdid() {
        return adid;
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d(TAG, "event " + event.eventToken + " " + event.callbackParameters);
        events.add(event);
    }

    public static void setOfflineMode(boolean enabled) {
        offline = enabled;
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }
}
