/*
 * Shows a rate-this-app prompt: initialize stores the expected package name, the listener and
 * theme live in static fields, and showRateAlert builds a store details URL. startRateFragment
 * writes that URL, the theme and two feature flags as extras on the current activity's own intent.
 * It then creates a RateReviewFragment, which reads those extras back to pick the dialog's
 * buttons.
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
    private static final ObterexRatingHelper instance = new ObterexRatingHelper();

    private static OnAlertToRateListener rateListener = null;
    private static String mRatingTheme = null;
    private RateReviewFragment mFragment;
    /**
     * The package name is appended to this prefix. For pkgName "com.example.app" the URL is this
     * prefix followed directly by "com.example.app".
     */
    private static String RATE_URL = "https://play.google.com/store/apps/details?id=";
    private String mPkgName;

    private ObterexRatingHelper() {}

    public static ObterexRatingHelper getInstance() {
        return instance;
    }

    private boolean ismoduleInitialized = false;

    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "obterex rating init!");
        // Throws if the config has no "pkgname", so ismoduleInitialized stays false.
        mPkgName = config.getString("pkgname");
        ismoduleInitialized = true;
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    public interface OnAlertToRateListener {
        void onRateAction(String message);
        void onFeedbackAction(String message);
        void onCloseUIAction(String message);
    }

    public void registerRateListener(OnAlertToRateListener listener) {
        rateListener = listener;
    }

    public OnAlertToRateListener getRateListener() {
        return rateListener;
    }

    public void setRateTheme(String theme) {
        mRatingTheme = theme;
    }

    private boolean helpEnabled;

    public void showRateAlert(String pkgName) {
        // The lookup repeats only until it returns true once. After that the flag stays true for
        // this singleton.
        if(!helpEnabled)
            helpEnabled = ObterexSupport.getInstance().isHelpshiftEnabled();
        StringBuilder sb = new StringBuilder(RATE_URL);
        sb.append(pkgName);
        startRateFragment(sb.toString());
    }

    private void startRateFragment(String url) {
        Activity currActivity = ContextUtils.getCurrentActivity();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!TextUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url.trim()));
        }

        // This flag is written even when the URL check below fails and no dialog is shown.
        currActivity.getIntent().putExtra("helpEnabled", helpEnabled);
        // The dialog appears only if the URL is non-empty and an installed app handles a VIEW
        // intent for it. Otherwise nothing is shown and no listener callback fires.
        if (!TextUtils.isEmpty(url) && intent.resolveActivity(currActivity.getPackageManager()) != null) {
            currActivity.getIntent().putExtra("url", url);

            if (mRatingTheme != null) {
                currActivity.getIntent().putExtra("theme", mRatingTheme);
            }

            // mPkgName is null until initialize succeeds, so this check fails and the dialog gets
            // no rate button.
            if (currActivity.getPackageName().equals(mPkgName)) {
                currActivity.getIntent().putExtra("rateEnabled", true);
            }

            // Built anew on each call with the current activity, whose extras were just written.
            mFragment = new RateReviewFragment(currActivity);
            mFragment.showDialog();
        }
    }
}
