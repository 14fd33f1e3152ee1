/*
 * Extracts the app's main expansion archive from external storage into an app-private folder once
 * per app version, shows progress, and reports the outcome through IObbZipCallback. onObbZip is
 * the entry point. It derives the target folder and a lock file named after the version, reports
 * success at once if the lock exists, and otherwise checks that the archive is present and starts
 * extraction. Extraction needs storage permissions; when they are missing, a permission screen is
 * launched with request code 100, and the host activity must forward onActivityResult so
 * extraction resumes. A successful run creates the lock file, so later launches of the same
 * version skip the work.
 */
package com.ixbenor.zip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.leo618.splashpermissionsauth.SplashAuthUI;
import com.leo618.zip.IZipCallback;
import com.leo618.zip.ZipManager;

import java.io.File;
import java.io.IOException;

public class ObbZip {

    static String TAG = "ObbZip";

    public static final String EXP_PATH = File.separator + "Android" + File.separator + "obb" + File.separator;

    public Activity cont;

    /**
     * Empty until onObbZip assigns the Local Store folder; doUnZip passes whatever value it holds.
     */
    String toPath = "";

    public IObbZipCallback iObbCallback;

    protected String FILE_NAME = ""; //以版本号命名的标记文件，用于区分当前版本是否已解压

    private ProgressDialog mLoading;



    public ObbZip getInstance() {

        return instance;
    }



    public ObbZip instance;

    public ObbZip(Activity c) {
        cont = c;
        instance = this;
    }

    /**
     * Builds the name from type, version and package; for example, main, 1 and com.example.game
     * give main.1.com.example.game.obb.
     */
    public static String getExpansionAPKFileName(Context c, boolean main, int versionCode) {
        String fileName = "";

        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            Log.e("obb===fileName===","main" + "." +versionCode + "." + c.getPackageName() + ".obb");
            fileName = (main ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // return the file name here
        return fileName;
    }

    public static String generateSaveFileName(Context c, String filename) {
        return getSaveFilePath(c) + File.separator + filename;
    }

    /**
     * Expected archive folder, for example <external storage root>/Android/obb/com.example.game.
     */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().toString() + EXP_PATH + c.getPackageName();
    }

    public String getMainObbFile() {
        String fileName = getExpansionAPKFileName(cont, true, ObbConstant.OBB_VERSION_CODE);
        return generateSaveFileName(cont, fileName);
    }

    /**
     * Returns true if the folder already exists or mkdirs creates it along with missing parents,
     * and false only when creation fails.
     */
    public static boolean isFolderExists(String strFolder) {
        File file = new File(strFolder);

        if (!file.exists()) {
            if (file.mkdirs()) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }


    //解压obb文件
    public void unZip(String obbFile, final String toPath) {
        // Without permission this returns at once; the screen launched by authPermission later
        // leads back here through onActivityResult and doUnZip.
        if (!authPermission()) {
            return;
        }
        ZipManager.unzip(obbFile, toPath, new IZipCallback() {

            @Override
            public void onStart() {
                // -1 only opens the dialog, because loadingShow sets progress only for values
                // above zero.
                loadingShow(-1);
            }

            @Override
            public void onProgress(int percent) {
                loadingShow(percent);
            }

            @Override
            public void onFinish(boolean success) {
                loadingHide();
                // The lock is written only on success, so a failed run is retried on the next
                // onObbZip call; the callback fires either way.
                File file = new File(FILE_NAME);
                if (success && !file.exists()) {
                    try {
                        file.createNewFile();
                        Log.i(TAG, "文件已经创建了");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.v(TAG, "进入游戏");
                iObbCallback.onFinish(success);
            }

        });
    }
    /**
     * Creates the horizontal 0–100 dialog lazily; loadingHide nulls it, so a later extraction
     * builds a new one.
     */
    private void loadingShow(int percent) {
        if (mLoading == null) {
            mLoading = new ProgressDialog(cont);
            mLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mLoading.setMax(100);
        }
        if (percent > 0){
            mLoading.setProgress(percent);
            mLoading.setMessage(String.valueOf(percent) + "%");
        }
        if (!mLoading.isShowing()) {
            mLoading.show();
        }
    }

    private void loadingHide() {
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
            mLoading = null;
        }
    }

    private void toast(String s) {
        Toast.makeText(cont, s, Toast.LENGTH_SHORT).show();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //申请权限

    private String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private boolean hasPermission = false;

    /**
     * Caches a positive check in hasPermission; when permissions are missing, it launches the
     * permission screen with request code 100 and returns false.
     */
    @SuppressLint("InlinedApi")
    private boolean authPermission() {
        if (hasPermission) {
            return true;
        }
        hasPermission = SplashAuthUI.check(cont, perms);
        if (hasPermission) {
            return true;
        }

        SplashAuthUI.launch(cont, 100, perms);
        return false;
    }

    /**
     * Must be called from the host activity's onActivityResult. Only code 100, matching
     * authPermission, is handled, and RESULT_OK restarts extraction through doUnZip; a toast
     * reports either outcome.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            String s = (resultCode == Activity.RESULT_OK) ? "授权成功" : "授权失败";

            if (resultCode == Activity.RESULT_OK) {
                hasPermission = true;
                doUnZip();
            }
            toast(s);
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean doesFileExist(Context c, String filename, long filesize, boolean deleteFileOnMismatch) {
        // Looks the name up under getSaveFilePath and returns true when that file exists.
        File file = new File(generateSaveFileName(c, filename));
        if (file.exists()) {
            Log.v("com.example.test4", "test" + file.length());
            Log.v("com.example.test4", "test" + file.length());
            return true;
        }

        return false;
    }


    public boolean isMainObbExist() {

        // The name uses ObbConstant.OBB_VERSION_CODE, not the installed app version.
        String mainFileName = getExpansionAPKFileName(cont, true, ObbConstant.OBB_VERSION_CODE);

        Log.v(TAG, mainFileName + ObbConstant.OBB_FILE_SIZE_MAIN);
        if (!doesFileExist(cont, mainFileName, ObbConstant.OBB_FILE_SIZE_MAIN, false)) {
            Log.v(TAG, mainFileName);
            return false;

        } else {
            return true;
        }
    }


    /**
     * Public so onActivityResult can restart extraction with the toPath already set by onObbZip.
     */
    public void doUnZip() {
        String obbFile = getMainObbFile();
        Log.i("obb===fileName===", obbFile);
        unZip(obbFile, toPath);
    }

    //上面的检查操作完成后，这里开始执行解压
    private void dealObbTask() {
        Log.i("obb===fileName===","dealObbTask");
        // A missing archive ends the flow with a toast and no callback.
        if (isMainObbExist()) {
            Log.i("obb===fileName===","doUnzip");
            doUnZip();

        } else {
            toast("应用包体已经被破坏，请重新下载");
        }
    }

    /**
     * The callback is stored first because both the lock-found path and extraction's finish report
     * through it.
     */
    public void onObbZip(IObbZipCallback callback) {
        try {
            this.iObbCallback = callback;
            String localStorePath = cont.getFilesDir().getAbsolutePath();
            // Drops the last six characters, for example /data/data/com.example.game/files becomes
            // /data/data/com.example.game, then appends the package name and Local Store.
            localStorePath = localStorePath.substring(0, localStorePath.length() - 6) + File.separator + cont.getPackageName() + File.separator + "Local Store";

            try {
                PackageInfo pi = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0);
                Log.e("obb===fileName===","main" + "." +pi.versionCode + "." + cont.getPackageName() + ".obb");
                // Named by the installed version code, for example .../Local Store/3.lock, so a
                // new app version extracts again.
                FILE_NAME = localStorePath + File.separator + pi.versionCode + ".lock";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            File file = new File(FILE_NAME);

            if(file.exists()) {
                Log.i(TAG, "已经成功解压缩");
                iObbCallback.onFinish(true);
            } else {
                Log.i("obb===fileName===", localStorePath);

                toPath = localStorePath;

                // The target folder is created before dealObbTask checks for the archive.
                isFolderExists(toPath);

                dealObbTask();
            }
        } catch (Exception e) {
            // An exception during setup is logged and swallowed, and no callback is made.
            Log.i("obb===fileName===","onObbZip exception");
            e.printStackTrace();
        }

    }

}
