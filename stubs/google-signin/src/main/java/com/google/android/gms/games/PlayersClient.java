// Stand-in for Play Games (not the real library): the current player is the local user's (see
// SignInHubActivity) while their account is signed in; otherwise sign-in is required (status 4).
package com.google.android.gms.games;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final Context context;
    private final GoogleSignInAccount account;

    PlayersClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || !signedIn.getId().equals(account.getId())) {
            return Tasks.forException(new ApiException(4, "sign-in required"));
        }
        return Tasks.forResult(new Player(SignInHubActivity.PLAYER_NAME,
                Uri.parse("content://com.google.android.gms.games/players/" + account.getId() + "/icon")));
    }
}
