/*
 * Checks the whole text against Android's EMAIL_ADDRESS pattern; null gives false.
 */
package com.obterex.sdk.utils;

import android.util.Patterns;

public class LibStringUtil {

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
