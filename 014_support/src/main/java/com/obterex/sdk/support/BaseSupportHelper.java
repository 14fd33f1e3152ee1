/*
 * Base type for support helpers: subclasses must implement initialize, and install-referrer events
 * default to a no-op.
 */
package com.obterex.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import org.json.JSONObject;

public abstract class BaseSupportHelper extends BaseModule {
    public abstract void initialize(JSONObject moduleConfig) throws Exception;

    public void onInstallReferrerReceiver(Context context, Intent intent){};
}
