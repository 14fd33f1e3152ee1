package com.obterex.sdk.payment.thirdparty.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obterex.sdk.payment.thirdparty.util.ThemeContext;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * The base of the payment popups: a list with the theme's background, a close button that closes
 * every payment window and a back button that returns to the window beneath. A dismissal that
 * WindowManager did not ask for (the user's back key) goes back too.
 */
abstract class BaseWindow extends PopupWindow {

    private boolean dismissedByManager = false;

    BaseWindow(ListAdapter adapter, boolean canGoBack) {
        super(LayoutInflater.from(ContextUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(
                ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_window_layout"), null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Activity activity = ContextUtils.getCurrentActivity();
        View view = getContentView();
        setFocusable(true);
        view.setBackgroundResource(ThemeContext.getInstance().getPaymentWindowBackgroundResource());

        ImageButton closeBtn = (ImageButton) view.findViewById(ResourceUtils.getId(activity, "fp__payment_thirdparty_close_button"));
        closeBtn.setImageResource(ThemeContext.getInstance().getPaymentWindowCloseBtnResource());
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().closeWindows();
            }
        });

        ImageButton backBtn = (ImageButton) view.findViewById(ResourceUtils.getId(activity, "fp__payment_thirdparty_back_button"));
        backBtn.setImageResource(ThemeContext.getInstance().getPaymentWindowBackBtnResource());
        if (canGoBack) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WindowManager.getInstance().popWindow();
                }
            });
        } else {
            backBtn.setVisibility(View.INVISIBLE);
        }

        ListView list = (ListView) view.findViewById(ResourceUtils.getId(activity, "fp__payment_thirdparty_list"));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                onItemChosen(position);
            }
        });
    }

    protected abstract void onItemChosen(int position);

    /**
     * Takes the window off the screen; it stays on the stack until WindowManager pops it.
     */
    void hide() {
        dismissedByManager = true;
        dismiss();
    }

    @Override
    public void dismiss() {
        if (dismissedByManager) {
            dismissedByManager = false;
            super.dismiss();
        } else {
            WindowManager.getInstance().popWindow();
        }
    }
}
