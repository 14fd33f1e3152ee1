/*
 * Drives the account module both through its popup windows, rendered by Robolectric, and through
 * direct API calls, against the passport of a GameServer that TestGame starts once. Before each
 * test, the device's ANDROID_ID is pinned. A delegate is installed that appends a one-line record
 * of each callback to told. Any session is logged out and the window stack cleared. Helpers find
 * views in the latest popup by resource name, click and then idle the main looper, and wait for
 * toasts. Other helpers wait for records in told and remove them, so assertions read what the game
 * heard, in order. Email accounts use freshly made addresses, so server-side accounts from earlier
 * tests do not get in the way.
 */
package com.obterex.sdk.account;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account module as the SDK creates it from config, against the stand-in passport. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** What the game's delegate was told, in order, e.g. "login 10000001", "loginError 1105". */
    static final List<String> told = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counter for freshEmail; combined with System.nanoTime it keeps each generated address
     * distinct.
     */
    static int emails;

    static ObterexAccount account() {
        return ObterexAccount.getInstance();
    }

    @Before
    public void startGame() throws Exception {
        // A null server means nothing has been started yet; the first test starts it and the rest
        // reuse it.
        if (TestGame.server == null) {
            TestGame.start("server-config.json");
        }
        // the same device in every test (Robolectric gives each test fresh settings)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The delegate is replaced in each test. Each callback appends "name value", for example
        // "login " plus the fpid, which waitTold later matches by prefix.
        account().setDelegate(new ObterexAccount.Delegate() {
            public void onLoginSuccess(ObterexSession s) { told.add("login " + s.getFpid()); }
            public void onLoginError(ObterexError e) { told.add("loginError " + e.getErrCode()); }
            public void onBindAccountSuccess(ObterexSession s) { told.add("bind " + s.getFpid()); }
            public void onBindAccountError(ObterexError e) { told.add("bindError " + e.getErrCode()); }
            public void onResetPasswordPending(String fpid) { told.add("reset " + fpid); }
            public void onResetPasswordError(ObterexError e) { told.add("resetError " + e.getErrCode()); }
            public void onLogout() { told.add("logout"); }
            public void onCloseUserCenter() { told.add("closeUserCenter"); }
            public void onBindOrLoginSuccess(boolean isBind, ObterexSession s) { told.add("bindOrLogin " + isBind); }
            public void onBindOrLoginError(ObterexError e) { told.add("bindOrLoginError " + e.getErrCode()); }
            public void onBindSocialInfo(boolean ok, List<String> ids) { told.add("socialInfo " + ok + " " + ids); }
        });
        // A logout here adds its own "logout" record to told, which is why told is cleared only
        // after it.
        if (account().isUserLoggedIn()) {
            account().logout();
        }
        WindowManager.getInstance().onLogout(); // no window left from another test
        // Cleared last, so the setup's own logout record and any earlier records do not leak into
        // the test's assertions.
        told.clear();
    }

    /** The account window on screen (the latest popup shown). */
    static View window() {
        // Asserting the popup is showing makes a test fail here, at the lookup, when no window is
        // up.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * The resource id is resolved by name at runtime. The generic result is an unchecked cast, so
     * asking for the wrong view type fails with a ClassCastException at the caller.
     */
    static <T extends View> T view(String id) {
        T v = window().findViewById(ResourceUtils.getId(TestGame.activity, id));
        assertNotNull(id, v);
        return v;
    }

    static String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Idling the main looper after the click runs the UI work it posted, such as a window change,
     * before the test continues.
     */
    static void click(String id) {
        view(id).performClick();
        TestGame.idle();
    }

    /**
     * Only sets the text; any field checks run later, when a button is clicked.
     */
    static void type(String id, String text) {
        ((EditText) view(id)).setText(text);
    }

    static String string(String name) {
        return ResourceUtils.getString(TestGame.activity, name);
    }

    /** Waits for the delegate to be told something starting with prefix; takes it, gives the rest. */
    static String waitTold(String prefix) {
        // The one-element array lets the lambda hand the match back. The explicit lock is needed
        // because iterating a synchronizedList is not atomic, and callbacks may add records from
        // another thread.
        String[] found = new String[1];
        TestGame.waitFor(prefix + " in " + told, () -> {
            synchronized (told) {
                for (String t : told) {
                    if (t.startsWith(prefix)) {
                        found[0] = t;
                        // remove returns true for the element just found, which ends the wait and
                        // consumes that record so it cannot match twice.
                        return told.remove(t);
                    }
                }
            }
            return false;
        });
        // Returns what follows the prefix: "login 10000001" with prefix "login " gives "10000001".
        return found[0].substring(prefix.length());
    }

    /** Clicks and waits for the next toast; gives its text. */
    static String clickForToast(String id) {
        // The count is taken before clicking, so a new toast is detected even when its text equals
        // the previous toast's.
        int shown = ShadowToast.shownToastCount();
        click(id);
        TestGame.waitFor("toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static String freshEmail() {
        return "player" + (++emails) + "." + System.nanoTime() + "@example.com";
    }

    /** An email account made through the module, then logged out; gives its fpid. */
    static String emailAccount(String email, String password) {
        // Registering logs the new account in. That login record is consumed, and the account is
        // then logged out with told cleared, so the caller starts logged out with nothing
        // recorded.
        account().register(email, password);
        String fpid = waitTold("login ");
        account().logout();
        told.clear();
        return fpid;
    }

    static Map<String, String> emailParams(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        return params;
    }

    @Test
    public void guestLoginFromTheMainWindowKeepsItsFpidOnThisDevice() {
        // This guest's fpid is what the express button below must log back into, since the device
        // id stays the same.
        account().createNewExpressAccount(); // a guest of its own on this device
        String fpid = waitTold("login ");
        account().logout();
        told.clear();
        // With two social types set, child index 1 of the large login row must carry the google
        // label.
        ObterexSdk.setTypeList(Arrays.asList("facebook", "google")); // as the social module sets it
        account().login();
        TestGame.idle();
        LinearLayout social = view("fp__account_login_large_ly");
        assertEquals(string("dd__account_large_lable_google"), ((Button) social.getChildAt(1)).getText().toString());
        // Resets the type list, so windows in later tests show no social buttons.
        ObterexSdk.setTypeList(new ArrayList<>());

        click("dd__account_express_login_button");
        assertEquals(fpid, waitTold("login "));
        assertTrue(account().isUserLoggedIn());
        assertFalse(account().getSession().getSessionKey().isEmpty());
        // A successful login closes every account window.
        assertEquals(0, WindowManager.getInstance().getStackSize());
        // The welcome message is checked only after two seconds of main-looper time have run, with
        // its {} placeholder replaced by the fpid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(string("fp__account_login_welcome").replace("{}", fpid), text("fp__account_login_welcome_msg"));

        account().logout();
        assertEquals(Arrays.asList("logout"), told);
        assertFalse(account().isUserLoggedIn());
    }

    @Test
    public void emailLoginChecksItsFieldsAndShowsTheServersError() {
        String email = freshEmail();
        String fpid = emailAccount(email, "secret1");
        account().login();
        TestGame.idle();
        click("fp__account_email_login_clickable");

        // Both this malformed address and the five-character password below are rejected by the
        // window itself.
        type("fp__account_email_field", "player.example.com");
        type("fp__account_password_field", "secret1");
        assertEquals(string("fp__account_error_invalid_email"), clickForToast("fp__account_email_login_button"));
        type("fp__account_email_field", email);
        type("fp__account_password_field", "12345");
        assertEquals(string("fp__account_error_min_password_len"), clickForToast("fp__account_email_login_button"));
        int shown = ShadowToast.shownToastCount();
        // A well-formed password that differs from the registered one reaches the server, and the
        // toast shows the resource text for code 1105.
        type("fp__account_password_field", "wrong12");
        assertEquals(string("fp__error_1105"), clickForToast("fp__account_email_login_button"));
        // shown was taken after the first two checks, so exactly one more toast means the earlier
        // rejected clicks produced no late toasts.
        assertEquals(shown + 1, ShadowToast.shownToastCount()); // nothing came back for the bad fields
        // Errors shown inside the window reach no delegate callback.
        assertTrue(told.toString(), told.isEmpty());

        type("fp__account_password_field", "secret1");
        click("fp__account_email_login_button");
        assertEquals(fpid, waitTold("login "));
        assertEquals(ObterexAccountType.Email, account().getSession().getAccountType());
        assertEquals(email, account().getSession().getEmail());

        // with no login window open, the game's delegate gets the server's code
        account().logout();
        // With no window open, the same server error goes to the delegate as "loginError 1105".
        account().login(ObterexAccountType.Email, emailParams(email, "wrong12"));
        assertEquals("1105", waitTold("loginError "));
    }

    @Test
    public void backButtonIsHiddenOnTheFirstWindowAndGoesBackFromTheNext() {
        account().login();
        TestGame.idle();
        // INVISIBLE rather than GONE: the button is hidden but keeps its place in the layout.
        assertEquals(View.INVISIBLE, view("com_obterex_sdk_account_back_button").getVisibility());
        click("fp__account_email_login_clickable");
        view("fp__account_email_login_button");
        assertEquals(View.VISIBLE, view("com_obterex_sdk_account_back_button").getVisibility());
        click("com_obterex_sdk_account_back_button");
        // Going back returns to the first window, leaving one window on the stack.
        view("dd__account_express_login_button");
        assertEquals(1, WindowManager.getInstance().getStackSize());
    }

    @Test
    public void registerWindowChecksTheConfirmationAndSignsUp() {
        String email = freshEmail();
        account().login();
        TestGame.idle();
        click("fp__account_register_clickable");
        type("fp__account_email_field", email);
        type("fp__account_password_field", "secret1");
        // A confirmation that differs from the password is rejected locally before any sign-up.
        type("fp__account_confirm_password_field", "secret2");
        assertEquals(string("fp__account_error_password_not_match"), clickForToast("fp__account_register_button"));
        type("fp__account_confirm_password_field", "secret1");
        click("fp__account_register_button");
        waitTold("login ");
        assertEquals(ObterexAccountType.Email, account().getSession().getAccountType());
        assertEquals(email, account().getSession().getEmail());

        account().logout();
        account().login();
        TestGame.idle();
        click("fp__account_register_clickable");
        type("fp__account_email_field", email);
        type("fp__account_password_field", "secret1");
        type("fp__account_confirm_password_field", "secret1");
        // Registering an existing email again shows code 1107's text and leaves nobody logged in.
        assertEquals(string("fp__error_1107"), clickForToast("fp__account_register_button"));
        assertFalse(account().isUserLoggedIn());
    }

    @Test
    public void savedSessionIsCheckedAndAForgottenOneFallsBackToTheLoginWindow() throws Exception {
        account().createNewExpressAccount();
        String fpid = waitTold("login ");
        told.clear();

        // force binding is on, but its 86400 s since the first login have not passed
        account().login();
        // A saved session logs in with no window at all, as the empty stack shows.
        assertEquals(fpid, waitTold("login "));
        assertEquals(0, WindowManager.getInstance().getStackSize());

        // the server restarts and forgets its sessions
        GameServer old = TestGame.server;
        // A restart on the same port with the same config keeps the client's address valid but
        // drops the saved session. login then falls back to the login window and tells the
        // delegate nothing.
        old.stop();
        TestGame.server = GameServer.start(old.port(), TestGame.config);
        told.clear();
        account().login();
        TestGame.waitFor("login window", () -> WindowManager.getInstance().getStackSize() == 1);
        view("dd__account_express_login_button");
        assertFalse(account().isUserLoggedIn());
        assertTrue(told.toString(), told.isEmpty());

        WindowManager.getInstance().showAccountMismatch();
        WindowManager.getInstance().showAccountMismatch();
        assertEquals(2, WindowManager.getInstance().getStackSize());

        // what check_session leaves for a social session whose platform login has lapsed
        account().getSession().setSnsPlatform("Facebook");
        account().getSession().setSnsName("Ann");
        WindowManager.getInstance().showSwitchToBoundAccount();
        // The alert text is built from the session's social platform and name set just above.
        assertTrue(text("fp__account_bound_switch_alert").contains("Facebook account Ann"));
        // Playing anyway logs into the device's express account, keeping the same fpid.
        click("fp__account_bound_quick_play_anyway_button");
        assertEquals(fpid, waitTold("login "));
        assertTrue(account().isUserLoggedIn());
        assertEquals(ObterexAccountType.Express, account().getSession().getAccountType());
    }

    @Test
    public void bindWindowBindsAnEmailButNotOneOfAnotherAccount() {
        String other = freshEmail();
        // This email already belongs to its own account, so binding it to the guest below is
        // refused with AccountBoundToOther, and the session keeps the guest's fpid.
        emailAccount(other, "secret1");
        account().createNewExpressAccount();
        String fpid = waitTold("login ");

        account().bind();
        TestGame.idle();
        // The resource is a format string; the fpid is substituted into it.
        assertEquals(String.format(string("fp__account_usercenter_your_fpid"), fpid), text("fp__account_fpid"));
        click("fp__account_bind_email_clickable");
        type("fp__account_email_field", other);
        type("fp__account_password_field", "secret1");
        type("fp__account_confirm_password_field", "secret1");
        click("fp__account_bind_with_email_button");
        assertEquals(String.valueOf(ObterexError.AccountBoundToOther.getErrCode()), waitTold("bindError "));
        assertEquals(fpid, account().getSession().getFpid());

        String email = freshEmail();
        // Only the email is retyped; the password fields keep the text typed before the refused
        // attempt.
        type("fp__account_email_field", email);
        click("fp__account_bind_with_email_button");
        assertEquals(fpid, waitTold("bind "));
        // A successful bind closes the windows and turns the session into an Email account with
        // the new address.
        assertEquals(0, WindowManager.getInstance().getStackSize());
        assertEquals(ObterexAccountType.Email, account().getSession().getAccountType());
        assertEquals(email, account().getSession().getEmail());

        // The bound list is updated asynchronously after the bind, so it is polled.
        TestGame.waitFor("bound list", () -> ObterexSdk.getSocialBindList().contains("email"));
        // With the bound list null, the bind window hides the email option. The empty list set
        // afterwards puts the default back for later tests.
        ObterexSdk.setSocialBindList(null); // no bound list known
        account().bind();
        TestGame.idle();
        assertEquals(View.GONE, view("fp__account_bind_email_clickable").getVisibility());
        ObterexSdk.setSocialBindList(new ArrayList<>());
    }

    @Test
    public void resetAndChangePasswordWindows() {
        String email = freshEmail();
        String fpid = emailAccount(email, "secret1");
        account().resetPassword(email); // with no window open, the game's delegate hears of it
        assertEquals(fpid, waitTold("reset "));
        told.clear();
        account().login();
        TestGame.idle();
        click("fp__account_email_login_clickable");
        click("fp__account_reset_password_clickable");
        // An address without "@" is rejected locally. The fresh, unregistered address that follows
        // gets the server's code 1110.
        type("fp__account_reset_email_field", "player");
        assertEquals(string("fp__account_error_invalid_email"), clickForToast("fp__account_reset_button"));
        type("fp__account_reset_email_field", freshEmail());
        assertEquals(string("fp__error_1110"), clickForToast("fp__account_reset_button"));
        type("fp__account_reset_email_field", email);
        click("fp__account_reset_button");
        // The dialog's confirm button is looked up by resource name. The dialog only appears once
        // the server has answered, hence the wait.
        int enter = ResourceUtils.getId(TestGame.activity, "enter");
        TestGame.waitFor("reset dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(enter) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(enter).performClick();
        assertFalse(dialog.isShowing());
        // A reset started from the window tells the delegate nothing.
        assertTrue(told.toString(), told.isEmpty());
        WindowManager.getInstance().onLogout();

        account().login(ObterexAccountType.Email, emailParams(email, "secret1"));
        waitTold("login ");
        account().showUserCenter();
        TestGame.idle();
        click("fp__account_change_password_button");
        // The old-password field masks its input.
        assertTrue(((EditText) view("fp__account_old_password_field")).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        type("fp__account_old_password_field", "secret1");
        // Each step fixes one problem. "abc" is too short; the two new passwords then differ; the
        // old one is then wrong, giving code 1105; the last attempt is accepted.
        type("fp__account_new_password_field", "abc");
        type("fp__account_re_enter_new_password_field", "abc");
        assertEquals(string("fp__account_error_min_password_len"), clickForToast("fp__account_change_password_button"));
        type("fp__account_new_password_field", "secret2");
        type("fp__account_re_enter_new_password_field", "secret3");
        assertEquals(string("fp__account_error_password_not_match"), clickForToast("fp__account_change_password_button"));
        type("fp__account_old_password_field", "wrong11");
        type("fp__account_re_enter_new_password_field", "secret2");
        assertEquals(string("fp__error_1105"), clickForToast("fp__account_change_password_button"));
        type("fp__account_old_password_field", "secret1");
        assertEquals(string("fp__account_change_password_changed"), clickForToast("fp__account_change_password_button"));

        account().logout();
        // The new password logs into the same fpid, which shows the change took effect on the
        // server.
        account().login(ObterexAccountType.Email, emailParams(email, "secret2"));
        assertEquals(fpid, waitTold("login "));
    }

    @Test
    public void userCenterButtonsSwitchAccountBindAndLogout() {
        // The guest is created first. Switching account later lands on the login window, whose
        // express button returns to this guest.
        account().createNewExpressAccount();
        String guest = waitTold("login ");
        account().logout();
        String email = freshEmail();
        account().register(email, "secret1");
        String fpid = waitTold("login ");
        told.clear();

        account().showUserCenter();
        TestGame.idle();
        assertEquals(String.format(string("fp__account_usercenter_your_fpid"), fpid), text("fp__account_fpid"));
        // An email account shows its address in parentheses as the bound info.
        assertEquals("(" + email + ")", text("fp__account_bound_info"));
        for (String id : Arrays.asList("fp__account_bind_account_button", "fp__account_switch_account_button",
                "fp__account_change_password_button", "fp__account_logout_clickable")) {
            assertEquals(id, View.VISIBLE, view(id).getVisibility());
        }
        // With the config used here, the support and fan page buttons are hidden.
        assertEquals(View.GONE, view("fp__account_support_button").getVisibility());
        assertEquals(View.GONE, view("fp__account_fanpage_button").getVisibility());
        // Switching shows a confirmation, and cancelling returns to the user center. The second
        // pair of clicks confirms the switch, which records only closeUserCenter, with no logout
        // record, and ends the session.
        click("fp__account_switch_account_button");
        click("fp__account_cancel_button");
        view("fp__account_bound_info");
        click("fp__account_switch_account_button");
        click("fp__account_switch_account_button");
        assertEquals(Arrays.asList("closeUserCenter"), told);
        assertFalse(account().isUserLoggedIn());

        click("dd__account_express_login_button");
        assertEquals(guest, waitTold("login "));
        // The guest has no bound platforms, so the list is polled until it is empty.
        TestGame.waitFor("bound list", () -> ObterexSdk.getSocialBindList().isEmpty());
        told.clear();
        account().showUserCenter();
        TestGame.idle();
        // A guest shows as "(Guest)" and gets no change-password button.
        assertEquals("(Guest)", text("fp__account_bound_info"));
        assertEquals(View.GONE, view("fp__account_change_password_button").getVisibility());
        click("fp__account_bind_account_button");
        // In the bind window opened for a guest, switch account is hidden and the email option is
        // shown.
        assertEquals(View.GONE, view("fp__account_switch_account_button").getVisibility());
        assertEquals(View.VISIBLE, view("fp__account_bind_email_clickable").getVisibility());
        click("fp__account_bind_email_clickable");
        String bound = freshEmail();
        type("fp__account_email_field", bound);
        type("fp__account_password_field", "secret1");
        type("fp__account_confirm_password_field", "secret1");
        int shown = ShadowToast.shownToastCount();
        click("fp__account_bind_with_email_button");
        TestGame.waitFor("bind toast", () -> ShadowToast.shownToastCount() > shown);
        assertEquals(string("fp__account_bind_success"), ShadowToast.getTextOfLatestToast());
        assertEquals("(" + bound + ")", text("fp__account_bound_info"));
        assertTrue(told.toString(), told.isEmpty()); // the game hears of it when the user center closes
        click("fp__account_close_button");
        // The bind is reported only when the user center closes, and before closeUserCenter.
        assertEquals(Arrays.asList("bind " + guest, "closeUserCenter"), told);

        told.clear();
        account().showUserCenter();
        TestGame.idle();
        click("fp__account_logout_clickable");
        // Logout from the user center reports closeUserCenter, then logout, and closes every
        // window.
        assertEquals(Arrays.asList("closeUserCenter", "logout"), told);
        assertFalse(account().isUserLoggedIn());
        assertEquals(0, WindowManager.getInstance().getStackSize());
    }

    @Test
    public void bindSocialInfoListsTheBoundPlatformsAndLogoutEndsTheSession() throws Exception {
        account().createNewExpressAccount();
        String fpid = waitTold("login ");
        account().bind(ObterexAccountType.Email, emailParams(freshEmail(), "secret1"));
        waitTold("bind ");
        TestGame.waitFor("bound list", () -> ObterexSdk.getSocialBindList().contains("email"));
        // Binds a social id to this fpid straight through the passport, bypassing the module; a
        // status of 1 is expected.
        assertEquals(1, TestGame.passport("method", "login_with_sns", "fpid", fpid, "platform_id", "fb:7001",
                "access_token", "token").getInt("status"));

        account().bindSocialInfo(true);
        // The refreshed list puts the social id before the email. The SDK's bound list is updated
        // to the same order.
        assertEquals("true [fb, email]", waitTold("socialInfo "));
        assertEquals(Arrays.asList("fb", "email"), ObterexSdk.getSocialBindList());

        account().logout();
        assertEquals("logout", told.get(told.size() - 1));
        assertFalse(account().isUserLoggedIn());
        told.clear();
        account().getSession().logout(); // the session's own logout, with nobody logged in
        // The session's own logout still tells the delegate, even with nobody logged in.
        assertEquals(Arrays.asList("logout"), told);
        account().showUserCenter();
        // The user center does not open when nobody is logged in.
        assertEquals(0, WindowManager.getInstance().getStackSize());
    }

    @Test
    public void windowsAreInflatedAgainForARecreatedActivity() throws Exception {
        account().login();
        TestGame.idle();
        View before = window();
        WindowManager.getInstance().onLogout();
        TestGame.controller.pause().stop().destroy(); // the game's activity is recreated, e.g. on rotation
        // Relaunches with the same assets, so the module has to inflate its windows against the
        // new activity.
        TestGame.launch(TestGame.activity.getAssets());
        account().login();
        TestGame.idle();
        assertNotSame(before, window()); // not the view of the destroyed activity
    }

    @Test
    public void switchToBoundAccountWindowNamesTheSessionsSocialAccount() {
        account().createNewExpressAccount();
        waitTold("login ");
        account().getSession().setSnsPlatform("Facebook");
        // A name containing "$1" checks that the name appears literally in the alert; it would be
        // read as a group reference if it were passed through a regex replacement.
        for (String name : Arrays.asList("Ann $1", "Bob")) {
            account().getSession().setSnsName(name);
            WindowManager.getInstance().showSwitchToBoundAccount();
            TestGame.idle();
            assertEquals("This game is bound to your Facebook account " + name + ". Play with Facebook again?",
                    text("fp__account_bound_switch_alert"));
            WindowManager.getInstance().onLogout();
        }
    }
}
