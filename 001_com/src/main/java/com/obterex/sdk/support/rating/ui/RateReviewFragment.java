/*
 * Builds and shows an AlertDialog that asks the user to rate the app; the class does not extend a
 * Fragment type. Its settings come from extras that ObterexRatingHelper writes onto the activity's
 * intent before construction: the store URL, a theme name, and flags that decide whether the rate
 * and feedback buttons appear. Each button reports the choice twice, as a Helpshift analytics
 * event through sendActionEvent and to the registered listener through sendActionNotification.
 * Rate then opens the URL, and feedback opens the Helpshift support screen.
 */
package com.obterex.sdk.support.rating.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obterex.sdk.support.rating.ObterexRatingHelper;
import com.obterex.sdk.utils.ResourceUtils;
import com.helpshift.analytics.AnalyticsEventType;
import com.helpshift.support.activities.ParentActivity;
import com.helpshift.support.storage.IMAppSessionStorage;
import com.helpshift.support.util.AppSessionConstants;
import com.helpshift.util.ActivityUtil;
import com.helpshift.util.HelpshiftContext;

import java.util.HashMap;
import java.util.Map;

public class RateReviewFragment {

    private static final String TAG = "RateReviewFragment";
    /**
     * Internal codes that the button handlers pass to sendActionNotification to choose which
     * listener callback runs.
     */
    private static final int ACTION_RATE = 101;
    private static final int ACTION_FEEDBACK = 102;
    private static final int ACTION_CLOSE = 103;

    Context mContext;
    AlertDialog mDialog;
    String mUrl;
    String customTheme;
    boolean helpEnabled;
    boolean rateEnabled;
    /**
     * Captured once in the constructor, so a listener registered after construction is not used by
     * this dialog.
     */
    ObterexRatingHelper.OnAlertToRateListener mListener;

    public RateReviewFragment(Context activity) {
        mContext = activity;
        mListener = ObterexRatingHelper.getInstance().getRateListener();
    }

    public void showDialog(){
        onCreateDialog();
    }

    public void onCreateDialog() {
        // The context must be an Activity, because the extras live on its intent and the cast
        // fails for any other context.
        Activity activity = (Activity)mContext;
        Bundle extras = activity.getIntent().getExtras();
        // With no extras, the URL and theme stay null and both flags stay false, so only the close
        // button is added.
        if(extras != null){
            mUrl = extras.getString("url");
            customTheme = extras.getString("theme");
            helpEnabled = extras.getBoolean("helpEnabled");
            rateEnabled = extras.getBoolean("rateEnabled");
        }
        mDialog = initAlertDialog(activity);
        mDialog.show();
    }

    /** close rate ui */
    public void cancel() {
        // Reports the same outcome as the close button, but does not dismiss the dialog itself.
        sendActionEvent("later");
        sendActionNotification(ACTION_CLOSE);
    }

    private AlertDialog initAlertDialog(final Context activity){
        AlertDialog.Builder builder;
        // A theme name that resolves to a style id of zero or less falls back to the default
        // dialog theme.
        if(customTheme != null) {
            int style = ResourceUtils.getStyleId(activity, customTheme);
            if(style > 0) {
                builder = new AlertDialog.Builder(activity, style);
            }else {
                builder = new AlertDialog.Builder(activity);
            }
        }else{
            builder = new AlertDialog.Builder(activity);
        }
        builder.setMessage(ResourceUtils.getStringId(activity, "cg__rate_desc"));
        mDialog = builder.create();
        mDialog.setTitle(ResourceUtils.getStringId(activity, "cg__rate_title"));
        mDialog.setCanceledOnTouchOutside(false);

        // Rate is offered only when the helper found the running package equal to its configured
        // package name.
        if(rateEnabled) {
            mDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(ResourceUtils.getStringId(activity, "cg__rate_appstore")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // An empty URL falls back to the reviewUrl value from the Helpshift
                            // SDK configuration.
                            if (TextUtils.isEmpty(mUrl)) {
                                mUrl = HelpshiftContext.getCoreApi().getSDKConfigurationDM().getString("reviewUrl");
                            }
                            mUrl = mUrl.trim();
                            if (!TextUtils.isEmpty(mUrl)) {
                                gotoRateApp(mUrl);
                            }
                            // The event and the callback are sent whether or not a URL was opened.
                            sendActionEvent("reviewed");
                            sendActionNotification(ACTION_RATE);
                        }
                    });
        }

        if(helpEnabled) {
            mDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getResources().getString(ResourceUtils.getStringId(activity, "cg__rate_feedback")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reported before the screen check, so the listener hears of feedback
                            // even when no support screen is launched.
                            sendActionEvent("feedback");
                            sendActionNotification(ACTION_FEEDBACK);

                            AppSessionConstants.Screen currentScreen = (AppSessionConstants.Screen) IMAppSessionStorage.getInstance()
                                    .get("current_open_screen");
                        /*
                         * If the current screen is a part of the conversation flow, do not launch the
                         * support screen.
                         */
                            if (currentScreen == AppSessionConstants.Screen.NEW_CONVERSATION
                                    || currentScreen == AppSessionConstants.Screen.CONVERSATION
                                    || currentScreen == AppSessionConstants.Screen.CONVERSATION_INFO
                                    || currentScreen == AppSessionConstants.Screen.SCREENSHOT_PREVIEW) {
                                return;
                            }

                            // Opens Helpshift's ParentActivity as the root support screen, shown
                            // full screen when the host activity is full screen.
                            Intent feedback = new Intent(mContext, ParentActivity.class);
                            feedback.putExtra("support_mode", 1);
                            feedback.putExtra("decomp", true);
                            feedback.putExtra("showInFullScreen", ActivityUtil.isFullScreen((Activity) activity));
                            feedback.putExtra("isRoot", true);
                            feedback.putExtra("search_performed", true);
                            activity.startActivity(feedback);
                        }
                    });
        }

        // The close button is added in every case, so the dialog can still be left when neither of
        // the other buttons is present; outside touches never close it.
        mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(ResourceUtils.getStringId(activity, "cg__rate_close") ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendActionEvent("later");
                        sendActionNotification(ACTION_CLOSE);
                    }
                });

        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    /**
     * Starts the view intent only when the URL is non-empty and some installed app can handle it;
     * otherwise the call does nothing.
     */
    void gotoRateApp(String url) {
        if(!TextUtils.isEmpty(url)){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url.trim()));
            if(intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Each button press pushes one REVIEWED_APP event with type "periodic" and a response of
     * "reviewed", "feedback" or "later".
     */
    void sendActionEvent(String response) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", "periodic");
        data.put("response", response);
        HelpshiftContext.getCoreApi().getAnalyticsEventDM().pushEvent(AnalyticsEventType.REVIEWED_APP, data);
    }

    /**
     * Does nothing when no listener was registered; a code other than the three action constants
     * is ignored.
     */
    void sendActionNotification(int action){
        if(mListener != null) {
            switch (action) {
                case ACTION_RATE:
                    mListener.onRateAction("go to rate");
                    break;
                case ACTION_FEEDBACK:
                    mListener.onFeedbackAction("go to feedback");
                    break;
                case ACTION_CLOSE:
                    mListener.onCloseUIAction("close rate");
                    break;
            }
        }
    }


    public void onDestroyView() {
    }

}
