/*
 * Models one payment gateway parsed from server JSON, together with its optional list of packages.
 * While parsing, the cheapest package by real amount becomes the base, and every other package
 * gets either a discount percentage or a savings amount computed against that base's price per
 * virtual unit.
 */
package com.obterex.sdk.payment.thirdparty.util;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gateway {
    private String name;
    private String description;
    private String logo;
    private String redirectUrl;
    private String channel;
    private Boolean hasPackages;
    private ArrayList<Package> packages = new ArrayList<>();

    /**
     * Builds a Gateway field by field; any JSON error stops parsing and returns the partly filled
     * object, with unread fields left null.
     */
    public static Gateway fromJson(JSONObject json) {
        Gateway gateway = new Gateway();
        try {
            gateway.name = json.getString("name");
            gateway.description = "Click to buy via " + json.getString("gateway");
            gateway.logo = json.getString("logo");
            gateway.redirectUrl = json.getString("redirect_url");

            // Whether the gateway sells packages depends only on the key being present, not on the
            // array being non-empty.
            gateway.hasPackages = json.has("packages");

            // Accepts the channel as a string and, if that read fails, falls back to reading it as
            // an int and storing its text.
            try {
                gateway.channel = json.getString("channel");
            } catch (Exception e) {
                gateway.channel = Integer.toString(json.getInt("channel"));
            }

            if (gateway.hasPackages) {
                JSONArray jsonPackages = json.getJSONArray("packages");
                Package basePackage = null;
                // The base package is the one with the lowest real amount; the comparison is
                // strict, so the first of equal amounts wins.
                for (int i = 0; i < jsonPackages.length(); i++) {
                    JSONObject jsonPackage = jsonPackages.getJSONObject(i);
                    Package pkg = Package.fromJSONObject(jsonPackage);
                    gateway.packages.add(pkg);
                    if (basePackage == null) {
                        basePackage = pkg;
                    } else {
                        if (Float.valueOf(pkg.getRealAmount()) < Float.valueOf(basePackage.getRealAmount())) {
                            basePackage = pkg;
                        }
                    }
                }

                // Runs as a second pass because every package's figures depend on the base, which
                // is known only after the first loop.
                for (Package pkg : gateway.packages) {
                    if (pkg.getShowDiscountStatus() == Package.DiscountStatus.DISABLED) {
                        continue;
                    }

                    Float pkgRealAmount = Float.valueOf(pkg.getRealAmount());
                    Float pkgVirtualAmount = Float.valueOf(pkg.getVirtualAmount());
                    if (pkg.getShowDiscountStatus() == Package.DiscountStatus.SHOW_DISCOUNT) {
                        // Percent below the base's unit price. Base 1 real for 100 virtual,
                        // package 5 for 600: 1 − (5×100)/(1×600) ≈ 0.1667, giving "17".
                        String discount = String.valueOf(Math.round(
                                (1f - (pkgRealAmount * Float.valueOf(basePackage.getVirtualAmount()))
                                        / (Float.valueOf(basePackage.getRealAmount()) * pkgVirtualAmount)) * 100));
                        pkg.setDiscount(discount);

                    } else if (pkg.getShowDiscountStatus() == Package.DiscountStatus.SHOW_SAVINGS) {
                        // Cost at the base rate minus actual cost. Same numbers: 600×1/100 − 5 =
                        // 1, which becomes "1" after stripTrailingZeros.
                        BigDecimal savings = new BigDecimal(pkgVirtualAmount * Float.valueOf(basePackage.getRealAmount())
                                / Float.valueOf(basePackage.getVirtualAmount()) - pkgRealAmount);
                        // Savings must exceed 0.01; anything smaller, including the base package's
                        // own zero, switches the package's display status to DISABLED.
                        if (savings.compareTo(BigDecimal.valueOf(0.01)) == 1) {
                            String savingsString = savings.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
                            pkg.setSavings(savingsString);
                        } else {
                            pkg.setShowDiscountStatus(Package.DiscountStatus.DISABLED);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            PLog.e("Cannot construct Gateway from JSON, will return an empty Gateway: " + json.toString());
        }
        return gateway;
    }

    @Override
    public String toString() {
        return "Gateway{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", logo='" + logo + '\'' +
                ", redirectUrl='" + redirectUrl + '\'' +
                ", hasPackages=" + hasPackages +
                ", channel=" + channel +
                ", packages=" + packages +
                '}';
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public Boolean getHasPackages() {
        return hasPackages;
    }

    public String getChannel() {
        return channel;
    }

    public ArrayList<Package> getPackages() {
        return packages;
    }
}
