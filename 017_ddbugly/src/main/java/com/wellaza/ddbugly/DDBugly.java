package com.wellaza.ddbugly;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Hands the app's crash reporting on to Bugly.
 */
public class DDBugly {

    public static void init(Context context, String appId, String channel, boolean debug) {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setAppChannel(channel);
        CrashReport.initCrashReport(context, appId, debug, strategy);
    }

    /**
     * Called by name from ObterexSdk when the game's user info changes.
     */
    public static void reportUserId(String gameUserId) {
        CrashReport.setUserId(gameUserId);
    }
}
