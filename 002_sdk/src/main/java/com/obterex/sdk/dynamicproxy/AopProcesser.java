/*
 * AspectJ advice for three jobs. Methods marked @ApiAnnotation have their arguments turned into
 * one JSON object, which is logged to file with the method name and the annotation's clazz.
 * Methods marked @MethodAnnotation run through around advice that, for the tag onActivityResumed,
 * proceeds only for the launch activity. onCreate and onActivityResult in classes marked
 * @AnnotationActivity are forwarded to ObterexSdk, also only for the launch activity. The launch
 * activity is the one whose runtime class name equals what SystemUtil.getLaunchActivityName
 * returns.
 */
package com.obterex.sdk.dynamicproxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description:aop注解
 */
@Aspect
public class AopProcesser implements Proguard {

    /**
     * Binding the annotation as aspect lets the advice read its clazz value.
     */
    @Pointcut("execution(@com.obterex.sdk.dynamicproxy.ApiAnnotation * *(..)) && @annotation(aspect)")
    public void ApiAnnotation(ApiAnnotation aspect) {
    }

    @Before("ApiAnnotation(aspect)")
    public void ApiAnnotationBefore(JoinPoint joinPoint, ApiAnnotation aspect) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        String[] parameterNames = methodSignature.getParameterNames();
        Class[] clazzs = methodSignature.getParameterTypes();
        Object[] parameterValues = joinPoint.getArgs();
        JSONObject jsonObj = new JSONObject();
        // Each parameter name gets one JSON key. An exception for one parameter is caught by the
        // outer catch, so only that key is skipped and the loop goes on.
        for (int i = 0; i < parameterNames.length; i++) {
            try {
                Class type = clazzs[i];
                Object paramterObject = parameterValues[i];
                String value = "";
                // Simple values are stored as their toString text. A null argument matches none of
                // these checks, since instanceof is false for null.
                if (paramterObject instanceof String
                        || paramterObject instanceof Long
                        || paramterObject instanceof Integer
                        || paramterObject instanceof Boolean
                        || paramterObject instanceof Float
                        || paramterObject instanceof Enum) {
                    value = paramterObject.toString();
                    jsonObj.put(parameterNames[i], value);
                }
                // Lists become JSON arrays and bypass the declared-type switch entirely.
                if (paramterObject instanceof List) {
                    JSONArray jsonArray = new JSONArray((List) paramterObject);
                    jsonObj.put(parameterNames[i], jsonArray);
                } else {
                    String infoMethodName = null;
                    // The switch goes by declared type, not runtime type. For example, a parameter
                    // declared long falls to default and keeps the value put above.
                    switch (type.getName()) {
                        case "com.obterex.sdk.ObterexSettings":
                            infoMethodName = "toJsonString";
                            break;
                        case "com.obterex.sdk.internal.UserInfo":
                            infoMethodName = "toString";
                            break;
                        case "com.obterex.sdk.account.ObterexAccountType":
                            infoMethodName = "getSocialType";
                            break;
                        case "com.obterex.sdk.ObterexSdk$ObterexLanguage":
                            infoMethodName = "toString";
                            break;
                        case "java.lang.String":
                            value = paramterObject.toString();
                            jsonObj.put(parameterNames[i], value);
                            break;
                        // Any other unlisted declared type logs only its type name.
                        default:
                            // Keeps the text set above if there is any, otherwise uses the
                            // declared type name; for example, an int argument 5 stays "5", while
                            // an Activity argument becomes "android.app.Activity".
                            value = TextUtils.isEmpty(value) ? type.getName() : value;
                            jsonObj.put(parameterNames[i], value);
                            break;
                    }
                    // For the four listed types, the named public no-argument method is looked up
                    // on the runtime class, and its result, cast to String, replaces the value. If
                    // the lookup, the call or the cast fails, the error is printed and the key
                    // keeps whatever was put before, possibly none.
                    if (!TextUtils.isEmpty(infoMethodName)) {
                        try {
                            Method infoMethod = paramterObject.getClass().getMethod(infoMethodName);
                            if (infoMethod != null) {
                                value = (String) infoMethod.invoke(paramterObject);
                                jsonObj.put(parameterNames[i], value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String className = aspect.clazz();
        // Logs the JSON together with the advised method's name and the class name taken from the
        // annotation.
        LogUtil.LogToFile(jsonObj.toString(),
                methodSignature.getMethod().getName(),
                className);
    }

    @Pointcut("execution(@com.obterex.sdk.dynamicproxy.MethodAnnotation * *(..)) && @annotation(methodAnnotation)")
    public void methodPointCut(MethodAnnotation methodAnnotation) throws Throwable {

    }

    /**
     * Around advice: returning without calling proceed skips the advised method entirely. Every
     * tag other than onActivityResumed always proceeds.
     */
    @Around("methodPointCut(methodAnnotation)")
    public void myPointCutBefore(ProceedingJoinPoint joinPoint, MethodAnnotation methodAnnotation) throws Throwable {
        Object[] objs = joinPoint.getArgs();
        String tag = methodAnnotation.tag();
        String LOG_TAG = methodAnnotation.clazz();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "myPointCutBefore \uff1a" + tag);
        switch (tag) {
            case "onActivityResumed":
                // Only the launch activity is let through
                Activity activity = (Activity) objs[0];
                // Assumes the first argument is the Activity. A launch name that is empty, or that
                // differs from the runtime class name, stops the call here.
                String launchActivityName = SystemUtil.getLaunchActivityName(activity);
                if (TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "myPointCutBefore onActivityResumed()\uff1areturn");
                    return;
                }
                break;
            default:
                break;
        }
        // Proceeds with the same argument array, so the advised method sees its arguments
        // unchanged.
        joinPoint.proceed(objs);
    }

    @Before("execution(* android.app.Activity.onCreate(..)) " +
            "&& within(@com.obterex.sdk.dynamicproxy.AnnotationActivity *)")
    public void onCreateBefore(JoinPoint joinPoint) throws Throwable {
        // The target is the activity instance whose onCreate is running.
        Activity activity = (Activity) joinPoint.getTarget();
        String launchActivityName = SystemUtil.getLaunchActivityName(activity);
        if (TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())) {
            return;
        }
        // The target is called by name through reflection. Renaming ObterexSdk.onCreate or
        // changing its (Activity, Bundle) parameters fails only at run time.
        ReflectionUtils.invokePrivateStaticMethod("com.obterex.sdk.ObterexSdk",
                "onCreate",
                new Class[]{Activity.class, Bundle.class},
                new Object[]{activity, joinPoint.getArgs()[0]});
    }

    /**
     * Runs before onActivityResult, whose three arguments are the request code, the result code
     * and the result Intent.
     */
    @Before("execution(* android.app.Activity.onActivityResult(..)) " +
            "&& within(@com.obterex.sdk.dynamicproxy.AnnotationActivity *)")
    public void onActivityResultBefore(JoinPoint joinPoint) throws Throwable {
        Activity activity = (Activity) joinPoint.getTarget();
        String launchActivityName = SystemUtil.getLaunchActivityName(activity);
        Object[] objs = joinPoint.getArgs();
        if (TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())) {
            return;
        }
        // The int codes arrive boxed and are turned back into int through their text; for example,
        // Integer 1001 becomes "1001" and then 1001.
        ObterexSdk.onActivityResult(activity, Integer.parseInt(objs[0].toString()), Integer.parseInt(objs[1].toString()), (Intent) objs[2]);
    }

}
