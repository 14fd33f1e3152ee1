/*
 * Holds a single module instance that opens Helpshift's ParentActivity on whatever activity
 * ContextUtils reports as current. initialize only stores the config and marks the module
 * initialized. showFAQs and showConversation both go through showSupport and differ only in the
 * support_mode extra.
 */
package com.obterex.sdk.helpshift;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.support.activities.ParentActivity;
import com.helpshift.util.ActivityUtil;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONObject;

/**
 * The SDK module "helpshift": opens Helpshift's support screen on the current activity, with its
 * FAQs or with a conversation.
 */
public class ObterexHelpshift extends BaseModule {
    private static final ObterexHelpshift instance = new ObterexHelpshift();

    private ObterexHelpshift() {
    }

    public static ObterexHelpshift getInstance() {
        return instance;
    }

    public void initialize(JSONObject config) throws Exception {
        moduleConfig = config;
        moduleInitialized = true;
    }

    public void showFAQs() {
        showSupport(0);
    }

    public void showConversation() {
        showSupport(1);
    }

    /**
     * supportMode 0 opens the FAQs and 1 opens a conversation; the intent is built from the
     * current activity and started on it.
     */
    private void showSupport(int supportMode) {
        Activity activity = ContextUtils.getCurrentActivity();
        Intent intent = new Intent(activity, ParentActivity.class);
        intent.putExtra("support_mode", supportMode);
        // The support screen copies the full-screen state of the activity it is opened from.
        intent.putExtra("showInFullScreen", ActivityUtil.isFullScreen(activity));
        intent.putExtra("isRoot", true);
        activity.startActivity(intent);
    }
}
