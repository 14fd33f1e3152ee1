package com.obterex.sdk.social.google;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /** What a login answered: the user's JSON or the error. */
    static class Login implements ObterexCallback {
        JSONObject user;
        ObterexError error;

        @Override
        public void onSuccess(JSONObject result) {
            user = result;
        }

        @Override
        public void onError(ObterexError e) {
            error = e;
        }

        Login waitForAnswer() {
            TestGame.waitFor("login answer", () -> user != null || error != null);
            return this;
        }
    }

    private static boolean loggedIn() {
        Bundle google = new Bundle();
        google.putString("social_type", "Google");
        return (Boolean) ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, google);
    }

    @Test
    public void googleLoginGoesThroughTheSignInScreen() throws Exception {
        // the device has Play services
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        TestGame.start("server-config.json");
        assertTrue(ObterexSdk.isModuleHelperEnabled("social", "google"));
        assertFalse(loggedIn());

        // the sign-in screen opens; the user signs in there and the game hands its result back
        Login login = new Login();
        ObterexSdk.loginSocial("google", login);
        ShadowActivity.IntentForResult started = shadowOf(TestGame.activity).getNextStartedActivityForResult();
        assertEquals(9002, started.requestCode);
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, started.intent).create().get());
        ObterexSdk.onActivityResult(TestGame.activity, started.requestCode, screen.getResultCode(), screen.getResultIntent());
        login.waitForAnswer();
        assertNull(login.error);
        // the Play Games name and icon are preferred to the account's; the id token is the access token
        assertEquals(SignInHubActivity.USER_ID, login.user.getString("uid"));
        assertEquals(SignInHubActivity.PLAYER_NAME, login.user.getString("name"));
        assertEquals(SignInHubActivity.USER_EMAIL, login.user.getString("email"));
        assertEquals("content://com.google.android.gms.games/players/" + SignInHubActivity.USER_ID + "/icon",
                login.user.getString("pic"));
        assertEquals("id-token:" + SignInHubActivity.USER_ID + "@1001-standin.apps.googleusercontent.com",
                login.user.getString("access_token"));
        assertTrue(loggedIn());
        // the log sent to the RUM server names the user but holds neither the id token nor the email
        TestGame.waitFor("login log", () -> loginLog() != null);
        assertTrue(loginLog().contains(SignInHubActivity.USER_ID));
        assertFalse(loginLog().contains(login.user.getString("access_token")));
        assertFalse(loginLog().contains(SignInHubActivity.USER_EMAIL));

        // signed in: the next login answers without the screen
        Login again = new Login();
        ObterexSdk.loginSocial("google", again);
        assertEquals(login.user.toString(), again.waitForAnswer().user.toString());
        assertNull(shadowOf(TestGame.activity).getNextStartedActivityForResult());

        Bundle google = new Bundle();
        google.putString("social_type", "Google");
        ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, google);
        TestGame.idle();
        assertFalse(loggedIn());

        // the user leaves the sign-in screen: the login ends as failed
        Login cancelled = new Login();
        ObterexSdk.loginSocial("google", cancelled);
        started = shadowOf(TestGame.activity).getNextStartedActivityForResult();
        ObterexSdk.onActivityResult(TestGame.activity, started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(ObterexError.LoginFailed, cancelled.waitForAnswer().error);
        assertFalse(loggedIn());

        // naver is listed in the config but its helper is not in the app: its login ends as unknown
        Login naver = new Login();
        ObterexSdk.loginSocial("naver", naver);
        assertEquals(ObterexError.UnknownAccountType, naver.waitForAnswer().error);
        Bundle naverType = new Bundle();
        naverType.putString("social_type", "Naver");
        ObterexSdk.callApi("Social.login", new Class[]{Bundle.class, ObterexCallback.class}, naverType, naver = new Login());
        assertEquals(ObterexError.UnknownAccountType, naver.waitForAnswer().error);
    }

    /** The RUM server's log line of the Google login's success, or null. */
    private static String loginLog() {
        for (String line : TestGame.server.events("/log/rum")) {
            if (line.contains("Google Plus Login Success")) {
                return line;
            }
        }
        return null;
    }
}
