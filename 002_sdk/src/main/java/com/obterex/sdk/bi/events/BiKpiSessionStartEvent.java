/*
 * Core "session_start" event. ObterexSdk.onSessionStart() runs only after the base payload,
 * including session_id, has been built.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.proguardkeep.Proguard;

public class BiKpiSessionStartEvent extends BiBaseEvent implements Proguard{


    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
        ObterexSdk.onSessionStart();

    }
}
