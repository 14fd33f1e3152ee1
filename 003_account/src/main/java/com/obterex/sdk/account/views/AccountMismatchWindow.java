/*
 * Popup that asks the user either to keep the current account or to switch away from it, and
 * forwards the choice to ObterexAccount: the keep button calls onAccountMismatchContinue and the
 * switch button calls onAccountMismatchCancel.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Asks the user whether to keep the current account or switch. The two buttons hand the choice to
 * ObterexAccount.
 */
public class AccountMismatchWindow extends BaseWindow {
    /**
     * Set by inflate() during the super call, because a constructor cannot run instance code
     * before super; each new window replaces it with its own view.
     */
    private static View view;

    private static View inflate() {
        final Activity activity = ContextUtils.getCurrentActivity();
        final LayoutInflater inflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_account_mismatch"), null);
    }

    public AccountMismatchWindow() {
        super(inflate(), WindowId.AccountMismatch);

        final Activity activity = ContextUtils.getCurrentActivity();
        final Button useCurrentAccountBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bound_use_current_account_button"));
        final Button switchAccountBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bound_switch_account_button"));
        // Clearing the transformation method shows the labels as written, without any all-caps
        // transformation the button style would apply.
        useCurrentAccountBtn.setTransformationMethod(null);
        switchAccountBtn.setTransformationMethod(null);

        useCurrentAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObterexAccount.getInstance().onAccountMismatchContinue();
            }
        });

        switchAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObterexAccount.getInstance().onAccountMismatchCancel();
            }
        });
    }

}
