/*
 * Starts one online game against the test server and checks what the install left behind: the
 * install flags, use of the backup config host, the enabled modules with values from the served
 * config, and delivery through callApi and traceData to the BI and RUM intakes. All tests share
 * the one installed SDK, so each looks only for its own event names.
 */
package com.obterex.sdk;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obterex.sdk.TestGame.event;
import static com.obterex.sdk.TestGame.server;
import static com.obterex.sdk.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The online install (config from the backup server) and what the game reaches through it. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static boolean started;

    @Before
    public void startGame() throws Exception {
        if (!started) {
            started = true;
            TestGame.start("server-config.json");
        }
    }

    @Test
    public void installsOnlineThroughTheBackupConfigServer() throws Exception {
        assertTrue(ObterexSdk.isSdkInstalled());
        assertFalse(ObterexSdk.isSdkProInstalled());
        assertTrue("default config host unreachable: backup used", RuntimeConstantsUtils.isUseBackup());
        // the served, encrypted config reached the modules it lists
        assertTrue(ObterexSdk.isModuleEnabled("bi"));
        assertTrue(ObterexSdk.isModuleEnabled("rum"));
        assertTrue(ObterexBi.getInstance().isModuleInitialized());
        assertEquals(server.configSet().getJSONObject("bi").getString("bi_app_tag"), ObterexBi.getAppTag());
        // The RUM module is polled rather than asserted, as it may not yet be initialized when
        // install answers.
        waitFor("rum queue", () -> ObterexRum.getInstance().isModuleInitialized());
        assertEquals(server.configSet().getJSONObject("rum").getString("rum_app_id"), RumEventQueue.getAppId());
    }

    @Test
    public void callApiReachesAnEnabledModule() throws Exception {
        // Names the target as module and method, with its parameter types followed by the
        // arguments; the test expects null back.
        Object result = ObterexSdk.callApi("Bi.traceEvent", new Class[]{String.class, JSONObject.class},
                "api_call", new JSONObject().put("stage", 2));
        assertNull(result);
        waitFor("api_call at the BI intake", () -> event(".custom", "api_call") != null);
        assertEquals(2, event(".custom", "api_call").getJSONObject("properties").getInt("stage"));
        // push is not among the enabled modules, so the call yields null.
        assertNull("module not enabled", ObterexSdk.callApi("push.register", null));
    }

    @Test
    public void traceDataReachesTheModulesOfItsChannels() throws Exception {
        ObterexSdk.traceData("bi_only", new JSONObject().put("n", 1), ObterexDataChannelType.BI);
        ObterexSdk.traceData("rum_only", new JSONObject().put("n", 2), ObterexDataChannelType.RUM);
        // ALL_NOINCLUDE_ADJUST sends to both BI (".custom") and RUM ("/log/rum") here.
        ObterexSdk.traceData("to_all", new JSONObject().put("n", 3), ObterexDataChannelType.ALL_NOINCLUDE_ADJUST);
        waitFor("to_all at both intakes", () -> event(".custom", "to_all") != null && event("/log/rum", "to_all") != null);
        waitFor("bi_only and rum_only", () -> event(".custom", "bi_only") != null && event("/log/rum", "rum_only") != null);
        assertEquals(1, event(".custom", "bi_only").getJSONObject("properties").getInt("n"));
        assertEquals(2, event("/log/rum", "rum_only").getJSONObject("properties").getInt("n"));
        // Single-channel events must not reach the other intake.
        assertNull(event("/log/rum", "bi_only"));
        assertNull(event(".custom", "rum_only"));
    }
}
