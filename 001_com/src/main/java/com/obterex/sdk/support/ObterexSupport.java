/*
 * Builds and drives the set of support helpers listed in the module config. initialize reads the
 * "adapters" array, turns each name into a helper class found by reflection, initializes that
 * helper with its own config object and registers it in a map. Every lifecycle, user and
 * activity-result event the module receives is then fanned out to all registered helpers. Callers
 * can also ask whether a particular helper was registered.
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

/**
 * The support module, holding one helper for each configured adapter
 */
public class ObterexSupport extends BaseModule {
    private static final String LOG_TAG = ObterexSupport.class.getSimpleName();
    private static final ObterexSupport instance = new ObterexSupport();
    /**
     * Keyed by lowercased adapter name, with "rate" stored as "rating"; a helper is added only
     * after its initialize returns.
     */
    private Map<String, BaseSupportHelper> supportHelpers = new HashMap<>();

    private ObterexSupport() {
    }

    public static ObterexSupport getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        try {
            JSONArray adapters = moduleConfig.getJSONArray("adapters");
            for (int i = 0; i < adapters.length(); i++) {
                // The lowercased name is used for the config lookup before the rename, so the
                // helper's config must sit under the lowercased original key.
                String adapterName = adapters.getString(i).toLowerCase();
                JSONObject helperConfig = moduleConfig.getJSONObject(adapterName);
                // Example: adapters ["Rate"] reads the config object "rate", then loads and
                // registers the helper under "rating".
                if ("rate".equals(adapterName)) {
                    adapterName = "rating";
                }
                BaseSupportHelper helper = getHelper(adapterName);
                helper.initialize(helperConfig);
                supportHelpers.put(adapterName, helper);
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled helpers: " + supportHelpers.keySet());
            this.moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Support Module initialize failed");
        }
    }

    /**
     * Get the Helper by given its name
     *
     * @param helperName
     * @return the instance of this Helper
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private BaseSupportHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Called only with names already lowercased by initialize, so this leaves them unchanged.
        helperName = helperName.toLowerCase();
        // Example: "rating" becomes com.obterex.sdk.support.rating.ObterexRatingHelper. An empty
        // name throws on charAt(0).
        String className = String.format("com.obterex.sdk.support.%s.Obterex%c%sHelper", helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        // Calls the class's static getInstance with no arguments; a result that is not a
        // BaseSupportHelper fails the cast, which initialize catches.
        return (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onStart() {
        // This and each event method below forward to every registered helper, in the HashMap's
        // unspecified iteration order.
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onStart();
    }

    @Override
    public void onStop() {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onStop();
    }

    @Override
    public void onPause() {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onPause();
    }

    @Override
    public void onResume() {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onResume();
    }

    @Override
    public void onDestroy() {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onDestroy();
    }

    @Override
    public void onUserLogin(String loginData) {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onUserLogin(loginData);
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onUserInfoUpdate(userInfo);
    }


    @Override
    public void onUserLogout() {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onUserLogout();
    }

    @Override
    public void onNewUser(String deviceId) {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onNewUser(deviceId);
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onInstallReferrerReceiver(context, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String helperName : supportHelpers.keySet())
            supportHelpers.get(helperName).onActivityResult(requestCode, resultCode, data);
    }

    public boolean isHelpshiftEnabled() {
        // True only when a "helpshift" adapter was listed and its helper initialized.
        return supportHelpers.containsKey("helpshift");
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

}
