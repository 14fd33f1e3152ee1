// Stand-in for the Adobe AIR runtime (not the real one): an extension context; a status event
// is logged (tag "FREContext", "<level> <- <code>") where the runtime would hand it to ActionScript.
package com.adobe.fre;

import android.app.Activity;
import android.util.Log;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext {

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    public void dispatchStatusEventAsync(String code, String level) {
        Log.i("FREContext", level + " <- " + code);
    }
}
