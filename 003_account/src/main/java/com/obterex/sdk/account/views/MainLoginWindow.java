/*
 * Builds the main login screen: an optional logo, an express (guest) button, an email section with
 * register and email-login links, and one button for each social login type. Visibility of the
 * logo, guest button and email section follows flags read from ObterexAccount at construction
 * time. setButtonsVisibility reads ObterexSdk.getSocialTypeList and picks one of two layouts:
 * three or more types become small icon buttons with a "play with" label, fewer become full-width
 * labelled buttons. Each social button stores its lowercase type name as its tag, and its click
 * handler turns the tag back into an account type, marks the window manager as logging in and
 * calls ObterexAccount.login with it.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.List;

public class MainLoginWindow extends BaseWindow {

    /**
     * Row holding the icon-only social buttons, used when three or more social types are
     * configured.
     */
    private LinearLayout mSmallLy;
    /**
     * Column holding the full-width social buttons, used when fewer than three social types are
     * configured.
     */
    private LinearLayout mLargeLy;
    private LinearLayout emailLy;
    private Button expressLoginBtn;
    /**
     * The view of the newest instance, inflated on the activity that is current when it is built.
     * isInLayout guards its layouts against a button added twice.
     */
    private static View view;
    private ImageView mLogo;
    /**
     * Inflates the main-login layout with no parent and stores it in the static field before the
     * base constructor receives it.
     */
    private static View inflate() {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "dd__account_main_login"), null);
    }

    public MainLoginWindow() {
        super(inflate(), WindowId.MainLogin);

        final Activity activity = ContextUtils.getCurrentActivity();
        // The custom-logo flag is read from local storage and defaults to false, in which case the
        // logo from the layout stays.
        boolean customLogo = LocalStorageUtils.retrieveBoolean(activity, "custom_logo_enable", false);
        mLogo = (ImageView) view.findViewById(ResourceUtils.getId(activity, "fp__logo"));
        // A failed lookup of the custom logo drawable is caught and logged, leaving the default
        // logo in place instead of aborting construction.
        try {
            if (customLogo) {
                mLogo.setImageResource(ResourceUtils.getDrawableId(activity, "cg_custom_logo"));
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, "MainLoginWindow", "custom logo resource not found!!!");
        }

        // Hiding the logo with GONE also removes its space, and it applies even when a custom logo
        // was just set.
        if (!ObterexAccount.showLogo){
            mLogo.setVisibility(View.GONE);
        }

        mLargeLy = (LinearLayout) view.findViewById(ResourceUtils.getId(activity, "fp__account_login_large_ly"));
        mSmallLy = (LinearLayout) view.findViewById(ResourceUtils.getId(activity, "fp__account_login_small_ly"));
        emailLy = (LinearLayout) view.findViewById(ResourceUtils.getId(activity, "email_layout"));
        expressLoginBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "dd__account_express_login_button"));
        TextView registerClickable = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_register_clickable"));
        TextView emailLoginClickable = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_login_clickable"));

        // Clearing the transformation method keeps the express button's label casing as written.
        expressLoginBtn.setTransformationMethod(null);

        expressLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().login(ObterexAccountType.Express);
            }
        });

        // The guest and email flags are read once here; changing them later does not update an
        // already built window.
        if(ObterexAccount.getInstance().showGuest){
            expressLoginBtn.setVisibility(View.VISIBLE);
        } else {
            expressLoginBtn.setVisibility(View.GONE);
        }

        if(ObterexAccount.getInstance().showEmail){
            emailLy.setVisibility(View.VISIBLE);
        } else {
            emailLy.setVisibility(View.GONE);
        }

        registerClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.Register);
            }
        });

        emailLoginClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.EmailLogin);
            }
        });

        // The progress dialog is shown before the social buttons are built and dismissed right
        // after setButtonsVisibility returns, all within this constructor.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        setButtonsVisibility();

        if(progressDialog!=null&&progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Resets the "play with" label to GONE first, so it is shown only in the three-or-more case.
     */
    private void setButtonsVisibility() {
        Activity activity = ContextUtils.getCurrentActivity();
        List<String> typelist = ObterexSdk.getSocialTypeList();
        TextView playWithSocial = (TextView) view.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "fp__account_social_play_with"));
        playWithSocial.setVisibility(View.GONE);
        // Example: a list of four types gives four small icons and a visible label; a list of two
        // gives two large buttons and no label; an empty list gives neither.
        if (typelist.size() >= 3) {
            playWithSocial.setVisibility(View.VISIBLE);
            for (String type : typelist) {
                ObterexAccountType accountType = ObterexAccountType.fromString(type);
                addSmallBt(activity, accountType);
            }
        } else if (typelist.size() < 3) {
            for (String type : typelist) {
                ObterexAccountType accountType = ObterexAccountType.fromString(type);
                addLargeBt(activity, accountType);
            }
        }
    }

    /**
     * Builds one full-width button whose icon, background and label resources are all found by
     * name from the lowercase type name.
     */
    private void addLargeBt(Activity activity, ObterexAccountType type) {
        // Skips types already added to the layout.
        if (isInLayout(type.name().toLowerCase(), mLargeLy)) return;
        String typeString = type.name().toLowerCase();
        Button button = new Button(activity);

        // For a type named Foo this becomes "dd__account_foo_logo"; the background and label names
        // follow the same pattern.
        String iconStr = String.format("dd__account_%s_logo", typeString);

        Drawable drawableLeft = activity.getResources().getDrawable(ResourceUtils.getDrawableId(activity, iconStr));
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its minimum size first.
        drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
        button.setCompoundDrawables(drawableLeft, null, null, null);

        // Height comes from a dimension resource while the width fills the parent column.
        int btHeight = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId(activity, "dd__account_bt_height"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btHeight);

        int marginTop = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId(activity, "dd__account_main_button_margin_top"));
        layoutParams.setMargins(0, marginTop, 0, 0);

        button.setLayoutParams(layoutParams);
        button.setBackgroundResource(ResourceUtils.getDrawableId(activity, String.format("dd__account_%s_lg_bt", typeString)));

        int paddingSize = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId(activity, "dd__account_main_button_padding"));
        button.setPadding(paddingSize, 0, paddingSize, 0);

        button.setText(ResourceUtils.getString(activity, String.format("dd__account_large_lable_%s", typeString)));
        // The tag is what isInLayout compares against to skip duplicates, and what the click
        // handler converts back to the account type.
        button.setTag(typeString);
        button.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "dd__black")));

        button.setTypeface(Typeface.DEFAULT_BOLD);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window manager is told a login is in progress before the login call starts.
                WindowManager.getInstance().setIsLogin(true);

                String tag = button.getTag().toString();
                ObterexAccountType type = ObterexAccountType.fromString(tag);
                ObterexAccount.getInstance().login(type);
            }
        });
        mLargeLy.addView(button);
    }

    /**
     * Builds an icon-only button for one type, skipping it when a child with the same tag is
     * already in the small row.
     */
    private void addSmallBt(Activity activity, ObterexAccountType type) {
        if (isInLayout(type.name().toLowerCase(), mSmallLy)) return;

        String typeString = type.name().toLowerCase();
        ImageView imageView = new ImageView(activity);

        String iconStr = String.format("dd__account_%s_logo", typeString);
        imageView.setImageResource(ResourceUtils.getDrawableId(activity, iconStr));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int marginTop = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId(activity, "dd__account_main_button_margin_top"));
        // The horizontal margins on both sides reuse the top-margin dimension used by the large
        // buttons.
        layoutParams.setMargins(marginTop, 0, marginTop, 0);
        imageView.setLayoutParams(layoutParams);

        imageView.setBackgroundResource(ResourceUtils.getDrawableId(activity, String.format("dd__account_%s_lg_bt", typeString)));

        // Padding comes from a separate dimension for small buttons and is applied equally on all
        // four sides.
        int paddingSize = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId(activity, "dd__account_main_small_buttons_button_padding"));
        imageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

        imageView.setTag(typeString);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().setIsLogin(true);

                String tag = imageView.getTag().toString();
                ObterexAccountType type = ObterexAccountType.fromString(tag);
                ObterexAccount.getInstance().login(type);
            }
        });
        mSmallLy.addView(imageView);
    }

    /**
     * Each time this is asked, it calls backOnmainLoginUI on the account, then reports that the
     * user may not close the window.
     */
    @Override
    protected boolean canBeClosedByUser() {
        ObterexAccount.getInstance().backOnmainLoginUI();
        return false;
    }

    /**
     * Scans the direct children in order and returns true on the first whose tag string equals the
     * given tag; an empty layout returns false.
     */
    private boolean isInLayout(String tag, ViewGroup layout) {
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = layout.getChildAt(i);
            if (tag.equals(child.getTag().toString())) {
                return true;
            }
        }
        return false;
    }

}
