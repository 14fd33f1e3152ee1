package com.obterex.sdk.dynamicproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an activity whose onCreate and onActivityResult calls are forwarded to the SDK.
 */
@Target(value = {ElementType.TYPE})
public @interface AnnotationActivity {

}
