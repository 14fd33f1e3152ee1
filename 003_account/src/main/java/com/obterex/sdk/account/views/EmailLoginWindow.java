/*
 * Shows the email login form, checks the address and password locally, and sends them to
 * ObterexAccount.login as an Email-type parameter map. inflate() runs inside the base constructor
 * call, so the static view holds this instance's layout by the time the fields are looked up. A
 * separate link opens the reset-password window through the WindowManager singleton, and the form
 * reports that the user may close it.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class EmailLoginWindow extends BaseWindow
{
    /**
     * Shortest password accepted before a login request is sent; a shorter one only shows a toast.
     */
    private final static int MIN_PASSWORD_LEN = 6;
    /**
     * The view of the newest instance, inflated on the activity that is current when it is built.
     */
    private static View view;

    /**
     * Inflates the email-login layout with no parent and keeps it in the static field that the
     * constructor reads next.
     */
    private static View inflate() {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_email_login"), null);
    }

    public EmailLoginWindow()
    {
        super(inflate(), WindowId.EmailLogin);

        // Kept final so the click listeners and the toasts they post use this activity.
        final Activity activity = ContextUtils.getCurrentActivity();
        final EditText emailField =  (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
        final EditText passwordField =  (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
        Button loginButton =  (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_login_button"));
        TextView resetPasswordClickable =  (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_reset_password_clickable"));

        // Clearing the transformation method stops the button from rendering its label in all
        // caps.
        loginButton.setTransformationMethod(null);
        // Starts with empty fields and focus on the email field.
        emailField.setText("");
        passwordField.setText("");
        emailField.requestFocus();

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // The address must match the Android email pattern; "user@host" without a dot in
                // the host fails it, shows the invalid-email toast, and the password is not
                // checked.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,ResourceUtils.getString(activity,"fp__account_error_invalid_email"), Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                }
                // Example: a valid address with password "12345" (5 chars) shows the
                // minimum-length toast and sends nothing.
                if (password.length() < MIN_PASSWORD_LEN)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,ResourceUtils.getString(activity,"fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                        }
                    });

                    return ;
                }
                // The keys "email" and "password" are the parameter names handed to login for the
                // Email account type.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("email",email);
                parameters.put("password",password);
                ObterexAccount.getInstance().login(ObterexAccountType.Email, parameters);
            }
        });

        // Opens the reset-password form through the window manager; no entered email is passed
        // along to it.
        resetPasswordClickable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WindowManager.getInstance().showWindow(WindowId.ResetPassword);
            }
        });
    }

    /**
     * Returns true, so this form reports itself as closable by the user.
     */
    @Override
    protected boolean canBeClosedByUser()
    {
        return true;
    }
}
