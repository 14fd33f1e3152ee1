package com.obterex.sdk.payment.googleiab;

import com.android.billingclient.api.PlayStore;
import com.obterex.sdk.TestGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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
        PlayStore.own("gems_499", "10001", false);
        ObterexGoogleiabHelper.getInstance().startHelper(GoogleiabPaymentTest.PRODUCTS);
        TestGame.waitFor("purchase", () -> !GoogleiabPaymentTest.game.purchases.isEmpty());
        assertTrue(GoogleiabPaymentTest.game.purchases.get(0).startsWith("gems_499|"));
        assertTrue(PlayStore.owned.isEmpty());
    }

    @Test
    public void ongoingSubscriptionsAndNonConsumablesAreReported() throws Exception {
        PlayStore.open(TestGame.server.storeKey(), false);
        PlayStore.own("vip.sub.999", "10001", true);
        PlayStore.own("sword_199", "10001", true);
        ObterexGoogleiabHelper.getInstance().setNonConsumpProductIds(Arrays.asList("sword_199"));
        GoogleiabPaymentTest.startHelper(Arrays.asList("vip.sub.999", "sword_199"));
        ObterexGoogleiabHelper.getInstance().onCheckOnGoingSubscriptOrders();
        TestGame.waitFor("both orders", () -> GoogleiabPaymentTest.game.ongoing.stream().anyMatch(o ->
                o.contains("\"product_id\":\"vip.sub.999\"") && o.contains("\"product_type\":\"sub\"")
                        && o.contains("\"product_id\":\"sword_199\"") && o.contains("\"product_type\":\"nonconsume\"")));
        assertEquals(2, PlayStore.owned.size());
    }

    @Test
    public void currencyOutsideTheWhiteListStopsBuying() {
        GoogleiabPaymentTest.startHelper(Arrays.asList("gems_100_JPY"));
        ObterexGoogleiabHelper.getInstance().buy("gems_100_JPY", "cargo-5");
        TestGame.waitFor("purchase error", () -> !GoogleiabPaymentTest.game.errors.isEmpty());
        assertEquals(Arrays.asList("UnsuccessfulPaymentCurrencyUnAvailable:gems_100_JPY"), GoogleiabPaymentTest.game.errors);
    }
}
