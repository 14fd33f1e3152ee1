package air.net.briteno.dydgame;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.widget.PopupWindow;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import net.briteno.ane.dydsdk.DydSdkExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the AIR runtime's part for a game that uses the ANE, and no more: on the game's activity
 * under Robolectric (the Android host) it creates the extension and its context, calls the
 * functions as the game's ActionScript would, and prints each status event. It needs the stand-in
 * server on 127.0.0.1:18476 (mvn -q -f stubs/server compile exec:java), which assets/ddCommon.json
 * points at.
 */
@RunWith(RobolectricTestRunner.class)
public class DydSdkExample {

    /** The AIR app's activity. */
    public static class AppEntry extends Activity {
    }

    private FREContext context;
    private int printed;
    private int sinceCall;

    @Test
    public void run() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c"); // the device's
        Activity activity = Robolectric.buildActivity(AppEntry.class).setup().get();
        AndroidActivityWrapper air = AndroidActivityWrapper.GetAndroidActivityWrapper();
        air.setActivity(activity);
        FREExtension extension = new DydSdkExtension();
        extension.initialize();
        context = extension.createContext(null);
        air.onActivityStateChanged(AndroidActivityWrapper.ActivityState.STARTED);

        call("init", 1001, "3f6e8d55bb1f250d75bbe325348c2110", "sandbox", "gems_499,vip.sub.999", "google");
        waitFor("InitSuccess");
        call("login");
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("  (the player taps the guest button)");
        window.getContentView().findViewById(activity.getResources()
                .getIdentifier("dd__account_express_login_button", "id", activity.getPackageName())).performClick();
        waitFor("loginComplete");
        call("userUpdate", "login", "role-1", "s1", "Ann", "1", "0");
        call("trace", "level_up", "{\"stage\":1}");
        call("trace", "level_up", "stage 1");
        call("pay", "gems_499", "cargo-1", 499, "USD", 0);
        waitFor("payFail");
        call("pay", "gems_600", "cargo-2", 600, "alipay", 0);
        waitFor("payFail");
        call("pay", "MYCARD", "cargo-3", 0, "TWD", 0);
        waitFor("the gateway window", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != window);
        System.out.println("  (the gateway window is open)");
        for (String command : new String[]{"setInstallSource", "adjustTrackEvent", "showFAQs", "bindSocialInfo", "ObbUnzip"}) {
            call("common", command, command.equals("adjustTrackEvent") ? "lv1tok" : "example");
        }
        call("logout");
        waitFor("logoutComplete");
        context.dispose();
        extension.dispose();
    }

    /** Calls a function by name as ActionScript does: Strings and ints become FREObjects. */
    private void call(String function, Object... args) {
        FREObject[] objects = new FREObject[args.length];
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            objects[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i]) : FREObject.newObject((String) args[i]);
            text.append(i > 0 ? ", " : "").append(args[i] instanceof String ? "\"" + args[i] + "\"" : args[i]);
        }
        System.out.println(function + "(" + text + ")");
        sinceCall = printed;
        context.getFunctions().get(function).call(context, objects);
        printEvents();
    }

    /** Prints the status events dispatched since the last print, as "  level: code". */
    private void printEvents() {
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FREContext");
        for (; printed < events.size(); printed++) {
            System.out.println("  " + events.get(printed).msg.replaceFirst(" <- ", ": "));
        }
    }

    /** Waits for an event of this level since the last call. */
    private void waitFor(String level) {
        waitFor(level, () -> ShadowLog.getLogsForTag("FREContext").subList(sinceCall, printed).stream()
                .anyMatch(e -> e.msg.startsWith(level + " <- ")));
    }

    /** Runs the main thread, printing events, until the condition holds (20 s at most). */
    private void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        for (printEvents(); !condition.getAsBoolean(); printEvents()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within 20 s: is the stand-in server running on 127.0.0.1:18476?");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
