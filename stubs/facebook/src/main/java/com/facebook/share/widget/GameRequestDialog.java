// Stand-in for the Facebook SDK (not the real library): opens the stand-in's screen
// (FacebookActivity) for the request; its result, handed back through
// CallbackManager.onActivityResult, reaches the registered callback (no data: cancelled).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.GAME_REQUEST,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            callback.onSuccess(new Result(data.getStringExtra("request"),
                                    data.getStringArrayListExtra("to")));
                        } else {
                            callback.onCancel();
                        }
                    }
                });
    }

    public void show(GameRequestContent content) {
        FacebookActivity.open(activity, "game_request", CallbackManagerImpl.GAME_REQUEST,
                new Intent().putExtra("to", content.getTo()).putExtra("message", content.getMessage()));
    }
}
