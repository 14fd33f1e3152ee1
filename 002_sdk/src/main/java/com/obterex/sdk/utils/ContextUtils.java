/*
 * Holds the SDK's process-wide state in static fields: the current activity, the user, the game id
 * and key, the foreground and offline flags, and the session id with its timestamps. initialize
 * must run first, because it creates the UserInfo that startSession, createSessionId and both
 * onUserInfoUpdate methods write into, and it saves the game id to local storage. startSession
 * puts the uid on that user and then builds a session id, which stays fixed until endSession or
 * clearSessionId drops it. The two signature helpers sign request data with the stored game id and
 * key.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.proguardkeep.Proguard;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class ContextUtils implements Proguard {
    /**
     * Public and non-final, so code elsewhere can change it directly; initialize sets it, and the
     * session id and makeSignatureV3 read it.
     */
    public static String gameId;

    private static final String LOG_TAG = ContextUtils.class
            .getSimpleName();
    private static Activity currentActivity;
    private static UserInfo currentUser;
    private static String externalIp;
    private static boolean isAppInForeground;
    private static boolean isOffLineMode;
    private static String gameKey;
    private static String sessionId;
    private static long sessionStartTs;
    private static long sessionEndTs;

    /**
     * Keys under which LocalStorageUtils keeps the latest game id, server id, level and VIP level;
     * initialize and both onUserInfoUpdate methods write them.
     */
    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    public static final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";

    private static String phantomFpid;

    /**
     * Calling this again replaces the user with a new empty UserInfo, so the uid and game details
     * set earlier are lost.
     */
    public static void initialize(Activity activity, String gameId, String gameKey) {
        ContextUtils.currentActivity = activity;
        ContextUtils.currentUser = new UserInfo();
        ContextUtils.gameId = gameId;
        ContextUtils.gameKey = gameKey;
        LocalStorageUtils.save(activity, KEY_RECENTLY_GAMEID, gameId);
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    public static void setIsAppInForeground(boolean isAppInForeground) {
        ContextUtils.isAppInForeground = isAppInForeground;
    }

    public static boolean isOffLineMode() {
        return isOffLineMode;
    }

    public static void setIsOffLineMode(boolean isOffLineMode) {
        ContextUtils.isOffLineMode = isOffLineMode;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        ContextUtils.currentActivity = activity;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo currentUser) {
        ContextUtils.currentUser = currentUser;
    }

    public static String getExternalIp() {
        return externalIp;
    }

    @Deprecated
    public static void setExternalIp(String externalIp) {
        ContextUtils.externalIp = externalIp;
    }

    public static String getPhantomFpid() {
        return phantomFpid;
    }

    public static void setPhantomFpid(String phantomFpid) {
        ContextUtils.phantomFpid = phantomFpid;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static long getSessionStartTs() {
        return sessionStartTs;
    }

    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    /**
     * Each call overwrites sessionEndTs with the current time. Before any session id is built,
     * sessionStartTs is 0, so the result equals the current epoch time in milliseconds.
     */
    public static long getSessionLength() {
        sessionEndTs = System.currentTimeMillis();
        return sessionEndTs - sessionStartTs;
    }

    /**
     * currentUser must already exist, from initialize or setCurrentUser. If a session id already
     * exists, only the uid changes and the old id and start time stay.
     */
    public static void startSession(String uid) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session started");

        currentUser.setUid(uid);
        createSessionId();
    }

    public static void createSessionId() {
        // Keeping an existing id means a new id and a new start time need clearSessionId or
        // endSession first.
        if (!TextUtils.isEmpty(sessionId)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:has exist");
            return;
        }
        // In offline mode with no uid yet, the device's Android ID takes the place of the uid in
        // the id.
        if (isOffLineMode && (currentUser == null || TextUtils.isEmpty(currentUser.getUid()))) {
            // -> a<gameid-padding-left-with-0-6><androidid-padding-left-with-0-12><timestamp-in-ms>
            String padLeftGameId = String.format("%6s", gameId).replace(' ', '0');
            String padLeftFpid = String.format("%12s", DeviceUtils.getAndroidId(currentActivity)).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();
            sessionId = String.format("a%s%s%d", padLeftGameId, padLeftFpid, sessionStartTs);
        } else {
            // A null uid leaves no id and no start time. An empty uid passes this check and pads
            // to twelve zeros.
            if (currentUser == null || currentUser.getUid() == null) {
                return;
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session id created");
            String padLeftGameId = String.format("%6s", gameId).replace(' ', '0');
            String padLeftFpid = String.format("%12s", currentUser.getUid()).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();
            sessionId = String.format("a%s%s%d", padLeftGameId, padLeftFpid, sessionStartTs);
        }

    }

    /**
     * @deprecated use {@link #onUserInfoUpdate(UserInfo)} instead
     */
    @Deprecated
    public static void onUserInfoUpdate(Map<String, String> userInfo) {
        String gameServerId = userInfo.get("serverId");
        String gameUserId = userInfo.get("gameUserId");
        String gameUserName = userInfo.get("userName");
        String level = userInfo.get("userLevel");
        String vipLevel = userInfo.get("userVipLevel");
        boolean isPaidUser = false;
        // Only the exact string "true" marks the user as paid; any other value leaves it false.
        if (userInfo.containsKey("isPaidUser")) {
            if (userInfo.get("isPaidUser").equals("true")) {
                isPaidUser = true;
            }
        }
        // Only non-null values are saved locally, but update still receives the nulls.
        if (gameServerId != null) {
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_SERVERID, gameServerId);
        }
        if (level != null) {
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_LEVEL, level);
        }
        if (vipLevel != null) {
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_VIPLEVEL, vipLevel);
        }
        ContextUtils.currentUser.update(gameServerId, gameUserId,
                gameUserName, level, vipLevel, isPaidUser);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "User information updated");

    }

    public static void onUserInfoUpdate(UserInfo userInfo) {
        if (userInfo != null) {
            ContextUtils.currentUser.update(
                    userInfo.getGameServerId(),
                    userInfo.getGameUserId(),
                    userInfo.getGameUserName(),
                    userInfo.getLevel(),
                    userInfo.getVipLevel(),
                    userInfo.isPaidUser());
            // The values saved are read back from currentUser after update, so storage holds
            // whatever update kept, not the raw argument.
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_SERVERID, ContextUtils.currentUser.getGameServerId());
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_LEVEL, ContextUtils.currentUser.getLevel());
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_VIPLEVEL, ContextUtils.currentUser.getVipLevel());
        }
        // Logged even when userInfo is null and nothing changed.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "User information updated");
    }

    public static void clearSessionId() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "Session ID cleared");
        sessionId = null;
    }

    /**
     * The timestamps are not reset, so getSessionLength still measures from the last start until a
     * new id is built.
     */
    public static void endSession() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session ended");
        externalIp = null;
        clearSessionId();
    }

    /**
     * The parts are joined with colons in this fixed order before hashing. Example: obterexId
     * "u1", ts "100", secret "s" give "u1:100:s".
     */
    public static String makeSignature(String obterexId, String ts, String secret) {
        String signatureStr = String.format("%s:%s:%s", obterexId, ts, secret);
        return DeviceUtils.md5(signatureStr);
    }

    public static String makeSignatureV3(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        // Entries are joined in the map's iteration order with no encoding, so the same pairs in a
        // different order give a different signature. For example, a=1 then b=2 gives "a=1&b=2".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append("&");
            }
            query.append(entry.getKey()).append("=").append(entry.getValue());
        }
        try {
            String sign = DeviceUtils.encryptHmacSha256(query.toString(), ContextUtils.getGameKey());
            // With gameId "123" the result is "FP 123:" followed by the HMAC-SHA256 output keyed
            // with the game key.
            return String.format("%s%s:%s", "FP ", ContextUtils.getGameId(), sign);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            // A null return means the HMAC could not be computed.
            return null;
        }
    }
}
