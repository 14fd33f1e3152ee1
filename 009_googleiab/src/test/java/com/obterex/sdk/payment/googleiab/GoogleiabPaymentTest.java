/*
 * Drives Google Play billing through the SDK's helper: product listing, buying, server
 * verification followed by consumption, refused and retried verification, and unknown products.
 * startGame marks Play services as installed on every call. Once per JVM it also starts the SDK,
 * logs in user 10001 and sets a Recorder delegate. Before every test it clears the recorded lists
 * and closes PlayStore, so clients do not pay unless a test opens the store. Tests that want paid
 * purchases open PlayStore before startHelper.
 */
package com.obterex.sdk.payment.googleiab;

import android.content.pm.PackageInfo;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.payment.ObterexPayment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleiabPaymentTest {

    /**
     * One consumable and one subscription; the listing test expects gems_499 as inapp and
     * vip.sub.999 as subs.
     */
    static final List<String> PRODUCTS = Arrays.asList("gems_499", "vip.sub.999");
    static Recorder game;

    /** The game's start, once: SDK, login (which brings payment up), delegate; Play services on the device. */
    static void startGame() throws Exception {
        // Repeated on every call, outside the once-only start, so the helper sees a package named
        // com.google.android.gms in Robolectric's package manager.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        if (game == null) {
            TestGame.start("server-config.json");
            ObterexSdk.logUserLogin("10001");
            game = new Recorder();
            ObterexPayment.getInstance().setDelegate(game);
        }
        game.products.clear();
        game.errors.clear();
        game.purchases.clear();
        game.ongoing.clear();
        PlayStore.close();
    }

    static void startHelper(List<String> productIds) {
        ObterexGoogleiabHelper.getInstance().startHelper(productIds);
        // Waits only for a product listing, so it suits only product lists the helper accepts; an
        // empty list yields an init error instead.
        TestGame.waitFor("products", () -> !game.products.isEmpty());
    }

    @Before
    public void setUp() throws Exception {
        startGame();
    }

    @Test
    public void startHelperListsTheGamesProductsOrReportsTheirLack() {
        startHelper(PRODUCTS);
        assertTrue(game.products.get(0), game.products.get(0).contains("\"productId\":\"gems_499\",\"type\":\"inapp\""));
        assertTrue(game.products.get(0), game.products.get(0).contains("\"productId\":\"vip.sub.999\",\"type\":\"subs\""));

        ObterexGoogleiabHelper.getInstance().startHelper(Collections.<String>emptyList());
        TestGame.waitFor("init error", () -> !game.errors.isEmpty());
        assertEquals(Arrays.asList("GoogleBillingProductListIsNullFormGame"), game.errors);
    }

    @Test
    public void unpaidPurchaseIsCanceled() {
        startHelper(PRODUCTS);
        // PlayStore is closed here, so the client does not pay and the flow ends as a user cancel.
        ObterexGoogleiabHelper.getInstance().buy("gems_499", "cargo-1");
        TestGame.waitFor("purchase error", () -> !game.errors.isEmpty());
        assertEquals(Arrays.asList("GoogleIabUserCanceled:gems_499"), game.errors);
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndLogged() throws Exception {
        // Signed with the store key the test server checks, so verification succeeds; the purchase
        // is then consumed, leaving owned empty, and a BI payment event of 4.99 USD is expected.
        PlayStore.open(TestGame.server.storeKey(), false);
        startHelper(PRODUCTS);
        ObterexGoogleiabHelper.getInstance().buy("gems_499", "cargo-2");
        TestGame.waitFor("purchase", () -> !game.purchases.isEmpty() || !game.errors.isEmpty());
        assertEquals(Arrays.asList("gems_499|cargo-2"), game.purchases);
        assertTrue(PlayStore.owned.isEmpty());
        TestGame.waitFor("BI payment event", () -> TestGame.server.events(".core").stream()
                .anyMatch(e -> e.contains("\"payment\"") && e.contains("\"iap_product_id\":\"gems_499\"")
                        && e.contains("\"amount\":\"4.99\"") && e.contains("\"currency\":\"USD\"")));
    }

    @Test
    public void purchaseTheServerRefusesIsReportedAndKept() throws Exception {
        // Passing true forges the signature, so the server refuses the purchase; it is not
        // consumed and stays owned.
        PlayStore.open(TestGame.server.storeKey(), true);
        startHelper(PRODUCTS);
        ObterexGoogleiabHelper.getInstance().buy("gems_499", "cargo-3");
        TestGame.waitFor("purchase error", () -> !game.errors.isEmpty());
        assertEquals(Arrays.asList("UnsuccessfulPaymentResponsedata:gems_499"), game.errors);
        assertEquals(1, PlayStore.owned.size());
    }

    @Test
    public void paymentServerApiSendsThePurchaseToTheServer() throws Exception {
        startHelper(PRODUCTS);
        PlayStore.open(TestGame.server.gameKey(), false); // signed with the key every app holds
        // Signed with the game key rather than the store key, the data is refused by the server,
        // giving the same error as a forged signature.
        Purchase purchase = PlayStore.own("gems_499", "10001", false);
        // The signature travels inside the same JSON object as the purchase fields.
        JSONObject data = new JSONObject(purchase.getOriginalJson()).put("signature", purchase.getSignature());
        ObterexGoogleiabHelper.getInstance().paymentServerApi(1, data.toString());
        TestGame.waitFor("purchase error", () -> !game.errors.isEmpty());
        assertEquals(Arrays.asList("UnsuccessfulPaymentResponsedata:gems_499"), game.errors);
    }

    @Test
    public void answerWithoutDataIsSentThreeTimesInAllThenReported() throws Exception {
        PlayStore.open(TestGame.server.storeKey(), false);
        startHelper(PRODUCTS);
        ObterexGoogleiabHelper helper = ObterexGoogleiabHelper.getInstance();
        // Copied by re-parsing below, so the changed URL goes into a new object and config keeps
        // its original values for the finally block.
        JSONObject config = TestGame.server.configSet().getJSONObject("payment").getJSONObject("googleiab");
        // the server's log intake answers {"status":1} with no "data"
        helper.initialize(new JSONObject(config.toString()).put("payment_server_url", TestGame.server.url() + "/log/verify"));
        try {
            helper.buy("vip.sub.999", "cargo-5");
            TestGame.waitFor("purchase error", () -> !game.errors.isEmpty());
        } finally {
            helper.initialize(config);
        }
        assertEquals(Arrays.asList("FailedToConnectPaymentServer:vip.sub.999"), game.errors);
        // Three uploads to /log/verify are expected: the first request and two retries before
        // FailedToConnectPaymentServer is reported.
        assertEquals(3, TestGame.server.uploads().stream().filter(u -> u.path().equals("/log/verify")).count());
    }

    @Test
    public void unknownProductIsNotBought() {
        startHelper(PRODUCTS);
        // gems_999 was never listed, so it is not among the loaded product details.
        ObterexGoogleiabHelper.getInstance().buy("gems_999", "cargo-4");
        TestGame.waitFor("purchase error", () -> !game.errors.isEmpty());
        assertEquals(Arrays.asList("GoogleBillingBuyingSKUNotInDetailList:gems_999"), game.errors);
    }
}
