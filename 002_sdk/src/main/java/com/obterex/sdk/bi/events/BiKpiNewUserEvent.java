/*
 * Core "new_user" event; its base constructor also sends a matching RUM trace.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;

public class BiKpiNewUserEvent extends BiBaseEvent implements Proguard{


    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
