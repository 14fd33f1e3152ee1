/*
 * Checks, under Robolectric, that the SDK's login and traced events reach the Firebase Analytics
 * object the test reads back: the user id, each JSON value type copied into the event Bundle, and
 * the channel mask that decides whether an event is sent at all. The game is started from
 * server-config.json before Firebase is fetched. Events are read from the end of Firebase's list,
 * so each assertion looks at the newest event.
 */
package com.obterex.sdk.marketing.googleanalytics;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {

    @Test
    public void firebaseGetsTracedEventsAndTheUser() throws Exception {
        TestGame.start("server-config.json");
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(TestGame.activity);

        ObterexSdk.logUserLogin("fp-3");
        assertEquals("fp-3", firebase.userId);

        List<Pair<String, Bundle>> events = firebase.events;
        // Mask 0x20 is the one the test expects to reach Firebase; the string, int and boolean
        // values are each read back with the matching Bundle getter.
        ObterexSdk.traceData("stage_clear", new JSONObject().put("stage", "s1").put("stars", 3).put("boss", true), 0x20);
        Pair<String, Bundle> event = events.get(events.size() - 1);
        assertEquals("stage_clear", event.first);
        assertEquals("s1", event.second.getString("stage"));
        assertEquals(3, event.second.getInt("stars"));
        assertTrue(event.second.getBoolean("boss"));
        // a decimal number (a Double once parsed) reaches the event too
        ObterexSdk.traceData("purchase", new JSONObject("{\"price\":4.99}"), 0x20);
        assertEquals(4.99, events.get(events.size() - 1).second.getDouble("price"), 0);

        // "all" reaches Google Analytics too; another channel's bit does not
        ObterexSdk.traceData("all_channels", null, -1);
        assertEquals("all_channels", events.get(events.size() - 1).first);
        // Counting before and after, rather than reading the last event, is what proves that
        // nothing was added for mask 0x10.
        int before = events.size();
        ObterexSdk.traceData("adjust_only", null, 0x10);
        assertEquals(before, events.size());
    }
}
