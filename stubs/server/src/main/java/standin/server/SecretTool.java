// Stand-in for the game's server (not the real one): a command-line tool that makes a game's
// assets/ddCommon.json (the SDK's file format) from the stand-in's config file: the "secret"
// (game_id, game_key and pre-configs, encrypted with the package name + ".."), the config backup
// URL per environment and, optionally, the "rum" config per environment.
package standin.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public final class SecretTool {

    public static final String DEFAULT_BACKUP_URL = "http://127.0.0.1:" + GameServer.DEFAULT_PORT;
    private static final String[] ENVIRONMENTS = {"sandbox", "production"};

    private SecretTool() {
    }

    /**
     * The ddCommon.json text for a game.
     *
     * @param packageName  the app's package name; the encryption key is packageName + ".."
     * @param configFile   the stand-in's config file
     * @param backupUrl    the server URL put in fpcs_url_backup (the SDK appends "/api/config"),
     *                     also what ${server} in the config file becomes; null = {@link #DEFAULT_BACKUP_URL}
     * @param preConfigEnv "sandbox" or "production" to ship that environment's config set as a
     *                     pre-config (encrypted with game_key); null or "" = none (config loaded online)
     * @param withRum      also write "rum": {sandbox, production}, each the config set's "rum"
     *                     object encrypted with packageName + ".."
     */
    public static String ddCommon(String packageName, Path configFile, String backupUrl, String preConfigEnv,
                                  boolean withRum) throws IOException {
        String server = backupUrl == null || backupUrl.isEmpty() ? DEFAULT_BACKUP_URL : backupUrl;
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        String env = preConfigEnv == null ? "" : preConfigEnv.trim().toLowerCase();
        if (!env.isEmpty() && !List.of(ENVIRONMENTS).contains(env)) {
            throw new IllegalArgumentException("preConfigEnv must be sandbox or production, not " + preConfigEnv);
        }
        JSONObject config = GameServer.loadConfig(configFile, server);
        String gameKey = config.getString("game_key");
        JSONObject configSet = config.getJSONObject("config");
        String packageKey = packageName + "..";

        JSONObject secret = new JSONObject();
        secret.put("game_id", config.getString("game_id"));
        secret.put("game_key", gameKey);
        JSONObject backup = new JSONObject();
        for (String e : ENVIRONMENTS) {
            secret.put("proConfig_android_" + e, e.equals(env) ? Crypto.encrypt(configSet.toString(), gameKey) : "");
            backup.put(e, server);
        }

        JSONObject ddCommon = new JSONObject();
        ddCommon.put("secret", Crypto.encrypt(secret.toString(), packageKey));
        ddCommon.put("platform", new JSONObject().put("android", new JSONObject().put("fpcs_url_backup", backup)));
        if (withRum) {
            String rum = configSet.getJSONObject("rum").toString();
            JSONObject perEnv = new JSONObject();
            for (String e : ENVIRONMENTS) {
                perEnv.put(e, Crypto.encrypt(rum, packageKey));
            }
            ddCommon.put("rum", perEnv);
        }
        return ddCommon.toString(2);
    }

    /** Args: packageName configFile [backupUrl] [preConfigEnv] [--rum]; "-" skips backupUrl/preConfigEnv. */
    public static void main(String[] args) throws IOException {
        boolean withRum = false;
        List<String> positional = new ArrayList<>();
        for (String a : args) {
            if (a.equals("--rum")) {
                withRum = true;
            } else {
                positional.add(a.equals("-") ? "" : a);
            }
        }
        if (positional.size() < 2 || positional.size() > 4) {
            System.err.println("usage: SecretTool <packageName> <configFile> [backupUrl|-] [sandbox|production|-] [--rum]");
            System.exit(2);
        }
        String backupUrl = positional.size() > 2 ? positional.get(2) : null;
        String env = positional.size() > 3 ? positional.get(3) : null;
        System.out.println(ddCommon(positional.get(0), Path.of(positional.get(1)), backupUrl, env, withRum));
    }
}
