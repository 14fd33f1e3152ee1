/*
 * Covers what the Google Play helper does with purchases already owned when it starts or when the
 * game asks about ongoing orders, plus a product in a currency outside the white list. Each test
 * reuses GoogleiabPaymentTest's once-per-JVM start and per-test reset. Purchases are seeded into
 * PlayStore.owned through own, and the tests then wait on the shared Recorder's lists. Some tests
 * depend on helper state left by earlier tests in the same JVM, such as loaded product details and
 * the non-consumable list.
 */
package com.obterex.sdk.payment.googleiab;

import com.android.billingclient.api.PlayStore;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Purchases found at start, and a currency outside the white list (which stops every later buy). */
@RunWith(RobolectricTestRunner.class)
public class GoogleiabRestoreTest {

    @Before
    public void setUp() throws Exception {
        GoogleiabPaymentTest.startGame();
    }

    @Test
    public void unfinishedPurchaseFoundAtStartIsVerifiedAndConsumed() throws Exception {
        PlayStore.open(TestGame.server.storeKey(), false);
        // Unacknowledged and unconsumed, this purchase is what the helper finds at start; after
        // verification it is consumed, leaving owned empty.
        PlayStore.own("gems_499", "10001", false);
        ObterexGoogleiabHelper.getInstance().startHelper(GoogleiabPaymentTest.PRODUCTS);
        TestGame.waitFor("purchase", () -> !GoogleiabPaymentTest.game.purchases.isEmpty());
        assertTrue(GoogleiabPaymentTest.game.purchases.get(0).startsWith("gems_499|"));
        assertTrue(PlayStore.owned.isEmpty());
    }

    @Test
    public void ongoingSubscriptionsAndNonConsumablesAreReported() throws Exception {
        PlayStore.open(TestGame.server.storeKey(), false);
        // Both purchases are acknowledged; the subscription and the non-consumable are reported
        // but not consumed, so both stay owned.
        PlayStore.own("vip.sub.999", "10001", true);
        PlayStore.own("sword_199", "10001", true);
        // Named as non-consumable, sword_199 is expected in the report with product_type
        // nonconsume.
        ObterexGoogleiabHelper.getInstance().setNonConsumpProductIds(Arrays.asList("sword_199"));
        GoogleiabPaymentTest.startHelper(Arrays.asList("vip.sub.999", "sword_199"));
        ObterexGoogleiabHelper.getInstance().onCheckOnGoingSubscriptOrders();
        // Both products must appear within a single report entry, not spread over several.
        TestGame.waitFor("both orders", () -> GoogleiabPaymentTest.game.ongoing.stream().anyMatch(o ->
                o.contains("\"product_id\":\"vip.sub.999\"") && o.contains("\"product_type\":\"sub\"")
                        && o.contains("\"product_id\":\"sword_199\"") && o.contains("\"product_type\":\"nonconsume\"")));
        // The pause and idle let any later report arrive, so the size check catches a second
        // report of the same orders.
        Thread.sleep(300);
        TestGame.idle();
        assertEquals(1, GoogleiabPaymentTest.game.ongoing.size());
        assertEquals(2, PlayStore.owned.size());
    }

    @Test
    public void checkWithNothingOwnedReportsOnce() throws Exception {
        // Reflection undoes a list that an earlier test in this JVM may have set.
        ReflectionHelpers.setField(ObterexGoogleiabHelper.getInstance(), "mNonConsumpProductIdsFormGame", null); // a game without non-consumables
        PlayStore.open(TestGame.server.storeKey(), false);
        ObterexGoogleiabHelper.getInstance().startHelper(Collections.<String>emptyList()); // no restore passes run beside the check
        TestGame.waitFor("init error", () -> !GoogleiabPaymentTest.game.errors.isEmpty());
        ObterexGoogleiabHelper.getInstance().onCheckOnGoingSubscriptOrders();
        TestGame.waitFor("orders", () -> !GoogleiabPaymentTest.game.ongoing.isEmpty());
        // With nothing owned, the report is the empty JSON array, delivered once.
        assertEquals(Arrays.asList("[]"), GoogleiabPaymentTest.game.ongoing);
    }

    /** The game lists no products, so no product details are loaded (this test runs first in its JVM). */
    @Test
    public void checkBeforeAnyProductDetailsReportsOwnedSubscriptions() throws Exception {
        PlayStore.open(TestGame.server.storeKey(), false);
        PlayStore.own("vip.sub.999", "10001", true);
        // With no products listed, the helper reports an init error and loads no details, yet the
        // check still finds the owned subscription.
        ObterexGoogleiabHelper.getInstance().startHelper(Collections.<String>emptyList());
        TestGame.waitFor("init error", () -> !GoogleiabPaymentTest.game.errors.isEmpty());
        ObterexGoogleiabHelper.getInstance().onCheckOnGoingSubscriptOrders();
        TestGame.waitFor("orders", () -> !GoogleiabPaymentTest.game.ongoing.isEmpty());
        assertTrue(GoogleiabPaymentTest.game.ongoing.get(0),
                GoogleiabPaymentTest.game.ongoing.get(0).contains("\"product_id\":\"vip.sub.999\""));
    }

    @Test
    public void unfinishedPurchaseOfAnUnlistedProductIsAcknowledged() throws Exception {
        PlayStore.open(TestGame.server.storeKey(), false);
        // gems_777 is not among the listed products; the helper still delivers it, but
        // acknowledges it instead of consuming it, so it stays owned and acknowledged.
        PlayStore.own("gems_777", "10001", false);
        GoogleiabPaymentTest.startHelper(GoogleiabPaymentTest.PRODUCTS);
        TestGame.waitFor("purchase", () -> !GoogleiabPaymentTest.game.purchases.isEmpty());
        assertTrue(GoogleiabPaymentTest.game.purchases.get(0).startsWith("gems_777|"));
        assertTrue(PlayStore.owned.get(0).isAcknowledged());
    }

    @Test
    public void purchaseFoundBeforeTheSdkHasAUserIsReportedUnlogged() throws Exception {
        PlayStore.open(TestGame.server.storeKey(), false);
        PlayStore.own("gems_499", "10001", false);
        // The current user is saved and put back in finally, so later tests keep the logged-in
        // user.
        UserInfo user = ContextUtils.getCurrentUser();
        ContextUtils.setCurrentUser(null); // as before the SDK's install
        try {
            ObterexGoogleiabHelper.getInstance().startHelper(GoogleiabPaymentTest.PRODUCTS);
            TestGame.waitFor("purchase error", () -> !GoogleiabPaymentTest.game.errors.isEmpty());
        } finally {
            ContextUtils.setCurrentUser(user);
        }
        assertEquals(Arrays.asList("UnsuccessfulPaymentUnLogin:gems_499"), GoogleiabPaymentTest.game.errors);
        // Without a user the purchase is not consumed, so it stays owned for a later pass.
        assertEquals(1, PlayStore.owned.size());
    }

    @Test
    public void currencyOutsideTheWhiteListStopsBuying() {
        // Listing succeeds, so the refusal comes at buy and names the product.
        GoogleiabPaymentTest.startHelper(Arrays.asList("gems_100_JPY"));
        ObterexGoogleiabHelper.getInstance().buy("gems_100_JPY", "cargo-5");
        TestGame.waitFor("purchase error", () -> !GoogleiabPaymentTest.game.errors.isEmpty());
        assertEquals(Arrays.asList("UnsuccessfulPaymentCurrencyUnAvailable:gems_100_JPY"), GoogleiabPaymentTest.game.errors);
    }
}
