package net.briteno.ane.dydsdk.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obterex.sdk.account.ObterexAccount;

/**
 * Logs out the Obterex account. Arguments and context are ignored, and the result is always null.
 */
public class LogoutFunction
	implements FREFunction
{
	
	@Override
	public FREObject call(FREContext context, FREObject[] objects)
	{
		ObterexAccount.getInstance().logout();
		return null;
	}
}
