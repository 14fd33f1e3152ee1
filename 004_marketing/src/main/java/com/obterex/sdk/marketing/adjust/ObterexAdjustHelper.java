/*
 * Wraps the Adjust SDK as a marketing adapter: initialize reads tokens and an optional app
 * signature from config, builds an AdjustConfig with logging, tracker and attribution listeners,
 * and starts Adjust. Attribution results are persisted to local storage, and the click label is
 * kept in a static field so it can reach the marketing listener either when attribution arrives
 * after login or at the next onUserLogin. User callbacks become Adjust events: a first-launch
 * event guarded by a stored flag and an optional new-user event, both tagged with the uid and
 * device uuid. Generic traced events are forwarded only when their channel mask includes the
 * Adjust bit.
 */
package com.obterex.sdk.marketing.adjust;

import android.app.Activity;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.obterex.sdk.ObterexDataChannelType;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.dynamicproxy.ApiAnnotation;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ChannelUtil;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper around Adjust, found by ObterexMarketing through the adapter name "adjust".
 */
public class ObterexAdjustHelper extends BaseMarketingHelper {

    private static final String LOG_TAG = ObterexAdjustHelper.class.getSimpleName();
    private final static ObterexAdjustHelper instance = new ObterexAdjustHelper();
    private String appToken;
    private String firstLaunchEventToken;
    /**
     * Optional; onNewUser sends nothing while it is null or empty.
     */
    private String newUserEventToken;
    /**
     * Set by onUserLogin and sent as fpid with the first-launch event, so it is null if user info
     * arrives before login.
     */
    private String mUid;
    /**
     * Defaults to false, so the first-launch event goes out only while the stored flag is unset;
     * true resends it on every user info update.
     */
    private boolean isResendEventEnabled;
    /**
     * Static and written from the attribution callback, then read by onUserLogin to deliver a
     * label that arrived before the user logged in.
     */
    private static String adjustClickLabel;
    /**
     * Cache for getCampaign; the attribution callback writes to storage, not to this field.
     */
    private String campaign = null;

    public static ObterexAdjustHelper getInstance() {
        return instance;
    }

    /**
     * Local-storage key for the last attribution adid, used by getAdjustId when Adjust has none.
     */
    private final static String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "adjust library version = " + Adjust.getSdkVersion());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "adjust helper init with config data");

        // getString throws when either required token is missing, aborting initialize before
        // Adjust starts, so ObterexMarketing does not register this helper.
        appToken = config.getString("app_token");
        firstLaunchEventToken = config.getString("first_launch_event_token");

        if (config.has("new_user_event_token")) {
            newUserEventToken = config.getString("new_user_event_token");
        }

        if (config.has("enable_resend_event")) {
            isResendEventEnabled = config.getBoolean("enable_resend_event");
        }

        // Zero defaults mean no signature: setAppSecret below is called only when secretId is
        // positive.
        long secretId = 0;
        long info1 = 0;
        long info2 = 0;
        long info3 = 0;
        long info4 = 0;
        if (config.has("signature")) {
            JSONObject signature = config.getJSONObject("signature");

            secretId  = signature.getLong("secretId");
            info1     = signature.getLong("info1");
            info2     = signature.getLong("info2");
            info3     = signature.getLong("info3");
            info4     = signature.getLong("info4");

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "adjust signature loaded, secretId:" + secretId);
        }

        String environment = RuntimeConstantsUtils.getEnvironment();

        AdjustConfig adjustConfig = new AdjustConfig(ContextUtils.getCurrentActivity(), appToken, environment);

        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        adjustConfig.setEventBufferingEnabled(false);
        adjustConfig.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("adjust EventTrackingSucceeded: %s", eventSuccessResponseData.jsonResponse));
            }
        });

        adjustConfig.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("adjust EventTrackingFailed: %s", eventFailureResponseData.jsonResponse));
            }
        });

        // Channel lookup failures are only printed so initialization continues without a default
        // tracker; an empty channel likewise leaves the tracker unset.
        try {
            String adjustTrack = ChannelUtil.getChannel(ContextUtils.getCurrentActivity());
            if (!TextUtils.isEmpty(adjustTrack)) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("adjust track: %s", adjustTrack));
                adjustConfig.setDefaultTracker(adjustTrack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (secretId > 0) {
            adjustConfig.setAppSecret(secretId, info1, info2, info3, info4);
        }

        adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("adjustAttribution = %s", adjustAttribution.toString()));

                // The adid is stored so getAdjustId can still answer when Adjust itself returns
                // null.
                if (adjustAttribution.adid != null) {
                    LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_ADJUST_ID, adjustAttribution.adid);
                }

                if (adjustAttribution.clickLabel != null) {
                    adjustClickLabel = adjustAttribution.clickLabel;

                    // Delivered now only if a user is already logged in; otherwise onUserLogin
                    // passes the saved label on later, so one label may be delivered by both
                    // paths.
                    if (ContextUtils.getCurrentUser().getUid() != null) {
                        ObterexSdk.OnReceiveMarketingMessageListener marketingListener = ObterexSdk.getMarketingListener();
                        if (marketingListener != null) {
                            marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, ContextUtils.getCurrentUser().getUid());
                        }
                    }
                }

                String network = adjustAttribution.network;

                if (!TextUtils.isEmpty(network)) {
                    LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "install_source_network", network);
                }

                // This local shadows the campaign field; the tracker name goes only to the
                // "install_source" entry that getCampaign reads.
                String campaign = adjustAttribution.trackerName;

                if (!TextUtils.isEmpty(campaign)) {
                    LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "install_source", campaign);
                }
            }
        });
        // Every setter above runs before this call, which hands the finished config to Adjust.
        Adjust.onCreate(adjustConfig);
        //在无网的情况下设置offline mode
        if (ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
            Adjust.setOfflineMode(true);
        }
        // Recorded only after Adjust has started, so a throw anywhere above leaves
        // helperInitialized false.
        helperConfig = config;
        helperInitialized = true;
    }

    public void setPushToken(String fcmPushToken) {
        if (!TextUtils.isEmpty(fcmPushToken)) {
            Adjust.setPushToken(fcmPushToken, ContextUtils.getCurrentActivity());
        }
    }

    public String getAdjustId() {
        // Falls back to the stored attribution adid, and returns null when neither source has one.
        String adjustId = Adjust.getAdid();

        if (adjustId == null) {
            adjustId = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_ADJUST_ID, null);
        }

        return adjustId;
    }

    @ApiAnnotation(clazz = "ObterexAdjustHelper")
    public void adjustTrackEvent(final String eventToken) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "adjust helper trace event token = " + eventToken);
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }

    @ApiAnnotation(clazz = "ObterexAdjustHelper")
    public void adjustTrackEvent(final String eventToken, HashMap<String, String> param) {
        AdjustEvent event = new AdjustEvent(eventToken);
        // A null or empty map sends the event with no callback parameters; otherwise each entry
        // becomes one callback parameter.
        if (null != param && param.size() > 0) {
            for (String key : param.keySet()) {
                event.addCallbackParameter(key, param.get(key));
            }
        }
        Adjust.trackEvent(event);
    }

    public String getCampaign() {
        // Reads storage only while the cached value is null or empty; once found it is returned
        // without re-reading, even if a later attribution stores a new tracker name.
        if (TextUtils.isEmpty(campaign)) {
            campaign = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), "install_source", null);
        }

        return campaign;
    }

    @Override
    public void netWorkConnection(boolean isConnect) {
        // When offline-mode handling is on, connectivity drives Adjust: losing the network sets
        // offline mode, regaining it clears it.
        if (ContextUtils.isOffLineMode()) {
            Adjust.setOfflineMode(!isConnect);
        }
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onUserLogin(String uid) {
        mUid = uid;

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Adjust helper onUserLogin.");

        // The uid is stored first even when no label is pending; a pending label is sent with the
        // new uid to the marketing listener.
        if (uid != null && adjustClickLabel != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Adjust helper onReceiveMarketingMessage.");
            ObterexSdk.OnReceiveMarketingMessageListener marketingListener = ObterexSdk.getMarketingListener();
            if (marketingListener != null) {
                marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, uid);
            }
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        Activity activity = ContextUtils.getCurrentActivity();
        // Example: with the stored flag false the event is sent and the flag saved as true; the
        // next update then skips it unless isResendEventEnabled is true.
        boolean sent = LocalStorageUtils.retrieveBoolean(activity, "ADJUST_FIRST_OPEN_SEND", false);
        if (!sent || isResendEventEnabled) {
            HashMap<String, String> parMap = new HashMap<>();
            // mUid comes from the last onUserLogin and may be null at this point.
            parMap.put("fpid", mUid);

            String uuid = DeviceUtils.getUuid(ContextUtils.getCurrentActivity());
            if (!TextUtils.isEmpty(uuid)) {
                parMap.put("distinct_id", uuid);
            }

            // userInfo must be non-null here since its game user id is read without a check; an
            // empty id is simply omitted.
            final String roleId = userInfo.getGameUserId();
            if (!TextUtils.isEmpty(roleId)) {
                parMap.put("role_id", roleId);
            }
            adjustTrackEvent(firstLaunchEventToken, parMap);
            // The flag is written once the event is handed to Adjust, not when Adjust confirms it.
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "ADJUST_FIRST_OPEN_SEND", true);
        }

    }

    @Override
    public void onNewUser(String uid) {
        if (TextUtils.isEmpty(newUserEventToken)) {
            return;
        }

        HashMap<String, String> parMap = new HashMap<>();

        // An empty uid or uuid is left out rather than sent as an empty parameter.
        if (!TextUtils.isEmpty(uid)) {
            parMap.put("fpid", uid);
        }

        String uuid = DeviceUtils.getUuid(ContextUtils.getCurrentActivity());
        if (!TextUtils.isEmpty(uuid)) {
            parMap.put("distinct_id", uuid);
        }

        adjustTrackEvent(newUserEventToken, parMap);
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[century game] adjust onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.ADJUST:%d", whichDataChannel, whichDataChannel & ObterexDataChannelType.ADJUST));
        // -1 sets every channel bit; such events are not forwarded to Adjust
        if (whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST) {
            return;
        }
        // Only events whose mask has the Adjust bit set reach Adjust; null params send the event
        // name with no parameters.
        if ((whichDataChannel & ObterexDataChannelType.ADJUST) != 0) {
            if (params == null) {
                adjustTrackEvent(eventName);
            } else {
                // Each value is read with getString, so non-string values are sent in their string
                // form; a key that throws JSONException is skipped and the rest still go out.
                Iterator<String> keys = params.keys();
                HashMap<String, String> paramHash = new HashMap<>();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        paramHash.put(key, params.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adjustTrackEvent(eventName, paramHash);
            }
        }
    }
}
