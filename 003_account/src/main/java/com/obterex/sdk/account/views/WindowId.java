/*
 * Names each account window; WindowManager compares these ids to find windows in its stack.
 */
package com.obterex.sdk.account.views;

public enum WindowId {
    MainLogin,
    EmailLogin,
    Register,
    BindAccount,
    BindAccountWithEmail,
    ResetPassword,
    ChangePassword,
    SwitchAccount,
    UserCenter,
    SwitchToBoundAccount,
    AccountMismatch
}
