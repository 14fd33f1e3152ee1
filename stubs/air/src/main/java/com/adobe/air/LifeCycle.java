// Stand-in for the Adobe AIR runtime (not the real one): a listener of both the activity's
// results and its state changes.
package com.adobe.air;

public interface LifeCycle extends AndroidActivityWrapper.ActivityResultCallback,
        AndroidActivityWrapper.StateChangeCallback {
}
