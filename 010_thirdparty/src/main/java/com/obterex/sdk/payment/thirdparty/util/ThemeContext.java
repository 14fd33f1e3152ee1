/*
 * Keeps one shared set of look-and-feel values for the payment screens: layout and drawable
 * resource ids, text colours, typefaces and text sizes. The single instance is built when the
 * class is first used, and its resource fields are resolved by name from the activity current at
 * that moment. That first use must therefore happen while an activity is available. Setters change
 * the shared instance in place. PackageListAdapter reads the title, subtitle, highlight and
 * default package icon values on each getView, so changes show on rows bound afterwards.
 */
package com.obterex.sdk.payment.thirdparty.util;

import android.graphics.Color;
import android.graphics.Typeface;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class ThemeContext {

    /**
     * These resource ids are resolved by name through ResourceUtils; the setters replace them with
     * ids the caller supplies directly.
     */
    private int loadingWindowLayout = ResourceUtils.getLayoutId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_loading_layout");
    private int loadingWindowBackgroundResource = ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_loading_background_demo");
    private int paymentWindowBackgroundResource = ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_gateway_background_demo");
    private int paymentWindowCloseBtnResource = ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_close_demo");
    private int paymentWindowBackBtnResource = ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_back_demo");

    /**
     * Colours are ints in Android's ARGB form; a six-digit hex string parses as fully opaque, e.g.
     * "#FFFFFF" gives 0xFFFFFFFF.
     */
    private int paymentWindowTitleColor = Color.parseColor("#FFFFFF");
    private int paymentWindowSubtitleColor = Color.parseColor("#F2F2F2");
    private int paymentWindowSpecialColor = Color.parseColor("#F7BE81");

    private int paymentWindowDefaultGatewayIcon = ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_placeholder_creditcard");
    /**
     * The adapter uses this as the placeholder and error image for package icons, and as the icon
     * shown when a package has no URL.
     */
    private int paymentWindowDefaultPackageIcon = ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_placeholder_packages");

    private Typeface paymentWindowTitleFontTypeface = Typeface.DEFAULT;
    private Typeface paymentWindowSubtitleFontTypeface = Typeface.DEFAULT;
    private Typeface paymentWindowSpecialFontTypeface = Typeface.DEFAULT;
    /**
     * Passed to TextView.setTextSize(float), which reads the value in scaled pixels, so 18 means
     * 18sp.
     */
    private int paymentWindowTitleFontSize = 18;
    private int paymentWindowSubtitleFontSize = 15;
    private int paymentWindowSpecialFontSize = 15;


    /**
     * Public and not final, so code can read this field directly or assign another instance;
     * getInstance returns whatever it holds at call time.
     */
    public static ThemeContext instance = new ThemeContext();

    /**
     * Private so that the only instance comes from the static field.
     */
    private ThemeContext(){}

    public static ThemeContext getInstance(){
        return instance;
    }

    public int getLoadingWindowLayout() {
        return loadingWindowLayout;
    }

    /**
     * Takes a layout resource id, not a drawable, and replaces the id resolved by name at
     * construction.
     */
    public void setLoadingWindowLayout(int loadingWindowLayout) {
        this.loadingWindowLayout = loadingWindowLayout;
    }

    public int getLoadingWindowBackgroundResource() {
        return loadingWindowBackgroundResource;
    }

    public void setLoadingWindowBackgroundResource(int loadingWindowBackgroundResource) { this.loadingWindowBackgroundResource = loadingWindowBackgroundResource; }

    public int getPaymentWindowBackgroundResource(){
        return paymentWindowBackgroundResource;
    }

    public void setPaymentWindowBackgroundResource(int paymentWindowBackgroundResource) {
        this.paymentWindowBackgroundResource = paymentWindowBackgroundResource;
    }

    public int getPaymentWindowCloseBtnResource() {
        return paymentWindowCloseBtnResource;
    }

    public void setPaymentWindowCloseBtnResource(int paymentWindowCloseBtnResource) {
        this.paymentWindowCloseBtnResource = paymentWindowCloseBtnResource;
    }

    public int getPaymentWindowBackBtnResource() {
        return paymentWindowBackBtnResource;
    }

    public void setPaymentWindowBackBtnResource(int paymentWindowBackBtnResource) {
        this.paymentWindowBackBtnResource = paymentWindowBackBtnResource;
    }

    public int getPaymentWindowTitleColor() {
        return paymentWindowTitleColor;
    }

    public void setPaymentWindowTitleColor(int paymentWindowTitleColor) {
        this.paymentWindowTitleColor = paymentWindowTitleColor;
    }

    public int getPaymentWindowSubtitleColor() {
        return paymentWindowSubtitleColor;
    }

    public void setPaymentWindowSubtitleColor(int paymentWindowSubtitleColor) {
        this.paymentWindowSubtitleColor = paymentWindowSubtitleColor;
    }

    public int getPaymentWindowSpecialColor() {
        return paymentWindowSpecialColor;
    }

    public void setPaymentWindowSpecialColor(int paymentWindowSpecialColor) {
        this.paymentWindowSpecialColor = paymentWindowSpecialColor;
    }

    public int getPaymentWindowDefaultGatewayIcon() {
        return paymentWindowDefaultGatewayIcon;
    }

    public void setPaymentWindowDefaultGatewayIcon(int paymentWindowDefaultGatewayIcon) {
        this.paymentWindowDefaultGatewayIcon = paymentWindowDefaultGatewayIcon;
    }

    public int getPaymentWindowDefaultPackageIcon() {
        return paymentWindowDefaultPackageIcon;
    }

    /**
     * Affects icons bound after the call; rows already on screen keep the old placeholder until
     * they are bound again.
     */
    public void setPaymentWindowDefaultPackageIcon(int paymentWindowDefaultPackageIcon) {
        this.paymentWindowDefaultPackageIcon = paymentWindowDefaultPackageIcon;
    }

    public Typeface getPaymentWindowTitleFontTypeface() {
        return paymentWindowTitleFontTypeface;
    }

    public void setPaymentWindowTitleFontTypeface(Typeface paymentWindowTitleFontTypeface) {
        this.paymentWindowTitleFontTypeface = paymentWindowTitleFontTypeface;
    }

    public Typeface getPaymentWindowSubtitleFontTypeface() {
        return paymentWindowSubtitleFontTypeface;
    }

    public void setPaymentWindowSubtitleFontTypeface(Typeface paymentWindowSubtitleFontTypeface) {
        this.paymentWindowSubtitleFontTypeface = paymentWindowSubtitleFontTypeface;
    }

    public Typeface getPaymentWindowSpecialFontTypeface() {
        return paymentWindowSpecialFontTypeface;
    }

    public void setPaymentWindowSpecialFontTypeface(Typeface paymentWindowSpecialFontTypeface) {
        this.paymentWindowSpecialFontTypeface = paymentWindowSpecialFontTypeface;
    }

    public int getPaymentWindowTitleFontSize() {
        return paymentWindowTitleFontSize;
    }

    /**
     * The adapter reads this in sp, and a change applies only to rows bound after the call.
     */
    public void setPaymentWindowTitleFontSize(int paymentWindowTitleFontSize) {
        this.paymentWindowTitleFontSize = paymentWindowTitleFontSize;
    }

    public int getPaymentWindowSubtitleFontSize() {
        return paymentWindowSubtitleFontSize;
    }

    public void setPaymentWindowSubtitleFontSize(int paymentWindowSubtitleFontSize) {
        this.paymentWindowSubtitleFontSize = paymentWindowSubtitleFontSize;
    }

    public int getPaymentWindowSpecialFontSize() {
        return paymentWindowSpecialFontSize;
    }

    /**
     * The same holds for the highlight line, e.g. 20 here makes the discount or savings text 20sp
     * on newly bound rows.
     */
    public void setPaymentWindowSpecialFontSize(int paymentWindowSpecialFontSize) {
        this.paymentWindowSpecialFontSize = paymentWindowSpecialFontSize;
    }
}
