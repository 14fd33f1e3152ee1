/*
 * Custom "payment_fail" event with the attempted purchase details and the raw error text. Unlike
 * the payment event, it has no order_id, no is_test and no install-source override.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;

public class BiPaymentFailCustomEvent extends BiBaseEvent implements Proguard{


    public BiPaymentFailCustomEvent(String amount, String currency, String iapProductId, String iapProductName, String iapProductType,
                                    String transactionId, String paymentProcessor, String dCurrencyReceivedType,
                                    String mCurrencyReceived, String cItemsReceived, String errorOriginal) {

        super("payment_fail", EventTag.Custom);
        try {
            // A null argument is written as a JSON null rather than left out.
            properties.addProperty("amount", amount);
            properties.addProperty("currency", currency);
            properties.addProperty("iap_product_id", iapProductId);
            properties.addProperty("iap_product_name", iapProductName);
            properties.addProperty("iap_product_type", iapProductType);
            properties.addProperty("transaction_id", transactionId);
            properties.addProperty("payment_processor", paymentProcessor);
            properties.addProperty("d_currency_received_type", dCurrencyReceivedType);
            properties.addProperty("m_currency_received", mCurrencyReceived);
            properties.addProperty("c_items_received", cItemsReceived);
            properties.addProperty("error_original", errorOriginal);
        } catch (Exception e) {
            // A failure is printed and swallowed, so the event keeps the properties added up to
            // that point.
            e.printStackTrace();
        }
    }

}
