/*
 * Checks that buying through the Alipay helper without a login reports UnsuccessfulPaymentUnLogin
 * for the product. startGame(false) skips the login only if this JVM has not yet started a game,
 * because the shared game field is set just once.
 */
package com.obterex.sdk.payment.alipay;

import com.obterex.sdk.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** A fresh game where nobody has logged in. */
@RunWith(RobolectricTestRunner.class)
public class AlipayLoginTest {

    @Test
    public void buyWithoutLoginIsRefused() throws Exception {
        AlipayPaymentTest.startGame(false);
        ObterexAlipayHelper.getInstance().buy("gems_600", "cargo-c", "600");
        TestGame.waitFor("purchase error", () -> !AlipayPaymentTest.game.errors.isEmpty());
        assertEquals(Arrays.asList("UnsuccessfulPaymentUnLogin:gems_600"), AlipayPaymentTest.game.errors);
    }
}
