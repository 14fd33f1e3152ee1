package net.briteno.ane.dydsdk;

/**
 * Level strings for status events, which must match the AIR side. LOGIN_COMPLETE carries "1|..."
 * on success and "0" on failure.
 */
public class DydSdkEventStatus {
    /**
     * 初始化完成
     * @eventType InitSuccess
     */
    public static String INIT_SUCCESS = "InitSuccess";
    
    
    /**
     * 登录完成
     * @eventType loginComplete
     */
    public static String LOGIN_COMPLETE = "loginComplete"; 
    
    /**
     * 登出完成
     * @eventType logoutComplete
     */
    public static String LOGOUT_COMPLETE = "logoutComplete";   
    
    /**
     * 支付成功
     * @eventType paySuccess
     */
    public static String PAY_SUCCESS = "paySuccess";    
    
    /**
     * 支付失败
     * @eventType payFail
     */
    public static String PAY_FAIL = "payFail";
}
