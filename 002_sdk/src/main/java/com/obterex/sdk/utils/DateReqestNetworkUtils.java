/*
 * Keeps one Volley request queue with a 1 MB disk cache in the app's cache directory. The queue is
 * built the first time the class is used, so a current activity must already be set in
 * ContextUtils.
 */
package com.obterex.sdk.utils;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.obterex.sdk.proguardkeep.Proguard;

public class DateReqestNetworkUtils implements Proguard{

    private static RequestQueue requestQueue;
    static {
        Cache cache = new DiskBasedCache(ContextUtils.getCurrentActivity().getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());
        int cpuCount=Runtime.getRuntime().availableProcessors();
        // Worker threads are the CPU count plus one, with a floor of four: 2 CPUs give 4 threads,
        // and 8 CPUs give 9.
        int maxThreadCount=Math.max(cpuCount+1,4);
        LogUtil.terminal(LogUtil.LogType.d, null,"NetworkUtils", "cpuCount:" + maxThreadCount);
        requestQueue = new RequestQueue(cache, network, maxThreadCount);
        requestQueue.start();
    }
    public static void add(Request request){
        requestQueue.add(request);
    }
}
