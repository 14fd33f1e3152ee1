/*
 * Mutable holder for the current player's account and in-game profile, filled in piece by piece
 * through the update overloads and setUid, and serialized to a compact JSON string by toString.
 * Level and VIP level start at "0". reset sets most fields back to null and isPaidUser to false so
 * the object can be reused.
 */
package com.obterex.sdk.internal;

import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User信息。
 *
 */
public class UserInfo implements Proguard {
    private String uid; // 玩家uid
    private String gameServerId; // 游戏中serviceId
    private String gameUserId; // 游戏中userId
    private String gameUserName; // 游戏中昵称
    /**
     * Defaults to "0", so a fresh object reports level "0" in toString until update supplies
     * another value.
     */
    private String level = "0"; // 等级
    private String vipLevel = "0"; // vip 等级
    private boolean isPaidUser; // 是否付过费
    private String accountType; // user login type
    private String socialId; //social id如果是social login(facebook id, line id or sina id ...)
    private String email; //如果绑定email，则返回一个邮箱地址，默认返回null
    private String uidCreateTs; //uid 的创建时间

    public UserInfo() {

    }

    public UserInfo(String uid) {
        this.uid = uid;
    }

    /**
     * Sets the in-game profile; a null or empty level or vipLevel passed here makes toString drop
     * that key.
     */
    public void update(String serviceId, String userId, String userName, String level, String vipLevel, boolean isPaidUser) {
        this.gameServerId = serviceId;
        this.gameUserId = userId;
        this.gameUserName = userName;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaidUser;
    }

    public void update(String accountType, String socialId, String email, int levelint, int extra, boolean isPaidUser) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
    }

    /**
     * Sets the account details together with uidCreateTs, which toString does not output.
     */
    public void update(String accountType, String socialId, String email, String uidCreateTs) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
        this.uidCreateTs = uidCreateTs;
    }

    public void reset() {
        this.uid = null;
        this.gameServerId = null;
        this.gameUserId = null;
        this.gameUserName = null;
        // level and vipLevel become null rather than "0", so after reset toString omits them
        // instead of printing the defaults.
        this.level = null;
        this.vipLevel = null;
        this.isPaidUser = false;
        this.accountType = null;
        this.socialId = null;
        this.email = null;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }

    public String getLevel() {
        return level;
    }

    public String getUid() {
        return uid;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getEmail() {
        return email;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }

    /**
     * Builds JSON from only the non-empty string fields, while isPaidUser is always written. For
     * example, new UserInfo("42") gives uid "42", level "0", vipLevel "0" and isPaidUser false. On
     * a JSONException, the partly filled object is still returned as a string.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();

        try {
            if (!TextUtils.isEmpty(uid))
                json.put("uid", uid);
            if (!TextUtils.isEmpty(gameServerId))
                json.put("gameServerId", gameServerId);
            if (!TextUtils.isEmpty(gameUserId))
                json.put("gameUserId", gameUserId);
            if (!TextUtils.isEmpty(gameUserName))
                json.put("gameUserName", gameUserName);
            if (!TextUtils.isEmpty(level))
                json.put("level", level);
            if (!TextUtils.isEmpty(vipLevel))
                json.put("vipLevel", vipLevel);
            json.put("isPaidUser", isPaidUser);
            if (!TextUtils.isEmpty(accountType))
                json.put("accountType", accountType);
            if (!TextUtils.isEmpty(socialId))
                json.put("socialId", socialId);
            if (!TextUtils.isEmpty(email))
                json.put("email", email);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
