/*
 * Receiver that forwards each intent it gets, together with its context, straight to
 * ObterexSdk.onInstallReferrerReceiver without checking the action.
 */
package com.obterex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ObterexInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ObterexSdk.onInstallReferrerReceiver(context, intent);
    }
}
