// Stand-in for Google Play Billing Library 3.x (not the real library): a purchase, kept as the
// JSON the Play Store signed and its signature. Fields read: productId, purchaseToken, orderId,
// purchaseTime, purchaseState (a PurchaseState value, PURCHASED when absent), acknowledged.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    /**
     * Gives the raw JSON purchaseState, and PurchaseState here has only PURCHASED; the Play
     * Billing Library maps the JSON code 4 to PENDING and any other code to PURCHASED.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase && originalJson.equals(((Purchase) o).originalJson)
                && String.valueOf(signature).equals(String.valueOf(((Purchase) o).signature));
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
