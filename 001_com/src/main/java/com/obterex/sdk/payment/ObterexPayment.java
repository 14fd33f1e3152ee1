/*
 * Keeps one shared payment module that turns the "adapters" list in its config into payment
 * helpers and then relays app events to them. For each listed name, lowercased, that also has a
 * config section of the same name, initialize loads the helper class by reflection, passes it that
 * section and stores it in paymentHelpers. Any exception stops the loop and is only printed.
 * Helpers registered before the failure stay in the map, but moduleInitialized stays false.
 * Lifecycle, activity-result and login events reach every registered helper in map order. Purchase
 * results go to the Delegate set by the app.
 */
package com.obterex.sdk.payment;

import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.obterex.sdk.utils.LogUtil.LogType.d;

public class ObterexPayment extends BaseModule{
	private static final String LOG_TAG = ObterexPayment.class.getSimpleName();

	private static final ObterexPayment instance = new ObterexPayment();

	public static ObterexPayment getInstance() {
		return instance;
	}

	private Delegate delegate;

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public Delegate getDelegate() {
		return delegate;
	}

	/**
	 * Keyed by the lowercased adapter name. If a name appears twice in "adapters", the later entry
	 * replaces the earlier one.
	 */
	private Map<String, BasePaymentHelper> paymentHelpers = new HashMap<String, BasePaymentHelper>();

	/**
	 * Callbacks the app implements and registers with setDelegate. Helpers fetch it through
	 * getDelegate when they need to report a result, so it must be set before a purchase starts.
	 */
	public interface Delegate {
		abstract void onInitializeSuccess(JSONArray products);

		abstract void onInitializeError(ObterexError error);

		abstract void onPurchaseSuccess(String productId, String throughCargo);

		abstract void onPurchaseError(ObterexError error);

		abstract void onCheckOnGoingSubScriptOrder(JSONArray onGoingOrderList);
	}

	private ObterexPayment() {
	}

	@Override
	public void initialize(JSONObject config) throws Exception {
		try {
			JSONArray helperNames = config.getJSONArray("adapters");
			for (int i = 0; i < helperNames.length(); i++) {
				String helperName = helperNames.getString(i).toLowerCase();
				// A name with no matching config section is logged and skipped, so the other
				// adapters can still load.
				if (config.has(helperName)){
					JSONObject helperConfig = config.getJSONObject(helperName);
					BasePaymentHelper paymentHelper = getHelper(helperName);
					paymentHelper.initialize(helperConfig);
					paymentHelpers.put(helperName, paymentHelper);
				}else {
					LogUtil.terminal(d,null,LOG_TAG,"Payment adapter config error, please check !!!");
				}
			}
			LogUtil.terminal(d, null, LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());
			// Reached only if every listed adapter loaded and initialized without throwing.
			moduleInitialized = true;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private BasePaymentHelper getHelper(String helperName)
			throws ClassNotFoundException,
			NoSuchMethodException,
			IllegalAccessException,
			InvocationTargetException {
		helperName = helperName.toLowerCase();
		// Builds the class name from the helper name, so "alipay" resolves to
		// com.obterex.sdk.payment.alipay.ObterexAlipayHelper. Only the first letter is capitalized
		// and the rest stays lowercase. The class must expose a static no-argument getInstance.
		return (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(
				String.format("com.obterex.sdk.payment.%s.Obterex%c%sHelper",
						helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1)),
				"getInstance",
				null);
	}

	@Override
	public void onDestroy() {
		for (String helperName : paymentHelpers.keySet()) {
			paymentHelpers.get(helperName).onDestroy();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (String helperName : paymentHelpers.keySet()) {
			paymentHelpers.get(helperName).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onUserLogin(String userId) {
		for (String helperName : paymentHelpers.keySet()) {
			paymentHelpers.get(helperName).onUserLogin(userId);
        }
	}

	@Override
	public void onUserLogout() {
		for (String helperName : paymentHelpers.keySet()) {
			paymentHelpers.get(helperName).onUserLogout();
		}
	}

	@Override
	public void onPause() {
		for (String helperName : paymentHelpers.keySet()) {
			paymentHelpers.get(helperName).onPause();
		}
	}

	@Override
	public void onResume() {

		for (String helperName : paymentHelpers.keySet()) {
			paymentHelpers.get(helperName).onResume();
		}
	}

	@Override
	public void netWorkConnection(boolean isNetWorkConnect) {
		super.netWorkConnection(isNetWorkConnect);
		// The base class handles the state change. This override only adds a log line and does not
		// notify the helpers.
		LogUtil.terminal(d,null,"network_change","onNetWorkConnect-payment:"+isNetWorkConnect);

	}

	@Override
	public boolean isUserLoginRequired() {
		return true;
	}
}
