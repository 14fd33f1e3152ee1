/*
 * Core "session_end" event. Construction throws when no session has started; otherwise it notifies
 * ObterexSdk and then records the session length as a string.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;

public class BiKpiSessionEndEvent extends BiBaseEvent implements Proguard{


    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        ObterexSdk.onSessionEnd();
        try {
            properties.addProperty("session_length", ContextUtils.getSessionLength() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
