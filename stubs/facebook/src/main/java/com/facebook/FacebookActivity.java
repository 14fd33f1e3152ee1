// Stand-in for the Facebook SDK (not the real library): the screen its login and dialogs open.
// It signs in the one local user below at once, with the permissions asked for added to those
// already granted; a game request goes to the friend chosen, or else to all of the user's friends;
// a share gets a new post id. The result goes back to the opener as an activity result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends Activity {

    /** The one local user, as the Graph knows them. */
    public static final JSONObject ME = user("10000000001", "Local User",
            "\"email\":\"local.user@example.com\",\"gender\":\"female\","
                    + "\"link\":\"https://www.facebook.com/local.user\",");
    /** The local user's friends who play the game. */
    public static final JSONArray FRIENDS = new JSONArray()
            .put(user("10000000002", "Friend Two", ""))
            .put(user("10000000003", "Friend Three", ""));

    private static int posts;

    private static JSONObject user(String id, String name, String more) {
        try {
            return new JSONObject("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"," + more
                    + "\"picture\":{\"data\":{\"url\":\"https://graph.facebook.com/" + id + "/picture\"}}}");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens this screen for a login or a dialog; its result comes back with requestCode. */
    public static void open(Activity activity, String action, int requestCode, Intent extras) {
        Intent intent = new Intent(activity, FacebookActivity.class).setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent out = new Intent();
        String me = ME.optString("id");
        if ("login".equals(in.getAction())) {
            TreeSet<String> granted = new TreeSet<>();
            granted.add("public_profile");
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null && me.equals(current.getUserId())) {
                granted.addAll(current.getPermissions());
            }
            ArrayList<String> asked = in.getStringArrayListExtra("permissions");
            if (asked != null) {
                granted.addAll(asked);
            }
            out.putExtra("access_token", "EAA" + UUID.randomUUID().toString().replace("-", ""));
            out.putExtra("user_id", me);
            out.putStringArrayListExtra("permissions", new ArrayList<>(granted));
        } else if ("game_request".equals(in.getAction())) {
            ArrayList<String> to = new ArrayList<>();
            if (in.getStringExtra("to") != null) {
                to.add(in.getStringExtra("to"));
            } else {
                for (int i = 0; i < FRIENDS.length(); i++) {
                    to.add(FRIENDS.optJSONObject(i).optString("id"));
                }
            }
            out.putExtra("request", me + "_" + System.currentTimeMillis());
            out.putStringArrayListExtra("to", to);
        } else {
            out.putExtra("post_id", me + "_" + (++posts));
        }
        setResult(RESULT_OK, out);
        finish();
    }
}
