// Stand-in for Google Sign-In (not the real library): the account comes from the sign-in
// screen's result intent (none there: the sign-in was cancelled, status 12501) and stays signed
// in, in memory, until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInHubActivity.ID) == null) {
            return Tasks.forException(new ApiException(12501, "sign-in cancelled"));
        }
        String photo = data.getStringExtra(SignInHubActivity.PHOTO);
        lastSignedIn = new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.ID),
                data.getStringExtra(SignInHubActivity.NAME), data.getStringExtra(SignInHubActivity.EMAIL),
                data.getStringExtra(SignInHubActivity.ID_TOKEN), photo != null ? Uri.parse(photo) : null);
        return Tasks.forResult(lastSignedIn);
    }
}
