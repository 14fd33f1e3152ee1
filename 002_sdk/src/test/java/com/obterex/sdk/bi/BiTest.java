package com.obterex.sdk.bi;

import com.obterex.sdk.TestGame;
import com.obterex.sdk.utils.DeviceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.LogUpload;

import static com.obterex.sdk.TestGame.event;
import static com.obterex.sdk.TestGame.server;
import static com.obterex.sdk.TestGame.upload;
import static com.obterex.sdk.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** BI events of an online game, sent in batches of the configured cache_threshold (2). */
@RunWith(RobolectricTestRunner.class)
public class BiTest {
    private static boolean started;

    @Before
    public void startGame() throws Exception {
        if (!started) {
            started = true;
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
        assertEquals(DeviceUtils.md5(tag + ":" + upload.timestamp() + ":" + bi.getString("bi_app_key")), upload.signature());
        assertEquals("2", upload.num());
        assertEquals(2, upload.lines().size());
        JSONObject levelUp = event(".custom", "level_up");
        assertEquals(bi.getString("bi_app_tag"), levelUp.getString("app_id"));
        assertEquals(3, levelUp.getJSONObject("properties").getInt("stage"));
    }

    @Test
    public void eventQueuedWhenTheGamePausesIsSentWholeAfterResume() throws Exception {
        ObterexBi.getInstance().traceEvent("before_pause", new JSONObject().put("n", 1));
        TestGame.controller.pause();
        TestGame.controller.resume();
        ObterexBi.getInstance().traceEvent("after_resume", new JSONObject().put("n", 2));
        waitFor("after_resume at the BI intake", () -> event(".custom", "after_resume") != null);
        assertNotNull("the saved and restored event is still whole JSON", event(".custom", "before_pause"));
    }
}
