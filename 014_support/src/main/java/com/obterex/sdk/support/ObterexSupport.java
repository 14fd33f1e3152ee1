/*
 * Acts as a single module that loads the support helpers named in a JSON config and forwards each
 * lifecycle and user event to all of them. initialize reads the "adapters" array and resolves each
 * name to a helper class by reflection through getHelper. It then initializes that helper with its
 * own config object and stores it in supportHelpers under its name. Every later callback walks
 * that map, so events sent before initialize, or after it fails on the first adapter, reach no
 * helper. The class is a process-wide singleton reached through getInstance.
 */
package com.obterex.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexSupport extends BaseModule {
    private static final String LOG_TAG = ObterexSupport.class.getSimpleName();
    private static final ObterexSupport instance = new ObterexSupport();

    /**
     * Keyed by lowercase helper name; because this is a HashMap, helpers receive forwarded events
     * in no set order.
     */
    private Map<String, BaseSupportHelper> supportHelpers = new HashMap<>();

    public static ObterexSupport getInstance() {
        return instance;
    }

    private ObterexSupport() {
    }

    public void initialize(JSONObject moduleConfig) throws Exception {
        try {
            // parse adapters
            JSONArray adapters = moduleConfig.getJSONArray("adapters");
            for (int i = 0; i < adapters.length(); i++) {
                String name = adapters.getString(i).toLowerCase();
                // The config is looked up under the lowercased adapter name before any renaming,
                // so a "rate" adapter reads the "rate" object but is stored as "rating".
                JSONObject config = moduleConfig.getJSONObject(name);
                // "rate" is handled by the "rating" helper
                if ("rate".equals(name)) {
                    name = "rating";
                }
                BaseSupportHelper helper = getHelper(name);
                helper.initialize(config);
                // A helper is stored only after its initialize succeeds; a repeated name
                // initializes the helper again and replaces the earlier entry.
                supportHelpers.put(name, helper);
            }

            LogUtil.terminal(LogUtil.LogType.d,  null, LOG_TAG, "Enabled helpers: " + supportHelpers.keySet());
            moduleInitialized = true;
        } catch (Exception e) {
            // Any failure, including an unknown class or a missing config key, stops the loop:
            // helpers stored so far stay active but moduleInitialized stays false.
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d,  null, LOG_TAG, "Support Module initialize failed");
        }
    }

    public boolean isUserLoginRequired() {
        // Returns a constant true, whichever helpers are enabled.
        return true;
    }

    /**
     * Maps a helper name to a class loaded by reflection, which must have a static no-arg
     * getInstance. Example: "helpshift" gives
     * com.obterex.sdk.support.helpshift.ObterexHelpshiftHelper. An empty name throws
     * StringIndexOutOfBoundsException.
     */
    private BaseSupportHelper getHelper(String name) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        name = name.toLowerCase();
        // For "rating" this yields com.obterex.sdk.support.rating.ObterexRatingHelper; the cast
        // throws ClassCastException if that class's getInstance returns another type, and
        // initialize catches it.
        String helperClassName = String.format("com.obterex.sdk.support.%s.Obterex%c%sHelper", name, Character.toUpperCase(name.charAt(0)), name.substring(1));
        return (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(helperClassName, "getInstance", null, new Object[0]);
    }

    @Override
    public void onStart() {
        // Every callback below uses the same fan-out; with an empty map each call does nothing.
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onStart();
        }
    }

    @Override
    public void onStop() {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onStop();
        }
    }

    @Override
    public void onPause() {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onPause();
        }
    }

    @Override
    public void onResume() {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onDestroy();
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onUserLogin(userId);
        }
    }

    @Override
    public void onUserInfoUpdate(final UserInfo userInfo) {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onUserLogout();
        }
    }

    @Override
    public void onNewUser(String userId) {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onNewUser(userId);
        }
    }

    /**
     * Not an override here; helpers that don't override it inherit the no-op in BaseSupportHelper.
     */
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onInstallReferrerReceiver(context, intent);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isHelpshiftEnabled() {
        // True only if "helpshift" was listed in adapters and its helper initialized without
        // error.
        return supportHelpers.containsKey("helpshift");
    }
}
