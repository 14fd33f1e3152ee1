/*
 * Drives Alipay purchases end to end: the helper builds an order string, PayTask hands it to
 * whichever cashier AlipayApp installed, and the outcome reaches the game's delegate and the
 * server's event logs. startGame builds the SDK and the recording delegate once per JVM. Before
 * every test it empties the recorded lists and closes the Alipay app, so a test that wants a paid
 * order opens the app itself. Results arrive asynchronously, so tests wait on the recorded lists
 * before asserting.
 */
package com.obterex.sdk.payment.alipay;

import com.alipay.sdk.app.AlipayApp;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.payment.ObterexPayment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlipayPaymentTest {

    /** The game's payment delegate: purchases as "product|cargo", errors as "NAME:product". */
    static class Game implements ObterexPayment.Delegate {
        /**
         * Copy-on-write lists, because delegate callbacks may add entries from another thread
         * while the test thread polls them.
         */
        final List<String> purchases = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();

        public void onInitializeSuccess(JSONArray products) {
        }

        public void onInitializeError(ObterexError err) {
        }

        public void onPurchaseSuccess(String productId, String receipt) {
            purchases.add(productId + "|" + receipt);
        }

        public void onPurchaseError(ObterexError err) {
            // Records the error's name with the product id the payment error carries, for example
            // InvalidPaymentRequestData:gems_600.
            errors.add(err.name() + ":" + err.getPaymentError().getProductId());
        }

        public void onCheckOnGoingSubScriptOrder(JSONArray orders) {
        }
    }

    static Game game;

    /** The game's start, once: SDK and delegate, then login if asked (which brings payment up). */
    static void startGame(boolean login) throws Exception {
        // Only the first call per JVM starts the SDK and logs in, so that first call's login flag
        // decides for every later test in the same JVM.
        if (game == null) {
            TestGame.start("server-config.json");
            if (login) {
                ObterexSdk.logUserLogin("10002");
            }
            game = new Game();
            ObterexPayment.getInstance().setDelegate(game);
        }
        game.purchases.clear();
        game.errors.clear();
        // Closing resets the cashier, so each test starts with an app that does not pay.
        AlipayApp.close();
    }

    @Before
    public void setUp() throws Exception {
        startGame(true);
    }

    @Test
    public void unpaidOrderIsAnError() {
        ObterexAlipayHelper.getInstance().buy("gems_600", "cargo-a", "600");
        // The wait ends on the first recorded error; the assertion then also checks that exactly
        // one error was recorded.
        TestGame.waitFor("purchase error", () -> !game.errors.isEmpty());
        assertEquals(Arrays.asList("InvalidPaymentRequestData:gems_600"), game.errors);
    }

    @Test
    public void paidOrderSignedByTheServerSucceedsAndIsLogged() {
        AlipayApp.open();
        ObterexAlipayHelper.getInstance().buy("gems_600", "cargo-b", "600");
        // Waits for either outcome, so a failure ends the wait at once and shows up in the
        // assertion below.
        TestGame.waitFor("purchase", () -> !game.purchases.isEmpty() || !game.errors.isEmpty());
        assertEquals(Arrays.asList("gems_600|cargo-b"), game.purchases);
        String order = AlipayApp.paidOrders.get(AlipayApp.paidOrders.size() - 1);
        // The order string is expected to start with the configured app id and an alipay- trade
        // number. It must also carry subject, total_amount and passback_params, taken from buy's
        // three arguments, before the signature.
        assertTrue(order, order.startsWith("app_id=standin_game.alipay&out_trade_no=alipay-")
                && order.contains("&subject=gems_600&total_amount=600&passback_params=cargo-b&sign="));
        TestGame.waitFor("BI payment event", () -> TestGame.server.events(".core").stream()
                .anyMatch(e -> e.contains("\"payment\"") && e.contains("\"iap_product_id\":\"gems_600\"")
                        && e.contains("\"payment_processor\":\"alipay\"") && e.contains("\"currency\":\"CNY\"")));
    }

    @Test
    public void paidAmountInFenIsLoggedInYuan() {
        AlipayApp.open();
        // An amount of 50 fen is expected in the BI event as 0.50 yuan, with two decimals kept.
        ObterexAlipayHelper.getInstance().buy("gems_50", "cargo-e", "50");
        TestGame.waitFor("purchase", () -> !game.purchases.isEmpty() || !game.errors.isEmpty());
        assertEquals(Arrays.asList("gems_50|cargo-e"), game.purchases);
        TestGame.waitFor("BI payment event", () -> TestGame.server.events(".core").stream()
                .anyMatch(e -> e.contains("\"iap_product_id\":\"gems_50\"") && e.contains("\"amount\":\"0.50\"")));
    }

    @Test
    public void orderTheServerRefusesIsAnErrorLoggedAsAlipay() {
        // An amount of 0 is one the server refuses, so the delegate gets InvalidPaymentRequestData
        // and a payment_fail event with processor alipay reaches /log/bi.
        ObterexAlipayHelper.getInstance().buy("gems_600", "cargo-d", "0");
        TestGame.waitFor("purchase error", () -> !game.errors.isEmpty());
        assertEquals(Arrays.asList("InvalidPaymentRequestData:gems_600"), game.errors);
        TestGame.waitFor("BI payment_fail event", () -> TestGame.server.events("/log/bi").stream()
                .anyMatch(e -> e.contains("\"payment_fail\"") && e.contains("\"payment_processor\":\"alipay\"")));
    }
}
