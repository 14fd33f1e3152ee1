/*
 * Checks the marketing module's Adjust integration from SDK start through event tracking. A
 * channel set in the app's manifest metadata becomes Adjust's default tracker, and the token and
 * environment come from the server config that TestGame.start loads. SDK logging calls are then
 * checked against Adjust.events, covering stored attribution and a click label held until a user
 * logs in. The first-launch event is sent once with its callback parameters, followed by the
 * new-user event and the traceData masks that do and do not produce Adjust events.
 */
package com.obterex.sdk.marketing.adjust;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    /**
     * Matches tokens exactly over every event recorded so far in the test, so earlier events count
     * too.
     */
    private static int count(String token) {
        int n = 0;
        for (AdjustEvent e : Adjust.events) {
            n += e.eventToken.equals(token) ? 1 : 0;
        }
        return n;
    }

    /**
     * Assumes at least one event was recorded; an empty list makes get throw.
     */
    private static AdjustEvent last() {
        return Adjust.events.get(Adjust.events.size() - 1);
    }

    @Test
    public void adjustFromConfigTracksAndAttributes() throws Exception {
        // the game's APK is built for the channel "standin_tracker"
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Bundle metaData = new Bundle();
        metaData.putString("channel", "standin_tracker");
        // The metadata is set before TestGame.start, so it is already present when the Adjust
        // config is built and defaultTracker can be asserted right after.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData = metaData;
        final List<String> messages = new ArrayList<>();
        // Each marketing message is recorded as "source message uid".
        ObterexSdk.registerMarketingListener((source, message, uid) -> messages.add(source + " " + message + " " + uid));

        TestGame.start("server-config.json");
        assertEquals("standin7app", Adjust.config.appToken);
        assertEquals("sandbox", Adjust.config.environment);
        assertEquals("standin_tracker", Adjust.config.defaultTracker);

        // the attribution is stored; a click label waits for the user, then reaches the listener
        TestGame.idle();
        assertNotNull(Adjust.getAdid());
        // The Adjust id is also stored locally under FP_MARKETING_ADJUST_ID.
        assertEquals(Adjust.getAdid(), LocalStorageUtils.retrieve(TestGame.activity, "FP_MARKETING_ADJUST_ID", null));
        assertEquals("standin_tracker", ObterexAdjustHelper.getInstance().getCampaign());
        AdjustAttribution click = new AdjustAttribution();
        click.clickLabel = "spring_promo";
        // Calling the config's attribution listener directly delivers a new attribution carrying a
        // click label.
        Adjust.config.onAttributionChangedListener.onAttributionChanged(click);
        assertTrue(messages.isEmpty());
        ObterexSdk.logUserLogin("fp-1");
        // The held click label is delivered on the first user login, carrying that login's fpid.
        assertEquals(List.of("adjust spring_promo fp-1"), messages);

        ObterexAdjustHelper.getInstance().adjustTrackEvent("tap7tok");
        assertEquals("tap7tok", last().eventToken);

        // the first-launch event goes once
        UserInfo user = new UserInfo();
        user.update("s1", "role-7", "Ann", "3", "0", false);
        ObterexSdk.logUserInfoUpdate(user);
        // The repeated update adds no second first-launch event.
        ObterexSdk.logUserInfoUpdate(user);
        assertEquals(1, count("fl7tok"));
        AdjustEvent firstLaunch = Adjust.events.get(Adjust.events.size() - 1);
        // The first-launch event's callback parameters carry the fpid of the earlier login and the
        // role id from the user info.
        assertEquals("fp-1", firstLaunch.callbackParameters.get("fpid"));
        assertEquals("role-7", firstLaunch.callbackParameters.get("role_id"));

        ObterexSdk.logNewUser("fp-2");
        assertEquals("nu7tok", last().eventToken);
        assertEquals("fp-2", last().callbackParameters.get("fpid"));

        // traced data goes to Adjust only with the Adjust bit, and not with "all"
        ObterexSdk.traceData("buy7tok", new JSONObject().put("item", "sword").put("n", 2), 0x10 | 0x2);
        assertEquals("buy7tok", last().eventToken);
        assertEquals("sword", last().callbackParameters.get("item"));
        // Values in the traced JSON reach Adjust as strings, so the number 2 arrives as "2".
        assertEquals("2", last().callbackParameters.get("n"));
        // Snapshot of the event count: the masks -1 and 0x2 must add nothing to it.
        int before = Adjust.events.size();
        ObterexSdk.traceData("all7tok", null, -1);
        ObterexSdk.traceData("ta7tok", null, 0x2);
        assertEquals(before, Adjust.events.size());
    }
}
