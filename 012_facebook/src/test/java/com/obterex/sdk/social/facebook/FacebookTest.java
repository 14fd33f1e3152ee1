package com.obterex.sdk.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.appevents.AppEventsLogger;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ReflectionUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /** What a call answered: its result or its error. */
    static class Answer implements ObterexCallback, OnFacebookGetUserDataListener, OnFacebookGetGameFriendsListener,
            OnFacebookSendGameRequestListener, OnFacebookShareListener, OnFacebookAskPermissionListener {
        Object result;
        ObterexError error;

        @Override
        public void onSuccess(JSONObject r) {
            result = r;
        }

        @Override
        public void onSuccess(SocialUser r) {
            result = r;
        }

        @Override
        public void onSuccess(JSONArray r) {
            result = r;
        }

        @Override
        public void onSuccess(String requestId, List<String> recipients) {
            result = Arrays.asList(requestId, recipients);
        }

        @Override
        public void onSuccess(String postId) {
            result = postId;
        }

        @Override
        public void onSuccess() {
            result = "ok";
        }

        @Override
        public void onError(ObterexError e) {
            error = e;
        }

        Answer waitFor() {
            TestGame.waitFor("answer", () -> result != null || error != null);
            return this;
        }
    }

    static final ObterexFacebookHelper fb = ObterexFacebookHelper.getInstance();

    /** The user goes through the Facebook screen the SDK opened, and the game hands its result back. */
    static Intent passScreen() {
        ShadowActivity.IntentForResult started = shadowOf(TestGame.activity).getNextStartedActivityForResult();
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(FacebookActivity.class, started.intent).create().get());
        ObterexSdk.onActivityResult(TestGame.activity, started.requestCode, screen.getResultCode(), screen.getResultIntent());
        return started.intent;
    }

    static boolean loggedIn() {
        Bundle facebook = new Bundle();
        facebook.putString("social_type", "Facebook");
        return (Boolean) ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, facebook);
    }

    @Test
    public void graphDialogsPermissionsAndAppEvents() throws Exception {
        TestGame.start("server-config.json");
        Answer answer = new Answer();
        fb.getUserData(answer);
        assertEquals(ObterexError.FacebookNotLoggedIn, answer.error);
        String myFpid = FacebookLoginTest.accountLogin();

        fb.getUserData(answer = new Answer());
        SocialUser me = (SocialUser) answer.waitFor().result;
        assertEquals(FacebookActivity.ME.getString("id"), me.getUid());
        assertEquals("female", me.getGender());
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), me.getAccessToken());

        // friends need user_friends, which the config's login did not ask for
        assertFalse(fb.hasPermission("user_friends"));
        assertEquals("[\"FacebookNeedUserFriendsPermission\"]", fpUsers().toString());
        fb.askPermission(Arrays.asList("user_friends", "user_link"), answer = new Answer());
        assertEquals(Arrays.asList("user_friends", "user_link"), passScreen().getStringArrayListExtra("permissions"));
        assertEquals("ok", answer.waitFor().result);
        assertTrue(fb.hasPermission("user_friends"));
        assertTrue(fb.hasPermission("email"));
        // granted ones need no screen; none at all is an error
        fb.askPermission(Collections.singletonList("email"), answer = new Answer());
        assertEquals("ok", answer.result);
        assertNull(shadowOf(TestGame.activity).getNextStartedActivityForResult());
        fb.askPermission(Collections.<String>emptyList(), answer = new Answer());
        assertEquals(ObterexError.FacebookAskNullPermissionNullError, answer.error);

        fb.getGameFriends(answer = new Answer());
        JSONArray friends = (JSONArray) answer.waitFor().result;
        assertEquals(FacebookActivity.FRIENDS.toString(), friends.toString());

        // game requests: to the friends the user picks, or to the one given; a cancelled one fails
        fb.sendGameRequest("Join me", answer = new Answer());
        assertEquals("Join me", passScreen().getStringExtra("message"));
        List<?> sent = (List<?>) answer.waitFor().result;
        assertTrue(((String) sent.get(0)).length() > 0);
        assertEquals(Arrays.asList(friends.getJSONObject(0).getString("id"), friends.getJSONObject(1).getString("id")),
                sent.get(1));
        fb.sendGameRequest(friends.getJSONObject(1).getString("id"), "Help me", answer = new Answer());
        passScreen();
        assertEquals(Collections.singletonList(friends.getJSONObject(1).getString("id")),
                ((List<?>) answer.waitFor().result).get(1));
        fb.sendGameRequest("Join me", answer = new Answer());
        ObterexSdk.onActivityResult(TestGame.activity,
                shadowOf(TestGame.activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(ObterexError.FacebookUserCanceledAction, answer.waitFor().error);

        // sharing a link, a picture on the web and one on the device
        fb.shareLink("https://game.example/invite", answer = new Answer());
        assertEquals("link https://game.example/invite", passScreen().getStringExtra("content"));
        assertTrue(((String) answer.waitFor().result).startsWith(me.getUid() + "_"));
        fb.shareImage("https://game.example/shot.png", answer = new Answer());
        assertEquals("photos [image https://game.example/shot.png]", passScreen().getStringExtra("content"));
        answer.waitFor();
        File shot = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        fb.shareImage(shot.getPath(), answer = new Answer());
        assertEquals("photos [bitmap 32x16]", passScreen().getStringExtra("content"));
        answer.waitFor();

        // app events: traced data with the Facebook bit or for all, and purchases (as Google billing logs them)
        ObterexSdk.traceData("level_up", new JSONObject().put("level", 3), 0x1 | 0x2);
        ObterexSdk.traceData("tutorial_done", null, -1);
        ObterexSdk.traceData("ta_only", null, 0x2);
        ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.social.facebook.ObterexFacebookHelper", "logPurchase",
                new Class[]{String.class, String.class, HashMap.class}, new Object[]{"4.99", "USD", new HashMap<String, String>()});
        HashMap<String, String> params = new HashMap<>();
        params.put("sku", "gems_100");
        fb.logPurchase("0.99", "EUR", params);
        List<Bundle> events = AppEventsLogger.events;
        assertEquals(4, events.size());
        assertEquals("level_up", events.get(0).getString("_eventName"));
        assertEquals("3", events.get(0).getString("level"));
        assertEquals("tutorial_done", events.get(1).getString("_eventName"));
        assertEquals("fb_mobile_purchase", events.get(2).getString("_eventName"));
        assertEquals("4.99", events.get(2).getString("_valueToSum"));
        assertEquals("USD", events.get(2).getString("fb_currency"));
        assertEquals("EUR", events.get(3).getString("fb_currency"));
        assertEquals("gems_100", events.get(3).getString("sku"));

        // friends who play: their fpids come from the passport (accounts made on their own devices),
        // and from then on from the cache, even without the server
        Map<String, String> fpids = new HashMap<>();
        for (int i = 0; i < friends.length(); i++) {
            String id = friends.getJSONObject(i).getString("id");
            fpids.put(id, TestGame.passport("method", "login_with_sns", "platform_id", "fb:" + id,
                    "access_token", "token" + i).getJSONObject("data").getString("fpid"));
        }
        assertEquals(fpids, byFacebookId(fpUsers(), myFpid));
        TestGame.server.stop();
        assertEquals(fpids, byFacebookId(fpUsers(), myFpid));
        // uncached friends without the server: the lookup fails
        ObterexDBInstance.getInstance().deleteSocialUser(myFpid, "fp_business");
        assertEquals("[\"FacebookGetFriendsDataFailed\"]", fpUsers().toString());
    }

    /** What getFpUsersFromFbFriends answers (a failure as its name). */
    private static JSONArray fpUsers() {
        final JSONArray[] found = new JSONArray[1];
        fb.getFpUsersFromFbFriends(new ObterexFacebookHelper.onFbFriendsGetFpids() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                found[0] = jsonArray;
            }

            @Override
            public void onFail(ObterexError error) {
                found[0] = new JSONArray().put(error.name());
            }
        });
        TestGame.waitFor("friends' fpids", () -> found[0] != null);
        return found[0];
    }

    /** Each friend's Facebook id with their fpid, as cached for this player. */
    private static Map<String, String> byFacebookId(JSONArray friends, String myFpid) throws Exception {
        Map<String, String> fpids = new HashMap<>();
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            assertEquals(myFpid, friend.getString("currentFpid"));
            fpids.put(friend.getString("sid"), friend.getString("fpid"));
        }
        return fpids;
    }
}
