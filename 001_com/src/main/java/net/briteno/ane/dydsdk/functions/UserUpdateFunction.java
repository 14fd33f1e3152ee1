/*
 * Updates the role on the Obterex SDK from six string arguments. For a login it also starts the
 * game server and sends a "login" BI event with role, server and Android id. Failures are reported
 * as trace events and null is returned.
 */
package net.briteno.ane.dydsdk.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports role info to Obterex. Args are type, role id, server id, role name, union and balance.
 */
public class UserUpdateFunction
        implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {
        String type = null;
        String roleId = null;
        String serverId = null;
        String roleName = null;
        String roleunion = null;
        String rolebalance = null;
        try
        {
            type = args[0].getAsString();
            roleId  = args[1].getAsString();
            serverId  = args[2].getAsString();
            roleName   = args[3].getAsString();
            roleunion   = args[4].getAsString();
            rolebalance   = args[5].getAsString();
        }
        catch (Exception err)
        {
            freContext.dispatchStatusEventAsync("UserUpdate参数类型错误！" + err.toString(), "trace");
        }
        try
        {
            final UserInfo userInfo = new UserInfo();
            // The order differs from the AIR arguments: server id comes before role id here.
            userInfo.update(
                    serverId,
                    roleId,
                    roleName,
                    roleunion,
                    rolebalance,
                    false
            );

            ObterexSdk.logUserInfoUpdate(userInfo);
            // Only the exact type "login" does more. The user info update above has already been
            // sent whatever the type, even when a null type then throws.
            if(type.equals("login")){
                ObterexSdk.startGameServer();
                JSONObject params = new JSONObject();
                try {
                    params.put("roleid", roleId);
                    params.put("rolename", roleName);
                    params.put("serverid", serverId);

                    params.put("device id", DeviceUtils.getAndroidId(freContext.getActivity()));
                } catch (JSONException e) {
                    // A failed put is only printed; the event below is still sent with the keys
                    // added so far.
                    e.printStackTrace();
                }
                    ObterexBi.getInstance().traceEvent("login",params);
            }

        }
        catch (Exception err)
        {
            freContext.dispatchStatusEventAsync("UserUpdate过程错误！" + err.toString(), "trace");
        }
        return null;
    }
}
