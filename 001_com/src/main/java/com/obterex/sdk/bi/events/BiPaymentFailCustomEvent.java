/*
 * Builds a Custom-tagged payment_fail event with the same purchase fields as the payment event
 * plus the error text passed as errorOriginal. It has no order_id, no is_test and no install
 * source override.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;

public class BiPaymentFailCustomEvent extends BiBaseEvent implements Proguard {
    public BiPaymentFailCustomEvent(String amount, String currency, String iapProductId, String iapProductName, String iapProductType, String transactionId, String paymentProcessor, String dCurrencyReceivedType, String mCurrencyReceived, String cItemsReceived, String errorOriginal) {
        super("payment_fail", EventTag.Custom);
        try {
            // Null arguments become JSON nulls. An exception while adding is printed, and the
            // event keeps the keys added before it, so trace() can still send it.
            super.properties.addProperty("amount", amount);
            super.properties.addProperty("currency", currency);
            super.properties.addProperty("iap_product_id", iapProductId);
            super.properties.addProperty("iap_product_name", iapProductName);
            super.properties.addProperty("iap_product_type", iapProductType);
            super.properties.addProperty("transaction_id", transactionId);
            super.properties.addProperty("payment_processor", paymentProcessor);
            super.properties.addProperty("d_currency_received_type", dCurrencyReceivedType);
            super.properties.addProperty("m_currency_received", mCurrencyReceived);
            super.properties.addProperty("c_items_received", cItemsReceived);
            super.properties.addProperty("error_original", errorOriginal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
