/*
 * Holds one purchasable package parsed from a server JSON object, plus discount and savings texts
 * that callers set afterwards. fromJSONObject fills the fields key by key and maps the numeric
 * discount code to DiscountStatus. PackageListAdapter reads the getters to draw a row.
 */
package com.obterex.sdk.payment.thirdparty.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the data structure of a package
 */
public class Package {


    /**
     * Chooses what the row's highlight text shows: nothing, a percentage from getDiscount, or an
     * amount from getSavings.
     */
    public enum DiscountStatus {
        DISABLED,
        SHOW_DISCOUNT, // in percentage
        SHOW_SAVINGS // in amount of payment
    }

    /**
     * Stays empty when parsing stops before icon_url is read, and the adapter then shows the
     * default package icon.
     */
    private String imageUrl = ""; // default placeholder icon
    private DiscountStatus showDiscountStatus = DiscountStatus.DISABLED;
    /**
     * Never filled by fromJSONObject; only setDiscount and setSavings set these two.
     */
    private String discount; // % percentage
    private String savings; // amount of payment

    private Integer id;
    private String realAmount;
    private String virtualAmount;
    private String productId;
    private String name;
    private String currency;
    private Boolean featured;

    /**
     * Each get call throws JSONException on a missing key or a wrong type, and that stops parsing
     * at that key. Fields read before it keep their values, later ones stay null, and imageUrl and
     * showDiscountStatus keep their defaults. The error is logged, and the partly filled package
     * is still returned, never null.
     */
    public static Package fromJSONObject(JSONObject json) {
        Package pack = new Package();
        try {
            pack.id = json.getInt("id");
            pack.realAmount = json.getString("real");
            pack.virtualAmount = json.getString("virtual_amount");
            pack.productId = json.getString("product_id");
            pack.name = json.getString("virtual");
            pack.currency = json.getString("currency");
            pack.featured = json.getBoolean("featured");
            pack.imageUrl = json.getString("icon_url");
            // A code of 1 maps to SHOW_DISCOUNT and 2 to SHOW_SAVINGS; any other code, e.g. 0 or
            // 3, maps to DISABLED.
            Integer discountStatusCode = json.getInt("show_discount_status");
            if (discountStatusCode == 1) {
                pack.showDiscountStatus = DiscountStatus.SHOW_DISCOUNT;

            }
            else if (discountStatusCode == 2) {
                pack.showDiscountStatus = DiscountStatus.SHOW_SAVINGS;
            }
            else {
                pack.showDiscountStatus = DiscountStatus.DISABLED;
            }
        } catch (JSONException e) {
            PLog.e("Cannot construct package from JSON, will return an empty package: " + json.toString());
        }

        return pack;
    }

    @Override
    public String toString() {
        // Leaves out discount and savings.
        return "Package{" +
                "id=" + id +
                ", realAmount='" + realAmount + '\'' +
                ", virtualAmount='" + virtualAmount + '\'' +
                ", productId='" + productId + '\'' +
                ", name='" + name + '\'' +
                ", currency='" + currency + '\'' +
                ", featured=" + featured +
                ", imageUrl='" + imageUrl + '\'' +
                ", showDiscountStatus='" + showDiscountStatus + '\'' +
                '}';
    }
    public Integer getId() {
        return id;
    }
    public String getRealAmount() { return realAmount; }
    public String getVirtualAmount() { return virtualAmount; }
    public String getProductId() { return productId; }
    public String getName() { return name; }
    public String getCurrency() {
        return currency;
    }
    public Boolean getFeatured() { return featured; }
    public String getImageUrl() { return imageUrl; }
    public void setShowDiscountStatus( DiscountStatus showDiscountStatus) { this.showDiscountStatus = showDiscountStatus; }
    public DiscountStatus getShowDiscountStatus() { return showDiscountStatus; }
    public void setDiscount( String discount ){
        this.discount = discount;
    }
    public String getDiscount(){
        return discount;
    }
    public void setSavings(String savings){
        this.savings = savings;
    }
    public String getSavings(){
        return  savings;
    }

}
