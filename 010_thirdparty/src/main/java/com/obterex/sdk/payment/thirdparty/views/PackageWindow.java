package com.obterex.sdk.payment.thirdparty.views;

import com.obterex.sdk.payment.thirdparty.util.OrderContext;
import com.obterex.sdk.payment.thirdparty.util.Package;
import com.obterex.sdk.payment.thirdparty.util.PackageListAdapter;
import com.obterex.sdk.utils.ContextUtils;

import java.util.ArrayList;

/**
 * Lists the packages of the chosen gateway; the chosen one goes to its payment page.
 */
class PackageWindow extends BaseWindow {

    private final ArrayList<Package> packages;

    PackageWindow(ArrayList<Package> packages) {
        super(new PackageListAdapter(ContextUtils.getCurrentActivity(), packages), true);
        this.packages = packages;
    }

    @Override
    protected void onItemChosen(int position) {
        OrderContext.getInstance().setSelectedPackage(packages.get(position));
        WindowManager.getInstance().openPaymentPage();
    }
}
