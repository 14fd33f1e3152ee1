/*
 * Exercises the RUM module, configured from ddCommon.json at launch, against the test GameServer.
 * Events land at the "/log/rum" intake, where tests read them back by event name or by counting
 * raw lines that contain a text. A one-time @Before, guarded by the static started flag, launches
 * the game, waits for RUM to initialize, installs with sandbox settings and reports a network
 * change. All tests then share one server and one SDK state. The tests cover the signed monitoring
 * upload for the config call, sampling whitelists, the per-user sample draw and offline queueing
 * with flushes.
 */
package com.obterex.sdk.rum;

import com.google.gson.JsonObject;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.server.LogUpload;

import static com.obterex.sdk.TestGame.event;
import static com.obterex.sdk.TestGame.server;
import static com.obterex.sdk.TestGame.upload;
import static com.obterex.sdk.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * RUM of a game whose ddCommon.json carries the RUM config: its log server is down, so its own
 * backup (the stand-in) takes the events; sampling keeps nobody (rate 0) but the whitelisted events
 * and services.
 */
@RunWith(RobolectricTestRunner.class)
public class RumTest {
    /**
     * Set once the shared setup has run, so later tests reuse the launched game and server instead
     * of launching again.
     */
    private static boolean started;

    @Before
    public void startGame() throws Exception {
        if (!started) {
            started = true;
            TestGame.server("rum-server-config.json");
            TestGame.launch(TestGame.assets(Map.of("ddCommon.json", TestGame.ddCommon(null, true))));
            // RUM, set up from ddCommon.json at launch, finds its log server down (on a thread) before the install
            waitFor("RUM from ddCommon.json", () -> ObterexRum.getInstance().isModuleInitialized());
            // The install comes only after RUM reports itself initialized, which matches the order
            // the comment above describes.
            ObterexError error = TestGame.install(ObterexSettings.sandboxFactory());
            assertNull(error);
            TestGame.networkChanged();
        }
    }

    @Test
    public void configCallMonitoringReachesTheRumBackupSigned() throws Exception {
        // The upload happens off the test thread, so this polls until event() stops returning
        // null.
        waitFor("service_monitorin at the RUM intake", () -> event("/log/rum", "service_monitorin") != null);
        JSONObject monitoring = event("/log/rum", "service_monitorin");
        assertEquals("request_config", monitoring.getJSONObject("properties").getString("service_name"));
        assertEquals("success", monitoring.getJSONObject("properties").getString("http_status"));
        // The rum section of the config the server handed out is the reference for the app id, the
        // tag and the signing key.
        JSONObject rum = server.configSet().getJSONObject("rum");
        assertEquals(rum.getString("rum_app_id"), monitoring.getString("app_id"));
        LogUpload upload = upload("service_monitorin");
        assertEquals(rum.getString("rum_app_tag"), upload.tag());
        // The signature is the md5 of tag, timestamp and key joined by colons. For example, tag t,
        // timestamp 5 and key k must sign as md5("t:5:k").
        assertEquals(DeviceUtils.md5(upload.tag() + ":" + upload.timestamp() + ":" + rum.getString("rum_app_key")),
                upload.signature());
    }

    @Test
    public void samplingKeepsOnlyWhitelistedServicesAndEvents() throws Exception {
        // shop_list is not whitelisted and request_config is. With a sample rate of 0, only the
        // URL of the second call should reach the intake.
        ObterexRum.getInstance().traceServiceMonitoring("shop_list", "http://shop", "success", 12, 0, 3);
        ObterexRum.getInstance().traceServiceMonitoring("request_config", "http://config", "success", 15, 0, 4);
        ObterexRum.getInstance().appForeGround();
        ObterexRum.getInstance().appBackGround();
        JsonObject crash = new JsonObject();
        crash.addProperty("reason", "test crash");
        ObterexRum.getInstance().appCrashEvent(crash);
        waitFor("whitelisted service", () -> count("http://config") == 1);
        waitFor("app_foreground", () -> event("/log/rum", "app_foreground") != null);
        waitFor("app_background", () -> event("/log/rum", "app_background") != null);
        waitFor("app_crash_event", () -> event("/log/rum", "app_crash_event") != null);
        assertEquals("test crash", event("/log/rum", "app_crash_event").getJSONObject("properties").getString("reason"));
        // Checked only after the waits above, which gives a sampled-out call time to show up had
        // it been sent.
        assertEquals("sampled out", 0, count("http://shop"));
        // An event built with a null name is refused even though named lifecycle events pass.
        assertFalse("an event without a name is sampled out", RumSampler.getInstance().isEventShouldBeSent(new RumTraceNormalEvent((String) null)));
    }

    @Test
    public void sampleRateOfFourPercentKeepsAboutFourPercentOfUsers() throws Exception {
        RumSampler sampler = RumSampler.getInstance();
        RumTraceNormalEvent event = new RumTraceNormalEvent("probe");
        int kept = 0;
        try {
            for (int i = 0; i < 300; i++) {
                // a user without a stored draw draws 1..100 (two decimals) and is kept at 1..4
                LocalStorageUtils.wipe(TestGame.activity, "rum_sample_rate");
                // At a rate of 0.04, each of the 300 fresh draws should be kept about 4% of the
                // time, roughly 12 users.
                sampler.initialize(new JSONObject().put("sample_rate", 0.04));
                if (sampler.isEventShouldBeSent(event)) {
                    kept++;
                }
            }
        } finally {
            // Restores the server's sampling config, so the whitelist rules hold again for the
            // other tests sharing this sampler instance.
            sampler.initialize(server.configSet().getJSONObject("rum").getJSONObject("sampling"));
        }
        // Accepts anywhere from 1 to 35 kept users, a wide band around the expected dozen, because
        // the draws are random.
        assertTrue("kept " + kept + " of 300", kept > 0 && kept < 36);
    }

    @Test
    public void eventQueuedOfflineIsSentOnceByTheFlushes() throws Exception {
        // While offline, the whitelisted call below is held instead of being uploaded.
        TestGame.network(false);
        // a whitelisted service's call, held while offline
        ObterexRum.getInstance().traceServiceMonitoring("request_config", "http://held", "success", 10, 0, 1);
        TestGame.network(true);
        ObterexRum.getInstance().flush(); // as on a connect or a stop
        // A second flush must not resend the held event; the final count of 1 proves it went
        // exactly once.
        ObterexRum.getInstance().flush();
        // A later marker event: once it arrives, the held one has had its chance. The 500 ms sleep
        // then leaves time for a late duplicate to land.
        ObterexRum.getInstance().traceServiceMonitoring("request_config", "http://after", "success", 10, 0, 1);
        waitFor("the next event", () -> count("http://after") > 0);
        Thread.sleep(500);
        assertEquals(1, count("http://held"));
    }

    /**
     * Counts raw intake lines containing the text, so a URL unique to one call identifies how many
     * times that call was sent.
     */
    private static int count(String text) {
        int n = 0;
        for (String line : server.events("/log/rum")) {
            if (line.contains(text)) {
                n++;
            }
        }
        return n;
    }
}
