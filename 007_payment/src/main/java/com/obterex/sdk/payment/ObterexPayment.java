package com.obterex.sdk.payment;

import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexPayment extends BaseModule {

    private static final String LOG_TAG = ObterexPayment.class.getSimpleName();

    /**
     * Created eagerly. The private constructor keeps this the only instance.
     */
    private static final ObterexPayment instance = new ObterexPayment();
    public static ObterexPayment getInstance() {
        return instance;
    }

    public interface Delegate {
        /* 
        Callback for retrieving products list.
        This is optional, but if you use this function to get product list when initialize succeeded,
        you don't have to hard code the product Ids, it could reduce errors.
        Here is the sample of order:
        [
            {"_id": "obterex.uni.basic.1", "price": "US$19.99", "desc": "$19.99", "currency": "USD"},
            {"_id": "obterex.uni.basic.2", "price": "US$99.99", "desc": "$99.99", "currency": "USD"},
            ......
        ]
        */
        void onInitializeSuccess(final JSONArray products);

        /*
        Called when initialize failed.
         */
        void onInitializeError(ObterexError err);

        /* 
        Callback upon purchase success
        productId: product id
        receipt: Receipt string (Android: InAppPurchaseData)
         */
        void onPurchaseSuccess(String productId, String receipt);

        /*
        Called when purchase error.
        err: error info indicated whether user cancel the order
         */
        void onPurchaseError(ObterexError err);

        /**
         * 检测到有订阅商品进行中的订单 （用于Android Google Play）
         * 您需要调用接口进行续费
         * @param orders  订单详情数据
         */
        void onCheckOnGoingSubScriptOrder(JSONArray orders);
    }

    private Delegate delegate;
    // For IAP
    private Map<String, BasePaymentHelper> paymentHelpers = new HashMap<String, BasePaymentHelper>();

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    private ObterexPayment() {
    }

    /**
     * Any failure, such as a missing "adapters" array or a helper class that cannot be found, is
     * caught and printed here. moduleInitialized then stays false, while helpers registered before
     * the failure stay in the map.
     */
    public void initialize(JSONObject paymentConfig) throws Exception {
        try {
            JSONArray adapters = paymentConfig.getJSONArray("adapters");
            for (int i = 0; i < adapters.length(); i++) {
                // Adapter names are lowercased, so the matching config key must be lowercase too.
                String adapterName = adapters.getString(i).toLowerCase();

                if (paymentConfig.has(adapterName)) {
                    JSONObject iapConfig = paymentConfig.getJSONObject(adapterName);
                    BasePaymentHelper paymentHelper = getHelper(adapterName);
                    // The helper is initialized before it is stored. A helper whose initialize
                    // throws is never registered.
                    paymentHelper.initialize(iapConfig);
                    // A repeated adapter name overwrites its entry after initializing the helper
                    // again.
                    this.paymentHelpers.put(adapterName, paymentHelper);
                }else {
                    // Adapters without a config block are skipped and do not stop the others.
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Payment adapter config error, please check !!!");
                }
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled helpers: " + this.paymentHelpers.keySet());
            this.moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Payment always reports that a logged-in user is required.
     */
    public boolean isUserLoginRequired() {
        return true;
    }

    private BasePaymentHelper getHelper(String adapterName) throws ClassNotFoundException,
        NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Lowercased again so the package segment and the class name are built from the same form
        // as the map key.
        adapterName = adapterName.toLowerCase();
        // The adapter name picks both package and class, e.g. "google" gives
        // com.obterex.sdk.payment.google.ObterexGoogleHelper. An empty name throws at charAt(0).
        String className = String.format("com.obterex.sdk.payment.%s.Obterex%c%sHelper",
            adapterName, Character.toUpperCase(adapterName.charAt(0)), adapterName.substring(1));
        // The helper comes from that class's static getInstance, so a given adapter always maps to
        // that one returned object.
        return (BasePaymentHelper)ReflectionUtils.invokeStaticMethod(className, "getInstance", null, new Object[0]);
    }

    public void onDestroy() {
        Set<String> keySet = this.paymentHelpers.keySet();
        for (String key : keySet) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onDestroy();
        }
    }

    /**
     * Every registered helper gets each result; HashMap gives no fixed order across helpers.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Set<String> keySet = this.paymentHelpers.keySet();
        for (String key : keySet) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String userId) {
        Set<String> keySet = this.paymentHelpers.keySet();
        for (String key : keySet) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onUserLogin(userId);
        }
    }

    @Override
    public void onUserLogout() {
        Set<String> keySet = this.paymentHelpers.keySet();
        for (String key : keySet) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onUserLogout();
        }
    }

    public void onPause() {
        Set<String> keySet = this.paymentHelpers.keySet();
        for (String key : keySet) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onPause();
        }
    }

    public void onResume() {
        Set<String> keySet = this.paymentHelpers.keySet();
        for (String key : keySet) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onResume();
        }
    }

    @Override
    public void netWorkConnection(boolean netWorkReachable) {
        super.netWorkConnection(netWorkReachable);
        LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onNetWorkConnect-payment:" + netWorkReachable);
    }
}
