/*
 * Builds a BI event from a caller-supplied JSON object, copying each of its keys into the
 * properties the base constructor already filled.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

public class BiCustomEvent extends BiBaseEvent implements Proguard {
    public BiCustomEvent(String eventName, EventTag eventTag, JsonObject properties) {
        super(eventName, eventTag);
        // Caller keys are added after the common ones, so a key such as level replaces the common
        // value. A failed copy is printed and the loop goes on.
        for (String key : properties.keySet()) {
            try {
                super.properties.add(key, properties.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public BiCustomEvent(String eventName, JsonObject properties) {
        super(eventName, EventTag.Custom);
        for (String key : properties.keySet()) {
            try {
                super.properties.add(key, properties.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
