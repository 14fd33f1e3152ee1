/*
 * Gathers small device and app helpers: network reachability and type, a socket probe of a host,
 * root and package checks, language codes and a clock kept in server time. Several methods look
 * things up on a Context or on the activity ContextUtils reports as current, and answer 0, false
 * or null when that is missing or the lookup fails. The server clock needs saveApkOpenTime first;
 * until then getAppLiveTime gives 0, and both share the two static time fields.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.obterex.sdk.ObterexSdk;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtil {

    private static final int PING_TIMEOUT_MS = 3000;

    /**
     * The last known reachability of the network; the network watcher keeps it up to date.
     */
    public static boolean isNetWorkAvailable = true;

    private static String carryName;

    private static long apkOpenTime = 0;
    private static long apkOpenElapsed = 0;

    public interface pingCallBack {
        void connect(boolean connect);
    }

    /**
     * Tries a connection to host ("name" or "name:port"; without a port, 443 then 80) on a new
     * thread and reports on that thread whether it could be made.
     */
    public static void ping(final pingCallBack callBack, final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = host;
                int[] ports = {443, 80};
                // Splits on the last colon only when it is past index 0: "h:8080" gives name "h"
                // and the single port 8080, while no colon or a leading one keeps both default
                // ports.
                int colon = host.lastIndexOf(':');
                if (colon > 0) {
                    name = host.substring(0, colon);
                    ports = new int[]{Integer.parseInt(host.substring(colon + 1))};
                }
                boolean connected = false;
                // Ports are tried in order, each with a 3 s timeout; the first connection that
                // opens ends the loop, and each failure is logged before the next port is tried.
                for (int port : ports) {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(name, port), PING_TIMEOUT_MS);
                        connected = true;
                        break;
                    } catch (Exception e) {
                        LogUtil.terminal(LogUtil.LogType.d, null, "SystemUtil", "ping " + name + ":" + port + " " + e);
                    }
                }
                callBack.connect(connected);
            }
        }, "ping").start();
    }

    public static void setCarryName(String name) {
        carryName = name;
    }

    public static String getCarryName() {
        return carryName;
    }

    /**
     * The code of a language, as RuntimeConstantsUtils lists them, or null.
     */
    public static String getLanguageCode(ObterexSdk.ObterexLanguage language) {
        // Indexed by the enum's ordinal, so this array must keep the order in which
        // ObterexLanguage declares its constants; ordinal 2 gives "en", and an ordinal of 19 or
        // more gives null.
        String[] codes = {"ar", "nl", "en", "fr", "de", "id", "it", "ja", "ko", "nb", "pl", "pt", "ru",
                "zh_CN", "es", "sv", "th", "zh_TW", "tr"};
        return language == null || language.ordinal() >= codes.length ? null : codes[language.ordinal()];
    }

    /**
     * The class name of the activity that launches this app, or null.
     */
    public static String getLaunchActivityName(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Keeps the server time of now, so that getAppLiveTime can go on from it.
     */
    public static void saveApkOpenTime(long ms) {
        apkOpenTime = ms;
        // elapsedRealtime is taken together with the server time because it keeps counting through
        // sleep and ignores changes to the device clock.
        apkOpenElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * Now in server time (ms), or 0 while no server time is known.
     */
    public static long getAppLiveTime() {
        if (apkOpenTime <= 0) {
            return 0;
        }
        // Adds the time elapsed since the save: 1,000,000 ms saved at elapsed 5,000, read again at
        // elapsed 8,000, gives 1,003,000.
        return apkOpenTime + SystemClock.elapsedRealtime() - apkOpenElapsed;
    }

    public static long getFirstInstallTime(Context context) {
        try {
            // firstInstallTime is in ms since the epoch; any failure of the lookup gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getTimeFromTs(long ts) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; it formats in
        // the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ts));
    }

    public static boolean isAppInstall(String packageName) {
        // Needs a current activity for its package manager; with none it answers false even if the
        // package is present.
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isRoot() {
        // True on the first of these folders that holds a file named su.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0 = no network, 1 = wifi, 5 = mobile.
     */
    public static int getNetworkState(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than wifi, not only mobile, gives 5.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 5;
    }

    public static String getNetworkType(Context context) {
        switch (getNetworkState(context)) {
            case 0:
                return "none";
            case 1:
                return "wifi";
            default:
                return "mobile";
        }
    }

    public static boolean isNetworkConnected() {
        // With no current activity getNetworkState gets null and this answers false.
        return getNetworkState(ContextUtils.getCurrentActivity()) != 0;
    }
}
