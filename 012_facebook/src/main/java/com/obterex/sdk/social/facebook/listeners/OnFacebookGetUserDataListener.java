package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;

/**
 * Callback for reading user data; success passes a SocialUser, failures a ObterexError.
 */
public interface OnFacebookGetUserDataListener {
    void onSuccess(SocialUser socialUser);
    void onError(ObterexError error);
}
