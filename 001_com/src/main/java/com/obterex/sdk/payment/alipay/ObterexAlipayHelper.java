/*
 * Runs Alipay purchases as a singleton payment helper. initialize stores the signing endpoint and
 * app id, and onUserLogin stores the user id in the static fpid. buy checks for a delegate and a
 * user id, saves the product and cargo, and then getOrderId asks the payment server to sign the
 * order. An "ok" reply with a signature starts payWithAlipay. That method calls the Alipay SDK on
 * a new thread and posts the result to mHandler, which reports to the delegate and logs the
 * payment. Purchase state lives in instance fields, so only one purchase is tracked at a time.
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
import com.obterex.sdk.ObterexError.PaymentError;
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

import static com.obterex.sdk.utils.LogUtil.LogType.d;
import static com.obterex.sdk.utils.LogUtil.LogType.e;
import static com.obterex.sdk.utils.LogUtil.NetLogType.rum;

public class ObterexAlipayHelper extends BasePaymentHelper {
    private static String LOG_TAG = ObterexAlipayHelper.class.getSimpleName();
    /**
     * The status the server must return before its signature is used.
     */
    private static String REQUEST_OK = "ok";
    private static int PAY_SUCCESS = 0;
    private static int PAY_CANCEL = -2;
    private static int PAY_ERROR = -1;
    /**
     * Tags the message sent by the payment thread. handleMessage ignores any other what value.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Static, so it outlives any single call. onUserLogin stores only non-empty ids, so an empty
     * login leaves the previous id in place.
     */
    private static String fpid;
    /**
     * Copied from ObterexPayment on the first buy and not read again once non-null, so a later
     * setDelegate does not reach this helper.
     */
    private ObterexPayment.Delegate mDelegate = null;
    private String productId = null;
    private String throughCargo = null;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj holds the map that PayTask.payV2 returned in payWithAlipay.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    LogUtil.terminal(d, rum, LOG_TAG, String.format("[dd alipay] resultInfo:", resultInfo));
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        mDelegate.onPurchaseSuccess(productId, throughCargo);
                        // The order id was put into the bundle by payWithAlipay, which took it
                        // from the server's order_id field.
                        Bundle bundle = msg.getData();
                        String orderId = null;
                        if(bundle != null){
                            orderId = bundle.getString("orderid");
                        }
                        JSONObject extra = null;
                        try {
                            extra = new JSONObject();
                            extra.put("payment_type", "14");
                            extra.put("real_currency", "CNY");
                            // If mAmount is not numeric, parseLong throws into the empty catch.
                            // extra is still sent, holding only payment_type and real_currency.
                            long amount = Long.parseLong(mAmount);
                            // The amount is in fen; real_amount is in yuan, e.g. 650 -> "6.50".
                            extra.put("real_amount", BigDecimal.valueOf(amount, 2).toPlainString());
                            extra.put("virtual_currency", "all");
                            extra.put("orderId", orderId);//order id
                            extra.put("type", "alipay");
                            extra.put("product_type", "inapp");
                            extra.put("title", productId);
                        } catch (Exception e) {

                        }
                        LogUtil.terminal(d, rum, LOG_TAG, String.format("[dd alipay success] " + "productid:%s," +
                                "amount:%s,throughCargo:%s,orderid:%s", productId, mAmount, throughCargo, orderId));
                        // Called with a null last argument, unlike the server-failure branches,
                        // which pass their error details there.
                        ObterexSdk.logPayment(productId, orderId, throughCargo, extra, null);
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        ObterexError error = ObterexError.InvalidPaymentRequestData;
                        error.setPaymentError(new PaymentError(productId, throughCargo));
                        mDelegate.onPurchaseError(error);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    private String paymentServerUrl = null;
    private String paymentAppId = null;
    /**
     * Set by getOrderId and read back in handleMessage once the payment completes. Empty until the
     * first purchase.
     */
    private String mAmount = "";
    /**
     * Overwritten only when buy gets a non-empty value, so later purchases without one reuse the
     * last id given.
     */
    private String appServerId = null;
    
    private ObterexAlipayHelper() {
        
    }

    public static ObterexAlipayHelper getInstance() {
        // SINGLE is loaded on the first call, so the helper, and with it mHandler, is created on
        // that caller's thread.
        return SINGLE.INSTANCE;
    }

    private static class SINGLE {
        private static ObterexAlipayHelper INSTANCE = new ObterexAlipayHelper();
    }


    @Override
    public void initialize(JSONObject config) throws Exception {
        // The path is appended exactly as written. If either key is missing, getString throws and
        // helperInitialized stays false.
        paymentServerUrl = config.getString("payment_server_url") + "/payment/alipay_sign_data/";
        paymentAppId = config.getString("payment_app_id");
        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases() {
        // Mirrors helperInitialized only. buy does not check it.
        return helperInitialized;
    }

    /**
     * @param productId
     * @param throughCargo
     * @param amount
     */
    public void buy(String productId, String throughCargo, String amount) {
        buy(productId, throughCargo, amount, null);
    }
    
    /**
     * @param productId
     * @param throughCargo
     * @param amount
     * @param appServerId 用户的appserverId
     */
    public void buy(String productId, String throughCargo, String amount, String appServerId) {
        if (mDelegate == null) {
            mDelegate = ObterexPayment.getInstance().getDelegate();
        }
        // Thrown only when neither this helper nor ObterexPayment has a delegate.
        if (mDelegate == null) {
            throw new IllegalArgumentException("place call buy function before\uff0cset delegate by ObterexPayment.getInstance().setDelegate(this);");
        }
        // No user id means no order. The failure goes to the delegate and no request is sent.
        if(TextUtils.isEmpty(fpid)){
            ObterexError error = ObterexError.UnsuccessfulPaymentUnLogin;
            error.setPaymentError(new PaymentError(productId, throughCargo));
            mDelegate.onPurchaseError(error);
            return;
        }
        if(!TextUtils.isEmpty(appServerId)){
            this.appServerId = appServerId;
        }
        this.productId = productId;
        this.throughCargo = throughCargo;
        // productId and throughCargo are saved before the request so handleMessage can report them
        // when the result arrives.
        getOrderId(productId, throughCargo, amount);
    }

    @Override
    public void onUserLogin(String fpid) {
        super.onUserLogin(fpid);
        if (!TextUtils.isEmpty(fpid)) {
            ObterexAlipayHelper.fpid = fpid;
        }
    }

    private void getOrderId(final String productId, final String throughCargo, final String amount) {
        // The amount goes to the server as given and is kept for the success report, where it is
        // read as fen.
        mAmount = amount;
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", paymentAppId);
        params.put("uid", fpid);
        params.put("product_id", productId);
        params.put("through_cargo", throughCargo);
        params.put("amount", amount);
        // Sent only when an app server id has been given to this or an earlier buy.
        if(!TextUtils.isEmpty(appServerId)){
            params.put("appservid", appServerId); 
        }
        LogUtil.terminal(d, rum, LOG_TAG, String.format("Buy sendRequest  url = %s, parameters = %s", paymentServerUrl, params.toString()));

        ObterexJsonRequest obterexJsonRequest = new ObterexJsonRequest(paymentServerUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    LogUtil.terminal(d, rum, LOG_TAG, "Buy sendRequest response = " + response.toString());
                    // All three fields are read with getString, so a missing one sends even an
                    // "ok" reply into the JSONException branch.
                    String status = response.getString("status");
                    String sign = response.getString("data");
                    String orderId = response.getString("order_id");
                    if (REQUEST_OK.equals(status) && !TextUtils.isEmpty(sign)) {
                        LogUtil.terminal(d, rum, LOG_TAG, "Request sent, try to consume purchase:"+sign);
                        payWithAlipay(sign, orderId);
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
                        // Logs a failed payment with empty product, order and cargo, passing the
                        // error details as the last argument.
                        ObterexSdk.logPayment("", "", "", null, extra);
                        ObterexError error = ObterexError.InvalidPaymentRequestData;
                        error.setPaymentError(new PaymentError(productId, throughCargo));
                        mDelegate.onPurchaseError(error);
                    }
                }catch (JSONException e) {
                    JSONObject extra = new JSONObject();
                    try {
                        extra.put("error_original", "server");
                        extra.put("errorMessage", "request server response json resolve fail");
                        extra.put("type", "alipay");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    ObterexSdk.logPayment("", "", "", null, extra);
                    LogUtil.terminal(LogUtil.LogType.e, rum, LOG_TAG, String.format("[wellaza error] alipay fail,request server response json resolve fail :%s", e));
                    ObterexError error = ObterexError.InvalidPaymentRequestData;
                    error.setPaymentError(new PaymentError(productId, throughCargo));
                    mDelegate.onPurchaseError(error);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers transport and HTTP errors reported by Volley. These reach the delegate
                // but, unlike the response-parsing failures, are not passed to logPayment.
                LogUtil.terminal(e, rum, LOG_TAG, String.format("[wellaza error] alipay fail :%s", error.getMessage()));
                ObterexError obterexError = ObterexError.InvalidPaymentRequestData;
                obterexError.setPaymentError(new PaymentError(productId, throughCargo));
                mDelegate.onPurchaseError(obterexError);
            }
        });

        NetworkUtils.add(obterexJsonRequest);
    }

    private void payWithAlipay(final String orderInfo, final String orderId) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the Alipay flow ends, which is why it runs on its own thread
                // with the current activity as context.
                PayTask alipay = new PayTask(ContextUtils.getCurrentActivity());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                Bundle bundle = new Bundle();
                bundle.putString("orderid",orderId);
                msg.setData(bundle);
                // Moves the result off the worker thread to mHandler, together with the server
                // order id.
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

	@Override
	public boolean isUserLoginRequired() {
		return false;
	}

}
