/*
 * Loads the marketing adapters listed in a JSON config and fans every SDK lifecycle, user and
 * tracking callback out to them. initialize reads the "adapters" array, resolves each name to a
 * helper class by reflection, passes that helper its own config section and registers it in a map
 * keyed by the lowercased name. Every other method iterates that map and forwards the call with
 * the same arguments, so nothing reaches a helper until initialize has registered it. A single
 * shared instance holds the map.
 */
package com.obterex.sdk.marketing;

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

public class ObterexMarketing extends BaseModule {

    private final static String LOG_TAG = ObterexMarketing.class.getSimpleName();

    /**
     * Eager singleton; the private constructor makes getInstance the only way to reach the helper
     * map.
     */
    private final static ObterexMarketing instance = new ObterexMarketing();

    /**
     * Filled only by initialize, and only with helpers whose own initialize returned normally;
     * HashMap keeps no fixed order, so forwarded calls reach helpers in an unspecified order.
     */
    private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<String, BaseMarketingHelper>();

    private ObterexMarketing() {

    }

    public static ObterexMarketing getInstance() {
        return instance;
    }

    public void initialize(JSONObject config) throws Exception {
        try {
            // getJSONArray throws when "adapters" is missing, which lands in the catch below with
            // no helper registered and moduleInitialized left false.
            JSONArray helpers = config.getJSONArray("adapters");
            for (int i=0; i<helpers.length(); i++) {
                // Names are lowercased before use, so an entry "Adjust" looks up the config
                // section "adjust" and registers under that key.
                String helperName = helpers.getString(i).toLowerCase();

                JSONObject helperConfig;
                // The survey adapter takes no section of its own and gets an empty object; every
                // other adapter needs a matching object or getJSONObject throws.
                if ("survey".equals(helperName)) {
                    helperConfig = new JSONObject();
                } else {
                    helperConfig = config.getJSONObject(helperName);
                }
                BaseMarketingHelper helperInstance = getHelper(helperName);

                // The helper is put in the map only after its initialize succeeds; a throw here
                // also skips the remaining entries, while helpers registered earlier stay in the
                // map.
                helperInstance.initialize(helperConfig);
                marketingHelpers.put(helperName, helperInstance);
            }

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled helpers: " + marketingHelpers.keySet());

            // Reached only when every listed adapter loaded; any failure skips this line.
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Marketing Module initialize failed");
        }
    }

    private BaseMarketingHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        helperName = helperName.toLowerCase();
        // For example, "adjust" becomes com.obterex.sdk.marketing.adjust.ObterexAdjustHelper. An
        // empty name throws at charAt(0).
        String className = String.format("com.obterex.sdk.marketing.%s.Obterex%c%sHelper", helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        // Each helper class must expose a static no-argument getInstance; the cast throws
        // ClassCastException if the result is not a BaseMarketingHelper, and the declared
        // reflection exceptions propagate to the catch in initialize.
        return (BaseMarketingHelper)ReflectionUtils.invokeStaticMethod(className, "getInstance", null, new Object[0]);
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        // Every registered helper receives the call with identical arguments; each helper decides
        // for itself whether the channel mask applies to it.
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onTraceData(eventName, params, whichDataChannel);
        }
    }

    @Override
    public void onSessionStart() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onSessionStart();
        }
    }

    @Override
    public void onSesseionEnd() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onSesseionEnd();
        }
    }

    @Override
    public void onStart() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onStart();
        }
    }

    @Override
    public void onStop() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onStop();
        }
    }

    @Override
    public void onPause() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onDestroy();
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onUserLogin(uid);
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onUserLogout();
        }
    }

    @Override
    public void onNewUser(String uid) {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onNewUser(uid);
        }
    }

    /**
     * Not an override of BaseModule; a helper that keeps the base hook ignores the referrer
     * intent.
     */
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void netWorkConnection(boolean isConnect) {
        // Logged once here, before forwarding, however many helpers are registered.
        LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onNetWorkConnect-market");
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.netWorkConnection(isConnect);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
