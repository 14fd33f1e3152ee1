/*
 * Callback for sending a game request; success passes the request id and the list of subject ids,
 * and failure passes an ObterexError.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import java.util.List;

public interface OnFacebookSendGameRequestListener {
    void onSuccess(String requestId, List<String> subjectIds);
    void onError(ObterexError error);
}
