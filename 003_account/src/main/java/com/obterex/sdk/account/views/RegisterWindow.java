/*
 * Shows the registration form, checks the email, password and confirmation locally, and only then
 * calls ObterexAccount.register with the email and password. inflate() is evaluated as the base
 * constructor's argument, so the static view already holds this instance's layout when the fields
 * are looked up. Failed checks show a short toast on the captured activity, and the form reports
 * that the user may close it.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class RegisterWindow extends BaseWindow
{
    /**
     * Shortest password accepted before a registration request is sent.
     */
    private final static int MIN_PASSWORD_LEN = 6;
    /**
     * The view of the newest instance, inflated on the activity that is current when it is built.
     */
    private static View view;

    /**
     * Inflates the registration layout with no parent and stores it in the static field for the
     * constructor to use.
     */
    private static View inflate() {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_register"),null);
    }
    public RegisterWindow()
    {
        super(inflate(), WindowId.Register);

        // Captured as final so the click handler and its toasts use the activity current at
        // construction.
        final Activity activity = ContextUtils.getCurrentActivity();
        final EditText emailField =  (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
        final EditText passwordField =  (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
        final EditText confirmPasswordField =  (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_confirm_password_field"));
        Button registerBtn =  (Button) view.findViewById(ResourceUtils.getId(activity,"fp__account_register_button"));

        // Clearing the transformation method stops the register button from showing its label in
        // all caps.
        registerBtn.setTransformationMethod(null);

        // Starts with empty fields.
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");

        registerBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                // Checks stop at the first failure, so a bad address is reported even when the
                // passwords are also wrong.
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
                // Only the password is length-checked; the confirmation needs only to equal it, so
                // a too-short confirmation can only fail the match check.
                if (password.length() < MIN_PASSWORD_LEN)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return ;
                }
                // Example: password "abcdef" with confirmation "abcdeg" shows the not-match toast
                // and nothing is sent.
                if (confirmPassword.isEmpty() || !confirmPassword.equals(password))
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "fp__account_error_password_not_match"), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // The confirmation is not sent; it serves only the local comparison.
                ObterexAccount.getInstance().register(email, password);

            }
        });

    }

    /**
     * Returns true, so this form reports itself as closable by the user.
     */
    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }


}
