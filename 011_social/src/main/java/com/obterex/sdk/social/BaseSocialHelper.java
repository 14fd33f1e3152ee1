package com.obterex.sdk.social;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

/**
 * Subclasses own helperInitialized; ObterexSocial registers a helper only when its initialize
 * returns without throwing.
 */
public abstract class BaseSocialHelper extends BaseModule {
    protected JSONObject helperConfig;
    protected boolean helperInitialized;

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract String getPlatformName();

    public abstract void login(ObterexCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    public boolean isHelperInitialized() {
        return helperInitialized;
    }
}
