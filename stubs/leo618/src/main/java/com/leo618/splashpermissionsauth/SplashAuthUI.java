// Small replacement for the com.leo618 splash-permission library: checks permissions, and a
// screen that asks for them and answers its caller with RESULT_OK when all are granted.
package com.leo618.splashpermissionsauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

/**
 * check needs every permission granted to this process. The screen requests the permissions passed
 * to launch and finishes with RESULT_OK only when check then finds them all granted.
 */
public class SplashAuthUI extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";

    public static boolean check(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void launch(Activity activity, int requestCode, String... permissions) {
        activity.startActivityForResult(new Intent(activity, SplashAuthUI.class)
                .putExtra(EXTRA_PERMISSIONS, permissions), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        setResult(check(this, permissions) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
