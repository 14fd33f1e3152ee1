package com.obterex.sdk.payment.thirdparty.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.obterex.sdk.payment.thirdparty.util.Gateway;
import com.obterex.sdk.payment.thirdparty.util.OrderContext;
import com.obterex.sdk.payment.thirdparty.util.PLog;
import com.obterex.sdk.payment.thirdparty.views.helper.GatewayAsyncLoader;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Stack;

/**
 * This singleton keeps the payment windows on a stack, as the account windows do: only the top one
 * is displayed. The chosen order's payment page opens outside the game; its through cargo is kept
 * under THROUGH_CARGO_KEY until the game resumes and the purchase is reported as finished, so a
 * purchase left open when the game closed is found by ObterexThirdpartyHelper.setDelegate.
 */
public class WindowManager {
    private static final String THROUGH_CARGO_KEY = "fp__payment_thirdparty_through_cargo_tmp";
    private static final WindowManager instance = new WindowManager();
    private final Stack<BaseWindow> windowStack = new Stack<>();
    private String openedThroughCargo = null;

    public static WindowManager getInstance() {
        return instance;
    }

    private WindowManager() {
    }

    public void showGateway() {
        new GatewayAsyncLoader(new GatewayAsyncLoader.Delegate() {
            @Override
            public void onFinished(JSONArray channels) {
                ArrayList<Gateway> gateways = new ArrayList<>();
                try {
                    for (int i = 0; i < channels.length(); i++) {
                        gateways.add(Gateway.fromJson(channels.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    PLog.e("Illegal channel in: " + channels);
                }
                pushWindow(new GatewayWindow(gateways));
            }

            @Override
            public void onError(ObterexError error) {
                PLog.e("Gateways not loaded: " + error.toJsonString());
            }
        }).load();
    }

    /**
     * Opens the payment page of the order in OrderContext outside the game, if the order is whole.
     */
    void openPaymentPage() {
        String url = OrderContext.getInstance().getRedirectUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Activity activity = ContextUtils.getCurrentActivity();
        openedThroughCargo = OrderContext.getInstance().getThroughCargo();
        LocalStorageUtils.save(activity, THROUGH_CARGO_KEY, openedThroughCargo);
        closeWindows();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    void pushWindow(BaseWindow window) {
        if (!windowStack.isEmpty()) {
            windowStack.peek().hide();
        }
        windowStack.push(window);
        displayWindow(window);
    }

    void popWindow() {
        if (windowStack.isEmpty()) {
            return;
        }
        windowStack.pop().hide();
        if (!windowStack.isEmpty()) {
            displayWindow(windowStack.peek());
        }
    }

    void closeWindows() {
        while (!windowStack.isEmpty()) {
            windowStack.pop().hide();
        }
    }

    private void displayWindow(BaseWindow window) {
        Activity activity = ContextUtils.getCurrentActivity();
        View topView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        window.showAtLocation(topView, Gravity.CENTER, 0, 0);
    }

    public void onPause() {
        if (!windowStack.isEmpty()) {
            windowStack.peek().hide();
        }
    }

    /**
     * Back from the payment page, the purchase is reported as finished; otherwise the top window
     * shows again once the game's content view is shown.
     */
    public void onResume() {
        if (openedThroughCargo != null) {
            String throughCargo = openedThroughCargo;
            openedThroughCargo = null;
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), THROUGH_CARGO_KEY);
            ObterexThirdpartyHelper.getInstance().doPurchaseFinished(throughCargo);
            return;
        }
        if (windowStack.isEmpty()) {
            return;
        }
        View topView = ContextUtils.getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        if (topView.isShown()) {
            displayWindow(windowStack.peek());
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WindowManager.this.onResume();
                }
            }, 1500);
        }
    }
}
