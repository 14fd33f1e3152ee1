/*
 * Holds a social account's profile fields and access token, fixed at construction, with a JSON
 * view of them.
 */
package com.obterex.sdk.social;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialUser {
    private String uid;
    private String pic;
    private String name;
    private String gender;
    private String email;
    private String accessToken;

    /**
     * Arguments are stored as given, in this parameter order; null values are accepted and kept.
     */
    public SocialUser(String id, String picture, String nickname, String sex, String mail, String token) {
        uid = id;
        pic = picture;
        name = nickname;
        gender = sex;
        email = mail;
        accessToken = token;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getPic() {
        return pic;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Only the token key is renamed, to access_token. Putting a null value removes the key, so
     * null fields are absent from the result rather than JSON null. Returns null only if a
     * JSONException occurs.
     */
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("uid", uid);
            obj.put("pic", pic);
            obj.put("name", name);
            obj.put("gender", gender);
            obj.put("email", email);
            obj.put("access_token", accessToken);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }
}
