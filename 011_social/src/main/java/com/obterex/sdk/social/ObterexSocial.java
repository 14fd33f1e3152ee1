/*
 * Loads social-login helpers by reflection from a config. It keeps the helpers whose own
 * initialize succeeded in a map keyed by lower-cased name. It then routes login, logout and
 * login-status requests to the helper named by the request's social_type. initialize must run
 * first: until then the map is empty, so login reports UnknownAccountType, logout does nothing and
 * isUserLoggedIn returns false. Lifecycle and event callbacks go to each registered helper in the
 * HashMap's unspecified order, and the single static instance holds this map for the life of the
 * process.
 */
package com.obterex.sdk.social;

import android.content.Intent;
import android.os.Bundle;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexSocial extends BaseModule {
    private static final String LOG_TAG = ObterexSocial.class.getSimpleName();

    private static final ObterexSocial instance = new ObterexSocial();

    public static ObterexSocial getInstance() {
        return instance;
    }

    /**
     * Holds only helpers whose initialize returned normally; keys are lower-case because
     * initialize lower-cases each name before putting it.
     */
    private Map<String, BaseSocialHelper> socialHelpers = new HashMap<>();

    /**
     * Expects config to hold an "adapters" array of names and, for each lower-cased name, an
     * object under that key with the helper's settings. A missing key makes getJSONObject throw
     * JSONException, which ends the loop and leaves moduleInitialized false.
     */
    public void initialize(JSONObject config) throws Exception {
        List<String> typelist = new ArrayList<>();
        JSONArray helpers = config.getJSONArray("adapters");
        for (int i = 0; i < helpers.length(); i++) {
            String helperName = helpers.getString(i).toLowerCase();
            // Every listed name goes into typelist, including names whose helper later fails to
            // load, so the type list follows the config rather than what loaded.
            typelist.add(helperName);
            JSONObject helperConfig = config.getJSONObject(helperName);
            // Only the four reflection exceptions are caught and logged, which skips that helper.
            // Any other exception, such as one from the helper's own initialize or a
            // ClassCastException from getHelper, propagates and stops the remaining names.
            try {
                BaseSocialHelper helperInstance = getHelper(helperName);
                helperInstance.initialize(helperConfig);
                socialHelpers.put(helperName, helperInstance);
            } catch (ClassNotFoundException e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, helperName + " module init fail，check config again - ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, helperName + " module init fail，check config again - NoSuchMethodException");
            } catch (IllegalAccessException e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, helperName + " module init fail，check config again - IllegalAccessException");
            } catch (InvocationTargetException e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, helperName + " module init fail，check config again - InvocationTargetException");
            }
        }
        // An empty adapters array leaves the SDK type list untouched instead of setting it to
        // empty.
        if (typelist.size() > 0) {
            ObterexSdk.setTypeList(typelist);
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled helpers: " + socialHelpers.keySet());
        moduleInitialized = true;
    }

    public boolean isHelperEnabled(String helperName) {
        // helperName is not lower-cased here, so callers must pass the lower-case key; for
        // example, "Facebook" returns false even when "facebook" is registered.
        return isModuleInitialized() && socialHelpers.containsKey(helperName) && socialHelpers.get(helperName).isHelperInitialized();
    }

    public void login(Bundle params, final ObterexCallback callback) {
        // params must carry a social_type; lower-casing matches the stored keys. A type without
        // a registered helper ends the login as UnknownAccountType.
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper == null) {
            callback.onError(ObterexError.UnknownAccountType);
            return;
        }
        helper.login(callback);
    }

    public void logout(Bundle params) {
        // An unregistered type is ignored silently, unlike login, which reports an error.
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper != null) {
            helper.logout();
        }
    }

    public boolean isUserLoggedIn(Bundle params) {
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        // Returns false both for an unregistered type and for a registered helper with no
        // logged-in user.
        return helper != null && helper.isUserLoggedIn();
    }

    // Helper classes are resolved by name, e.g. "facebook" -> com.obterex.sdk.social.facebook.ObterexFacebookHelper
    private BaseSocialHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        helperName = helperName.toLowerCase();
        // Example: "abc" -> com.obterex.sdk.social.abc.ObterexAbcHelper. An empty name throws
        // StringIndexOutOfBoundsException, which initialize does not catch.
        String className = String.format("com.obterex.sdk.social.%s.Obterex%c%sHelper", helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        // getInstance is invoked statically with a null receiver. An exception thrown inside it
        // arrives wrapped in InvocationTargetException.
        return (BaseSocialHelper) ReflectionUtils.forName(className).getMethod("getInstance").invoke(null);
    }

    @Override
    public void onResume() {
        // Only successfully initialized helpers receive lifecycle callbacks, and the order follows
        // the HashMap, not the adapters array.
        for (final String key: socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (final String key: socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (final String key: socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onUserLogin(String uid) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "social onUserLogin: " + uid);
        for (final String key: socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onUserLogin(uid);
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("social onTraceData eventName: %s , params :%s , whichDataChannel:%d", eventName, params!=null?params.toString():"null", whichDataChannel));
        for (final String key: socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onTraceData(eventName, params, whichDataChannel);
        }
    }

    /**
     * Unlike login, socialType is used without lower-casing, so it must already match a stored
     * key.
     */
    public void onSocialLogin(String socialType, ObterexCallback callback) {
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper == null) {
            callback.onError(ObterexError.UnknownAccountType);
            return;
        }
        helper.login(callback);
    }

}
