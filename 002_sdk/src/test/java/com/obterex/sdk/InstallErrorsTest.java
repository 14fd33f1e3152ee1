/*
 * Checks that install answers each broken ddCommon.json or pre-config with its own ObterexError.
 * The faults are tried in turn on one launched activity, swapping only the assets GameActivity
 * returns, so each later step relies on the earlier ones having failed without installing.
 */
package com.obterex.sdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import standin.server.SecretTool;

import static com.obterex.sdk.TestGame.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The install's answer to each fault in the game's ddCommon.json or in its config. */
@RunWith(RobolectricTestRunner.class)
public class InstallErrorsTest {

    @Test
    public void installReportsEachConfigFault() throws Exception {
        TestGame.server("server-config.json");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();

        TestGame.launch(null);
        // No ddCommon.json among the assets at all.
        assertEquals(ObterexError.ConfigFileNotExistError, install(null));

        // Made for another package name, so this app cannot read it.
        String otherGames = SecretTool.ddCommon("com.other.game", TestGame.config, server.url(), null, false);
        assertEquals(ObterexError.ConfigFileParsingfailure, install(otherGames));

        // offline, the pre-config is used
        TestGame.network(false);
        JSONObject production = server.config();
        // A production environment inside a pre-config built for sandbox.
        production.getJSONObject("config").put("environment", "production");
        assertEquals(ObterexError.ProConfigWrongEnviroment, install(ddCommon(pkg, production)));

        JSONObject unknownModule = server.config();
        JSONObject configSet = unknownModule.getJSONObject("config");
        // With push added to bi and rum in the module list, install answers SdkNotInstall and
        // leaves both install flags false.
        configSet.put("modules", new JSONArray().put("bi").put("rum").put("push"));
        assertEquals(ObterexError.SdkNotInstall, install(ddCommon(pkg, unknownModule)));
        assertFalse(ObterexSdk.isSdkProInstalled());
        assertFalse(ObterexSdk.isSdkInstalled());
    }

    /** The game's ddCommon.json with this config set as its sandbox pre-config. */
    private static String ddCommon(String pkg, JSONObject config) throws Exception {
        // The config goes through a temporary file, removed when the JVM exits, because
        // SecretTool.ddCommon takes a path.
        Path file = Files.createTempFile("config", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, config.toString().getBytes(StandardCharsets.UTF_8));
        return SecretTool.ddCommon(pkg, file, server.url(), "sandbox", false);
    }

    /** Installs in sandbox with this ddCommon.json among the game's assets (null: none). */
    private static ObterexError install(String ddCommon) throws Exception {
        // Sets the static that GameActivity.getAssets reads, so the next install sees the new
        // assets without a new launch.
        TestGame.GameActivity.assets = ddCommon == null ? null : TestGame.assets(Map.of("ddCommon.json", ddCommon));
        return TestGame.install(ObterexSettings.sandboxFactory());
    }
}
