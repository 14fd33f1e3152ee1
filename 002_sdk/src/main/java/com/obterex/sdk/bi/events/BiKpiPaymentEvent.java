/*
 * Core "payment" event that adds purchase details on top of the base properties.
 */
package com.obterex.sdk.bi.events;

import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

public class BiKpiPaymentEvent extends BiBaseEvent implements Proguard{


    public BiKpiPaymentEvent(String amount, String currency, String iapProductId, String iapProductName, String iapProductType,
                             String transactionId, String paymentProcessor, String dCurrencyReceivedType,
                             String mCurrencyReceived, String cItemsReceived, String orderId, int isTest) {

        super("payment", EventTag.Core);
        try {
            // Each argument is written under its own key. A null string becomes a JSON null rather
            // than being omitted, and is_test stays numeric.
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
            properties.addProperty("order_id", orderId);
            properties.addProperty("is_test", isTest);
            // A non-empty install source saved under install_source_network replaces the
            // install_source value set by the base constructor. Otherwise the base value stays.
            String installSource = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), "install_source_network", null);
            if(!TextUtils.isEmpty(installSource)) {
                properties.addProperty("install_source", installSource);
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, which leaves the properties added before the
            // failure.
            e.printStackTrace();
        }
    }
}
