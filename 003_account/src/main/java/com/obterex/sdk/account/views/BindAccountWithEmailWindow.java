/*
 * Email bind form: the user types an email and the password twice, and the bind button checks them
 * before passing them to ObterexAccount.bind with the Email type. The checks run in order (email
 * format, password length, confirmation), and only the first failing one shows a toast. A form
 * that passes sends a map holding the email and password keys.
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
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class BindAccountWithEmailWindow extends BaseWindow {
    /**
     * Passwords shorter than this are rejected; exactly six characters pass.
     */
    private static final int MIN_PASSWORD_LEN = 6;
    /**
     * The view of the newest instance, inflated on the activity that is current when it is built.
     */
    private static View view;

    private static View inflate() {
        final Activity activity = ContextUtils.getCurrentActivity();
        final LayoutInflater inflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_bind_account_with_email"), null);
    }

    public BindAccountWithEmailWindow() {
        super(inflate(), WindowId.BindAccountWithEmail);

        final Activity activity = ContextUtils.getCurrentActivity();
        final EditText emailField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
        final EditText passwordField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
        final EditText confirmPasswordField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_confirm_password_field"));
        final Button bindBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_with_email_button"));

        // A new window clears all three fields and places the cursor in the email field.
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        emailField.requestFocus();

        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // runOnUiThread runs at once when called from the UI thread, where click
                    // handlers already run, so the toast shows immediately.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "fp__account_error_invalid_email"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (password.length() < MIN_PASSWORD_LEN) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "fp__account_error_min_password_len"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (confirmPassword.isEmpty() || !confirmPassword.equals(password)) {
                    // An empty confirmation, or one that differs from the password in any
                    // character or letter case, shows the mismatch toast.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "fp__account_error_password_not_match"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Reached only after all three checks pass; the map holds just the email and
                    // password entries for the Email bind.
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("email", email);
                    parameters.put("password", password);
                    ObterexAccount.getInstance().bind(ObterexAccountType.Email, parameters);
                }
            }
        });
    }

}
