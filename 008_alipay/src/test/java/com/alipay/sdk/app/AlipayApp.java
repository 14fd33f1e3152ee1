/*
 * Swaps PayTask's static cashier. open installs one that records each order string and answers
 * with a map whose resultStatus is 9000. close restores the cashier that was in place when this
 * class loaded.
 */
package com.alipay.sdk.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Alipay app's part in tests: pays every signed order it is given and keeps it. */
public final class AlipayApp {

    public static final List<String> paidOrders = new CopyOnWriteArrayList<>();
    /**
     * Captured at class load, so close returns PayTask to the cashier present then, whatever open
     * put in its place.
     */
    private static final PayTask.Cashier NONE = PayTask.cashier;

    private AlipayApp() {
    }

    public static void open() {
        PayTask.cashier = (activity, orderInfo) -> {
            paidOrders.add(orderInfo);
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "9000");
            result.put("result", "{\"out_trade_no\":\"paid\"}");
            result.put("memo", "");
            return result;
        };
    }

    public static void close() {
        PayTask.cashier = NONE;
    }
}
