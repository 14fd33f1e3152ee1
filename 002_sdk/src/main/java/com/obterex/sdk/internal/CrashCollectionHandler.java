/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash, turns
 * the throwable and its cause chain into text, adds app, SDK and device details to a JSON object,
 * writes that JSON to a log file and then ends the process. The single instance is created lazily
 * by the holder class, and its constructor already installs the handler. init must then be called
 * to supply the Context that getBaseInfo reads. uncaughtException drives the flow: build the stack
 * text, call getBaseInfo, add the timestamp, call saveCrashInfoTofile, then kill the process.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 崩溃上报
 */

public class CrashCollectionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * File names are this prefix, then the save-time milliseconds, then ".log", for example
     * crash_reoprt_123456.log.
     */
    public static String CRASH_PREFIX = "crash_reoprt_";
    /**
     * Field initializers run before the constructor body, so this captures whatever default
     * handler existed before this instance replaced it.
     */
    Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static String TAG = CrashCollectionHandler.class.getSimpleName();
    /**
     * A soft reference means the handler does not keep the Context alive by itself, so get() can
     * return null once the reference is cleared.
     */
    private SoftReference<Context> mSoftContext;

    private CrashCollectionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Holder class: INSTANCE is built on the first getInstance call, and class initialization
     * guarantees that happens once even across threads.
     */
    static class SINGLTON {
        private static CrashCollectionHandler INSTANCE = new CrashCollectionHandler();
    }

    public static CrashCollectionHandler getInstance() {
        return SINGLTON.INSTANCE;
    }

    /**
     * Replaces any earlier Context reference and installs this handler again, in case other code
     * set a different default after construction. It must run before a crash, because getBaseInfo
     * reads its Context from mSoftContext.
     */
    public void init(Context context) {
        if (mSoftContext!=null) {
            mSoftContext.clear();
            mSoftContext = null;
        }
        mSoftContext = new SoftReference<>(context);
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A null throwable leaves the method without writing a report or ending the process.
        if (null == ex) {
            return;
        }
        // The time is read before the slower formatting, so crash_ts reflects the crash moment,
        // while the file name uses a later clock read.
        long crash_time = System.currentTimeMillis();
        ex.printStackTrace();
        StringBuffer sb = new StringBuffer();
        JSONObject crashData = new JSONObject();
        // 获取ex对象的输出内容.
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // Throwable.printStackTrace already prints the "Caused by" sections, and the loop below
        // then appends each cause's own full trace after them.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // 如果异常堆栈中有cause异常，也加入到writer
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        // A JSONException skips saving, but the finally block still runs, so the process ends
        // whether or not the report was written.
        try {
            crashData.put("stack_info", sb.toString());
            getBaseInfo(crashData);
            crashData.put("crash_ts", crash_time);
            saveCrashInfoTofile(crashData.toString());
        } catch (JSONException e) {
            return;
        } finally {
            ex.printStackTrace();
            // The handler never returns normally: the process is killed here, and System.exit(1)
            // follows.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * Adds app version, SDK version, device state and runtime state to the given JSON in place.
     * Any exception inside the try stops later fields without notice, so keys added before the
     * failure stay and the ones after it are missing.
     */
    private void getBaseInfo(JSONObject baseInfojson) {
        if (baseInfojson == null)
            return;
        Context context = mSoftContext.get();
        String sdkInfo = ObterexSdk.getVersionInfo(mSoftContext.get());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (null != info) {
                baseInfojson.put("app_version_name", info.versionName);
                baseInfojson.put("app_version_code", info.versionCode);
            }
            baseInfojson.put("sdk_Info", sdkInfo);
            baseInfojson.put("android_id", DeviceUtils.getAndroidId(context));
            baseInfojson.put("is_root", SystemUtil.isRoot());
            float cpuRate = DeviceUtils.getProcessCpuRate();
            // A CPU rate of exactly 0 is left out of the report rather than recorded.
            if (cpuRate != 0)
                baseInfojson.put("cpu_rate", cpuRate);
            String avaialbeMemory = DeviceUtils.getSystemAvaialbeMemorySize(context);
            if (avaialbeMemory != null)
                baseInfojson.put("available_memory", avaialbeMemory);
            String totalMemory = DeviceUtils.getTotalMemory();
            baseInfojson.put("total_memory", totalMemory);
            baseInfojson.put("app_run_status", ObterexSdk.isForeground());
            String netWorkConnType = null;
            int stType = SystemUtil.getNetworkState(mSoftContext.get());
            // State codes map as follows: 0 gives "none", 1 gives "wifi", and 5 or any other value
            // gives "mobile". For example, a code of 3 reports "mobile".
            switch (stType) {
                case 0:
                    netWorkConnType = "none";
                    break;
                case 1:
                    netWorkConnType = "wifi";
                    break;
                case 5:
                    netWorkConnType = "mobile";
                    break;
                default:
                    netWorkConnType = "mobile";
                    break;
            }
            baseInfojson.put("net_connect_type", netWorkConnType);
            String mac_addr = DeviceUtils.getMacAddress(mSoftContext.get());
            if (mac_addr != null)
                baseInfojson.put("mac_addr", mac_addr);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the JSON string to the current activity's files dir plus /crash/ and the file name,
     * but only while external storage reports MEDIA_MOUNTED; otherwise nothing is written. Any
     * failure, including a missing current activity, is logged and swallowed.
     */
    private void saveCrashInfoTofile(String baseInfojson) {
        try {
            String fileName = CRASH_PREFIX + System.currentTimeMillis() + ".log";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String root = ContextUtils.getCurrentActivity().getFilesDir().getPath() + "/crash/";
                LogUtil.terminal(LogUtil.LogType.d, null, TAG,"crash dircter:"+root);
                File dir = new File(root);
                if (!dir.exists()) {
                    // mkdirs also creates missing parent folders, and if creation fails, the
                    // stream opened below throws into the outer catch.
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(root + fileName);
                fos.write(baseInfojson.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        LogUtil.terminal(LogUtil.LogType.d, null, TAG,"crash info save success");
    }
}
