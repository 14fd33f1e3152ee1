/*
 * Drives the extension through one app shared by the tests of this class: the first test's setup
 * starts the server and the host activity, runs init and waits for it, and every later test reuses
 * that installed SDK and whatever login an earlier test left. Each test calls functions by name
 * through Air, reads the status events that the FREContext log tag records, and checks the SDK's
 * state, the windows it shows, the activities it starts and what reached the server. Because a
 * session can carry over, tests that need a fresh login log out first, and tests that need a
 * session call loggedIn.
 */
package net.briteno.ane.dydsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adobe.air.AndroidActivityWrapper;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.helpshift.support.activities.ParentActivity;
import com.ixbenor.zip.ObbConstant;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The extension as the AIR runtime drives it: one app, whose SDK init installs once. */
@RunWith(RobolectricTestRunner.class)
public class DydSdkContextTest {

    /**
     * The app key given as init's second argument, both at setup and when init is called again, so
     * the repeated init carries the same key.
     */
    static final String KEY = "3f6e8d55bb1f250d75bbe325348c2110";
    /**
     * The activity the SDK held as current right after the runtime reported STARTED;
     * theHostsStartAndActivityResultsReachTheSdk compares it with the host.
     */
    static Activity startedWith;

    /**
     * Runs before each test, but only the first run finds Air.context null, so the app starts and
     * init runs just once.
     */
    @Before
    public void startApp() throws Exception {
        if (Air.context == null) {
            Air.start();
            // STARTED is reported before init, so the current activity recorded next is the one
            // the runtime's start left.
            AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityStateChanged(AndroidActivityWrapper.ActivityState.STARTED);
            startedWith = ContextUtils.getCurrentActivity();
            Air.call("init", 1001, KEY, "sandbox", "gems_499,vip.sub.999", "google");
            // Init must answer before the app is touched further; later tests never wait for it
            // again.
            Air.await(DydSdkEventStatus.INIT_SUCCESS, 1);
            // The connectivity broadcast and the idle main looper let whatever init queued run
            // now, and clearing the log after it keeps those lines out of the first test's events.
            Air.activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            TestGame.idle();
            ShadowLog.clear();
        }
        // Runs for every test, since each test gets a fresh device: the Android id, Play services,
        // the sandbox meta-data and the launcher are set again.
        Air.device();
        Air.started("clearNextStartedActivities"); // what another test left
    }

    /**
     * Logs in with the guest button only when no user is logged in, so a session left by an
     * earlier test is reused as it is.
     */
    static void loggedIn() {
        if (!ObterexAccount.getInstance().isUserLoggedIn()) {
            Air.login();
        }
    }

    @Test
    public void initOnceInstalledAnswersAtOnce() {
        // A second init on an installed SDK answers within the call itself, with no await, and
        // exactly one success event is logged.
        Air.call("init", 1001, KEY, "sandbox", "gems_499", "google");
        assertEquals(Arrays.asList("初始化SDK成功"), Air.events(DydSdkEventStatus.INIT_SUCCESS));
    }

    @Test
    public void loginAnswersTheSessionAndLogoutOrALeftLoginWindowAreReported() {
        // A session left by another test is ended first, and the log is cleared so the check on
        // logout below sees only the second logout's event.
        if (ObterexAccount.getInstance().isUserLoggedIn()) {
            Air.call("logout");
            ShadowLog.clear();
        }
        String answer = Air.login();
        ObterexSession session = ObterexAccount.getInstance().getSession();
        // loginComplete's code joins "1", the fpid, the session key, "0" and the session as JSON
        // with "|".
        assertEquals("1|" + session.getFpid() + "|" + session.getSessionKey() + "|0|" + session.toJsonString(), answer);
        // After login the payment module's delegate is this context's payDelegate.
        assertSame(((DydSdkContext) Air.context).payDelegate, ObterexPayment.getInstance().getDelegate());

        Air.call("logout");
        assertEquals(Arrays.asList("登出操作"), Air.events(DydSdkEventStatus.LOGOUT_COMPLETE));
        assertFalse(ObterexAccount.getInstance().isUserLoggedIn());

        // A login window the player closes answers "0" as the second loginComplete; tapping the
        // guest button after that still gives a third.
        Air.call("login");
        TestGame.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss(); // the player goes back
        assertEquals("0", Air.await(DydSdkEventStatus.LOGIN_COMPLETE, 2));
        Air.view("dd__account_express_login_button").performClick();
        Air.await(DydSdkEventStatus.LOGIN_COMPLETE, 3);
    }

    /** The row of the payment window's list whose title view shows this title; picks it. */
    static void choose(String titleId, String title) {
        // The list id is looked up once; the wait keeps retrying because the window or its rows
        // may not exist yet.
        int list = ResourceUtils.getId(Air.activity, "fp__payment_thirdparty_list");
        TestGame.waitFor("row " + title, () -> {
            PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView rows = window == null ? null : window.getContentView().findViewById(list);
            // Each row's view is made anew from the adapter (no view to reuse) to read its title,
            // and the matching index is clicked with another freshly made view.
            for (int i = 0; rows != null && i < rows.getAdapter().getCount(); i++) {
                TextView t = rows.getAdapter().getView(i, null, rows).findViewById(ResourceUtils.getId(Air.activity, titleId));
                if (t.getText().toString().equals(title)) {
                    rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                    return true;
                }
            }
            // False keeps TestGame.waitFor polling until a row with this title appears or the wait
            // runs out.
            return false;
        });
    }

    @Test
    public void payGoesToGoogleAlipayOrTheThirdPartyGateways() {
        // Unlike DydSdkStartTest, this class opens no Play Store, and the Google purchase fails
        // with GoogleIabUserCanceled's code in the logged error.
        loggedIn();
        Air.call("pay", "gems_499", "cargo-g", 499, "USD", 0);
        assertEquals("支付失败！", Air.await(DydSdkEventStatus.PAY_FAIL, 1));
        assertTrue(Air.logged("FUN_ANE", "\"errorCode\":" + ObterexError.GoogleIabUserCanceled.getErrCode() + ","));
        // With "alipay" as the currency the request fails, and the logged error carries
        // InvalidPaymentRequestData's code.
        Air.call("pay", "gems_600", "cargo-a", 600, "alipay", 0);
        Air.await(DydSdkEventStatus.PAY_FAIL, 2);
        assertTrue(Air.logged("FUN_ANE", "\"errorCode\":" + ObterexError.InvalidPaymentRequestData.getErrCode() + ","));

        // Product "MYCARD" opens the third-party window: the "Card" gateway is picked, then the
        // "600 Gems" package.
        Air.call("pay", "MYCARD", "cargo-m", 0, "TWD", 0);
        choose("fp__payment_thirdparty_gateway_title", "Card");
        choose("fp__payment_thirdparty_package_title", "600 Gems");
        assertEquals(Intent.ACTION_VIEW, Air.<Intent>started("getNextStartedActivity").getAction()); // the payment page
        // No success is reported while the player is still on the payment page.
        assertTrue(Air.events(DydSdkEventStatus.PAY_SUCCESS).isEmpty());
        Air.controller.pause().resume(); // back from the payment page
        assertEquals("支付成功！", Air.await(DydSdkEventStatus.PAY_SUCCESS, 1));
        // Each of the three pay calls first sent one trace event with the same start code.
        assertEquals(Arrays.asList("支付开始！", "支付开始！", "支付开始！"), Air.events("trace"));
    }

    @Test
    public void traceSendsTheEventAndReportsTextThatIsNotJson() throws Exception {
        // The install source is set first, so it shows up in the properties of events sent after
        // it.
        Air.call("common", "setInstallSource", "adwords");
        Air.call("trace", "level_up", "{\"stage\":7}");
        // The event reaches the server asynchronously; this waits until TestGame.event finds it
        // among the custom events.
        TestGame.waitFor("level_up at the BI intake", () -> TestGame.event(".custom", "level_up") != null);
        JSONObject event = TestGame.event(".custom", "level_up");
        assertEquals(7, event.getJSONObject("properties").getInt("stage"));
        assertEquals("adwords", event.getJSONObject("properties").getString("install_source"));

        Air.call("trace", "level_up", "stage 7");
        // Text that is not a JSON object is reported as a trace event whose code begins with the
        // error text and the JSONException; it is the first trace event, since the JSON call above
        // sent none.
        assertTrue(Air.events("trace").get(0).startsWith("Trace过程错误！org.json.JSONException"));
    }

    @Test
    public void userUpdateLoginUpdatesTheUserAndSendsTheLoginEvent() throws Exception {
        loggedIn();
        // After "login" come the role id, server id, role name, level and VIP level, in the order
        // the next check reads them back.
        Air.call("userUpdate", "login", "role-7", "s1", "Ann", "3", "1");
        UserInfo user = ContextUtils.getCurrentUser();
        assertEquals(Arrays.asList("s1", "role-7", "Ann", "3", "1"), Arrays.asList(user.getGameServerId(),
                user.getGameUserId(), user.getGameUserName(), user.getLevel(), user.getVipLevel()));
        TestGame.waitFor("login at the BI intake", () -> TestGame.event(".custom", "login") != null);
        JSONObject properties = TestGame.event(".custom", "login").getJSONObject("properties");
        // The login event carries the role, the name, the server and the Android id that
        // Air.device set.
        assertEquals("role-7|Ann|s1|9774d56d682e549c", properties.getString("roleid") + "|"
                + properties.getString("rolename") + "|" + properties.getString("serverid") + "|"
                + properties.getString("device id"));
        // A userUpdate that succeeds sends no trace event.
        assertTrue(Air.events("trace").isEmpty());
    }

    /**
     * Takes the next activity the host started, checks it is ParentActivity, and gives its
     * "support_mode" extra, or -1 when the extra is missing.
     */
    static int supportMode() {
        Intent started = Air.<Intent>started("getNextStartedActivity");
        assertEquals(ParentActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra("support_mode", -1);
    }

    @Test
    public void commonCommandsReachTheirModules() {
        loggedIn();
        Air.call("common", "showFAQs", "");
        // showFAQs starts support mode 0, and showConversation starts mode 1.
        assertEquals(0, supportMode());
        Air.call("common", "showConversation", "");
        assertEquals(1, supportMode());
        Air.call("common", "adjustTrackEvent", "lv7tok");
        // Adjust.events keeps the tracked events; the newest must carry the token that was passed.
        assertEquals("lv7tok", Adjust.events.get(Adjust.events.size() - 1).eventToken);

        // "bind" opens the binding window; Air.view fails the test if its email entry is missing.
        Air.call("common", "bind", "");
        TestGame.idle();
        Air.view("fp__account_bind_email_clickable");
        Air.call("common", "showUserCenter", "");
        TestGame.idle();
        // The user center's support button starts the same mode 0 as showFAQs.
        Button support = Air.view("fp__account_support_button");
        support.performClick();
        assertEquals(0, supportMode());
        Air.call("common", "bindSocialInfo", "");
        // bindSocialInfo answers later, so this waits for the FUN_ANE line of its callback.
        TestGame.waitFor("bound platforms", () -> Air.logged("FUN_ANE", "onBindSocialInfo"));

        // The log is cleared so that only what the unknown command does is checked: no status
        // event and no started activity.
        ShadowLog.clear();
        Air.call("common", "noSuchCommand", "");
        TestGame.idle();
        assertTrue(ShadowLog.getLogsForTag("FREContext").isEmpty());
        assertNull(Air.<Intent>started("getNextStartedActivity"));
    }

    /**
     * Writes the main OBB under external storage, named from ObbConstant.OBB_VERSION_CODE and the
     * package: plain text when zip is false, otherwise a zip with one entry, assets/level1.txt,
     * holding the content.
     */
    static File obb(String content, boolean zip) throws Exception {
        String pkg = Air.activity.getPackageName();
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + ObbConstant.OBB_VERSION_CODE + "." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            if (!zip) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                return obb;
            }
            ZipOutputStream entries = new ZipOutputStream(out);
            entries.putNextEntry(new ZipEntry("assets/level1.txt"));
            entries.write(content.getBytes(StandardCharsets.UTF_8));
            // finish completes the zip without closing out; the try block closes it before the
            // file is read.
            entries.finish();
        }
        return obb;
    }

    @Test
    public void obbUnzipUnzipsOnceStorageIsHeldAndRetriesAFailedUnzip() throws Exception {
        String pkg = Air.activity.getPackageName();
        // the app is at version 2, its OBB still at the version it was shipped with
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 2;
        String files = Air.activity.getFilesDir().getAbsolutePath();
        // Local Store sits beside files: "/files" is cut off the files path and "<package>/Local
        // Store" is added, so /data/data/p/files gives /data/data/p/p/Local Store.
        File store = new File(files.substring(0, files.length() - "/files".length()), pkg + "/Local Store");
        // The lock is named after the app's versionCode, set to 2 above, so it is "2.lock", while
        // the OBB file's name uses OBB_VERSION_CODE.
        File lock = new File(store, Air.activity.getPackageManager().getPackageInfo(pkg, 0).versionCode + ".lock");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        // held, but the OBB is broken: reported when done, and no lock is left
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        obb("not a zip", false);
        Air.call("common", "ObbUnzip", "");
        // The ObbUnzip message is sent even though the unzip fails.
        assertEquals("ObbUnzip", Air.await(DydSdkEvent.RECEIVE_MESSAGE, 1));
        assertFalse(lock.exists());

        // not held: the permission screen asks, and after the grant the same unzip runs
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        obb("level one", true);
        Air.call("common", "ObbUnzip", "");
        // Without the storage permissions nothing is unzipped yet; PermissionActivity is started
        // for a result instead.
        Intent ask = Air.<ShadowActivity.IntentForResult>started("getNextStartedActivityForResult").intent;
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        screen.onRequestPermissionsResult(0x99, new String[0], new int[0]); // the request was interrupted
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the screen explains and asks again
        // After the empty result the screen asks again, for write storage only.
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // Still one message, because the unzip waits for the grant.
        assertEquals(1, Air.events(DydSdkEvent.RECEIVE_MESSAGE).size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage); // the player allows
        screen.onRequestPermissionsResult(0x99, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant closes the screen and runs the held unzip: the entry lands under Local Store
        // and the lock for version 2 is made.
        assertTrue(screen.isFinishing());
        assertEquals("ObbUnzip", Air.await(DydSdkEvent.RECEIVE_MESSAGE, 2));
        assertEquals("level one", new String(Files.readAllBytes(new File(store, "assets/level1.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(lock.exists());

        // unzipped once: reported at once
        Air.call("common", "ObbUnzip", "");
        // With the lock already there, the third call reports at once, with no await.
        assertEquals(3, Air.events(DydSdkEvent.RECEIVE_MESSAGE).size());
    }

    @Test
    public void theHostsStartAndActivityResultsReachTheSdk() {
        // The activity the SDK held at the runtime's start is the host itself.
        assertSame(Air.activity, startedWith);
        if (ObterexAccount.getInstance().isUserLoggedIn()) {
            Air.call("logout");
            ShadowLog.clear();
        }
        // the login window's Google button opens the sign-in screen; its result comes back through the host
        Air.call("login");
        TestGame.idle();
        LinearLayout social = Air.view("fp__account_login_large_ly");
        social.findViewWithTag("google").performClick();
        // The sign-in screen is built from the intent the host started, and its result goes back
        // through the runtime wrapper's onActivityResult, as the AIR runtime would hand it on.
        ShadowActivity.IntentForResult signIn = Air.started("getNextStartedActivityForResult");
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).create().get());
        AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult(signIn.requestCode, screen.getResultCode(),
                screen.getResultIntent());
        Air.await(DydSdkEventStatus.LOGIN_COMPLETE, 1);
        assertEquals(ObterexAccountType.Google, ObterexAccount.getInstance().getSession().getAccountType());
    }

    /** The Facebook screen opened by the SDK: the local Facebook user signs in there. */
    static void passFacebookScreen() {
        // Builds FacebookActivity from the intent the SDK started for a result, hands its result
        // straight to ObterexSdk.onActivityResult, then idles the main looper so the SDK can act
        // on it.
        ShadowActivity.IntentForResult started = Air.started("getNextStartedActivityForResult");
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(FacebookActivity.class, started.intent).create().get());
        ObterexSdk.onActivityResult(Air.activity, started.requestCode, screen.getResultCode(), screen.getResultIntent());
        TestGame.idle();
    }

    @Test
    public void facebookLoginIsWelcomedByNameAndAnotherFacebookUserIsAskedAboutEachTime() throws Exception {
        if (ObterexAccount.getInstance().isUserLoggedIn()) {
            Air.call("logout");
        }
        // FacebookActivity.ME is static and shared by later tests, so a copy is kept here for the
        // finally block to restore.
        JSONObject me = new JSONObject(FacebookActivity.ME.toString());
        try {
            // The "$1" in the name has to appear unchanged in the welcome text, which the check
            // below builds with a literal replace of "{}".
            FacebookActivity.ME.put("name", "Ann $1");
            ObterexAccount.getInstance().login(ObterexAccountType.Facebook);
            passFacebookScreen();
            TestGame.waitFor("Facebook login", () -> ObterexAccount.getInstance().isUserLoggedIn());
            // Two seconds of main-looper time pass so the welcome message is shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(ResourceUtils.getString(Air.activity, "fp__account_login_welcome").replace("{}", "Ann $1 (Facebook)"),
                    ((TextView) Air.view("fp__account_login_welcome_msg")).getText().toString());

            // the game asks for its Facebook account again, and another Facebook user signs in
            Bundle facebook = new Bundle();
            facebook.putString("social_type", "Facebook");
            // Facebook is logged out through callApi and the id is changed, so that socialReLogin
            // signs in a different Facebook user.
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, facebook);
            FacebookActivity.ME.put("id", "10000000009");
            ObterexAccount.getInstance().socialReLogin();
            passFacebookScreen();
            Air.view("fp__account_bound_switch_account_button").performClick(); // not this one
            TestGame.idle();
            // One real second between the idles leaves time for work done off the main thread to
            // post back.
            Thread.sleep(1000);
            TestGame.idle();
            Air.view("fp__account_bound_switch_account_button"); // asked again
            assertEquals(1, WindowManager.getInstance().getStackSize()); // in the same window
            assertEquals("{}", TestGame.passport("method", "social_to_fpid", "social_type", "fb", "social_ids", "10000000009")
                    .getJSONObject("data").getJSONObject("social_ids").toString()); // the user it refused never signed in
        } finally {
            // The user's id and name are put back, the window stack is dropped and the app logs
            // out, so later tests start logged out.
            FacebookActivity.ME.put("id", me.getString("id")).put("name", me.getString("name"));
            WindowManager.getInstance().onLogout();
            Air.call("logout");
        }
    }
}
