/*
 * Checks, under Robolectric, that SDK API calls are written to LogUtil's log map under a sandbox
 * install and not under a production one. A production install followed by setGameLanguage leaves
 * the map null. A second, sandbox install then turns logging on, and two setGameLanguage calls
 * leave one entry under the key "ObterexSdk-setGameLanguage".
 */
package com.obterex.sdk.dynamicproxy;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.utils.LogUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ApiLogTest {

    private static ObterexSettings settings(ObterexSettings.EnviromentType environment) {
        return new ObterexSettings.Build().setEnviroment(environment).builder();
    }

    @Test
    public void apiCallsAreLoggedOnceWithTheirParametersInSandboxOnly() throws Exception {
        TestGame.server("server-config.json");
        TestGame.launch(TestGame.assets(Map.of("ddCommon.json", TestGame.ddCommon(null, false))));
        // install hands back an error object, and null here means it succeeded.
        assertNull(TestGame.install(settings(ObterexSettings.EnviromentType.Production)));
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.English);
        assertNull(LogUtil.getLogMap());

        // a sandbox install turns the log on before the SDK answers that it is installed already
        assertNull(TestGame.install(settings(ObterexSettings.EnviromentType.Sandbox)));
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.English);
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.French);
        // Both calls share the class-method key, and the params still read English after the
        // French call, so the entry keeps the first call's parameters.
        JSONObject call = LogUtil.getLogMap().getJSONObject("ObterexSdk-setGameLanguage");
        assertEquals("setGameLanguage", call.getString("MethodName"));
        assertEquals("English", new JSONObject(call.getString("params")).getString("language"));
    }
}
