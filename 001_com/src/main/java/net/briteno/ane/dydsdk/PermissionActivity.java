/*
 * Gets WRITE_EXTERNAL_STORAGE for the app, then hands off to CommonFunction.obbzip. onCreate
 * stores the shared context and calls requestPermission, which either unzips at once or asks the
 * system. A grant in onRequestPermissionsResult unzips. A denial shows a dialog whose button
 * either asks again or, when the system will no longer ask, opens the app's settings page. Coming
 * back from settings lands in onActivityResult, which checks again and unzips if access is now
 * held; each unzip is followed by finish().
 */
package net.briteno.ane.dydsdk;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.adobe.fre.FREContext;

import net.briteno.ane.dydsdk.functions.CommonFunction;

/**
 * Asks for the storage write permission and, once it is held, starts the OBB unzip, which posts
 * "ObbUnzip" with RECEIVE_MESSAGE through the shared extension context, then closes itself.
 */
public class PermissionActivity extends AppCompatActivity {

    private final String TAG = "MPermissions";
    /**
     * Matched in onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    private int  REQUEST_CODE_PERMISSION = 0x99;
    /**
     * Used only when opening the settings page; onActivityResult does not compare it and rechecks
     * for any returning result.
     */
    private int REQUEST_PERMISSION_SETTING = 90;
    private static final String[] FP_SDK_STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, //允许程序写入外部存储
    };
    public FREContext context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before requestPermission, because both success paths unzip through this
        // context.
        context= DydSdkContext.getInstance();
        requestPermission();
    }

    public void requestPermission() {
        if (checkPermissions(FP_SDK_STORAGE_PERMISSIONS)) {
            new CommonFunction().obbzip(context);
            finish();
        } else {
            ActivityCompat.requestPermissions(this, FP_SDK_STORAGE_PERMISSIONS, REQUEST_CODE_PERMISSION);
        }
    }

    public boolean checkPermissions(String[] permissions) {
        // Before API 23 storage access is granted at install time, so it counts as held. From then
        // on every entry must be granted, and an empty array passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (checkPermissions(FP_SDK_STORAGE_PERMISSIONS)) {
            new CommonFunction().obbzip(context);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Only index 0 is read, matching the one-entry array; an empty result array, as when
            // the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new CommonFunction().obbzip(context);
               finish();
            } else {
                // Kept in a local because inside the listener below, this is the listener, not the
                // activity.
                final PermissionActivity activity = this; //当前PermissionActivity对象

                new AlertDialog.Builder(PermissionActivity.this).setTitle("提示")
                        .setMessage("遊戲資源解壓需要得到授權，請允許檔案存取權限後重新繼續遊戲")
                        .setNegativeButton("繼續", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 没有成功授权，先判断被拒绝时是否绑定一个不再询问
                                boolean isNeverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(activity, FP_SDK_STORAGE_PERMISSIONS[0]);

                                // After a denial, a false rationale means the user chose not to be
                                // asked again, so a new request would end at once without a prompt
                                // and the settings page is the way left.
                                if(isNeverAsk ){
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    // The user changes the permission on the app's details page,
                                    // and the return goes to onActivityResult above.
                                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                }else{
                                    requestPermission();
                                }
                            }}).show();
            }
        }
    }
}
