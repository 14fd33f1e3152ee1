package com.obterex.sdk;

import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

/**
 * Failures arrive through onError as a ObterexError, and successes through onSuccess as a JSON
 * result.
 */
public interface ObterexCallback extends Proguard {
    void onError(ObterexError error);

    void onSuccess(JSONObject result);
}
