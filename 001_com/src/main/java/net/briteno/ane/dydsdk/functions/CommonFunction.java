/*
 * Single AIR entry point that dispatches on a name string: args[0] picks the action, and args[1]
 * is a text parameter read only by setInstallSource and adjustTrackEvent. Most names forward
 * straight to an Obterex SDK singleton. "ObbUnzip" instead goes through showPermission, which
 * unzips directly or launches PermissionActivity, and obbzip reports completion back to AIR as a
 * status event. Argument and SDK failures are turned into "trace" events, and the call returns
 * null.
 */
package net.briteno.ane.dydsdk.functions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.helpshift.ObterexHelpshift;
import com.obterex.sdk.marketing.adjust.ObterexAdjustHelper;
import com.ixbenor.zip.IObbZipCallback;
import com.ixbenor.zip.ObbZip;

import java.util.Arrays;
import java.util.List;

import net.briteno.ane.dydsdk.DydSdkEvent;
import net.briteno.ane.dydsdk.PermissionActivity;

public class CommonFunction implements FREFunction {
    private static final String LOG_TAG = "CommonFunction";
    /**
     * Static and overwritten with the context of each call, so it holds whichever context called
     * last.
     */
    public static FREContext mainContext;
    private static final List<String> FP_SDK_Required_PERMISSIONS =
            Arrays.asList(
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            );
    private static final String[] FP_SDK_STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, //允许程序写入外部存储
    };
    /**
     * Request code passed when PermissionActivity is launched from the host activity.
     */
    private static  final int NOT_NOTICE = 1;
    private AlertDialog alertDialog;

    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {
        String funName = null;
        String info = null;
        mainContext = freContext;
        try
        {
            funName                      = args[0].getAsString();//呼叫哪個方法
            info                       = args[1].getAsString();//給予一個參數
        }
        catch (Exception err)
        {
            // If args[0] cannot be read, funName stays null and the first equals below throws,
            // which the second catch reports. If only args[1] fails, the action still runs with
            // info null.
            freContext.dispatchStatusEventAsync("common参数类型错误！" + err.toString(), "trace");
        }
        try
        {
            // Names are matched exactly and case-sensitively; an unknown name matches no branch
            // and the call does nothing.
            if (funName.equals("setInstallSource")) {
                ObterexBi.getInstance().setInstallSource(info);
            }else if (funName.equals("showFAQs")) {
                ObterexHelpshift.getInstance().showFAQs();
            }else if (funName.equals("showConversation")) {
                ObterexHelpshift.getInstance().showConversation();
            }else if (funName.equals("adjustTrackEvent")) {
                ObterexAdjustHelper.getInstance().adjustTrackEvent(info);
            }else if (funName.equals("bind")) {
                ObterexAccount.getInstance().bind();
            }else if (funName.equals("showUserCenter")) {
                ObterexAccount.getInstance().showUserCenter();
            }else if (funName.equals("bindSocialInfo")) {
                // Always called with true; info is not used here.
                ObterexAccount.getInstance().bindSocialInfo(true);
            }else if (funName.equals("ObbUnzip")) {
                Log.i(LOG_TAG, "obbZip");
                Log.i(LOG_TAG, "obbZi2");
                // info is ignored for the unzip; the result reaches AIR later through obbzip's
                // callback, not through this return value.
                showPermission(freContext);
            }

        }
        catch (Exception err)
        {
            freContext.dispatchStatusEventAsync("common过程错误！" + err.toString(), "trace");
        }

        return null;
    }
    /**
     * Unzips the OBB at once if storage write is held. Otherwise PermissionActivity takes over and
     * starts the same unzip itself once access is granted.
     */
    public void showPermission(FREContext freContext){
        boolean hasPermission = checkPermissions(FP_SDK_STORAGE_PERMISSIONS,freContext);
        if(hasPermission) {
            Log.i(LOG_TAG, "obbZi2");
            obbzip(freContext);
        }else{
            // PermissionActivity does not receive freContext; it reads its own context from
            // DydSdkContext.getInstance() and unzips with that.
            Intent intent = new Intent(freContext.getActivity(), PermissionActivity.class);
            freContext.getActivity().startActivityForResult(intent, NOT_NOTICE);
        }
    }
    public boolean checkPermissions(String[] permissions,FREContext freContext) {
        // Same rule as PermissionActivity.checkPermissions, but checked against the AIR host
        // activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(freContext.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * "ObbUnzip" is dispatched when the unzip has finished, whatever success is; a failed unzip writes
     * no lock file, so the next call unzips again.
     */
    public   void obbzip(final FREContext freContext){
        ObbZip unzip = new ObbZip(freContext.getActivity());
        // freContext is final so the anonymous callback can use it to dispatch.
        unzip.onObbZip(new IObbZipCallback() {  //傳入匿名類別的內容。
            @Override
            public void onFinish(boolean success) {
                Log.i(LOG_TAG, "obbZi2");
                freContext.dispatchStatusEventAsync("ObbUnzip", DydSdkEvent.RECEIVE_MESSAGE);
            }
        });
    }
}
