// Stand-in for the Helpshift support SDK (not the real library): analytics event types.
package com.helpshift.analytics;

public enum AnalyticsEventType {
    REVIEWED_APP
}
