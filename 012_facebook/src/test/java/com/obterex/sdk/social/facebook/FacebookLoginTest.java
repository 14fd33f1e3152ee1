package com.obterex.sdk.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    /** The player logs in with Facebook through the account module, passing the Facebook screen; gives the fpid. */
    static String accountLogin() {
        final String[] told = new String[1];
        ObterexAccount.getInstance().setDelegate(new ObterexAccount.Delegate() {
            public void onLoginSuccess(ObterexSession s) { told[0] = s.getFpid(); }
            public void onLoginError(ObterexError e) { told[0] = "error " + e.getErrCode(); }
            public void onBindAccountSuccess(ObterexSession s) { }
            public void onBindAccountError(ObterexError e) { }
            public void onResetPasswordPending(String fpid) { }
            public void onResetPasswordError(ObterexError e) { }
            public void onLogout() { }
            public void onCloseUserCenter() { }
            public void onBindOrLoginSuccess(boolean isBind, ObterexSession s) { }
            public void onBindOrLoginError(ObterexError e) { }
            public void onBindSocialInfo(boolean ok, List<String> ids) { }
        });
        ObterexAccount.getInstance().login(ObterexAccountType.Facebook);
        FacebookTest.passScreen();
        TestGame.waitFor("account login", () -> told[0] != null);
        return told[0];
    }

    @Test
    public void facebookLoginGivesTheUser() throws Exception {
        TestGame.start("server-config.json");
        assertTrue(ObterexSdk.isModuleHelperEnabled("social", "facebook"));
        assertFalse(FacebookTest.loggedIn());

        // the Facebook screen asks for the config's permissions; the user signs in there
        FacebookTest.Answer login = new FacebookTest.Answer();
        ObterexSdk.loginSocial("facebook", login);
        Intent screen = FacebookTest.passScreen();
        assertEquals(Arrays.asList("public_profile", "email"), screen.getStringArrayListExtra("permissions"));
        JSONObject user = (JSONObject) login.waitFor().result;
        assertEquals(FacebookActivity.ME.getString("id"), user.getString("uid"));
        assertEquals("Local User", user.getString("name"));
        assertEquals("local.user@example.com", user.getString("email"));
        assertEquals(Profile.getCurrentProfile().getProfilePictureUri(150, 150).toString(), user.getString("pic"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), user.getString("access_token"));
        assertTrue(FacebookTest.loggedIn());

        // logged in: the next login answers without the screen
        FacebookTest.Answer again = new FacebookTest.Answer();
        ObterexSdk.loginSocial("facebook", again);
        assertEquals(user.toString(), again.waitFor().result.toString());
        assertNull(shadowOf(TestGame.activity).getNextStartedActivityForResult());

        Bundle facebook = new Bundle();
        facebook.putString("social_type", "Facebook");
        ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, facebook);
        assertFalse(FacebookTest.loggedIn());

        // the user leaves the Facebook screen
        FacebookTest.Answer cancelled = new FacebookTest.Answer();
        ObterexSdk.loginSocial("facebook", cancelled);
        ObterexSdk.onActivityResult(TestGame.activity,
                shadowOf(TestGame.activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(ObterexError.FacebookUserCanceledAction, cancelled.waitFor().error);
        assertFalse(FacebookTest.loggedIn());

        // the account module's Facebook login: the Facebook user signs in to the passport (login_with_sns)
        String fpid = accountLogin();
        assertEquals("[\"fb:" + FacebookActivity.ME.getString("id") + "\"]",
                TestGame.passport("method", "get_account_info", "fpid", fpid).getJSONObject("data").getJSONArray("platform_ids").toString());
        assertTrue(FacebookTest.loggedIn());
    }
}
