// Stand-in for Google Play Billing Library 3.x (not the real library): the details of one SKU,
// kept as JSON. This stand-in makes them from the SKU id, split at '.', '_' and '-': a part that
// starts with "sub" makes it a subscription, else it is in-app; the last part made of digits is
// the price in cents (else 99); a part of three capital letters is the currency (else USD).
// E.g. "gems_499" is in-app at 4.99 USD, "vip.sub.999.EUR" a subscription at 9.99 EUR.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    static SkuDetails fromSku(String sku) {
        String type = BillingClient.SkuType.INAPP;
        long cents = 99;
        String currency = "USD";
        for (String part : sku.split("[._-]")) {
            if (part.startsWith("sub")) {
                type = BillingClient.SkuType.SUBS;
            } else if (part.matches("[0-9]{1,9}")) {
                cents = Long.parseLong(part);
            } else if (part.matches("[A-Z]{3}")) {
                currency = part;
            }
        }
        try {
            JSONObject json = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", String.format("%d.%02d %s", cents / 100, cents % 100, currency))
                    .put("price_amount_micros", cents * 10000)
                    .put("price_currency_code", currency)
                    .put("title", sku)
                    .put("description", sku);
            return new SkuDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
