/*
 * Holds the one login session shared by the whole process: identity, server session key, expiry
 * and social-provider details. These are saved to local storage and restored when the class loads.
 * State moves between Closed, Opened and Active. open() decides at start-up whether a restored
 * session still holds, optionally by asking the server, and reports through
 * ObterexAccount.onOpenSession. authenticate posts login or bind data, then either rejects a bind
 * that resolves to a different fpid or rebuilds every field from the response, saves it and
 * notifies ObterexAccount or a tryBind callback. logout and deactive tear the session down and
 * also log out of a social provider when one was used.
 */
package com.obterex.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSession implements Serializable {
	private static final long serialVersionUID = 7421096634182621219L;

    private static final String LOG_TAG = ObterexSession.class.getSimpleName();

	/**
	 * Only Active counts as logged in (isActive), and save() persists only an Active session.
	 * isOpened is true for both Opened and Active.
	 */
	private enum State {
		Closed,
		Opened,
		Active
	}

	/**
	 * Assigned once in the static block and never replaced, so every caller and both authenticate
	 * callbacks work on the same object.
	 */
	private static ObterexSession instance = null;
	private static final String KEY_SESSION = "session";

    private static final String KEY_IS_NEW_USER = "is_new";
    private static final String KEY_UID_CREATE_TS = "created_ts";

    private String fpid;
	private String sessionKey;
	/**
	 * Epoch seconds, computed as the current seconds plus the server's expire-in value. 0 means
	 * there is no session, which open() checks.
	 */
	private long expireOn;
	private String email;
	private ObterexAccountType accountType;
	private String snsPlatform;
	private String snsId;
	private String snsName;
	private String snsAccessToken;
	/**
	 * True only when the restored object had both an fpid and a session key.
	 */
	private boolean isFromCache = false;
	/**
	 * Wall-clock millis of the first login made through the two-argument authenticate. clear()
	 * does not reset it, so it outlives logouts and is saved with the object.
	 */
	private long firstLoginMillis;
	private State state = State.Closed;

	static {
        // Restores the last saved session when the class loads, so a current activity must be
        // available from ContextUtils at that moment. A restored object that lacks either the fpid
        // or the session key is kept but treated as Closed.
        instance = (ObterexSession) LocalStorageUtils.readObject(
                ContextUtils.getCurrentActivity(), KEY_SESSION);
        if (instance == null) {
            instance = new ObterexSession();
        } else {
            instance.isFromCache = !TextUtils.isEmpty(instance.fpid)
                    && !TextUtils.isEmpty(instance.sessionKey);
            instance.state = instance.isFromCache ? State.Active : State.Closed;
        }
	}

	private ObterexSession() {
    }

	public static ObterexSession getInstance() {
		return instance;
	}

	/**
	 * Serializes the whole object. It does nothing unless the state is Active, so callers must set
	 * the state before calling it.
	 */
	protected void save() {
		if (isActive()) {
			LocalStorageUtils.writeObject(ContextUtils.getCurrentActivity(), KEY_SESSION, this);
		}
    }

    /**
     * Wipes the stored session and the cached email, then resets every field except
     * firstLoginMillis. The session ends in Closed.
     */
    protected void clear() {
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), KEY_SESSION);
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
        fpid = null;
        sessionKey = null;
        expireOn = 0;
        email = null;
        accountType = null;
        snsPlatform = null;
        snsId = null;
        snsName = null;
        snsAccessToken = null;
        isFromCache = false;
        state = State.Closed;
    }

    /** Log out of local account login status
     */
    public void logout() {
        // deactive runs first, so the session is already cleared by the time
        // ObterexAccount.onLogout is notified.
        deactive();
        ObterexAccount.getInstance().onLogout();
    }

    /** deactive session
     */
    public void deactive() {
        // A Social account is also logged out of its provider, keyed by social type (e.g.
        // "Facebook"). With no account (never logged in, or already logged out) it is only cleared.
        if (accountType != null && accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle params = new Bundle();
            params.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class},
                    new Object[]{params});
        }
        state = State.Opened;
        clear();
    }

    /** Active session (after a successful open with the user's choice of a guest login)
     */
    protected void active() {
        state = State.Active;
    }

    /** Open session
     */
    protected void open() {
        // A zero expiry means there is nothing to resume, as on a fresh object or after clear().
        // The open is reported as failed at once.
        if (expireOn <= 0) {
            state = State.Opened;
            ObterexAccount.getInstance().onOpenSession(false);
            return;
        }
        // With checking turned off, the result rests only on the restored state: it is true only
        // if the cached object had both an fpid and a session key.
        if (ObterexAccount.getInstance().isEnableCheckSession()) {
            checkSessionToNet();
        } else {
            ObterexAccount.getInstance().onOpenSession(isActive());
        }
    }

    /** Verify session
     */
    private void checkSessionToNet() {
        Map<String, String> postData = new HashMap<>();
        postData.put("method", "check_session");
        postData.put("session_key", sessionKey);
        RequestHelper.request(postData, true, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "session check：" + data.toString());
                try {
                    // The server must echo the same fpid; a missing or different fpid discards the
                    // local session. The expiry is refreshed from expire_in seconds: with now at
                    // 1000 s and expire_in at 3600, expireOn becomes 4600.
                    if (data.has("fpid") && fpid.equals(data.getString("fpid"))) {
                        expireOn = System.currentTimeMillis() / 1000 + data.getLong("expire_in");
                        // For social logins a valid server session is not enough, because the
                        // provider must also report the user as still logged in. Otherwise the
                        // session stays Opened, and either a social re-login is requested or the
                        // open fails.
                        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                            Bundle params = new Bundle();
                            params.putString("social_type", accountType.getSocialType());
                            boolean socialSessionActive = (Boolean) ObterexSdk.callApi(
                                    "Social.isUserLoggedIn", new Class[]{Bundle.class}, new Object[]{params});
                            if (socialSessionActive) {
                                state = State.Active;
                                ObterexAccount.getInstance().onOpenSession(true);
                            } else {
                                state = State.Opened;
                                if (ObterexAccount.getInstance().isEnableSwitchToBoundAccount()) {
                                    ObterexAccount.getInstance().needSocialReLogin();
                                } else {
                                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Social session expired");
                                    ObterexAccount.getInstance().onOpenSession(false);
                                }
                            }
                        } else {
                            state = State.Active;
                            ObterexAccount.getInstance().onOpenSession(true);
                        }
                    } else {
                        clear();
                        ObterexAccount.getInstance().onOpenSession(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    state = State.Opened;
                    clear();
                    ObterexAccount.getInstance().onOpenSession(false);
                }
            }

            @Override
            public void onError(ObterexError error) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "session check error：" + error.toJsonString());
                // Ignore specific errors of inspection
                state = State.Opened;
                ObterexAccount.getInstance().onOpenSession(false);
            }
        });
    }

    /** Login / Bind
     * @param accountType account type
     * @param postData post data
     */
    protected void authenticate(final ObterexAccountType accountType,
                                final Map<String, String> postData) {
        // The old state and fpid are captured before the request. The callback can then tell a
        // login (not Active before) from a bind (Active before), even after fields change.
        final boolean oldStateIsActive = ObterexSession.this.isActive();
        final String oldFpid = ObterexSession.this.fpid;
        RequestHelper.request(postData, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "[centurygame] login: fpid=" + data.optString("fpid"));
                try {
                    // Bind conflict: while logged in, the submitted credentials resolved to
                    // another fpid. The current session is left as is. For a social type the
                    // provider login is undone, and the error names the provider and carries
                    // platform_id as its extra. Twitter falls through to the generic
                    // AccountBoundToOther here.
                    if (oldStateIsActive && data.has("fpid") && !oldFpid.equals(data.getString("fpid"))) {
                        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                            Bundle params = new Bundle();
                            params.putString("social_type", accountType.getSocialType());
                            ObterexSdk.callApi("Social.logout",
                                    new Class[]{Bundle.class}, new Object[]{params});
                        }
                        ObterexError error;
                        String platformId = null;
                        if (postData.containsKey("platform_id")) {
                            platformId = postData.get("platform_id");
                        }
                        switch (accountType) {
                            case Facebook:
                                error = ObterexError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                error = ObterexError.NaverAccountBoundToOther;
                                break;
                            case Google:
                                error = ObterexError.GoogleAccountBoundToOther;
                                break;
                            default:
                                error = ObterexError.AccountBoundToOther;
                        }
                        error.setExtra(platformId);
                        ObterexAccount.getInstance().onBindAccountError(error);
                        return;
                    }

                    // Otherwise the session is rebuilt from scratch: clear() drops the old fields
                    // before the new account's fields are set.
                    clear();
                    instance.accountType = accountType;
                    String accountTypeName = null;

                    // Social logins take their identity from the posted form fields, not from the
                    // response. snsPlatform becomes the enum name, such as "Facebook".
                    if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                        snsPlatform = accountType.name();
                        snsId = postData.get("platform_id");
                        snsName = postData.get("platform_name");
                        snsAccessToken = postData.get("access_token");
                        email = postData.get("platform_email");
                        accountTypeName = postData.get("social_type");
                    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
                        email = postData.get("email");
                        accountTypeName = "email";
                    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Express)
                            || accountType.getGroup().equals(ObterexAccountType.Group.Platform)) {
                        // An Express or Platform account that the server returns with an email is
                        // recorded as the Email type.
                        if (data.has("email") && !data.isNull("email")) {
                            instance.accountType = ObterexAccountType.Email;
                            email = data.getString("email");
                            accountTypeName = "email";
                        }
                    }

                    instance.fpid = data.getString("fpid");
                    instance.sessionKey = data.getString("session_key");
                    // The expiry is in seconds: with now at 2000 s and session_expire_in at 600,
                    // expireOn becomes 2600.
                    instance.expireOn = System.currentTimeMillis() / 1000 + data.getLong("session_expire_in");
                    instance.state = State.Active;
                    // Set only once, because clear() leaves it alone.
                    if (firstLoginMillis == 0) {
                        firstLoginMillis = System.currentTimeMillis();
                    }

                    if (TextUtils.isEmpty(email)) {
                        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
                    } else {
                        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "account_email", email);
                    }

                    // Runs after the state becomes Active, which save() needs in order to write.
                    save();
                    // created_ts arrives as a decimal string of seconds and is stored as millis
                    // together with the fpid, so "1500" becomes 1500000. A value of "0", or no
                    // value, skips this step.
                    if (data.has(KEY_UID_CREATE_TS) && !"0".equals(data.getString(KEY_UID_CREATE_TS))) {
                        // Update the cache variable
                        ContextUtils.getCurrentUser().update(accountTypeName, snsId, email, data.getString(KEY_UID_CREATE_TS));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("fpid", instance.fpid);
                        long originalTime = Long.parseLong(data.getString(KEY_UID_CREATE_TS), 10);
                        long realTime = originalTime * 1000;
                        jsonObject.put(KEY_UID_CREATE_TS, realTime);
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "created_ts:" + jsonObject.toString());
                        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "created_ts", jsonObject.toString());
                    }

                    String fpid = data.getString("fpid");
                    boolean isNew = data.has(KEY_IS_NEW_USER) && data.getBoolean(KEY_IS_NEW_USER);
                    if (isNew) {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("new_user fpid:%s", fpid));
                        ObterexSdk.logNewUser(fpid);
                    } else {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("not new_user fpid:%s", fpid));
                    }

                    // The state before the request picks the callback: login success if the
                    // session was not Active, bind success otherwise.
                    if (!oldStateIsActive) {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,
                                String.format("login success fpid:%s", instance.fpid));
                        ObterexAccount.getInstance().onLoginSuccess(instance);
                    } else {
                        ObterexAccount.getInstance().onBindAccountSuccess(instance);
                    }
                } catch (JSONException e) {
                    // If a field such as session_key is missing, the exception lands here after
                    // clear() has already run. The session can then be left Closed while the error
                    // is reported.
                    e.printStackTrace();
                    LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "onLoginError error ： " + e.getMessage());
                    if (!oldStateIsActive) {
                        ObterexAccount.getInstance().onLoginError(ObterexError.FailedToParseAccountResponse);
                    } else {
                        ObterexAccount.getInstance().onBindAccountError(ObterexError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(ObterexError error) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("login error:%s", error.toJsonString()));
                if (!oldStateIsActive) {
                    ObterexAccount.getInstance().onLoginError(error);
                } else {
                    ObterexAccount.getInstance().onBindAccountError(error);
                }
            }
        });
    }

    /**
     * This variant reports every outcome through bindCallback. With isLogin true the bind-conflict
     * check is skipped, so a different fpid simply replaces the session. Unlike the first form it
     * gives Twitter its own conflict error and logs the previous user out before clearing. It does
     * not switch Platform accounts to Email and does not set firstLoginMillis.
     */
    protected void authenticate(final ObterexAccountType accountType,
                                final Map<String, String> postData, final ObterexAccount.tryBind bindCallback, final boolean isLogin) {
        final boolean oldStateIsActive = ObterexSession.this.isActive();
        final String oldFpid = ObterexSession.this.fpid;
        RequestHelper.request(postData, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "[centurygame] login: fpid=" + data.optString("fpid"));
                try {
                    if (!isLogin && oldStateIsActive && data.has("fpid") && !oldFpid.equals(data.getString("fpid"))) {
                        if (accountType.getGroup().equals(ObterexAccountType.Group.Social) && bindCallback == null) {
                            Bundle params = new Bundle();
                            params.putString("social_type", accountType.getSocialType());
                            ObterexSdk.callApi("Social.logout",
                                    new Class[]{Bundle.class}, new Object[]{params});
                        }
                        ObterexError error;
                        String platformId = null;
                        if (postData.containsKey("platform_id")) {
                            platformId = postData.get("platform_id");
                        }
                        switch (accountType) {
                            case Facebook:
                                error = ObterexError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                error = ObterexError.NaverAccountBoundToOther;
                                break;
                            case Google:
                                error = ObterexError.GoogleAccountBoundToOther;
                                break;
                            case Twitter:
                                error = ObterexError.TwitterAccountBoundToOther;
                                break;
                            default:
                                error = ObterexError.AccountBoundToOther;
                        }
                        error.setExtra(platformId);
                        bindCallback.tryBindError(error);
                        return;
                    }

                    // Logout last account status
                    ObterexSdk.logUserLogout();
                    clear();
                    instance.accountType = accountType;
                    String accountTypeName = null;

                    if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                        snsPlatform = accountType.name();
                        snsId = postData.get("platform_id");
                        snsName = postData.get("platform_name");
                        snsAccessToken = postData.get("access_token");
                        email = postData.get("platform_email");
                        accountTypeName = postData.get("social_type");
                    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
                        email = postData.get("email");
                        accountTypeName = "email";
                    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Express)) {
                        if (data.has("email") && !data.isNull("email")) {
                            instance.accountType = ObterexAccountType.Email;
                            email = data.getString("email");
                            accountTypeName = "email";
                        }
                    }

                    // The same field rebuild as the first form, with the expiry in seconds added
                    // to the current time.
                    instance.fpid = data.getString("fpid");
                    instance.sessionKey = data.getString("session_key");
                    instance.expireOn = System.currentTimeMillis() / 1000 + data.getLong("session_expire_in");
                    instance.state = State.Active;

                    if (TextUtils.isEmpty(email)) {
                        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
                    } else {
                        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "account_email", email);
                    }

                    save();
                    if (data.has(KEY_UID_CREATE_TS) && !"0".equals(data.getString(KEY_UID_CREATE_TS))) {
                        // Update the cache variable
                        ContextUtils.getCurrentUser().update(accountTypeName, snsId, email,  data.getString(KEY_UID_CREATE_TS));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("fpid", instance.fpid);
                        long originalTime = Long.parseLong(data.getString(KEY_UID_CREATE_TS), 10);
                        long realTime = originalTime * 1000;
                        jsonObject.put(KEY_UID_CREATE_TS, realTime);
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "created_ts:" + jsonObject.toString());
                        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "created_ts", jsonObject.toString());
                    }

                    String fpid = data.getString("fpid");
                    boolean isNew = data.has(KEY_IS_NEW_USER) && data.getBoolean(KEY_IS_NEW_USER);
                    if (isNew) {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("new_user fpid:%s", fpid));
                        ObterexSdk.logNewUser(fpid);
                    } else {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("not new_user fpid:%s", fpid));
                    }
                    // A fresh login and a successful bind both end in tryBindSuccess with the
                    // shared instance.
                    bindCallback.tryBindSuccess(instance);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Both branches report the same parse error whatever the earlier state was.
                    if (!oldStateIsActive) {
                        bindCallback.tryBindError(ObterexError.FailedToParseAccountResponse);
                    } else {
                        bindCallback.tryBindError(ObterexError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(ObterexError error) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("login error:%s", error.toJsonString()));
                // Request errors go to tryBindError in either state.
                if (!oldStateIsActive) {
                    bindCallback.tryBindError(error);
                } else {
                    bindCallback.tryBindError(error);
                }
            }
        });
    }

	protected boolean isActive() {
		return state.equals(State.Active);
	}

	/**
	 * True in Opened or Active.
	 */
	protected boolean isOpened() {
		return !state.equals(State.Closed);
    }

	public String getFpid() {
    	return fpid;
    }

	public String getSessionKey() {
		return sessionKey;
	}

	public ObterexAccountType getAccountType() {
		return accountType;
	}

	public String getEmail() {
		return email;
	}

	public String getSnsPlatform() {
    	return snsPlatform;
    }

	public String getSnsId() {
    	return snsId;
    }

	public String getSnsName() {
    	return snsName;
    }

	public String getSnsAccessToken() {
    	return snsAccessToken;
    }

	public long getFirstLoginMillis() {
		return firstLoginMillis;
	}

	/**
	 * Changes only the in-memory value; nothing is stored until save() runs.
	 */
	protected void setAccountType(ObterexAccountType type) {
		accountType = type;
    }

	public void setSnsAccessToken(String accessToken) {
		snsAccessToken = accessToken;
	}

	public void setSnsId(String snsId) {
		this.snsId = snsId;
	}

	public void setSnsName(String snsName) {
		this.snsName = snsName;
	}

	public void setSnsPlatform(String snsPlatform) {
		this.snsPlatform = snsPlatform;
	}

	@Override
	public String toString() {
		// The expiry is printed as epoch seconds.
		return String.format("{fpid=%s, session_key=%s, expires=%d}", fpid, sessionKey, expireOn);
	}

	/**
	 * Needs a non-null accountType, since name() is called on it. snsId is expected in the form
	 * "prefix:id", and only its second colon-separated part is written, so "g:42" gives "42". The
	 * access token is added only when set, and a JSONException returns null.
	 */
	public String toJsonString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fpid", fpid);
			jsonObject.put("session_key", sessionKey);
			jsonObject.put("email", email);
			jsonObject.put("expire_on", expireOn);
			jsonObject.put("account_type", accountType.name());
			jsonObject.put("sns_platform", snsPlatform);
            if (snsId != null) {
                String[] snsIds = snsId.split(":");
                jsonObject.put("sns_id", snsIds[1]);
            }
            jsonObject.put("sns_name", snsName);
			if (snsAccessToken != null) {
				jsonObject.put("sns_access_token", snsAccessToken);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject.toString();
	}
}
