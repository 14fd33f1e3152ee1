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
import com.obterex.sdk.account.ObterexAccountType.Group;
import com.obterex.sdk.account.RequestHelper.OnRequestListener;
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

/**
 * ObterexAccount implements a number of flows for users to log in/out and modify
 * their accounts.
 * 
 */
public class ObterexAccount extends BaseModule
{
	private static final String LOG_TAG = ObterexAccount.class.getSimpleName();

	private static final String MODULE_TAG = "ACCOUNT";

	/**
	 * There is one eager instance. The delegate, the account type cache and the job queue are
	 * static and shared by it.
	 */
	private static final ObterexAccount instance = new ObterexAccount();

	/**
	 * The delegate must be set before any flow that reports results. Most calls to it here are not
	 * null-checked.
	 */
	private static Delegate delegate;

	private static Set<ObterexAccountType> availableAccountTypes;

	// /////////////// Configuration values //////////////// //

	/**
	 * Set this to true to show "welcome" message when login succeeds.
	 */
	private boolean enableWelcomeMessage = true;

	/**
	 * Set this to true to force binding for user
	 */
	private boolean enableForceBinding = false;

	/**
	 * Set this to false to remove obterex logo in account UI
	 */
	public static boolean showLogo = true;

	/**
	 * Force user to bind account after this time period
	 */
	private long forceBindingAfterMillis = 259200000L; // 3 days by default

	/**
	 * Set this to false to disable BIND button in User Center
	 */
	private boolean enableBindAccountInUserCenter = true;

	/**
	 * Set this to false to disable SWITCH button in User Center
	 */
	private boolean enableSwitchAccountInUserCenter = true;

	/**
	 * Set this to false to disable LOGOUT button in User Center
	 */
	private boolean enableLogoutInUserCenter = true;

	private boolean enableSwitchToBoundAccount = true;

	/**
	 * Set this to false to disable CHANGE PASSWORD button in User Center
	 */
	private boolean enableChangePassword = true;

	private boolean enableFanpage = false;

	private String fanpageUrl;

	private boolean enableCheckSession = true;

	public boolean showEmail = true;
	public boolean showGuest = true;

	// ///////////////////////////////////

	/**
	 * Set while a forced binding is in progress; its result is reported as a
	 * login success.
	 */
	private boolean forceBindingFlag;

	private static final JobQueue jobQueue = new JobQueue();

	/**
	 * Account type of the last login call. It is used again when opening the
	 * session fails and the login flow has to be restarted.
	 */
	private ObterexAccountType tempAccountType;

	/**
	 * Social identity of a re-login that differs from the session's. It is kept here, not on the
	 * session, until the user chooses in the mismatch window.
	 */
	private String mismatchSnsId;
	private String mismatchSnsAccessToken;
	private String mismatchSnsName;

	public static ObterexAccount getInstance() {
		return instance;
	}

	public void initialize(JSONObject config) throws Exception
	{
		// Read config values
		String passporturl = null;
		// An empty endpoint is read but not applied, so the previous endpoint stays in effect.
		if(config.has("passport_client_api_endpoint")) {
			passporturl = config.getString("passport_client_api_endpoint");
			if(!TextUtils.isEmpty(passporturl)) {
				RuntimeConstantsUtils.setPassportClientEndpoint(passporturl);
			}
		}

		if (config.has("enable_welcome_msg")) {
			enableWelcomeMessage = config.getBoolean("enable_welcome_msg");
			LogUtil.terminal(LogUtil.LogType.d,null,"suiyi","enable_welcome_msg:"+enableWelcomeMessage);
		}else {
			LogUtil.terminal(LogUtil.LogType.d,null,"suiyi","enable_welcome_msg not in ");
		}

		if (config.has("show_logo")) {
			showLogo = config.getBoolean("show_logo");
		}

		if (config.has("enable_force_binding_window")) {
			enableForceBinding = config.getBoolean("enable_force_binding_window");
			if (config.has("force_binding_after_seconds")) {
				// The config value is in seconds and is stored in milliseconds, so 86400 becomes
				// 86,400,000 ms (one day). The default of 259,200,000 ms is 259,200 seconds (three
				// days). This key is only read when enable_force_binding_window is present.
				forceBindingAfterMillis = config.getLong("force_binding_after_seconds") * 1000;
			}
		}

		if (config.has("enable_bind_account")) {
			enableBindAccountInUserCenter = config.getBoolean("enable_bind_account");
		}
		if (config.has("enable_switch_account")) {
			enableSwitchAccountInUserCenter = config.getBoolean("enable_switch_account");
		}
		if (config.has("enable_change_password")) {
			enableChangePassword = config.getBoolean("enable_change_password");
		}
		if (config.has("enable_logout")) {
			enableLogoutInUserCenter = config.getBoolean("enable_logout");
		}

		if (config.has("enable_switch_to_bound_account")) {
			enableSwitchToBoundAccount = config.getBoolean("enable_switch_to_bound_account");
		}

		// The fanpage settings apply only when both keys are present. Either key alone is ignored.
		if(config.has("enable_fanpage") && config.has("fanpage_url")){
			enableFanpage = config.getBoolean("enable_fanpage");
			fanpageUrl = config.getString("fanpage_url");
		}

		if(config.has("enable_check_session")){
			enableCheckSession = config.getBoolean("enable_check_session");
		}

		if(config.has("show_email")){
			showEmail = config.getBoolean("show_email");
		}
		if(config.has("show_guest")){
			showGuest = config.getBoolean("show_guest");
		}

		// When the key is missing, a value stored by an earlier initialization is wiped, so local
		// storage always matches the latest config.
		if(config.has("centurygame_id_ alias")){
			String alias = config.getString("centurygame_id_ alias");
			LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "centurygame_id_ alias", alias);
		}else{
			LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "centurygame_id_ alias");
		}
		if(config.has("custom_logo_enable")){
			boolean customLogoEnable = config.getBoolean("custom_logo_enable");
			LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "custom_logo_enable", customLogoEnable);
		}else{
			LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "custom_logo_enable");
		}

		// This is set only after every present key was read without a JSONException. A key with a
		// wrong type aborts initialization and leaves the module uninitialized.
		moduleInitialized = true;
	}

	/**
	 * Sets a delegate object for login/logout events.
	 * 
	 * @param delegate
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void setDelegate(Delegate delegate) {
		ObterexAccount.delegate = delegate;
	}

	/**
	 * 绑定社交账号信息
	 * 登录时激活和绑定之后调用
	 */
	public void bindSocialInfo(final boolean isCallback)
	{
		//未登录情况下不能绑定
		if(!getInstance().isUserLoggedIn()){
			return;
		}

		HashMap<String,String> params = new HashMap<>();
		params.put("game_id",ContextUtils.getGameId());
		params.put("fpid",getInstance().getSession().getFpid());
		params.put("method","get_account_info");

		RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
			@Override
			public void onSuccess(JSONObject data) {

				LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "get_account_info" , "bindSocialInfo:"+data.toString());
				List<String> platformIds = new ArrayList<String>();
				try {
					JSONArray ja = data.getJSONArray("platform_ids");

					//element[0] is social type -- element[1] is social uid
					for (int i = 0; i < ja.length(); i++) {
						String id = ja.optString(i);
						if(!TextUtils.isEmpty(id)){
							// Entries have the form type:uid and only the type part is kept. An
							// entry with no colon is kept whole. Empty entries are skipped.
							String[] parts = id.split(":");
							platformIds.add(parts[0]);
						}
					}
					// Email counts as a bound platform only when the field is present, non-empty
					// and passes the email format check.
					if(data.has("email")){
						String email = data.getString("email");
						if(!TextUtils.isEmpty(email) && LibStringUtil.isEmail(email)){
							platformIds.add("email");
						}
					}

					// The shared list is cleared even when the response has no ids, so an empty
					// result leaves it empty. setSocialBindList is only called with at least one
					// entry.
					ObterexSdk.getSocialBindList().clear();
					if(platformIds.size()>0)
					{
						ObterexSdk.setSocialBindList(platformIds);
					}

					// Whether the list parsed or not, the delegate is only told when isCallback is
					// true. Internal refreshes after login or bind pass false.
					if(isCallback)
					{
						delegate.onBindSocialInfo(true,platformIds);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(isCallback)
					{
						delegate.onBindSocialInfo(false,null);
					}
				}
			}

			@Override
			public void onError(ObterexError error) {
				LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "get_account_info" , "bindSocialInfo onerror:"+error.toJsonString());
				if(isCallback)
				{
					delegate.onBindSocialInfo(false,null);
				}
			}
		});
	}

	/**
	 * Initiates the login process for ObterexAccount, and presents a login
	 * screen allowing users to:
	 * <p/>
	 * <ul>
	 * <li>Login with one of their existing accounts</li>
	 * <li>Login with one of the social channels</li>
	 * <li>Login with Express account</li>
	 * <li>Create an account</li>
	 * </ul>
	 * 
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void login() {
		// The install check is repeated in login(null, null). This one reports the error without
		// checking the delegate for null.
		if (!ObterexSdk.isSdkInstalled()) {
			delegate.onLoginError(ObterexError.SdkNotInstall);
			return;
		}
		login(null, null);
	}

	public void loginEmail(){
		WindowManager.getInstance().showEmailAccount();
	}

	/**
	 * Starts a login to the specified account.
	 * <p/>
	 * NOTE: If there is already a session, which means the user has already
	 * logged in, then calling this method will cause a quick open session
	 * instead of a full login. In case the user needs to log in to a different
	 * account, call logout() first.
	 * <p/>
	 * If the account type is ObterexAccountType.Email, then a login UI will be
	 * shown instead.
	 * 
	 * @param accountType
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void login(ObterexAccountType accountType) {
		login(accountType, null);
	}

	private Map<String, String> tempParameters = null;

	/**
	 * Starts a login to the specified account with given parameters.
	 * <p/>
	 * NOTE: If there is already a session, which means the user has already
	 * logged in, then calling this method will cause a quick open session
	 * instead of a full login. In case the user needs to log in to a different
	 * account, call logout() first.
	 * 
	 * @param accountType
	 * @param parameters
	 */
	public void login(ObterexAccountType accountType, Map<String, String> parameters) {
		// The type and parameters are kept before any check. onOpenSession(false) can then restart
		// exactly this login. A null type restarts through login(), which shows the login UI.
		tempAccountType = accountType;
		tempParameters = parameters;

		if (!ObterexSdk.isSdkInstalled()) {
			LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "[centurygame] sdk not install completely");

			if (delegate != null) {
				delegate.onLoginError(ObterexError.SdkNotInstall);
			}
			return;
		}

		// With an active session the account type and parameters are ignored and the existing
		// session is reopened.
		if (isUserLoggedIn()) {
			// User already logged in.
			ObterexSession.getInstance().open();
		} else {
			// Email with parameters goes to the last branch and authenticates directly. Email
			// without parameters shows the email UI.
			if (accountType == ObterexAccountType.Email && parameters == null) {
				WindowManager.getInstance().showEmailAccount();
			} else if (accountType == null) {
				WindowManager.getInstance().showLogin();
			} else if (accountType.getGroup().equals(Group.Social)) {
				ObterexSdk.loginSocial(accountType.getSocialType().toLowerCase(), new ObterexCallback() {
					public void onSuccess(JSONObject userProfile) {
						LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Social Login Success user.toJson = " + profileForLog(userProfile));
						try {
							Map<String, String> loginParams = new HashMap<String, String>();
							loginParams.put("method", accountType.getApi());
							loginParams.put("social_type", accountType.getSocialPlatform());
							// platform_id is "<social platform>:<uid>", the same format compared
							// against the session's sns id in socialReLogin.
							loginParams.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid")));
							loginParams.put("access_token", userProfile.getString("access_token"));
							if (userProfile.has("access_token_secret")) {
								loginParams.put("access_token_secret", userProfile.getString("access_token_secret"));
							}
							if (userProfile.has("email")) {
								loginParams.put("platform_email", userProfile.getString("email"));
							}

							loginParams.put("os", "android");

							if (userProfile.has("name")) {
								loginParams.put("platform_name", userProfile.getString("name"));
							}

							// require_bound_info is sent on every social login and bind request
							// built in this class.
							loginParams.put("require_bound_info", "true");
							getSession().authenticate(accountType, loginParams);
						} catch (JSONException e) {
							e.printStackTrace();
							LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "Social Login error ： " + e.getMessage());
							ObterexAccount.this.onLoginError(ObterexError.ErrorUnspecific);
						}
					}

					public void onError(ObterexError error) {
						LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "Social Login error ： " + error.toJsonString());
						ObterexAccount.this.onLoginError(error);
					}

				});
			} else {
				if (parameters == null) {
					parameters = new HashMap<String, String>();
				}
				// The caller's map is changed in place: its "method" and "require_bound_info"
				// entries are overwritten. The same map is also held in tempParameters and reused
				// if the login is restarted.
				parameters.put("method", accountType.getApi());
				parameters.put("require_bound_info", "true");
				getSession().authenticate(accountType, parameters);
			}
		}
	}


	/**
	 * Sign-up is only sent when no user is logged in. Otherwise it is logged and ignored, with no
	 * callback.
	 */
	public void register(String email, String password){
		if(isUserLoggedIn()){
			LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User has already logged in, try to logout first.");
			return;
		}
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("method", "signup");
		parameters.put("email", email);
		parameters.put("password", password);
		getSession().authenticate(ObterexAccountType.Email, parameters);
	}

	public void createNewExpressAccount(){
		Context context = ContextUtils.getCurrentActivity();
		String androidId = DeviceUtils.getAndroidId(context);
		// The device id is combined with the current time before hashing. Each call therefore
		// stores a different guid under "guid", which leads to a new Express account.
		String deviceId = androidId + System.currentTimeMillis();
		String guid = DeviceUtils.md5(deviceId);
		LocalStorageUtils.save(context, "guid", guid);
		login(ObterexAccountType.Express); //this is EXPRESS Account
	}

	/**
	 * Logouts of the active account. If user is logged in by a Social account,
	 * then logout from the corresponding SNS app as well.
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void logout() {
		if (!isUserLoggedIn()) {
			Log.w(LOG_TAG, "User not logged in.");
			return;
		}

		ObterexSession session = getSession();

		ObterexAccountType accountType = session.getAccountType();
		// The social SDK is logged out before the session, and only for social accounts.
		if (accountType.getGroup().equals(Group.Social)) {
			Bundle socialParams = new Bundle();
			socialParams.putString("social_type", accountType.getSocialType());
			ObterexSdk.callApi("Social.logout", new Class<?>[] { Bundle.class }, new Object[] { socialParams });
		}

		session.logout();
	}

	/**
	 * Bind a new account. Shows the bind account UI.
	 * <p/>
	 * To re-login with another account, call logout() and then
	 * ObterexAccount.login().
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void bind() {
		bind(null, null);
	}

	/**
	 * Bind a new account. If the account type is Express, calling this method
	 * will cause onBindAccountError to be called.
	 * <p/>
	 * To re-login with another account, call logout() and then
	 * ObterexAccount.login().
	 * 
	 * @param accountType
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void bind(ObterexAccountType accountType) {
		bind(accountType, null);
	}

	/**
	 * Bind a new account. If the account type is Express, calling this method
	 * will cause onBindAccountError to be called.
	 * <p/>
	 * To re-login with another account, call logout() and then
	 * ObterexAccount.login().
	 * 
	 * @param accountType
	 * @param parameters
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void bind(ObterexAccountType accountType, Map<String, String> parameters) {
		if (!isUserLoggedIn()) {
			LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User is not logged in.");
			return;
		}

		if (accountType == null) {
			WindowManager.getInstance().showBind();
		} else if (accountType.equals(ObterexAccountType.Express)) {
			// Express accounts cannot be the target of a bind. This is reported as a bind error,
			// not ignored.
			onBindAccountError(ObterexError.ErrorUnspecific);
		} else if (accountType.getGroup().equals(Group.Social)) {
			ObterexSdk.loginSocial(accountType.getSocialType().toLowerCase(), new ObterexCallback() {
				public void onSuccess(JSONObject userProfile) {
					LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Social Login Success user.toJson = " + profileForLog(userProfile));
					try {
						Map<String, String> loginParams = new HashMap<String, String>();
						loginParams.put("method", accountType.getApi());
						loginParams.put("fpid", getSession().getFpid());
						loginParams.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid")));
						loginParams.put("access_token", userProfile.getString("access_token"));
						if (userProfile.has("access_token_secret")) {
							loginParams.put("access_token_secret", userProfile.getString("access_token_secret"));
						}
						if (userProfile.has("email")) {
							loginParams.put("platform_email", userProfile.getString("email"));
						}
						loginParams.put("os", "android");
						if (userProfile.has("name")) {
							loginParams.put("platform_name", userProfile.getString("name"));
						}
						loginParams.put("require_bound_info", "true");
						getSession().authenticate(accountType, loginParams);
					} catch (JSONException e) {
						e.printStackTrace();
						ObterexAccount.this.onBindAccountError(ObterexError.FailedToBindWithSocialID);
					}
				}

				public void onError(ObterexError error) {
					ObterexAccount.this.onBindAccountError(ObterexError.FailedToBindWithSocialID);
				}
			});
		} else {
			if (parameters == null) {
				parameters = new HashMap<String, String>();
			}
			// Every non-social bind uses the "signup" method with the current fpid, whatever
			// getApi() returns for the type. The caller's map is modified in place.
			parameters.put("method", "signup");
			parameters.put("fpid", getSession().getFpid());
			getSession().authenticate(accountType, parameters);
		}
	}

	/**
	 * if the user already logged in, then try to bind account, if failed, auto
	 * login; Otherwise, nothing is done.
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void tryBindElseLogin(ObterexAccountType accountType) {
		// Only logged-in users with a non-Express type get past this check. Non-social types then
		// do nothing.
		if (!isUserLoggedIn() || accountType.equals(ObterexAccountType.Express)) {
			LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "User is not logged in or wrong account type.");
			return;
		}

		if (accountType.getGroup().equals(Group.Social)) {
			// make sure #1 login will pop up social UI to login.
			if (accountType.getSocialType().equals(getSession().getAccountType().getSocialType())) {
				Bundle socialParams = new Bundle();
				socialParams.putString("social_type", accountType.getSocialType());
				ObterexSdk.callApi("Social.logout", new Class<?>[] { Bundle.class }, new Object[] { socialParams });
			}

			ObterexSdk.loginSocial(accountType.getSocialType().toLowerCase(), new ObterexCallback() {
				public void onSuccess(JSONObject userProfile) {
					LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Social Login Success user.toJson = " + profileForLog(userProfile));
					try {
						Map<String, String> loginParams = new HashMap<String, String>();
						loginParams.put("method", accountType.getApi());
						loginParams.put("fpid", getSession().getFpid());
						loginParams.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid")));
						loginParams.put("access_token", userProfile.getString("access_token"));
						if (userProfile.has("access_token_secret")) {
							loginParams.put("access_token_secret", userProfile.getString("access_token_secret"));
						}
						if (userProfile.has("email")) {
							loginParams.put("platform_email", userProfile.getString("email"));
						}
						loginParams.put("os", "android");
						if (userProfile.has("name")) {
							loginParams.put("platform_name", userProfile.getString("name"));
						}
						loginParams.put("require_bound_info", "true");
						// 如果绑定失败则尝试登录
						getSession().authenticate(accountType, loginParams, new tryBind() {
							@Override
							public void tryBindSuccess(ObterexSession session) {
								delegate.onBindOrLoginSuccess(true, session);
							}
							@Override
							public void tryBindError(ObterexError error) {
								LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "suiyi123 tryBindError");
								// Removing fpid turns the failed bind request into a plain login
								// with the same social identity. tryLogin then reports the outcome
								// through onBindOrLoginSuccess(false, ...) or onBindOrLoginError.
								loginParams.remove("fpid");
								// 游客或账号登陆的过程中添加三方账号出错之后的处理
								tryLogin(accountType, loginParams);
							}
						}, false);
					} catch (JSONException e) {
						e.printStackTrace();
						LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "1124 suiyi123 JSONException");
						// When the current account is in the Platform group, a failed social step
						// still counts as a login success, because the platform login itself
						// already succeeded. Other groups get FailedToBindWithSocialID.
						if (getSession().getAccountType().getGroup().equals(ObterexAccountType.Platform.getGroup())) {
							delegate.onLoginSuccess(getSession());
						} else {
							delegate.onBindOrLoginError(ObterexError.FailedToBindWithSocialID);
						}
					}
				}

				public void onError(ObterexError error) {
					LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, getSession().getAccountType() + "1124 suiyi123 onError:" + error.toJsonString());
					// 平台啊账号登陆的过程中添加三方账号出错之后的处理
					// 平台账号登陆成功之后 但是 绑定三方失败，还是登陆成功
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
	 * Returns the social profile as JSON text without its access token and
	 * token secret, for log output.
	 */
	private static String profileForLog(JSONObject userProfile) {
		try {
			// The profile is rebuilt from its JSON text so the removals do not touch the caller's
			// object. If parsing fails, an empty string is logged instead of the profile.
			JSONObject copy = new JSONObject(userProfile.toString());
			copy.remove("access_token");
			copy.remove("access_token_secret");
			return copy.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * 绑定失败－－登陆
	 */
	private void tryLogin(ObterexAccountType accountType, Map<String, String> parameters) {
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "tryLogin");

		getSession().authenticate(accountType, parameters, new tryBind() {
			@Override
			public void tryBindSuccess(ObterexSession session) {
				// A login that replaces a failed bind is logged as a user login and refreshes the
				// bound social list before the delegate is told.
				ObterexSdk.logUserLogin(session.getFpid());
				bindSocialInfo(false);//to refresh social plat id list
				delegate.onBindOrLoginSuccess(false, session);

				LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "tryLogin tryBindSuccess:" + session.toJsonString());
			}

			@Override
			public void tryBindError(ObterexError error) {
				LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "tryLogin tryBindError");
				// 登陆失败则表明有账号登陆了 平台账号
				if (getSession().getAccountType().getGroup().equals(ObterexAccountType.Platform.getGroup())) delegate.onLoginSuccess(getSession());
				// 否则绑定三方账号失败
				else delegate.onBindOrLoginError(error);
			}
		}, true);
	}

	/**
	 * Starts the flow to allow user to change his password.
	 * 
	 * @param oldPassword
	 * @param newPassword
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	@Deprecated
	public void changePassword(String oldPassword, String newPassword) {
		Map<String, String> changePasswordParams = new HashMap<String, String>();
		changePasswordParams.put("game_id", ContextUtils.getGameId());
		changePasswordParams.put("game_key", ContextUtils.getGameKey());
		changePasswordParams.put("method", "change_password");
		changePasswordParams.put("fpid", ObterexSession.getInstance().getFpid());
		changePasswordParams.put("old_password", oldPassword);
		changePasswordParams.put("new_password", newPassword);

		// Results go only to an open change-password window. If that window is not on the stack,
		// neither success nor error reaches the delegate.
		RequestHelper.request(changePasswordParams, new OnRequestListener() {

			@Override
			public void onSuccess(JSONObject data) {
				try {
					LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,
							"changePassword success = " + data.toString());
					ObterexAccount.this.onChangePasswordPending(data.getString("fpid"));
				} catch (JSONException e) {
					e.printStackTrace();
					ObterexAccount.this.onChangePasswordError(ObterexError.FailedChangePassword);

				}
			}

			@Override
			public void onError(ObterexError error) {
				LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "changePassword error = " + error.toString());
				ObterexAccount.this.onChangePasswordError(error);
			}
		});
	}

	/**
	 * Starts the flow to allow user to reset his password. The app should
	 * present a dialog prompting user to enter his account email.
	 * 
	 * @param email
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void resetPassword(String email) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("method", "reset_password");
		parameters.put("email", email);

		RequestHelper.request(parameters, new OnRequestListener() {

			@Override
			public void onSuccess(JSONObject data) {
				try {
					ObterexAccount.this.onResetPasswordPending(data.getString("fpid"));
				} catch (JSONException e) {
					e.printStackTrace();
					ObterexAccount.this.onResetPasswordError(ObterexError.FailedToParseAccountResponse);
				}
			}

			@Override
			public void onError(ObterexError error) {
				ObterexAccount.this.onResetPasswordError(error);
			}
		});
	}

	/**
	 * Shows account center UI. Note this should be used only when user is
	 * already logged in.
	 * 
	 */
	@ApiAnnotation(clazz = "ObterexAccount")
	public void showUserCenter() {
		if (!isUserLoggedIn()) {
			LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User is not logged in.");
			return;
		}
		WindowManager.getInstance().showUserCenter();
	}

	/**
	 * Retrieve from the server a list of available account types.
	 * 
	 * @param listener
	 */
	@Deprecated
	public void getAvailableAccountTypes(final OnGetAccountTypesListener listener) {
		// The list is cached in a static field after the first successful response. Later calls
		// are answered from the cache without a request, for every listener.
		if (availableAccountTypes != null) {
			listener.onSuccess(availableAccountTypes);
		} else {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("method", "retrieve_signin_methods");
			parameters.put("game_id", ContextUtils.getGameId());

			RequestHelper.request(parameters, new OnRequestListener() {

				@Override
				public void onSuccess(JSONObject data) {
					try {
						JSONArray types = data.getJSONArray("signin_methods");
						if (types == null) {
							listener.onError(ObterexError.FailedToParseAccountResponse);
							return;
						}
						availableAccountTypes = new HashSet<ObterexAccountType>();
						for (int i = 0; i < types.length(); ++i) {
							// Types are lowercased before lookup. Unknown names are logged and
							// skipped, not treated as errors.
							String type = types.getString(i).toLowerCase();
							ObterexAccountType accountType = ObterexAccountType.fromString(type);

							if (accountType == null) {
								Log.w(LOG_TAG, "Unrecognized account type: " + type);
							} else if (accountType.getGroup().equals(Group.Social)) {
								// Social types are offered only when their social module helper is
								// enabled.
								if (ObterexSdk.isModuleHelperEnabled("social", accountType.name().toLowerCase()))
									availableAccountTypes.add(accountType);
								else
									Log.w(LOG_TAG, String.format("Social module %s not enabled.", accountType.name()));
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
	 * Returns true if user is logged in, that is, if the current session is
	 * active.
	 * 
	 * @return True or false
	 */
	public boolean isUserLoggedIn() {
		return getSession().isActive();
	}

	/**
	 * Returns the ObterexSession for the current game installation. ObterexSession
	 * contains user login information and account type.
	 * 
	 * @return ObterexSession
	 */
	public ObterexSession getSession() {
		return ObterexSession.getInstance();
	}

	// ///////// Functions below are called by various UI ///////////


	protected void needSocialReLogin(){
		WindowManager.getInstance().showSwitchToBoundAccount();
	}

	/**
	 * The actual login flow after user agrees to "switch to bound account".
	 */
	public void socialReLogin()
	{
		// The current session's account type must be a social one, because its social type is used
		// to start the SDK login.
		final ObterexAccountType accountType = getSession().getAccountType();
		ObterexSdk.loginSocial(accountType.getSocialType().toLowerCase(), new ObterexCallback() {
			public void onSuccess(JSONObject userProfile) {
				try {
					ObterexSession session = getSession();

					String platformId = String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid"));
					String accessToken = userProfile.getString("access_token");
					String platformEmail = null;
					String platformName = null;
					if (userProfile.has("email")) {
						platformEmail = userProfile.getString("email");
					}
					if (userProfile.has("name")) {
						platformName = userProfile.getString("name");
					}

					// If the social identity matches the one already on the session,
					// re-authenticate directly. Otherwise the new identity is kept aside and the
					// user is asked to confirm through the mismatch window.
					// onAccountMismatchContinue reads the kept values back and
					// onAccountMismatchCancel runs this flow again.
					if (platformId.equals(getSession().getSnsId())) {
						Map<String, String> loginParams = new HashMap<String, String>();
						loginParams.put("method", accountType.getApi());
						loginParams.put("platform_id", platformId);
						loginParams.put("access_token", accessToken);
						if (userProfile.has("access_token_secret")) {
							loginParams.put("access_token_secret", userProfile.getString("access_token_secret"));
						}
						loginParams.put("os", "android");
						if (platformEmail != null) {
							loginParams.put("platform_email", platformEmail);
						}
						if (platformName != null) {
							loginParams.put("platform_name", platformName);
						}
						loginParams.put("require_bound_info", "true");
						session.authenticate(accountType, loginParams);
					} else {
						mismatchSnsId = platformId;
						mismatchSnsAccessToken = accessToken;
						mismatchSnsName = platformName;

						WindowManager.getInstance().showAccountMismatch();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ObterexAccount.this.onOpenSession(false);
				}
			}

			public void onError(ObterexError error) {
				ObterexAccount.this.onOpenSession(false);
			}

		});
	}

	/**
	 * User has chosen not to switch to social login, so open a session as guest
	 * mode.
	 */
	public void onSwitchToSocialLoginCancel() {
		ObterexSession session = getSession();
		// The session is saved as Express before success is reported, so the guest state persists.
		session.setAccountType(ObterexAccountType.Express);
		session.active();
		session.save();
		onLoginSuccess(session);
	}

	public void onAccountMismatchCancel() {
		socialReLogin();
	}

	public void onAccountMismatchContinue() {
		ObterexSession session = getSession();
		ObterexAccountType accountType = session.getAccountType();

		Map<String, String> loginParams = new HashMap<String, String>();
		loginParams.put("method", accountType.getApi());
		loginParams.put("platform_id", mismatchSnsId);
		loginParams.put("access_token", mismatchSnsAccessToken);
		if (mismatchSnsName != null) {
			loginParams.put("platform_name", mismatchSnsName);
		}
		loginParams.put("require_bound_info", "true");
		// Only the id, token and name kept by socialReLogin are available here, so no token
		// secret or email is sent.
		session.authenticate(accountType, loginParams);
	}

	// /////////////// Delegate functions /////////////// ////////////

	/**
	 * This is called when open or login call responds.
	 * 
	 * @param isLoggedIn
	 *            Tells us if user is identified and logged in. When it is
	 *            false, the login flow is started again.
	 */
	protected void onOpenSession(boolean isLoggedIn) {
		if (isLoggedIn) {
			// Force binding starts once the time since first login is longer than
			// forceBindingAfterMillis. With the three-day default, a first login 259,200,001 ms
			// ago triggers bind() instead of a login success. forceBindingFlag makes the bind
			// result, success or error, reach the delegate as onLoginSuccess.
			long millisSinceFirstLogin = System.currentTimeMillis() - getSession().getFirstLoginMillis();
			if (enableForceBinding && (millisSinceFirstLogin > forceBindingAfterMillis)) {
				forceBindingFlag = true;
				bind();
			} else {
				onLoginSuccess(getSession());
			}
		} else {
			// A failed open restarts the last login attempt with the same type and parameters.
			if (tempAccountType == null) {
				login();
			} else {
				login(tempAccountType, tempParameters);
			}
		}
	}

	protected void onLoginSuccess(ObterexSession session) {
		// The most recent fpid is stored before branching, so it is saved for Platform logins too.
		LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());

		if (WindowManager.getInstance().getStackSize() != 0) {
			WindowManager.getInstance().onLoginSuccess();
		}

		ObterexSdk.logUserLogin(session.getFpid());

		// Platform logins return here without calling delegate.onLoginSuccess and without the
		// welcome message. Success is reported later from the tryBindElseLogin paths, which
		// attempt a Google bind and report login success even if that bind fails.
		if(session.getAccountType().getGroup().equals(ObterexAccountType.Group.Platform))
		{
			//如果是platform帐号登录，则在登录完成后，自动进行社交账号绑定
			tryBindElseLogin(ObterexAccountType.Google);
			return;
		}
		else
		{
			delegate.onLoginSuccess(session);

			//更新绑定信息－－在登陆成功后，调用到此步骤
			bindSocialInfo(false);
		}

		//login successs,show welcome window
		if(enableWelcomeMessage) {
			// The welcome message is posted on the main looper two seconds after success, so the
			// caller's thread does not matter.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					showLoginWelcome();
				}
			}, 2000);
		}
	}

	protected void onLoginError(ObterexError error) {
		// When the main login window is on the stack, the error is shown there and the delegate is
		// not called.
		boolean isMainLoginInStack = WindowManager.getInstance().isMainLoginInStack();
		if(isMainLoginInStack){
			WindowManager.getInstance().onLoginError(error);
		}else{
			delegate.onLoginError(error);
		}
	}

	protected void onBindAccountSuccess(ObterexSession session) {

		bindSocialInfo(false);

		// While the user center is open, the delegate call is queued and the window is told first.
		// The call runs when runJobsInQueue is invoked. Clearing the queue first means only the
		// latest bind result is ever delivered.
		if (!WindowManager.getInstance().isUserCenterInStack()) {
			// The bind windows can't be closed by the player, so a success closes them.
			WindowManager.getInstance().onLoginSuccess();
			if(forceBindingFlag){
				forceBindingFlag = false;
				delegate.onLoginSuccess(session);
			}else{
				delegate.onBindAccountSuccess(session);
			}
		} else {
			// Only one pending result is kept; an older queued success or error is dropped.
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

	protected void onBindAccountError(ObterexError error) {
		if (!WindowManager.getInstance().isUserCenterInStack()) {
			if(forceBindingFlag){
				forceBindingFlag = false;
				delegate.onLoginSuccess(getSession());
			}else{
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

	/**
	 * Password change results are dropped when the change-password window is not on the stack.
	 */
	protected void onChangePasswordPending(String fpid) {
		if (WindowManager.getInstance().isChangePasswordInStack()) {
			WindowManager.getInstance().onChangePasswordPending(fpid);
		}
	}

	protected void onChangePasswordError(ObterexError error) {
		if (WindowManager.getInstance().isChangePasswordInStack()) {
			WindowManager.getInstance().onChangePasswordError(error);
		}
	}

	/**
	 * Reset-password results go to the window when it is open, and to the delegate otherwise.
	 */
	protected void onResetPasswordPending(String fpid) {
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
		// The user center is told first, then the logout is recorded, then the delegate is
		// notified.
		if (WindowManager.getInstance().isUserCenterInStack()) {
			WindowManager.getInstance().onLogout();
		}
		ObterexSdk.logUserLogout();
		delegate.onLogout();
	}

	/**
	 * These are the callbacks passed to the authenticate overload used by tryBindElseLogin and
	 * tryLogin.
	 */
	protected interface tryBind {
		void tryBindSuccess(ObterexSession session);
		void tryBindError(ObterexError error);
	}

	public void onCloseUserCenter() {
		delegate.onCloseUserCenter();
	}

	/**
	 * Leaving the main login UI is reported to the delegate as a LoginCannel login error. The
	 * delegate is null-checked here.
	 */
	public void backOnmainLoginUI(){
		if(delegate != null){
			delegate.onLoginError(ObterexError.LoginCannel);
		}
	}

	private void showLoginWelcome() {
		// The popup stays up for 3000 ms and is 200 px tall.
		final long MILLIS_WELCOME_WINDOW_DURATION = 3000L;
		final int WELCOME_WINDOW_HEIGHT = 200;

		Activity activity = ContextUtils.getCurrentActivity();

		if (activity == null) {
			return;
		}

		Window window = activity.getWindow();
		if (window == null) {
			Log.w(LOG_TAG, "Could not get current active window.");
			return;
		}

		LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_login_welcome"), null);


		String welcomeText = ResourceUtils.getString(activity, "fp__account_login_welcome");
		ObterexSession session = getSession();

		// A welcome is shown only for an opened session with a known account type. The "{}"
		// placeholder is replaced with the fpid (Express), the email (Email), or the sns name and
		// type name (Social, falling back to the fpid).
		if (session.isOpened() && session.getAccountType() != null) {
			switch (session.getAccountType().getGroup()) {
				case Express:
					welcomeText = welcomeText.replaceAll("\\{\\}", session.getFpid());
					break;
				case Email:
					welcomeText = welcomeText.replace("{}", session.getEmail());
					break;
				case Social:
					if (session.getSnsName() == null) {
						welcomeText = welcomeText.replaceAll("\\{\\}", session.getFpid());
					} else {
						welcomeText = welcomeText.replace("{}", session.getSnsName() + " (" + session.getAccountType().name() + ")");
					}
					break;
				default:
					LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "Error in showLoginWelcome(): Unknown login type.");
					break;
			}

			TextView welcomeTextView = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_login_welcome_msg"));
			if (welcomeText != null) {
				welcomeTextView.setText(welcomeText);
				final PopupWindow welcomePopup = new PopupWindow(view);
				if (welcomePopup != null) {
					welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
					welcomePopup.setHeight(WELCOME_WINDOW_HEIGHT);
					welcomePopup.setClippingEnabled(false);
					welcomePopup.setAnimationStyle(ResourceUtils.getStyleId(activity, "fp__account_login_welcome_popup_slide"));
					// This Handler uses the current thread's looper. That is the main looper,
					// because this method is posted there.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (welcomePopup != null && welcomePopup.isShowing()) {
								welcomePopup.dismiss();
							}
						}
					}, MILLIS_WELCOME_WINDOW_DURATION);
					// rectangle.top is the top of the visible frame, so the popup sits below the
					// status bar.
					Rect rectangle = new Rect();
					window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
					// We do not want to display the welcome window when the activity is finishing.
					if(activity.isFinishing()){
						LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "show welcome error，activity is finishing.");
						return;
					}
					welcomePopup.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, rectangle.top);
				}
			}
		}
	}

	// ///////////////////// Custom Getters/Setters //////////////////// //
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

	public boolean isEnableFanpage(){
		return enableFanpage;
	}

	public String getFanpageUrl(){
		return fanpageUrl;
	}

	public boolean isEnableSwitchToBoundAccount() {
		return enableSwitchToBoundAccount;
	}

	public boolean isEnableCheckSession() {
		return enableCheckSession;
	}

	// //////////// Lifecycle Callbacks /////////////////////

	public void onPause() {
		WindowManager.getInstance().onPause();
	}

	public void onResume() {
		WindowManager.getInstance().onResume();
	}

	// /// Run jobs in the queue
	// /////////////////////////////////////////////

	public void runJobsInQueue() {
		JobQueue.Job job;
		// Each job is removed before it runs, so a job only runs once. The loop stops when the
		// queue is empty.
		while ((job = jobQueue.poll()) != null) {
			job.run();
		}
	}

	public interface OnGetAccountTypesListener {
		public void onSuccess(Set<ObterexAccountType> accountTypes);
		public void onError(ObterexError error);
	}

	public interface Delegate {

		/**
		 * Callback function for login success. The ObterexSession object passed
		 * back contains relevant user information for the game.
		 * 
		 * @param session
		 */
		public void onLoginSuccess(ObterexSession session);

		/**
		 * Callback function for login error. An error code and message are
		 * passed back for debugging purposes.
		 * 
		 * @param error
		 */
		public void onLoginError(ObterexError error);

		/**
		 * Callback function for bind account success. The ObterexSession object
		 * returned contains the new account type and account credentials after
		 * binding.
		 * 
		 * @param session
		 */
		public void onBindAccountSuccess(ObterexSession session);

		/**
		 * Callback function for bind account error. Error code and message are
		 * passed back for debugging purposes.
		 * 
		 * @param error
		 */
		public void onBindAccountError(ObterexError error);

		/**
		 * Callback function for reset password in mail pending. fpid returned
		 * for further reference.
		 * 
		 * @param fpid
		 */
		public void onResetPasswordPending(String fpid);

		/**
		 * Callback function for reset password error. Error code and message
		 * are passed back for debugging purposes.
		 * 
		 * @param error
		 */
		public void onResetPasswordError(ObterexError error);

		/**
		 * Callback function for logout. The app should revert back to guest
		 * state UI.
		 * 
		 */
		public void onLogout();

		/**
		 * Callback function for close UserCenter. The app should render other UIs
		 */
		public void onCloseUserCenter();

		/**
		 * Callback function for success of tryBindElseLogin.
		 * @param isBind true if the account was bound, false if it was logged in instead
		 * @param session
		 */
		public void onBindOrLoginSuccess(boolean isBind, ObterexSession session);

		/**
		 * Callback function for failure of tryBindElseLogin.
		 * @param error
		 */
		public void onBindOrLoginError(ObterexError error);

		/**
		 * Callback function active user bind account info
		 */
		public void onBindSocialInfo(boolean success,List<String> platformIdList);
	}
}
