/*
 * Runs Google Play in-app purchases for the game and checks each one with the game's payment
 * server. initialize reads the config, and startHelper checks network and Play services, builds
 * the shared BillingClient and connects it on a worker thread. It then queries in-app and
 * subscription details for the game's product ids and calls onInitializeSuccess once both queries
 * have succeeded. buy stores the through-cargo in the local database and launches the billing
 * flow; onPurchasesUpdated ties each purchase token to that record, and sendRequest posts the
 * signed purchase with up to RESEND_TIME sends. After the server accepts, consumable in-app items
 * are consumed and all other products acknowledged; unfinished purchases found by
 * checkOngoingPurchases take the same path. Expected order is initialize, a delegate set on
 * ObterexPayment, optionally setNonConsumpProductIds, startHelper, then buy.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.dynamicproxy.ApiAnnotation;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谷歌支付帮助类
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    private static final String           LOG_TAG     = ObterexGoogleiabHelper.class.getSimpleName();
    private              String           paymentAppId;
    private              String           paymentServerUrl;
    /**
     * Optional; sendRequest adds it as google_publisher only when it is non-empty.
     */
    private              String           googlePublisher;
    private              ObterexPayment.Delegate delegate;
    /**
     * Ids given to startHelper; one list is queried as both INAPP and SUBS, and null or empty
     * makes requestSKUDetails report GoogleBillingProductListIsNullFormGame.
     */
    private              List<String>     mProductIdsFormGame=null;
    /**
     * Null and empty mean different things: onCheckOnGoingSubscriptOrders runs the in-app pass for
     * any non-null list, even an empty one, and runs only the subscription pass when it is null.
     */
    private              List<String>     mNonConsumpProductIdsFormGame=null;
    /**
     * Trace of sendRequest: calls one to three find counts 0, 1 and 2, store 1, 2 and 3 and send;
     * a fourth call finds 3, reports FailedToConnectPaymentServer and sends nothing.
     */
    private static final int RESEND_TIME = 3;
    /**
     * Eager singleton; every public entry point is reached through getInstance.
     */
    private static final ObterexGoogleiabHelper instance        = new ObterexGoogleiabHelper();
    /**
     * Filled from both the INAPP and SUBS responses and keyed by SKU, so an id returned by both
     * keeps whichever response arrived last; buy, sendRequest and the consume methods read it.
     */
    private HashMap<String, SkuDetails>     skuDetails = new HashMap<>();
    /**
     * Keyed by purchase token; filled in onPurchasesUpdated and entries removed only after a
     * consume or acknowledge returns OK.
     */
    private HashMap<String, Purchase>     purchasesInProgress;
    /**
     * Set true once billing setup returns OK, before details arrive; buy refuses while false and
     * onDestroy clears it.
     */
    private boolean helperStarted;
    /**
     * Replaced with a fresh counter by each onCheckOnGoingSubscriptOrders call and shared by the
     * subscription and in-app check passes.
     */
    private AtomicInteger finishedCheckPasses;
    /**
     * Rebuilt on each requestSKUDetails run and collects the original JSON of every detail from
     * both queries, which onInitializeSuccess receives.
     */
    private JSONArray mProducts = null;
    /**
     * Static and overwritten by each accepted buy; used as the fallback cargo when no stored
     * record supplies one.
     */
    private static String            throughCargo;
    /**
     * Product id of the last accepted buy; error reports from onPurchasesUpdated and failed
     * consumes use it rather than the purchase's own SKU.
     */
    private String            mBuyProductid = null;
    private String            mUid = null;
    /**
     * Static, so one connection is shared by every caller; onDestroy nulls it and
     * connectedGoogleService rebuilds it when it is null.
     */
    private static BillingClient billingClient;
    /**
     * Currency codes allowed for purchase; stays null when the config has no list or an empty one,
     * which turns the currency check off.
     */
    ArrayList<String> currencyWhiteList = null;
    /**
     * Entries have the form uid=productId; a match lets that user's product be consumed even when
     * it is listed as non-consumable.
     */
    ArrayList<String> testNonConsumeCancelList = null;
    private  boolean isFacebookPurchase = false;
    private  boolean isTryingStartGoogleService = false;
    private String requestServerId = null;
    /**
     * Cleared when a detail response's first price is in a currency outside currencyWhiteList; buy
     * refuses every product while it is false.
     */
    private boolean isCurrencyAllowed = true;
    /**
     * Counts detail responses that came back OK; when it reaches 2 success is reported and the
     * counter is replaced with a new one at 0.
     */
    private AtomicInteger skuDetailsResponses = new AtomicInteger(0);
    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }
    /**
     * Number of sends made so far for each purchase, keyed by the Purchase object; sendRequest
     * compares it with RESEND_TIME.
     */
    HashMap<Purchase, Integer> resendCounter = new HashMap<>();
    private              int              restartTry  = 0;
    /**
     * JSON text of log_purchase.facebook.white_list; isSendFbPurchaseLog searches this text for
     * the quoted uid.
     */
    private String fbLogPurchaseTestList = null;
    /**
     * payment_app_id and payment_server_url are required, and getString throws JSONException when
     * either is missing; every other key is optional. helperInitialized is set only at the very
     * end, so any exception on the way leaves it unset.
     */
    @Override
    public synchronized void initialize(JSONObject config) throws Exception {
        paymentAppId = config.getString("payment_app_id");
        paymentServerUrl = config.getString("payment_server_url");

        if (config.has("google_publisher")) {
            googlePublisher = config.getString("google_publisher");
        }

        //go if currency is in the whitelist
        if (config.has("currency_white_list")) {
            JSONArray currencyList = config.getJSONArray("currency_white_list");
            // With an empty array currencyWhiteList stays null and every currency is accepted.
            if (currencyList != null && currencyList.length() > 0) {
                currencyWhiteList = new ArrayList<String>(currencyList.length());
                for (int i = 0; i < currencyList.length(); i++) {
                    currencyWhiteList.add(currencyList.getString(i));
                }
            }
        }
        //失败时再次尝试启动谷歌服务
        if(config.has("is_trying_start_googleservice")){
            // When true, a failed Play services check also tries makeGooglePlayServicesAvailable
            // and may show the resolution dialog.
            isTryingStartGoogleService=config.getBoolean("is_trying_start_googleservice");
        }

        // Config key is read with this exact spelling; each element is one uid=productId string.
        if (config.has("test_nonconsume_cannel")) {
            JSONArray testNonConsumeCancelListTmp = config.getJSONArray("test_nonconsume_cannel");
            testNonConsumeCancelList  = new ArrayList<>();

            for (int i = 0; i < testNonConsumeCancelListTmp.length(); i++) {
                testNonConsumeCancelList.add(testNonConsumeCancelListTmp.getString(i));
            }
        }
        //support  paymentServerBackup
        String  paymentServerUrlBackUp = null;
        // Read here but used only inside the ping callback, where it replaces the primary URL.
        if (config.has("payment_server_url_backup")) {
             paymentServerUrlBackUp = config.getString("payment_server_url_backup");
        }

        if(config.has("send_facebook_purchase")){
            isFacebookPurchase = config.getBoolean("send_facebook_purchase");
        }
        // Read after send_facebook_purchase, so log_purchase.facebook.enable overrides that key;
        // once facebook is present, enable and white_list are both required.
        if(config.has("log_purchase"))
        {
            JSONObject log_purchase = config.getJSONObject("log_purchase");
            if(log_purchase.has("facebook"))
            {
                JSONObject facebook = log_purchase.getJSONObject("facebook");
                isFacebookPurchase = facebook.getBoolean("enable");
                JSONArray  whiteArrayTmp = facebook.getJSONArray("white_list") ;
                fbLogPurchaseTestList = whiteArrayTmp.toString();
            }
        }


        if(!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup()))
        {
            String[] urlParts = paymentServerUrl.split("/");
            if (urlParts.length > 0) {
                final String finalPaymentServerUrlBackUp = paymentServerUrlBackUp;
                SystemUtil.pingCallBack callBack = new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean status) {
                        if(!status)
                        {
                            // A failed ping moves all later requests to the backup URL, which is
                            // null when payment_server_url_backup was absent.
                            paymentServerUrl = finalPaymentServerUrlBackUp;
                        }
                    }
                };
                SystemUtil.ping(callBack,urlParts[2]);
            }
        }
        helperInitialized = true;
    }


    @Override
    public boolean canMakePurchases() {
        // True only after billing setup succeeded and until onDestroy.
        return helperStarted;
    }


    /**
     * @deprecated Set the delegate with {@code ObterexPayment.getInstance().setDelegate(...)} and call {@link #startHelper(List)}.
     * @see #startHelper(List)
     */
    @Deprecated
    public void startHelper() {
        // Passing null clears the product list, so once billing connects requestSKUDetails reports
        // GoogleBillingProductListIsNullFormGame.
        startHelper(null);
    }


    /**
     * please setDeleage first
     *
     * @param productIdsList list of product ids to request from Google Play
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void startHelper(List<String> productIdsList) {
        // Stored before any check, so a later reconnect through connectedGoogleService queries
        // this list.
        this.mProductIdsFormGame = productIdsList;
        final Activity mActivity = ContextUtils.getCurrentActivity();
        // The delegate is fetched from ObterexPayment only while this helper has none; later
        // changes there are not picked up.
        if (delegate == null) {
            delegate = ObterexPayment.getInstance().getDelegate();
        }

        // startHelper throws when no delegate is set, either on the helper or through
        // ObterexPayment.
        if (delegate == null) {
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "please call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this);");
            throw new IllegalArgumentException("please call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this);");
        }

        // With no network the error is reported and no billing client is built.
        if (!SystemUtil.isNetworkConnected()) {
            delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
            return;
        }

        //check google service is available or not
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Kept so popGoogleServiceUnableError can pass the same status to the resolution dialog.
        final int status = googleApiAvailability.isGooglePlayServicesAvailable(mActivity);

        // When Play services are unavailable the error is reported straight away at the call
        // below. With retry enabled, the make-available task also runs on the UI thread: success
        // then still builds the billing client, and failure reports the error again.
        if(googleApiAvailability.isGooglePlayServicesAvailable(mActivity)!= ConnectionResult.SUCCESS){
            if(isTryingStartGoogleService){
                mActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                    googleApiAvailability.makeGooglePlayServicesAvailable(mActivity).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "makeGooglePlayServicesAvailable success");
                                        createBillingClient(mActivity);}
                                    else {
                                        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "makeGooglePlayServicesAvailable Failure :" + (task.getException() != null ? task.getException().getMessage():"null"));
                                        popGoogleServiceUnableError(mActivity, googleApiAvailability,status);
                                    }
                                }
                            });
                    }
                });
            }
            popGoogleServiceUnableError(mActivity, googleApiAvailability,status);
        }else{
            //google service is ok,init billingcient
            createBillingClient(mActivity);
        }

    }

    private void createBillingClient(Activity mActivity){
        // Each call replaces the shared static client. Because this helper is the listener,
        // finished purchase flows arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        // Either queries details at once, when the new client is already ready, or starts the
        // connection that leads to mBillingListener.
        connectedGoogleService();
    }


    /**
     * Default error is DeviceUnSupportGoogleService. Only with retry enabled and a user-resolvable
     * status is the dialog shown and GoogleServiceUnavailableToPurchase reported instead.
     */
    private void popGoogleServiceUnableError(Activity mActivity, GoogleApiAvailability googleApiAvailability,int status){
        ObterexError error = ObterexError.DeviceUnSupportGoogleService;
        if(isTryingStartGoogleService){
            if(googleApiAvailability.isUserResolvableError(status)){
                googleApiAvailability.getErrorDialog(mActivity,status,2404).show();
                error = ObterexError.GoogleServiceUnavailableToPurchase;
            }
        }

        delegate.onInitializeError(error);
        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "google service is not availability:"
                + error.toJsonString());
    }

    /**
     * 设置非消耗品
     * @param productIdsList product_id list
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> productIdsList) {
        // clear() empties the list object passed on the earlier call; if a caller passes the same
        // object twice it is cleared first and then stored again, now empty.
        if (mNonConsumpProductIdsFormGame != null) {
            mNonConsumpProductIdsFormGame.clear();
            mNonConsumpProductIdsFormGame = null;
        }
        mNonConsumpProductIdsFormGame = productIdsList;

    }

    //判断是否是非消耗品
    private boolean isNonConsumpProduct(String productId) {
        // Null or empty means no product is non-consumable, so every in-app product gets consumed.
        if (mNonConsumpProductIdsFormGame == null || mNonConsumpProductIdsFormGame.size() <= 0) {
            return false;
        }

        // Exact, case-sensitive match against each configured id.
        for (String pid :mNonConsumpProductIdsFormGame) {
            if (pid.equals(productId)) {
                return true;
            }
        }
        return false;
    }

    // entries have the form "uid=productId"
    private boolean isTestNonConsumpCancelProduct(String productId) {
        // With entry "u1=gem_pack", only current user u1 buying gem_pack matches; other users and
        // other products do not.
        if (testNonConsumeCancelList == null || testNonConsumeCancelList.size() <= 0) {
            return false;
        }
        String uid = ContextUtils.getCurrentUser().getUid();
        for (String idStr : testNonConsumeCancelList) {
            String[] idArr = idStr.split("=");
            if (idArr[0].equals(uid) && idArr[1].equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the result of startConnection, which runs on a worker thread.
     */
    private BillingClientStateListener mBillingListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(final BillingResult billingResult) {
            final int code = billingResult.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK) {
                // Detail queries start on another thread, so helperStarted is true before
                // skuDetails is filled; a buy in that gap fails with
                // GoogleBillingRequestSKUDetailListIsNull.
                requestSKUDetails();
                helperStarted = true;
            } else {
                // The error is built and reported on the UI thread of the current activity.
                Activity activity = ContextUtils.getCurrentActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String tempStr = String.format("google service connection failed:%s (%d)", billingResult.getDebugMessage(), code);
                        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, tempStr);
                        // Response codes outside the four cases below keep this error, whose text
                        // carries the debug message and code.
                        ObterexError error = ObterexError.createNewError(tempStr);

                        switch (code) {
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                error = ObterexError.GoogleBillingUnavailableOnDevice;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                error = ObterexError.GoogleServiceUnavailableToPurchase;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                error = ObterexError.GoogleBillingServiceDisConnect;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                error = ObterexError.GoogleBillingServiceTimeOut;
                                break;
                        }
                        error.setExtra(tempStr);
                        delegate.onInitializeError(error);
                    }
                });
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            ObterexError error = ObterexError.GoogleBillingServiceDisConnect;
            delegate.onInitializeError(error);
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());


        }
    };

    /**
     * Connect to Google Play service
     */
    private void connectedGoogleService() {

        // A client nulled by onDestroy is rebuilt here from the current activity.
        if (billingClient == null) {
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[sdk error] google iab reconnect billingClient");
            billingClient = BillingClient.newBuilder(ContextUtils.getCurrentActivity()).setListener(this).enablePendingPurchases().build();
            if (billingClient == null) {
                delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[sdk error] google iab connect error:" + "billingClient is null");

                return;
            }
        }

        // A ready client goes straight to the detail queries; otherwise the connection result
        // arrives in mBillingListener.
        if (billingClient.isReady()) {
            requestSKUDetails();
        } else {
            // The try covers only creating and starting the thread; an exception inside run
            // happens on that thread and never reaches this catch.
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.startConnection(mBillingListener);
                    }
                }).start();

            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[sdk error] google iab connect error:" + e.getMessage());
                delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
                return;
            }

        }
    }

    private void requestSKUDetails(){
        // Default error, reported when the game passed no product ids.
        ObterexError error = ObterexError.GoogleBillingProductListIsNullFormGame;
        if (mProductIdsFormGame != null && mProductIdsFormGame.size() > 0) {
            // Reached right after setup or from a ready client; a client that is not ready is
            // reported as GoogleBillingClientIsNull.
            if(billingClient==null||!billingClient.isReady()) {
                error = ObterexError.GoogleBillingClientIsNull;
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
                delegate.onInitializeError(error);
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reset before both queries so the success callback receives products from
                    // this run only.
                    mProducts = new JSONArray();
                    // Both queries use the same id list; each one returns only the ids that exist
                    // for its type.
                    requestDetailFromType(mProductIdsFormGame, BillingClient.SkuType.INAPP);
                    requestDetailFromType(mProductIdsFormGame, BillingClient.SkuType.SUBS);
                }
            }).start();

        } else {
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
            delegate.onInitializeError(error);
        }

    }

    /**
     * Asynchronous query; its listener fills skuDetails and mProducts, counts successful
     * responses, then replays unfinished purchases of this type.
     */
    private void requestDetailFromType(List<String> productIds, final String type) {
        SkuDetailsParams.Builder mSkuDetail = SkuDetailsParams.newBuilder();
        mSkuDetail.setSkusList(productIds).setType(type);

        billingClient.querySkuDetailsAsync(mSkuDetail.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int code = billingResult.getResponseCode();
                        // A failed query reports InitGoogleIabFailed and does not add to
                        // skuDetailsResponses.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            if (skuDetails == null) {
                                skuDetails = new HashMap<>();
                            }

                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,
                                    String.format("Retrieved %s products information, responseCode %d\n  count: %s",
                                            type.equals(BillingClient.SkuType.INAPP) ? "in-app" : "subscription", code, skuDetailsList.size()));

                            //control currency list by server
                            if (currencyWhiteList != null && currencyWhiteList.size() > 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                                SkuDetails detailTmp = skuDetailsList.get(0);
                                String currencyCodeTmp = detailTmp.getPriceCurrencyCode();
                                if (!currencyWhiteList.contains(currencyCodeTmp)) {
                                    isCurrencyAllowed = false;
                                }
                            }

                            // Details are cached here before checkOngoingPurchases runs below, so
                            // the replay can tell consumable in-app SKUs apart.
                            for (SkuDetails skuDetail : skuDetailsList) {
                                // 按SKU缓存商品详情
                                skuDetails.put(skuDetail.getSku(), skuDetail);
                                try {
                                    JSONObject tempObj = new JSONObject(skuDetail.getOriginalJson());
                                    mProducts.put(tempObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // both in-app and subscription queries have returned
                            if (skuDetailsResponses.incrementAndGet() >= 2) {
                                // The reported array holds the products of both queries.
                                delegate.onInitializeSuccess(mProducts);
                                skuDetailsResponses = new AtomicInteger(0);
                            }

                            // Replays this type's unfinished purchases without collecting check
                            // results (isFromCheck is false).
                            checkOngoingPurchases(type, false);

                        } else {
                            String errorMsg = billingResult.getDebugMessage();
                            // The extra text carries the response code and debug message, or
                            // "null" when the message is empty.
                            ObterexError error = ObterexError.InitGoogleIabFailed;
                            error.setExtra(String.format("request sdkDetails error,responseCode:%d,debugmessage:%s",
                                    code, (TextUtils.isEmpty(errorMsg) ? "null" : errorMsg)));
                            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());

                            delegate.onInitializeError(error);
                        }
                    }
                }
        );
    }


    /**
     * 没有处理完的购买事件
     *
     * @param type .
     */
    private void checkOngoingPurchases(final String type, final boolean isFromCheck) {
        // Returns without a callback when the client is not ready, so a check in progress then
        // never reaches onCheckOnGoingSubScriptOrder.
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Synchronous query of purchases the store still holds for this type, run off the
                // calling thread.
                Purchase.PurchasesResult result = billingClient.queryPurchases(type);
                // Both passes of one check add to this shared array from separate threads;
                // onCheckOnGoingSubscriptOrders resets it to null first.
                if (onGoingOrders == null) onGoingOrders = new JSONArray();
                List<Purchase> list = result.getPurchasesList();


                if (list != null && list.size() > 0) {
                    //记录已确认的订阅
                    if (type.equals(BillingClient.SkuType.SUBS)) {

                        // Acknowledged subscriptions are recorded as product_type "sub" with
                        // product id and purchase time; unacknowledged ones are sent by the loop
                        // below.
                        for (Purchase sub : list) {
                            if (sub.isAcknowledged()) {
                                JSONObject orderTmp = new JSONObject();
                                try {
                                    orderTmp.put("product_id", sub.getSku());
                                    orderTmp.put("create_ts", sub.getPurchaseTime());
                                    orderTmp.put("product_type", "sub");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                onGoingOrders.put(orderTmp);
                            }
                        }

                        // With an empty non-consumable list the in-app pass lists nothing, so a
                        // check pass reports at once if that pass has already raised the counter.
                        if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() <= 0) {
                            if (isFromCheck) {
                                if (finishedCheckPasses != null && finishedCheckPasses.get() > 0) {
                                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onGoingOrders:" + onGoingOrders.toString());
                                    delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                                    return;
                                }

                            }

                        }
                    }

                    // Each purchase either is recorded and skipped, is sent to the payment server,
                    // or is skipped.
                    for (Purchase purchase : list) {
                        //给出SKU没有完成的日志
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("UNFINISH SKU:%s,type:%s", purchase.toString(), type));
                        String skuId = purchase.getSku();
                        SkuDetails detailTmp = skuDetails.get(skuId);
                        // In-app purchases with known details are sent whatever their purchase
                        // state, unless they are acknowledged non-consumables.
                        if (detailTmp != null && detailTmp.getType().equals(BillingClient.SkuType.INAPP)) {

                            //已确认的非消耗品只记录，不再消耗
                            if (isNonConsumpProduct(skuId) && purchase.isAcknowledged() && !isTestNonConsumpCancelProduct(skuId)) {
                                // Acknowledged non-consumables are listed as product_type
                                // "nonconsume" and never sent again, unless the test list lets
                                // this user consume them.
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("UNCONSUME SKU:%s,type:%s", purchase.toString(), type));
                                try {
                                    JSONObject orderTmp = new JSONObject();
                                    orderTmp.put("product_id", purchase.getSku());
                                    orderTmp.put("create_ts", purchase.getPurchaseTime());
                                    orderTmp.put("product_type", "nonconsume");
                                    onGoingOrders.put(orderTmp);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                continue;

                            }
                            //没有消耗的消耗品
                            sendRequest(purchase, true);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                            // Subscriptions and in-app purchases without details are sent only
                            // when purchased and not yet acknowledged.
                            sendRequest(purchase, true);
                        } else {
                            continue;
                        }

                    }

                    // finishedCheckPasses counts finished passes within one check. Each pass counts
                    // itself here, after its orders are listed, and reports onGoingOrders only
                    // when the other pass has already finished.
                    if (isFromCheck) {
                        // Both passes start at 0: the first to finish reads 0 and stays silent,
                        // the second reads 1 and reports. A check started at 1 has only the
                        // subscription pass, which reads 1 and reports.
                        if (finishedCheckPasses != null) {
                            if (finishedCheckPasses.getAndIncrement() > 0) {
                                // This path reports on the UI thread; the empty-list path below
                                // and the early return above call the delegate on the worker
                                // thread.
                                ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onGoingOrders:" + onGoingOrders.toString());
                                        delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                                    }
                                });
                            }

                        }
                    }


                } else {

                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("NOT UNFINISH SKU : %s", type));
                    // A pass with no purchases still counts itself, so the check completes even
                    // when the store returns nothing.
                    if (isFromCheck && finishedCheckPasses != null && finishedCheckPasses.getAndIncrement() > 0) {
                        delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                    }
                }
            }
        }).start();


    }



    /**
     * Check result shared by both passes; entries carry product_id, create_ts and product_type.
     */
    private JSONArray onGoingOrders = null;

    /**
     * 安卓手机付款完成后回调
     *
     * @param resultCode .
     * @param purchases  purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult resultCode, @Nullable List<Purchase> purchases) {
        // A non-OK code or a null purchase list is treated as failure, reported with the last
        // buy's product id and cargo.
        int code = resultCode.getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            // Handle any other error codes.
            ObterexError.PaymentError paymentError = new ObterexError.PaymentError(mBuyProductid, throughCargo);
            ObterexError error;
            // Cancellation is reported without calling logPayment; every other failure below is
            // also sent to logPayment.
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                error = ObterexError.GoogleIabUserCanceled;
                error.setPaymentError(paymentError);
                delegate.onPurchaseError(error);
                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "Google billing USER_CANCELED");

                //清掉没有购买token的透传参数记录
                ObterexDBInstance.getInstance().deletePayThroughCargoByToken("");
                return;
            }
            // Default for codes with no case of their own; FEATURE_NOT_SUPPORTED and unlisted
            // codes keep it and only add the code to its extra text.
            error = ObterexError.GoogleIabFailedToBuy;

            switch (code) {
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    error = ObterexError.GoogleIabAlreadyOwned;
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    error = ObterexError.GoogleIabItemUnavailable;
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    error = ObterexError.GoogleBillingUnavailableOnDevice;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    error = ObterexError.GoogleBillingServiceTimeOut;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    error = ObterexError.GoogleServiceUnavailableToPurchase;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    error = ObterexError.GoogleBillingServiceDisConnect;
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    error.setExtra(String.format("errorcode:%d, discription:FEATURE_NOT_SUPPORTED", code));
                    break;

                default:

                    error.setExtra("errorcode:" + code);
                    break;
            }
            error.setPaymentError(paymentError);
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("(onPurchasesUpdated)Google billing payment fail:%s", error.toJsonString()));
            delegate.onPurchaseError(error);
            JSONObject jsonObjectError = new JSONObject();
            try {
                jsonObjectError.put("error_original", "google");
                jsonObjectError.put("errorMessage", error.toJsonString());
                jsonObjectError.put("type", "googleiap");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Logged with an empty order id, since no purchase exists.
            ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, jsonObjectError);

            return;
        }

        if (purchasesInProgress == null) {
            purchasesInProgress = new HashMap<>();
        }
        // Every returned purchase is stored, bound to its cargo and sent, whatever its purchase
        // state.
        for (Purchase purchase : purchases) {
            UserInfo user = ContextUtils.getCurrentUser();

            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("PAYSECCESS:%s, fpid:%s", purchase.toString(), user != null ? user.getUid() : "null"));
            purchasesInProgress.put(purchase.getPurchaseToken(), purchase);

            // Looks up by SKU; the first record found gets this purchase's token and the current
            // requestServerId, which sendRequest later finds by token.
            List<PayThroughCargo> throughCargoList = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());

            if (throughCargoList != null && throughCargoList.size() > 0) {
                PayThroughCargo payThroughCargo = throughCargoList.get(0);
                payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                payThroughCargo.setServer_id(requestServerId);
                ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
            } else {
                // No record exists when the buy had empty cargo, so a new one is made from the
                // static throughCargo.
                PayThroughCargo payThroughCargo = new PayThroughCargo();
                payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                payThroughCargo.setSku_id(purchase.getSku());
                payThroughCargo.setThrough_cargo(throughCargo);
                payThroughCargo.setServer_id(requestServerId);
                ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
            }


            // With isNeedCallback true a server acceptance leads on to consume or acknowledge and
            // onPurchaseSuccess.
            sendRequest(purchase, true);

        }


    }

    /**
     * 购买当前产品
     * 成功后回调 ObterexPayment.Delegate
     *  @param productId    产品id
     * @param throughCargo App应用内的透传参数
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void buy(String productId, String throughCargo) {
        // Same as the three-argument buy with no server id, so sendRequest adds appservid only
        // when a stored record supplies one.
        this.buy(productId,null,throughCargo);
    }
    /**
     * 购买当前产品
     * 成功后回调 ObterexPayment.Delegate
     *  @param productId    产品id
     *  @param requestServerId    sever id  由游戏传
     * @param throughCargo App应用内的透传参数
     */
    public void buy(String productId,String requestServerId, String throughCargo) {
        // Checks run in order: client ready, currency allowed, helper started, details loaded,
        // product among the details. Each failure reports through onPurchaseError and returns
        // before any field changes.
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("buy with productId = %s serverId = %s  throughCargo = %s", productId,requestServerId, throughCargo));
        ObterexError.PaymentError paymentError = new ObterexError.PaymentError(productId, throughCargo);
        UserInfo user = ContextUtils.getCurrentUser();
        if (billingClient == null || !billingClient.isReady()) {
            ObterexError err = ObterexError.GoogleBillingClientIsNull;
            err.setPaymentError(paymentError);
            delegate.onPurchaseError(err);
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", err.toJsonString(), user != null ? user.getUid() : "null"));

            return;
        }

        if (!isCurrencyAllowed) {

            ObterexError err = ObterexError.UnsuccessfulPaymentCurrencyUnAvailable;
            err.setPaymentError(paymentError);
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", err.toJsonString(), user !=null?user.getUid():"null"));
            delegate.onPurchaseError(err);
            return;
        }


        if (!helperStarted) {
            ObterexError err = ObterexError.GoogleIabFailedToBuy;
            err.setPaymentError(paymentError);
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", err.toJsonString(), user !=null?user.getUid():"null"));
            delegate.onPurchaseError(err);
            return;

        }

        if (skuDetails == null || skuDetails.size() <= 0) {
            ObterexError err = ObterexError.GoogleBillingRequestSKUDetailListIsNull;
            err.setPaymentError(paymentError);
            err.setExtra("request skudetail list is empty");
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", err.toJsonString(), user != null ? user.getUid() : "null"));
            delegate.onPurchaseError(err);
            return;
        }
        if (skuDetails.get(productId) == null) {
            ObterexError err = ObterexError.GoogleBillingBuyingSKUNotInDetailList;
            err.setPaymentError(paymentError);
            err.setExtra("request productid is not in productids,please check productid params");
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", err.toJsonString(), user != null ? user.getUid() : "null"));
            delegate.onPurchaseError(err);
            return;
        }
        // Stored only after every check passed; a rejected buy leaves the previous values in
        // place.
        this.requestServerId = requestServerId;
        mBuyProductid = productId;
        // Writes the static field shared with sendRequest and onPurchasesUpdated.
        this.throughCargo = throughCargo;
        // Only non-empty cargo is persisted. Tokenless rows for this SKU are deleted first, so the
        // rows left for it are this new one and those already tied to a token.
        if (!TextUtils.isEmpty(this.throughCargo)) {

            //删除该商品还没有购买token的旧记录
            List<PayThroughCargo> throughCargoList = ObterexDBInstance.getInstance().getThroughCargoBySKU(productId);
            if (throughCargoList != null && throughCargoList.size() > 0) {
                for (PayThroughCargo payThroughCargo : throughCargoList) {
                    if (TextUtils.isEmpty(payThroughCargo.getPurchase_token())) {
                        ObterexDBInstance.getInstance().deletePayThroughCargoByObject(payThroughCargo);
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "buy with clear PayThroughCargo= " + payThroughCargo.toString());
                    }
                }
            }

            PayThroughCargo payThroughCargo = new PayThroughCargo();
            payThroughCargo.setSku_id(productId);
            payThroughCargo.setThrough_cargo(this.throughCargo);
            payThroughCargo.setServer_id(this.requestServerId);
            ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);

        }

        // The flow is launched from a worker thread on the current activity; its result arrives in
        // onPurchasesUpdated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetailTmp = skuDetails.get(productId);
                // mUid is whatever onUserLogin last stored; it is null when onUserLogin was never
                // called.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailTmp).setObfuscatedAccountId(mUid).build();

                billingClient.launchBillingFlow(ContextUtils.getCurrentActivity(), flowParams);

            }
        }).start();
    }

    /**
     * 向支付服务器发送购买请求
     *
     * @param type         .
     * @param purchaseJson .
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void paymentServerApi(int type, String purchaseJson) {
        String purchaseType = BillingClient.SkuType.INAPP;
        if (type == 0) {
            purchaseType = BillingClient.SkuType.SUBS;
        }
        try {
            // The input must contain "signature"; getString throws before the has() check when it
            // is missing, the catch below takes it and nothing is sent.
            JSONObject nativeVersion = new JSONObject(purchaseJson);
            String signature = nativeVersion.getString("signature");
            if (nativeVersion.has("signature")) {
                // Removing signature and type leaves only the signed purchase data, which becomes
                // the Purchase's original JSON.
                nativeVersion.remove("signature");
                nativeVersion.remove("type");

                String json = nativeVersion.toString();

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "jsonPurchaseInfo:" + json);
            }
            // isNeedCallback false means server verification only: no cargo row is deleted,
            // nothing is consumed and no success is reported.
            sendRequest(new Purchase(nativeVersion.toString(), signature), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void sendRequest(final Purchase purchase, final boolean isNeedCallback) {
        // Posts one purchase to the payment server and retries on failure. resendCounter limits
        // the sends, and a successful response continues to consumePurchase.
        int punishCount = 0;
        if (resendCounter.containsKey(purchase)) {
            punishCount = resendCounter.get(purchase);
        }
        UserInfo user = ContextUtils.getCurrentUser();

        // Reached on the fourth call for one purchase; the error is reported and no request is
        // made.
        if (punishCount == RESEND_TIME) {
            String sku = purchase.getSku();
            ObterexError err = ObterexError.FailedToConnectPaymentServer;
            err.setPaymentError(new ObterexError.PaymentError(sku, throughCargo));
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Send request failed:%s ,current uid:%s", err.toJsonString(), user != null ? user.getUid() : "null"));
            // Removing the count lets a later replay of the same purchase start again from 0.
            resendCounter.remove(purchase);
            if (delegate != null) {
                delegate.onPurchaseError(err);
            }
            return;
        }

        // Before the SDK is installed there is no current user to credit. The purchase stays
        // unfinished with the store, and the next check of unfinished purchases finds it again.
        if (user == null) {
            ObterexError err = ObterexError.UnsuccessfulPaymentUnLogin;
            err.setPaymentError(new ObterexError.PaymentError(purchase.getSku(), throughCargo));
            if (delegate != null) {
                delegate.onPurchaseError(err);
            }
            return;
        }

        // Counted only after the login check, so calls with no user never use up attempts.
        resendCounter.put(purchase, ++punishCount);

        String sku = purchase.getSku();
        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson();

        HashMap<String, String> params = new HashMap<>();
        //通过购买成功purcahse的token去寻找数据
        String localThroughCargo = this.throughCargo;
        String localServerId = this.requestServerId;
        List<PayThroughCargo> throughCargoList = ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken(purchase.getPurchaseToken());
        if (throughCargoList != null && throughCargoList.size() > 0) {
            PayThroughCargo payThroughCargoTmp = throughCargoList.get(0);
            localThroughCargo = payThroughCargoTmp.getThrough_cargo();
            if (TextUtils.isEmpty(localThroughCargo)) {
                localThroughCargo = this.throughCargo;
            }
            if (!TextUtils.isEmpty(payThroughCargoTmp.getServer_id())) {
                localServerId = payThroughCargoTmp.getServer_id();

            }


        } else {
            //按token未找到，再按SKU从数据库中查找

            List<PayThroughCargo> throughCargoListBySku = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
            if (throughCargoListBySku != null && throughCargoListBySku.size() > 0) {
                PayThroughCargo payThroughCargoTmp = throughCargoListBySku.get(0);
                localThroughCargo = payThroughCargoTmp.getThrough_cargo();
                if (TextUtils.isEmpty(localThroughCargo)) {
                    localThroughCargo = this.throughCargo;
                }
                if (!TextUtils.isEmpty(payThroughCargoTmp.getServer_id())) {
                    localServerId = payThroughCargoTmp.getServer_id();
                }

            }
        }

        // signature and signed_data are the store's signature and original JSON, for the server to
        // verify.
        params.put("appid", paymentAppId);
        params.put("uid", user.getUid());
        params.put("product_id", sku);
        params.put("signature", signature);
        params.put("signed_data", signedData);
        if (!TextUtils.isEmpty(localThroughCargo)) {
            params.put("through_cargo", localThroughCargo);
        }
        if (!TextUtils.isEmpty(googlePublisher)) {
            params.put("google_publisher", googlePublisher);
        }


        if (!TextUtils.isEmpty(localServerId)) {
            params.put("appservid", localServerId);
        }

        // Price only for SKUs with details: 4990000 micros / 1E06 gives 4.99, sent as "4.99"
        // together with the currency code.
        if (skuDetails.containsKey(sku)) {
            Double amount = Double.valueOf(skuDetails.get(sku).getPriceAmountMicros()) / 1E06;
            params.put("amount", String.valueOf(amount));
            params.put("currency_code", skuDetails.get(sku).getPriceCurrencyCode());

        }

        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Buy sendRequest parameters = " + params.toString());

        String serviceName = "google-iab-request";
        // The URL is read when the request is built, so a switch to the backup URL affects only
        // later sends.
        String backupUrl = paymentServerUrl;
        String rumRequestId =  DeviceUtils.createUuid();
        long startTime=System.currentTimeMillis();

        final String finalThroughCargo = localThroughCargo;
        ObterexJsonRequest request = new ObterexJsonRequest(paymentServerUrl, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A status of 1 means the server accepted the purchase; any other
                            // status is reported as UnsuccessfulPaymentResponsedata.
                            if (response.getInt("status") == 1) {
                                JSONObject data = response.getJSONObject("data");
                                //付款成功&&可以响应付款回调

                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Request sent, try to consume purchase" + data.toString());
                                if (isNeedCallback) {
                                    // The token's cargo row is deleted before consuming, so a
                                    // later replay of this purchase falls back to an SKU record or
                                    // the last buy's cargo.
                                    ObterexDBInstance.getInstance().deletePayThroughCargoByToken(purchase.getPurchaseToken());
                                    consumePurchase(purchase, data, finalThroughCargo);
                                }


                            } else {
                                //付款失败
                                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google iab Failed to send request from dd payment server ,sku:%s--orderid:%s---through_cargo:%s --- uid:%s", purchase.getSku(), purchase.getOrderId(), finalThroughCargo, user != null ? user.getUid() : "null"));

                                ObterexError.PaymentError paymentError = new ObterexError.PaymentError(purchase.getSku(), throughCargo);
                                ObterexError error = ObterexError.UnsuccessfulPaymentResponsedata;
                                error.setPaymentError(paymentError);
                                if (response != null) {
                                    error.setExtra(response.toString());
                                }
                                if (delegate != null) {
                                    delegate.onPurchaseError(error);
                                }

                            }
                            // A response read in full clears the retry count for this purchase,
                            // whether the status was success or failure. One that cannot be read is
                            // sent again below and keeps its count, so RESEND_TIME still holds.
                            resendCounter.remove(purchase);
                        } catch (JSONException e) {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Send request failed, try to re-send");
                            e.printStackTrace();
                            sendRequest(purchase, isNeedCallback);
                        }finally {
                            // Monitoring records "success" for every received response, including
                            // rejected and unreadable ones; the length is the number of keys in
                            // the response.
                            long endTime =System.currentTimeMillis();
                            int durationTime = (int)(endTime-startTime);
                            int priority =0;
                            int requestLength = response.length();
                            String backupType = "";
                            ObterexRum.getInstance().traceServiceMonitoring(serviceName,backupUrl,"success", durationTime,priority,requestLength,backupType,rumRequestId,"sdk",startTime,endTime);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors re-send at once with no delay, so three failed
                        // sends are followed by the fourth call that reports
                        // FailedToConnectPaymentServer.
                        error.printStackTrace();
                        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "Send request failed, try to re-send\n,detail:" + error.getMessage());

                        sendRequest(purchase, isNeedCallback);
                        long endTime =System.currentTimeMillis();
                        int durationTime = (int)(endTime-startTime);
                        int priority =0;

                        String backupType = "";
                        // Failures are recorded with a request length of 0.
                        ObterexRum.getInstance().traceServiceMonitoring(serviceName,backupUrl,"failure", durationTime,priority,0,backupType,rumRequestId,"sdk",startTime,endTime);


                    }
                });

                    NetworkUtils.add(request);

    }

    private void consumePurchase(final Purchase purchase, final JSONObject data, final String throughCargo) {
        // Runs after the server has already accepted the purchase. If the client is not ready, the
        // purchase stays unconsumed with the store, and a later replay sends it again.
        if (billingClient != null && billingClient.isReady()) {
            new Thread(new Runnable() {
                @Override
                public void run() {


                    String skuId = purchase.getSku();
                    // A product without details (not in the game's list) is acknowledged below,
                    // which suits every product type.
                    String purchaseType = skuDetails.containsKey(skuId) ? skuDetails.get(skuId).getType() : null;
                    //消耗品
                    if ((BillingClient.SkuType.INAPP.equals(purchaseType) && !isNonConsumpProduct(skuId))) {
                        // Consumable in-app product: consuming lets it be bought again.
                        consumeInApp(purchase, data, throughCargo);


                    } else {
                        //测试账号可以消耗非消耗品
                        if(isTestNonConsumpCancelProduct(skuId))
                        {
                            // A test-list match consumes the product whatever its type or
                            // non-consumable listing.
                            consumeInApp(purchase, data, throughCargo);
                        }else{
                            // Non-consumables, subscriptions and products without details are
                            // acknowledged, not consumed.
                            consumeSubscription(purchase, data, throughCargo);

                        }

                    }

                }
            }).start();

        } else {
            // Reported with the purchase's own SKU and the cargo sendRequest resolved.
            ObterexError.PaymentError paymentError = new ObterexError.PaymentError(purchase.getSku(), throughCargo);
            ObterexError err = ObterexError.GoogleBillingClientIsNull;
            err.setPaymentError(paymentError);
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "consumePurchase failed:" + err.toJsonString());
            delegate.onPurchaseError(err);

        }
    }


    /**
     * Callers check that purchaseSkuId is in skuDetails first, since the price and currency are
     * read from there.
     */
    private void sendPurchaseLogToFacebook(String purchaseSkuId) {

        Double amount = Double.valueOf(skuDetails.get(purchaseSkuId).getPriceAmountMicros()) / 1E06;
        String skuCurrency = skuDetails.get(purchaseSkuId).getPriceCurrencyCode();
        try {
            Double amountDouble = Double.valueOf(amount);
            // Called by reflection with the amount as text, the currency and an empty map; when
            // the facebook helper class is absent the exception is only logged.
            ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.social.facebook.ObterexFacebookHelper", "logPurchase", new Class[]{String.class, String.class, HashMap.class}, new Object[]{String.valueOf(amountDouble), skuCurrency, new HashMap<String, String>()});
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("facebook LogPurchase amount:%s,currencyCode:%s,sku:%s", amount, skuCurrency, purchaseSkuId));

        } catch (Exception ex) {
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("ObterexFacebookHelper module not support(%s)", ex.fillInStackTrace()));
        }


    }


    /**
     * Consumes by token; success and failure both arrive in the listener, on a thread the billing
     * library chooses.
     */
    private void consumeInApp(final Purchase purchase, final JSONObject data, final String throughCargo) {
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "consumeInApp:" + purchase.getSku());
        final String productId = purchase.getSku();
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, @NonNull String purchaseToken) {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    // The delegate hears of success before the payment log and the facebook log
                    // run.
                    delegate.onPurchaseSuccess(productId, throughCargo);

                    try {
                        data.put("type", "googleiap");
                        SkuDetails skuDetail = skuDetails.get(purchase.getSku());
                        // Adds the product title and type from the cached details to the server
                        // data before logging.
                        data.put("title", skuDetail.getTitle());
                        data.put("product_type", skuDetail.getType());
                        ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, data, null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //sendPurchaseLogToFacebook start
                    if (isFacebookPurchase && skuDetails.containsKey(purchase.getSku())) {
                        // Test purchases are logged only for uids in the facebook white list; all
                        // others always are.
                        if (isSendFbPurchaseLog(data)) {
                            sendPurchaseLogToFacebook(productId);
                        }
                    }
                    //completed
                    if (purchasesInProgress != null && purchasesInProgress.size() > 0) {
                        // Removed only after a successful consume, so failed consumes stay listed
                        // as in progress.
                        if (purchasesInProgress.containsKey(purchaseToken)) {
                            purchasesInProgress.remove(purchaseToken);
                        }
                    }


                } else {
                    //支付异常

                    String errorMsg = billingResult.getDebugMessage();
                    ObterexError.PaymentError paymentError = new ObterexError.PaymentError(mBuyProductid, throughCargo);

                    // A failed consume is reported and logged with the last buy's product id; the
                    // purchase stays unconsumed with the store until a later replay.
                    ObterexError error = ObterexError.GoogleBillingConsumeForInApp;
                    error.setExtra(String.format("consume fail,code:%d,msg:%s", code, (TextUtils.isEmpty(errorMsg) ? "" : errorMsg)));
                    error.setPaymentError(paymentError);
                    delegate.onPurchaseError(error);
                    JSONObject jsonObjectError = new JSONObject();
                    try {
                        jsonObjectError.put("error_original", "google");
                        jsonObjectError.put("errorMessage", error.toJsonString());
                        jsonObjectError.put("type", "googleiap");
                        jsonObjectError.put("throughCargo", throughCargo);
                        ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, jsonObjectError);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges purchased items. A pending purchase does nothing, and an already acknowledged
     * one returns before any callback, so neither reports success.
     */
    private void consumeSubscription(final Purchase purchase, final JSONObject data, final String throughCargo) {
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "consumeSubscription:" + purchase.getSku());
        final String productId = purchase.getSku();

        String token = purchase.getPurchaseToken();
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //已确认的购买无需再次确认
            if (purchase.isAcknowledged()) {
                return;
            }

            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();

            // Acknowledgement confirms the purchase to the store without consuming it, so
            // subscriptions and non-consumables stay owned.
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int code = billingResult.getResponseCode();
                    if (code == BillingClient.BillingResponseCode.OK) {
                        // Success is reported only after the store confirms the acknowledgement.
                        delegate.onPurchaseSuccess(productId, throughCargo);
                        try {
                            data.put("type", "googleiap");

                            // Unlike consumeInApp, the logged data gets only the type, not title
                            // or product type.
                            ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, data, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //sendPurchaseLogToFacebook start
                        if (isFacebookPurchase && skuDetails.containsKey(purchase.getSku())) {
                            if (isSendFbPurchaseLog(data)) {
                                sendPurchaseLogToFacebook(productId);
                            } else {
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("facebook LogPurchase not send sku:%s", productId));

                            }

                        }
                        //completed
                        if (purchasesInProgress != null && purchasesInProgress.size() > 0) {
                            // The token is removed from purchasesInProgress only after a successful
                            // acknowledge.
                            if (purchasesInProgress.containsKey(token)) {
                                purchasesInProgress.remove(token);
                            }
                        }


                    } else {
                        //支付异常

                        ObterexError error = ObterexError.GoogleBillingConsumeForSub;
                        String errorMsg = billingResult.getDebugMessage();
                        error.setExtra(String.format("consume fail,code:%d,msg:%s", code, TextUtils.isEmpty(errorMsg) ? "" : errorMsg));
                        error.setPaymentError(new ObterexError.PaymentError(purchase.getSku(), throughCargo));
                        // A failed acknowledge leaves the purchase unacknowledged; the next replay
                        // finds it purchased and not acknowledged and sends it again.
                        delegate.onPurchaseError(error);
                        JSONObject jsonObjectError = new JSONObject();
                        try {
                            jsonObjectError.put("error_original", "google");
                            jsonObjectError.put("errorMessage", error.toJsonString());
                            jsonObjectError.put("type", "googleiap");
                            jsonObjectError.put("throughCargo", throughCargo);
                            ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, jsonObjectError);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        }
    }


    /**
     * 查询当前玩家是否有未处理完成的订阅，结果通过FunplusPayment.Delegate回调返回。
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders() {
        // Each check starts from an empty order list; the passes create it lazily.
        onGoingOrders = null;
        // size() >= 0 holds for any non-null list, so an empty non-consumable list still runs both
        // passes, and only a null list runs the subscription pass alone.
        if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() >= 0) {
            // Starts at 0 so that only the second pass to finish reports.
            finishedCheckPasses = new AtomicInteger(0);
            checkOngoingPurchases(BillingClient.SkuType.SUBS, true);
            checkOngoingPurchases(BillingClient.SkuType.INAPP, true);
        } else {
            // The in-app pass does not run, so it counts as finished and the subscription pass
            // reports.
            finishedCheckPasses = new AtomicInteger(1);
            checkOngoingPurchases(BillingClient.SkuType.SUBS, true);
        }
    }

    @Override
    public void onDestroy() {


        // Only a ready client is closed; afterwards buy reports GoogleBillingClientIsNull until
        // startHelper runs again.
        if (billingClient != null && billingClient.isReady()) {
            try {
                billingClient.endConnection();

            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            } finally {
                // Cleared in finally so the helper counts as stopped even when endConnection
                // throws.
                helperStarted = false;
                billingClient = null;
            }
        }


    }


    /**
     * data is the payment server's response data. Without is_test, or with a value other than 1,
     * the purchase counts as real and is always logged.
     */
    private boolean isSendFbPurchaseLog(JSONObject data) {
        boolean isInTest = false;
        if (data.has("is_test")) {
            try {
                // A non-integer is_test throws, which is caught, and the purchase counts as real.
                isInTest = data.getInt("is_test") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isInTest) {
            UserInfo user = ContextUtils.getCurrentUser();
            String uid = user == null ? "" : user.getUid();
            if (fbLogPurchaseTestList == null) {
                return false;
            }
            // Matches the uid with its JSON quotes: white list ["u1","u2"] gives text containing
            // "u1" in quotes, so user u1 matches and user u12 does not.
            if (fbLogPurchaseTestList.contains(String.format("\"%s\"", uid))) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("facebook LogPurchase send in the test list uid:%s", uid));

                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onUserLogin(String uid) {
        // An empty or null uid is ignored, keeping the uid from the previous login.
        if (!TextUtils.isEmpty(uid)) {
            mUid = uid;

        }
    }
}
