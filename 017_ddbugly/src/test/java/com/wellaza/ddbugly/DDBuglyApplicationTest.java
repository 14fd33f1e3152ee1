/*
 * Runs DDBuglyApplication as the app under Robolectric and checks how it starts Bugly by reading
 * what CrashReport kept: the context, app id, debug flag, channel and user id. Two subclasses each
 * take one input away before startup: the ddCommon.json asset in one, the manifest meta-data in
 * the other. Each test picks its app class through @Config, so every app starts fresh before its
 * test body runs. The first test also starts a game and logs a user update, then checks that the
 * id reaches Bugly.
 */
package com.wellaza.ddbugly;

import android.content.res.AssetManager;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.internal.UserInfo;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DDBuglyApplication as the app's Application; the app's assets are src/test/assets. */
@RunWith(RobolectricTestRunner.class)
public class DDBuglyApplicationTest {

    /** An app whose APK has no assets/ddCommon.json. */
    public static class AppWithoutDdCommon extends DDBuglyApplication {
        @Override
        public AssetManager getAssets() {
            try {
                // Every asset lookup goes to a new, empty AssetManager built through its
                // no-argument constructor instead of the one serving src/test/assets, so
                // ddCommon.json cannot be opened.
                return AssetManager.class.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // The reflective failure is rethrown unchecked because getAssets cannot declare
                // it; the app would then fail to start.
                throw new IllegalStateException(e);
            }
        }
    }

    /** An app whose manifest has no meta-data at all. */
    public static class AppWithoutMetaData extends DDBuglyApplication {
        @Override
        public void onCreate() {
            // This must run before super.onCreate, because the app reads the meta-data while it
            // starts up; clearing it afterwards would change nothing the test sees.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = null;
            super.onCreate();
        }
    }

    @Test
    @Config(application = DDBuglyApplication.class)
    public void startsBuglyFromDdCommonAndReportsTheGameUser() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), CrashReport.context);
        assertEquals("standin-bugly-app", CrashReport.appId);
        assertTrue(CrashReport.debug);
        assertEquals("google", CrashReport.strategy.appChannel);

        // The game has to be started from its server config before ObterexSdk.logUserInfoUpdate,
        // so the update is logged by a running game.
        TestGame.start("server-config.json");
        UserInfo user = new UserInfo();
        user.update("s1", "role-7", "Ann", "3", "0", false);
        ObterexSdk.logUserInfoUpdate(user);
        // The value given second to update, "role-7", is what Bugly must hold as its user id.
        assertEquals("role-7", CrashReport.userId);
    }

    @Test
    @Config(application = AppWithoutDdCommon.class)
    public void startsWithoutDdCommon() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppWithoutDdCommon);
        // The app still starts without ddCommon.json, but Bugly is not handed this app as its
        // context.
        assertNotSame(RuntimeEnvironment.getApplication(), CrashReport.context);
    }

    @Test
    @Config(application = AppWithoutMetaData.class)
    public void startsBuglyWithoutMetaData() {
        assertSame(RuntimeEnvironment.getApplication(), CrashReport.context);
        // With no meta-data the debug flag is false, where the first test sees it true.
        assertFalse(CrashReport.debug);
    }
}
