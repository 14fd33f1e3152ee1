/*
 * Follows one game through an offline start and its return online. The install is answered from
 * the sandbox pre-config in ddCommon.json only once the network check reports no network; BI
 * events then go to the database, and when the network comes back they are uploaded with the saved
 * user id while the online config takes over and the database empties.
 */
package com.obterex.sdk;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static com.obterex.sdk.TestGame.event;
import static com.obterex.sdk.TestGame.server;
import static com.obterex.sdk.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A game shipped with a pre-config, started without network, that later comes online. */
@RunWith(RobolectricTestRunner.class)
public class OfflineInstallTest {

    @Test
    public void installsFromThePreConfigOfflineAndUploadsStoredEventsWhenOnline() throws Exception {
        TestGame.server("server-config.json");
        // the player logged in on an earlier run: the account module kept the user and its creation time
        LocalStorageUtils.save(RuntimeEnvironment.getApplication(), LocalStorageUtils.KEY_UID_CREATE_TS,
                new JSONObject().put("fpid", "u1").put("created_ts", 1600000000000L).toString());
        TestGame.launch(TestGame.assets(Map.of("ddCommon.json", TestGame.ddCommon("sandbox", false))));

        TestGame.Answer answer = new TestGame.Answer();
        // Calls install with its own Answer rather than TestGame.install, so the test can see that
        // no answer comes before the network state is known.
        ObterexSdk.install(ObterexSettings.sandboxFactory(), answer);
        TestGame.idle();
        assertFalse("the install waits for the network check", answer.done);
        // Clears the active network and sends the connectivity broadcast the install waits for.
        TestGame.network(false);
        waitFor("pre-config install", () -> answer.done);
        assertNull(answer.error);
        // The pro flag marks an install from the pre-config; the plain flag stays false until the
        // online install.
        assertTrue(ObterexSdk.isSdkProInstalled());
        assertFalse(ObterexSdk.isSdkInstalled());
        assertEquals(server.configSet().getJSONObject("bi").getString("bi_app_tag"), ObterexBi.getAppTag());

        // offline, BI events go to the database
        ObterexBi.getInstance().traceEvent("offline_level", new JSONObject().put("stage", 4));
        List<BiBean> stored = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
        assertEquals(1, stored.size());
        assertEquals("offline_level", new JSONObject(stored.get(0).getBi_json()).getString("event"));
        // Nothing left the device while offline.
        assertTrue(server.uploads().isEmpty());

        // the network returns: the stored events are uploaded and the online config replaces the pre-config
        TestGame.network(true);
        waitFor("stored event at the BI intake", () -> event(".custom", "offline_level") != null);
        JSONObject uploaded = event(".custom", "offline_level");
        // The user id comes from the account record saved before launch.
        assertEquals("u1", uploaded.getString("user_id"));
        assertEquals(4, uploaded.getJSONObject("properties").getInt("stage"));
        waitFor("online install", ObterexSdk::isSdkInstalled);
        // Waits until the rows sent online are gone from the database.
        waitFor("database emptied", () -> ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom).isEmpty());
    }
}
