/*
 * Wraps the Adjust attribution library as one marketing helper singleton. initialize reads tokens
 * and optional signature values from a JSON config, builds an AdjustConfig with logging listeners,
 * a default tracker taken from the install channel and an attribution listener, and then starts
 * Adjust. The attribution listener saves the Adjust id, network and tracker name to local storage
 * and keeps the click label in a static field. That label is forwarded to the marketing listener
 * at once if a user uid is known, or later from onUserLogin. Lifecycle, network and user callbacks
 * forward to Adjust, and the user-event methods read tokens that only initialize sets.
 */
package com.obterex.sdk.marketing.adjust;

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
import com.obterex.sdk.utils.LogUtil.LogType;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAdjustHelper extends BaseMarketingHelper {
    private static final String LOG_TAG = ObterexAdjustHelper.class.getSimpleName();
    /**
     * When true, onUserInfoUpdate sends the first-launch event again even after the stored sent
     * flag is set; stays false unless the config holds enable_resend_event.
     */
    private boolean isResendEventEnabled;
    // event token associated with the first app launch
    private String firstLaunchEventToken;
    // first login (new user) event token
    private String newUserEventToken;
    /**
     * Uid from the latest onUserLogin; onUserInfoUpdate sends it as the fpid parameter.
     */
    private String mUid;
    private String appToken;

    /**
     * Local storage key under which the attribution listener saves the Adjust id, read back by
     * getAdjustId when Adjust returns none.
     */
    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";

    /**
     * Cached copy of the stored install_source value, filled lazily by getCampaign.
     */
    private String campaign = null;

    private static final ObterexAdjustHelper instance = new ObterexAdjustHelper();

    /**
     * Static so that a click label received before login is still held when onUserLogin runs and
     * forwards it.
     */
    private static String adjustClickLabel;

    public static ObterexAdjustHelper getInstance() {
        return instance;
    }

    /**
     * init Adjust
     * @param helperConfig
     * @throws Exception
     */
    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        LogUtil.terminal(LogType.d, null, LOG_TAG, "adjust library version = " + Adjust.getSdkVersion());
        LogUtil.terminal(LogType.d, null, LOG_TAG, "adjust helper init with config data");
        // getString throws JSONException when the key is missing, so app_token and
        // first_launch_event_token are required and a missing one aborts initialize before Adjust
        // is created; the other keys are optional.
        appToken = helperConfig.getString("app_token");
        firstLaunchEventToken = helperConfig.getString("first_launch_event_token");
        if (helperConfig.has("new_user_event_token")) {
            newUserEventToken = helperConfig.getString("new_user_event_token");
        }
        if (helperConfig.has("enable_resend_event")) {
            isResendEventEnabled = helperConfig.getBoolean("enable_resend_event");
        }


        // All signature parts stay 0 when the config has no signature object, which leaves the app
        // secret unset below.
        long secretId = 0;
        long info1 = 0;
        long info2 = 0;
        long info3 = 0;
        long info4 = 0;

        if (helperConfig.has("signature")) {
            JSONObject signature = helperConfig.getJSONObject("signature");
            secretId = signature.getLong("secretId");
            info1 = signature.getLong("info1");
            info2 = signature.getLong("info2");
            info3 = signature.getLong("info3");
            info4 = signature.getLong("info4");
            LogUtil.terminal(LogType.d, null, LOG_TAG, "adjust signature:" + info1 + "," + info2 + "," + info3 + "," + info4);
        }


        String environment = RuntimeConstantsUtils.getEnvironment();
        AdjustConfig config = new AdjustConfig(ContextUtils.getCurrentActivity(), appToken, environment);
        config.setLogLevel(LogLevel.VERBOSE);
        // With buffering off, each tracked event is sent as it is made rather than batched.
        config.setEventBufferingEnabled(false);
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("adjust EventTrackingSucceeded: %s", adjustEventSuccess.jsonResponse));
            }
        });
        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("adjust EventTrackingFailed: %s", adjustEventFailure.jsonResponse));
            }
        });
        // A failed channel lookup is only printed, so it never stops Adjust from starting.
        try {
            String adjustTracker = ChannelUtil.getChannel(ContextUtils.getCurrentActivity());
            if (!TextUtils.isEmpty(adjustTracker)) {
                LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("adjust track: %s", adjustTracker));
                // use the channel as the default tracker
                config.setDefaultTracker(adjustTracker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //set adjustSignature
        if (secretId > 0) {
            config.setAppSecret(secretId, info1, info2, info3, info4);
        }
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("adjustAttribution = %s", attribution.toString()));

                // Saving the adid lets getAdjustId answer from storage when Adjust.getAdid returns
                // null.
                if (attribution.adid != null) {
                    LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_ADJUST_ID, attribution.adid);
                }
                // The label is cached before the uid check, so when no user is known yet a later
                // onUserLogin can still forward it.
                if (attribution.clickLabel != null) {
                    adjustClickLabel = attribution.clickLabel;
                    if (ContextUtils.getCurrentUser().getUid() != null) {
                        ObterexSdk.OnReceiveMarketingMessageListener listener = ObterexSdk.getMarketingListener();
                        if (listener != null) {
                            listener.onReceiveMarketingMessage("adjust", adjustClickLabel, ContextUtils.getCurrentUser().getUid());
                        }
                    }
                }
                // network and trackerName are saved under install_source_network and
                // install_source; getCampaign reads the latter back.
                String network = attribution.network;
                if (!TextUtils.isEmpty(network)) {
                    LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "install_source_network", network);

                }
                String campaign = attribution.trackerName;
                if (!TextUtils.isEmpty(campaign)) {
                    LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "install_source", campaign);
                }
            }
        });
        Adjust.onCreate(config);
        // in offline mode without network, keep Adjust offline
        if (ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
            Adjust.setOfflineMode(true);
        }

        // These flags are set last, so an exception thrown above leaves the helper marked
        // uninitialized.
        this.helperConfig = helperConfig;
        helperInitialized = true;
    }

    public void setPushToken(String pushToken) {
        // Null or empty tokens are ignored.
        if (!TextUtils.isEmpty(pushToken)) {
            Adjust.setPushToken(pushToken, ContextUtils.getCurrentActivity());
        }
    }

    public String getAdjustId() {
        // When Adjust has no id yet, the value saved by an earlier attribution is used; null comes
        // back if none was ever saved.
        String adjustId = Adjust.getAdid();
        if (adjustId == null) {
            adjustId = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_ADJUST_ID, null);
        }
        return adjustId;
    }

    @ApiAnnotation(clazz = "ObterexAdjustHelper")
    public void adjustTrackEvent(String eventToken) {
        LogUtil.terminal(LogType.d, null, LOG_TAG, "adjust helper trace event token = " + eventToken);
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        Adjust.trackEvent(adjustEvent);
    }

    @ApiAnnotation(clazz = "ObterexAdjustHelper")
    public void adjustTrackEvent(String eventToken, HashMap<String, String> params) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);

        // A null or empty map sends the event with no parameters; each entry becomes a callback
        // parameter.
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                adjustEvent.addCallbackParameter(key, params.get(key));
            }
        }
        Adjust.trackEvent(adjustEvent);
    }

    public String getCampaign() {
        // Storage is read only while the cache is empty, so once a value is found a newer
        // install_source saved by the listener is not picked up.
        if (TextUtils.isEmpty(campaign)) {
            campaign = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), "install_source", null);
        }
        return campaign;
    }

    @Override
    public void netWorkConnection(boolean isNetWorkAvailable) {
        // in offline mode, Adjust follows the network state
        if (ContextUtils.isOffLineMode()) {
            Adjust.setOfflineMode(!isNetWorkAvailable);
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
        // The uid is stored even when null, which clears mUid.
        mUid = uid;
        LogUtil.terminal(LogType.d, null, LOG_TAG, "Adjust helper onUserLogin.");
        // Forwards a label that arrived before login; because the attribution listener also
        // forwards it when a uid is already known, the marketing listener can receive the same
        // label more than once.
        if (uid != null && adjustClickLabel != null) {
            LogUtil.terminal(LogType.d, null, LOG_TAG, "Adjust helper onReceiveMarketingMessage.");
            ObterexSdk.OnReceiveMarketingMessageListener listener = ObterexSdk.getMarketingListener();
            if (listener != null) {
                listener.onReceiveMarketingMessage("adjust", adjustClickLabel, uid);
            }
        }

    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        // After the first send the stored flag blocks later calls, unless resend is enabled, in
        // which case each user info update sends the event again.
        if (LocalStorageUtils.retrieveBoolean(ContextUtils.getCurrentActivity(), "ADJUST_FIRST_OPEN_SEND", false) && !isResendEventEnabled) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // fpid is mUid, which is null when no login has been seen.
        params.put("fpid", mUid);
        String uuid = DeviceUtils.getUuid(ContextUtils.getCurrentActivity());
        if (!TextUtils.isEmpty(uuid)) {
            params.put("distinct_id", uuid);
        }

        String roleId = userInfo.getGameUserId();
        if (!TextUtils.isEmpty(roleId)) {
            params.put("role_id", roleId);
        }
        adjustTrackEvent(firstLaunchEventToken, params);
        // The flag is saved right after trackEvent is called, not when Adjust reports success, so
        // a send that later fails is not retried.
        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "ADJUST_FIRST_OPEN_SEND", true);
    }

    @Override
    public void onNewUser(String uid) {
        // New-user tracking is skipped when the config had no new_user_event_token.
        if (TextUtils.isEmpty(newUserEventToken)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(uid)) {
            params.put("fpid", uid);
        }
        String uuid = DeviceUtils.getUuid(ContextUtils.getCurrentActivity());
        if (!TextUtils.isEmpty(uuid)) {
            params.put("distinct_id", uuid);
        }

        adjustTrackEvent(newUserEventToken, params);
    }

    @Override
    public void onTraceData(String eventName, JSONObject eventParams,
                            int whichDataChannel) {

        LogUtil.terminal(LogType.d, null, LOG_TAG, String.format("[century game] adjust onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.ADJUST:%d",
                whichDataChannel, whichDataChannel & ObterexDataChannelType.ADJUST));

        // The equality check runs before the bit test, so ALL_NOINCLUDE_ADJUST is rejected even if
        // it shares bits with ADJUST; any other value is sent only when its ADJUST bit is set.
        if (whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST) {
            // no specific channel given: do nothing, Adjust tracks events by event token
            return;
        }

        //check if send data to adjust or not
        if ((whichDataChannel & ObterexDataChannelType.ADJUST) == 0) {
            return;
        }

        if (eventParams == null) {
            // eventName is passed as the Adjust event token, so callers must supply a token rather
            // than a readable name.
            adjustTrackEvent(eventName);
        } else {
            Iterator<String> keys = eventParams.keys();
            HashMap<String, String> params = new HashMap<>();
            while (keys.hasNext()) {
                // A key whose read throws is printed and skipped, and the remaining keys are still
                // sent.
                try {
                    String key = keys.next();
                    params.put(key, eventParams.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adjustTrackEvent(eventName, params);
        }
    }
}
