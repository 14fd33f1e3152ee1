// Stand-in for the Helpshift support SDK (not the real library): the screens a session can show.
package com.helpshift.support.util;

public class AppSessionConstants {
    public enum Screen {
        NEW_CONVERSATION, CONVERSATION, CONVERSATION_INFO, SCREENSHOT_PREVIEW
    }
}
