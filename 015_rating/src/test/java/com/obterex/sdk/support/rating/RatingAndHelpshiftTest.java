/*
 * Drives the rating dialog through each of its three buttons, then the Helpshift module's two
 * screens, then recreates the game activity. Each round checks three results at the same index:
 * the listener's message, the response of the Helpshift analytics event, and the next activity
 * started. A store activity is registered first so that the rate link can resolve. Support is
 * enabled only after a user login.
 */
package com.obterex.sdk.support.rating;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.helpshift.support.activities.ParentActivity;
import com.helpshift.util.HelpshiftContext;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.helpshift.ObterexHelpshift;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingAndHelpshiftTest {

    private static final String APP = "com.obterex.sdk.support.rating";

    @Test
    public void rateDialogAndHelpshiftScreens() throws Exception {
        TestGame.start("server-config.json");
        // a store app on the device opens the game's page
        ComponentName store = new ComponentName("com.android.vending", "Store");
        // An activity that takes https VIEW intents gives the rate button's store link a matching
        // handler on the device.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, view);

        // support waits for the user
        assertFalse(ObterexSdk.isModuleEnabled("support"));
        // Support stays disabled until a user logs in; logging in "fp-1" turns it on.
        ObterexSdk.logUserLogin("fp-1");
        assertTrue(ObterexSdk.isModuleEnabled("support"));

        // The listener appends every message, so actions.get(i) is the answer of round i.
        final List<String> actions = new ArrayList<>();
        ObterexRatingHelper.getInstance().registerRateListener(new ObterexRatingHelper.OnAlertToRateListener() {
            public void onRateAction(String message) {
                actions.add(message);
            }

            public void onFeedbackAction(String message) {
                actions.add(message);
            }

            public void onCloseUIAction(String message) {
                actions.add(message);
            }
        });

        // The four arrays are read together by index. For example, round 1 clicks the neutral
        // button labelled Feedback. It expects "go to feedback" from the listener, "feedback" as
        // the analytics response, and a ParentActivity started with support_mode 1.
        String[] expected = {"go to rate", "go to feedback", "close rate"};
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        String[] labels = {"Rate", "Feedback", "Close"};
        String[] responses = {"reviewed", "feedback", "later"};
        for (int i = 0; i < 3; i++) {
            // A new dialog is shown each round, and getLatestDialog returns the newest one.
            ObterexRatingHelper.getInstance().showRateAlert(APP);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Rate this game", shadowOf(dialog).getTitle().toString());
            assertEquals("Enjoying the game? Please rate it.", shadowOf(dialog).getMessage().toString());
            // Every dialog shows all three labels, whichever button this round clicks.
            for (int j = 0; j < 3; j++) {
                assertEquals(labels[j], dialog.getButton(buttons[j]).getText().toString());
            }
            dialog.getButton(buttons[i]).performClick();
            // Lets posted work run before the listener, the analytics events and the started
            // activity are checked.
            TestGame.idle();
            assertEquals(expected[i], actions.get(i));
            // Each click adds one analytics event, so event i belongs to round i.
            assertEquals(responses[i], HelpshiftContext.getCoreApi().getAnalyticsEventDM().events.get(i).second.get("response"));
            Intent started = shadowOf(TestGame.activity).getNextStartedActivity();
            // Rate opens the store page for APP, Feedback opens a Helpshift conversation, and
            // Close starts nothing, so started is null.
            if (i == 0) {
                assertEquals("https://play.google.com/store/apps/details?id=" + APP, started.getDataString());
            } else if (i == 1) {
                assertEquals(ParentActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(1, started.getIntExtra("support_mode", -1));
            } else {
                assertEquals(null, started);
            }
        }
        // Exactly one listener call was made per click.
        assertEquals(3, actions.size());

        // the helpshift module, as the ANE's "common" function calls it
        assertTrue(ObterexSdk.isModuleEnabled("helpshift"));
        // FAQs use support_mode 0 and a conversation uses 1, the same values the feedback button
        // used above.
        ObterexHelpshift.getInstance().showFAQs();
        Intent faqs = shadowOf(TestGame.activity).getNextStartedActivity();
        assertEquals(ParentActivity.class.getName(), faqs.getComponent().getClassName());
        assertEquals(0, faqs.getIntExtra("support_mode", -1));
        ObterexHelpshift.getInstance().showConversation();
        assertEquals(1, shadowOf(TestGame.activity).getNextStartedActivity().getIntExtra("support_mode", -1));

        // the game's activity is made anew (a rotation): the next rate alert shows on the new one
        TestGame.controller.recreate();
        // The recreated activity is handed to the SDK, so the next dialog is built on it and not
        // on the destroyed one.
        ObterexSdk.onCreate(TestGame.controller.get(), null);
        ObterexRatingHelper.getInstance().showRateAlert(APP);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's context wraps the activity it was built on, and getBaseContext unwraps it
        // for the comparison.
        assertSame(TestGame.controller.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
    }
}
