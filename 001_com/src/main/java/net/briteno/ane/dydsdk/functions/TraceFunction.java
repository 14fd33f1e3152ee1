/*
 * Sends a named BI event to ObterexBi, with parameters given as a JSON object string in args[1];
 * read and parse failures become trace events.
 */
package net.briteno.ane.dydsdk.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obterex.sdk.bi.ObterexBi;

import org.json.JSONObject;

public class TraceFunction
        implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {
        String event = null;
        String paraString = null;
        try
        {
            event      = args[0].getAsString();
            paraString = args[1].getAsString();

        } catch (Exception e) {
            freContext.dispatchStatusEventAsync("Trace参数类型错误！" + e.toString(), "trace");
        }
        try
        {
            // Missing or malformed JSON throws here, so the event is not sent and the catch
            // reports the reason instead.
            JSONObject parameters = new JSONObject(paraString);
            ObterexBi.getInstance().traceEvent(event, parameters);
        }
        catch (Exception e)
        {
            freContext.dispatchStatusEventAsync("Trace过程错误！" + e.toString(), "trace");
        }
        return null;
    }
}
