/*
 * On startup, reads a JSON config asset and a manifest meta-data flag, then passes an app id, a
 * fixed channel and the debug flag to DDBugly.init. MultiDex is installed earlier, in
 * attachBaseContext. Any exception in onCreate is printed and swallowed, so the app keeps running
 * without DDBugly initialized.
 */
package com.wellaza.ddbugly;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.obterex.sdk.utils.LibIOUtils;

import org.json.JSONObject;

/**
 * 从 assets/ddCommon.json 读取 bugly_id，从 manifest 的 BUGLY_ENABLE_DEBUG 读取调试开关，并初始化 DDBugly
 */
public class DDBuglyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            String source = LibIOUtils.toString(getAssets().open("ddCommon.json"), "UTF-8");
            // Empty content is turned into an exception so that it lands in the catch below and
            // init is skipped.
            if (TextUtils.isEmpty(source)){
                throw new IllegalAccessException("[centurygame] exception: ddCommon.json is not exist");
            }
            // Stays null when there is no "platform" key, and init is then called with a null id.
            String buglyAppId = null;
            JSONObject jsonObject = new JSONObject(source);
            if (jsonObject.has("platform")){
                // getJSONObject or getString throws if "android" or "bugly_id" is missing, which
                // skips init.
                JSONObject platform = jsonObject.getJSONObject("platform").getJSONObject("android");
                buglyAppId = platform.getString("bugly_id");
            }
            ApplicationInfo appInfo =  getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data block or a missing key both yield false.
            boolean isDebug = appInfo.metaData != null && appInfo.metaData.getBoolean("BUGLY_ENABLE_DEBUG");
            String channel = "google";
            DDBugly.init(this,buglyAppId,channel,isDebug);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    //解决64k Bug
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes from secondary dex files can already
        // be loaded there.
        MultiDex.install(base);
    }
}
