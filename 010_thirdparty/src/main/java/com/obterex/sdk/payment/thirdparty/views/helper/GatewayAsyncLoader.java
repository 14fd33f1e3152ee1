/*
 * Fetches the payment channels open to the current user with a GET request and shows a
 * non-cancelable loading dialog while it runs. load builds the URL from the helper's server URL,
 * app id, user id, API version and optional country code. The Volley callbacks dismiss the dialog
 * and then report either the channels array or an ObterexError to the Delegate, showing an alert
 * dialog on every failure. The context is captured when the loader is created, so both dialogs
 * belong to the activity current at that time.
 */
package com.obterex.sdk.payment.thirdparty.views.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.obterex.sdk.payment.thirdparty.util.PLog;
import com.obterex.sdk.payment.thirdparty.util.ThemeContext;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayAsyncLoader {

    private String countryCode;

    public interface Delegate {
        public void onFinished(JSONArray channels);
        public void onError(ObterexError error);
    }

    /**
     * Captured once when the loader is created, while resource lookups below re-read the current
     * activity each time.
     */
    private Context context = ContextUtils.getCurrentActivity();

    private Delegate delegate;
    private Dialog loadingDialog;

    public GatewayAsyncLoader(Delegate delegate) {
        this(delegate, null);
    }

    public GatewayAsyncLoader(Delegate delegate, String countryCode) {
        this.countryCode = countryCode;
        this.delegate = delegate;
        // The dialog is built up front, so showLoading and dismissLoading only toggle it.
        this.loadingDialog = createThemeDialog();
    }

    private Dialog createThemeDialog() {
        Dialog dialog = new Dialog(context,
                ResourceUtils.getStyleId(ContextUtils.getCurrentActivity(), "StyleLoadingWindow"));
        dialog.setContentView(ThemeContext.getInstance().getLoadingWindowLayout());
        dialog.getWindow().setBackgroundDrawableResource(ThemeContext
                .getInstance().getLoadingWindowBackgroundResource());

        // The user cannot close it while the request is in flight; only the response callbacks
        // dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }

    private void showLoading() {
        loadingDialog.show();
    }

    private void dismissLoading() {
        loadingDialog.dismiss();
    }

    private void showError() {
        new AlertDialog.Builder(this.context)
                .setTitle(ResourceUtils.getString(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_oppps"))
                .setMessage(ResourceUtils.getString(ContextUtils.getCurrentActivity(),"fp__payment_thirdparty_unavailable_at_this_moment"))
                .setPositiveButton(ResourceUtils.getString(ContextUtils.getCurrentActivity(),"fp__payment_thirdparty_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Loads a list of available payment gateways for a user,
     * if successful, the results will be send to the callback
     * otherwise, an error dialog will be shown
     */
    public void load() {
        String serverUrl = ObterexThirdpartyHelper.getInstance().getPaymentServerUrl();
        Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
        builder.appendQueryParameter("appid", ObterexThirdpartyHelper.getInstance().getPaymentAppId());
        builder.appendQueryParameter("uid",  ContextUtils.getCurrentUser().getUid());
        builder.appendQueryParameter("api_version", ObterexThirdpartyHelper.getInstance().getApiVersion());
        // Omitted when null, as with the one-argument constructor.
        if (countryCode != null) {
            builder.appendQueryParameter("country_code", countryCode);
        }

        showLoading();

        PLog.v("Loading gateways from " + builder.toString());

        ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.GET, builder.toString(),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed first in every response path, before any delegate call.
                dismissLoading();
                try {
                    // Success needs status 1 and a data.channels array. Anything else falls
                    // through to the error path below.
                    if (response.getInt("status") == 1) {
                        if (response.has("data") && response.getJSONObject("data").has("channels")) {
                            delegate.onFinished(response.getJSONObject("data").getJSONArray("channels"));
                            // Returning here skips the error dialog and the onError call.
                            return;
                        }
                    }
                    PLog.e("Non-successful get_local_package response: " + response.toString());
                    showError();
                    delegate.onError(ObterexError.NonSuccessGetLocalPackagesResponse);
                } catch (JSONException ex) {
                    PLog.e("Illegal get_local_package response: " + response.toString());
                    showError();
                    delegate.onError(ObterexError.ErrorParsingGetLocalPackagesResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                PLog.e("Failed to send get_local_package request: " + error.toString());
                showError();
                // Reached after the retry policy below runs out, or on any other request failure.
                delegate.onError(ObterexError.ErrorSendingGetLocalPackagesRequest);
            }
        });

        // Volley retries twice after the first attempt, each with the default timeout and backoff,
        // so there are 3 attempts before the error listener fires.
        int maxRetries = 2;
        request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(request);
    }
}
