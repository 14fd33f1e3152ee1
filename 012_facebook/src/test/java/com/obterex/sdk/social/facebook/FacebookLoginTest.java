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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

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
    }
}
