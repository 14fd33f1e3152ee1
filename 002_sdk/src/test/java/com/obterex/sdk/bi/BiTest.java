/*
 * Runs one online game whose BI config sends events in batches of two, and checks the uploads the
 * test server receives: path, tag, signature and count, an event queued across pause and resume,
 * flush, the hand-off of sent events to the BI test switch app, and the language code of Chinese
 * locales. Tests share one SDK and queue, so each waits for its own event names rather than for a
 * fixed state.
 */
package com.obterex.sdk.bi;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.obterex.sdk.TestGame;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

import standin.server.LogUpload;

import static com.obterex.sdk.TestGame.event;
import static com.obterex.sdk.TestGame.server;
import static com.obterex.sdk.TestGame.upload;
import static com.obterex.sdk.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BI events of an online game, sent in batches of the configured cache_threshold (2). */
@RunWith(RobolectricTestRunner.class)
public class BiTest {
    private static boolean started;

    @Before
    public void startGame() throws Exception {
        if (!started) {
            started = true;
            // Registered before start so the package manager already lists the switch app when the
            // SDK installs.
            PackageInfo testSwitch = new PackageInfo(); // the BI test switch app is on this device
            testSwitch.packageName = "com.wellaza.bitestswitch";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(testSwitch);
            TestGame.start("bi-server-config.json");
        }
    }

    @Test
    public void traceEventReachesTheLogIntakeTaggedAndSigned() throws Exception {
        ObterexBi.getInstance().traceEvent("level_up", new JSONObject().put("stage", 3));
        ObterexBi.getInstance().traceEvent("quest_done", new JSONObject().put("quest", "q1"));
        waitFor("the batch at the BI intake", () -> upload("quest_done") != null);

        LogUpload upload = upload("quest_done");
        JSONObject bi = server.configSet().getJSONObject("bi");
        String tag = bi.getString("bi_app_tag") + ".custom";
        assertEquals("/log/bi", upload.path());
        assertEquals(tag, upload.tag());
        // The signature is the MD5 of tag, timestamp and app key joined by colons: tag T.custom,
        // timestamp 100 and key K give md5("T.custom:100:K").
        assertEquals(DeviceUtils.md5(tag + ":" + upload.timestamp() + ":" + bi.getString("bi_app_key")), upload.signature());
        // The event count comes as text.
        assertEquals("2", upload.num());
        assertEquals(2, upload.lines().size());
        JSONObject levelUp = event(".custom", "level_up");
        assertEquals(bi.getString("bi_app_tag"), levelUp.getString("app_id"));
        assertEquals(3, levelUp.getJSONObject("properties").getInt("stage"));
    }

    @Test
    public void eventQueuedWhenTheGamePausesIsSentWholeAfterResume() throws Exception {
        ObterexBi.getInstance().traceEvent("before_pause", new JSONObject().put("n", 1));
        // The pause saves the queued event and the resume restores it.
        TestGame.controller.pause();
        TestGame.controller.resume();
        ObterexBi.getInstance().traceEvent("after_resume", new JSONObject().put("n", 2));
        waitFor("after_resume at the BI intake", () -> event(".custom", "after_resume") != null);
        // event skips lines that fail to parse, so a broken restore would leave this null.
        assertNotNull("the saved and restored event is still whole JSON", event(".custom", "before_pause"));
    }

    @Test
    public void flushSendsTheQueuedEventOnce() throws Exception {
        ObterexBi.getInstance().traceEvent("flushed_once", new JSONObject());
        // flush sends flushed_once alone, and the two later events form their own batch.
        ObterexBi.getInstance().flush();
        ObterexBi.getInstance().traceEvent("after_flush_1", new JSONObject());
        ObterexBi.getInstance().traceEvent("after_flush_2", new JSONObject());
        waitFor("after_flush_2 at the BI intake", () -> event(".custom", "after_flush_2") != null);
        // Waiting for after_flush_2 first means the later batch has arrived before the count.
        waitFor("flushed_once at the BI intake", () -> event(".custom", "flushed_once") != null);
        int sent = 0;
        for (String line : server.events(".custom")) {
            sent += line.contains("\"flushed_once\"") ? 1 : 0;
        }
        // Exactly one line means the flushed event was not sent again with a later batch.
        assertEquals(1, sent);
    }

    @Test
    public void stopHandsTheSentEventsToTheTestSwitchAlone() throws Exception {
        ObterexBi.getInstance().traceEvent("for_the_switch", new JSONObject());
        ObterexBi.getInstance().traceEvent("for_the_switch_too", new JSONObject());
        // BiTestArray is the SDK's record of sent events that the stop hands on.
        waitFor("the switch's record of the sent events", () -> ObterexBi.getInstance().BiTestArray.toString().contains("for_the_switch"));
        // Stopping sends the broadcast; restart and resume bring the game back for later tests.
        TestGame.controller.pause().stop();
        TestGame.controller.restart().resume();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the last broadcast with the switch's action, as earlier tests may have sent some.
        Intent toSwitch = sent.stream().filter(i -> "com.wellaza.bitestswitch".equals(i.getAction())).reduce((a, b) -> b).get();
        // setPackage limits delivery to the switch app alone.
        assertEquals("com.wellaza.bitestswitch", toSwitch.getPackage());
        assertTrue(toSwitch.getStringExtra("bi_test_file_path").contains("for_the_switch"));
    }

    @Test
    public void chineseLocalesGiveTheirOwnLanguageCode() {
        // The default locale is put back in finally, since all tests of the class share one JVM.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertEquals("zh_TW", RuntimeConstantsUtils.getLanguageCode());
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals("zh_CN", RuntimeConstantsUtils.getLanguageCode());
        } finally {
            Locale.setDefault(before);
        }
    }
}
