/*
 * Signs a user in through Google Play Games sign-in and reports the account as SocialUser JSON
 * through a callback. A singleton is initialized once with a config holding "client_id". That step
 * builds the sign-in client and picks up any account already signed in. login either reuses that
 * account or launches the sign-in activity, whose result must be routed back through
 * onActivityResult. Both paths end in handleSignInResult, which fetches the Games player to refine
 * the name and photo before calling the stored callback, while logout clears the cached account
 * and signs the client out.
 */
package com.obterex.sdk.social.google;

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
    private static final String LOG_TAG = ObterexGoogleHelper.class.getSimpleName();
    /**
     * Eager singleton, so the client, account and callback fields below are shared by every caller
     * in the process.
     */
    private static final ObterexGoogleHelper instance = new ObterexGoogleHelper();
    /**
     * Request code that tags the sign-in activity launch; onActivityResult ignores results
     * carrying any other code.
     */
    private static final int RC_GET_TOKEN = 9002;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Cached signed-in account: non-null means logged in for isUserLoggedIn, and
     * handleSignInResult reads its id, email and token.
     */
    private GoogleSignInAccount mAccount;
    /**
     * Callback from the most recent login call; onActivityResult and handleSignInResult report to
     * it.
     */
    private ObterexCallback loginCallback;
    private String clientId;

    public static ObterexGoogleHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // Once initialized, later calls return here, so a new config has no effect; after a failed
        // Play services check the flag stays false and a later call tries again.
        if (isHelperInitialized()) {
            return;
        }
        this.helperConfig = helperConfig;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(ContextUtils.getCurrentActivity());
        if (result != ConnectionResult.SUCCESS) {
            // handle GoogleService if not supported on device
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, ObterexError.DeviceUnSupportGoogleService.toJsonString());
            helperInitialized = false;
            return;
        }
        // getString throws JSONException when "client_id" is absent, which propagates to the
        // caller and leaves the helper uninitialized.
        clientId = helperConfig.getString("client_id");
        // validateServerClientID only logs a mismatch, so initialization goes on with the given
        // ID.
        validateServerClientID(clientId);
        // Asks for a server auth code and an ID token for the same client ID, plus the email, on
        // top of the Games sign-in defaults.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(clientId)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(ContextUtils.getCurrentActivity(), gso);
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        mAccount = GoogleSignIn.getLastSignedInAccount(ContextUtils.getCurrentActivity());
        helperInitialized = true;
    }

    @Override
    public void login(ObterexCallback loginCallback) {
        // Stored before the initialization check so that even the uninitialized error reaches this
        // callback.
        this.loginCallback = loginCallback;
        if (!isHelperInitialized()) {
            this.loginCallback.onError(ObterexError.GoogleSignInModeUnInit);
            return;
        }

        // The assignment refreshes mAccount from the last signed-in account; if that is now null,
        // control falls through to the interactive sign-in.
        if (isUserLoggedIn()
                && (mAccount = GoogleSignIn.getLastSignedInAccount(ContextUtils.getCurrentActivity())) != null) {
            handleSignInResult();
            return;
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result reaches this helper only if the host activity forwards it to
        // onActivityResult.
        ContextUtils.getCurrentActivity().startActivityForResult(signInIntent, RC_GET_TOKEN);
    }

    @Override
    public void logout() {
        if (mGoogleSignInClient != null) {
            // Cleared before signOut finishes so isUserLoggedIn turns false at once; the sign-out
            // outcome is only logged.
            mAccount = null;
            mGoogleSignInClient.signOut().addOnCompleteListener(ContextUtils.getCurrentActivity(), new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    final boolean isSuccess = task.isSuccessful();
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                            "signOut(): " + (isSuccess ? "success" : "failed"));
                }
            });

        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Google SignIn logout fail");
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        return (mAccount != null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_GET_TOKEN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, which is
                // reported as LoginFailed.
                mAccount = task.getResult(ApiException.class);
                handleSignInResult();
            } catch (ApiException e) {
                e.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("google signInResult:signInResult:failed msg=%s",
                        e.getMessage()));
                loginCallback.onError(ObterexError.LoginFailed);
            }
        }
    }

    private void handleSignInResult() {
        if (mAccount == null) {
            loginCallback.onError(ObterexError.LoginFailed);
            return;
        }
        // The player lookup is asynchronous, so the login callback fires only from its completion
        // listener.
        PlayersClient client = Games.getPlayersClient(ContextUtils.getCurrentActivity(), mAccount);
        client.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                //account data
                String userId = mAccount.getId();
                String displayName = mAccount.getDisplayName();
                String email = mAccount.getEmail();
                Uri photoUrl = mAccount.getPhotoUrl();
                String token = mAccount.getIdToken();

                //player data,should get it with Games.getPlayersClient
                if (task != null && task.isSuccessful()) {
                    Player player = task.getResult();
                    displayName = player.getDisplayName();
                    if (player.hasIconImage()) {
                        photoUrl = player.getIconImageUri();
                    }
                }
                LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "display name:" + displayName);
                // The photo URI becomes a string or null; the fourth SocialUser argument is always
                // null here.
                SocialUser user = new SocialUser(userId, photoUrl != null ? photoUrl.toString() : null, displayName, null, email, token);
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Google Plus Login Success uid = " + userId);
                loginCallback.onSuccess(user.toJson());
            }
        });
    }

    /**
     * Checks only that the trimmed ID ends with the Google OAuth client suffix and logs a message
     * if not; it never throws.
     */
    private void validateServerClientID(String serverClientId) {
        String suffix = ".apps.googleusercontent.com";
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, message);

        }
    }

    @Override
    public String getPlatformName() {
        return "google";
    }

}
