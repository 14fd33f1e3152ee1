package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

/**
 * Callback for sharing; success passes the post id, failures a ObterexError.
 */
public interface OnFacebookShareListener {
    void onSuccess(String postId);
    void onError(ObterexError error);
}
