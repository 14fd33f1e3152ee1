/*
 * Shared holder for the order being built in the payment window: the chosen gateway, the chosen
 * package and the caller's through cargo. The helper's show resets it and stores the cargo, after
 * which the window's code fills in the gateway and package and reads back the name and redirect
 * URL.
 */
package com.obterex.sdk.payment.thirdparty.util;

import android.net.Uri;

import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class OrderContext {
    private static OrderContext instance = new OrderContext();

    protected OrderContext() {
    }

    private Gateway gateway = null;
    private Package selectedPackage = null;
    private String throughCargo = null;

    public static OrderContext getInstance() {
        return instance;
    }

    public void reset() {
        gateway = null;
        selectedPackage = null;
        throughCargo = null;
    }

    public void setGateway(Gateway gateway) {
        this.gateway = gateway;
    }

    public void setSelectedPackage(Package selectedPackage) {
        this.selectedPackage = selectedPackage;
    }

    public void setThroughCargo(String throughCargo) {
        this.throughCargo = throughCargo;
    }

    /**
     * An order is complete once a gateway is set and, when that gateway sells packages, a package
     * is selected as well.
     */
    Boolean isValidOrder() {
        if (gateway == null) {
            return false;
        }
        if (gateway.getHasPackages()) {
            if (selectedPackage == null) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Assumes a gateway is set, and for package gateways a selected package. Package "Pack" at
     * amount 5 and currency "USD" in gateway "G" gives "Pack(5USD) - G".
     */
    public String getOrderName() {
        if (!gateway.getHasPackages()) {
            return gateway.getName() + " - " + ResourceUtils.getString(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_obterex_payment");
        } else {
            return selectedPackage.getName() + "(" + selectedPackage.getRealAmount() + selectedPackage.getCurrency() + ") - " + gateway.getName();
        }
    }

    public String getRedirectUrl() {
        if (!isValidOrder()) {
            PLog.e("Order info is incomplete, we're unable to get redirect URL: " + gateway);
            return "";
        }
        // Appends the app id, the current user's uid, the channel and the through cargo (empty
        // when null) to the gateway's URL, plus package id, product id and package name for
        // package gateways; an incomplete order returns an empty string.
        Uri.Builder url = Uri.parse(gateway.getRedirectUrl()).buildUpon();
        url.appendQueryParameter("appid", ObterexThirdpartyHelper.getInstance().getPaymentAppId());
        url.appendQueryParameter("uid", ContextUtils.getCurrentUser().getUid());
        url.appendQueryParameter("channel", gateway.getChannel());
        url.appendQueryParameter("through_cargo", throughCargo == null ? "" : throughCargo);
        if (gateway.getHasPackages()) {
            url.appendQueryParameter("package_id", selectedPackage.getId().toString());
            url.appendQueryParameter("product_id", selectedPackage.getProductId());
            url.appendQueryParameter("dsp", selectedPackage.getName());
        }
        return url.toString();
    }

    public String getThroughCargo() {
        return throughCargo;
    }
}
