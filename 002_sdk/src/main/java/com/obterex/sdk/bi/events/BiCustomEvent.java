/*
 * Event whose properties come from a caller-supplied JSON object; it is tagged Custom unless a tag
 * is given.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

public class BiCustomEvent extends BiBaseEvent implements Proguard{

    public BiCustomEvent(String eventname, EventTag eventTag, JsonObject jsonObject) {
        super(eventname, eventTag);
        // Each top-level key is copied after the base fields, so a matching key such as "level"
        // replaces the base value. A null object throws on keySet().
        for (String key : jsonObject.keySet()) {
            try {
                properties.add(key, jsonObject.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public BiCustomEvent(String eventname, JsonObject jsonObject) {
        super(eventname, EventTag.Custom);
        for (String key : jsonObject.keySet()) {
            try {
                properties.add(key, jsonObject.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
