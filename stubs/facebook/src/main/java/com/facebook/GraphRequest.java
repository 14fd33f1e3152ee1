// Stand-in for the Facebook SDK (not the real library): answers "me" and "me/friends" for the
// signed-in local user (FacebookActivity), with the fields asked for that the granted permissions
// allow; other paths and calls without the current, unexpired token get an error. Answers come on
// the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers come from FacebookActivity's local data, worked out on the main thread, not from an HTTP
 * call to the Graph API as in the SDK; the HTTP method passed in is ignored.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject json = response.getJSONObject();
                callback.onCompleted(json != null ? json.optJSONArray("data") : null, response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer());
            }
        });
    }

    private GraphResponse answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        // The token is checked here against the current one, where the SDK leaves that check to
        // the server.
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())
                || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
        }
        String fields = parameters != null && parameters.getString("fields") != null
                ? parameters.getString("fields") : "id,name";
        Set<String> granted = accessToken.getPermissions();
        try {
            if (graphPath.equals("me")) {
                return new GraphResponse(fields(FacebookActivity.ME, fields, granted), null);
            }
            if (graphPath.equals("me/friends")) {
                JSONArray data = new JSONArray();
                for (int i = 0; granted.contains("user_friends") && i < FacebookActivity.FRIENDS.length(); i++) {
                    data.put(fields(FacebookActivity.FRIENDS.getJSONObject(i), fields, granted));
                }
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(null, new FacebookRequestError("Unknown path components: /" + graphPath));
    }

    /** The fields asked for that the user has; email and link only with their permissions. */
    private static JSONObject fields(JSONObject user, String fields, Set<String> granted) throws JSONException {
        JSONObject out = new JSONObject();
        for (String field : fields.split(",")) {
            boolean allowed = !field.equals("email") && !field.equals("link")
                    || granted.contains(field.equals("email") ? "email" : "user_link");
            if (allowed && user.has(field)) {
                out.put(field, user.get(field));
            }
        }
        return out;
    }
}
