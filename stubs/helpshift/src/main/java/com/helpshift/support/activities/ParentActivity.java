// Stand-in for the Helpshift support SDK (not the real library): the support screen, showing the FAQs
// (support_mode 0) or a conversation (support_mode 1); an open conversation is noted in the
// session storage as the current screen.
package com.helpshift.support.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.helpshift.support.storage.IMAppSessionStorage;
import com.helpshift.support.util.AppSessionConstants;

public class ParentActivity extends Activity {
    private static final String SCREEN = "current_open_screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean conversation = getIntent().getIntExtra("support_mode", 0) == 1;
        TextView text = new TextView(this);
        text.setText(conversation ? "Helpshift: conversation" : "Helpshift: FAQs");
        setContentView(text);
        if (conversation) {
            IMAppSessionStorage.getInstance().put(SCREEN, AppSessionConstants.Screen.CONVERSATION);
        }
    }

    @Override
    protected void onDestroy() {
        IMAppSessionStorage.getInstance().put(SCREEN, null);
        super.onDestroy();
    }
}
