/*
 * Builds the user center window: it inflates the layout, looks up its buttons and text fields, and
 * attaches click handlers that call ObterexAccount or open other windows through WindowManager.
 * Support, fanpage, logout and switch are only ever made visible here, when their module or
 * feature flag is on, so their hidden state comes from the layout. reload() fills in the fpid and
 * the bound-account line and sets the bind and change-password buttons from the session's account
 * type. The constructor calls it once, and it can be called again to refresh the window.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Like the other windows, each instance inflates its own view on the current activity.
 */
public class UserCenterWindow extends BaseWindow {
    /**
     * Static holder filled by inflate(); the constructor reads it right after super() to find the
     * child views.
     */
    private static View view;
    private static View inflate() {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_user_center"), null);
    }

    /**
     * Kept as fields so reload() can change their text and visibility after construction.
     */
    private Button bindBtn;
    private Button switchBtn;
    private Button changePasswordBtn;
    private Button supportBtn;
    private Button fanpageBtn;
    private Button closeBtn;
    private TextView logoutClickable;
    private TextView fpidField;
    private TextView boundInfoField;

    public UserCenterWindow() {
        super(inflate(), WindowId.UserCenter);

        Activity activity = ContextUtils.getCurrentActivity();
        closeBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_close_button"));
        bindBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_account_button"));
        switchBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_switch_account_button"));
        changePasswordBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_change_password_button"));
        supportBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_support_button"));
        fanpageBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_fanpage_button"));
        logoutClickable = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_logout_clickable"));
        fpidField = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_fpid"));
        boundInfoField = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_bound_info"));

        // Clearing the transformation method shows each button label exactly as the resource gives
        // it, with no all-caps or other transformation.
        closeBtn.setTransformationMethod(null);
        bindBtn.setTransformationMethod(null);
        switchBtn.setTransformationMethod(null);
        changePasswordBtn.setTransformationMethod(null);
        supportBtn.setTransformationMethod(null);
        fanpageBtn.setTransformationMethod(null);

        // Logout first reports the user center as closed, then logs out.
        logoutClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().onCloseUserCenter();
                ObterexAccount.getInstance().logout();
            }
        });
        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().bind();
            }
        });

        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showSwitchAccount();
            }
        });
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showChangePassword();
            }
        });


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queued account jobs run before the close is reported and the window is
                // dismissed.
                ObterexAccount.getInstance().runJobsInQueue();
                ObterexAccount.getInstance().onCloseUserCenter();
                dismiss();
            }
        });

        // Only with the helpshift module enabled does the support button get shown and a handler;
        // otherwise it keeps the layout's visibility and does nothing on click.
        if(ObterexSdk.isModuleEnabled("helpshift")) {
            supportBtn.setVisibility(View.VISIBLE);
            supportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ObterexSdk.callApi("helpshift.showFAQs", null);
                }
            });
        }

        if (ObterexAccount.getInstance().isEnableLogoutInUserCenter()) {
            logoutClickable.setVisibility(View.VISIBLE);
        }

        if (ObterexAccount.getInstance().isEnableFanpage()) {
            fanpageBtn.setVisibility(View.VISIBLE);
            // Opens the configured fanpage URL with an ACTION_VIEW intent started from the current
            // activity, so whichever app handles that URI shows it.
            fanpageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(ObterexAccount.getInstance().getFanpageUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    ContextUtils.getCurrentActivity().startActivity(intent);
                }
            });
        }

        // Fills the dynamic fields once the views are found; later refreshes call reload()
        // directly.
        reload();
    }

    protected boolean canBeClosedByUser()
    {
        return true;
    }

    /**
     * Reads the current session on each call, so it reflects account changes since construction.
     * The three checks run in order, and the last one can hide change password even when the email
     * branch made it visible.
     */
    public void reload() {
        ObterexAccount api = ObterexAccount.getInstance();
        ObterexSession session = api.getSession();

        Activity activity = ContextUtils.getCurrentActivity();
        //display fpid
        String fpidFormat = ResourceUtils.getString(activity, "fp__account_usercenter_your_fpid");
        fpidField.setText(String.format(fpidFormat, session.getFpid()));

        //display bound info
        if (ObterexAccount.getInstance().isEnableBindAccountInUserCenter()) {
            ObterexAccountType type = session.getAccountType();
            // Express and Platform accounts are shown as guests, with bind offered and change
            // password hidden.
            if (type.equals(ObterexAccountType.Express) || type.equals(ObterexAccountType.Platform)) {
                boundInfoField.setText("(Guest)");
                bindBtn.setVisibility(View.VISIBLE);
                changePasswordBtn.setVisibility(View.GONE);

            } else if (type.equals(ObterexAccountType.Email)) {
                // Email accounts show their address; change password becomes visible only when
                // that feature is enabled, and is otherwise left unchanged.
                boundInfoField.setText("(" + session.getEmail() + ")");
                bindBtn.setVisibility(View.VISIBLE);
                if (ObterexAccount.getInstance().isEnableChangePassword()) {
                    changePasswordBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // Every other type is handled as a social account, shown as "(platform:name)",
                // with the email used when the name is null or empty.
                String name = session.getSnsName();
                boundInfoField.setText("(" + type.getSocialPlatform() + ":" + (TextUtils.isEmpty(name) ? session.getEmail() : name) + ")");
                // Collects the distinct configured social login types among Facebook, Google,
                // Naver and Twitter by matching the lowercase enum name. Unknown strings are
                // ignored and repeats collapse in the set; a null or empty list gives an empty
                // set.
                Set<ObterexAccountType> defaultAccountTypes = new HashSet<ObterexAccountType>();
                List<String> typelist = ObterexSdk.getSocialTypeList();
                if (typelist != null && typelist.size()>0){
                    for (String loginType:typelist) {
                        if (loginType.equals(ObterexAccountType.Facebook.name().toLowerCase())){
                            defaultAccountTypes.add(ObterexAccountType.Facebook);
                        }
                        else if (loginType.equals(ObterexAccountType.Google.name().toLowerCase())){
                            defaultAccountTypes.add(ObterexAccountType.Google);
                        }
                        else if (loginType.equals(ObterexAccountType.Naver.name().toLowerCase())){
                            defaultAccountTypes.add(ObterexAccountType.Naver);
                        }
                        else if (loginType.equals(ObterexAccountType.Twitter.name().toLowerCase())){
                            defaultAccountTypes.add(ObterexAccountType.Twitter);
                        }
                    }
                }
                // Bind is hidden only when exactly one known social type is configured; for
                // example ["facebook", "facebook"] gives one and hides it, while zero or
                // ["facebook", "google"] shows it.
                if (defaultAccountTypes.size() == 1) {
                    bindBtn.setVisibility(View.GONE);
                }
                else {
                    bindBtn.setVisibility(View.VISIBLE);
                }
                changePasswordBtn.setVisibility(View.GONE);
            }
        }
        if (ObterexAccount.getInstance().isEnableSwitchAccountInUserCenter()) {
            switchBtn.setVisibility(View.VISIBLE);
        }
        // When showEmail is false, change password is hidden whatever the account type and flags
        // above decided.
        if(!ObterexAccount.getInstance().showEmail) {
            changePasswordBtn.setVisibility(View.GONE);
        }
    }
}
