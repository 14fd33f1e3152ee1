/*
 * Follows one ThinkingData instance through a game's life: setup from server-config.json, login,
 * session start and end, the helper's trace and user-property calls, level changes, logout, and
 * then re-initialization with an explicit auto-track list. The SDK instance is kept in a static
 * field so the helpers can search its recorded event list. The steps run in one order, and later
 * assertions rely on state left by earlier ones, such as the logged-in account and the remembered
 * levels.
 */
package com.obterex.sdk.marketing.thinkinggame;

import android.util.Pair;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThinkingDataTest {

    /**
     * Set by the test before any helper runs; names and last both read its events.
     */
    private static ThinkingAnalyticsSDK ta;

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Pair<String, JSONObject> e : ta.events) {
            names.add(e.first);
        }
        return names;
    }

    /**
     * Scans from the end so the newest event of that name wins; a missing name fails the test and
     * lists every recorded name to show what was traced instead.
     */
    private static JSONObject last(String name) {
        for (int i = ta.events.size() - 1; i >= 0; i--) {
            if (ta.events.get(i).first.equals(name)) {
                return ta.events.get(i).second;
            }
        }
        throw new AssertionError("no event " + name + " in " + names());
    }

    /**
     * Builds a UserInfo for server s1 and role role-5 with the given levels and hands it to the
     * SDK, which compares it with the previous update.
     */
    private static void userInfo(String level, String vipLevel) {
        UserInfo user = new UserInfo();
        user.update("s1", "role-5", "Bo", level, vipLevel, false);
        ObterexSdk.logUserInfoUpdate(user);
    }

    @Test
    public void thinkingDataFollowsTheUserAndTheGame() throws Exception {
        TestGame.start("server-config.json");
        ta = ThinkingAnalyticsSDK.sharedInstance(TestGame.activity, "standin-ta-app", "https://ta.standin.invalid");
        assertEquals("standin-ta-app", ta.config.appId);
        assertEquals(DeviceUtils.getUuid(TestGame.activity), ta.distinctId);
        // The first setup is expected to enable six auto-track types; the explicit list at the end
        // narrows this to two.
        assertEquals(6, ta.autoTrack.size());

        ObterexSdk.logUserLogin("fp-5");
        assertEquals("fp-5", ta.accountId);

        ObterexSdk.onSessionStart();
        assertEquals("fp-5", last("session_start").getString("fpid"));
        assertTrue(ta.userProperties.has("last_login_time"));

        ObterexThinkinggameHelper helper = ObterexThinkinggameHelper.getInstance();
        helper.TGTrace("open_shop", new JSONObject().put("shop", "gems"));
        assertEquals("gems", last("open_shop").getString("shop"));
        assertEquals("fp-5", last("open_shop").getString("fpid"));
        helper.TGTrace("tap");
        assertEquals("tap", names().get(names().size() - 1));
        // Mode 2 adds to the stored value, so two calls of 5 give 10, while mode 0 sets nick
        // outright.
        helper.TGUserSet("{\"coins\":5}", 2);
        helper.TGUserSet("{\"coins\":5}", 2);
        helper.TGUserSet("{\"nick\":\"Bo\"}", 0);
        assertEquals(10, ta.userProperties.getInt("coins"));
        assertEquals("Bo", ta.userProperties.getString("nick"));

        // the first levels are only remembered; a rise is traced, a fall is not
        userInfo("3", "1");
        assertEquals("fp-5", ta.superProperties.getString("fpid"));
        assertEquals("role-5", ta.superProperties.getString("gameUserId"));
        // A rise from 3 to 5 traces level_up with the new level. The next call lowers the level to
        // 4 but raises the VIP level from 1 to 2, so only viplevel_up is added, as the two counts
        // below confirm.
        userInfo("5", "1");
        assertEquals(5, last("level_up").getInt("level"));
        userInfo("4", "2");
        assertEquals(2, last("viplevel_up").getInt("vip_level"));
        assertEquals(1, names().stream().filter("level_up"::equals).count());
        assertEquals(1, names().stream().filter("viplevel_up"::equals).count());

        // a level that is no number is sent as 0, and tracing goes on
        userInfo("elite", "2");
        // open_bag carries level 0 because the last update's level, elite, is not a number.
        helper.TGTrace("open_bag", new JSONObject());
        assertEquals(0, last("open_bag").getInt("level"));

        ObterexSdk.onSessionEnd();
        assertTrue(last("session_end").has("duration"));
        ObterexSdk.logUserLogout();
        assertNull(ta.accountId);

        // a type list that names APP_INSTALL enables only the types it names
        helper.initialize(new JSONObject().put("ta_app_id", "standin-ta-app").put("ta_server_url", "https://ta.standin.invalid")
                .put("ta_typelist", new JSONArray().put("APP_INSTALL").put("APP_START")));
        assertEquals(Arrays.asList(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL,
                ThinkingAnalyticsSDK.AutoTrackEventType.APP_START), ta.autoTrack);
    }
}
