package com.obterex.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    @Test
    public void installsOnlineThroughTheBackupConfigServer() throws Exception {
        TestGame.start("server-config.json");
        assertTrue(ObterexSdk.isSdkInstalled());
    }
}
