package com.obterex.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.server.GameServer;
import standin.server.LogUpload;
import standin.server.SecretTool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game's part in tests: the stand-in server, the game's activity with its
 * assets/ddCommon.json (made by the server's SecretTool for the app's package), and the install.
 * The SDK keeps its state in statics, so each test class runs in its own JVM (surefire
 * reuseForks=false) and starts one game.
 */
public final class TestGame {

    public static GameServer server;
    public static Path config;
    public static GameActivity activity;
    /** Drives the activity's lifecycle (pause, resume, stop...). */
    public static ActivityController<GameActivity> controller;

    /** The game's launch activity; its assets are the ones a test gives. */
    public static class GameActivity extends Activity {
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets != null ? assets : super.getAssets();
        }
    }

    private TestGame() {
    }

    /** Starts the stand-in server (once per JVM) with a config file among the test resources. */
    public static GameServer server(String configResource) throws Exception {
        if (server == null) {
            config = Paths.get(TestGame.class.getResource("/" + configResource).toURI());
            server = GameServer.start(0, config);
        }
        return server;
    }

    /** ddCommon.json for this app, made like the game's: no pre-config, or one for env. */
    public static String ddCommon(String preConfigEnv, boolean withRum) throws Exception {
        return SecretTool.ddCommon(RuntimeEnvironment.getApplication().getPackageName(), config, server.url(),
                preConfigEnv, withRum);
    }

    /** The game's assets, as in its APK: file name → text. */
    public static AssetManager assets(Map<String, String> files) throws Exception {
        File apk = File.createTempFile("game", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry("assets/" + e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        AssetManager am = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, apk.getPath());
        return am;
    }

    /**
     * Starts the game's launch activity with these assets (null: none), as the device would:
     * with an Android id, registered as the launcher, the manifest meta-data of a sandbox game
     * (dd_sdk_environment_production false), and hands it to ObterexSdk.onCreate.
     */
    public static GameActivity launch(AssetManager assets) {
        GameActivity.assets = assets;
        ApplicationInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        if (app.metaData == null) {
            app.metaData = new Bundle();
        }
        app.metaData.putBoolean("dd_sdk_environment_production", false);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), GameActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
        controller = Robolectric.buildActivity(GameActivity.class).create().start().resume().visible();
        activity = controller.get();
        ObterexSdk.onCreate(activity, null);
        return activity;
    }

    /** What ObterexSdk.install answered the game: done, and the error (null on success). */
    public static final class Answer implements ObterexSdk.OnInstallSdkListener {
        public volatile boolean done;
        public volatile ObterexError error;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onError(ObterexError error) {
            this.error = error;
            done = true;
        }
    }

    /** Calls ObterexSdk.install and waits for its answer: null on success, else the error. */
    public static ObterexError install(ObterexSettings settings) {
        Answer answer = new Answer();
        ObterexSdk.install(settings, answer);
        waitFor("install", () -> answer.done);
        return answer.error;
    }

    /**
     * The whole start of a game against the stand-in server: server with this config, launch,
     * install in sandbox, then the connectivity broadcast the device sends.
     */
    public static GameActivity start(String configResource) throws Exception {
        server(configResource);
        launch(assets(Map.of("ddCommon.json", ddCommon(null, false))));
        ObterexError error = install(new ObterexSettings.Build()
                .setEnviroment(ObterexSettings.EnviromentType.Sandbox).builder());
        if (error != null) {
            fail("install: " + error.toJsonString());
        }
        networkChanged();
        return activity;
    }

    /** The connectivity broadcast, as the device sends it when the network changes. */
    public static void networkChanged() {
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
    }

    /** Turns the device's network on (wifi) or off, then sends the connectivity broadcast. */
    public static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        networkChanged();
    }

    /** The first event of this name the server received under tagOrPath (as server.events), or null. */
    public static JSONObject event(String tagOrPath, String name) {
        for (String line : server.events(tagOrPath)) {
            try {
                JSONObject event = new JSONObject(line);
                if (name.equals(event.optString("event"))) {
                    return event;
                }
            } catch (JSONException ignored) {
                // not an event line
            }
        }
        return null;
    }

    /** The upload that carried an event of this name, or null. */
    public static LogUpload upload(String eventName) {
        for (LogUpload u : server.uploads()) {
            for (String line : u.lines()) {
                if (line.contains("\"event\":\"" + eventName + "\"")) {
                    return u;
                }
            }
        }
        return null;
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (20 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A passport call made elsewhere (another device of the player), as the server answers it. */
    public static JSONObject passport(String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder("game_id=" + TestGame.server.gameId());
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append('&').append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(TestGame.server.url() + "/passport/client_api.php?ver=3")
                .openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
