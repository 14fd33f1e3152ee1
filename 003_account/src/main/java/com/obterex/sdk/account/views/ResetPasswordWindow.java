/*
 * Shows a form that takes an email address and calls ObterexAccount.resetPassword once it passes
 * the email pattern check. A static flag shared by all instances blocks further requests until one
 * of the two static callbacks clears it. onResetPasswordPending shows a confirmation dialog on the
 * current activity, and onResetPasswordError shows the localized error as a toast.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class ResetPasswordWindow extends BaseWindow
{

    /**
     * Holds the newest instance's inflated layout, which the constructor reads right after the
     * base constructor returns.
     */
    private static View view;
    /**
     * Static, so it spans all instances: set just before a request is sent and cleared only by
     * onResetPasswordPending or onResetPasswordError; until then, clicks on any instance send
     * nothing.
     */
    private static boolean isClick = false;

    private static View inflate() {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_reset_password"), null);
    }
    public ResetPasswordWindow()
    {
        super(inflate(), WindowId.ResetPassword);

        final Activity activity = ContextUtils.getCurrentActivity();
        Button resetBtn =  (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_reset_button"));
        final EditText emailField =  (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_reset_email_field"));

        // Keeps the button label's casing and starts with an empty email field.
        resetBtn.setTransformationMethod(null);
        emailField.setText("");
        emailField.requestFocus();

        resetBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String email = emailField.getText().toString();
                // An empty or malformed address shows the invalid-email toast and leaves the flag
                // untouched, so the user can correct it and try again.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "fp__account_error_invalid_email"), Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                }
                // Ignore repeated clicks while a reset request is in flight
                if(!isClick){
                    isClick = true;
                    ObterexAccount.getInstance().resetPassword(email);
                }

            }
        });
    }

    /**
     * Clears the in-flight flag first, so a new reset can be requested even while the dialog is
     * open.
     */
    public static void onResetPasswordPending(String fpid)
    {
        isClick = false;

        final Activity activity = ContextUtils.getCurrentActivity();

        // Inflates the success layout with no parent; the dialog built below takes it as its
        // content view.
        View alertView = LayoutInflater.from(ContextUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(activity, "dd_reset_password_success_dialog"), null);
        Button enter = (Button) alertView.findViewById(ResourceUtils.getId(activity, "enter"));

        final AlertDialog dialog = new AlertDialog.Builder(ContextUtils.getCurrentActivity()).setView(alertView).create();
        // Touching outside does not dismiss the dialog, so the user closes it with the enter
        // button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The listener is attached after show(); it only needs the dialog reference captured
        // above.
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Clearing the flag lets the user send another reset request after a failure.
     */
    public static void onResetPasswordError(ObterexError error)
    {
        isClick = false;
        Toast.makeText(ContextUtils.getCurrentActivity(), ObterexError.getLocalizedErrorMsg(error.getErrCode()),Toast.LENGTH_LONG).show();
    }

}
