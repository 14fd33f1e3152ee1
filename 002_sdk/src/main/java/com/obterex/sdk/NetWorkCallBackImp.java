/*
 * Receiver that passes its context to ObterexSdk.checkNetWork for whatever intent it is delivered,
 * without reading that intent.
 */
package com.obterex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetWorkCallBackImp extends BroadcastReceiver {
    public static String NETWORKCALL_ACTION = "android.net.conn.CONNECTIVITY_CHANGE.dd";

    @Override
    public void onReceive(Context context, Intent intent) {
        ObterexSdk.checkNetWork(context);
    }
}
