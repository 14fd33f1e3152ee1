/*
 * Connects an Adobe AIR native extension to the Obterex SDK. The constructor stores the new
 * context in the static instance field, listens for activity results and activity state changes
 * from the AIR activity wrapper, and registers push and marketing listeners. getFunctions maps
 * seven ActionScript-callable names to function objects. SDK delegate callbacks report back
 * through dispatchStatusEventAsync on instance, using the strings in DydSdkEventStatus and
 * DydSdkEvent. Payment delegates are installed only on the first successful login, and static
 * flags make initSdk and setPayDelegate do their work only once, even across new contexts.
 */
package net.briteno.ane.dydsdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.LifeCycle;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.ixbenor.zip.ObbZip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.briteno.ane.dydsdk.functions.CommonFunction;
import net.briteno.ane.dydsdk.functions.InitFunction;
import net.briteno.ane.dydsdk.functions.LoginFunction;
import net.briteno.ane.dydsdk.functions.LogoutFunction;
import net.briteno.ane.dydsdk.functions.PayFunction;
import net.briteno.ane.dydsdk.functions.TraceFunction;
import net.briteno.ane.dydsdk.functions.UserUpdateFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DydSdkContext extends FREContext implements LifeCycle {
	private static final String LOG_TAG = "FUN_ANE";
	/**
	 * Assigned in the constructor. Every delegate callback dispatches through this field rather
	 * than through its enclosing object, so events reach the most recently created context.
	 */
	public static DydSdkContext instance = null;
    private AndroidActivityWrapper activityWrapper;
    /**
     * Filled by initProductIds and handed to the Google billing helper in setPayDelegate. Because
     * that body runs only once, ids added after the first successful login are not passed in a
     * later startHelper call.
     */
    private List<String> productIds = new ArrayList<String>();
    public ObbZip obbZip ;
    /**
     * 是否初始化过SDK
     */
    public static int isInitSdk = 0;

    /**
     * 支付
     */
    ObterexPayment.Delegate payDelegate = new ObterexPayment.Delegate() {

        // An initialization failure is only logged; ActionScript receives no event for it.
        @Override
        public void onInitializeError(ObterexError error) {
            Log.e(LOG_TAG, "Initialize failed: " + error.toJsonString());
        }

        @Override
        public void onInitializeSuccess(JSONArray arrayProductInfo) {
            // The null check keeps toString from failing. Nothing is dispatched either way.
            if (arrayProductInfo != null) {
                Log.i(LOG_TAG, "Initialize success: " + arrayProductInfo.toString());
            }
        }

        @Override
        public void onPurchaseError(ObterexError err) {
            Log.e(LOG_TAG, "Buy error: " + err.toJsonString());
            // In dispatchStatusEventAsync the first argument is the event code and the second its
            // level. Here the level carries the event name and the code carries a human-readable
            // message.
            DydSdkContext.instance.dispatchStatusEventAsync("支付失败！", DydSdkEventStatus.PAY_FAIL);
        }

        @Override
        public void onPurchaseSuccess(String orderId, String userData) {
            Log.i(LOG_TAG, "Buy success: " + orderId + " (through cargo: " + userData + ")");
            DydSdkContext.instance.dispatchStatusEventAsync("支付成功！", DydSdkEventStatus.PAY_SUCCESS);
        }
        
        @Override
        public void onCheckOnGoingSubScriptOrder(JSONArray onGoingOrders){
        	// Ongoing subscription orders are only logged, at error level, and no event is sent.
        	Log.e(LOG_TAG, onGoingOrders.toString());
        }

    };
    
    /**
     * 支付回调，mycard
     */
    ObterexThirdpartyHelper.Delegate payMycardDelegate = new ObterexThirdpartyHelper.Delegate(){

		// A pending third-party purchase is reported as PAY_FAIL, with the same message as a
		// direct purchase error. The through-cargo userData only goes to the log.
		@Override
		public void onPendingPurchaseFound(String userData) {
			Log.i(LOG_TAG, "Found pending purchase with through cargo: "+userData);
            DydSdkContext.instance.dispatchStatusEventAsync("支付失败！", DydSdkEventStatus.PAY_FAIL);
		}

		@Override
		public void onPurchaseFinished(String userData) {
			Log.i(LOG_TAG, "You have finished the payment.\n Through cargo is: "+userData);
            // Finished third-party purchases raise the same PAY_SUCCESS event as Google purchases,
            // so ActionScript gets one event for both payment paths.
            DydSdkContext.instance.dispatchStatusEventAsync("支付成功！", DydSdkEventStatus.PAY_SUCCESS);
		}
    	
    };
    /**
     * 推送消息监听
     */
    ObterexSdk.OnReceivePushNotificationListener receiveNotiListener = new ObterexSdk.OnReceivePushNotificationListener() {
    
        @Override
        public void onReceivePushNotification(String channel, boolean isAppInForeground, String message) {
            // Push, registration and marketing messages all share the RECEIVE_MESSAGE level, so
            // the "type" key in the JSON tells them apart. Because the source is a HashMap, key
            // order in the string can vary.
            Log.i(LOG_TAG, "onReceivePushNotification channel = " + channel + " message = " + message);
            
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("channel", channel);
            params.put("message", message);
            params.put("type", "onReceivePushNotification");
            params.put("isAppInForeground",isAppInForeground);
            JSONObject notificationJsonObj = new JSONObject(params);
            Log.i(LOG_TAG, "onReceivePushNotification notificationJsonObj = " + notificationJsonObj.toString());
            DydSdkContext.instance.dispatchStatusEventAsync(notificationJsonObj.toString(),
                    DydSdkEvent.RECEIVE_MESSAGE);
        }
        // The registration result goes out as RECEIVE_MESSAGE with type onPushRegisterReady and
        // the keys isRegister and pushToken.
        @Override
        public void onPushRegisterReady(boolean isSucceed, String pushToken) {
        	JSONObject registration = new JSONObject();
			try {
				registration.put("isRegister", isSucceed);
				registration.put("pushToken", pushToken);
			
	            Map<String,Object> params = new HashMap<String,Object>();
	            params.put("isRegister", isSucceed);
	            params.put("pushToken", pushToken);
	            params.put("type", "onPushRegisterReady");
	            JSONObject notificationJsonObj = new JSONObject(params);
	            DydSdkContext.instance.dispatchStatusEventAsync(notificationJsonObj.toString(),
	                    DydSdkEvent.RECEIVE_MESSAGE);	
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        @Override
        public void onPushNotificationClickBack(String extra) {
            Log.i(LOG_TAG, "onPushNotificationClickBack = " + extra);
        }
    
    };
    
    ObterexSdk.OnReceiveMarketingMessageListener receiveMarketingListener = new ObterexSdk.OnReceiveMarketingMessageListener() {
        @Override
        public void onReceiveMarketingMessage(String type, String label, String content) {
            // The marketing type is sent under the key "channel" and the content under "fpid".
            Log.i(LOG_TAG, "onReceiveMarketingMessage channel = " + type + " label = " + label + " fpid = " + content);
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("channel", type);
            params.put("label", label);
            params.put("fpid", content);
            params.put("type", "onReceiveMarketingMessage");
            JSONObject notificationJsonObj = new JSONObject(params);
            DydSdkContext.instance.dispatchStatusEventAsync(notificationJsonObj.toString(),
                    DydSdkEvent.RECEIVE_MESSAGE);
        }
    };
    /**
     * Only login success, login error and logout reach ActionScript; the other callbacks only log.
     */
    private ObterexAccount.Delegate funDelegate = new ObterexAccount.Delegate() {
        @Override
        public void onLoginSuccess(ObterexSession session) {
            Log.i(LOG_TAG, "onLoginSuccess, session: " + session);
            String fpid = session.getFpid();
            String token = session.getSessionKey();
            String jsonStr = session.toJsonString();
            // For example, fpid "42" and token "abc" give "1|42|abc|0|{...}". The leading 1 marks
            // success, while an error sends "0" alone. The session JSON comes last, so any '|'
            // inside it lies after the fourth separator.
            DydSdkContext.instance.dispatchStatusEventAsync("1|"+fpid+"|"+token+"|0|"+jsonStr, DydSdkEventStatus.LOGIN_COMPLETE);
            // A second event with level "trace" marks the end of login. Then payment delegates are
            // set up, which setPayDelegate does only on the first successful login.
            DydSdkContext.instance.dispatchStatusEventAsync("登陆操作结束","trace");
            //设置支付的回调
            DydSdkContext.instance.setPayDelegate();
        }

        @Override
        public void onLoginError(ObterexError error) {
            Log.e(LOG_TAG, "onLoginError, error: " + error.toJsonString());
            DydSdkContext.instance.dispatchStatusEventAsync("0", DydSdkEventStatus.LOGIN_COMPLETE);
        }

        @Override
        public void onBindAccountSuccess(ObterexSession session) {
            Log.i(LOG_TAG, "onBindAccountSuccess, session: " + session);
        }

        @Override
        public void onBindAccountError(ObterexError error) {
            Log.e(LOG_TAG, "onBindAccountError, error: " + error.toJsonString());
        }

        @Override
        public void onLogout() {
            Log.i(LOG_TAG, "onLogout");
            DydSdkContext.instance.dispatchStatusEventAsync("登出操作", DydSdkEventStatus.LOGOUT_COMPLETE);
            // This pairs with startGameServer in initSdk. A later initSdk call will not restart
            // the game server, because isInitSdk stays 1.
            ObterexSdk.endGameServer();
        }

        @Override
        public void onCloseUserCenter() {
          Log.i(LOG_TAG, ">>>>>>onCloseUserCenter");
          Log.i(LOG_TAG, ObterexAccount.getInstance().getSession().toJsonString());
        }
        
        @Override
        public void onBindSocialInfo(boolean isBind, List<String> socialInfo) {
            Log.e(LOG_TAG, "onBindSocialInfo : ");
        }

        @Override
        public void onBindOrLoginSuccess(boolean isBindAccount, ObterexSession session) {
            Log.i(LOG_TAG, "onBindAccountSuccess, session: " + session);
        }

        @Override
        public void onBindOrLoginError(ObterexError error) {
            Log.i(LOG_TAG, "onBindAccountSuccess, session: " + error.toJsonString());
        }

        @Override
        public void onResetPasswordError(ObterexError error) {
            Log.i(LOG_TAG, "onResetPasswordError");
        }

        @Override
        public void onResetPasswordPending(String string) {
            Log.i(LOG_TAG, "onResetPasswordPending");
        }

    };
    
	/**
	 * instance is set before any registration, so callbacks raised during registration already
	 * find this context. Each new context adds its own activity and SDK listeners.
	 */
	public DydSdkContext() {
	    instance = this;
        activityWrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();
        activityWrapper.addActivityResultListener(this);
        activityWrapper.addActivityStateChangeListner(this);
        ObterexSdk.registerPushNotificationListener(receiveNotiListener);
        ObterexSdk.registerMarketingListener(receiveMarketingListener);
	}
	/**
	 * 初始化支付
	 */
	private static int isSetDelegate = 0;
	/**
	 * The first call installs the payment delegate, starts the Google billing helper with the
	 * current productIds and installs the third-party delegate. Later calls do nothing, even from
	 * a new context. The kept delegates still dispatch through instance.
	 */
	public void setPayDelegate(){
	    if(isSetDelegate == 0) {
	    	isSetDelegate = 1;
    	    ObterexPayment.getInstance().setDelegate(payDelegate);
    	    ObterexGoogleiabHelper.getInstance().startHelper(productIds);
    	    Log.i(LOG_TAG, "setPayDelegate");
    	    ObterexThirdpartyHelper.getInstance().setDelegate(payMycardDelegate);
    	}
    }
	/**
	 * The string is split on commas and empty pieces are skipped, and repeated calls append, so
	 * duplicates accumulate. For example, "a,,b," splits to "a", "", "b", because trailing empty
	 * strings are dropped, and adds a and b. A null argument throws NullPointerException.
	 */
	public void initProductIds(String ids) {
		String[] id_array = ids.split(",");
		for(int i=0;i<id_array.length;i++){
			if(!id_array[i].isEmpty()){
				productIds.add(id_array[i]);
			}
		}
	}

    /**
     * Returns null until a DydSdkContext has been constructed.
     */
    public static DydSdkContext getInstance() {
        return instance;
    }

    /**
     * The flag is set only after onCreate, setting the account delegate and startGameServer all
     * return, so an exception leaves it at 0 and a later call tries again.
     */
    public void initSdk() {
        if(isInitSdk == 0){
            ObterexSdk.onCreate(getActivity(), null);
            ObterexAccount.getInstance().setDelegate(funDelegate);
            //向游戏服务器注册
            ObterexSdk.startGameServer();
            isInitSdk = 1;
        }
    }
    /**
     * 登录
     */
    public void login(){
        // The result reaches ActionScript only through funDelegate, which initSdk installs.
        ObterexAccount.getInstance().login();
    }

    @Override
    public void dispose() {
    	// Both activity listeners are removed, but the static instance and the once-only flags
    	// keep their values.
    	if (activityWrapper != null) {
            activityWrapper.removeActivityResultListener(this);
        }
        activityWrapper.removeActivityStateChangeListner(this);
    }

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Builds a new map on each call; these keys are the names ActionScript uses to call native
		// code.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

        functions.put("init", new InitFunction());
        functions.put("login", new LoginFunction());
        functions.put("logout", new LogoutFunction());
        functions.put("pay", new PayFunction());
        functions.put("trace", new TraceFunction());
        functions.put("common",new CommonFunction());
        functions.put("userUpdate",new UserUpdateFunction());
        return functions;
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every activity result on to the SDK together with the current activity.
        ObterexSdk.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    private static int loginOperationFlag = 0;
    /**
     * This is a per-instance flag, so each new context calls ObterexSdk.onCreate again on its
     * first start or resume. It does not depend on initSdk, which calls onCreate under its own
     * guard.
     */
    private boolean isStart = false;
    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) {
        // Only STARTED and RESUMED do any work; every other state is only logged.
        switch(state){
        case DESTROYED:
            Log.i("ANE", "onDestory");
            break;
        case PAUSED:
            Log.i("ANE", "onPause");
            break;
        case RESTARTED:
            Log.i("ANE", "onRestart");
            break;
        case RESUMED:
            Log.i("ANE", "onResume");
            // falls through to STARTED
        case STARTED:
            Log.i("ANE", "onStart");
            if(isStart == false){
                ObterexSdk.onCreate(getActivity(), null);
                isStart = true;
            }                
            break;
        case STOPPED:
            Log.i("ANE", "onStop");
            break;
        default:
            break;
        }
        
    }

}
