/*
 * Adds caller-supplied fields to a base event. After RumBaseEvent fills properties, each top-level
 * member of the extra object is copied in by key, replacing a base value of the same name. A null
 * or empty object adds nothing, and a key that throws is printed and skipped.
 */
package com.obterex.sdk.rum.events;

import com.obterex.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Set;

public class RumTraceNormalEvent extends RumBaseEvent implements Proguard {

    public RumTraceNormalEvent(String eventName) {
        super(eventName);
    }

    public RumTraceNormalEvent(String eventName, JsonObject extralProperties) {
        super(eventName);
        try {
            if (extralProperties != null && extralProperties.size() > 0) {
                Set<String> keys = extralProperties.keySet();
                Iterator<String> keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    try {
                        properties.add(key, extralProperties.get(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
