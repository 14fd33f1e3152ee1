/*
 * Completes the caller's parameter map in place with language, device and game fields, logs it
 * with password values masked, signs it and queues it. The JSON reply is read by its status field:
 * 1 passes the data object to onSuccess, while other statuses and unreadable replies go to onError
 * as an ObterexError. Each request gets its own RUM id and start time, and these are captured by
 * both callbacks. Whichever callback runs also sends ObterexRum the latency, the masked parameter
 * text and the outcome.
 */
package com.obterex.sdk.account;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends signed requests to the passport endpoints, turns the JSON reply into a success or error
 * callback on the listener, and reports timing for every request to ObterexRum.
 */
public class RequestHelper {
    private static final String LOG_TAG = RequestHelper.class.getSimpleName();

    /**
     * Request against the passport client endpoint.
     *
     * @param parameters the parameters
     * @param listener   the listener
     */
    public static void request(final Map<String, String> parameters, final OnRequestListener listener) {
        // Delegates with requestAsProxy false, so the client endpoint is used.
        request(parameters, false, listener);
    }

    /**
     * Request.
     *
     * @param parameters     the parameters, the base parameters are added to them
     * @param requestAsProxy whether to use the passport server endpoint instead of the client endpoint
     * @param listener       the listener
     */
    public static void request(final Map<String, String> parameters, final boolean requestAsProxy,
                               final OnRequestListener listener) {
        // Adds the base fields to the caller's own map, so that map must be mutable and keeps the
        // added keys afterwards. This runs before logging and signing so both include the added
        // fields.
        buildBaseParameters(parameters);
        final String url = requestAsProxy ? RuntimeConstantsUtils.getPassportServerEndpoint() :
                RuntimeConstantsUtils.getPassportClientEndpoint();
        final String parametersDescription = describeParameters(parameters);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("Request URL: %s \n Request parameters: %s", url, parametersDescription));
        // The RUM service name is the request's method parameter, or passport-request when the map
        // has no method key.
        final String rumServiceName = parameters.containsKey("method") ? parameters.get("method") : "passport-request";
        final String rumServiceUrl = url;
        final String rumTargetUserId = parametersDescription;
        final String rumGameServerId = "sdk";
        final String rumRequestId = DeviceUtils.createUuid();
        // Request size is reported as 0 for every request, in both the success and the failure
        // trace.
        final int rumRequestSize = 0;
        final long rumRequestTs = System.currentTimeMillis();
        final ObterexJsonRequest request = new ObterexJsonRequest(
                url,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing status or data key, or a data value that is not an object,
                            // throws JSONException and ends in FailedToParseAccountResponse
                            // instead of onSuccess.
                            if (response.getInt("status") == 1) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                                listener.onSuccess(response.getJSONObject("data"));
                            } else {
                                // Any status other than 1 counts as failure, and the server's
                                // error number is mapped through ObterexError.fromCode.
                                int errorCode = response.getInt("error");
                                listener.onError(ObterexError.fromCode(errorCode));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(ObterexError.FailedToParseAccountResponse);
                        } finally {
                            // Runs after success, server error and parse failure alike, so all
                            // three are traced with the result success; only transport failures
                            // reach the failure trace below.
                            long rumResponseTs = System.currentTimeMillis();
                            int rumRequestLatency = (int)(rumResponseTs - rumRequestTs);
                            // JSONObject.length() counts top-level keys, so the response size is a
                            // key count, e.g. 2 for a reply holding only status and error.
                            int rumResponseSize = response.length();
                            ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl, "success", rumRequestLatency,
                                    rumRequestSize, rumResponseSize, rumTargetUserId, rumRequestId, rumGameServerId, rumRequestTs, rumResponseTs);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Every VolleyError, whether a timeout, no connection or an HTTP error
                        // status, reaches the listener as FailedToConnectToAccountServer.
                        listener.onError(ObterexError.FailedToConnectToAccountServer);
                        long rumResponseTs = System.currentTimeMillis();
                        int rumRequestLatency = (int)(rumResponseTs - rumRequestTs);
                        int rumResponseSize = 0;
                        ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl, "failure", rumRequestLatency,
                        rumRequestSize, rumResponseSize, rumTargetUserId, rumRequestId, rumGameServerId, rumRequestTs, rumResponseTs);
                    }
                });
        // The signature is computed from the map after buildBaseParameters has filled it, so the
        // added fields are part of what it is computed from.
        request.setAuth(ContextUtils.makeSignatureV3(parameters));
        // Volley policy: a 20000 ms timeout, one retry, and a backoff multiplier of 1.0, so the
        // retry keeps the same 20 second timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
        NetworkUtils.add(request);
    }

    /**
     * Works on a copy so masking only changes the log and RUM text, never the values sent. Keys
     * are matched case-insensitively with Locale.US, so password, new_password and Password all
     * become ***; null keys are left alone.
     */
    private static String describeParameters(Map<String, String> parameters) {
        final Map<String, String> copy = new LinkedHashMap<>(parameters);
        for (Map.Entry<String, String> entry : copy.entrySet()) {
            if (entry.getKey() != null && entry.getKey().toLowerCase(Locale.US).contains("password")) {
                entry.setValue("***");
            }
        }
        return copy.toString();
    }

    private static void buildBaseParameters(Map<String, String> parameters) {
        final Context context = ContextUtils.getCurrentActivity();
        // A language the caller already supplied is kept; only a missing l is filled from the
        // default locale.
        if (!parameters.containsKey("l")) {
            parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }
        final String androidId = DeviceUtils.getAndroidId(context);
        final String macAddr = DeviceUtils.getMacAddress(context);
        // Without an Android id none of the device fields are added, even when a MAC address is
        // available.
        if (androidId != null) {
            String deviceId = androidId;
            if (macAddr != null) {
                // The device id joins both values, e.g. id abc and MAC xy give abcxy, which
                // origin_guid then hashes with md5.
                deviceId += macAddr;
            }
            parameters.put("android_id", androidId);
            if (deviceId != null) {
                parameters.put("origin_guid", DeviceUtils.md5(deviceId));
            }
            // Only the express_signin method also carries a guid, taken from local storage or
            // created from the device id.
            if ("express_signin".equals(parameters.get("method"))) {
                parameters.put("guid", LocalStorageUtils.retrieveOrCreateGuid(context, deviceId));
            }
        }
        // game_id is always written, replacing any value the caller put in the map.
        parameters.put("game_id", ContextUtils.getGameId());
    }

    /**
     * Each outcome handled in request() calls exactly one of these two methods.
     */
    public interface OnRequestListener {
        void onSuccess(JSONObject data);
        void onError(ObterexError error);
    }
}
