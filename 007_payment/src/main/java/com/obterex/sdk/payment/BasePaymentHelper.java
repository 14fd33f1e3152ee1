/*
 * Abstract base for payment helpers. Subclasses must implement initialize and canMakePurchases,
 * while the lifecycle, activity-result and onPayment hooks are empty no-ops, so a helper overrides
 * only the events it needs.
 */
package com.obterex.sdk.payment;

import android.content.Intent;

import com.obterex.sdk.BaseModule;

import java.util.Map;

import org.json.JSONObject;

public abstract class BasePaymentHelper extends BaseModule{

	protected JSONObject helperConfig;
	protected boolean helperInitialized;

	@Override
	public abstract void initialize(JSONObject paymentHelperConfig) throws Exception;

	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
	
	public void onPayment(Map<String, String> extra) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	public abstract boolean canMakePurchases();

}
