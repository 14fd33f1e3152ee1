package com.obterex.sdk.bi.biException;

import com.obterex.sdk.utils.LogUtil;

/**
 * Thrown to stop BI use before the game has called ObterexSdk.startGameServer().
 */
public class UnRunSessionStartExcption extends RuntimeException {
    public UnRunSessionStartExcption(String message) {
        super(message);
    }

    /**
     * The default message and log line say startGameServer() must be called once, after the
     * character enters the game.
     */
    public UnRunSessionStartExcption() {
        super("ObterexSDK.startGameServer() 方法没有被调用，bi无法使用");
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "UnRunSessionStartExcption", "error:ObterexSDK.startGameServer()方法没有被调用，bi无法使用。该方法需要游戏角色进入游戏后调用一次");
    }
}
