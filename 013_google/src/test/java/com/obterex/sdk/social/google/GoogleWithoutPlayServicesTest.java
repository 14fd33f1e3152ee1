/*
 * Checks the case where the Play services package is not installed on the device. The social
 * module still starts, but its google helper stays off, so a Google login answers at once with
 * GoogleSignInModeUnInit and no sign-in screen is launched. GoogleSignInTest.Login collects the
 * callback's answer.
 */
package com.obterex.sdk.social.google;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleWithoutPlayServicesTest {

    @Test
    public void googleLoginWithoutPlayServicesFailsAtOnce() throws Exception {
        TestGame.start("server-config.json");
        assertTrue(ObterexSdk.isModuleEnabled("social"));
        // The Play services package is never installed here, so the google helper is not enabled.
        assertFalse(ObterexSdk.isModuleHelperEnabled("social", "google"));

        GoogleSignInTest.Login login = new GoogleSignInTest.Login();
        ObterexSdk.loginSocial("google", login);
        assertEquals(ObterexError.GoogleSignInModeUnInit, login.waitForAnswer().error);
        // No activity was started for a result, so the user never saw a sign-in screen.
        assertNull(shadowOf(TestGame.activity).getNextStartedActivityForResult());
    }
}
