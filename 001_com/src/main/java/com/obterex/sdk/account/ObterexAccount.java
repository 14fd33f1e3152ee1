/*
 * Runs the account flows of the SDK: reads its configuration, starts login, registration, binding,
 * password and logout requests, and sends each result either to the SDK's window stack or to one
 * app-supplied Delegate. Most flows build a map of request parameters and hand it to the session's
 * authenticate. For social account types they first sign in with the provider through
 * ObterexSdk.loginSocial and copy the uid and token from its JSON into that map. Results come back
 * through the protected on* methods. These check which windows the WindowManager holds to decide
 * who hears the outcome. State is shared across flows: a static delegate, a cached set of account
 * types and a job queue for deferred callbacks, plus per-instance retry and mismatch fields. Many
 * result paths call the delegate without a null check, so setDelegate has to run before the flows
 * are used.
 */
package com.obterex.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.dynamicproxy.ApiAnnotation;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LibStringUtil;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ResourceUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAccount extends BaseModule {
    private static final String LOG_TAG = ObterexAccount.class.getSimpleName();
    private static final String MODULE_TAG = "ACCOUNT";
    /**
     * Static, so one delegate serves the singleton; setDelegate replaces it, and every result path
     * reads whichever delegate is set when the result arrives.
     */
    private static Delegate delegate;
    /**
     * Cache filled by getAvailableAccountTypes on its first successful response; while it is
     * non-null, later calls return it without a request, and nothing shown here clears it.
     */
    private static Set<ObterexAccountType> availableAccountTypes;
    /**
     * Holds delegate callbacks that are deferred while the user center is in the window stack;
     * onBindAccountSuccess and onBindAccountError clear it before adding, and runJobsInQueue
     * drains it.
     */
    private static final JobQueue jobQueue = new JobQueue();

    /**
     * When true, onLoginSuccess posts showLoginWelcome on the main looper two seconds after a
     * non-Platform login.
     */
    private boolean enableWelcomeMessage = true;
    /**
     * Read only in onOpenSession, together with forceBindingAfterMillis, to decide whether a
     * successful session open goes to bind() instead of onLoginSuccess.
     */
    private boolean enableForceBinding = false;//由cp拉起是否是强制绑定
    /**
     * Set when onOpenSession starts a forced bind; the bind result handlers reset it and report
     * onLoginSuccess instead of a bind result, so the app still sees its login finish whether
     * binding worked or not.
     */
    private boolean forceBindingFlag;
    /**
     * Default is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. initialize overrides it from seconds,
     * e.g. 86400 seconds becomes 86,400,000 ms. The multiplication is done in long arithmetic
     * there, so large second values do not wrap at the int range.
     */
    private long forceBindingAfterMillis = 3 * 24 * 60 * 60 * 1000;//登陆超过该时间后，进行强制绑定
    /**
     * These user-center switches default to true, except enableFanpage; initialize overwrites each
     * one only when its key is present, and the getters near the end of the class expose them.
     */
    private boolean enableBindAccountInUserCenter = true;
    private boolean enableSwitchAccountInUserCenter = true;
    private boolean enableLogoutInUserCenter = true;
    private boolean enableSwitchToBoundAccount = true;
    private boolean enableChangePassword = true;
    private boolean enableFanpage = false;
    private boolean enableCheckSession = true;
    /**
     * Set only together with enableFanpage, when both keys are in the configuration; otherwise it
     * stays null.
     */
    private String fanpageUrl;
    /**
     * Remembered by login(type, parameters) before any check, so onOpenSession(false) can repeat
     * the same login; null there means the default login window is shown again.
     */
    private ObterexAccountType tempAccountType;

    /**
     * Social identity of a re-login that differs from the session's. It is kept here, not on the
     * session, until the user chooses in the mismatch window.
     */
    private String mismatchSnsId;
    /**
     * Only ID, token and name are kept; onAccountMismatchContinue therefore sends no email or
     * token secret for the mismatched identity.
     */
    private String mismatchSnsAccessToken;
    private String mismatchSnsName;
    /**
     * This is the caller's own map, not a copy; the non-social branch of login adds "method" and
     * "require_bound_info" to it, so a retry from onOpenSession resends those entries too.
     */
    private Map<String, String> tempParameters = null;
    /**
     * Static, unlike showEmail and showGuest, which are per-instance; all three are set only from
     * configuration keys in initialize.
     */
    public static boolean showLogo = true;
    public boolean showEmail = true;
    public boolean showGuest = true;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final ObterexAccount instance = new ObterexAccount();

    /**
     * Gets ObterexAccount singleton instance
     *
     * @return instance of ObterexAccount
     */
    public static ObterexAccount getInstance() {
        return instance;
    }

    /**
     * Applies one JSON configuration object. Each key that is present overrides its field, and an
     * absent key leaves the field as it was. The two keys kept in local storage are the exception:
     * they are wiped when absent. A value of the wrong type makes getBoolean, getString or getLong
     * throw JSONException out of this method. Keys read before that point stay applied, and
     * moduleInitialized stays unset.
     */
    @Override
    public void initialize(JSONObject jsonObject) throws Exception {

        if (jsonObject.has("passport_client_api_endpoint")) {
            String url = jsonObject.getString("passport_client_api_endpoint");
            // An empty endpoint string is ignored, so the previously set endpoint stays in effect.
            if (!TextUtils.isEmpty(url)) {
                RuntimeConstantsUtils.setPassportClientEndpoint(url);
            }
        }

        if (jsonObject.has("enable_welcome_msg")) {
            enableWelcomeMessage = jsonObject.getBoolean("enable_welcome_msg");
            LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "enable_welcome_msg:" + enableWelcomeMessage);
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "enable_welcome_msg not in ");
        }
        if (jsonObject.has("show_logo")) {
            showLogo = jsonObject.getBoolean("show_logo");
        }

        if (jsonObject.has("enable_force_binding_window")) {
            enableForceBinding = jsonObject.getBoolean("enable_force_binding_window");
            // Read only inside the force-binding block, so this key has no effect unless
            // enable_force_binding_window is also present; e.g. 3600 yields 3,600,000 ms.
            if (jsonObject.has("force_binding_after_seconds")) {
                forceBindingAfterMillis = jsonObject.getLong("force_binding_after_seconds") * 1000;
            }
        }

        if (jsonObject.has("enable_bind_account")) {
            enableBindAccountInUserCenter = jsonObject.getBoolean("enable_bind_account");
        }

        if (jsonObject.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = jsonObject.getBoolean("enable_switch_account");
        }

        if (jsonObject.has("enable_change_password")) {
            enableChangePassword = jsonObject.getBoolean("enable_change_password");
        }

        if (jsonObject.has("enable_logout")) {
            enableLogoutInUserCenter = jsonObject.getBoolean("enable_logout");
        }

        if (jsonObject.has("enable_switch_to_bound_account")) {
            enableSwitchToBoundAccount = jsonObject.getBoolean("enable_switch_to_bound_account");
        }

        // Both keys must be present; either one alone changes neither the flag nor the URL.
        if (jsonObject.has("enable_fanpage") && jsonObject.has("fanpage_url")) {
            enableFanpage = jsonObject.getBoolean("enable_fanpage");
            fanpageUrl = jsonObject.getString("fanpage_url");
        }

        if (jsonObject.has("enable_check_session")) {
            enableCheckSession = jsonObject.getBoolean("enable_check_session");
        }

        if (jsonObject.has("show_email")) {
            showEmail = jsonObject.getBoolean("show_email");
        }
        if (jsonObject.has("show_guest")) {
            showGuest = jsonObject.getBoolean("show_guest");
        }
        // The key text, including its space, is used exactly as written both for lookup and as the
        // storage key. It is saved through the current activity, and wiped when absent so a value
        // from an earlier configuration does not stay behind.
        if (jsonObject.has("centurygame_id_ alias")) {
            String aliases = jsonObject.getString("centurygame_id_ alias");
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "centurygame_id_ alias", aliases);
        } else {
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "centurygame_id_ alias");
        }
        if (jsonObject.has("custom_logo_enable")) {
            boolean enable = jsonObject.getBoolean("custom_logo_enable");
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "custom_logo_enable", enable);
        } else {
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "custom_logo_enable");
        }
        // Reached only when every key above parsed without an exception.
        moduleInitialized = true;
    }

    /**
     * Sets ObterexAccount delegate.
     *
     * @param delegate delegate instance for Account callback monitoring
     */
    @ApiAnnotation(clazz = "ObterexAccount")
    public void setDelegate(Delegate delegate) {
        // Writes the static field, so it also changes the receiver of results for requests already
        // in flight.
        ObterexAccount.delegate = delegate;
    }

    /**
     * Fetches the logged-in account's linked identities and rebuilds the SDK-wide social bind
     * list. With no logged-in user it does nothing, and no delegate callback fires even when
     * isCallback is true. isCallback chooses whether the delegate hears the outcome; the internal
     * refreshes after a login or a bind pass false.
     */
    public void bindSocialInfo(final boolean isCallback) {
        if (getInstance().isUserLoggedIn()) {
            Map<String, String> params = new HashMap<>();
            params.put("game_id", ContextUtils.getGameId());
            params.put("fpid", getInstance().getSession().getFpid());
            params.put("method", "get_account_info");
            RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "get_account_info", "bindSocialInfo:" + data.toString());
                    List<String> socials = new ArrayList<>();
                    try {
                        JSONArray array = data.getJSONArray("platform_ids");
                        // Each non-empty entry keeps only the text before its first colon; e.g.
                        // "abc:123" adds "abc", and an entry with no colon is added whole. Empty
                        // entries are skipped.
                        for (int i = 0; i < array.length(); i++) {
                            String id = array.optString(i);
                            if (!TextUtils.isEmpty(id)) {
                                String[] parts = id.split(":");
                                socials.add(parts[0]);
                            }
                        }
                        // An email counts as a bound identity only when it is non-empty and passes
                        // LibStringUtil.isEmail; it is added as the literal "email".
                        if (data.has("email")) {
                            String email = data.getString("email");
                            if (!TextUtils.isEmpty(email) && LibStringUtil.isEmail(email)) {
                                socials.add("email");
                            }
                        }
                        // Cleared before the optional set, so an empty result leaves an empty list
                        // rather than the previous one. A missing platform_ids array throws before
                        // this line, which keeps the old list.
                        ObterexSdk.getSocialBindList().clear();
                        if (socials.size() > 0) {
                            ObterexSdk.setSocialBindList(socials);
                        }
                        if (isCallback) {
                            delegate.onBindSocialInfo(true, socials);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (isCallback) {
                            delegate.onBindSocialInfo(false, null);
                        }
                    }

                }

                @Override
                public void onError(ObterexError error) {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "get_account_info", "bindSocialInfo onerror:" + error.toJsonString());
                    if (isCallback) {
                        delegate.onBindSocialInfo(false, null);
                    }

                }
            });
        }
    }


    /**
     * Display ObterexAccount login dialog (
     * either the default login window or quick login)
     */
    @ApiAnnotation(clazz = "ObterexAccount")
    public void login() {


        // This check calls the delegate without a null check, unlike the one in login(type,
        // parameters); the same check then runs again inside login(null, null).
        if (!ObterexSdk.isSdkInstalled()) {
            delegate.onLoginError(ObterexError.SdkNotInstall);
            return;
        }
        // A null type means: reopen an active session, or else show the main login window.
        login(null, null);
    }


    /**
     * Opens the email window directly, without the installation and logged-in checks that login
     * performs.
     */
    public void loginEmail() {
        WindowManager.getInstance().showEmailAccount();
    }


    /**
     * Login with the specific type of account
     *
     * @param accountType
     */
    @ApiAnnotation(clazz = "ObterexAccount")
    public void login(ObterexAccountType accountType) {
        login(accountType, null);
    }

    /**
     * Central login path. It records the type and parameters before any early return, so a failed
     * session open can repeat exactly this request. The checks run in this order: SDK installed,
     * user already logged in, Email without parameters, null type. After that the request is split
     * into social and non-social types.
     */
    public void login(ObterexAccountType accountType, Map<String, String> parameters) {
        this.tempAccountType = accountType;
        this.tempParameters = parameters;
        if (!ObterexSdk.isSdkInstalled()) {
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "[centurygame] sdk not install completely");
            if (delegate != null) {
                delegate.onLoginError(ObterexError.SdkNotInstall);
            }
            return;
        }
        if (isUserLoggedIn()) {
            // With an active session, no credentials are sent; the existing session is opened
            // again instead.
            ObterexSession.getInstance().open();
            return;
        }
        // Email with parameters falls through to the non-social branch, which sends them with the
        // method taken from the type's getApi.
        if (accountType == ObterexAccountType.Email) {
            if (parameters == null) {
                WindowManager.getInstance().showEmailAccount();
                return;
            }
        }
        if (accountType == null) {
            WindowManager.getInstance().showLogin();
            return;
        }
        // Social types sign in with the provider first; the lowercased social type names the
        // provider that ObterexSdk.loginSocial uses.
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            ObterexSdk.loginSocial(accountType.getSocialType().toLowerCase(), new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Social Login Success");
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", accountType.getApi());
                        params.put("social_type", accountType.getSocialPlatform());
                        // Formed as "platform:uid", e.g. platform "abc" and uid "42" give
                        // "abc:42", the same form bindSocialInfo later splits at the colon.
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), data.getString("uid")));
                        // getString throws when uid or access_token is missing, which lands in the
                        // catch and reports ErrorUnspecific; secret, email and name are optional
                        // and added only when present.
                        params.put("access_token", data.getString("access_token"));
                        if (data.has("access_token_secret")) {
                            params.put("access_token_secret", data.getString("access_token_secret"));
                        }
                        if (data.has("email")) {
                            params.put("platform_email", data.getString("email"));
                        }
                        params.put("os", "android");
                        if (data.has("name")) {
                            params.put("platform_name", data.getString("name"));
                        }
                        // Every login and social-bind request built in this class carries this
                        // flag; register and the non-social bind branch do not.
                        params.put("require_bound_info", "true");
                        getSession().authenticate(accountType, params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG,
                                "Social Login error ： " + e.getMessage());
                        // onLoginError shows the error in the main login window when it is in the
                        // stack, otherwise passes it to the delegate.
                        onLoginError(ObterexError.ErrorUnspecific);
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG,
                            "Social Login error ： " + error.toJsonString());
                    onLoginError(error);

                }
            });
        } else {
            // The caller's map is reused and mutated here; any "method" the caller put in it is
            // overwritten by the type's API name.
            if (parameters == null) {
                parameters = new HashMap<>();
            }
            parameters.put("method", accountType.getApi());
            parameters.put("require_bound_info", "true");
            getSession().authenticate(accountType, parameters);
        }
    }


    /**
     * Register an account with email and password
     *
     * @param email email address
     * @param password password
     */
    public void register(String email, String password) {
        // Refuses silently when a user is logged in: only a log line, no delegate callback.
        if (isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User has already logged in, try to logout first.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("method", "signup");
        params.put("email", email);
        params.put("password", password);
        getSession().authenticate(ObterexAccountType.Email, params);
    }


    /**
     * Stores a fresh "guid" and then starts an Express login. The guid is the md5 of the Android
     * ID joined with the current time in milliseconds; e.g. ID "a1" at time 1000 hashes "a11000".
     * The timestamp makes every call produce a new value on the same device. The guid is
     * overwritten even when a user is already logged in, in which case login only reopens the
     * session.
     */
    public void createNewExpressAccount() {
        Activity activity = ContextUtils.getCurrentActivity();
        String androidId = DeviceUtils.getAndroidId(activity);
        long timestamp = System.currentTimeMillis();
        String key = androidId + timestamp;
        String guid = DeviceUtils.md5(key);
        LocalStorageUtils.save(activity, "guid", guid);
        login(ObterexAccountType.Express);
    }

    /**
     * Logout current logged-in account
     */
    @ApiAnnotation(clazz = "ObterexAccount")
    public void logout() {
        // Without a logged-in user only a warning is logged, and onLogout is not called.
        if (!isUserLoggedIn()) {
            Log.w(LOG_TAG, "User not logged in.");
            return;
        }

        ObterexSession session = getSession();
        ObterexAccountType sessionAccountType = session.getAccountType();

        // A social session also signs out of its provider, through the SDK's named-API call with a
        // Bundle carrying the social type, before the session itself logs out.
        if (sessionAccountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle params = new Bundle();
            params.putString("social_type", sessionAccountType.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, params);
        }
        session.logout();
    }

    /**
     * Bind account to cas
     */
    @ApiAnnotation(clazz = "ObterexAccount")
    public void bind() {
        // With no type, bind(type, parameters) shows the bind window once a user is logged in.
        bind(null, null);
    }

    @ApiAnnotation(clazz = "ObterexAccount")
    public void bind(ObterexAccountType accountType) {
        bind(accountType, null);
    }

    /**
     * Bind account to cas.
     *
     * @param parameters parameters must match type
     */
    @ApiAnnotation(clazz = "ObterexAccount")
    public void bind(ObterexAccountType accountType, final Map<String, String> parameters) {
        // Binding links a new identity to the logged-in account, so it needs an active session;
        // otherwise it only logs and no callback fires.
        if (!isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User is not logged in.");
            return;
        }
        if (accountType == null) {
            WindowManager.getInstance().showBind();
            return;
        }
        // Express cannot be a bind target; the error goes through onBindAccountError so a pending
        // forced bind still ends in onLoginSuccess.
        if (accountType.equals(ObterexAccountType.Express)) {
            onBindAccountError(ObterexError.ErrorUnspecific);
        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            ObterexSdk.loginSocial(accountType.getSocialType().toLowerCase(), new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Social Login Success");
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", accountType.getApi());
                        // The current session's fpid is what makes this a bind rather than a
                        // login: the same social request without fpid is the login form that
                        // tryBindElseLogin falls back to.
                        params.put("fpid", getSession().getFpid());
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), data.getString("uid")));
                        params.put("access_token", data.getString("access_token"));
                        if (data.has("access_token_secret")) {
                            params.put("access_token_secret", data.getString("access_token_secret"));
                        }
                        if (data.has("email")) {
                            params.put("platform_email", data.getString("email"));
                        }
                        params.put("os", "android");
                        if (data.has("name")) {
                            params.put("platform_name", data.getString("name"));
                        }
                        params.put("require_bound_info", "true");
                        getSession().authenticate(accountType, params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onBindAccountError(ObterexError.FailedToBindWithSocialID);
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    // Any provider error is replaced by FailedToBindWithSocialID, so the
                    // provider's own error does not reach the app.
                    onBindAccountError(ObterexError.FailedToBindWithSocialID);
                }
            });
        } else {
            // For non-social types the caller's map is reused and its "method" is forced to
            // "signup", with the session's fpid added.
            Map<String, String> params = parameters;
            if (params == null) {
                params = new HashMap<>();
            }
            params.put("method", "signup");
            params.put("fpid", getSession().getFpid());
            getSession().authenticate(accountType, params);
        }
    }


    /**
     * Easy way to auto-bind/login with social account.
     * Try to bind with social platform ID first and
     * automatically login if not found account associated with this ID.
     *
     * @param accountType Social account type only.
     */
    @ApiAnnotation(clazz = "ObterexAccount")
    public void tryBindElseLogin(final ObterexAccountType accountType) {
        // Express sessions and logged-out users get no callback, only a log line; types that are
        // not Social also fall through with nothing done.
        if (!isUserLoggedIn() || accountType.equals(ObterexAccountType.Express)) {
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "User is not logged in or wrong account type.");
            return;
        }

        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            if (accountType.getSocialType().equals(getSession().getAccountType().getSocialType())) {
                //If the session account type and the switch to type is the same, logout first
                //and login following later

                Bundle params = new Bundle();
                params.putString("social_type", accountType.getSocialType());

                ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, params);
            }
            ObterexSdk.loginSocial(accountType.getSocialType().toLowerCase(), new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Social Login Success");
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", accountType.getApi());
                        params.put("fpid", getSession().getFpid());
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), data.getString("uid")));
                        params.put("access_token", data.getString("access_token"));
                        if (data.has("access_token_secret")) {
                            params.put("access_token_secret", data.getString("access_token_secret"));
                        }
                        if (data.has("email")) {
                            params.put("platform_email", data.getString("email"));
                        }
                        params.put("os", "android");
                        if (data.has("name")) {
                            params.put("platform_name", data.getString("name"));
                        }
                        params.put("require_bound_info", "true");
                        // Uses the authenticate overload that takes a tryBind callback and a
                        // boolean. It passes false here and true in tryLogin, and the two calls
                        // also differ in whether params carry fpid.
                        getSession().authenticate(accountType, params, new tryBind() {
                            @Override
                            public void tryBindSuccess(ObterexSession session) {
                                delegate.onBindOrLoginSuccess(true, session);
                            }

                            @Override
                            public void tryBindError(ObterexError error) {
                                //try login
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "suiyi123 tryBindError");
                                // Removing fpid turns the same request, already signed by the
                                // provider, into a login for that social ID; the map is reused
                                // rather than rebuilt.
                                params.remove("fpid");
                                tryLogin(accountType, params);
                            }
                        }, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "1124 suiyi123 JSONException");
                        // A Platform-group session reports a plain login success here instead of
                        // an error. onLoginSuccess routes Platform sessions into this method with
                        // Google, so a failed Google sign-in still completes the app's login.
                        if (getSession().getAccountType().getGroup().equals(ObterexAccountType.Platform.getGroup())) {
                            delegate.onLoginSuccess(getSession());
                        } else {
                            delegate.onBindOrLoginError(ObterexError.FailedToBindWithSocialID);
                        }
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, getSession().getAccountType() + "1124 suiyi123 onError:" + error.toJsonString());
                    if (getSession().getAccountType().getGroup().equals(ObterexAccountType.Platform.getGroup())) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, getSession().getAccountType() + " in");
                        delegate.onLoginSuccess(getSession());
                    } else {
                        delegate.onBindOrLoginError(ObterexError.FailedToBindWithSocialID);
                    }
                }
            });
        }
    }

    /**
     * Second half of tryBindElseLogin. On success it records the login event, refreshes the bind
     * list without a callback and reports bindingSuccess false. On failure a Platform session is
     * again reported as onLoginSuccess with the existing session, and any other session gets the
     * error.
     */
    private void tryLogin(final ObterexAccountType accountType, Map<String, String> params) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "tryLogin");
        getSession().authenticate(accountType, params, new tryBind() {
            @Override
            public void tryBindSuccess(ObterexSession session) {
                ObterexSdk.logUserLogin(session.getFpid());
                bindSocialInfo(false);
                delegate.onBindOrLoginSuccess(false, session);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "tryLogin tryBindSuccess:" + session.toJsonString());

            }

            @Override
            public void tryBindError(ObterexError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "tryLogin tryBindError");
                if (getSession().getAccountType().getGroup().equals(ObterexAccountType.Group.Platform)) {
                    delegate.onLoginSuccess(getSession());
                } else {
                    delegate.onBindOrLoginError(error);
                }
            }
        }, true);
    }

    @ApiAnnotation(clazz = "ObterexAccount")
    @Deprecated
    public void changePassword(final String oldPassword, final String newPassword) {
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("game_key", ContextUtils.getGameKey());
        params.put("method", "change_password");
        params.put("fpid", ObterexSession.getInstance().getFpid());
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject responseAsJSON) {
                try {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "changePassword success = " + responseAsJSON.toString());
                    String fpid = responseAsJSON.getString("fpid");
                    onChangePasswordPending(fpid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onChangePasswordError(ObterexError.FailedChangePassword);
                }
            }

            @Override
            public void onError(ObterexError error) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "changePassword error = " + error.toString());
                onChangePasswordError(error);
            }
        });
    }

    @ApiAnnotation(clazz = "ObterexAccount")
    public void resetPassword(final String email) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "reset_password");
        params.put("email", email);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject responseAsJSON) {
                try {
                    String fpid = responseAsJSON.getString("fpid");
                    onResetPasswordPending(fpid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onResetPasswordError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onResetPasswordError(error);
            }
        });
    }

    @ApiAnnotation(clazz = "ObterexAccount")
    public void showUserCenter() {
        // Silent without a logged-in user: only a log line, no delegate callback.
        if (!isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User is not logged in.");
            return;
        }

        WindowManager.getInstance().showUserCenter();
    }

    @Deprecated
    public void getAvailableAccountTypes(final OnGetAccountTypesListener listener) {
        if (availableAccountTypes != null) {
            listener.onSuccess(availableAccountTypes);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("method", "retrieve_signin_methods");
            params.put("game_id", ContextUtils.getGameId());
            RequestHelper.request(params, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject responseAsJSON) {
                    try {
                        // getJSONArray throws JSONException for a missing or non-array
                        // "signin_methods", which reaches the catch and reports
                        // FailedToParseAccountResponse.
                        JSONArray responseAsJSONArray = responseAsJSON.getJSONArray("signin_methods");
                        if (responseAsJSONArray == null) {
                            listener.onError(ObterexError.FailedToParseAccountResponse);
                            return;
                        }
                        // The cache is assigned before it is filled, so if parsing stops at a bad
                        // entry, later calls get the entries added up to that point.
                        availableAccountTypes = new HashSet<>();
                        for (int i = 0; i < responseAsJSONArray.length(); i++) {
                            // Names are lowercased before lookup; an unknown name is skipped with
                            // a warning instead of failing the whole list.
                            String accountTypeName = responseAsJSONArray.getString(i).toLowerCase();
                            ObterexAccountType accountType = ObterexAccountType.fromString(accountTypeName);
                            if (accountType == null) {
                                Log.w(LOG_TAG, "Unrecognized account type: " + accountTypeName);
                                continue;
                            }

                            if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                                // A social type is offered only when its social module helper is
                                // enabled, checked with the lowercased enum name.
                                if (ObterexSdk.isModuleHelperEnabled("social", accountType.name().toLowerCase())) {
                                    availableAccountTypes.add(accountType);
                                } else {
                                    Log.w(LOG_TAG, String.format("Social module %s not enabled.", accountType.name()));
                                }
                            } else {
                                availableAccountTypes.add(accountType);
                            }
                        }
                        listener.onSuccess(availableAccountTypes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(ObterexError.FailedToParseAccountResponse);
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    listener.onError(error);
                }
            });
        }
    }

    /**
     * Checks if there is a logged-in user
     *
     * @return true if there is a logged in user
     */
    public boolean isUserLoggedIn() {
        // Gate used by most flows here: login, register, logout, bind, tryBindElseLogin,
        // showUserCenter and bindSocialInfo all branch on it.
        return getSession().isActive();
    }

    /**
     * Gets the session object
     *
     * @return session object
     */
    public ObterexSession getSession() {
        return ObterexSession.getInstance();
    }

    protected void needSocialReLogin() {
        WindowManager.getInstance().showSwitchToBoundAccount();
    }

    /**
     * Signs in again with the provider of the session's current account type and compares the
     * result with the social ID stored in the session. Any failure, including a missing uid or
     * token, goes to onOpenSession(false), which starts a login again with the remembered type and
     * parameters.
     */
    public void socialReLogin() {
        final ObterexAccountType accountType = getSession().getAccountType();

        ObterexSdk.loginSocial(accountType.getSocialType().toLowerCase(), new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    ObterexSession session = getSession();
                    // Built in the same "platform:uid" form as at login, e.g. "abc:42", so it can
                    // be compared directly with getSnsId.
                    String snsId = String.format("%s:%s", accountType.getSocialPlatform(), data.getString("uid"));
                    String snsAccessToken = data.getString("access_token");
                    String snsEmail = data.has("email") ? data.getString("email") : null;
                    String snsName = data.has("name") ? data.getString("name") : null;
                    // The stored social ID must match the one just signed in. On a match, the
                    // session is reauthenticated with the new token. On a mismatch, the new
                    // identity is kept aside and the mismatch window is shown.
                    // onAccountMismatchContinue or onAccountMismatchCancel then takes over.
                    if (snsId.equals(getSession().getSnsId())) {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", accountType.getApi());
                        params.put("platform_id", snsId);
                        params.put("access_token", snsAccessToken);
                        if (data.has("access_token_secret")) {
                            params.put("access_token_secret", data.getString("access_token_secret"));
                        }
                        params.put("os", "android");
                        if (snsEmail != null) {
                            params.put("platform_email", snsEmail);
                        }
                        if (snsName != null) {
                            params.put("platform_name", snsName);
                        }
                        params.put("require_bound_info", "true");
                        session.authenticate(accountType, params);
                    } else {
                        mismatchSnsId = snsId;
                        mismatchSnsAccessToken = snsAccessToken;
                        mismatchSnsName = snsName;
                        WindowManager.getInstance().showAccountMismatch();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onOpenSession(false);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onOpenSession(false);
            }
        });
    }

    /**
     * Downgrades the session to Express, saves it and then treats it as a normal login, so the
     * welcome message, bind-list refresh and delegate callback all follow.
     */
    public void onSwitchToSocialLoginCancel() {
        ObterexSession session = getSession();
        session.setAccountType(ObterexAccountType.Express);
        session.save();
        onLoginSuccess(session);
    }

    public void onAccountMismatchCancel() {
        // Starts the provider sign-in over; the stored mismatch fields are not cleared, only
        // overwritten if another mismatch occurs.
        socialReLogin();
    }

    /**
     * Authenticates with the social identity kept by socialReLogin on a mismatch, not with the
     * one the session was opened with.
     */
    public void onAccountMismatchContinue() {
        ObterexSession session = getSession();
        // Uses the session's current type, the same one socialReLogin signed in with. This must
        // follow a mismatch in socialReLogin, because before that the three mismatch fields are
        // null.
        ObterexAccountType accountType = session.getAccountType();
        Map<String, String> params = new HashMap<>();
        params.put("method", accountType.getApi());
        params.put("platform_id", mismatchSnsId);
        params.put("access_token", mismatchSnsAccessToken);
        if (mismatchSnsName != null) {
            params.put("platform_name", mismatchSnsName);
        }
        params.put("require_bound_info", "true");

        session.authenticate(accountType, params);
    }

    /**
     * Decides what follows a session open. On success it checks how long ago the first login was:
     * e.g. 4 days is 345,600,000 ms, which exceeds the 259,200,000 ms default and forces a bind
     * when enabled. Exactly equal does not, since the test is strict. On failure it repeats the
     * last login request, or the default login when none was recorded.
     */
    protected void onOpenSession(boolean isSuccess) {
        if (isSuccess) {
            long millisSinceFirstLogin = System.currentTimeMillis() - getSession().getFirstLoginMillis();
            if (enableForceBinding && (millisSinceFirstLogin > forceBindingAfterMillis)) {
                forceBindingFlag = true;
                // bind() with no type shows the bind window; forceBindingFlag makes its result
                // report as a login success.
                bind();
            } else {
                onLoginSuccess(getSession());
            }
            return;
        }

        // Session open failed.
        if (tempAccountType == null) {
            // This path goes through login(), whose installation check calls the delegate without
            // a null check.
            login();
        } else {
            login(tempAccountType, tempParameters);
        }
    }

    protected void onLoginSuccess(ObterexSession session) {
        // Stores the fpid as the most recent user ID before any callback runs.
        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID",
                session.getFpid());

        // Only notifies the window stack when it holds windows, so a login started from code
        // without any window does not touch it.
        if (WindowManager.getInstance().getStackSize() != 0) {
            WindowManager.getInstance().onLoginSuccess();
        }
        ObterexSdk.logUserLogin(session.getFpid());
        // Platform-group sessions do not report directly: they go through tryBindElseLogin with
        // Google. The app then hears onBindOrLoginSuccess, onBindOrLoginError or onLoginSuccess
        // from there, and this path shows no welcome message.
        if (session.getAccountType().getGroup().equals(ObterexAccountType.Group.Platform)) {
            tryBindElseLogin(ObterexAccountType.Google);
        } else {
            delegate.onLoginSuccess(session);
            bindSocialInfo(false);

            if (enableWelcomeMessage) {
                // Posted to the main looper because showLoginWelcome builds views; the 2000 ms
                // delay comes before the popup, which then dismisses itself 3000 ms after it is
                // created.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoginWelcome();
                    }
                }, 2000);
            }
        }
    }

    protected void onLoginError(ObterexError error) {
        // While the main login window is in the stack, the error goes there so the user can retry,
        // and the delegate is not told.
        if (WindowManager.getInstance().isMainLoginInStack()) {
            WindowManager.getInstance().onLoginError(error);
        } else {
            delegate.onLoginError(error);
        }
    }

    protected void onBindAccountSuccess(final ObterexSession session) {
        bindSocialInfo(false);
        // Outside the user center the delegate hears at once, and a forced bind is reported as
        // login success. Inside it, the delegate call is queued and runs only when runJobsInQueue
        // is called. clear() before add keeps only the latest result.
        if (!WindowManager.getInstance().isUserCenterInStack()) {
            if (forceBindingFlag) {
                forceBindingFlag = false;
                delegate.onLoginSuccess(session);
                return;
            } else {
                delegate.onBindAccountSuccess(session);
            }
        } else {
            jobQueue.clear();
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountSuccess(session);
                }
            });
            WindowManager.getInstance().onBindAccountSuccess();
        }
    }

    protected void onBindAccountError(final ObterexError error) {
        // Same routing as onBindAccountSuccess. A forced bind that fails still ends in
        // onLoginSuccess with the current session, so a failed bind does not block login.
        if (!WindowManager.getInstance().isUserCenterInStack()) {
            if (forceBindingFlag) {
                forceBindingFlag = false;
                delegate.onLoginSuccess(this.getSession());
                return;
            } else {
                delegate.onBindAccountError(error);
            }
        } else {
            jobQueue.clear();
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountError(error);
                }
            });
            WindowManager.getInstance().onBindAccountError(error);
        }
    }

    protected void onChangePasswordPending(String fpid) {
        // The change-password outcome is only passed to its window; with that window absent it is
        // dropped.
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordPending(fpid);
        }
    }

    protected void onChangePasswordError(ObterexError error) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordError(error);
        }
    }

    protected void onResetPasswordPending(String fpid) {
        // Reset results go to the window when it is in the stack, otherwise to the delegate, so
        // exactly one of them hears each outcome.
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordPending(fpid);
        } else {
            delegate.onResetPasswordPending(fpid);
        }
    }

    protected void onResetPasswordError(ObterexError error) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordError(error);
        } else {
            delegate.onResetPasswordError(error);
        }
    }

    protected void onLogout() {
        // The user-center window is updated first, then the logout event is recorded and the
        // delegate is told.
        if (WindowManager.getInstance().isUserCenterInStack()) {
            WindowManager.getInstance().onLogout();
        }
        ObterexSdk.logUserLogout();
        delegate.onLogout();
    }

    public void onCloseUserCenter() {
        delegate.onCloseUserCenter();
    }

    public void backOnmainLoginUI() {
        // Unlike most result paths, this one checks for a missing delegate before reporting the
        // LoginCannel error.
        if (delegate != null) {
            delegate.onLoginError(ObterexError.LoginCannel);
        }
    }

    /**
     * Shows a short popup at the top of the current activity, naming the logged-in account. It
     * returns quietly when there is no activity or window, or when the session is not opened or
     * has no account type.
     */
    private void showLoginWelcome() {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            Log.w(LOG_TAG, "Could not get current active window.");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        final View popupView = inflater.inflate(ResourceUtils.getLayoutId(activity,
                "fp__account_login_welcome"), null);
        // The template's "{}" placeholder is replaced below with an identity chosen by the account
        // group.
        String welcomeMessage = ResourceUtils.getString(activity, "fp__account_login_welcome");
        ObterexSession session = getSession();

        if (session.isOpened()) {
            if (session.getAccountType() != null) {
                switch (session.getAccountType().getGroup()) {
                    case Express:
                        // Express shows the fpid. replaceAll treats the escaped braces as a
                        // pattern and the replacement as a template in which "$" and "\" are
                        // special; the plain replace calls take both strings literally. Both forms
                        // replace every "{}".
                        welcomeMessage = welcomeMessage.replaceAll("\\{\\}", session.getFpid());
                        break;

                    case Email:
                        welcomeMessage = welcomeMessage.replace("{}", session.getEmail());
                        break;

                    // A social account without a name falls back to the fpid; with one, e.g. name
                    // "Player1" and type Google, the text becomes "Player1 (Google)".
                    case Social:
                        if (session.getSnsName() == null) {
                            welcomeMessage = welcomeMessage.replaceAll("\\{\\}", session.getFpid());
                        } else {
                            welcomeMessage = welcomeMessage.replace("{}",
                                    session.getSnsName() + " (" + session.getAccountType().name() + ")");
                        }
                        break;

                    // Other groups log an error and keep the template text with its placeholder,
                    // and the popup is still shown.
                    default:
                        LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG,
                                "Error in showLoginWelcome(): Unknown login type.");
                        break;
                }

                final TextView welcomeMessageTextView = (TextView) popupView.findViewById(ResourceUtils.getId
                        (activity, "fp__account_login_welcome_msg"));
                if (welcomeMessage != null) {
                    welcomeMessageTextView.setText(welcomeMessage);
                    // Full width and a fixed 200-pixel height; clipping is turned off so the popup
                    // is not kept inside the screen bounds.
                    final PopupWindow welcomePopup = new PopupWindow(popupView);
                    welcomePopup.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
                    welcomePopup.setHeight(200);
                    welcomePopup.setClippingEnabled(false);
                    welcomePopup.setAnimationStyle(ResourceUtils.getStyleId(activity,
                            "fp__account_login_welcome_popup_slide"));
                    // A Handler built without a looper uses the current thread's; this runs inside
                    // the main-looper task posted by onLoginSuccess, so the dismissal also runs on
                    // the main thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (welcomePopup != null && welcomePopup.isShowing()) {
                                welcomePopup.dismiss();
                            }
                        }
                    }, 3000);
                    // The visible frame's top edge, below the status bar when one is shown,
                    // becomes the y offset so the popup sits just under it.
                    Rect rect = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    // A finishing activity gets no popup; the dismissal posted above then finds it
                    // not showing and does nothing.
                    if (activity.isFinishing()) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "show welcome error，activity is finishing.");
                        return;
                    }
                    welcomePopup.showAtLocation(activity.getWindow().getDecorView().findViewById
                            (android.R.id.content), Gravity.TOP, 0, rect.top);
                }
            }
        }
    }

    /**
     * Read-only views of flags set in initialize; each returns its default until a configuration
     * key overrides it.
     */
    public boolean isEnableBindAccountInUserCenter() {
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter() {
        return enableSwitchAccountInUserCenter;
    }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }

    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage() {
        return enableFanpage;
    }

    public String getFanpageUrl() {
        return fanpageUrl;
    }

    public boolean isEnableSwitchToBoundAccount() {
        return enableSwitchToBoundAccount;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    /**
     * Lifecycle events of the module are only forwarded to WindowManager; no account state changes
     * here.
     */
    @Override
    public void onPause() {
        WindowManager.getInstance().onPause();
    }

    @Override
    public void onResume() {
        WindowManager.getInstance().onResume();
    }

    /**
     * Runs each queued job on the caller's thread until poll returns null. Because the bind
     * handlers clear the queue before adding, the code here leaves at most one job in it.
     */
    public void runJobsInQueue() {
        JobQueue.Job job;
        while ((job = jobQueue.poll()) != null) {
            job.run();
        }
    }

    /**
     * Account delegate interface
     */
    public interface Delegate {
        /**
         * A callback when close userCenter ui.
         */
        void onCloseUserCenter();

        /**
         * A callback when login succeeds
         *
         * @param session ObterexSession of logged-in account
         */
        void onLoginSuccess(ObterexSession session);

        /**
         * A callback when login is failed
         *
         * @param error
         */
        void onLoginError(ObterexError error);

        /**
         * A callback when logout
         */
        void onLogout();

        /**
         * A callback when account binds successfully.
         *
         * @param session
         */
        void onBindAccountSuccess(ObterexSession session);

        /**
         * A callback when account binding is failed
         *
         * @param error
         */
        void onBindAccountError(ObterexError error);

        /**
         * Callback when tryBindElseLogin succeeds, either by binding or,
         * after a failed binding, by logging in automatically.
         *
         * @param bindingSuccess true if the binding succeeded, false if it fell back to login
         * @param session
         */
        void onBindOrLoginSuccess(boolean bindingSuccess, ObterexSession session);

        /**
         * Callback when binding/login is failed,
         * can be used only with tryBindElseLogin.
         *
         * @param error
         */
        void onBindOrLoginError(ObterexError error);

        /**
         * Callback when password is reset successfully.
         *
         * @param fpid
         */
        void onResetPasswordPending(String fpid);

        /**
         * Callback when password is failed to reset.
         *
         * @param error
         */
        void onResetPasswordError(ObterexError error);

        /**
         * Called only by bindSocialInfo when isCallback is true. The list holds platform prefixes
         * plus "email" when one is bound, and is null on failure.
         */
        void onBindSocialInfo(boolean success, List<String> socials);
    }

    /**
     * Used only by getAvailableAccountTypes; onSuccess may arrive synchronously from the cache or
     * later from the request.
     */
    public interface OnGetAccountTypesListener {
        /**
         * Callback when account types are available.
         *
         * @param accountTypes
         */
        void onSuccess(Set<ObterexAccountType> accountTypes);

        /**
         * Callback when account types are not available.
         *
         * @param error
         */
        void onError(ObterexError error);
    }

    /**
     * Passed to session.authenticate by tryBindElseLogin and tryLogin to receive the outcome of
     * that one authentication, in place of the usual on* routing.
     */
    protected interface tryBind {
        void tryBindSuccess(ObterexSession session);

        void tryBindError(ObterexError error);
    }
}
