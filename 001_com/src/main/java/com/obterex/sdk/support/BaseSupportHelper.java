/*
 * Abstract base for support helpers: subclasses must supply initialize, while install-referrer
 * broadcasts are accepted and ignored unless a subclass overrides that method.
 */
package com.obterex.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import org.json.JSONObject;

/**
 * Defines the interface for all support modules
 */
public abstract class BaseSupportHelper extends BaseModule {

    @Override
	public abstract void initialize(JSONObject helperConfig) throws Exception;

    @Override
    public void onInstallReferrerReceiver(Context context, Intent installReferrerData) {}

}
