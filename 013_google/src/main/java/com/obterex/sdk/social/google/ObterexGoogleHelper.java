/*
 * Wraps Google games sign-in behind the SDK's social-login interface as one shared instance.
 * initialize must run first: it checks Play services, reads client_id from the config, builds a
 * sign-in client that asks for a server auth code, an ID token and the email, and loads any saved
 * account. login either reuses that account or opens the sign-in screen, whose result the host
 * must pass to onActivityResult. Both paths end in handleSignInResult, which reads the current
 * Play Games player and sends a SocialUser JSON to the callback that login stored.
 */
package com.obterex.sdk.social.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class ObterexGoogleHelper extends BaseSocialHelper {

    private final static String LOG_TAG = ObterexGoogleHelper.class.getSimpleName();

    /**
     * Request code that marks the sign-in screen's result, so onActivityResult can tell it apart
     * from other results passed to it.
     */
    private final static int RC_GET_TOKEN = 9002;

    /**
     * Created eagerly; every caller shares the same client, account and callback fields.
     */
    private final static ObterexGoogleHelper instance = new ObterexGoogleHelper();

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mAccount;

    private String clientId;

    /**
     * Holds the callback from the latest login call, so a second login replaces the callback of
     * one still waiting for its result.
     */
    private ObterexCallback loginCallback;

    public static ObterexGoogleHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // After a successful setup, later calls return here and keep the first config and client.
        if (isHelperInitialized())
            return;

        this.helperConfig = config;

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                ContextUtils.getCurrentActivity()) != ConnectionResult.SUCCESS) {
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, ObterexError.DeviceUnSupportGoogleService.toJsonString());
            helperInitialized = false;
            // No client is built on this path, so mGoogleSignInClient stays null and logout only
            // logs a failure.
            return;
        }
        // getString throws when client_id is missing; the exception leaves initialize before
        // helperInitialized is set.
        clientId = config.getString("client_id");
        // Only logs on a bad ID, so setup continues with it anyway.
        validateServerClientID(clientId);
        // Configure games sign-in to request a server auth code, an ID token
        // and the user's email address.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(clientId)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(ContextUtils.getCurrentActivity(), gso);
        // Loads an account saved by an earlier sign-in, so isUserLoggedIn can be true before any
        // login in this run.
        mAccount = GoogleSignIn.getLastSignedInAccount(ContextUtils.getCurrentActivity());
        helperInitialized = true;
    }

    @Override
    public String getPlatformName() {
        return "google";
    }

    @Override
    public void login(ObterexCallback callback) {

        loginCallback = callback;
        // The callback is called directly, so it must not be null.
        if ( !isHelperInitialized() ) {
            loginCallback.onError(ObterexError.GoogleSignInModeUnInit);
            return;
        }
        // The assignment reloads the saved account; if that gives null, the interactive sign-in
        // below runs instead.
        if (isUserLoggedIn() && (mAccount = GoogleSignIn.getLastSignedInAccount(ContextUtils.getCurrentActivity())) != null) {
            handleSignInResult();
        } else {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            ContextUtils.getCurrentActivity().startActivityForResult(signInIntent, RC_GET_TOKEN);
        }
    }

    @Override
    public void logout() {
        if (mGoogleSignInClient != null) {
            // Cleared before sign-out finishes, so isUserLoggedIn returns false at once, whether
            // or not sign-out succeeds.
            mAccount = null;
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(ContextUtils.getCurrentActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            boolean success = task.isSuccessful();
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "signOut(): " + (success ? "success" : "failed"));
                        }
                    });
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Google SignIn logout fail");
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        return mAccount != null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with other request codes are ignored, so the host can pass every result here.
        if (requestCode == RC_GET_TOKEN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails or is cancelled, which sends
                // the error to the login callback.
                mAccount = task.getResult(ApiException.class);
                handleSignInResult();
            } catch (ApiException e) {
                e.printStackTrace();
                final String msg = String.format("google signInResult:signInResult:failed msg=%s", e.getMessage());
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, msg);
                loginCallback.onError(ObterexError.LoginFailed);
            }
        }
    }

    private void handleSignInResult() {
        if ( this.mAccount == null ) {
            loginCallback.onError(ObterexError.LoginFailed);
            return;
        }
        Activity currentActivity = ContextUtils.getCurrentActivity();
        final PlayersClient playersClient = Games.getPlayersClient(currentActivity, this.mAccount);
        playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                // Starts from the account's values; the Play Games profile can replace the name
                // and picture below.
                String userId = mAccount.getId();
                String displayName = mAccount.getDisplayName();
                String email = mAccount.getEmail();
                String gender = null;
                Uri picUri = mAccount.getPhotoUrl();
                String idToken = mAccount.getIdToken();

                // Prefer the Play Games profile when it is available
                if (task != null && task.isSuccessful()) {
                    Player player = task.getResult();
                    displayName = player.getDisplayName();
                    if (player.hasIconImage()) {
                        picUri = player.getIconImageUri();
                    }
                }
                LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "display name:" + displayName);
                // When there is no photo, a null picture string is passed instead of calling
                // toString on null.
                SocialUser socialUser = new SocialUser(userId, picUri != null ? picUri.toString() : null,
                        displayName, gender, email, idToken);
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Google Plus Login Success uid = " + userId);
                loginCallback.onSuccess(socialUser.toJson());
            }
        });
    }

    private void validateServerClientID(String serverClientId) {
        String suffix = ".apps.googleusercontent.com";
        // trim drops outer spaces, so " x.apps.googleusercontent.com " passes, while "x.apps" is
        // only logged.
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, message);
        }
    }
}
