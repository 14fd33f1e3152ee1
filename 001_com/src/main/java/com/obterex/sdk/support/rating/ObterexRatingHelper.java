/*
 * Shows an in-app rating prompt through one shared instance. initialize stores the package name
 * from the config, while registerRateListener and setRateTheme store values in static fields.
 * showRateAlert builds a store URL and passes it to RateReviewFragment, together with the theme
 * and flags, by writing extras onto the current activity's intent; the dialog reads those extras
 * back when it is created.
 */
package com.obterex.sdk.support.rating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obterex.sdk.support.BaseSupportHelper;
import com.obterex.sdk.support.ObterexSupport;
import com.obterex.sdk.support.rating.ui.RateReviewFragment;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;

import org.json.JSONObject;

public class ObterexRatingHelper extends BaseSupportHelper {

    private static final String TAG = ObterexRatingHelper.class.getSimpleName();

    /** singleton */
    private static final ObterexRatingHelper instance = new ObterexRatingHelper();

    private String mPkgName; //game apk pkgname
    private RateReviewFragment mFragment;
    /**
     * Static, so the listener registered here is the one each RateReviewFragment reads in its
     * constructor; a later registration only reaches dialogs built after it.
     */
    private static OnAlertToRateListener rateListener;

    private static String mRatingTheme;

    private static String RATE_URL = "https://play.google.com/store/apps/details?id=";
    private boolean helpEnabled;

    private boolean ismoduleInitialized = false;

    private ObterexRatingHelper() {}

    public static ObterexRatingHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception{
        LogUtil.terminal(LogUtil.LogType.d,null, TAG, "obterex rating init!");
        // org.json getString throws when the key is missing. This value later decides whether the
        // rate button is offered.
        mPkgName = config.getString("pkgname");
        ismoduleInitialized = true;
    }

    public interface OnAlertToRateListener {

        void onRateAction(String extra);

        void onFeedbackAction(String extra);

        void onCloseUIAction(String extra);
    }

    public void registerRateListener(OnAlertToRateListener rateListener) {
        ObterexRatingHelper.rateListener = rateListener;
    }

    public OnAlertToRateListener getRateListener() {
        return rateListener;
    }
    
    public void setRateTheme(String theme) {
        ObterexRatingHelper.mRatingTheme = theme;
    }

    public void showRateAlert(String appId) {
        // Once true, the flag is kept and the support query is skipped; while it is false, it is
        // queried again on each call.
        if (!helpEnabled) {
            helpEnabled = ObterexSupport.getInstance().isHelpshiftEnabled();
        }
        // For example, appId "com.example.game" yields the store details URL ending in
        // "id=com.example.game".
        startRateFragment(RATE_URL + appId);
    }

    private void startRateFragment(String url) {
        Activity activity = ContextUtils.getCurrentActivity( );
        Intent intent=new Intent(Intent.ACTION_VIEW);
        if(!TextUtils.isEmpty(url)){
            intent.setData(Uri.parse(url.trim()));
        }
        // Written before the early return, so the flag reaches the intent even when no dialog is
        // shown.
        activity.getIntent().putExtra("helpEnabled", helpEnabled);
        // Stops without a dialog when the URL is empty or when no installed app can handle a view
        // intent for it.
        if(TextUtils.isEmpty(url) || intent.resolveActivity(activity.getPackageManager()) == null){
            return;
        }

        activity.getIntent().putExtra("url", url);
        if(mRatingTheme != null) {
            activity.getIntent().putExtra("theme", mRatingTheme);
        }
        // The rate button is enabled only when the running app's package equals the package name
        // given to initialize.
        if(activity.getPackageName().equals(mPkgName)){
            activity.getIntent().putExtra("rateEnabled", true);
        }
        mFragment = new RateReviewFragment(activity);
        mFragment.showDialog();
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }
}
