package com.obterex.sdk.payment.googleiab;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.ObterexPayment;

import org.json.JSONArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's payment delegate: keeps each callback as text ("NAME:product" for errors). */
class Recorder implements ObterexPayment.Delegate {
    final List<String> products = new CopyOnWriteArrayList<>();
    final List<String> errors = new CopyOnWriteArrayList<>();
    final List<String> purchases = new CopyOnWriteArrayList<>();
    final List<String> ongoing = new CopyOnWriteArrayList<>();

    @Override
    public void onInitializeSuccess(JSONArray products) {
        this.products.add(products.toString());
    }

    @Override
    public void onInitializeError(ObterexError err) {
        errors.add(err.name());
    }

    @Override
    public void onPurchaseSuccess(String productId, String receipt) {
        purchases.add(productId + "|" + receipt);
    }

    @Override
    public void onPurchaseError(ObterexError err) {
        errors.add(err.name() + ":" + err.getPaymentError().getProductId());
    }

    @Override
    public void onCheckOnGoingSubScriptOrder(JSONArray orders) {
        ongoing.add(orders.toString());
    }
}
