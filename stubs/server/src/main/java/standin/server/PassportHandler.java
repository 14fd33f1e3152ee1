// Stand-in for the game's server (not the real one): the passport (account) API,
// POST <passport endpoint>/client_api.php?ver=3 and /server_api.php with the "method" form param.
// Accounts, passwords, sessions and bound platform ids are kept in memory and every answer is made
// from the request and that state: {"status":1,"data":{...}} or {"status":0,"error":<code>}.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PassportHandler implements HttpHandler {

    // error codes (the SDK's ObterexError codes)
    public static final int WRONG_GAME_ID = 1103;
    public static final int WRONG_EMAIL = 1104;
    public static final int WRONG_PASSWORD = 1105;
    public static final int WRONG_GUID = 1106;
    public static final int EMAIL_EXISTED = 1107;
    public static final int ACCOUNT_BOUND = 1109;
    public static final int EMAIL_NOT_FOUND = 1110;
    public static final int PASSWORD_LENGTH = 1112;
    public static final int PASSWORD_NOT_CHANGED = 1116;
    public static final int FAILED_CHANGE_PASSWORD = 1117;
    public static final int ACCOUNT_NOT_FOUND = 1118;
    public static final int WRONG_PLATFORM_ID = 1123;
    public static final int SESSION_NOT_FOUND = 1128;
    public static final int SESSION_EXPIRED = 1129;
    public static final int BAD_PLATFORM_TOKEN = 1131;
    public static final int BAD_PLATFORM_TYPE = 1132;

    /** Lifetime of a session, in seconds. */
    public static final long SESSION_SECONDS = 7 * 24 * 3600;

    private static final class Account {
        String fpid;
        String email;
        String password;
        long createdTs = System.currentTimeMillis() / 1000;
        final List<String> platformIds = new ArrayList<>();
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private final GameServer server;
    private final Map<String, Account> accounts = new HashMap<>(); // by fpid
    private final Map<String, String> byGuid = new HashMap<>();
    private final Map<String, String> byEmail = new HashMap<>(); // lower-cased email
    private final Map<String, String> byPlatform = new HashMap<>(); // "fb:<uid>"
    private final Map<String, String> sessionFpid = new HashMap<>();
    private final Map<String, Long> sessionEnd = new HashMap<>(); // millis
    private long nextFpid = 10000001;

    public PassportHandler(GameServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith("/client_api.php") && !path.endsWith("/server_api.php")) {
            Http.text(ex, 404, "no such API: " + path);
            return;
        }
        Map<String, String> p = Http.params(ex);
        JSONObject reply = new JSONObject();
        try {
            JSONObject data = answer(p);
            reply.put("status", 1).put("data", data);
        } catch (Failure f) {
            reply.put("status", 0).put("error", f.code);
        }
        server.log("  passport " + p.get("method") + " -> " + reply);
        Http.json(ex, 200, reply);
    }

    private synchronized JSONObject answer(Map<String, String> p) throws Failure {
        if (!server.gameId().equals(p.get("game_id"))) {
            throw new Failure(WRONG_GAME_ID);
        }
        String method = String.valueOf(p.get("method"));
        switch (method) {
            case "express_signin":
                return expressSignin(p);
            case "signin":
                return signin(p);
            case "signup":
                return signup(p);
            case "login_with_sns":
                return loginWithSns(p);
            case "check_session":
                return checkSession(p);
            case "get_account_info":
                return accountInfo(account(p.get("fpid")));
            case "change_password":
                return changePassword(p);
            case "reset_password":
                return new JSONObject().put("fpid", accountByEmail(p.get("email")).fpid);
            case "retrieve_signin_methods":
                return signinMethods();
            case "social_to_fpid":
                return socialToFpid(p);
            default:
                throw new Failure(9999);
        }
    }

    private JSONObject expressSignin(Map<String, String> p) throws Failure {
        String guid = p.get("guid");
        if (empty(guid)) {
            throw new Failure(WRONG_GUID);
        }
        String fpid = byGuid.get(guid);
        if (fpid != null) {
            return signedIn(accounts.get(fpid), false);
        }
        Account a = newAccount();
        byGuid.put(guid, a.fpid);
        return signedIn(a, true);
    }

    private JSONObject signin(Map<String, String> p) throws Failure {
        Account a = accountByEmail(p.get("email"));
        if (!String.valueOf(p.get("password")).equals(a.password)) {
            throw new Failure(WRONG_PASSWORD);
        }
        return signedIn(a, false);
    }

    /** Registers an email account, or (with fpid) binds the email to that account. */
    private JSONObject signup(Map<String, String> p) throws Failure {
        String email = p.get("email");
        String password = String.valueOf(p.get("password"));
        if (!validEmail(email)) {
            throw new Failure(WRONG_EMAIL);
        }
        if (password.length() < 6) {
            throw new Failure(PASSWORD_LENGTH);
        }
        String owner = byEmail.get(email.toLowerCase());
        boolean bind = p.containsKey("fpid");
        Account a = bind ? account(p.get("fpid")) : null;
        if (owner != null) {
            // a bind with the owner's own password answers with the account the email is bound to
            if (bind && password.equals(accounts.get(owner).password)) {
                return signedIn(accounts.get(owner), false);
            }
            throw new Failure(EMAIL_EXISTED);
        }
        if (bind && a.email != null) {
            throw new Failure(ACCOUNT_BOUND);
        }
        boolean isNew = a == null;
        if (isNew) {
            a = newAccount();
        }
        a.email = email;
        a.password = password;
        byEmail.put(email.toLowerCase(), a.fpid);
        return signedIn(a, isNew);
    }

    /** Signs in with a platform id, or (with fpid) binds it to that account. */
    private JSONObject loginWithSns(Map<String, String> p) throws Failure {
        String platformId = String.valueOf(p.get("platform_id"));
        int colon = platformId.indexOf(':');
        if (colon <= 0 || colon == platformId.length() - 1) {
            throw new Failure(WRONG_PLATFORM_ID);
        }
        if (empty(p.get("access_token"))) {
            throw new Failure(BAD_PLATFORM_TOKEN);
        }
        String owner = byPlatform.get(platformId);
        if (owner != null) {
            // a bind of a platform id bound elsewhere answers with the account it is bound to
            return signedIn(accounts.get(owner), false);
        }
        Account a = p.containsKey("fpid") ? account(p.get("fpid")) : newAccount();
        String prefix = platformId.substring(0, colon + 1);
        for (String id : a.platformIds) {
            if (id.startsWith(prefix)) {
                throw new Failure(ACCOUNT_BOUND);
            }
        }
        a.platformIds.add(platformId);
        byPlatform.put(platformId, a.fpid);
        return signedIn(a, !p.containsKey("fpid"));
    }

    private JSONObject checkSession(Map<String, String> p) throws Failure {
        String key = p.get("session_key");
        String fpid = key == null ? null : sessionFpid.get(key);
        if (fpid == null) {
            throw new Failure(SESSION_NOT_FOUND);
        }
        long left = (sessionEnd.get(key) - System.currentTimeMillis()) / 1000;
        if (left <= 0) {
            throw new Failure(SESSION_EXPIRED);
        }
        return new JSONObject().put("fpid", fpid).put("expire_in", left);
    }

    private JSONObject accountInfo(Account a) {
        JSONArray ids = new JSONArray();
        for (String id : a.platformIds) {
            ids.put(id);
        }
        JSONObject data = new JSONObject().put("fpid", a.fpid).put("platform_ids", ids);
        if (a.email != null) {
            data.put("email", a.email);
        }
        return data;
    }

    private JSONObject changePassword(Map<String, String> p) throws Failure {
        Account a = account(p.get("fpid"));
        String newPassword = String.valueOf(p.get("new_password"));
        if (a.password == null) {
            throw new Failure(FAILED_CHANGE_PASSWORD);
        }
        if (!a.password.equals(p.get("old_password"))) {
            throw new Failure(WRONG_PASSWORD);
        }
        if (newPassword.length() < 6) {
            throw new Failure(PASSWORD_LENGTH);
        }
        if (newPassword.equals(a.password)) {
            throw new Failure(PASSWORD_NOT_CHANGED);
        }
        a.password = newPassword;
        return new JSONObject().put("fpid", a.fpid);
    }

    /** Express and email, then the social adapters of the config served. */
    private JSONObject signinMethods() {
        JSONArray methods = new JSONArray().put("express").put("email");
        JSONObject social = server.configSet().optJSONObject("social");
        JSONArray adapters = social == null ? null : social.optJSONArray("adapters");
        for (int i = 0; adapters != null && i < adapters.length(); i++) {
            methods.put(adapters.optString(i));
        }
        return new JSONObject().put("signin_methods", methods);
    }

    /** social_type "fb-business" (the part before '-' is the platform), social_ids "1,2,3". */
    private JSONObject socialToFpid(Map<String, String> p) throws Failure {
        String type = p.get("social_type");
        if (empty(type)) {
            throw new Failure(BAD_PLATFORM_TYPE);
        }
        String prefix = type.split("-")[0] + ":";
        JSONObject found = new JSONObject();
        for (String id : String.valueOf(p.get("social_ids")).split(",")) {
            String fpid = byPlatform.get(prefix + id.trim());
            if (fpid != null) {
                found.put(id.trim(), fpid);
            }
        }
        return new JSONObject().put("social_ids", found);
    }

    private Account newAccount() {
        Account a = new Account();
        a.fpid = String.valueOf(nextFpid++);
        accounts.put(a.fpid, a);
        return a;
    }

    private Account account(String fpid) throws Failure {
        Account a = fpid == null ? null : accounts.get(fpid);
        if (a == null) {
            throw new Failure(ACCOUNT_NOT_FOUND);
        }
        return a;
    }

    private Account accountByEmail(String email) throws Failure {
        if (!validEmail(email)) {
            throw new Failure(WRONG_EMAIL);
        }
        String fpid = byEmail.get(email.toLowerCase());
        if (fpid == null) {
            throw new Failure(EMAIL_NOT_FOUND);
        }
        return accounts.get(fpid);
    }

    /** A new session for the account, with the login fields the SDK reads. */
    private JSONObject signedIn(Account a, boolean isNew) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessionFpid.put(key, a.fpid);
        sessionEnd.put(key, System.currentTimeMillis() + SESSION_SECONDS * 1000);
        JSONObject data = new JSONObject().put("fpid", a.fpid).put("session_key", key)
                .put("session_expire_in", SESSION_SECONDS).put("created_ts", String.valueOf(a.createdTs))
                .put("is_new", isNew);
        if (a.email != null) {
            data.put("email", a.email);
        }
        return data;
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
