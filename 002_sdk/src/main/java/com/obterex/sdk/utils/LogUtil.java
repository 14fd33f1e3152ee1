/*
 * Sends SDK log lines to logcat when the LOG or whitelist flag allows it, and can also forward
 * them as RUM trace events. LogToFile records each class-and-method pair once in a JSON map that
 * getLogMap exposes and clearLogSet resets.
 */
package com.obterex.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil implements Proguard {
    private static boolean LOG = false;
    private static String LOG_TAG = "\uD83C\uDF7A[sampleGame]\uD83C\uDF7A";
    private static AtomicInteger logCount = new AtomicInteger(1);
    private static volatile JSONObject logJson;
    private static String TOSERVER_NAME = "server_log";
    /**
     * Counts forwarded RUM logs from 0, so the server can order them.
     */
    private static AtomicInteger STEP = new AtomicInteger(0);

    //用来给白名单用的log
    private static boolean IN_WHILE_LIST = false;


    public enum LogType implements Proguard {v, d, w, e, m}

    public enum NetLogType implements Proguard {bi, rum,bizlog}

    public static void terminal(LogType logType,NetLogType type,String formTag, String msg) {
        // Error logs always print. Debug and m logs pass through d(), which also needs LOG, so the
        // whitelist flag alone does not print them.
        if (LOG || IN_WHILE_LIST || (logType == LogType.e)) {
            switch (logType) {
                case v:
                    Log.v(getTag(formTag), msg);
                    break;
                case d:
                    d(formTag, msg);
                    break;
                case w:
                    Log.w(getTag(formTag), msg);
                    break;
                case e:
                    Log.e(getTag(formTag), msg);
                    break;
                case m:
                    d(formTag, msg);
                    break;
                default:
                    break;
            }
        }
        if (type == null) {
            return;
        }
        // Forwarding does not depend on the local flags; it happens whenever type is non-null.
        // Only rum leads to a send in toServer, so bi and bizlog do nothing there.
        toServer(type,formTag,logType, String.format("formTag:%s,msg:%s",formTag,msg));
    }

    private static void toServer(NetLogType netType,String config_etag,LogType logType, String msg)  {
        switch (netType){
            case rum:
                JsonObject map = new JsonObject();
                map.addProperty("log",msg);
                map.addProperty("config_etag",config_etag);
                map.addProperty("log_level",logType.name());
                map.addProperty("step",STEP.getAndIncrement());
                ObterexRum.getInstance().traceEvent(new RumTraceNormalEvent(TOSERVER_NAME, map));
                break;
            default:
                break;
        }
    }


private static void d(String formTag, String msg) {
    if (LOG)
        Log.d(getTag(formTag), msg);
}

    private static String getTag(String formTag) {
        // The tag is the fixed prefix, a dash and formTag; formTag "Net" gives the prefix followed
        // by "-Net".
        return String.format(LOG_TAG.concat("-%s"),formTag);
    }


    //添加白名单log
    public static void setInWhileList(boolean inWhileList) {
        IN_WHILE_LIST = inWhileList;
    }

    public static void setLOG(boolean isDebug) {
        // If this package is installed, LOG is forced on whatever isDebug says.
        boolean biTestSwitchInstalled = SystemUtil.isAppInstall("com.wellaza.bitestswitch");
        if (biTestSwitchInstalled) {
            LOG = biTestSwitchInstalled;
        } else {
            LOG = isDebug;
        }
    }

    public static void LogToFile(String params, String MethodName, String className) {
        // The counter moves even when LOG is off, so step numbers count every call, not only
        // logged ones.
        int step = logCount.getAndIncrement();
        String log = String.format("step:%d---类名：%s ---方法名：%s---参数：%s", step, className, MethodName, TextUtils.isEmpty(params) ? "" : params);
        if (!LOG) {
            return;
        }
        if (logJson == null) {
            logJson = new JSONObject();
        }
        JSONObject object = new JSONObject();
        try {
            object.put("MethodName", MethodName);
            object.put("class", className);
            if (!TextUtils.isEmpty(params)) {
                object.put("params", params);
            }
            String methodKey = String.format("%s-%s", className, MethodName);
            // Only the first call for each class-and-method pair is recorded and forwarded; later
            // calls return here. A JSONException still falls through to the forwarding step.
            if (logJson.has(methodKey)){
                return;
            }
            logJson.put(methodKey, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        terminal(LogType.w, LogUtil.NetLogType.rum,"apiTestPrint", log);
    }

    /**
     * After a reset, the next LogToFile builds a new map, so pairs seen before are recorded and
     * forwarded again.
     */
    public static void clearLogSet() {
        if (logJson != null) {
            logJson = null;
        }
    }

    public static JSONObject getLogMap() {
        return logJson;
    }


}
