/*
 * Base popup for the account screens, working with WindowManager's window stack. A popup really
 * closes only when an operation flag was set first: back() sets Back before popping the stack, and
 * hide() sets Hide. A plain dismiss with no flag, such as the user closing the window, is turned
 * into back(). back() does nothing when only one window is on the stack and the subclass does not
 * allow closing, so that bottom window stays open. Each show calls reload() so subclasses refresh
 * their content.
 */
package com.obterex.sdk.account.views;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public abstract class BaseWindow extends PopupWindow {

    /**
     * Records which programmatic action caused the coming dismiss; None means the user triggered
     * it.
     */
    private enum Operation {
        None,
        Back,
        Hide,
    }

    protected WindowId id;
    private View view;
    private Operation operation;

    /**
     * Instantiates a new Base window.
     *
     * @param view the content view
     * @param id   the Window ID
     */
    public BaseWindow(View view, WindowId id) {
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.view = view;
        this.id = id;
        operation = Operation.None;

        setBackgroundDrawable(null);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(false);
        // Touches inside the content's hit rect return false and are handled normally; all others
        // return true and are consumed, so a tap outside the content does nothing.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect rect = new Rect();
                BaseWindow.this.view.getHitRect(rect);
                if (rect.contains((int) event.getX(), (int) event.getY())) {
                    return false;
                }
                return true;
            }
        });

        final ImageButton backBtn = (ImageButton) view.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(),
                "com_obterex_sdk_account_back_button"));
        if (backBtn != null) {
            // The stack size is read once, at construction. A window built while the stack is
            // empty has nothing to go back to, so its back button is hidden but still takes up its
            // space.
            if (WindowManager.getInstance().getStackSize() < 1) {
                backBtn.setVisibility(View.INVISIBLE);
            } else {
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back();
                    }
                });
            }
        }
    }

    /**
     * reload data
     */
    public void reload() {
    }

    /**
     * Create a Window by Window ID
     *
     * @param id  the Window ID
     */
    public static BaseWindow createWindowById(WindowId id) {
        // Ids not listed here yield null, so callers must handle a null window.
        switch (id) {
            case MainLogin:
                return new MainLoginWindow();
            case EmailLogin:
                return new EmailLoginWindow();
            case Register:
                return new RegisterWindow();
            case BindAccount:
                return new BindAccountWindow();
            case BindAccountWithEmail:
                return new BindAccountWithEmailWindow();
            case ResetPassword:
                return new ResetPasswordWindow();
            case ChangePassword:
                return new ChangePasswordWindow();
            case SwitchAccount:
                return new SwitchAccountWindow();
            case UserCenter:
                return new UserCenterWindow();
            case SwitchToBoundAccount:
                return new SwitchToBoundAccountWindow();
            case AccountMismatch:
                return new AccountMismatchWindow();
            default:
                return null;
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Runs after the window is shown, so subclasses refresh their content on every show and
        // not only when built.
        reload();
    }

    @Override
    public void dismiss() {
        // If any operation triggers the dismiss, then do the operation.
        // Otherwise, user closes the window, then will go back if that can be.
        if (!operation.equals(Operation.None)) {
            // The flag is reset after closing, so the next dismiss of this instance counts as a
            // user action again.
            super.dismiss();
            setOperation(Operation.None);
        } else {
            back();
        }
    }

    protected void back() {
        // With a single window on the stack this pops only if the subclass allows it; otherwise
        // the request is ignored and the window stays.
        if (WindowManager.getInstance().getStackSize() > 1 || canBeClosedByUser()) {
            // Set before popping so that, if the pop dismisses this window, dismiss() takes the
            // closing branch instead of calling back() again.
            setOperation(Operation.Back);
            WindowManager.getInstance().popWindow();
        }
    }

    protected void hide() {
        setOperation(Operation.Hide);
        dismiss();
    }

    /**
     * Default false: the last window on the stack cannot be closed by the user.
     */
    protected boolean canBeClosedByUser() {
        return false;
    }

    private synchronized void setOperation(Operation operation) {
        this.operation = operation;
    }
}
