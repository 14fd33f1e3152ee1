// Stand-in for the Helpshift support SDK (not the real library): the core API with its configuration, which
// holds no value from Helpshift's server here, and its analytics, which keeps and logs the events
// it is given (nothing is sent).
package com.helpshift.util;

import android.util.Log;
import android.util.Pair;

import com.helpshift.analytics.AnalyticsEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpshiftContext {
    private static final CoreApi coreApi = new CoreApi();

    public static CoreApi getCoreApi() {
        return coreApi;
    }

    public static class CoreApi {
        private final SDKConfigurationDM configuration = new SDKConfigurationDM();
        private final AnalyticsEventDM analytics = new AnalyticsEventDM();

        public SDKConfigurationDM getSDKConfigurationDM() {
            return configuration;
        }

        public AnalyticsEventDM getAnalyticsEventDM() {
            return analytics;
        }
    }

    public static class SDKConfigurationDM {
        public String getString(String key) {
            return null;
        }
    }

    public static class AnalyticsEventDM {
        public final List<Pair<AnalyticsEventType, Map<String, Object>>> events = new ArrayList<>();

        public synchronized void pushEvent(AnalyticsEventType type, Map<String, Object> data) {
            Log.d("Helpshift(stand-in)", "event " + type + " " + data);
            events.add(Pair.create(type, data));
        }
    }
}
