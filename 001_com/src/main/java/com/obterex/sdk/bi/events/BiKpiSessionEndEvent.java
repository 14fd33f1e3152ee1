package com.obterex.sdk.bi.events;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;

public class BiKpiSessionEndEvent extends BiBaseEvent implements Proguard {
    public BiKpiSessionEndEvent() {
        // The base constructor runs before ObterexSdk.onSessionEnd(), and session_length is read
        // after that call and sent as a string.
        super("session_end", EventTag.Core);
        ObterexSdk.onSessionEnd();
        try {
            super.properties.addProperty("session_length", ContextUtils.getSessionLength() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
