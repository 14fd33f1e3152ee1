/*
 * Abstract base for pluggable SDK modules. A subclass must supply initialize(config), which may
 * throw. It may also override any of the empty hooks for user login and logout, social login,
 * payments, sessions, trace events, network changes, activity lifecycle, activity results and
 * install referrer broadcasts. The base never sets moduleInitialized, so isModuleInitialized
 * returns false until a subclass sets it. moduleConfig likewise stays null unless a subclass
 * stores the config.
 */
package com.obterex.sdk;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

public abstract class BaseModule implements Proguard {

    protected JSONObject moduleConfig;
    protected boolean moduleInitialized;

    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * Removes every "Obterex" from the simple class name and lowercases the rest, e.g.
     * ObterexFacebook becomes "facebook".
     */
    public String getModuleName() {
        // getClass() gives the runtime subclass, so the name comes from it and not from
        // BaseModule; an anonymous subclass has an empty simple name and yields "".
        String name = this.getClass().getSimpleName();
        // replaceAll takes a regex, but "Obterex" has no special characters, so each occurrence is
        // removed literally before lowercasing.
        return name.replaceAll("Obterex", "").toLowerCase();
    }

    public boolean isModuleInitialized() {
        return this.moduleInitialized;
    }

    public boolean isHelperEnabled(String helperName) {
        return false;
    }

    public boolean isUserLoginRequired() {
        return false;
    }

    public void onNewUser(String obterexId) {
    }

    public void onUserLogin(String obterexId) {
    }

    public void onUserLogout() {
    }

    public void onSocialLogin(String accountType, ObterexCallback callback) {
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
    }

    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
    }

    public void onSessionStart() {
    }

    public void onSesseionEnd() {
    }

    /**
     * dataChannelType takes ObterexDataChannelType values.
     */
    public void onTraceData(String event, JSONObject data, int dataChannelType) {
    }

    public void netWorkConnection(boolean netConnection) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onInstallReferrerReceiver(final Context context, final Intent intent) {
        // do nothing
    }

}
