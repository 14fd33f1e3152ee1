/*
 * Builds the Core-tagged payment event. The base constructor fills the common fields, then the
 * payment details passed in are added to properties. A stored install source network, when
 * present, replaces install_source.
 */
package com.obterex.sdk.bi.events;

import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

public class BiKpiPaymentEvent extends BiBaseEvent implements Proguard {
    public BiKpiPaymentEvent(String amount, String currency, String iapProductId, String iapProductName, String iapProductType, String transactionId, String paymentProcessor, String dCurrencyReceivedType, String mCurrencyReceived, String cItemsReceived, String orderId, int isTest) {
        super("payment", EventTag.Core);
        try {
            // Gson stores a null string argument as JSON null rather than leaving the key out, and
            // is_test goes in as a number.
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
            super.properties.addProperty("order_id", orderId);
            super.properties.addProperty("is_test", isTest);
            // The install_source_network value from local storage replaces the install_source set
            // by the base class only when it is non-empty. Otherwise the base value, if any,
            // stays.
            String installSourceNetwork = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), "install_source_network", null);
            if (!TextUtils.isEmpty(installSourceNetwork))
                super.properties.addProperty("install_source", installSourceNetwork);
        } catch (Exception e) {
            // An exception is printed and leaves out the keys not yet added, and the event can
            // still be traced.
            e.printStackTrace();
        }
    }
}
