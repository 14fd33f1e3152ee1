/*
 * Shows a form for changing the signed-in password and checks its three fields locally before
 * calling ObterexAccount.changePassword with the old and new values. inflate() runs as the
 * argument to the base constructor, so the static view already holds this instance's layout when
 * the constructor looks up its fields. The two static callbacks do not touch the form: each shows
 * a long toast on whichever activity is current, one for a pending change and one for an error.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Change-password form. Each construction inflates its own view on the current activity.
 */
public class ChangePasswordWindow extends BaseWindow
{

    /**
     * Minimum length for each of the three fields, counted in characters of the entered text; the
     * old password is held to it as well.
     */
    private final static int MIN_PASSWORD_LEN = 6;
    /**
     * The view of the newest instance, inflated on the activity that is current when it is built,
     * so the static callbacks below reach the form on screen.
     */
    private static View view;

    /**
     * Inflates the change-password layout on the current activity with no parent, and stores the
     * result in the static field before returning it, so the constructor can read it right after
     * super returns.
     */
    private static View inflate() {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_change_password"), null);
    }
    public ChangePasswordWindow()
    {
        super(inflate(), WindowId.ChangePassword);

        // Captured once, so the click handler and its toasts keep using the activity that was
        // current when the form was built.
        final Activity activity = ContextUtils.getCurrentActivity();
        final EditText oldPasswordField =  (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_old_password_field"));
        final EditText newPasswordField =  (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_new_password_field"));
        final EditText confirmPasswordField =  (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_re_enter_new_password_field"));
        Button changePasswordBtn =  (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_change_password_button"));

        // Clearing the transformation method removes the default all-caps rendering, so the button
        // label shows as written.
        changePasswordBtn.setTransformationMethod(null);
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");

        changePasswordBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in a fixed order and the first failure shows one toast and returns,
                // so at most one message appears per click and nothing is sent unless all checks
                // pass.
                String old = oldPasswordField.getText().toString();
                String newPasswd = newPasswordField.getText().toString();
                String confirm = confirmPasswordField.getText().toString();
                // An empty field gets the minimum-length message too, not a separate "required"
                // message.
                if ((old.isEmpty()) || newPasswd.isEmpty() || confirm.isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Example: old "secret1" (7 chars) with new "abc" (3 chars) fails here and shows
                // the minimum-length toast before any match check.
                if ((old.length() < MIN_PASSWORD_LEN) || newPasswd.length() < MIN_PASSWORD_LEN || confirm.length() < MIN_PASSWORD_LEN)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return ;
                }
                // Only reached when all fields hold at least 6 characters; a new "abcdef" with
                // confirm "abcdeg" shows the not-match toast.
                if (confirm.isEmpty() || !confirm.equals(newPasswd))
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "fp__account_error_password_not_match"), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Only the old and new passwords are sent; the confirmation is used only for the
                // local comparison above.
                ObterexAccount.getInstance().changePassword(old,newPasswd);
            }
        });
    }

    public static void onChangePasswordPending(String fpid)
    {
        // Builds the toast from the localized success string, looked up on the same current
        // activity it is shown on.
        Toast.makeText(ContextUtils.getCurrentActivity(),ResourceUtils.getString(ContextUtils.getCurrentActivity(),"fp__account_change_password_changed"),Toast.LENGTH_LONG).show();
    }

    public static void onChangePasswordError(ObterexError error)
    {
        // The text comes from the error code, mapped to a localized message by ObterexError.
        Toast.makeText(ContextUtils.getCurrentActivity(), ObterexError.getLocalizedErrorMsg(error.getErrCode()),Toast.LENGTH_LONG).show();
    }

}
