// Small replacement for androidx.multidex (served only as an AAR), handing on to the framework:
// ART (API 21+) loads all of an app's dex files itself, so there is nothing to install.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
