/*
 * Base for marketing adapters: an abstract config-driven initialize, a shared init flag and
 * config, and an install-referrer hook that does nothing unless overridden.
 */
package com.obterex.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import org.json.JSONObject;

public abstract class BaseMarketingHelper extends BaseModule {

    protected boolean helperInitialized;
    protected JSONObject helperConfig;

    public abstract void initialize(JSONObject config)  throws Exception;

    public void onInstallReferrerReceiver(Context context, Intent intent) {

    }
}
