package com.obterex.sdk.payment.thirdparty.views;

import com.obterex.sdk.payment.thirdparty.util.Gateway;
import com.obterex.sdk.payment.thirdparty.util.GatewayListAdapter;
import com.obterex.sdk.payment.thirdparty.util.OrderContext;
import com.obterex.sdk.utils.ContextUtils;

import java.util.ArrayList;

/**
 * Lists the gateways. A gateway with packages leads to their list, any other to its payment page.
 */
class GatewayWindow extends BaseWindow {

    private final ArrayList<Gateway> gateways;

    GatewayWindow(ArrayList<Gateway> gateways) {
        super(new GatewayListAdapter(ContextUtils.getCurrentActivity(), gateways), false);
        this.gateways = gateways;
    }

    @Override
    protected void onItemChosen(int position) {
        Gateway gateway = gateways.get(position);
        OrderContext.getInstance().setGateway(gateway);
        if (gateway.getHasPackages()) {
            WindowManager.getInstance().pushWindow(new PackageWindow(gateway.getPackages()));
        } else {
            WindowManager.getInstance().openPaymentPage();
        }
    }
}
