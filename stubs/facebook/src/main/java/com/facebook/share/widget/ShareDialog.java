// Stand-in for the Facebook SDK (not the real library): shows every kind of content in the
// stand-in's screen (FacebookActivity, given the content's description as "content"); its result,
// handed back through CallbackManager.onActivityResult, reaches the registered callback (no data:
// cancelled).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            callback.onSuccess(new Sharer.Result(data.getStringExtra("post_id")));
                        } else {
                            callback.onCancel();
                        }
                    }
                });
    }

    public void show(ShareContent content) {
        FacebookActivity.open(activity, "share", CallbackManagerImpl.SHARE,
                new Intent().putExtra("content", content.toString()));
    }
}
