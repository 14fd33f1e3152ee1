/*
 * Two event categories; getTagSuffix gives ".core" or ".custom".
 */
package com.obterex.sdk.bi.events;

public enum EventTag {
    Core,
    Custom;
    public String getTagSuffix() {
        return "." + this.name().toLowerCase();
    }
}
