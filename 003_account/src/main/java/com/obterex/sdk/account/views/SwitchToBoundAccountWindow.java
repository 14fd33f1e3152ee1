/*
 * Shows a window telling the player the session is bound to a social account, offering either to
 * keep playing anyway or to log in again with that account. The constructor inflates the layout
 * and fills the text placeholders with the session's social platform and name. It then wires each
 * of the two buttons to a single call on ObterexAccount.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.regex.Matcher;

/**
 * Each instance inflates its own view, from whichever activity is current then.
 */
public class SwitchToBoundAccountWindow extends BaseWindow {
    /**
     * Set by inflate() while the super constructor's argument is evaluated, so the constructor
     * body reads the view just inflated for this instance.
     */
    private static View view;
    /**
     * Static because it runs as the argument to super(...), before any instance member can be
     * used.
     */
    private static View inflate() {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_switch_to_bound_account"), null);
    }

    public SwitchToBoundAccountWindow() {
        super(inflate(), WindowId.SwitchToBoundAccount);

        Activity activity = ContextUtils.getCurrentActivity();
        final TextView switchAlert = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_bound_switch_alert"));
        final Button quickPlayBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bound_quick_play_anyway_button"));
        final Button socialLoginBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bound_play_with_bound_account_button"));
        
        // A null transformation method drops any label transformation, such as all-caps, so the
        // labels show as written in the resources.
        quickPlayBtn.setTransformationMethod(null);
        socialLoginBtn.setTransformationMethod(null);

        ObterexSession session = ObterexAccount.getInstance().getSession();
        String snsPlatform = session.getSnsPlatform();
        String snsName = session.getSnsName();

        // The alert's first three "{}" are filled in order with platform, name and platform, and
        // any further "{}" stay as they are.
        String switchAlertText = switchAlert.getText().toString();
        switchAlertText = switchAlertText.replaceFirst("\\{\\}", snsPlatform);
        // quoteReplacement makes '$' and '\' in the name literal; without it a name like "a$1"
        // would be read as a group reference and the call could throw.
        switchAlertText = switchAlertText.replaceFirst("\\{\\}", Matcher.quoteReplacement(snsName));
        switchAlertText = switchAlertText.replaceFirst("\\{\\}", snsPlatform);
        switchAlert.setText(switchAlertText);

        String btnText = socialLoginBtn.getText().toString();
        // replaceAll fills every "{}" in the button label with the platform, unlike the alert,
        // which fills a fixed three.
        btnText = btnText.replaceAll("\\{\\}", snsPlatform);
        socialLoginBtn.setText(btnText);

        quickPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().onSwitchToSocialLoginCancel();
            }
        });

        socialLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().socialReLogin();
            }
        });
    }
}
