/*
 * Registry of active SDK modules keyed by name that fans each SDK event out to the registered
 * modules. Because it is a ConcurrentHashMap, modules can be added or removed from other threads
 * during dispatch. Iteration is weakly consistent, so a module added mid-dispatch may or may not
 * receive that event, and the order between modules is not defined. Every method except
 * onSocialLogin calls the matching hook on each module in turn, and an exception thrown by one
 * module stops delivery to the rest.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 已启用的sdk module
 *
 */
public class EnabledModules extends ConcurrentHashMap<String, BaseModule> {

    /**
     * 注册成功回调
     *
     * @param uid 注册成功后新生成的uid
     */
    public void onNewUser(String uid) {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onNewUser(uid);
        }
    }

    /**
     * 登录成功设置user info
     *
     * @param uid
     */
    public void onUserLogin(String uid) {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onUserLogin(uid);
        }
    }

    /**
     * 用户退出
     */
    public void onUserLogout() {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onUserLogout();
        }
    }

    /**
     * 仅交给 key 为 "social" 的 module 处理
     */
    public void onSocialLogin(String accountType, ObterexCallback callback) {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            // The key match ignores case, so "Social" or "SOCIAL" also qualify. The break means
            // only the first matching entry handles the login, and if no key matches, nothing here
            // calls the callback.
            if (entry.getKey().toLowerCase().equals("social")) {
                entry.getValue().onSocialLogin(accountType, callback);
                break;
            }
        }
    }

    /**
     * 更新用户信息
     */
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onUserInfoUpdate(userInfo);
        }
    }

    /**
     * The same purchaseData and extra objects go to every module, so a change one module makes to
     * them is seen by the modules called after it.
     */
    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onPayment(productId, orderId, throughCargo, purchaseData, extra);
        }
    }

    /**
     * 会话开始调用
     */
    public void onSessionStart() {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onSessionStart();
        }
    }

    /**
     * 会话结束调用
     */
    public void onSessionEnd() {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            // Delegates to the module hook spelled onSesseionEnd.
            entry.getValue().onSesseionEnd();
        }
    }

    /**
     * 日志上报
     *
     * @param eventName       日志事件名
     * @param paramsJson      日志参数
     * @param whichDataChanel 日志渠道
     */
    public void onTraceData(String eventName, JSONObject paramsJson, int whichDataChanel) {
        // As with onPayment, one shared paramsJson instance is passed to every module together
        // with the same event name and channel value.
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onTraceData(eventName, paramsJson, whichDataChanel);
        }
    }

    /**
     * onStart through onDestroy forward lifecycle callbacks to every module in turn, and keep no
     * state in this class.
     */
    public void onStart() {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onStart();
        }
    }

    public void onResume() {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onResume();
        }
    }

    public void onPause() {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onPause();
        }
    }

    public void onStop() {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onStop();
        }
    }

    public void onDestroy() {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onInstallReferrerReceiver(context, intent);
        }
    }

    public void onNetWorkConnect(boolean isConnect) {
        for (Map.Entry<String, BaseModule> entry : this.entrySet()) {
            // Forwards the connection flag to each module's netWorkConnection hook.
            entry.getValue().netWorkConnection(isConnect);
        }
    }
}
