/*
 * Popup that offers ways to link more login platforms to the current account. reload() runs at
 * construction and on each show: it clears both button rows, fills in the account's fpid, hides
 * the switch-account button while the user center is on the window stack, and then rebuilds the
 * platform buttons. The platform list is the SDK's social type list, minus the current login type
 * and anything already in the bind list. Fewer than three platforms are laid out as large labelled
 * buttons, three or more as a row of small icons. Every platform button hands its type to
 * ObterexAccount.bind, and the two links hand off to WindowManager.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class BindAccountWindow extends BaseWindow {
    /**
     * Set by inflate() during the super call, since instance fields cannot be assigned before
     * super; the constructor then reads it, and each new window replaces it.
     */
    private static View view;

    private static View inflate() {
        final Activity activity = ContextUtils.getCurrentActivity();
        final LayoutInflater inflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "dd__account_bind"), null);
    }

    /**
     * Holds the icon buttons used when three or more platforms are available.
     */
    private LinearLayout mSmallLy;
    /**
     * Holds the full-width labelled buttons used when fewer than three platforms are available.
     */
    private LinearLayout mLargeLy;
    private ImageButton switchAccountButton;
    private TextView fpidText;
    private TextView bindEmailClickable;

    public BindAccountWindow() {
        super(inflate(), WindowId.BindAccount);
        final Activity activity = ContextUtils.getCurrentActivity();
        mLargeLy = (LinearLayout)view.findViewById(ResourceUtils.getId(activity, "dd__account_bind_large_ly"));
        mSmallLy = (LinearLayout)view.findViewById(ResourceUtils.getId(activity, "dd__account_bind_small_ly"));
        switchAccountButton = (ImageButton)view.findViewById(ResourceUtils.getId(activity, "fp__account_switch_account_button"));
        fpidText = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_fpid"));
        bindEmailClickable = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_email_clickable"));
        // Both links only ask WindowManager to show another window; switching and email binding
        // are handled by those windows.
        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showWindow(WindowId.SwitchAccount);
            }
        });

        bindEmailClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showWindow(WindowId.BindAccountWithEmail);
            }
        });

        // The first fill happens here, and showAtLocation reloads again, so the rows are rebuilt
        // on each show.
        reload();
    }

    public void reload() {

        // reload() runs again on every show, so buttons from an earlier reload must be cleared or
        // they would pile up.
        mLargeLy.removeAllViews();
        mSmallLy.removeAllViews();
        final ObterexSession session = ObterexAccount.getInstance().getSession();
        final Activity activity = ContextUtils.getCurrentActivity();
        final String fpidFormat = ResourceUtils.getString(activity, "fp__account_usercenter_your_fpid");
        // The fpid format string comes from resources and is filled with the session's fpid
        // through String.format.
        fpidText.setText(String.format(fpidFormat, session.getFpid()));

        // When the user center is already on the stack, this window offers no account switch.
        if (WindowManager.getInstance().isUserCenterInStack()) {
            switchAccountButton.setVisibility(View.GONE);
        } else {
            switchAccountButton.setVisibility(View.VISIBLE);
        }

        setButtonsVisibility();
    }

    /**
     * A platform is offered only if it has a bind name, differs from the current login type, and
     * is not already in the bind list. With a null bind list, no platform, email included, is offered.
     */
    private void setButtonsVisibility() {
        Activity activity = ContextUtils.getCurrentActivity();
        ObterexAccountType accountType = ObterexAccount.getInstance().getSession().getAccountType();
        List<String> typelist = ObterexSdk.getSocialTypeList();
        List<String> availableTypes = new ArrayList<>();
        List<String> bindList = ObterexSdk.getSocialBindList();

        // Example: with four configured types, one being the current login type and one already in
        // the bind list, two remain and become large buttons; with five types and the same two
        // removed, three remain and become small icons.
        for (String type : typelist) {
            ObterexAccountType socialAccountType = ObterexAccountType.fromString(type);
            // bindType is the platform's name in the bind list; a type without one is never
            // offered.
            String bindType = ObterexAccountType.fromObterexType(socialAccountType);

            if (socialAccountType.equals(accountType)) {
                continue;
            }
            if (bindList == null) {
                continue;
            }
            if (TextUtils.isEmpty(bindType)) {
                continue;
            }
            if (!bindList.contains(bindType)) {
                availableTypes.add(type);
            }
        }
        // The email link depends only on the bind list, the showEmail switch and the login type.
        // It is hidden when the list is null or already holds email, and for accounts that logged
        // in with email.
        if (bindList == null || bindList.contains("email")) {
            bindEmailClickable.setVisibility(View.GONE);
        } else {
            if (ObterexAccount.getInstance().showEmail && !accountType.equals(ObterexAccountType.Email)) {
                bindEmailClickable.setVisibility(View.VISIBLE);
            } else {
                bindEmailClickable.setVisibility(View.GONE);
            }
        }

        // Three is the cut-off between the two layouts; on any reload only one of the two rows
        // gets children.
        if (availableTypes.size() >= 3) {
            for (String  type: availableTypes) {
                addSmallBt(activity, ObterexAccountType.fromString(type));
            }
        } else if (availableTypes.size() < 3){
            for (String type: availableTypes) {
                addLargeBt(activity, ObterexAccountType.fromString(type));
            }
        }
    }

    private void addLargeBt(Activity activity, ObterexAccountType type) {

        // Skips a platform whose button is already in the row, so a type listed twice is added
        // once.
        if (isInLayout(type.name().toLowerCase(), mLargeLy)) {
            return;
        }

        // The lowercased enum name keys every resource for this button (logo, large background and
        // bind label) and is also stored as the tag, so a new type needs all three resources.
        String typeString = type.name().toLowerCase();
        final Button button = new Button(activity);
        String iconStr = String.format("dd__account_%s_logo", typeString);
        Drawable leftDrawable = activity.getResources().getDrawable(ResourceUtils.getDrawableId(activity, iconStr));
        // setCompoundDrawables draws nothing without bounds, so the drawable is first given its
        // minimum size.
        leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
        //将Drawable放到TextView的左边
        button.setCompoundDrawables(leftDrawable, null, null, null);

        int btHeight = activity.getResources()
                .getDimensionPixelSize(ResourceUtils.getDimenId(activity, "dd__account_bt_height"));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                btHeight);

        int marginTop = activity.getResources()
                .getDimensionPixelSize(ResourceUtils.getDimenId(activity, "dd__account_main_button_margin_top"));

        // Only a top margin is set, giving a gap above each large button.
        layoutParams.setMargins(0, marginTop, 0, 0);
        button.setLayoutParams(layoutParams);
        button.setBackgroundResource(ResourceUtils.getDrawableId(activity, String.format("dd__account_%s_lg_bt", typeString)));

        int paddingSize = activity.getResources()
                .getDimensionPixelSize(ResourceUtils.getDimenId(activity,
                        "dd__account_main_button_padding"));
        button.setPadding(paddingSize, 0, paddingSize, 0);
        button.setText(ResourceUtils.getString(activity, String.format("dd__account_bind_%s", typeString)));
        button.setTag(typeString);
        button.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "dd__black")));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type is recovered from the tag through fromString and handed to
                // ObterexAccount.bind.
                String tag = button.getTag().toString();
                ObterexAccountType type = ObterexAccountType.fromString(tag);
                ObterexAccount.getInstance().bind(type);
            }
        });

        mLargeLy.addView(button);
    }

    /**
     * Looks for a child whose tag equals the given type name. It calls getTag() on every child, so
     * it relies on each child carrying a tag, as the buttons added in this class do.
     */
    private boolean isInLayout(String tag, ViewGroup layout) {

        int count = layout.getChildCount();
        for (int cIndex = 0; cIndex < count; cIndex ++) {
            View childView = layout.getChildAt(cIndex);
            if (tag.equals(childView.getTag().toString())) {
                return true;
            }
        }

        return false;

    }

    /**
     * Small variant: a tagged icon with equal padding on all sides and the margin_top dimension
     * used as left and right margin, so the icons are spaced apart horizontally.
     */
    private void addSmallBt(Activity activity, ObterexAccountType type) {

        if (isInLayout(type.name().toLowerCase(), mSmallLy)) {
            return;
        }

        String typeString = type.name().toLowerCase();
        final ImageView imageView = new ImageView(activity);

        String iconStr = String.format("dd__account_%s_logo", typeString);
        imageView.setImageResource(ResourceUtils.getDrawableId(activity, iconStr));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int marginTop = activity.getResources()
                .getDimensionPixelSize(ResourceUtils.getDimenId(activity, "dd__account_main_button_margin_top"));
        layoutParams.setMargins(marginTop, 0, marginTop, 0);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundResource(ResourceUtils.getDrawableId(activity, String.format("dd__account_%s_lg_bt", typeString)));

        int paddingSize = activity.getResources()
                .getDimensionPixelSize(ResourceUtils.getDimenId(activity,
                        "dd__account_main_small_buttons_button_padding"));
        imageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        imageView.setTag(typeString);
        imageView.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same click handling as the large button: the tag gives the type passed to bind.
                String tag = imageView.getTag().toString();
                ObterexAccountType type = ObterexAccountType.fromString(tag);
                ObterexAccount.getInstance().bind(type);
            }
        });

        mSmallLy.addView(imageView);
    }
}
