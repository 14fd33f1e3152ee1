/*
 * Callback for a friends query; success passes the friend info as a JSONArray, and failure passes
 * an ObterexError.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import org.json.JSONArray;

public interface OnFacebookGetGameFriendsListener {
    void onSuccess(JSONArray friendsInfo);
    void onError(ObterexError error);
}
