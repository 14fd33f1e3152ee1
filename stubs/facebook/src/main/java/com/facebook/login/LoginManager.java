// Stand-in for the Facebook SDK (not the real library): a login opens the stand-in's screen
// (FacebookActivity); its result, handed back through CallbackManager.onActivityResult, makes
// the current token and profile and reaches the last registered callback (a result without data
// is a cancel).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();
    private static final long TOKEN_LIFE_MS = 60L * 24 * 3600 * 1000;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // Any result that is not RESULT_OK with data counts as a cancel here; the
                        // SDK reports errors through onError.
                        if (resultCode != Activity.RESULT_OK || data == null) {
                            callback.onCancel();
                            return;
                        }
                        AccessToken token = new AccessToken(data.getStringExtra("access_token"),
                                data.getStringExtra("user_id"), data.getStringArrayListExtra("permissions"),
                                new Date(System.currentTimeMillis() + TOKEN_LIFE_MS));
                        AccessToken.setCurrentAccessToken(token);
                        Profile.setCurrentProfile(new Profile(token.getUserId()));
                        callback.onSuccess(new LoginResult(token));
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        Intent extras = new Intent().putExtra("login_behavior", loginBehavior.name());
        if (permissions != null) {
            extras.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        }
        FacebookActivity.open(activity, "login", CallbackManagerImpl.LOGIN, extras);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
