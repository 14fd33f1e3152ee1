// Stand-in for the Alipay SDK's PayTask (not the real library). No Alipay app takes payment here:
// payV2 answers resultStatus "6001" (the user left without paying). It asks `cashier` for the
// answer, which only code in this package can replace (a test playing the Alipay app's part).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    interface Cashier {
        Map<String, String> pay(Activity activity, String orderInfo);
    }

    static Cashier cashier = (activity, orderInfo) -> {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "no Alipay app to pay");
        return result;
    };

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Pays the signed order; blocks, so it is called off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        return cashier.pay(activity, orderInfo);
    }
}
