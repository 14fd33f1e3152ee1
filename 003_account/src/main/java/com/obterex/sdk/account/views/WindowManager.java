/*
 * Keeps the account windows in a stack so that only the top one shows. Opening a window hides the
 * current top and pushes and displays the new one; popping dismisses the top and redisplays the
 * one below. The single shared instance also reacts to login, bind, password and logout results
 * and to activity pause and resume, by hiding, clearing or reshowing windows and showing toasts.
 * The mIsLogin flag, set by callers, keeps the main login window hidden on resume while a login
 * runs and lets a login error reshow it.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.Stack;

public class WindowManager {
    private final static String LOG_TAG = WindowManager.class.getSimpleName();
    /**
     * Created eagerly, so every caller shares this one stack and flag.
     */
    private static final WindowManager instance = new WindowManager();
    /**
     * The top entry is the window on screen; lower entries are hidden but kept so popping can show
     * them again.
     */
    private Stack<BaseWindow> windowStack;

    public static WindowManager getInstance() {
        return instance;
    }

    private WindowManager() {
        windowStack = new Stack<>();
    }

    /**
     * Set through setIsLogin. It is cleared on login success, and on a login error when that error
     * reshows the main login window.
     */
    private boolean mIsLogin = false;

    public void setIsLogin(boolean isLogin){
        mIsLogin = isLogin;
    }

    public boolean isUserCenterInStack() {
        return isWindowInStack(WindowId.UserCenter);
    }

    public boolean isMainLoginInStack() {
        // EmailLogin counts as a main login window here.
        return isWindowInStack(WindowId.MainLogin) || isWindowInStack(WindowId.EmailLogin);
    }

    public boolean isResetPasswordInStack() {
        return isWindowInStack(WindowId.ResetPassword);
    }

    public boolean isChangePasswordInStack() {
        return isWindowInStack(WindowId.ChangePassword);
    }

    public boolean isBindAccountWithEmailInStack() {
        return isWindowInStack(WindowId.BindAccountWithEmail);
    }

    /**
     * Scans the whole stack, not just the top, and returns true if any window has the id.
     */
    private boolean isWindowInStack(WindowId windowId) {
        for (BaseWindow window : windowStack) {
            if (window.id.equals(windowId)) {
                return true;
            }
        }
        return false;
    }

    public void showLogin() {
        showWindow(WindowId.MainLogin);
    }

    public void showBind() {
        showWindow(WindowId.BindAccount);
    }

    public void showUserCenter() {
        showWindow(WindowId.UserCenter);
    }

    public void showSwitchAccount() {
        showWindow(WindowId.SwitchAccount);
    }

    public void showChangePassword() {
        showWindow(WindowId.ChangePassword);
    }

    public void showSwitchToBoundAccount() {
        showWindow(WindowId.SwitchToBoundAccount);
    }

    public void showAccountMismatch() {
        showWindow(WindowId.AccountMismatch);
    }

    public void showEmailAccount() {
        showWindow(WindowId.EmailLogin);
    }

    protected void showWindow(WindowId id) {
        // A new window is skipped only when the top already has this id, so repeated taps add no
        // duplicate. A matching id lower down still gets a fresh window: UserCenter,
        // SwitchAccount, then UserCenter again leaves three entries.
        if (windowStack.isEmpty() || !windowStack.peek().id.equals(id)) {
            pushWindow(BaseWindow.createWindowById(id));
        }
    }

    protected void pushWindow(BaseWindow window) {
        // Hiding the current top first leaves only the new window on screen.
        if (!windowStack.isEmpty()) {
            windowStack.peek().hide();
        }
        windowStack.add(window);
        displayWindow(window);
    }

    protected void popWindow() {
        if (windowStack.isEmpty()) {
            return ;
        }
        // The popped window is dismissed, since it leaves the stack, and the new top is displayed
        // again.
        windowStack.peek().dismiss();
        windowStack.pop();
        if (!windowStack.isEmpty()) {
            displayWindow(windowStack.peek());
        }
    }

    /**
     * Hides every window, then empties the stack, so none can be redisplayed afterwards.
     */
    protected void clearWindows() {
        for (BaseWindow window : windowStack) {
            window.hide();
        }
        windowStack.clear();
    }

    public int getStackSize()
    {
        return windowStack.size();
    }

    /**
     * Centres the popup on the current activity's content view, so a current activity must exist.
     */
    private void displayWindow(BaseWindow window) {
        Activity activity = ContextUtils.getCurrentActivity();
        View topView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        window.showAtLocation(topView, Gravity.CENTER , 0 , 0);
    }

    public void onLoginSuccess() {
        mIsLogin = false;
        clearWindows();
    }

    /**
     * Reshows the main login window only when it is on top and a login was flagged, then clears
     * the flag. The error is logged and shown as a toast in every case.
     */
    public void onLoginError(ObterexError error)
    {
        if (!windowStack.isEmpty()) {
            BaseWindow window = windowStack.peek();
            if(window.id.equals(WindowId.MainLogin) && mIsLogin){
                Activity activity = ContextUtils.getCurrentActivity();
                View topView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                window.showAtLocation(topView, Gravity.CENTER , 0 , 0);
                mIsLogin = false;
            }
        }
        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG,"onLoginError error \uff1a " + error.toJsonString());
        Toast.makeText(ContextUtils.getCurrentActivity(), ObterexError.getLocalizedErrorMsg(error.getErrCode()), Toast.LENGTH_LONG).show();
    }


    /**
     * Each check looks through the whole stack but calls back() on whatever window is on top at
     * that moment. With both windows in the stack, back() runs twice.
     */
    public void onBindAccountSuccess() {
        if (isBindAccountWithEmailInStack()) {
            windowStack.peek().back();
        }

        if (isUserCenterInStack()) {
            windowStack.peek().back();
        }
        Activity activity = ContextUtils.getCurrentActivity();
        String bindSuccessText = ResourceUtils.getString(activity, "fp__account_bind_success");
        Toast.makeText(ContextUtils.getCurrentActivity(), bindSuccessText, Toast.LENGTH_LONG).show();
    }

    public void onBindAccountError(ObterexError error) {
        if (isBindAccountWithEmailInStack() && !windowStack.empty()) {
            windowStack.peek().back();
        }
        if (isUserCenterInStack() && !windowStack.empty()) {
            windowStack.peek().back();
        }
        LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, LOG_TAG,"onBindAccountError error \uff1a " + error.toJsonString());
        Toast.makeText(ContextUtils.getCurrentActivity(), ObterexError.getLocalizedErrorMsg(error.getErrCode()), Toast.LENGTH_LONG).show();
    }

    /**
     * Password results are passed on to static handlers on the matching window classes.
     */
    public void onChangePasswordPending(String fpid) {
        ChangePasswordWindow.onChangePasswordPending(fpid);
    }

    public void onChangePasswordError(ObterexError error) {
        ChangePasswordWindow.onChangePasswordError(error);
    }

    public void onResetPasswordPending(String fpid) {
        ResetPasswordWindow.onResetPasswordPending(fpid);
    }

    public void onResetPasswordError(ObterexError error)
    {
        ResetPasswordWindow.onResetPasswordError(error);
    }

    public void onLogout() {
        clearWindows();
    }

    public void onPause() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onPause()");
        // Only the top window is hidden, and the stack is kept so onResume can show it again.
        if (windowStack.size() != 0) {
            windowStack.peek().hide();
        }
    }

    public void onResume() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onResume()");
        Activity activity = ContextUtils.getCurrentActivity();
        final View topView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (windowStack.size() != 0) {
            // Content view not laid out yet: retry later
            if (!topView.isShown()) {
                // The Handler posts to the calling thread's looper, and the retry repeats every
                // 1.5 s until the content view is shown.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        WindowManager.this.onResume();
                    }
                }, 1500);
            } else {
                BaseWindow window = windowStack.peek();
                // The main login window stays hidden while a login is in progress; onLoginError
                // reshows it if the login fails.
                if (window.id.equals(WindowId.MainLogin) && mIsLogin) {
                    return;
                }
                window.showAtLocation(topView, Gravity.CENTER , 0 , 0);
            }
        }
    }
}
