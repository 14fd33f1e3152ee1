/*
 * Wraps the Facebook Android SDK for the host SDK: login and profile fetch, friend lists, mapping
 * friends' Facebook ids to fpids through the passport server with a local database cache, game
 * requests, sharing, permission requests, and app event and purchase logging. initialize creates
 * the CallbackManager that login, share, game-request and permission callbacks are registered on,
 * so it has to run before them. The host forwards activity results through onActivityResult, which
 * is how those callbacks fire. mFpid, set by onUserLogin, keys the cached friend rows. Almost
 * every operation is asynchronous and reports through a listener instead of a return value.
 */
package com.obterex.sdk.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexDataChannelType;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.SocialUserBean;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through the single eager instance from getInstance. All state lives in instance fields,
 * plus the helperConfig and helperInitialized fields inherited from BaseSocialHelper.
 */
public class ObterexFacebookHelper extends BaseSocialHelper {
    /**
     * Result listener for getFpUsersFromFbFriends. onSuccess receives an array of friend JSON
     * objects built by SocialUserBean.toJsonObject, or null when Facebook returns no friends at
     * all.
     */
    public interface onFbFriendsGetFpids {
        void onSuccess(JSONArray jsonArray);
        void onFail(ObterexError error);
    }

    /**
     * Stays null until initialize finds "default_permissions". It then holds only the entries that
     * are also in DEFAULT_PERMISSIONS. login falls back to DEFAULT_PERMISSIONS when this is null
     * or empty, but share passes it to LoginManager as is.
     */
    private List<String> facebookPermissionsFromConfig;
    /**
     * False unless the config sets "is_use_web_only_login". When true, login sets WEB_ONLY on the
     * shared LoginManager before starting.
     */
    private boolean isLoginBehaviorUseWebOnly;
    /**
     * Created once in initialize and shared by every registerCallback call below. It stays null
     * before initialize, so onActivityResult would throw a NullPointerException if called first.
     */
    private CallbackManager callbackManager;
    private static final String LOG_TAG = ObterexFacebookHelper.class.getSimpleName();
    /**
     * Serves both as the whitelist for configured permissions and as the read permissions login
     * asks for when none are configured.
     */
    private final static List<String> DEFAULT_PERMISSIONS = Arrays.asList(
            "public_profile", "user_friends", "email","user_link");

    /**
     * Replaced by each successful getUserData with the newly built SocialUser.
     */
    private SocialUser user;
    /**
     * Set by onUserLogin. It is the owner key for cached friend rows: every SocialUserBean built
     * in getFpUsersFromFbFriends gets it as currentFpid, and the database lookups and deletes are
     * scoped by it.
     */
    private String mFpid = null;
    /**
     * Per-call state of getFpUsersFromFbFriends, rebuilt at the start of each call and read again
     * when the socialToFpid response arrives. A second call made before the first one's response
     * arrives replaces these fields.
     */
    private JSONArray jsonArray;
    private HashMap<String, SocialUserBean> userListNotInDb;
    private List<SocialUserBean> userListInDb;
    /**
     * Shared by the /me request in getUserData and the friends request in getGameFriends, so both
     * return the same field set per person.
     */
    private static final String GRAPH_FIELDS = "id,name,email,gender,picture,link";
    /**
     * These three constants are the permission names checked by hasPublishPermission,
     * hasFriendsPermission and askPermission's user_link follow-up.
     */
    public static final String PUBLISH_PERMISSION = "public_profile";
    public static final String FRIENDS_PERMISSION = "user_friends";
    public static final String USERLINK_PERMISSION = "user_link";
    /**
     * Created eagerly when the class loads, so getInstance always returns the same non-null
     * object.
     */
    private static final ObterexFacebookHelper instance = new ObterexFacebookHelper();
    public static ObterexFacebookHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Idempotent. Once helperInitialized is true, later calls return at once and any new
        // config is ignored.
        if (isHelperInitialized()) {
            return;
        }

        // getBoolean throws JSONException if the value is not a boolean or boolean-like string.
        // The exception leaves the helper uninitialized.
        if (config.has("is_use_web_only_login")) {
            isLoginBehaviorUseWebOnly = config.getBoolean("is_use_web_only_login");
        }

        // Example: ["email","user_posts"] gives a list of just "email" and logs one warning. If
        // every entry is rejected, the list is empty and login uses DEFAULT_PERMISSIONS.
        if (config.has("default_permissions")) {
            JSONArray defaultPermissionsJsonArray = config.getJSONArray("default_permissions");
            facebookPermissionsFromConfig = new ArrayList<>();

            for (int i = 0; i < defaultPermissionsJsonArray.length(); i++) {
                if (!DEFAULT_PERMISSIONS.contains(defaultPermissionsJsonArray.getString(i))) {
                    LogUtil.terminal(LogUtil.LogType.d, null, "FacebookConfig Warning", "Facebook default permission config error, please check!!!");
                } else {
                    facebookPermissionsFromConfig.add(defaultPermissionsJsonArray.getString(i));
                }
            }
        }

        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Facebook sdk version:" + FacebookSdk.getSdkVersion());
        callbackManager = CallbackManager.Factory.create();

        // Set only after every step above succeeded. If an exception is thrown earlier,
        // helperInitialized stays false and the next initialize call runs the whole setup again.
        helperConfig = config;
        helperInitialized = true;
    }

    @Override
    public String getPlatformName() {
        return "fb";
    }

    /**
     * If the current user is already logged in Facebook and the status is valid
     * , it will return the information of the current user. If not, it will pop
     * up a Facebook login screen requesting users for basic user info and public
     * profile permission. This method trigger {@link ObterexFacebookHelper#getUserData}
     * method internally, after validate users. When user cancels the
     * facebook login, {@link ObterexError#FacebookUserCanceledAction} will return.
     *
     * @param callback callback
     */
    @Override
    public void login(final ObterexCallback callback) {
        // With a valid unexpired token, no login UI is shown. The profile is fetched directly and
        // returned as SocialUser.toJson.
        if (isUserLoggedIn()) {
            getUserData(new OnFacebookGetUserDataListener() {

                @Override
                public void onSuccess(SocialUser user) {
                    callback.onSuccess(user.toJson());

                }

                @Override
                public void onError(ObterexError error) {
                    callback.onError(error);

                }
            });
        } else {
            // Nothing resets the behavior when the flag is false, so whatever behavior the shared
            // LoginManager already holds is kept.
            if (isLoginBehaviorUseWebOnly) {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
            }
            // A fresh callback is registered before every interactive login, so the result of this
            // login attempt reaches this call's ObterexCallback. The result arrives only once the
            // host forwards it through onActivityResult.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                                // A successful login only yields a token. The user's fields come
                                // from a follow-up Graph /me request, so the caller is answered
                                // only after that second round trip.
                                getUserData(new OnFacebookGetUserDataListener() {

                                    @Override
                                    public void onSuccess(SocialUser user) {
                                        callback.onSuccess(user.toJson());
                                    }

                                    @Override
                                    public void onError(ObterexError result) {
                                        callback.onError(result);
                                        LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum,
                                                LOG_TAG,
                                                String.format("facebook get userdata error :%s", result.toJsonString()));
                                    }
                                });

                        }

                        @Override
                        public void onCancel() {
                            // Cancelling maps to FacebookUserCanceledAction, which callers can
                            // tell apart from the generic FacebookException used for SDK errors
                            // below.
                            callback.onError(ObterexError.FacebookUserCanceledAction);
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                                    "facebook login cancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                                callback.onError(ObterexError.FacebookException);
                                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum,
                                        LOG_TAG,String.format("facebook login error:%s", error.toString()));
                        }
                    });

            // Both branches launch from ContextUtils.getCurrentActivity(), so a current activity
            // has to exist when login is called.
            if (facebookPermissionsFromConfig == null ||  facebookPermissionsFromConfig.isEmpty()) { // if no permissions are configured, use the default permissions
                LoginManager.getInstance().logInWithReadPermissions(ContextUtils.getCurrentActivity(), DEFAULT_PERMISSIONS);
            } else {
                LoginManager.getInstance().logInWithReadPermissions(ContextUtils.getCurrentActivity(), facebookPermissionsFromConfig);
            }
        }
    }

    @Override
    public void logout() {
        // Only clears the Facebook session. The mFpid and user fields here are left as they were.
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        // Logged in means a current token exists and has not expired. Permissions are not checked
        // here; hasPermission and its variants do that.
        return getAccessToken() != null && !getAccessToken().isExpired();
    }

    @Override
    public void onUserLogin(String uid) {
        // The uid is kept as mFpid for scoping the friend cache. Nothing here checks it for null
        // or empty.
        mFpid = uid;
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "facebook onUserLogin: " + uid);
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        // whichDataChannel is a bit mask. The event is forwarded only for the all-channels value
        // or when the FACEBOOK bit is set; any other mask is ignored silently.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[century game] Facebook onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.FACEBOOK:%d", whichDataChannel,(whichDataChannel & ObterexDataChannelType.FACEBOOK)));
        // if whichDataChannel == -1, means send to all channels; bit 1 is the Facebook channel
        if (whichDataChannel == ObterexDataChannelType.ALL_NOINCLUDE_ADJUST || (whichDataChannel & ObterexDataChannelType.FACEBOOK) != 0) {
            // JSON values are turned into strings with getString, which coerces numbers and
            // booleans. A key that throws is skipped with a stack trace and the remaining keys are
            // still copied.
            if (params != null) {
                Iterator<String> keys = params.keys();
                HashMap<String, String> paramHash = new HashMap<String, String>();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        paramHash.put(key, params.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Goes through the HashMap overload, which turns the map into a Bundle for
                // AppEventsLogger.
                logEvent(eventName, paramHash);
            } else {
                logEvent(eventName);
            }
        }

    }



    /**
     * This method will get the information of the current user from Facebook
     * @param listener
     */
    public void getUserData(final OnFacebookGetUserDataListener listener) {
        // Fails synchronously with FacebookNotLoggedIn and makes no network call when the token is
        // missing or expired.
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        AccessToken accessToken = getAccessToken();
        // The Graph callback runs once the async request completes, so the listener is always
        // answered asynchronously on this path.
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject profile,
                                            GraphResponse response) {
                        // The error is checked first because profile can be absent when the
                        // request failed. Every Graph error collapses into FacebookException.
                        if (response.getError() != null) {
                            listener.onError(ObterexError.FacebookException);
                            return;
                        }
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "getUserData: " + profile);
                        try {

                            // Each field is optional. Any field the response lacks, for example
                            // email without the email permission, stays null in the SocialUser.
                            String uid = null;
                            if (profile.has("id")) {
                                uid = profile.getString("id");
                            }

                            String name = null;
                            if (profile.has("name")) {
                                name = profile.getString("name");
                            }

                            String email = null;
                            if (profile.has("email")) {
                                email = profile.getString("email");
                            }

                            String gender = null;
                            if (profile.has("gender")) {
                                gender = profile.getString("gender");
                            }
                            String link = null;
                            if (profile.has("link")) {
                                link = profile.getString("link");
                                // A non-empty profile link is sent by reflection to a marketing
                                // helper's TGUserSet method as the JSON string
                                // {"user_facebook_link_url": link} with int 0. This happens before
                                // the user data listener fires.
                                if (!TextUtils.isEmpty(link)) {
                                    JSONObject param = new JSONObject();
                                    param.put("user_facebook_link_url", link);
                                    ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.marketing.thinkinggame.ObterexThinkinggameHelper",
                                            "TGUserSet", new Class[]{String.class, int.class}, new Object[]{param.toString(), 0});
                                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "link: " + link);
                                }
                            }
                            // pic is first taken from picture.data.url and then replaced by the
                            // current Profile's 150x150 URI when that is non-null. Any exception
                            // leaves pic as it was. A null current Profile fails on the first
                            // line, so pic stays null even when the response had a picture.
                            String pic = null;
                            try {
                                Profile currentProfile = Profile.getCurrentProfile();
                                Uri url = currentProfile.getProfilePictureUri(150, 150);

                                JSONObject picture = profile.getJSONObject("picture");
                                JSONObject data = picture.getJSONObject("data");
                                pic = data.getString("url");
                                if (url != null) {
                                    pic = url.toString();
                                }

                            } catch (Exception e) {

                            }

                            // The token string is read again at completion time, so it reflects
                            // the current token at that moment rather than the one used for the
                            // request.
                            user = new SocialUser(uid, pic, name, gender, email, getAccessToken().getToken());
                            listener.onSuccess(user);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onError(ObterexError.FacebookGetUserDataFailed);
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // The fields parameter limits the /me response to GRAPH_FIELDS. Names outside that list
        // never appear in the profile.
        parameters.putString("fields", GRAPH_FIELDS);
        parameters.putString("type", "large");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Same logged-in precondition as getUserData. Graph errors map to FacebookGetFriendsDataFailed
     * rather than FacebookException.
     */
    public void getGameFriends(final OnFacebookGetGameFriendsListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        GraphRequest request = GraphRequest.newMyFriendsRequest(getAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                        if (response.getError() != null) {
                            listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                            return;
                        }
                        listener.onSuccess(jsonArray);
                    }
                });
        Bundle params = new Bundle();
        params.putString("fields", GRAPH_FIELDS);
        // Asks for up to 1000 friends per page. Only the first page is read, since no paging
        // cursor is followed.
        params.putString("limit", "1000");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Maps the given Facebook ids to fpids through the passport server
     */
    private void socialToFpid(final onFbFriendsGetFpids listener, String sidsString) {
        String url = RuntimeConstantsUtils.getPassportClientEndpoint();
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("method","social_to_fpid");
        params.put("social_type", "fb-business");
        params.put("social_ids", sidsString);

        // RUM
        final String rumServiceName = "social_to_fpid";
        final String rumServiceUrl = url;
        final String rumTargetUserId = params.toString();
        final String rumGameServerId = "sdk";
        final String rumRequestId = DeviceUtils.createUuid();
        final int rumRequestSize = 0;
        final long rumRequestTs = System.currentTimeMillis();

        ObterexJsonRequest request = new ObterexJsonRequest(url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Starts as the generic failure. It is replaced by the server's error code
                    // only when status is not 1, and it is used only when no friend ended up with
                    // an fpid.
                    ObterexError fperr = ObterexError.FacebookGetFriendsDataFailed;
                    if (response.getInt("status") == 1){
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                        JSONObject datas = response.getJSONObject("data");
                        JSONObject socialIds = datas.getJSONObject("social_ids");

                        // social_ids maps each Facebook id to its fpid. Example: pending ids
                        // "111,222" with {"111":"fpA"} sets fpid "fpA" on bean 111 and moves it
                        // into userListInDb. Bean 222 is left out of the result.
                        Iterator<String> it = socialIds.keys();

                        while (it.hasNext()) {
                            String key = it.next();
                            String data = socialIds.getString(key);

                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Facebook socialid key= " + key + ":" + data);

                            // Ids the server returns that were not pending in this call are
                            // ignored.
                            SocialUserBean socialUserBean = userListNotInDb.get(key);
                            if (socialUserBean != null) {
                                socialUserBean.setFpid(data);
                                userListInDb.add(socialUserBean);
                            }

                        }
                    } else {
                        // A non-1 status does not skip the block below. Friends already resolved
                        // from the cache are still saved and returned as success.
                        fperr = ObterexError.fromCode(response.getInt("error"));
                    }

                    // delete current friends in db
                    if (userListInDb != null && userListInDb.size() > 0) {
                        // All cached rows for this user and type are deleted, then replaced with
                        // userListInDb. That list holds both earlier cache hits and newly mapped
                        // friends, so friends with no fpid drop out of the cache.
                        ObterexDBInstance.getInstance().deleteSocialUser(mFpid, "fp_business"); // business id
                        if ( userListInDb  != null && userListInDb.size() > 0) {
                            ObterexDBInstance.getInstance().addSocialUsers(userListInDb);


                        }
                        // This success array lists only friends that have an fpid. When nothing
                        // needed a server lookup, getFpUsersFromFbFriends instead returns every
                        // friend.
                        JSONArray array = new JSONArray();
                        for (SocialUserBean bean: userListInDb) {
                            array.put(bean.toJsonObject());
                        }
                        listener.onSuccess(array);
                    } else {
                        listener.onFail(fperr);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFail(ObterexError.FacebookGetFriendsDataFailed);
                } finally {
                    // RUM
                    final long rumResponseTs = System.currentTimeMillis();
                    final int rumRequestLatency = (int)(rumResponseTs - rumRequestTs);
                    final int rumResponseSize = response.length();
                    ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl, "success", rumRequestLatency, rumRequestSize, rumResponseSize, rumTargetUserId, rumRequestId, rumGameServerId, rumRequestTs, rumResponseTs);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport or HTTP failures do not touch the database. They report
                // FacebookGetFriendsDataFailed and record a "failure" with response size 0.
                error.printStackTrace();
                listener.onFail(ObterexError.FacebookGetFriendsDataFailed);

                // RUM
                final long rumResponseTs = System.currentTimeMillis();
                final int rumRequestLatency = (int)(rumResponseTs - rumRequestTs);
                final int rumResponseSize = 0;
                ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl, "failure", rumRequestLatency, rumRequestSize, rumResponseSize, rumTargetUserId, rumRequestId, rumGameServerId, rumRequestTs, rumResponseTs);
            }
        });
        // The signature is computed over the finished params map. Any parameter added after this
        // line would not be covered by it.
        request.setAuth(ContextUtils.makeSignatureV3(params));
        /** Add the request to the RequestQueue. */
        NetworkUtils.add(request);
    }


    public void getFpUsersFromFbFriends(final onFbFriendsGetFpids listener) {
        // The early return needs both conditions. With no valid token and an empty mFpid, control
        // falls through to the permission check. That check fails when there is no token, but an
        // expired token that still lists user_friends proceeds and gets FacebookNotLoggedIn from
        // getGameFriends.
        if (!isUserLoggedIn() && !TextUtils.isEmpty(mFpid) ) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "facebook not login in: ");
            listener.onFail(ObterexError.FacebookNotLoggedIn);
            return;
        }

        if (hasFriendsPermission()) {

            // The StringBuilder collecting ids that still need a server lookup is local to this
            // call, unlike the shared lists above.
            jsonArray = new JSONArray();
            userListNotInDb = new HashMap<String, SocialUserBean>();
            userListInDb = new ArrayList<SocialUserBean>();
            final StringBuilder sids = new StringBuilder();

            getGameFriends(new OnFacebookGetGameFriendsListener() {
                @Override
                public void onSuccess(JSONArray friends) {

                    int count = friends.length();
                    // No friends returns onSuccess(null) and leaves the cached rows unchanged.
                    if (count == 0){
                        listener.onSuccess(null);
                        return;
                    }
                    try {
                        for (int i = 0; i < count; i ++) {
                            // "picture" and "data" come back from getString as JSON text and are
                            // parsed again. A friend missing picture, data, url, id or name throws
                            // JSONException, which stops the loop; the catch below only prints it
                            // and neither listener method is called.
                            JSONObject oneFriend = friends.optJSONObject(i);
                            String pictureData = oneFriend.getString("picture");
                            JSONObject pictureJsonObj = new JSONObject(pictureData);
                            String dataString = pictureJsonObj.getString("data");
                            JSONObject pictureUrlJsonObj = new JSONObject(dataString);
                            String pictureUrl = pictureUrlJsonObj.getString("url");
                            String sid = oneFriend.getString("id");
                            SocialUserBean social = new SocialUserBean();
                            social.setCurrentFpid(mFpid);
                            social.setSid(sid);
                            social.setPicUrl(pictureUrl);
                            social.setSocialType("fp_business");
                            social.setUserName(oneFriend.getString("name"));

                            // The cache is keyed by (mFpid, sid, "fp_business"). A hit with a
                            // non-empty fpid needs no server lookup. Every other friend is queued
                            // for socialToFpid.
                            SocialUserBean cachedBean = ObterexDBInstance.getInstance().getSocialUserBySid(mFpid, sid, "fp_business");

                            // Both branches add the friend to jsonArray. Only the uncached branch
                            // queues the id for socialToFpid.
                            if (cachedBean != null && !TextUtils.isEmpty(cachedBean.getFpid())) {
                                social.setFpid(cachedBean.getFpid());
                                jsonArray.put(social.toJsonObject());
                                userListInDb.add(social);

                            } else {
                                userListNotInDb.put(sid, social);
                                jsonArray.put(social.toJsonObject());
                                // Example: friends A (cached with fpid), B and C give sids "B,C,".
                                // The trailing comma is removed below, so "B,C" is sent.
                                sids.append(sid + ",");

                            }

                        }

                        if (!TextUtils.isEmpty(sids)) {
                            // Only friends still in userListNotInDb are looked up. socialToFpid
                            // then answers the listener and rewrites the cache.
                            socialToFpid(listener, sids.substring(0, sids.length() - 1));
                        } else {
                            // Every friend was resolved from the cache. The rows are rewritten
                            // from userListInDb and the full jsonArray is returned without any
                            // server request.
                            ObterexDBInstance.getInstance().deleteSocialUser(mFpid, "fp_business"); // business id
                            if ( userListInDb.size() > 0) {
                                ObterexDBInstance.getInstance().addSocialUsers(userListInDb);
                            }

                            listener.onSuccess(jsonArray);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(ObterexError result) {
                    // Errors from getGameFriends, including FacebookNotLoggedIn, are passed to
                    // onFail unchanged.
                    listener.onFail(result);

                }
            });

        } else {
            // This is the only place in the method that checks the listener for null. Other paths
            // call it directly.
            if (listener != null) {
                listener.onFail(ObterexError.FacebookNeedUserFriendsPermission);
            }
        }
    }


    /**
     * Reads the /me/invitable_friends edge with up to 1000 entries from a single page. The
     * callback returns the response's "data" array as is.
     */
    public void getGameInvitableFriends(final OnFacebookGetGameFriendsListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        String openGraphRequest = "/me/invitable_friends";
        Bundle params = new Bundle();
        params.putString("limit", "1000"); // maximum number of friends returned
        // The token comes straight from AccessToken.getCurrentAccessToken(), which is the same
        // source getAccessToken uses.
        new GraphRequest(AccessToken.getCurrentAccessToken(), openGraphRequest, params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response){
                        if (response != null) {
                            try {
                                // A response without a JSON body or without a "data" array throws.
                                // The catch turns that into FacebookGetFriendsDataFailed.
                                JSONObject graphObject = response.getJSONObject();
                                JSONArray friendsData = graphObject.getJSONArray("data");
                                listener.onSuccess(friendsData);
                            } catch (Exception e) {
                                listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                            }
                        } else {
                            listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                        }
                    }
                }).executeAsync();
    }

    /**
     * Shows Facebook's game request dialog on the current activity. Its result reaches the
     * listener only through callbackManager, so it depends on the host forwarding
     * onActivityResult.
     */
    private void sendRequest(final GameRequestContent content, final OnFacebookSendGameRequestListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        GameRequestDialog requestDialog = new GameRequestDialog(ContextUtils.getCurrentActivity());
        requestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        // A success without a request id is reported as FacebookException.
                        // Otherwise the listener gets the id and the recipient list.
                        if (result.getRequestId() != null) {
                            listener.onSuccess(result.getRequestId(), result.getRequestRecipients());
                        } else {
                            listener.onError(ObterexError.FacebookException);
                        }
                    }

                    @Override
                    public void onCancel() {
                        listener.onError(ObterexError.FacebookUserCanceledAction);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        listener.onError(ObterexError.FacebookException);
                    }
                });
        requestDialog.show(content);
    }


    /**
     * The content carries only the message, with no recipient set.
     */
    public void sendGameRequest(String message, OnFacebookSendGameRequestListener listener) {
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .build();

        sendRequest(content, listener);
    }


    /**
     * platformId is passed to setTo as the single recipient of the request.
     */
    public void sendGameRequest(String platformId, String message, OnFacebookSendGameRequestListener listener) {
        GameRequestContent content = new GameRequestContent.Builder()
                .setTo(platformId)
                .setMessage(message)
                .build();
        sendRequest(content, listener);
    }

    /**
     * Tries to show a share dialog for the given content. If the dialog cannot show this content
     * class, it logs in with the configured permissions and retries once. A second canShow failure
     * reports FacebookException. No logged-in check runs first.
     */
    private void share(final ShareContent shareContent, final OnFacebookShareListener listener) {
        final Activity activity = ContextUtils.getCurrentActivity();
        final ShareDialog shareDialog = new ShareDialog(activity);
        FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                listener.onSuccess(result.getPostId());
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException error) {
                listener.onError(ObterexError.FacebookException);
            }
        };
        shareDialog.registerCallback(callbackManager, callback);
        // canShow is decided per content class, for example SharePhotoContent versus
        // ShareLinkContent, against what the device can handle right now.
        if (shareDialog.canShow(shareContent.getClass())) {
            shareDialog.show(shareContent);
        }else {
            // The retry callback is registered before every such login, with or without a token,
            // so the login's result reaches this share's listener.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if (shareDialog.canShow(shareContent.getClass())) {
                                shareDialog.show(shareContent);
                            }else {
                                listener.onError(ObterexError.FacebookException);
                            }
                        }

                        @Override
                        public void onCancel() {
                            listener.onError(ObterexError.FacebookUserCanceledAction);
                            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "facebook login cancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            listener.onError(ObterexError.FacebookException);
                            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("facebook login error:%s", error.toString()));
                        }
                    });
            // Launched from the same activity the ShareDialog was built on, so the retry shows on
            // that activity.
            LoginManager.getInstance().logInWithReadPermissions(activity,facebookPermissionsFromConfig);
        }

    }


    public void shareLink(String contentUrl, OnFacebookShareListener listener) {
        // The URL is passed through Uri.parse without any validation. An unusable string fails
        // inside the builder or the dialog rather than here.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .build();
        share(content, listener);
    }


    public void shareImage(String imageLocalPath, OnFacebookShareListener listener) {

        try {
            if (!(imageLocalPath.startsWith("https://") || imageLocalPath.startsWith("http://"))) {
                Bitmap bitmap = BitmapFactory.decodeFile(imageLocalPath);
                shareImage(bitmap, listener);
            } else {
                shareNetWorkImage(imageLocalPath,listener);
            }
        } catch (Exception e) {
            listener.onError(ObterexError.FacebookException);
        }
    }

    private void shareNetWorkImage(String imageUrl, OnFacebookShareListener listener) {
        // Facebook fetches the photo from the URL itself. Nothing is downloaded here.
        SharePhoto photo = new SharePhoto.Builder()
                .setImageUrl(Uri.parse(imageUrl))
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        share(content, listener);
    }


    /**
     * The bitmap is not checked. A null from decodeFile in the String overload arrives here as is.
     */
    public void shareImage(Bitmap bitmap, OnFacebookShareListener listener) {

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        share(content, listener);
    }

    public void shareVideo(String videoUrl, OnFacebookShareListener listener) {
        // Fails early with FacebookAppUnInstallError when the Facebook app package is not
        // installed. The URL is then given to setLocalUrl, so it has to point to local content.
        if (!isFacebookAppInstall()) {
            listener.onError(ObterexError.FacebookAppUnInstallError);
            return;
        }
        ShareVideo video = new ShareVideo.Builder()
                .setLocalUrl(Uri.parse(videoUrl))
                .build();
        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(video)
                .build();
        share(content, listener);
    }


    @Deprecated
    public void shareOpenGraphStory(String appNamespace,
                                    String action,
                                    String storyType,
                                    String title,
                                    String description,
                                    String url,
                                    String image,
                                    OnFacebookShareListener listener) {
        // Namespaced names are built with a colon. Example: appNamespace "mygame", storyType
        // "level" and action "beat" give og:type "mygame:level" and action type "mygame:beat". The
        // object is stored under "level", which is also the preview property name.
        ShareOpenGraphObject openGraphObject = new ShareOpenGraphObject.Builder()
                .putString("og:type", appNamespace + ":" + storyType)
                .putString("og:title", title)
                .putString("og:url", url)
                .putString("og:image", image)
                .putString("og:description", description)
                .build();

        ShareOpenGraphAction openGraphAction = new ShareOpenGraphAction.Builder()
                .setActionType(appNamespace + ":" + action)
                .putObject(storyType, openGraphObject)
                .build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName(storyType)
                .setAction(openGraphAction)
                .build();
        share(content, listener);
    }


    /**
     * Checks the current token's granted set. Returns false with no token, but does not check
     * whether the token has expired.
     */
    public boolean hasPermission(String permissionName) {
        AccessToken accessToken = getAccessToken();
        return (accessToken != null) && accessToken.getPermissions().contains(permissionName);
    }

    /**
     * Requests the read permissions that are not all granted yet. When every one is already
     * granted, onSuccess fires at once. After a successful login that included user_link, the link
     * is read with a follow-up /me request before onSuccess.
     */
    public void askPermission(final Collection<String> permissions, final OnFacebookAskPermissionListener listener) {
        if (permissions != null && !permissions.isEmpty()) {
            AccessToken accessToken = getAccessToken();
            Set<String> enablePermission = accessToken != null ? accessToken.getPermissions() : null;
            // allGranted is true only when every requested permission is already granted. In that
            // case onSuccess fires at once and no dialog is shown.
            boolean allGranted = enablePermission != null && enablePermission.containsAll(permissions);
            if (accessToken == null || !allGranted) {
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // The login only grants access. The link itself comes from a
                                // separate Graph call limited to the link field, and it is
                                // forwarded the same way as in getUserData.
                                if (permissions.contains(USERLINK_PERMISSION)) {
                                    AccessToken accessToken = getAccessToken();

                                    GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                            new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(JSONObject profile,
                                                                        GraphResponse response) {
                                                    if (response.getError() != null) {
                                                        ObterexError error = ObterexError.FacebookException;
                                                        error.setExtra(String.format("ask userlink fail,return error:%s", response.getError().getErrorMessage()));
                                                        listener.onError(error);
                                                        return;

                                                    }
                                                    try {
                                                        String link = null;
                                                        if (profile.has("link")) {
                                                            link = profile.getString("link");

                                                        }
                                                        // An empty or missing link still ends in onSuccess,
                                                        // since only parse exceptions and Graph errors fail
                                                        // this path.
                                                        if (!TextUtils.isEmpty(link)) {
                                                            JSONObject param = new JSONObject();
                                                            param.put("user_facebook_link_url", link);
                                                            ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.marketing.thinkinggame.ObterexThinkinggameHelper",
                                                                    "TGUserSet", new Class[]{String.class, int.class}, new Object[]{param.toString(), 0});
                                                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "link: " + link);
                                                        }

                                                        listener.onSuccess();
                                                    } catch (Exception e) {
                                                        ObterexError error = ObterexError.FacebookException;
                                                        error.setExtra(String.format("ask userlink parse json fail,return error:%s", e.getMessage()));
                                                        listener.onError(error);
                                                    }
                                                }
                                            });
                                    Bundle parameters = new Bundle();
                                    parameters.putString("fields", "link"); // only request the user link field
                                    request.setParameters(parameters);
                                    request.executeAsync();
                                } else {
                                    listener.onSuccess();
                                }
                            }

                            @Override
                            public void onCancel() {
                                listener.onError(ObterexError.FacebookUserCanceledAction);
                            }

                            @Override
                            public void onError(FacebookException error) {
                                ObterexError fperror = ObterexError.FacebookException;
                                fperror.setExtra(error.toString());
                                listener.onError(ObterexError.FacebookException);
                            }
                        });
                // The whole requested collection is sent, including permissions already granted.
                // Facebook's login flow handles the ones already held.
                LoginManager.getInstance().logInWithReadPermissions(ContextUtils.getCurrentActivity(), permissions);
            } else {
                listener.onSuccess();
            }
        } else {
            // A null or empty collection is rejected synchronously and no dialog is shown.
            listener.onError(ObterexError.FacebookAskNullPermissionNullError);
        }
    }

    @Deprecated
    public boolean hasPublishPermission() {
        AccessToken accessToken = getAccessToken();
        return (accessToken != null) && accessToken.getPermissions().contains(PUBLISH_PERMISSION);
    }

    @Deprecated
    public boolean hasFriendsPermission() {
        AccessToken accessToken = getAccessToken();
        return (accessToken != null) && accessToken.getPermissions().contains(FRIENDS_PERMISSION);
    }

    @Deprecated //Use the askpermission
    public void askFriendsPermission(final OnFacebookAskPermissionListener listener) {
        AccessToken accessToken = getAccessToken();
        // When user_friends is already granted, neither listener method is called, since there is
        // no else branch.
        if (accessToken == null || !accessToken.getPermissions().contains(FRIENDS_PERMISSION)) {
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            listener.onSuccess();
                        }

                        @Override
                        public void onCancel() {
                            listener.onError(ObterexError.FacebookUserCanceledAction);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            listener.onError(ObterexError.FacebookException);
                        }
                    });
            LoginManager.getInstance().logInWithReadPermissions(ContextUtils.getCurrentActivity(), Arrays.asList(FRIENDS_PERMISSION));
        }
    }

    @Deprecated //Use the askpermission
    public void askPublishPermission(final OnFacebookAskPermissionListener listener) {
        AccessToken accessToken = getAccessToken();
        // Asks for public_profile through the publish-permission login flow. As with
        // askFriendsPermission, an already granted permission leaves the listener untouched.
        if (accessToken == null || !accessToken.getPermissions().contains(PUBLISH_PERMISSION)) {
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            listener.onSuccess();

                        }

                        @Override
                        public void onCancel() {
                            listener.onError(ObterexError.FacebookUserCanceledAction);

                        }

                        @Override
                        public void onError(FacebookException error) {
                            listener.onError(ObterexError.FacebookException);
                        }
                    });
            LoginManager.getInstance().logInWithPublishPermissions(ContextUtils.getCurrentActivity(), Arrays.asList(PUBLISH_PERMISSION));
        }
    }


    public void logEvent(String eventName) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Facebook Helper Log Event = " + eventName);
        // A new AppEventsLogger is built on every call from the current activity's application
        // context. A null current activity throws here.
        AppEventsLogger logger = AppEventsLogger.newLogger(ContextUtils.getCurrentActivity().getApplicationContext());

        logger.logEvent(eventName);
    }


    public void logEvent(String eventName, HashMap<String, String> parameters) {
        Bundle bundle = new Bundle();
        // A null or empty map still logs the event, with an empty Bundle.
        if (parameters != null && parameters.size() > 0) {
            Set<String> keys = parameters.keySet();
            for (String key: keys) {
                bundle.putString(key, parameters.get(key));
            }
        }
        // This overload passes the activity itself rather than its application context.
        AppEventsLogger logger = AppEventsLogger.newLogger(ContextUtils.getCurrentActivity());
        logger.logEvent(eventName, bundle);
    }


    /**
     * amount must parse as a BigDecimal, e.g. "4.99", and currencyString must be an ISO 4217 code
     * such as "USD". Otherwise NumberFormatException or IllegalArgumentException reaches the
     * caller.
     */
    public void logPurchase(String amount, String currencyString, HashMap<String, String> parameters) {
        // With parameters, the Bundle overload of logPurchase is used. Otherwise the two-argument
        // form is called, so no empty Bundle is sent.
        Bundle bundle = new Bundle();
        if (parameters != null && parameters.size() > 0) {
            Set<String> keys = parameters.keySet();
            for (String key: keys) {
                bundle.putString(key, parameters.get(key));
            }
            AppEventsLogger.newLogger(ContextUtils.getCurrentActivity()).logPurchase(
                    new BigDecimal(amount),
                    Currency.getInstance(currencyString),
                    bundle);
        } else {
            AppEventsLogger.newLogger(ContextUtils.getCurrentActivity())
                    .logPurchase(new BigDecimal(amount), Currency.getInstance(currencyString));

        }
    }

    /**
     * Always reads the SDK's current token, so a login, logout or refresh is seen by the next
     * check without any caching here.
     */
    private AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    /**
     * Has to be called from the host activity's onActivityResult. Login, share, game request and
     * permission callbacks are all delivered through this callbackManager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isFacebookAppInstall() {
        try {
            // Checks for the Facebook app's package name. Only NameNotFoundException maps to
            // false; a null current activity throws instead.
            ContextUtils.getCurrentActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
