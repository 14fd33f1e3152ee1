/*
 * Reads five AIR arguments: product id, sub product id, int amount, currency type and int channel.
 * It then starts a purchase through one Obterex helper chosen by product id and currency type;
 * errors become trace events and null is returned.
 */
package net.briteno.ane.dydsdk.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obterex.sdk.payment.alipay.ObterexAlipayHelper;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;

/**
 * MYCARD 走 ObterexThirdpartyHelper，alipay 走 ObterexAlipayHelper，其餘走 ObterexGoogleiabHelper。
 */
public class PayFunction
        implements FREFunction
{
    private static final String LOG_TAG = "FUN_ANE";

    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {
        String productId    = null;
        String subProductId = null;
        int amount = 0;
        String currencyType = null;
        int channel = 0;

        try {
            productId        = args[0].getAsString();
            subProductId     = args[1].getAsString();
            amount     = args[2].getAsInt();
            currencyType = args[3].getAsString();
            channel     = args[4].getAsInt();
        } catch (Exception e) {
            freContext.dispatchStatusEventAsync("支付参数类型错误！" + e.toString(), "trace");
        }
        freContext.dispatchStatusEventAsync("支付开始！", "trace");
        try {
            // The product id check comes first, so for MYCARD the currency type is never read. A
            // null productId from a failed read throws here, and the catch below reports it.
            if(productId.equals("MYCARD")){
                ObterexThirdpartyHelper.getInstance().show(subProductId);//Mycard
            }else{
                if(currencyType.equals("alipay")) {
                    // Only this route passes the amount, as decimal text, so 30 becomes "30".
                    ObterexAlipayHelper.getInstance().buy(productId, subProductId, String.valueOf(amount));
                }else{
                    ObterexGoogleiabHelper.getInstance().buy(productId, subProductId);//Google
                }
            }
        } catch (Exception e) {
            freContext.dispatchStatusEventAsync("支付过程错误！" +e.toString(), "trace");
        }
        return null;
    }
}
