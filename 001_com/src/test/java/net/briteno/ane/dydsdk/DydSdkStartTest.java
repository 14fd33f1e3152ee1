/*
 * Runs the whole path once in a fresh app: start, a Play Store opened with the server's store key,
 * two init calls that each have one argument of the wrong type, a guest login and a Google
 * purchase. A wrong appid is reported as a trace event and init still succeeds, and a platform
 * that is not a String also succeeds. The paid purchase ends in PAY_SUCCESS, and nothing is left
 * owned.
 */
package net.briteno.ane.dydsdk;

import com.android.billingclient.api.PlayStore;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A fresh app, where the Play Store takes payment. */
@RunWith(RobolectricTestRunner.class)
public class DydSdkStartTest {

    @Test
    public void initWithABadArgumentTracesItAndStillInstallsThenAPaidGooglePurchaseSucceeds() throws Exception {
        Air.start();
        PlayStore.open(TestGame.server.storeKey(), false);
        Air.call("init", "1001", "3f6e8d55bb1f250d75bbe325348c2110", "sandbox", "gems_499", "google"); // appid not an int
        assertTrue(Air.events("trace").get(0).startsWith("初始化参数类型错误！"));
        assertEquals("初始化SDK成功", Air.await(DydSdkEventStatus.INIT_SUCCESS, 1)); // with the defaults
        Air.call("init", 1001, "3f6e8d55bb1f250d75bbe325348c2110", "sandbox", "gems_499", 0); // platform not a String
        assertEquals("初始化SDK成功", Air.await(DydSdkEventStatus.INIT_SUCCESS, 2));
        assertTrue(ObterexSdk.isSdkInstalled());

        Air.login();
        Air.call("pay", "gems_499", "cargo-p", 499, "USD", 0);
        assertEquals("支付成功！", Air.await(DydSdkEventStatus.PAY_SUCCESS, 1));
        assertTrue(PlayStore.owned.isEmpty()); // verified by the server and consumed
    }
}
