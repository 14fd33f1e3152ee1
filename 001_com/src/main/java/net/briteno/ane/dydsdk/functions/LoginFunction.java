/*
 * Starts the login flow held by DydSdkContext after sending a trace event, and returns null.
 */
package net.briteno.ane.dydsdk.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import net.briteno.ane.dydsdk.DydSdkContext;

public class LoginFunction
        implements FREFunction
{
    private static final String LOG_TAG = "FUN_ANE";
    private FREContext context;
    private static int loginOperationFlag = 0;
    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {
        try {
            this.context = freContext;
            freContext.dispatchStatusEventAsync("开始登录操作", "trace");
            DydSdkContext.getInstance().login();
        } catch (IllegalStateException e) {
            freContext.dispatchStatusEventAsync("登陆操作错误："+ e.toString(), "trace");
        }
        return null;
    }
}
