// Stand-in for Google Sign-In (not the real library): the sign-in screen. It signs in the one
// local user below at once and returns them as its result, with the email and an id token for the
// client id when the sign-in asked for them.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    /** The one local user. */
    public static final String USER_ID = "104200000000000000001";
    public static final String USER_NAME = "Local User";
    public static final String USER_EMAIL = "local.user@example.com";
    /** The local user's Play Games name. */
    public static final String PLAYER_NAME = "LocalPlayer";

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String EMAIL = "email";
    public static final String ID_TOKEN = "id_token";
    public static final String PHOTO = "photo";
    public static final String ID_TOKEN_CLIENT = "id_token_client";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent out = new Intent()
                .putExtra(ID, USER_ID)
                .putExtra(NAME, USER_NAME)
                .putExtra(PHOTO, "https://lh3.googleusercontent.com/a/" + USER_ID);
        if (in.getBooleanExtra(EMAIL, false)) {
            out.putExtra(EMAIL, USER_EMAIL);
        }
        String client = in.getStringExtra(ID_TOKEN_CLIENT);
        if (client != null) {
            out.putExtra(ID_TOKEN, "id-token:" + USER_ID + "@" + client);
        }
        setResult(RESULT_OK, out);
        finish();
    }
}
