/*
 * Requests runtime permissions for the host Activity: requestPermission always adds
 * READ_PHONE_STATE to the caller's list, findRequestPermission checks each entry against the app's
 * manifest declarations and keeps those not yet granted according to checkPermission, and the rest
 * are requested through Activity.requestPermissions called by reflection. A static counter shared
 * by all calls limits how many requests are sent per process.
 */
package com.obterex.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionUtil {
    private static String TAG = PermissionUtil.class.getSimpleName();
    private static int REQUEST_PERMISSION_COUNT = 3;
    /**
     * Decremented each time a request is sent and never reset here, so after three requests later
     * calls only log the missing permissions.
     */
    private static int requestCount = REQUEST_PERMISSION_COUNT;
    /**
     * Passed as the request code, so results reach the Activity's onRequestPermissionsResult with
     * 1024.
     */
    public static int REQUEST_CODE = 1024;

    /**
     * check if have permission
     */
    public static boolean checkPermission(Activity activity, String permission) {
        if (activity == null) {
            Log.e(TAG, "checkpermission error : activity is null");
            return false;
        }
        // Checks against this process's own pid and uid.
        int result = activity.checkPermission(permission, Process.myPid(), Process.myUid());
        if (PackageManager.PERMISSION_GRANTED == result) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * request permission
     */
    public static void requestPermission(Context context, List<String> extraPermission) {
        if(null == context){
            Log.e(TAG, "[requestPermission] context was null");
            return;
        }
        if(!(context instanceof Activity)){
            Log.e(TAG, "[requestPermission] context must instanceof Activity");
            return;
        }

        Log.e(TAG, "[requestPermission]");
        // Below API 23, or when the app targets below 23, permissions are granted at install time,
        // so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            Log.e(TAG, "Build.VERSION.SDK_INT < 23 && context.getApplicationInfo().targetSdkVersion < 23[requestPermission]");
            return;
        }

        try {
            List<String> requestPermission = new ArrayList<>();
            requestPermission.add(Manifest.permission.READ_PHONE_STATE);
            if (extraPermission != null && extraPermission.size() > 0) {
                requestPermission.addAll(extraPermission);
            }
            List<String> returnPermission = null;
            // An empty result means every permission is already granted; findRequestPermission
            // also returns empty when the package or its declared permissions cannot be found.
            if ((returnPermission = findRequestPermission(context, requestPermission)) == null || returnPermission.isEmpty()) {
                return;
            } else {
                Log.e(TAG, "lackPermissions:" + returnPermission);
                if (requestCount > 0) {
                    requestCount--;
                    // Looks up Activity.requestPermissions(String[], int) by reflection and
                    // invokes it on the context; any failure, including the RuntimeException for
                    // an undeclared permission, lands in the catch below and is only logged.
                    Class.forName("android.app.Activity").getDeclaredMethod("requestPermissions", new Class[] { String[].class, Integer.TYPE }).invoke(context, new Object[] { returnPermission.toArray(new String[returnPermission.size()]), REQUEST_CODE });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "#unexcepted - requestPermission e:" + e.getMessage());
        }

    }

    /**
     * find request
     */
    public static List<String> findRequestPermission(Context context, List<String> requestList) {
        List<String> returnList = new ArrayList<>();
        List<String> allPermission = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        // Scans every installed package with GET_PERMISSIONS to find this app's PackageInfo, whose
        // requestedPermissions lists the permissions declared in the manifest.
        List<PackageInfo> appInstall = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        PackageInfo info = null;
        for (PackageInfo appinfo : appInstall) {
            if (appinfo.packageName.equals(context.getApplicationInfo().packageName)) {
                info = appinfo;
                break;
            }

        }
        if (info != null) {
            String[] reqPermission = info.requestedPermissions;
            Log.e(TAG, info.packageName);
            if ((reqPermission != null) && (reqPermission.length > 0))  {

                Collections.addAll(allPermission, reqPermission);

                for (String per : requestList) {
                    Log.e(TAG, "permission:" + per);
                    // Example: with requestList [READ_PHONE_STATE, CAMERA], both declared and only
                    // CAMERA denied, the result is [CAMERA]; an undeclared entry throws instead.
                    if (!allPermission.contains(per)) {
                        throw new RuntimeException(per + " permission not register in AndroidManifest");
                    }
                    // The cast assumes context is an Activity, which requestPermission checks
                    // before calling.
                    if (!checkPermission((Activity) context, per)) {
                        returnList.add(per);
                    }
                }
            }
        }else {
            Log.e(TAG, "packageinfo ==null");
        }
        return returnList;
    }

}
