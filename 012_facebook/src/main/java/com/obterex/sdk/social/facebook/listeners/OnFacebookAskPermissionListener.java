/*
 * Callback for a permission request; success carries no data, and failure passes an ObterexError.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

public interface OnFacebookAskPermissionListener {
    void onSuccess();
    void onError(ObterexError error);
}
