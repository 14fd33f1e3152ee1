// Stand-in for Tencent Bugly's crash report (not the real library): keeps and logs what it is
// started with and the user id (nothing is sent).
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "Bugly(stand-in)";

    public static Context context;
    public static String appId;
    public static boolean debug;
    public static UserStrategy strategy;
    public static String userId;

    public static class UserStrategy {
        public String appChannel;

        public UserStrategy(Context context) {
        }

        public UserStrategy setAppChannel(String channel) {
            appChannel = channel;
            return this;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        Log.d(TAG, "init " + appId + " debug " + isDebug + " channel " + strategy.appChannel);
        CrashReport.context = context;
        CrashReport.appId = appId;
        CrashReport.debug = isDebug;
        CrashReport.strategy = strategy;
    }

    public static void setUserId(String id) {
        Log.d(TAG, "user " + id);
        userId = id;
    }
}
