/*
 * Collects analytics events for an SDK module and hands them to a BiEventQueue that initialize
 * builds from the server configuration, optionally after pinging the primary host and switching to
 * a backup URL. Public trace methods and the BaseModule lifecycle and user callbacks turn app
 * actions into session, new-user, payment and custom events. onPause and onResume save and restore
 * the queue, and onStop flushes it. In offline mode, events stored in the local database are aged
 * out by tag and then re-sent in packages of twenty lines on a background thread, while the shared
 * DBRemove list collects the beans to delete once sending ends. A static flag tracks whether a
 * session is open across login, logout and lifecycle calls.
 */
package com.obterex.sdk.bi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexDataChannelType;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.BiPaymentFailCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule implements Proguard {
    /**
     * Created eagerly when the class loads; getInstance always returns this one object, so all
     * module state below is shared app-wide.
     */
    private static final ObterexBi instance = new ObterexBi();
    private static final String LOG_TAG = ObterexBi.class.getSimpleName();
    /**
     * Set from the optional debug configuration key in initialize; stays false when the key is
     * absent.
     */
    protected static boolean isTraceBiToRum = false;
    /**
     * Static, so one session flag serves the whole process; it is read and written only through
     * the logging accessors below.
     */
    private static boolean isSessionStarted = false;
    private static final long ONE_DAY_MINSECONDS = 1 * 24 * 60 * 60 * 1000L ;
    /**
     * Number of stored events joined into one offline upload package; see checkAndTraceOffLine.
     */
    private static final int OFFLINE_PACKAGE_COUNT = 20;
    /**
     * Millisecond floor for the Core retention window; it is kept as a string and parsed each time
     * it is compared.
     */
    private String CORE_DEFAULT_TIME_STEMP = "2419200000";
    private String installSource;
    /**
     * Null until initialize finishes or its ping callback runs, so every method that uses it
     * checks for null first and drops the work before then.
     */
    private BiEventQueue eventQueue;
    private String googlePlayAdId;
    /**
     * True only when the test-switch package is installed on the device; then BiTestArray is
     * created and onStop broadcasts it.
     */
    public boolean isBiTestOpen = false;
    public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";
    public JSONArray BiTestArray = null;
    /**
     * Retention in days for offline Custom events; a value of zero or less is replaced by 3 before
     * use.
     */
    private int offlineTimeOut = 14;
    /**
     * Retention in days for offline Core events, converted to milliseconds and never allowed below
     * CORE_DEFAULT_TIME_STEMP.
     */
    private int offlineKpiTimeOut = 28;
    /**
     * Beans already packaged for upload and waiting to be deleted from the database; the upload
     * threads create it lazily, checkAndTraceOffLine fills it and their finally blocks empty it.
     */
    private List<BiBean> DBRemove = null;

    public static ObterexBi getInstance() {
        return instance;
    }

    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }

    /**
     * Upload URL from log_server_url; replaced by the backup URL when the ping reports the primary
     * host unreachable.
     */
    String endpoint;

    @Override
    public void initialize(JSONObject configureObject) throws Exception {
        // Any missing required key makes getString throw; the catch below logs it and
        // moduleInitialized stays false, so later traceEvent calls are rejected.
        try {
            final String appTag = configureObject.getString("bi_app_tag");
            final String appKey = configureObject.getString("bi_app_key");
            String dataVersion = configureObject.getString("data_version");
            endpoint = configureObject.getString("log_server_url");
            if (configureObject.has("offline_timeout")) {
                offlineTimeOut = configureObject.getInt("offline_timeout");
            }
            if (configureObject.has("debug")) {
                isTraceBiToRum = configureObject.getBoolean("debug");
            }
            // Read after offline_timeout, so when both keys are present the custom value wins.
            if (configureObject.has("offline_custom_timeout")) {
                offlineTimeOut = configureObject.getInt("offline_custom_timeout");
            }
            if (configureObject.has("offline_kpi_timeout")) {
                offlineKpiTimeOut = configureObject.getInt("offline_kpi_timeout");
            }
            String endPointBackup = null;
            if (configureObject.has("log_server_url_backup")) {
                endPointBackup = configureObject.getString("log_server_url_backup");
            }
            // Defaults to 1 when cache_threshold is absent and is passed unchanged to
            // BiEventQueue.
            int threshold = 1;
            if (configureObject.has("cache_threshold")) {
                threshold = configureObject.getInt("cache_threshold");
            }
            // Starts the advertising-ID lookup on its own thread; initialize does not wait for it.
            initializeGooglePlayAdId();
            this.isBiTestOpen = SystemUtil.isAppInstall("com.wellaza.bitestswitch");
            if(!TextUtils.isEmpty(endPointBackup)){
                String[] host = endpoint.split("/");
                if(host.length > 0){
                    final String finalEndPointBackup = endPointBackup;
                    final int finalThreshold = threshold;
                    // Fall back to the backup endpoint when the primary host is unreachable
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean connect) {
                            // The queue is built only after the ping reports, so until this
                            // callback runs the module stays uninitialized and events are dropped.
                            if(!connect){
                                endpoint = finalEndPointBackup;
                            }
                            eventQueue = new BiEventQueue(appTag, appKey, dataVersion, endpoint, finalThreshold);
                            moduleInitialized = true;
                            if (isBiTestOpen) {
                                BiTestArray = new JSONArray();
                            }
                            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "isBiTestOpen:" + isBiTestOpen);
                        }
                    },host[2]);

                }
            }else {
                // Without a backup URL the queue is built at once with the primary endpoint.
                eventQueue = new BiEventQueue(appTag, appKey, dataVersion, endpoint, threshold);
                moduleInitialized = true;
                if (isBiTestOpen) {
                    BiTestArray = new JSONArray();
                }
                LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "isBiTestOpen:" + isBiTestOpen);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "BI Module initialize failed");
        }
    }

    /**
     * Asks the queue to send what it holds now; does nothing before initialization.
     */
    public void flush () {
        if (eventQueue != null) {
            eventQueue.forceFlush();
        }
    }

    @Override
    public boolean isUserLoginRequired () {
        return false;
    }

    public String getInstallSource () {
        return installSource;
    }

    public void traceEvent (BiBaseEvent event) {
        if (eventQueue != null) {
            eventQueue.add(event);
        }
    }

    /**
     * A raw event is queued as a single Custom event holding its JSON text, without going through
     * the event classes.
     */
    public void traceRawEvent (JSONObject rawEvent) {
        if (eventQueue != null) {
            eventQueue.add(EventTag.Custom, rawEvent.toString(), 1);
        }
    }

    /**
     * Joins the stored event JSON strings with newlines into one payload and passes the line
     * count, so the queue gets one package of datas.size() events.
     */
    private void traceOffLineEvent (EventTag tag, List<String> datas) {
        if (eventQueue != null) {
            String packageString = TextUtils.join("\n", datas);

            LogUtil.terminal(LogUtil.LogType.d, null,"suiyi", "packageString:" + packageString);
            eventQueue.add(tag, packageString, datas.size());
        }
    }

    /**
     * Before initialization nothing is traced: the sandbox environment shows a toast on the UI
     * thread of the current activity, and any other environment only logs.
     */
    public void traceEvent (String eventName, JSONObject properties) {
        if (!moduleInitialized) {
            if (RuntimeConstantsUtils.getEnvironment().equals("sandbox")) {
                ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ContextUtils.getCurrentActivity(), "[CenturyGame error] bi module has not initialed", Toast.LENGTH_LONG).show();
                    }
                });
            }else {
                LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "[CenturyGame error] bi module has not initialed");
            }
            return;
        }
        JsonParser parser = new JsonParser();
        // Converts the org.json properties into a Gson object by round-tripping through their
        // text, because BiCustomEvent is given the Gson type.
        JsonObject GsonProperties = parser.parse(properties.toString()).getAsJsonObject();
        // The three KPI names build their own events and ignore the properties; payment is sent
        // with the Core tag and every other name with the Custom tag.
        switch (eventName) {
          case "session_start":
            new BiKpiSessionStartEvent().trace();
            break;
          case "session_end":
            new BiKpiSessionEndEvent().trace();
            break;
          case "new_user":
            new BiKpiNewUserEvent().trace();
            break;
          case "payment":
            new BiCustomEvent(eventName, EventTag.Core, GsonProperties).trace();
            break;
          default:
            new BiCustomEvent(eventName, EventTag.Custom, GsonProperties).trace();
        }
    }

    public static void setIsSessionStarted (boolean isStart) {
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "setIsSessionStarted:" + isStart);
        ObterexBi.isSessionStarted = isStart;
    }

    public static boolean isIsSessionStarted () {
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "isIsSessionStarted:" + isSessionStarted);
        return isSessionStarted;
    }

    public static String getAppTag () {
        return BiEventQueue.getAppTag();
    }

    @Override
    public void onNewUser(String userId) {
        new BiKpiNewUserEvent().trace();
    }

    @Override
    public void onUserLogin(String userId) {
        // Outside offline mode a login does nothing here; in offline mode the cleanup and
        // re-upload run on a new thread, so the database work stays off the caller's thread.
        if (ContextUtils.isOffLineMode()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // With the default of 14 days the window is 14 * 86,400,000 = 1,209,600,000
                    // ms; a zero or negative setting is forced to 3 days, which is 259,200,000 ms.
                    if(offlineTimeOut <= 0){
                        offlineTimeOut = 3;
                    }
                    long timeMinSecond = offlineTimeOut * ONE_DAY_MINSECONDS;
                    boolean isclear = ObterexDBInstance.getInstance().removeTimeOutBeans(timeMinSecond , EventTag.Custom);
                    LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, isclear ? "custom offlineTimeout clear success": "custom offlineTimeout not clear date or clear fail ");


                    timeMinSecond = offlineKpiTimeOut * ONE_DAY_MINSECONDS;
                    // The Core window can only be widened: 7 days gives 604,800,000 ms, which is
                    // below the floor and is replaced by it, and a negative product is replaced
                    // too.
                    if (timeMinSecond < 0 ||  timeMinSecond < Long.parseLong(CORE_DEFAULT_TIME_STEMP)){
                        timeMinSecond = Long.parseLong(CORE_DEFAULT_TIME_STEMP);
                    }
                    isclear = ObterexDBInstance.getInstance().removeTimeOutBeans(timeMinSecond , EventTag.Core);
                    LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, isclear ? "core offlineTimeout clear success": "core offlineTimeout not clear date or clear fail ");
                    // Stored events are aged out even without a network, but sending needs one, so
                    // the thread stops here.
                    if(!SystemUtil.isNetWorkAvailable){
                        return;
                    }

                    // Created as a CopyOnWriteArrayList because this thread and the one started
                    // from netWorkConnection can both use it.
                    if(DBRemove == null){
                        DBRemove = new CopyOnWriteArrayList<BiBean>();
                    }
                    try {
                        // Core events are packaged before Custom ones, and each tag gets its own
                        // packages, so a package never mixes tags.
                        List<BiBean> beans = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                        checkAndTraceOffLine(beans,EventTag.Core);
                        beans.clear();
                        beans = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                        checkAndTraceOffLine(beans,EventTag.Custom);
                    }finally {
                        // This runs even if an upload step throws, so beans already sent are still
                        // deleted. Beans of a package that the network loss kept from going out are
                        // not in the list and stay stored.
                        if(DBRemove != null && DBRemove.size() > 0){
                            ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                            DBRemove.clear();
                        }
                    }
                }
            }).start();

        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject properties, int whichDataChannel) {
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, String.format("[century game] ObterexBi onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.THINKINGGAME:%d",
                whichDataChannel, whichDataChannel & ObterexDataChannelType.BI));

        // -1 selects every channel; otherwise the BI bit must be set
        if(whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST || (whichDataChannel & ObterexDataChannelType.BI) != 0) {
            // A null properties object becomes an empty one so that traceEvent can convert it
            // without a null check.
            if(properties == null){
                properties = new JSONObject();
            }
            traceEvent(eventName, properties);
        }
    }

    private void checkAndTraceOffLine(List<BiBean> beans,EventTag eventTag) {
        // The current activity is used only to read the stored creation data, and both reads
        // happen once per call, not once per bean.
        Activity context = ContextUtils.getCurrentActivity();
        if(beans != null && beans.size() > 0) {
            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "get db data: size:" + beans.size() + "   eventType:" + eventTag.name());
            List<String> packageLines = new ArrayList<>();

            // count runs from 0 to 19 over the beans packaged since the last send; it is not
            // advanced for a bean whose JSON fails to parse, and that bean is skipped and stays in
            // the database.
            int count = 0;
            String createTsJson = LocalStorageUtils.retrieve(context, "created_ts", "");
            long firstOpenTs = LocalStorageUtils.getFirstLaunchTs(context);

            for (BiBean bean: beans) {
                try{
                    JSONObject  temp = new JSONObject(bean.getBi_json());
                    String  fpid =  bean.getFpid();
                    // Beans saved with an fpid go out as stored. Beans without one get the stored
                    // user id and install time when creation data exists, and are sent unchanged
                    // otherwise.
                    if (!TextUtils.isEmpty(fpid)){
                        packageLines.add(temp.toString());
                        DBRemove.add(bean);
                    } else if (!TextUtils.isEmpty(createTsJson)) {
                        JSONObject json = new JSONObject(createTsJson);
                        long userIdCreateTs = Long.parseLong(json.getString("created_ts"));
                        // install_ts is the earlier of first launch and account creation: a first
                        // launch of 1000 and a creation of 1500 give 1000.
                        userIdCreateTs = Math.min(firstOpenTs, userIdCreateTs);
                        temp.put("user_id", json.getString("fpid"));
                        JSONObject propTemp =   temp.getJSONObject("properties");
                        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "userIdCreateTs:" + userIdCreateTs );
                        propTemp.put("install_ts", userIdCreateTs );
                        temp.put("properties", propTemp);
                        packageLines.add(temp.toString());
                        DBRemove.add(bean);
                    }else {
                        packageLines.add(temp.toString());
                        DBRemove.add(bean);
                    }
                    // The twentieth bean triggers a send: 45 beans send packages of 20 and 20
                    // inside the loop, and the last 5 go out after it.
                    if (count != OFFLINE_PACKAGE_COUNT - 1 ) {
                        count++;
                    } else {
                        count = 0;
                        if (SystemUtil.isNetWorkAvailable) {
                        traceOffLineEvent(eventTag, packageLines);
                            packageLines.clear();
                        }
                        else {
                            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "get db data: network error");
                            // If the network drops at a package boundary, the beans of the unsent
                            // package leave the deletion list and the method returns; the packages
                            // sent before are still removed from the database.
                            DBRemove.subList(DBRemove.size() - packageLines.size(), DBRemove.size()).clear();
                            return;
                        }
                    }
                }catch (JSONException e) {
                e.printStackTrace();
                }
            }
            // count is 0 right after a full package was sent and cleared, so this sends only a
            // partial tail.
            if (count > 0 && packageLines.size() > 0) {
                traceOffLineEvent(eventTag, packageLines);
            }
        }
    }

    @Override
    public void onUserLogout() {
        // Ends an open session and clears the flag, so a later onStop does not send a second end
        // event.
        if (isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
            setIsSessionStarted(false);
        }
    }

    @Override
    public void onPayment(String productId, String transactionId, String throughCargo, JSONObject purchaseData, JSONObject thirdPartyTradeData) {
        // A null thirdPartyTradeData marks a completed purchase; any other value is handled as a
        // failed one.
        if (null == thirdPartyTradeData) {
            try {
                // These six keys are required: if one is missing, getString throws and no payment
                // event is traced. orderId and is_test are optional and default to an empty string
                // and 0.
                String realAmount = purchaseData.getString("real_amount");
                String realCurrency = purchaseData.getString("real_currency");
                String virtualCurrency = purchaseData.getString("virtual_currency");
                String iapProductType = purchaseData.getString("product_type");
                String productName = purchaseData.getString("title");
                String paymentOrderId = "";
                if(purchaseData.has("orderId")){
                    paymentOrderId = purchaseData.getString("orderId");
                }
                int isTest = 0;
                String type = purchaseData.getString("type");
                if (purchaseData.has("is_test")) {
                    isTest = purchaseData.getInt("is_test");
                }
                new BiKpiPaymentEvent(
                        realAmount,
                        realCurrency,
                        productId,
                        productName,
                        iapProductType,
                        transactionId,
                        type,
                        virtualCurrency,
                        "",
                        "",
                        paymentOrderId,
                        isTest)
                        .trace();
            } catch (JSONException e) {
                LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "Failed to trace payment event");
                e.printStackTrace();
            }
        }
        else {
            String errorOriginal = null;
            String type = null;
            if (null != thirdPartyTradeData) {
                try {
                    // If type is missing, the exception is printed and type stays null, but the
                    // failure event is still traced with the full trade data text as its reason.
                    type = thirdPartyTradeData.getString("type");
                    errorOriginal = thirdPartyTradeData.getString("error_original");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            new BiPaymentFailCustomEvent(
                    "", // 支付费用
                    "",
                    productId, // 商品id
                    "", // 商品的title
                    "", // 商品的product_type
                    transactionId, // 支付订单号
                    type, // 支付类型gp，as，paypal，fp 内购
                    "", // 使用的虚拟货币
                    "", // 消耗的虚拟货币
                    "", // 购买后获得的商品
                    thirdPartyTradeData.toString()) // 错误的原因描述
                    .trace();
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "CenturyGame Bi onStart");
        // With no session id there is no session to report, so nothing is traced.
        if (ContextUtils.getSessionId() == null) return;
        // The start event is sent only while the session flag is already set.
        if (isIsSessionStarted()) {
            new BiKpiSessionStartEvent().trace();
        }
    }

    @Override
    public void onResume() {
        // restoreAll here and saveAll in onPause keep queued events while the app is in the
        // background.
        if (eventQueue != null) {
            eventQueue.restoreAll();
        }
    }

    @Override
    public void onPause() {
        if (eventQueue != null) {
            eventQueue.saveAll();
        }
    }

    @Override
    public void onStop() {
        // Before the session end, the collected test events are broadcast to the test-switch
        // package together with the game id and the app's label.
        if (isBiTestOpen && BiTestArray != null && BiTestArray.length() > 0) {
            Context context = ContextUtils.getCurrentActivity();
            Log.d(LOG_TAG, "send bi test broadcast");
            Intent intent = new Intent("com.wellaza.bitestswitch");
            intent.setPackage("com.wellaza.bitestswitch");
            intent.addCategory("bitestswitch");
            intent.putExtra("bi_test_file_path", BiTestArray.toString());
            intent.putExtra("game_id", ContextUtils.getGameId());
            try {
                intent.putExtra("type", 0);
                // A NameNotFoundException only leaves out the game name; the broadcast is still
                // sent.
                intent.putExtra("game_name", context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ContextUtils.getCurrentActivity().sendBroadcast(intent);
            LogUtil.terminal(LogUtil.LogType.d, null,"BiTestPrint", BiTestArray.toString());
        }
        // Traces the session end and flushes at once so the end event goes out while the app is
        // stopping; the session flag is not cleared here.
        if (ContextUtils.getSessionId() == null) return;
        if (isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
            flush();
        }
    }

    @Override
    public void onDestroy() {
        // Unlike onStop, this does not check the session flag: any session id is enough to trace
        // an end event.
        if (ContextUtils.getSessionId() == null) return;
        new BiKpiSessionEndEvent().trace();
    }

    private void initializeGooglePlayAdId() {
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "ObterexBi initializeGooglePlayAdId");
        // Each call made while the ID is still null starts another lookup thread.
        if (googlePlayAdId == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The advertising ID client is called by reflection, so there is no
                        // compile-time dependency on it; when the class is absent or the call
                        // fails, the catch only logs.
                        Object adInfoObject = ReflectionUtils.invokeStaticMethod(
                                "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo",
                                new Class[]{Context.class},
                                new Object[]{ContextUtils.getCurrentActivity()}
                        );
                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfoObject, "getId", null,new Object[]{});
                        if (googlePlayAdId != null) {
                            // The ID is also saved so that getGooglePlayAdId can return it later
                            // while a new lookup is still running.
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(LogUtil.LogType.e, null,LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            }).start();
        }
    }

    public String getGooglePlayAdId() {
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "ObterexBi getGooglePlayAdId");
        // The lookup runs on another thread and this call does not wait for it; while the field is
        // null, the saved value is returned, or null if none was saved.
        if (googlePlayAdId == null) {
            initializeGooglePlayAdId();
        }
        if (googlePlayAdId != null) {
            return googlePlayAdId;
        } else {
            String savedGooglePalyAdId = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_GOOGLE_PLAY_AD_ID, null);
            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "get google play ad id from local = " + savedGooglePalyAdId);
            return savedGooglePalyAdId;
        }
    }

    @Override
    public void netWorkConnection(boolean isConnected) {
        super.netWorkConnection(isConnected);

        // The same retention cleanup as in onUserLogin, but it runs on the calling thread.
        if (ContextUtils.isOffLineMode()) {
            if(offlineTimeOut <= 0){
                offlineTimeOut = 3;
            }
            long timeMinSecond = offlineTimeOut * ONE_DAY_MINSECONDS;
            boolean isclear = ObterexDBInstance.getInstance().removeTimeOutBeans(timeMinSecond , EventTag.Custom);
            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, isclear ? "custom offlineTimeout clear success": "custom offlineTimeout not clear date or clear fail ");

            timeMinSecond = offlineKpiTimeOut * ONE_DAY_MINSECONDS;
            if (timeMinSecond < 0 ||  timeMinSecond < Long.parseLong(CORE_DEFAULT_TIME_STEMP)){
                timeMinSecond = Long.parseLong(CORE_DEFAULT_TIME_STEMP);
            }
            isclear = ObterexDBInstance.getInstance().removeTimeOutBeans(timeMinSecond , EventTag.Core);
            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, isclear ? "core offlineTimeout clear success": "core offlineTimeout not clear date or clear fail ");
        }

        String createTsJson = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), "created_ts", "");
        // Re-upload needs offline mode, an available network and stored creation data; otherwise
        // the stored events stay in the database.
        if (ContextUtils.isOffLineMode() && SystemUtil.isNetWorkAvailable && !TextUtils.isEmpty(createTsJson)) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(DBRemove == null){
                        DBRemove = new CopyOnWriteArrayList<BiBean>();
                    }
                    try {
                        List<BiBean> beans = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                        // Empty tags are skipped here; checkAndTraceOffLine would ignore them as
                        // well.
                        if (beans != null && beans.size() > 0) {
                            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "get db data: size:" + beans.size() + "   eventType:core");
                            checkAndTraceOffLine(beans,EventTag.Core);
                            beans.clear();
                        }
                        beans = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                        if (beans != null && beans.size() > 0) {
                            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "get db data: size:" + beans.size() + "   eventType:custom");
                            checkAndTraceOffLine(beans,EventTag.Custom);
                            beans.clear();
                        }

                    }finally {
                        // Deletes every bean that was packaged, including those sent before a
                        // network loss ended checkAndTraceOffLine early.
                        if(DBRemove != null && DBRemove.size() > 0){
                            ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                            DBRemove.clear();
                        }
                    }
                }
            }).start();
        }
    }
}
