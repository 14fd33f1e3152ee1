package com.obterex.sdk.dynamicproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method intercepted by {@link AopProcesser}; tag names the callback.
 */
@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface MethodAnnotation {
    // The value "onActivityResumed" turns on the launch-activity filter in AopProcesser.
    String tag();
    // Used as the log tag for messages about the intercepted method.
    String clazz();
}
