/*
 * Connects the SDK's payment flow to Google Play Billing through one shared helper instance.
 * initialize reads the payment configuration. startHelper checks the network and Play services,
 * then builds and connects a BillingClient. Once connected, in-app and subscription details are
 * queried for the game's product ids, the product list is reported to the delegate, and unfinished
 * purchases are sent again. buy stores the chosen product, through-cargo and server id, keeping
 * the cargo in the database too, and launches the store flow. onPurchasesUpdated and sendRequest
 * post each signed purchase to the payment server with a bounded number of resends, then consume
 * or acknowledge it before reporting success. The callbacks share the static client, the
 * skuDetails map and the last-buy fields, and many of them run on worker threads.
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
 * Acts as the store's PurchasesUpdatedListener for the client it builds, so every purchase result,
 * whether it started from buy or elsewhere in the app, arrives in onPurchasesUpdated on this
 * single instance.
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();
    private String paymentAppId;
    private String paymentServerUrl;
    private String googlePublisher;
    /**
     * Product ids passed to startHelper. Both detail queries use this one list, and
     * requestSKUDetails reports GoogleBillingProductListIsNullFormGame when it is null or empty.
     */
    private List<String> mProductIdsFormGame = null;
    /**
     * Ids that are acknowledged instead of consumed. It is also the list of owned in-app products
     * a check reports as ongoing orders. Null and empty act alike except in
     * onCheckOnGoingSubscriptOrders.
     */
    private List<String> mNonConsumpProductIdsFormGame = null;
    /**
     * Static, so it is shared by every call. onDestroy sets it to null, and createBillingClient or
     * connectedGoogleService build it again.
     */
    private static BillingClient billingClient;
    /**
     * Created only by onCheckOnGoingSubscriptOrders, so it stays null, and is never touched, on
     * startup passes.
     */
    private AtomicInteger finishedCheckPasses;
    /**
     * SKU details keyed by product id, filled by both detail queries. buy refuses any id missing
     * here, and sendRequest and the Facebook log read prices from it.
     */
    private HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Purchases from onPurchasesUpdated keyed by purchase token. A token is removed only after its
     * consume or acknowledge succeeds.
     */
    private HashMap<String, Purchase> purchasesInProgress;
    /**
     * Raw JSON for each returned SKU, rebuilt on each requestSKUDetails and handed to
     * onInitializeSuccess once both queries have answered.
     */
    private JSONArray mProducts = null;
    /**
     * Allowed currency codes. Null, which includes an empty config array, turns the currency check
     * off.
     */
    ArrayList<String> currencyWhiteList = null;
    /**
     * Test entries in the form uid=productId, read by isTestNonConsumpCancelProduct.
     */
    ArrayList<String> testNonConsumeCancelList = null;
    private ObterexPayment.Delegate delegate;
    /**
     * Static through-cargo of the most recent buy. It is the fallback when no database row matches
     * a purchase, and error reports use it.
     */
    private static String throughCargo = null;
    /**
     * Server id of the most recent buy. sendRequest uses it when no stored cargo row carries a
     * server id.
     */
    private String requestServerId = null;
    /**
     * Product id of the most recent buy, used in error reports for failed purchase updates, failed
     * in-app consumes and failed acknowledgements.
     */
    private String mBuyProductid = null;
    private boolean isFacebookPurchase = false;
    /**
     * From config key is_trying_start_googleservice. When true, startHelper asks Play services to
     * make themselves available and may show the resolution dialog.
     */
    private boolean isTryingStartGoogleService = false;

    private String mUid = null;
    private boolean isCurrencyAllowed = true;
    /**
     * Set only when billing setup succeeds and cleared by onDestroy. buy refuses purchases while
     * it is false.
     */
    private boolean helperStarted;
    private AtomicInteger skuDetailsResponses = new AtomicInteger(0);
    /**
     * Number of requests already sent per Purchase, keyed by Purchase equality. It is cleared when
     * a response is read in full or when the resend limit is hit.
     */
    HashMap<Purchase, Integer> resendCounter = new HashMap<>();
    private static final ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();
    /**
     * Request limit per purchase. With a limit of 3, a purchase whose requests keep failing is
     * counted 1, 2, 3 as requests go out, and the fourth sendRequest call finds 3, so it reports
     * FailedToConnectPaymentServer and stops.
     */
    private static final int RESEND_TIME = 3;

    private int restartTry = 0;
    /**
     * JSON text of the log_purchase.facebook white_list array. isSendFbPurchaseLog searches it for
     * the quoted uid.
     */
    private String fbLogPurchaseTestList = null;

    /**
     * Returns the eagerly created singleton. All state lives on this one object, plus the static
     * client and cargo.
     */
    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }


    /**
     * Connection callback handed to startConnection. On OK it requests SKU details and then marks
     * the helper started. Any other code becomes an onInitializeError on the UI thread.
     */
    private BillingClientStateListener mBillingListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(final BillingResult billingResult) {
            final int billingResponseCode = billingResult.getResponseCode();
            if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                requestSKUDetails();
                helperStarted = true;
            } else {
                // The failure path needs a current activity for runOnUiThread. It maps known
                // response codes to SDK errors.
                ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = String.format("google service connection failed:%s (%d)",billingResult.getDebugMessage(),billingResponseCode);
                        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, message);
                        // Generic error carrying the message, kept for any code the switch below
                        // does not name.
                        ObterexError error = ObterexError.createNewError(message);
                        switch (billingResponseCode){
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                error = ObterexError.GoogleBillingServiceDisConnect;
                                break;
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                error = ObterexError.GoogleBillingUnavailableOnDevice;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                error = ObterexError.GoogleServiceUnavailableToPurchase;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                error = ObterexError.GoogleBillingServiceTimeOut;
                                break;
                            default:
                                break;
                        }
                        // The same message, debug text plus code, is attached as extra to
                        // whichever error was chosen.
                        error.setExtra(message);
                        delegate.onInitializeError(error);
                    }
                });
            }
        }

        // A dropped connection is reported as an initialize error. No reconnect is attempted here,
        // so the game must call startHelper again.
        @Override
        public void onBillingServiceDisconnected() {
            ObterexError error = ObterexError.GoogleBillingServiceDisConnect;
            delegate.onInitializeError(error);
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
        }
    };

    /**
     * Reads the payment configuration. payment_app_id and payment_server_url are required:
     * getString throws when either is missing, and helperInitialized is then never set because it
     * is assigned only after every key has been read.
     */
    @Override
    public synchronized void initialize(JSONObject config) throws Exception {
        paymentAppId = config.getString("payment_app_id");
        paymentServerUrl = config.getString("payment_server_url");
        if (config.has("google_publisher")) {
            googlePublisher = config.getString("google_publisher");
        }
        String paymentServerUrlBackUp = null;
        JSONArray list = null;
        // Only a non-empty array creates the whitelist. An empty one leaves currencyWhiteList
        // null, so no currency check is done.
        if(config.has("currency_white_list")){
            list = config.getJSONArray("currency_white_list");
            if(list != null && list.length() > 0){
                currencyWhiteList = new ArrayList<>(list.length());
                for (int i=0; i < list.length(); i++){
                    currencyWhiteList.add(list.getString(i));
                }
            }
        }

        if(config.has("is_trying_start_googleservice")){
            isTryingStartGoogleService = config.getBoolean("is_trying_start_googleservice");
        }


        // Entries are kept as raw uid=productId strings and are split only when checked.
        if(config.has("test_nonconsume_cannel")){
            list = config.getJSONArray("test_nonconsume_cannel");
            testNonConsumeCancelList = new ArrayList<>();
            for (int i=0; i < list.length(); i++){
                testNonConsumeCancelList.add(list.getString(i));

            }
        }

        if (config.has("payment_server_url_backup")) {
            paymentServerUrlBackUp = config.getString("payment_server_url_backup");
        }


        // send_facebook_purchase is read first. A log_purchase.facebook block read afterwards
        // overrides it and requires both enable and white_list inside it.
        if(config.has("send_facebook_purchase")){
            isFacebookPurchase = config.getBoolean("send_facebook_purchase");
        }

        if(config.has("log_purchase")){
            JSONObject purchaseObject = config.getJSONObject("log_purchase");
            if(purchaseObject.has("facebook")){
                JSONObject facebookConfig = purchaseObject.getJSONObject("facebook");
                isFacebookPurchase = facebookConfig.getBoolean("enable");
                fbLogPurchaseTestList = facebookConfig.getJSONArray("white_list").toString();
            }
        }


        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
            String[] urlParts = paymentServerUrl.split("/");
            if (urlParts.length > 0) {
                final String finalPaymentServerUrlBackUp = paymentServerUrlBackUp;
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean isConnect) {
                        if (!isConnect) {
                            paymentServerUrl = finalPaymentServerUrlBackUp;
                        }
                    }
                }, urlParts[2]);
            }
        }
        helperInitialized = true;
    }


    /**
     * True only after onBillingSetupFinished returned OK, and false again after onDestroy.
     */
    public boolean canMakePurchases(){
        return helperStarted;
    }

    /**
     * Passes null ids, so once billing connects the SKU step reports
     * GoogleBillingProductListIsNullFormGame instead of loading products.
     */
    @Deprecated
    public void startHelper() {
        startHelper(null);
    }

    /**
     * Starts billing for the given product ids: it resolves the delegate, checks the network,
     * checks Play services, then creates and connects the client. The outcome arrives later
     * through the delegate's initialize callbacks.
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void startHelper(List<String> productIds) {
        mProductIdsFormGame = productIds;

        final Activity currentActivity = ContextUtils.getCurrentActivity();

        // The delegate is resolved lazily from ObterexPayment. Without one, start-up throws
        // because every outcome goes through it.
        if (delegate == null) {
            delegate = ObterexPayment.getInstance().getDelegate();
        }

        if (delegate == null) {
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "please call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this);");
            throw new IllegalArgumentException("please call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this);");
        }

        // Without a network the flow stops here with GoogleIabConnectionFailed, before Play
        // services are checked.
        if (!SystemUtil.isNetworkConnected()) {
            delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
            return;
        }

        // The status is kept for the resolution dialog and the user-resolvable check in
        // popGoogleServiceUnableError.
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int status = googleApiAvailability.isGooglePlayServicesAvailable(currentActivity);
        if (googleApiAvailability.isGooglePlayServicesAvailable(currentActivity) != ConnectionResult.SUCCESS) {
            // With the retry option on, Play services are asked to become available on the UI
            // thread, and success builds the client. The error below is reported right after
            // scheduling this, without waiting for the task to finish.
            if (isTryingStartGoogleService){
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googleApiAvailability.makeGooglePlayServicesAvailable(currentActivity).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                boolean success = task.isSuccessful();
                                if(success){
                                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "makeGooglePlayServicesAvailable success");
                                    createBillingClient(currentActivity);
                                }else{
                                    Exception e = task.getException();
                                    LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "makeGooglePlayServicesAvailable Failure :" + (e != null ? e.getMessage() : "null"));
                                    popGoogleServiceUnableError(currentActivity,googleApiAvailability,status);
                                }
                            }
                        });
                    }
                });
            }
            popGoogleServiceUnableError(currentActivity,googleApiAvailability,status);
        } else {
            createBillingClient(currentActivity);
        }
    }

    /**
     * Builds a client with this helper as the purchase listener and with pending purchases
     * enabled, then connects it. The client is stored in the static field that all other methods
     * read.
     */
    private void createBillingClient(Activity activity){
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        connectedGoogleService();
    }

    /**
     * Reports DeviceUnSupportGoogleService by default. When the retry option is on and the status
     * is user-resolvable, it shows the Play services error dialog and reports
     * GoogleServiceUnavailableToPurchase instead.
     */
    private void popGoogleServiceUnableError(Activity activity,GoogleApiAvailability googleApiAvailability,int status){
        ObterexError error = ObterexError.DeviceUnSupportGoogleService;
        if(isTryingStartGoogleService && googleApiAvailability.isUserResolvableError(status)){
            googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            error = ObterexError.GoogleServiceUnavailableToPurchase;
        }
        delegate.onInitializeError(error);
        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG,"google service is not availability:" + error.toJsonString());
    }


    /**
     * Replaces the non-consumable list. The previous list object is cleared first, which also
     * empties it for any caller still holding it. Passing null turns non-consumable handling off.
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> productIds) {
        // for recheck
        if (mNonConsumpProductIdsFormGame != null) {
            mNonConsumpProductIdsFormGame.clear();
            mNonConsumpProductIdsFormGame = null;
        }
        mNonConsumpProductIdsFormGame = productIds;
    }

    /**
     * Linear scan by equals. A null or empty list makes every product count as consumable.
     */
    private boolean isNonConsumpProduct(String productid) {
        if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() > 0) {
            for (String product : mNonConsumpProductIdsFormGame) {
                if (product.equals(productid)) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * True when an entry's uid part equals the current user's uid and its product part equals the
     * id. For example, "u42=gem_pack" matches gem_pack only for user u42. Such a product is
     * consumed even though it is listed as non-consumable.
     */
    private boolean isTestNonConsumpCancelProduct(String productid){
        if (testNonConsumeCancelList != null && testNonConsumeCancelList.size() > 0) {
            String uid = ContextUtils.getCurrentUser().getUid();
            for(String product : testNonConsumeCancelList){
                String[] split = product.split("=");
                if(split[0].equals(uid) && split[1].equals(productid)){
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Builds a client from the current activity if none exists. A ready client goes straight to
     * the SKU query. Otherwise startConnection runs on a new thread and its result arrives through
     * mBillingListener.
     */
    private void connectedGoogleService(){
        if (billingClient == null) {
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[sdk error] google iab reconnect billingClient");
            billingClient = BillingClient.newBuilder(ContextUtils.getCurrentActivity())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            // Guards the rebuilt client. Failure is reported as InitGoogleIabFailed and nothing
            // connects.
            if (billingClient == null) {
                delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[sdk error] google iab connect error:billingClient is null");
                return;
            }
        }

        if ( billingClient.isReady()){
            requestSKUDetails();
        }else {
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
            }
        }
    }

    /**
     * Runs both detail queries from one worker thread after resetting mProducts. The error at the
     * end is reached only when ids are missing or the client is not ready, because the success
     * path returns early.
     */
    private void requestSKUDetails() {
        ObterexError error = ObterexError.GoogleBillingProductListIsNullFormGame;
        if ( mProductIdsFormGame != null && mProductIdsFormGame.size() > 0){
            if (billingClient != null && billingClient.isReady()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset here so the products of a new start do not add to those of an
                        // earlier one. Both queries then append to this same array.
                        mProducts = new JSONArray();
                        requestDetailFromType(mProductIdsFormGame,BillingClient.SkuType.INAPP);
                        requestDetailFromType(mProductIdsFormGame,BillingClient.SkuType.SUBS);
                    }
                }).start();
                return;
            }else{
                error = ObterexError.GoogleBillingClientIsNull;
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
            }
        }else{
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
        }
        delegate.onInitializeError(error);
    }

    /**
     * Queries details of one SKU type for the whole id list. Each OK response fills skuDetails and
     * mProducts, counts toward the ready callback, and starts a check of unfinished purchases of
     * that type.
     */
    private void requestDetailFromType(List<String> productIds,final String type){
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(productIds).setType(type);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,List<SkuDetails> skuDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                     // An OK code with a null list is treated as a failure, the same as any non-OK
                     // code.
                     if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                         if (skuDetails == null) {
                             skuDetails = new HashMap<String, SkuDetails>();
                         }
                         LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("Retrieved %s products information, responseCode %d\n  count: %s", type.equals(BillingClient.SkuType.INAPP)?"in-app":"subscription", responseCode , skuDetailsList.size()));

                         // Only the first returned SKU's currency is checked against the
                         // whitelist. Once a currency falls outside it, isCurrencyAllowed stays
                         // false and buy refuses every product.
                         if(currencyWhiteList !=null && currencyWhiteList.size() > 0 && skuDetailsList != null && skuDetailsList.size() > 0){
                             String currency = skuDetailsList.get(0).getPriceCurrencyCode();
                             if(!currencyWhiteList.contains(currency)){
                                 isCurrencyAllowed = false;
                             }
                         }

                         // A repeated SKU overwrites its map entry but is appended again to
                         // mProducts.
                         for (SkuDetails details : skuDetailsList) {
                             skuDetails.put(details.getSku(), details);
                             try {
                                 JSONObject object = new JSONObject(details.getOriginalJson());
                                 mProducts.put(object);
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                         }
                         // The ready callback fires only on the second OK response, one each for
                         // in-app and subscription queries, both appending to the shared
                         // mProducts array. The counter then resets to 0 so a later startHelper
                         // waits for two fresh responses.
                         int responseCount = skuDetailsResponses.incrementAndGet();
                         if(responseCount >= 2){
                             delegate.onInitializeSuccess(mProducts);
                             skuDetailsResponses = new AtomicInteger(0);
                         }

                         // Startup pass with isFromCheck false: unfinished purchases of this type
                         // are sent again, but no ongoing-order report is made.
                         checkOngoingPurchases(type,false);

                     } else {
                         // A failed query does not raise the response counter, so
                         // onInitializeSuccess does not fire for that round, even if the other
                         // type succeeds.
                         String debugMsg = billingResult.getDebugMessage();
                         ObterexError error = ObterexError.InitGoogleIabFailed;
                         error.setExtra(String.format("request sdkDetails error,responseCode:%d,debugmessage:%s",responseCode,(TextUtils.isEmpty(debugMsg)?"null":debugMsg)));
                         LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, error.toJsonString());
                         delegate.onInitializeError(error);
                     }
                }
            });
    }

    /**
     * Lists owned purchases of one type on a worker thread and resends unfinished ones. When
     * isFromCheck is true it also builds onGoingOrders and reports them once both passes of the
     * check have finished. It returns silently when the client is not ready.
     */
    private void checkOngoingPurchases(final String type,final boolean isFromCheck){
        if(billingClient == null || !billingClient.isReady()){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                        // queryPurchases is the synchronous call, which is why this runs off the
                        // calling thread.
                        Purchase.PurchasesResult result = billingClient.queryPurchases(type);
                        // Both passes share this array. onCheckOnGoingSubscriptOrders nulls it, so
                        // whichever pass runs first creates it.
                        if (onGoingOrders == null) {
                            onGoingOrders = new JSONArray();
                        }
                        List<Purchase> purchases = result.getPurchasesList();
                        if (purchases == null || purchases.size() <= 0) {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("NOT UNFINISH SKU : %s",type));
                            // finishedCheckPasses counts finished passes of an explicit check. Each
                            // pass counts itself once, and the pass that finds the other one
                            // already counted reports onGoingOrders. On startup calls isFromCheck
                            // is false, so nothing is counted or reported.
                            if(isFromCheck && (finishedCheckPasses !=null && finishedCheckPasses.getAndIncrement()>0)){ // 判断订阅有没有recheck过
                                delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                            }
                        }else{
                            // 判断订阅有没有确认
                            if (type.equals(BillingClient.SkuType.SUBS)) {
                                // Only acknowledged subscriptions are listed, with product_type
                                // "sub". Unacknowledged ones are resent to the server in the loop
                                // below.
                                for(Purchase purchase: purchases){
                                    if (purchase.isAcknowledged()) {
                                        JSONObject order = new JSONObject();
                                        try {
                                            order.put("product_id", purchase.getSku());
                                            order.put("create_ts", purchase.getPurchaseTime());
                                            order.put("product_type", "sub");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        onGoingOrders.put(order);
                                    }
                                }
                                // With an empty non-consumable list the in-app pass lists nothing,
                                // so once it has finished this pass reports at once. Otherwise this
                                // pass counts itself at its end, below.
                                if(mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size()<=0
                                        && isFromCheck && finishedCheckPasses !=null && finishedCheckPasses.get()>0){
                                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onGoingOrders:" + onGoingOrders.toString());
                                    delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                                    return;
                                }

                            }

                        // Each purchase either becomes an ongoing order or is sent to the payment
                        // server again, with its callback, so a successful response finishes it.
                        for(Purchase purchase: purchases){
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("UNFINISH SKU:%s,type:%s", purchase.toString(),type));

                            String productId = purchase.getSku();
                            //未消耗的产品需要验证消耗
                            SkuDetails skuDetail = skuDetails.get(productId);
                            // In-app purchases with loaded details are listed when they are
                            // non-consumable, acknowledged and not in the test cancel list. Every
                            // other in-app purchase with details is resent, whatever its state.
                            if (skuDetail != null && skuDetail.getType().equals(BillingClient.SkuType.INAPP)){
                                if(isNonConsumpProduct(productId) && purchase.isAcknowledged() && !isTestNonConsumpCancelProduct(productId)) {
                                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("UNCONSUME SKU:%s,type:%s", purchase.toString(),type));
                                    JSONObject order = new JSONObject();
                                    try {
                                        order.put("product_id", purchase.getSku());
                                        order.put("create_ts", purchase.getPurchaseTime());
                                        order.put("product_type", "nonconsume");
                                        onGoingOrders.put(order);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else{
                                    sendRequest(purchase, true);
                                }
                            }else{
                                // Subscriptions, and in-app products without loaded details, are
                                // resent only when PURCHASED and still unacknowledged.
                                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()){
                                    sendRequest(purchase, true);
                                }
                            }
                        }

                        // The pass counts itself here, after its orders are listed, and reports only
                        // when the other pass has already finished.
                        if (isFromCheck && finishedCheckPasses != null && finishedCheckPasses.getAndIncrement()>0) {
                            // This report goes to the delegate on the UI thread. The early reports
                            // above call the delegate from this worker thread.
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
        }).start();
    }



    /**
     * Store callback for every purchase result. OK with a list records each purchase and its cargo
     * and sends it to the server. Anything else becomes an onPurchaseError tagged with the last
     * buy's product and cargo.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable  List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            if(purchasesInProgress == null){
                purchasesInProgress = new HashMap<>();
            }
            for (Purchase purchase : purchases) {
                UserInfo user = ContextUtils.getCurrentUser();
                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("PAYSECCESS:%s, fpid:%s",purchase.toString(),user!=null ? user.getUid():"null"));
                // Tracked by token until the consume or acknowledge succeeds.
                purchasesInProgress.put(purchase.getPurchaseToken(),purchase);
                // Links the purchase token to cargo. The first row buy stored for this SKU gets
                // the token and the current server id. With no row, for example because buy had
                // empty cargo, a new row is written with the static cargo.
                List<PayThroughCargo> cargos = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
                if(cargos!= null && cargos.size()>0){
                    PayThroughCargo cargo = cargos.get(0);
                    cargo.setPurchase_token(purchase.getPurchaseToken());
                    cargo.setServer_id(requestServerId);
                    ObterexDBInstance.getInstance().addPayThroughCargo(cargo);
                }else {
                    PayThroughCargo payThroughCargo = new PayThroughCargo();
                    payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                    payThroughCargo.setSku_id(purchase.getSku());
                    payThroughCargo.setThrough_cargo(throughCargo);
                    payThroughCargo.setServer_id(requestServerId);
                    ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
                }
                // Sent with its callback, so a successful server response deletes the cargo row
                // and consumes or acknowledges the purchase.
                sendRequest(purchase, true);
            }
        } else {
            ObterexError.PaymentError paymentError = new ObterexError.PaymentError(mBuyProductid, throughCargo);
            // A user cancel is reported to the delegate without a payment log. Other failures are
            // also logged through ObterexSdk.logPayment.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                ObterexError error = ObterexError.GoogleIabUserCanceled;
                error.setPaymentError(paymentError);
                delegate.onPurchaseError(error);
                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "Google billing USER_CANCELED");
                ObterexDBInstance.getInstance().deletePayThroughCargoByToken("");
            } else {
                // FEATURE_NOT_SUPPORTED and unknown codes keep the generic GoogleIabFailedToBuy,
                // with the code added as extra.
                ObterexError error = ObterexError.GoogleIabFailedToBuy;
                switch (responseCode){
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        error = ObterexError.GoogleIabAlreadyOwned;
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        error = ObterexError.GoogleIabItemUnavailable;
                        break;
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        error.setExtra(String.format("errorcode:%d, discription:FEATURE_NOT_SUPPORTED",responseCode));
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        error = ObterexError.GoogleBillingUnavailableOnDevice;
                        break;

                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        error = ObterexError.GoogleBillingServiceDisConnect;
                        break;

                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        error = ObterexError.GoogleServiceUnavailableToPurchase;
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                        error = ObterexError.GoogleBillingServiceTimeOut;
                        break;
                    default:
                        error.setExtra("errorcode:" + responseCode);
                        break;

                }
                error.setPaymentError(paymentError);
                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG,String.format("(onPurchasesUpdated)Google billing payment fail:%s",error.toJsonString()));
                delegate.onPurchaseError(error);
                JSONObject extra = new JSONObject();
                try {
                    extra.put("error_original", "google");
                    extra.put("errorMessage", error.toJsonString());
                    extra.put("type", "googleiap");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Failed purchases are logged with an empty order id and an extra holding the
                // error JSON.
                ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, extra);
            }
        }
    }


    /**
     * Buys without a server id. sendRequest can still take one from a stored cargo row.
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void buy(String productId, String throughCargo) {
        buy(productId, null, throughCargo);
    }

    /**
     * Checks run in order: client ready, currency allowed, helper started, details loaded, product
     * known. The first check that fails reports its error and returns before any state changes.
     * Only then are the last-buy fields set and the store flow launched on a worker thread.
     */
    public void buy(final String productId, final String serverId, final String throughCargo) {
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("buy with productId = %s serverId = %s  throughCargo = %s", productId, serverId, throughCargo));
        ObterexError.PaymentError paymentError = new ObterexError.PaymentError(productId, throughCargo);
        ObterexError obterexError = null;
        final UserInfo user = ContextUtils.getCurrentUser();
        if (billingClient == null || !billingClient.isReady()) {
            obterexError = ObterexError.GoogleBillingClientIsNull;
            obterexError.setPaymentError(paymentError);
            delegate.onPurchaseError(obterexError);
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", obterexError.toJsonString(), user != null ? user.getUid() : "null"));

            return;
        }

        if(!isCurrencyAllowed){
            obterexError = ObterexError.UnsuccessfulPaymentCurrencyUnAvailable;
            obterexError.setPaymentError(paymentError);
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", obterexError.toJsonString(), user != null ? user.getUid() : "null"));
            delegate.onPurchaseError(obterexError);
            return;
        }

        if (!helperStarted) {
            obterexError = ObterexError.GoogleIabFailedToBuy;
            obterexError.setPaymentError(paymentError);
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", obterexError.toJsonString(), user != null ? user.getUid() : "null"));
            delegate.onPurchaseError(obterexError);
            return;
        }

        if (skuDetails == null || skuDetails.size() <= 0) {
            obterexError = ObterexError.GoogleBillingRequestSKUDetailListIsNull;
            obterexError.setPaymentError(paymentError);
            obterexError.setExtra("request skudetail list is empty");
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", obterexError.toJsonString(), user != null ? user.getUid() : "null"));
            delegate.onPurchaseError(obterexError);
            return;
        }else{
            if (skuDetails.get(productId) == null) {
                obterexError = ObterexError.GoogleBillingBuyingSKUNotInDetailList;
                obterexError.setPaymentError(paymentError);
                obterexError.setExtra("request productid is not in productids,please check productid params");
                LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google billing fail:%s,uid:%s", obterexError.toJsonString(), user != null ? user.getUid() : "null"));
                delegate.onPurchaseError(obterexError);
                return;
            }
        }

        // These last-buy fields are read later by onPurchasesUpdated, sendRequest and the error
        // reports, so a second buy before the first one finishes replaces them.
        requestServerId = serverId;
        mBuyProductid = productId;
        ObterexGoogleiabHelper.throughCargo = throughCargo;

        // With cargo given, rows for this SKU that never received a token, left by buys that never
        // completed, are deleted before the new row is stored. onPurchasesUpdated then fills in
        // the token. Empty cargo stores no row.
        if (!TextUtils.isEmpty(throughCargo)) {
            List<PayThroughCargo> cargos = ObterexDBInstance.getInstance().getThroughCargoBySKU(productId);
            if (cargos != null && cargos.size() > 0) {
                for (PayThroughCargo cargo : cargos) {
                    if (TextUtils.isEmpty(cargo.getPurchase_token())) {
                        ObterexDBInstance.getInstance().deletePayThroughCargoByObject(cargo);
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "buy with clear PayThroughCargo= " + cargo.toString());
                    }
                }
            }

            final PayThroughCargo cargo = new PayThroughCargo();
            cargo.setSku_id(productId);
            cargo.setThrough_cargo(throughCargo);
            cargo.setServer_id(requestServerId);
            ObterexDBInstance.getInstance().addPayThroughCargo(cargo);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                SkuDetails detail = skuDetails.get(productId);
                // The store result does not return here. It comes back through onPurchasesUpdated.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(detail).setObfuscatedAccountId(mUid).build();
                billingClient.launchBillingFlow(ContextUtils.getCurrentActivity(), billingFlowParams);
            }
        }).start();
    }


    /**
     * Sends purchase data supplied by the caller to the payment server. The JSON minus its
     * signature and type keys becomes the purchase data, and the signature is passed apart.
     * isNeedCallback is false, so a successful response neither consumes the purchase nor deletes
     * its cargo.
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void paymentServerApi(int type,  String purchaseDataJson) {
        String itemType = BillingClient.SkuType.INAPP;
        if(type == 0){
            itemType = BillingClient.SkuType.SUBS;
        }
        try {
            // For input {"orderId":"o1","type":1,"signature":"s"}, the purchase is built from
            // {"orderId":"o1"} with signature "s". Malformed JSON is only printed, and nothing is
            // sent.
            JSONObject jsonObject = new JSONObject(purchaseDataJson);
            String signature = jsonObject.getString("signature");
            String jsonPurchaseInfo = null;
            if (jsonObject.has("signature")) {
                jsonObject.remove("signature");
                jsonObject.remove("type");
                jsonPurchaseInfo = jsonObject.toString();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"jsonPurchaseInfo:" + jsonPurchaseInfo);
            }
            Purchase purchase = new Purchase(jsonPurchaseInfo,signature);
            sendRequest(purchase,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Posts one signed purchase to the payment server. The resend limit is checked first, then the
     * user. The cargo and server id come from the token's row, then the SKU's row, then the last
     * buy's fields. A failed or unreadable response calls this method again, and the count stops
     * it after RESEND_TIME requests.
     */
    private void sendRequest(final Purchase purchase,final boolean isNeedCallback) {
        int resendTime = 0;
        if (resendCounter.containsKey(purchase)){
           resendTime = resendCounter.get(purchase);
        }

        final UserInfo user = ContextUtils.getCurrentUser();

        // Counted by equality, so a Purchase rebuilt from the same data in paymentServerApi shares
        // the count of an equal one.
        if (resendTime == RESEND_TIME) {
            ObterexError obterexError = ObterexError.FailedToConnectPaymentServer;
            ObterexError.PaymentError paymentError = new ObterexError.PaymentError(purchase.getSku(), throughCargo);
            obterexError.setPaymentError(paymentError);
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Send request failed:%s ,current uid:%s",obterexError.toJsonString(),user != null ? user.getUid() : "null"));
            resendCounter.remove(purchase);

            if(null != delegate){
                delegate.onPurchaseError(obterexError);
            }
            return;
        }

        // Before the SDK is installed there is no current user to credit. The purchase stays
        // unfinished with the store, and the next check of unfinished purchases finds it again.
        if (user == null) {
            ObterexError obterexError = ObterexError.UnsuccessfulPaymentUnLogin;
            obterexError.setPaymentError(new ObterexError.PaymentError(purchase.getSku(), throughCargo));
            if(null != delegate){
                delegate.onPurchaseError(obterexError);
            }
            return;
        }

        // Counted before the request goes out, so the error listener's resend sees the raised
        // count.
        resendCounter.put(purchase,resendTime +1);

        final String productId = purchase.getSku();
        final String signature = purchase.getSignature();
        final String signedData = purchase.getOriginalJson();
        List<PayThroughCargo> cargos = ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken(purchase.getPurchaseToken());
        String purchaseThroughCargo = throughCargo;
        String purchaseServerId = requestServerId;

        // A row found by token is preferred, because it belongs to this exact purchase. Its empty
        // fields fall back to the last buy's values.
        if (cargos != null && cargos.size() > 0) {
            PayThroughCargo storedCargo = cargos.get(0);
            String cargo = storedCargo.getThrough_cargo();
            if (!TextUtils.isEmpty(cargo)) {
                purchaseThroughCargo = cargo;
            }
            if (!TextUtils.isEmpty(storedCargo.getServer_id())) {
                purchaseServerId = storedCargo.getServer_id();
            }
        } else {
            // Without a token row, the first row for the SKU is used, such as one buy stored that
            // has not received its token yet.
            List<PayThroughCargo> skuCargos = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
            if (skuCargos != null && skuCargos.size() > 0) {
                PayThroughCargo storedCargo = skuCargos.get(0);
                String cargo = storedCargo.getThrough_cargo();
                if (!TextUtils.isEmpty(cargo)) {
                    purchaseThroughCargo = cargo;
                }
                if (!TextUtils.isEmpty(storedCargo.getServer_id())) {
                    purchaseServerId = storedCargo.getServer_id();
                }
            }
        }
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("appid", paymentAppId);
        parameters.put("uid", user.getUid());
        parameters.put("product_id", productId);
        parameters.put("signature", signature);
        parameters.put("signed_data", signedData);
        if (!TextUtils.isEmpty(purchaseThroughCargo)) {
            parameters.put("through_cargo", purchaseThroughCargo);
        }
        if (!TextUtils.isEmpty(googlePublisher)) {
            parameters.put("google_publisher", googlePublisher);
        }
        if (!TextUtils.isEmpty(purchaseServerId)) {
            parameters.put("appservid", purchaseServerId);
        }
        // The price is sent only when details are loaded. For 4990000 micros, 4990000 / 1000000d
        // gives "4.99".
        if (skuDetails.containsKey(productId)) {
            String amount = String.valueOf(skuDetails.get(productId).getPriceAmountMicros() / 1000000d);
            parameters.put("amount", amount);
            parameters.put("currency_code", skuDetails.get(productId).getPriceCurrencyCode());

        }

        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Buy sendRequest parameters = " + parameters.toString());

        // Values captured before the request, so both response listeners can report the URL,
        // latency and request id to ObterexRum.
        String rumServiceUrl = paymentServerUrl;
        String rumGameServerId = "sdk";
        String rumRequestId = DeviceUtils.createUuid();
        int rumRequestSize = 0;
        long rumRequestTs = System.currentTimeMillis();
        final String finalPurchaseThroughCargo = purchaseThroughCargo;
        ObterexJsonRequest request = new ObterexJsonRequest(paymentServerUrl, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    // Status 1 means the server accepted the purchase. Only then, and only with a
                    // callback, is the cargo row deleted and the purchase consumed or
                    // acknowledged.
                    if (status == 1) {
                        JSONObject purchaseData = response.getJSONObject("data");
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,"Request sent, try to consume purchase" + purchaseData.toString());
                        if (isNeedCallback) {
                            ObterexDBInstance.getInstance().deletePayThroughCargoByToken(purchase.getPurchaseToken());
                            consumePurchase(purchase, purchaseData, finalPurchaseThroughCargo);
                        }
                    } else {
                        // Any other status ends in UnsuccessfulPaymentResponsedata with the full
                        // response as extra, and the purchase is not consumed.
                        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google iab Failed to send request from sdk payment server ,sku:%s--orderid:%s---through_cargo:%s --- uid:%s",purchase.getSku(), purchase.getOrderId(),finalPurchaseThroughCargo,user != null ? user.getUid() : "null"));

                        ObterexError.PaymentError paymentError = new ObterexError.PaymentError(purchase.getSku(), ObterexGoogleiabHelper.throughCargo);
                        ObterexError obterexError = ObterexError.UnsuccessfulPaymentResponsedata;
                        obterexError.setPaymentError(paymentError);
                        if (response != null) {
                            obterexError.setExtra(response.toString());
                        }
                        if (null != delegate) {
                            delegate.onPurchaseError(obterexError);
                        }
                    }
                    // A response read in full ends the count. One that cannot be read is sent
                    // again below and keeps its count, so RESEND_TIME still bounds the requests.
                    resendCounter.remove(purchase);
                } catch (JSONException e) {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,"Send request failed, try to re-send");
                    e.printStackTrace();
                    sendRequest(purchase,isNeedCallback);
                }finally {
                    // Latency is the time between capturing the request values and the response.
                    // response.length() counts the JSON keys, not bytes.
                    long rumResponseTs = System.currentTimeMillis();
                    int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
                    int rumResponseSize = response.length();

                    ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", rumServiceUrl, "success", rumRequestLatency, 0, rumResponseSize, "", rumRequestId, "sdk", rumRequestTs, rumResponseTs);
                }
            }
        }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A network error resends at once. The resend count, not a delay, limits the retries.
            error.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG, "Send request failed, try to re-send\n,detail:" + error.getMessage());
            sendRequest(purchase,isNeedCallback);

            long rumResponseTs = System.currentTimeMillis();
            int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
            int rumResponseSize = 0;
            ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", rumServiceUrl, "failure", rumRequestLatency, 0, rumResponseSize, "", rumRequestId, "sdk", rumRequestTs, rumResponseTs);
        }
    }
            );
        NetworkUtils.add(request);
}



    /**
     * Called after the server accepted a purchase. It reports GoogleBillingClientIsNull when the
     * client is not ready. Otherwise a worker thread chooses between consuming and acknowledging.
     */
    private void consumePurchase(final Purchase purchase, final JSONObject purchaseData, final String throughCargo) {
         if(billingClient == null || !billingClient.isReady()){
             ObterexError.PaymentError paymentError = new ObterexError.PaymentError(purchase.getSku(), throughCargo);
             ObterexError obterexError = ObterexError.GoogleBillingClientIsNull;
             obterexError.setPaymentError(paymentError);
             LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "consumePurchase failed:" + obterexError.toJsonString());
             delegate.onPurchaseError(obterexError);
             return;
         }
        new Thread(new Runnable() {
                @Override
                public void run() {
                    String productId = purchase.getSku();
                    SkuDetails skuDetail = skuDetails.get(productId);
                     // In-app products not in the non-consumable list are consumed so they can be
                     // bought again. Non-consumables, subscriptions and products without details
                     // (not in the game's list) are acknowledged instead. A uid=product test entry
                     // forces consumption even for a non-consumable.
                     if(skuDetail != null && skuDetail.getType().equals(BillingClient.SkuType.INAPP) && !isNonConsumpProduct(productId)){
                         consumeInApp(purchase,purchaseData,throughCargo);
                     }else{
                         if (isTestNonConsumpCancelProduct(productId)){
                             consumeInApp(purchase,purchaseData,throughCargo);
                         }else {
                             consumeSubscription(purchase, purchaseData, throughCargo);
                         }
                     }
                    }
                }).start();

}
    /**
     * Purchases not marked is_test == 1 are always logged. A test purchase is logged only when the
     * white-list text holds the quoted uid: with ["u1","u2"] and uid u1, the text contains
     * "\"u1\"", so it is logged. A missing list means no log, and an unreadable is_test counts as
     * not a test.
     */
    private boolean isSendFbPurchaseLog(JSONObject purchaseData){
        boolean isTest = false;
        if(purchaseData.has("is_test")){
            try {
                int is_test = purchaseData.getInt("is_test");
                if(is_test == 1){
                    isTest = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!isTest){
            return true;
        }else{
            UserInfo currentUser = ContextUtils.getCurrentUser();
            String userId = currentUser == null ? "":currentUser.getUid();
            if(fbLogPurchaseTestList == null) return false;
            if(fbLogPurchaseTestList.contains(String.format("\"%s\"",userId))){
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("facebook LogPurchase send in the test list uid:%s",userId));
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the price, converted from micros as in sendRequest, to the Facebook helper by
     * reflection, with an empty parameter map. A missing module only produces a log line. Callers
     * check that details exist for the product.
     */
    private void sendPurchaseLogToFacebook(String productId){
        String amount = String.valueOf(skuDetails.get(productId).getPriceAmountMicros() / 1000000d);
        String currencyCode = skuDetails.get(productId).getPriceCurrencyCode();
        try {
            ReflectionUtils.invokeInstanceMethod(
                    "com.obterex.sdk.social.facebook.ObterexFacebookHelper", "logPurchase",
                    new Class[]{String.class, String.class, HashMap.class},
                    new Object[]{amount, currencyCode, new HashMap<String, String>()});
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("facebook LogPurchase amount:%s,currencyCode:%s,sku:%s",amount, currencyCode,productId));
        } catch (Exception e){
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("ObterexFacebookHelper module not support(%s)", e.fillInStackTrace()));
        }
    }

    /**
     * Consumes the purchase by token so it can be bought again. Success is reported to the
     * delegate before the payment log and the optional Facebook log.
     */
    private void consumeInApp(final Purchase purchase, final JSONObject purchaseData, final String throughCargo){
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "consumeInApp:" + purchase.getSku());
        final String productId = purchase.getSku();
        ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // Success is reported only after the consume completes. The token then
                        // leaves purchasesInProgress, and the payment log includes the SKU title and
                        // type.
                        delegate.onPurchaseSuccess(productId, throughCargo);
                        try {
                            purchaseData.put("type","googleiap");
                            SkuDetails detail = skuDetails.get(purchase.getSku());
                            // Title and type come from the loaded details, so the success log
                            // includes them.
                            purchaseData.put("title",detail.getTitle());
                            purchaseData.put("product_type",detail.getType());
                            ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, purchaseData, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (isFacebookPurchase && skuDetails.containsKey(purchase.getSku()) && isSendFbPurchaseLog(purchaseData)) {
                            sendPurchaseLogToFacebook(productId);
                        }
                        if(purchasesInProgress !=null && purchasesInProgress.size() >0 && purchasesInProgress.containsKey(purchaseToken)){ // successfull pop purchase list
                            purchasesInProgress.remove(purchaseToken);
                        }
                    } else {
                        // On failure the purchase is not consumed, and the error carries the last
                        // buy's product id. A later check of unfinished purchases resends it.
                        String errMsg = billingResult.getDebugMessage();
                        ObterexError.PaymentError paymentError = new ObterexError.PaymentError(mBuyProductid, throughCargo);
                        ObterexError error = ObterexError.GoogleBillingConsumeForInApp;
                        error.setExtra(String.format("consume fail,code:%d,msg:%s",responseCode,(TextUtils.isEmpty(errMsg) ? "" : errMsg)));
                        error.setPaymentError(paymentError);
                        delegate.onPurchaseError(error);
                        JSONObject extra = new JSONObject();
                        try {
                            extra.put("error_original", "google");
                            extra.put("errorMessage", error.toJsonString());
                            extra.put("type", "googleiap");
                            extra.put("throughCargo", throughCargo);
                            ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, extra);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
    }

    /**
     * Acknowledges a purchase that is PURCHASED and not yet acknowledged. Any other purchase, such
     * as a pending or already acknowledged one, is skipped with no delegate call.
     */
    private void consumeSubscription(final Purchase purchase, final JSONObject purchaseData, final String throughCargo){
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "consumeSubscription:" + purchase.getSku());
        final String productId = purchase.getSku();
        final String purchaseToken = purchase.getPurchaseToken();
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        delegate.onPurchaseSuccess(productId, throughCargo);
                        try {
                            purchaseData.put("type","googleiap");
                            ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, purchaseData, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Unlike consumeInApp, the payment log here does not add title or
                        // product_type, and a Facebook log that is skipped is noted.
                        if (isFacebookPurchase && skuDetails.containsKey(purchase.getSku())) {
                            if(isSendFbPurchaseLog(purchaseData)){
                                sendPurchaseLogToFacebook(productId);
                            }else{
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("facebook LogPurchase not send sku:%s",productId));
                            }

                        }
                        if(purchasesInProgress !=null && purchasesInProgress.size() >0 && purchasesInProgress.containsKey(purchaseToken)){// successfull pop purchase list
                            purchasesInProgress.remove(purchaseToken);
                        }
                    } else {
                        // A failed acknowledge leaves the purchase unacknowledged, so a later
                        // check pass finds it and sends it again.
                        ObterexError error = ObterexError.GoogleBillingConsumeForSub;
                        String errMsg = billingResult.getDebugMessage();
                        error.setExtra(String.format("consume fail,code:%d,msg:%s",responseCode,(TextUtils.isEmpty(errMsg) ? "" : errMsg)));
                        ObterexError.PaymentError paymentError = new ObterexError.PaymentError(purchase.getSku(), throughCargo);
                        error.setPaymentError(paymentError);
                        delegate.onPurchaseError(error);
                        JSONObject extra = new JSONObject();
                        try {
                            extra.put("error_original", "google");
                            extra.put("errorMessage", error.toJsonString());
                            extra.put("type", "googleiap");
                            extra.put("throughCargo", throughCargo);
                            ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, extra);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            });
        }
    }

    /**
     * Ongoing orders collected by a check, one object each with product_id, create_ts and
     * product_type ("sub" or "nonconsume").
     */
    private JSONArray onGoingOrders = null;

    /**
     * Starts an ongoing-order check and reports through onCheckOnGoingSubScriptOrder. Any non-null
     * non-consumable list, even an empty one, runs both passes with the counter at 0, and the pass
     * that finishes second reports. A null list runs only the subscription pass.
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders() {
        onGoingOrders = null;
        if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size()>=0 ) { // add nonconsump buy check
            finishedCheckPasses = new AtomicInteger(0);
            checkOngoingPurchases(BillingClient.SkuType.SUBS,true);
            checkOngoingPurchases(BillingClient.SkuType.INAPP,true);
        } else {
            // The in-app pass does not run, so it counts as finished and the subscription pass
            // reports.
            finishedCheckPasses = new AtomicInteger(1);
            checkOngoingPurchases(BillingClient.SkuType.SUBS,true);
        }
    }

    /**
     * Closes a ready client and clears the static reference and the started flag. A client that is
     * not ready is left as it is.
     */
    @Override
    public void onDestroy() {
        if (billingClient != null && billingClient.isReady()) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } finally {
                helperStarted = false;
                billingClient = null;
            }
        }
    }
    /**
     * An empty or null uid keeps the previous one, so the next buy still passes the earlier
     * account id.
     */
    @Override
    public void onUserLogin(String uid){
        if(!TextUtils.isEmpty(uid)){
            mUid = uid;
        }
    }
}
