/*
 * Holds one shared payment helper that an app configures, themes and then uses to open the
 * third-party gateway window for a purchase tagged with a caller-supplied through cargo string.
 * The expected order is initialize, then setDelegate, then show. Purchase results reach the app
 * only through the registered Delegate. The style setters write into the shared ThemeContext, show
 * seeds the shared OrderContext before handing off to WindowManager, and the activity's onResume
 * and onPause must be relayed here so WindowManager sees them.
 */
package com.obterex.sdk.payment.thirdparty;

import android.graphics.Typeface;
import android.os.Handler;

import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.thirdparty.util.OrderContext;
import com.obterex.sdk.payment.thirdparty.util.PLog;
import com.obterex.sdk.payment.thirdparty.util.ThemeContext;
import com.obterex.sdk.payment.thirdparty.views.WindowManager;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexThirdpartyHelper extends BasePaymentHelper {
    /**
     * Both callbacks hand back a through cargo string: onPurchaseFinished the one relayed by
     * doPurchaseFinished, onPendingPurchaseFound one recovered from local storage by
     * checkPendingDelegate.
     */
    public interface Delegate {
        void onPendingPurchaseFound(String throughCargo);

        void onPurchaseFinished(String throughCargo);
    }

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static final ObterexThirdpartyHelper instance = new ObterexThirdpartyHelper();
    private Delegate delegate = null;

    /**
     * An empty string means the value was never read from config, and show refuses to open the
     * window while either field is empty.
     */
    private String paymentAppId = "";
    private String paymentServerUrl = "";

    private ObterexThirdpartyHelper() {
        super();
    }

    public static ObterexThirdpartyHelper getInstance() {
        return instance;
    }

    /**
     * Reads the app id and server URL from the config object and keeps the whole object in
     * helperConfig; a missing key is only logged, so the method never throws for it.
     */
    public void initialize(JSONObject config) throws Exception {
        PLog.i(PLog.onInitializing);
        // The flag is raised before parsing, so a config missing either key still counts as
        // initialized, and show then stops at its empty-value check instead.
        helperInitialized = true;
        try {
            paymentAppId = config.getString("payment_app_id");
            paymentServerUrl = config.getString("payment_server_url");
            helperConfig = config;
            PLog.i(PLog.onInitialized);
        } catch (JSONException e) {
            PLog.e(PLog.initialError);
        }
    }

    /**
     * Always reports true; no condition is checked.
     */
    public boolean canMakePurchases() {
        return true;
    }

    /**
     * Silently does nothing while no delegate is registered, so a finished purchase is not
     * reported in that case.
     */
    public void doPurchaseFinished(final String throughCargo) {
        if (delegate != null) {
            delegate.onPurchaseFinished(throughCargo);
        }
    }

    public void doPendingPurchaseFound(final String throughCargo) {
        if (delegate != null) {
            delegate.onPendingPurchaseFound(throughCargo);
        }
    }

    /**
     * Accepts only the first non-null delegate and only after initialize; later calls are logged
     * and ignored. Each path returns this so the call can be chained with the style setters.
     */
    public ObterexThirdpartyHelper setDelegate(Delegate _delegate) {
        if (_delegate == null) {
            PLog.e(PLog.nullDelegateNotAllowed);
            return this;
        }
        if (!helperInitialized) {
            PLog.e(PLog.notInitializedNoSetDelegate);
            return this;
        }
        if (delegate != null) {
            PLog.e(PLog.delegateAlreadySet);
            return this;
        }
        // Assigned before checkPendingDelegate runs, because the pending callback reads the
        // delegate field when it fires.
        delegate = _delegate;

        // check pending order
        checkPendingDelegate();

        PLog.v(PLog.delegateDone);
        return this;
    }

    /**
     * This and each following setter up to show only forward the value to ThemeContext, where the
     * window views read it, and return this for chaining.
     */
    public ObterexThirdpartyHelper setLoadingLayout(int loadingWindowLayout) {
        ThemeContext.getInstance().setLoadingWindowLayout(loadingWindowLayout);
        return this;
    }

    public ObterexThirdpartyHelper setLoadingBackground(int loadingWindowBackgroundResource) {
        ThemeContext.getInstance().setLoadingWindowBackgroundResource(loadingWindowBackgroundResource);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentBackground(int paymentWindowBackgroundResource) {
        ThemeContext.getInstance().setPaymentWindowBackgroundResource(paymentWindowBackgroundResource);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentCloseBtn(int paymentWindowCloseBtnResource) {
        ThemeContext.getInstance().setPaymentWindowCloseBtnResource(paymentWindowCloseBtnResource);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentBackBtn(int paymentWindowBackBtnResource) {
        ThemeContext.getInstance().setPaymentWindowBackBtnResource(paymentWindowBackBtnResource);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentTitleColor(int paymentWindowTitleColor) {
        ThemeContext.getInstance().setPaymentWindowTitleColor(paymentWindowTitleColor);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentSubtitleColor(int paymentWindowSubtitleColor) {
        ThemeContext.getInstance().setPaymentWindowSubtitleColor(paymentWindowSubtitleColor);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentSpecialColor(int paymentWindowSpecialColor) {
        ThemeContext.getInstance().setPaymentWindowSpecialColor(paymentWindowSpecialColor);
        return this;
    }

    public ObterexThirdpartyHelper setDefaultPaymentGatewayIcon(int paymentWindowDefaultGatewayIcon) {
        ThemeContext.getInstance().setPaymentWindowDefaultGatewayIcon(paymentWindowDefaultGatewayIcon);
        return this;
    }

    public ObterexThirdpartyHelper setDefaultPaymentProductIcon(int paymentWindowDefaultPackageIcon) {
        ThemeContext.getInstance().setPaymentWindowDefaultPackageIcon(paymentWindowDefaultPackageIcon);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentTitleFontTypeface(Typeface paymentWindowTitleFontTypeface) {
        ThemeContext.getInstance().setPaymentWindowTitleFontTypeface(paymentWindowTitleFontTypeface);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentSubtitleFontTypeface(Typeface paymentWindowSubtitleFontTypeface) {
        ThemeContext.getInstance().setPaymentWindowSubtitleFontTypeface(paymentWindowSubtitleFontTypeface);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentSpecialFontTypeface(Typeface paymentWindowSpecialFontTypeface) {
        ThemeContext.getInstance().setPaymentWindowSpecialFontTypeface(paymentWindowSpecialFontTypeface);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentTitleFontSize(int paymentWindowTitleFontSize) {
        ThemeContext.getInstance().setPaymentWindowTitleFontSize(paymentWindowTitleFontSize);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentSubtitleFontSize(int paymentWindowSubtitleFontSize) {
        ThemeContext.getInstance().setPaymentWindowSubtitleFontSize(paymentWindowSubtitleFontSize);
        return this;
    }

    public ObterexThirdpartyHelper setPaymentSpecialFontSize(int paymentWindowSpecialFontSize) {
        ThemeContext.getInstance().setPaymentWindowSpecialFontSize(paymentWindowSpecialFontSize);
        return this;
    }

    /**
     * Opening is refused, with a log entry, when not initialized, when either config value is
     * empty or when the cargo is null; a missing delegate only logs a warning and the window still
     * opens.
     */
    public void show(String throughCargo) {
        if (!helperInitialized) {
            PLog.e(PLog.notInitialized);
            return;
        }
        if (paymentAppId.equals("") || paymentServerUrl.equals("")) {
            PLog.e(PLog.initialError);
            return;
        }
        if (throughCargo == null) {
            PLog.e(PLog.nullThroughCargoNotAllowed);
            return;
        }
        if (delegate == null) {
            PLog.w(PLog.delegateNotSet);
        }

        // Clearing first keeps a gateway or package chosen in an earlier session from carrying
        // into this order.
        OrderContext.getInstance().reset();
        OrderContext.getInstance().setThroughCargo(throughCargo);
        WindowManager.getInstance().showGateway();
    }

    /**
     * Looks up a through cargo left in local storage under a fixed key and, if one is there,
     * reports it to the delegate as a pending purchase.
     */
    private void checkPendingDelegate() {
        final String throughCargo = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(),
                "fp__payment_thirdparty_through_cargo_tmp", null);
        // The stored value is wiped before it is dispatched, so each stored cargo is reported at
        // most once even if setDelegate's path runs again.
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_through_cargo_tmp");
        if (throughCargo != null) {
            PLog.w(PLog.foundPendingOrder);
            // Posting through a Handler delays the callback until after setDelegate has returned,
            // on the looper of the thread that called it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doPendingPurchaseFound(throughCargo);
                }
            }, 1);
        }
    }

    public String getPaymentAppId() {
        return paymentAppId;
    }

    public String getPaymentServerUrl() {
        return paymentServerUrl;
    }

    public String getApiVersion() {
        return "1.0";
    }

    /**
     * Both lifecycle methods are plain relays to WindowManager and should be called from the host
     * activity's matching callbacks.
     */
    public void onResume() {
        WindowManager.getInstance().onResume();
    }

    public void onPause() {
        WindowManager.getInstance().onPause();
    }
}
