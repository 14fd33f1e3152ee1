/*
 * Keeps a separate Volley request queue set up like DateReqestNetworkUtils: a 1 MB disk cache and
 * at least four threads, built the first time the class is used, so ContextUtils must already hold
 * an activity. It also provides one lazily built ImageLoader on that queue.
 */
package com.obterex.sdk.utils;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import android.graphics.Bitmap;
import android.util.LruCache;
import com.obterex.sdk.proguardkeep.Proguard;

public class NetworkUtils implements Proguard {

    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    static {

        Cache cache = new DiskBasedCache(ContextUtils.getCurrentActivity().getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());
        int cpuCount=Runtime.getRuntime().availableProcessors();
        int maxThreadCount=Math.max(cpuCount+1,4);
        LogUtil.terminal(LogUtil.LogType.d, null,"NetworkUtils", "cpuCount:" + maxThreadCount);
        requestQueue = new RequestQueue(cache, network, maxThreadCount);
        requestQueue.start();
    }

    public static void add(Request request){
        requestQueue.add(request);
    }

    /**
     * One image loader on this queue, keeping recent bitmaps in memory.
     */
    public static synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // Without a sizeOf override, LruCache counts entries, so up to 32 bitmaps stay in
            // memory whatever their size.
            final LruCache<String, Bitmap> cache = new LruCache<>(32);
            imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

}
