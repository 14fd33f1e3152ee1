/*
 * Each typed getter fixes the resource type and calls Resources.getIdentifier in the application's
 * own package. For example, getLayoutId(context, "main") looks up layout/main. getString chains
 * the lookup to Context.getString.
 */
package com.obterex.sdk.utils;

import android.content.Context;

/**
 * Looks resources up by name in the application's package, so that no R class is needed.
 * An id of 0 means that no such resource exists.
 */
public class ResourceUtils {

    private static int getIdentifier(Context context, String name, String type) {
        // Searches only the application's package, so framework resources are not found.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getDimenId(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static String getString(Context context, String name) {
        // When the name does not exist, the id is 0 and Context.getString throws
        // Resources.NotFoundException.
        return context.getString(getStringId(context, name));
    }
}
