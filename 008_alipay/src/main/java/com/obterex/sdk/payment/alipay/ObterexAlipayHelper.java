/*
 * Runs an Alipay purchase: buy checks for a user id recorded by onUserLogin, resolves the payment
 * delegate, then posts the product, cargo, amount and optional server id to the signing endpoint
 * built by initialize. A good reply's signed data goes to PayTask.payV2 on a new thread, and the
 * result map comes back through mHandler, which reports success or error to the delegate and logs
 * the payment. The request, callbacks and handler all share the single instance's fields, so
 * initialize must run before buy. A second buy before the first finishes overwrites productId,
 * throughCargo and mAmount, which the handler reads later.
 */
package com.obterex.sdk.payment.alipay;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAlipayHelper extends BasePaymentHelper {

    private static String LOG_TAG = ObterexAlipayHelper.class.getSimpleName();
    private static String REQUEST_OK = "ok";

    private static final int SDK_PAY_FLAG = 1;
    private static int PAY_SUCCESS = 0;
    private static int PAY_ERROR = -1;
    private static int PAY_CANCEL = -2;
    /**
     * Static and shared by every caller; set only by onUserLogin with a non-empty uid, and while
     * empty every buy ends in UnsuccessfulPaymentUnLogin.
     */
    private static String fpid = null;

    /**
     * Holder class: the JVM creates INSTANCE when getInstance first touches SINGLE, which also
     * fixes the thread mHandler is bound to.
     */
    private static class SINGLE{
        private static ObterexAlipayHelper INSTANCE = new ObterexAlipayHelper();
    }

    public static ObterexAlipayHelper getInstance(){
        return SINGLE.INSTANCE;
    }
    private ObterexAlipayHelper()
    {

    }

    /**
     * Filled lazily from ObterexPayment on the first buy and then kept; once non-null it is not
     * re-read, so a later setDelegate on ObterexPayment does not reach this helper.
     */
    private ObterexPayment.Delegate mDelegate = null;

    //productid
    private String productId = null;

    //through cargo
    private String throughCargo = null;

    //server url
    private String paymentServerUrl = null;

    //app id
    private String paymentAppId = null;

    //amount
    private String mAmount = "";

    //appservid
    private String appServerId = null;

    /**
     * Returns false, yet buy still refuses to start without a uid from onUserLogin.
     */
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * getString throws if either key is missing, so helperInitialized stays false and
     * canMakePurchases keeps returning false.
     */
    public void initialize(JSONObject config) throws Exception {
        paymentServerUrl = config.getString("payment_server_url") + "/payment/alipay_sign_data/";

        paymentAppId = config.getString("payment_app_id");

        helperInitialized = true;
    }

    public boolean canMakePurchases() {
        return helperInitialized;
    }

    /**
     * Passing null leaves any appServerId stored by an earlier call in place, so it is still sent.
     */
    public void buy(String productId, String throughCargo, String amount) {
        buy(productId, throughCargo, amount, null);
    }

    public void buy(String productId, String throughCargo, String amount, String appServerId) {
        // Without a login, the error goes to the delegate if one can be found and no request is
        // made; a missing delegate is silently tolerated here, unlike the check below.
        if (TextUtils.isEmpty(fpid)) {
            ObterexError error = ObterexError.UnsuccessfulPaymentUnLogin;
            ObterexError.PaymentError paymentError = new ObterexError.PaymentError(productId, throughCargo);
            error.setPaymentError(paymentError);
            if (mDelegate == null) {
                mDelegate = ObterexPayment.getInstance().getDelegate();
            }
            if (mDelegate != null) {
                mDelegate.onPurchaseError(error);
            }
            return;
        }

        if (this.mDelegate == null) {
            this.mDelegate = ObterexPayment.getInstance().getDelegate();
        }

        // Only reached with a login, so a missing delegate fails loudly instead of dropping the
        // result.
        if (this.mDelegate == null) {
            throw new IllegalArgumentException("place call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this);");
        }


        // Sticky: an empty value keeps the previous id, which then goes out with every later
        // request.
        if (!TextUtils.isEmpty(appServerId)) {
            this.appServerId = appServerId;
        }
        this.productId = productId;
        this.throughCargo = throughCargo;
        getOrderId(productId, throughCargo, amount);
    }

    @Override
    public void onUserLogin(String uid) {
        super.onUserLogin(uid);
        if (!TextUtils.isEmpty(uid)) {
            fpid = uid;
        }
    }

    /**
     * Stores amount for the success log in mHandler, then queues the sign request through
     * NetworkUtils; the listeners below run whenever the reply arrives and close over this call's
     * productId and throughCargo.
     */
    private void getOrderId(final String productId, final String throughCargo, String amount) {
        mAmount = amount;
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("appid", paymentAppId);
        parameters.put("uid", fpid);
        parameters.put("product_id", productId);
        parameters.put("through_cargo", throughCargo);
        parameters.put("amount", amount);
        if (!TextUtils.isEmpty(appServerId)) {
            parameters.put("appservid", appServerId);
        }

        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("Buy sendRequest  url = %s, parameters = %s", paymentServerUrl, parameters.toString()));

        ObterexJsonRequest obterexJsonRequest = new ObterexJsonRequest(paymentServerUrl, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,
                            "Buy sendRequest response = " + response.toString());

                    // Each of status, data and order_id must be present; a missing key throws
                    // JSONException and takes the catch branch below, even when status is ok.
                    String status = response.getString("status");
                    String data = response.getString("data");
                    final String orderId = response.getString("order_id");

                    // Proceeds only when status is exactly "ok" and the signed data is non-empty;
                    // otherwise the failure is logged and reported as InvalidPaymentRequestData.
                    if (REQUEST_OK.equals(status) && !TextUtils.isEmpty(data)) {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Request sent, try to consume purchase:" + data);

                        payWithAlipay(data, orderId);

                    } else {
                        Log.e(LOG_TAG, "Failed to send request");

                        JSONObject extra = new JSONObject();
                        try {
                            extra.put("error_original", "server");
                            extra.put("errorMessage", "request server get wrong response");
                            extra.put("type", "alipay");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Failure details go in the fifth argument with the fourth null, the
                        // reverse of the success log in mHandler.
                        ObterexSdk.logPayment("", "", "", null, extra);

                        ObterexError error = ObterexError.InvalidPaymentRequestData;
                        ObterexError.PaymentError paymentError = new ObterexError.PaymentError(productId, throughCargo);
                        error.setPaymentError(paymentError);

                        ObterexAlipayHelper.this.mDelegate.onPurchaseError(error);
                    }
                } catch (JSONException e) {
                    JSONObject extra = new JSONObject();
                    try {
                        extra.put("error_original", "server");
                        extra.put("errorMessage", "request server response json resolve fail");
                        extra.put("type", "alipay");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    ObterexSdk.logPayment("", "", "", null, extra);

                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("[wellaza error] alipay fail,request server response json resolve fail :%s", e));
                    ObterexError error = ObterexError.InvalidPaymentRequestData;
                    ObterexError.PaymentError paymentError = new ObterexError.PaymentError(productId, throughCargo);
                    error.setPaymentError(paymentError);
                    ObterexAlipayHelper.this.mDelegate.onPurchaseError(error);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Transport or HTTP failures map to the same InvalidPaymentRequestData as a bad reply
            // but skip the logPayment call.
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("[wellaza error] alipay fail :%s", error.getMessage()));
                ObterexError obterexError = ObterexError.InvalidPaymentRequestData;
                ObterexError.PaymentError paymentError = new ObterexError.PaymentError(productId, throughCargo);
                obterexError.setPaymentError(paymentError);
                ObterexAlipayHelper.this.mDelegate.onPurchaseError(obterexError);
            }
        });
        NetworkUtils.add(obterexJsonRequest);
    }

    /**
     * PayTask is built on the current activity and payV2 blocks until the payment UI returns, so
     * it runs on a new thread; the order id rides along in the Message bundle for the success log.
     */
    private void payWithAlipay(final String orderInfo, final String orderId) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(ContextUtils.getCurrentActivity());
                // 调用支付接口，获取支付结果

                Map<String, String> result = alipay.payV2(orderInfo, true);

                Log.i("msp", result.toString());
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                Bundle bundle = new Bundle();
                bundle.putString("orderid", orderId);
                msg.setData(bundle);

                // Hands the result back to mHandler's looper thread, where the delegate callbacks
                // run.
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that first
     * called getInstance; that thread must have a looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("[dd alipay] resultInfo:%s", resultInfo));



                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // The delegate is told of success before the log entry is built, so a
                        // failure while building extra does not affect it.
                        ObterexAlipayHelper.this.mDelegate.onPurchaseSuccess(ObterexAlipayHelper.this.productId, throughCargo);
                        //支付成功打log
                        String orderid = null;
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            orderid = bundle.getString("orderid");
                        }
                        JSONObject extra = null;
                        try {
                            extra = new JSONObject();
                            extra.put("payment_type", "14");
                            extra.put("real_currency", "CNY");
                            // mAmount defaults to "" and takes whatever buy passed; a blank or
                            // non-numeric value throws here, leaving extra with only payment_type
                            // and real_currency.
                            long amount = Long.parseLong(mAmount);
                            // The amount is in fen; real_amount is in yuan, e.g. 650 -> "6.50".
                            extra.put("real_amount", BigDecimal.valueOf(amount, 2).toPlainString());
                            extra.put("virtual_currency", "all");
                            extra.put("orderId", orderid);
                            extra.put("type", "alipay");
                            extra.put("product_type", "inapp");
                            extra.put("title", productId);
                        } catch (Exception e) {
                            // keep whatever was filled in before the failure
                        }


                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("[dd alipay success] productid:%s,amount:%s,throughCargo:%s,orderid:%s",
                                ObterexAlipayHelper.this.productId, mAmount, throughCargo, orderid));
                        // Success details go in the fourth argument with the fifth null; productId
                        // and throughCargo are read from the fields at handling time.
                        ObterexSdk.logPayment(productId, orderid, throughCargo, extra, null);
                    } else {

                        // Any status other than "9000", including a user cancel, is reported as
                        // InvalidPaymentRequestData, with no payment log.
                        ObterexError error = ObterexError.InvalidPaymentRequestData;
                        ObterexError.PaymentError paymentError = new ObterexError.PaymentError(productId, throughCargo);
                        error.setPaymentError(paymentError);
                        ObterexAlipayHelper.this.mDelegate.onPurchaseError(error);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
