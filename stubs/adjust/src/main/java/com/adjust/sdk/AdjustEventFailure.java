// Stand-in for the Adjust SDK (not the real library): the server's answer to a tracked event.
package com.adjust.sdk;

import org.json.JSONObject;

public class AdjustEventFailure {
    public JSONObject jsonResponse;
}
