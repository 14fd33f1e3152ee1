/*
 * Integer codes for trace data channels. Each named channel is a distinct power of two, so codes
 * combine as bit flags: FACEBOOK | BI is 5.
 */
package com.obterex.sdk;

import com.obterex.sdk.proguardkeep.Proguard;

public class ObterexDataChannelType implements Proguard {
    /**
     * Minus one has every bit set in two's complement.
     */
    public static final int ALL_NOINCLUDE_ADJUST = -1;
    public static final int FACEBOOK = 1;
    public static final int THINKINGGAME = 2;
    public static final int BI = 4;
    public static final int RUM = 8;
    public static final int ADJUST = 0X10;
    public static final int GOOGLE_ANALYTICS = 0X20;
}
