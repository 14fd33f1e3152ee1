/*
 * Builds and shows the rating AlertDialog for the activity passed to the constructor. It reads the
 * URL, theme and enable flags from that activity's intent extras. Each button reports the choice
 * twice: as an analytics event through the Helpshift core API, and as a callback on the listener
 * taken at construction. The rate button opens the store URL, the feedback button opens the
 * Helpshift support activity, and the close button only reports.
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
    private static final String TAG = RateReviewFragment.class.getSimpleName();

    String mUrl;
    String customTheme;
    boolean helpEnabled;//default not enabled
    boolean rateEnabled;//default not enabled

    AlertDialog mDialog;

    /**
     * Read once in the constructor, so a listener registered later does not reach this instance. A
     * null listener turns callbacks off.
     */
    ObterexRatingHelper.OnAlertToRateListener mListener;
    Context mContext;

    public RateReviewFragment(Context context){
        mContext = context;
        mListener = ObterexRatingHelper.getInstance().getRateListener();
    }

    public void showDialog(){
        onCreateDialog();
    }

    public void onCreateDialog() {
        // mContext must be an Activity, or this cast throws.
        Activity context = (Activity) mContext;

        Bundle arg = context.getIntent().getExtras();
        // Without extras the fields keep their defaults: null URL and theme and both flags false.
        // The dialog then shows only the close button.
        if (arg != null) {
            mUrl = arg.getString("url");
            customTheme = arg.getString("theme");
            helpEnabled = arg.getBoolean("helpEnabled");
            rateEnabled = arg.getBoolean("rateEnabled");
        }
        mDialog = initAlertDialog(context);

        mDialog.show();
    }

    public void cancel() {
        sendActionEvent("later");
        sendActionNotification(ACTION_CLOSE);
    }


    public void onDestroyView() {
    }

    /**
     * Internal codes that the click handlers pass to sendActionNotification.
     */
    private static final int ACTION_RATE = 101, ACTION_FEEDBACK = 102, ACTION_CLOSE = 103;

    private AlertDialog initAlertDialog(final Context context) {
        AlertDialog.Builder dialogBuilder = null;
        int styleId = 0;
        // If the theme name resolves to no style id (0 or less), the dialog uses the default
        // theme.
        if (customTheme != null) {
            styleId = ResourceUtils.getStyleId(context, customTheme);
            if (styleId > 0) {
                dialogBuilder = new AlertDialog.Builder(context, styleId);
            } else {
                dialogBuilder = new AlertDialog.Builder(context);
            }
        } else {
            dialogBuilder = new AlertDialog.Builder(context);
        }
        dialogBuilder.setMessage(ResourceUtils.getStringId(context, "cg__rate_desc"));

        mDialog = dialogBuilder.create();
        mDialog.setTitle(ResourceUtils.getStringId(context, "cg__rate_title"));
        mDialog.setCanceledOnTouchOutside(false);
        // Each of the first two buttons depends on its own flag, so the dialog shows one to three
        // buttons; close is always there.
        if (rateEnabled) {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    context.getResources().getString(
                            ResourceUtils.getStringId(context, "cg__rate_appstore")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When no URL came through the extras, uses the reviewUrl from the
                            // Helpshift SDK configuration instead.
                            if (TextUtils.isEmpty(mUrl)) {
                                mUrl = HelpshiftContext
                                        .getCoreApi()
                                        .getSDKConfigurationDM()
                                        .getString("reviewUrl");
                            }
                            mUrl = mUrl.trim();
                            if (!TextUtils.isEmpty(mUrl)) {
                                gotoRateApp(mUrl);
                            }
                            // The event and callback are sent whether or not a store app actually
                            // opened.
                            sendActionEvent("reviewed");
                            sendActionNotification(ACTION_RATE);
                        }
                    });
        }

        if (helpEnabled) {
            mDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    context.getResources().getString(
                            ResourceUtils.getStringId(context, "cg__rate_feedback")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            sendActionEvent("feedback");
                            sendActionNotification(ACTION_FEEDBACK);

                            AppSessionConstants.Screen currentVisibleScreen = (AppSessionConstants.Screen) IMAppSessionStorage.getInstance().get(
                                    "current_open_screen");
                            // only open the support screen when no conversation screen is already shown
                            if(currentVisibleScreen != AppSessionConstants.Screen.NEW_CONVERSATION && currentVisibleScreen != AppSessionConstants.Screen.CONVERSATION
                                    && currentVisibleScreen != AppSessionConstants.Screen.CONVERSATION_INFO && currentVisibleScreen != AppSessionConstants.Screen.SCREENSHOT_PREVIEW) {
                                Intent intent = new Intent(mContext, ParentActivity.class);
                                intent.putExtra("support_mode", 1);
                                intent.putExtra("decomp", true);
                                // The support screen takes the host activity's full-screen state.
                                intent.putExtra("showInFullScreen", ActivityUtil.isFullScreen((Activity)context));
                                intent.putExtra("isRoot", true);
                                intent.putExtra("search_performed", true);
                                context.startActivity(intent);
                            }
                        }
                    });
        }

        // Sends the same event and callback as cancel(). A back-key dismissal skips this handler
        // because no cancel listener is set, so nothing is reported then.
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context
                        .getResources().getString(
                                ResourceUtils.getStringId(context, "cg__rate_close")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        sendActionEvent("later");
                        sendActionNotification(ACTION_CLOSE);
                    }
                });
        mDialog.setCanceledOnTouchOutside(false);

        return mDialog;
    }

    /**
     * Does nothing when the URL is empty or no app can handle it.
     */
    void gotoRateApp(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url.trim()));
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * The responses sent here are "reviewed", "feedback" and "later", all under the REVIEWED_APP
     * event type.
     */
    void sendActionEvent(String action) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", "periodic");
        data.put("response", action);
        HelpshiftContext.getCoreApi().getAnalyticsEventDM().pushEvent(AnalyticsEventType.REVIEWED_APP, data);
    }

    void sendActionNotification(int action) {
        // With no listener nothing is called back, but the caller has already pushed the analytics
        // event.
        if(mListener == null)
            return;

        switch (action) {
            case ACTION_RATE :
                mListener.onRateAction("go to rate");
                break;
            case ACTION_FEEDBACK :
                mListener.onFeedbackAction("go to feedback");
                break;
            case ACTION_CLOSE :
                mListener.onCloseUIAction("close rate");
                break;
            // Codes other than the three action constants are ignored.
            default:
                break;
        }
    }
}
