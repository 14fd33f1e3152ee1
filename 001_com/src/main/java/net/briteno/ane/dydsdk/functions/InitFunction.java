/*
 * Starts the Obterex SDK for the AIR app and reports the outcome as status events. call parses the
 * arguments, stores the product ids in DydSdkContext and goes straight to installSdk. showDialog
 * is a separate route that gates the same install on five runtime permissions; it uses
 * checkAllPermissions to test them and checkPermissions to ask for them through PermissionUtil.
 * installSdk first initializes DydSdkContext. It then either reports success for an SDK that is
 * already installed, or builds settings from the environment and platform and installs, answering
 * with INIT_SUCCESS or with a trace on error.
 */
package net.briteno.ane.dydsdk.functions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.utils.PermissionUtil;

import java.util.Arrays;
import java.util.List;

import net.briteno.ane.dydsdk.DydSdkContext;
import net.briteno.ane.dydsdk.DydSdkEventStatus;

/**
 * AIR init call. It reads the app id, key, environment, product ids and platform, then installs
 * the Obterex SDK.
 */
public class InitFunction
        implements FREFunction
{
    private static final String LOG_TAG = "FUN_ANE";
    /**
     * The five permissions both helpers walk, in this order; showDialog installs only once all are
     * held.
     */
    private static final List<String> FP_SDK_Required_PERMISSIONS =
            Arrays.asList(
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            );
    private AlertDialog alertDialog;

    @Override
    public FREObject call(final FREContext freContext, FREObject[] args){
        String secreteKey = null;
        int appid = 0;
        String environment = null;
        // Starts as an empty string rather than null, so initProductIds still gets "" when reading
        // stops earlier, for example when args[2] is not a string.
        String productIds = "";
        String platform = null;

        // Expected order is int appid, key, environment ("sandbox" or anything else), product ids,
        // platform. On a conversion error the rest keep their defaults (appid 0, no product ids,
        // others null), and init still goes ahead.
        try {
            appid = args[0].getAsInt();//appid
            secreteKey = args[1].getAsString();//遊戲的key
            environment = args[2].getAsString();
            productIds = args[3].getAsString();
            platform = args[4].getAsString();

        } catch (Exception e) {
            freContext.dispatchStatusEventAsync("初始化参数类型错误！" + e.toString(), "trace");
        }
        // Shows the values as read; appid prints 0 and the strings print null when their read
        // failed.
        freContext.dispatchStatusEventAsync("开始创建API操作："+appid+" "+secreteKey+" "+environment, "trace");
        freContext.dispatchStatusEventAsync("准备阶段A1.6", "trace");

        DydSdkContext.getInstance().initProductIds(productIds);
        // The int appid becomes its decimal text, so 1234 is passed as "1234" and a failed read as
        // "0". This route does not check permissions first.
        installSdk(freContext, String.valueOf(appid), secreteKey, environment,platform);

        return null;
    }
    public void showDialog(final FREContext freContext, final String appid,final String secreteKey,final String environment,final String platform) {
        if ( checkAllPermissions(freContext)) {
            installSdk(freContext, appid, secreteKey, environment,platform);
        } else {
            // The system request is made before the dialog is built, so the user can grant access
            // and then press the button to recheck.
            checkPermissions(freContext);
            AlertDialog.Builder builder = new AlertDialog.Builder(freContext.getActivity());
            builder.setTitle("權限申請")
                    .setMessage("請允許所有權限後繼續")
                    .setPositiveButton("繼續", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 點選繼續時再次檢測是否已經允許了權限
                            if ( checkAllPermissions(freContext)) {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                                Log.i(LOG_TAG, "to do installed successfully.");
                                // Runs with the values captured when showDialog was called.
                                installSdk(freContext, appid, secreteKey, environment,platform);
                            } else {
                                // Still missing: the request is made again for the whole list.
                                checkPermissions(freContext);
                            }

                        }
                    });
            AlertDialog dialog = builder.create();
            // Taps outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
    /**
     * initSdk runs on every call, even when the Obterex SDK is already installed. In that case
     * INIT_SUCCESS is dispatched at once, without reinstalling.
     */
    public void installSdk(final FREContext freContext, final String appid,final String secreteKey,final String environment,final String platform){
        DydSdkContext.getInstance().initSdk();
        ObterexSettings settings;
            if (ObterexSdk.isSdkInstalled()) {
                Log.i(LOG_TAG, "Obterex SDK isSdkInstalled");
                freContext.dispatchStatusEventAsync("初始化SDK成功", DydSdkEventStatus.INIT_SUCCESS);
            } else {
                // Only the exact string "sandbox" selects Sandbox; any other value, or none, selects
                // Production.
                if ("sandbox".equals(environment)) {
                    // Platform decides the type. Any non-null value other than "alipay" gives
                    // android, while "alipay" or a missing value gives official; for example
                    // "googleplay" with "sandbox" gives Sandbox with android.
                    if(platform !=null && !platform.equals("alipay")){
                        settings = new ObterexSettings.Build()
                                .setEnviroment(ObterexSettings.EnviromentType.Sandbox)
                                .setPlatformType(ObterexSettings.PlatformType.android)
                                .builder();
                    }else{
                        settings = new ObterexSettings.Build()
                                .setEnviroment(ObterexSettings.EnviromentType.Sandbox)
                                .setPlatformType(ObterexSettings.PlatformType.official)
                                .builder();
                    }
                } else {
                    if(platform !=null && !platform.equals("alipay")){
                        settings = new ObterexSettings.Build()
                                .setEnviroment(ObterexSettings.EnviromentType.Production)
                                .setPlatformType(ObterexSettings.PlatformType.android)
                                .builder();
                    }else{
                        settings = new ObterexSettings.Build()
                                .setEnviroment(ObterexSettings.EnviromentType.Production)
                                .setPlatformType(ObterexSettings.PlatformType.official)
                                .builder();
                    }
                }
                // The outcome is reported only from this listener.
                ObterexSdk.install(settings, new ObterexSdk.OnInstallSdkListener() {
                    @Override
                    public void onSuccess() {
                        Log.i(LOG_TAG, "Obterex SDK installed successfully.");
                        freContext.dispatchStatusEventAsync("初始化SDK成功", "trace");
                        // Both success routes send the same INIT_SUCCESS code, so AIR handles a
                        // fresh install and an already installed SDK alike.
                        freContext.dispatchStatusEventAsync("初始化SDK成功", DydSdkEventStatus.INIT_SUCCESS);
                        // The language is set only after a fresh install; the already-installed
                        // branch leaves it untouched.
                        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.TraditionalChinese);
                    }

                    @Override
                    public void onError(ObterexError error) {
                        Log.e(LOG_TAG, "Install Obterex SDK failed, error: " + error.toJsonString());
                        // Failure sends only a trace event; no INIT_SUCCESS or other status code
                        // is dispatched, so AIR receives no init event.
                        freContext.dispatchStatusEventAsync("初始化API错误：" + error.toJsonString(), "trace");
                    }
                });
            }
    }
    /**
     * Checks every entry without stopping early, so each one is logged. Returns false if any is
     * missing and true when all five are held.
     */
    public static boolean checkAllPermissions(FREContext freContext) {
        boolean allGranted = true;
        for (int i = 0; i < FP_SDK_Required_PERMISSIONS.size(); i++) {
            String permission = FP_SDK_Required_PERMISSIONS.get(i);
            Log.i(LOG_TAG, "FP_SDK_Required_PERMISSIONS = " + permission);
            if (PermissionUtil.checkPermission(freContext.getActivity(), permission)) {
                Log.i(LOG_TAG, "checkPermissions has " + permission);
            } else {
                Log.i(LOG_TAG, "checkPermissions has not "+permission);
                allGranted= false;
            }
        }
        return allGranted;
    }

    /**
     * When any permission is missing, asks for the whole list rather than only the missing ones;
     * when all are held it does nothing. The request goes through the application context, not the
     * activity.
     */
    public static void checkPermissions(FREContext freContext) {
        boolean mayRequestPermissions = false;

        for (int i = 0; i < FP_SDK_Required_PERMISSIONS.size(); i++) {
            String permission = FP_SDK_Required_PERMISSIONS.get(i);
            Log.i(LOG_TAG, "FP_SDK_Required_PERMISSIONS = " + permission);
            if (PermissionUtil.checkPermission(freContext.getActivity(), permission)) {
                Log.i(LOG_TAG, "checkPermissions has " + permission);
            } else {
                Log.i(LOG_TAG, "checkPermissions has not" + permission);
                mayRequestPermissions = true;
            }
        }

        if (mayRequestPermissions) {
            Log.i(LOG_TAG, "PermissionUtil.requestPermission");
            PermissionUtil.requestPermission(freContext.getActivity().getApplicationContext(), FP_SDK_Required_PERMISSIONS);
        }
    }
}
