package net.briteno.ane.dydsdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.utils.ResourceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.GameServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AIR runtime's part in tests: the app's activity (with a ddCommon.json for the stand-in server,
 * which runs with the config it ships), the extension's context, calls by name and the status events.
 */
final class Air {

    static Host activity;
    static ActivityController<Host> controller;
    static FREContext context;

    /** The AIR app's activity; its assets are the game's. */
    public static class Host extends Activity {
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets != null ? assets : super.getAssets();
        }
    }

    private Air() {
    }

    /** Server, device, the app's activity handed to the runtime, then the extension's context. */
    static void start() throws Exception {
        TestGame.config = Paths.get("../stubs/server/config.json");
        TestGame.server = GameServer.start(0, TestGame.config);
        Host.assets = TestGame.assets(Map.of("ddCommon.json", TestGame.ddCommon(null, false)));
        device();
        controller = Robolectric.buildActivity(Host.class).create().start().resume().visible();
        activity = controller.get();
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(activity);
        context = new DydSdkExtension().createContext(null);
    }

    /**
     * The device and the installed app, as in each test (Robolectric gives each a fresh one): the
     * Android id, Play services, the app's meta-data (a sandbox game) and its launcher activity.
     */
    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        pm.installPackage(gms);
        ApplicationInfo app = pm.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        app.metaData = new Bundle();
        app.metaData.putBoolean("dd_sdk_environment_production", false);
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), Host.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(name);
        pm.addIntentFilterForActivity(name, launcher);
    }

    /**
     * What the app's activity started, asked of the instrumentation it was made with (each test has
     * its own): "getNextStartedActivity", "getNextStartedActivityForResult", "clearNextStartedActivities".
     */
    static <T> T started(String method) {
        Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation), method);
    }

    /** Calls an extension function as ActionScript does: Strings and ints become FREObjects. */
    static void call(String function, Object... args) {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i])
                    : FREObject.newObject((String) args[i]);
        }
        context.getFunctions().get(function).call(context, objects);
    }

    /** The codes of the status events of this level dispatched in this test, oldest first. */
    static List<String> events(String level) {
        List<String> codes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FREContext")) {
            if (item.msg.startsWith(level + " <- ")) {
                codes.add(item.msg.substring(level.length() + 4));
            }
        }
        return codes;
    }

    /** Waits for the n-th (1-based) event of this level; gives its code. */
    static String await(String level, int n) {
        TestGame.waitFor(n + " " + level + " in " + ShadowLog.getLogsForTag("FREContext").size() + " events",
                () -> events(level).size() >= n);
        return events(level).get(n - 1);
    }

    /** The view of this id name in the latest window (popup) shown. */
    static <T extends View> T view(String id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        T v = popup.getContentView().findViewById(ResourceUtils.getId(activity, id));
        assertNotNull(id, v);
        return v;
    }

    /** Whether a line of this tag logged in this test contains the text. */
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * login, then the player taps the guest button; gives "loginComplete"'s code. The first login
     * starts Google billing: this waits for its products, as a player takes a while to pay.
     */
    static String login() {
        int before = events(DydSdkEventStatus.LOGIN_COMPLETE).size();
        call("login");
        TestGame.idle();
        view("dd__account_express_login_button").performClick();
        String answer = await(DydSdkEventStatus.LOGIN_COMPLETE, before + 1);
        if (!billingStarted) {
            TestGame.waitFor("Google products", () -> logged("FUN_ANE", "Initialize success"));
            billingStarted = true;
        }
        return answer;
    }

    private static boolean billingStarted;
}
