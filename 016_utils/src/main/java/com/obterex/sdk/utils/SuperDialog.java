/*
 * Builds its whole view in code, with no layout resource: a vertical LinearLayout holding the
 * title, the text and an OK button. The setters return the dialog, so calls can be chained before
 * show(). Clicking OK dismisses the dialog and then reports to the listener, if one is set.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A warning dialog with a title, a text and one button.
 */
public class SuperDialog extends Dialog {

    /**
     * This class only ever calls click(true, 0), from the OK button.
     */
    public interface onDialogClickListener {
        void click(boolean isButtonClick, int position);
    }

    private final TextView titleView;
    private final TextView contentView;
    /**
     * Optional: while it is null, OK only dismisses the dialog.
     */
    private onDialogClickListener listener;

    public SuperDialog(Activity activity) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(activity);
        contentView = new TextView(activity);
        Button button = new Button(activity);
        // The framework's own "OK" string, which is localized by the system.
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs.
                dismiss();
                if (listener != null) {
                    listener.click(true, 0);
                }
            }
        });
        layout.addView(titleView);
        layout.addView(contentView);
        layout.addView(button);
        setContentView(layout);
    }

    public SuperDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public SuperDialog setContent(String content) {
        contentView.setText(content);
        return this;
    }

    public SuperDialog setListener(onDialogClickListener listener) {
        this.listener = listener;
        return this;
    }
}
