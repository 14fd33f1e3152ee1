/*
 * Runtime-retained marker for methods and constructors that records a class name in clazz,
 * readable by reflection.
 */
package com.obterex.sdk.dynamicproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface LogAnnotation {
    String clazz();
}
