// Stand-in for the Helpshift support SDK (not the real library): whether an activity runs full screen.
package com.helpshift.util;

import android.app.Activity;
import android.view.WindowManager;

public class ActivityUtil {
    public static boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
