/*
 * Reads the bundled ddCommon.json asset at app startup, takes the Android bugly_id from it and a
 * debug flag from manifest meta-data, and passes these with a fixed "google" channel to
 * DDBugly.init. Any failure is printed and startup continues without that call. Multidex is
 * installed when the base context is attached, before onCreate runs.
 */
package com.wellaza.ddbugly;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.obterex.sdk.utils.LibIOUtils;

import org.json.JSONObject;

public class DDBuglyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            String ddCommonStr = LibIOUtils
                    .toString(getAssets().open("ddCommon.json"), "UTF-8");
            if (TextUtils.isEmpty(ddCommonStr)) {
                throw new IllegalAccessException("[centurygame] exception: ddCommon.json is not exist");
            }
            JSONObject data = new JSONObject(ddCommonStr);
            //初始化bugly
            String buglyId = null;
            // Without "platform", buglyId stays null and init still runs; with it, a missing
            // "android" or "bugly_id" throws JSONException and init is skipped.
            if (data.has("platform")) {
                JSONObject platformJson = data.getJSONObject("platform");
                JSONObject androidJson = platformJson.getJSONObject("android");
                buglyId = androidJson.getString("bugly_id");
            }

            String productChannel = "google";
            ApplicationInfo info = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key yields false.
            boolean debug = info.metaData != null && info.metaData.getBoolean("BUGLY_ENABLE_DEBUG");
            DDBugly.init(this, buglyId, productChannel, debug);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }
}
