/*
 * Shows a confirmation form for switching accounts. Cancel calls the base window's back(), and
 * confirm closes the user center, deactivates the current ObterexSession, clears all windows
 * through the window manager, and starts a fresh login, in that order.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class SwitchAccountWindow extends BaseWindow {

    /**
     * Holds the newest instance's inflated layout, read by the constructor right after the base
     * constructor returns.
     */
    private static View view;

    private static View inflate() {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_switch_account"),null);
    }

    public SwitchAccountWindow() {
        super(inflate(), WindowId.SwitchAccount);

        final Activity activity = ContextUtils.getCurrentActivity();
        Button cancelBtn = (Button)view.findViewById(ResourceUtils.getId(activity,"fp__account_cancel_button"));
        Button confirmBtn =  (Button)view.findViewById(ResourceUtils.getId(activity,"fp__account_switch_account_button"));

        // Clearing the transformation method on both buttons keeps their labels as written instead
        // of all caps.
        cancelBtn.setTransformationMethod(null);
        confirmBtn.setTransformationMethod(null);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes back through the base window and leaves the session untouched.
                back();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().onCloseUserCenter();

                // The session is deactivated and the window stack cleared before login() is
                // called, so the new login begins with no old session or windows.
                ObterexSession.getInstance().deactive();
                WindowManager.getInstance().clearWindows();
                ObterexAccount.getInstance().login();
            }
        });
    }


}
