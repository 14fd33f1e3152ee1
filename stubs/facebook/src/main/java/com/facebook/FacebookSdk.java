// Stand-in for the Facebook SDK (not the real library).
package com.facebook;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
