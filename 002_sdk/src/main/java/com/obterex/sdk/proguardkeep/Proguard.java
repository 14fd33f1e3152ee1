package com.obterex.sdk.proguardkeep;

/**
 * Interface to be used by all Java classes that
 * should not be affected by proguard.
 */
public interface Proguard {
}
