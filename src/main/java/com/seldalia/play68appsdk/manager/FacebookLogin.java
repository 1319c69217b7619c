/*
 * Signs the user in with Facebook and turns the Graph profile into a UserInfo, and separately
 * loads the user's friends as a JSON array. login reuses a still-valid current token or else
 * starts the login UI, and both paths end in fetchProfile. The stored listener then gets code 0
 * with a UserInfo, or -1 (cancel), -2 (error) or -3 (no profile) with null. When the UI is shown,
 * the host activity must pass its results to onActivityResult, or the callback never fires.
 * fetchFriends uses the token stored by the last login.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.dataclass.UserInfo;
import com.seldalia.play68appsdk.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin {
    private final Activity activity;
    /**
     * Weak, so the shared instance can be collected once no caller holds it; getInstance then
     * builds a new one.
     */
    private static WeakReference<FacebookLogin> instanceRef;
    private CallbackManager callbackManager;
    private FacebookLoginListener listener;
    private AccessToken accessToken;

    public FacebookLogin(Activity activity) {
        this.activity = activity;
    }

    public static synchronized FacebookLogin getInstance(Activity activity) {
        // A cached instance is returned as is and keeps the activity it was built with; the
        // activity argument is used only when a new instance is created.
        FacebookLogin login = null;
        if (instanceRef != null) {
            login = instanceRef.get();
        }
        if (login == null) {
            login = new FacebookLogin(activity);
            instanceRef = new WeakReference<>(login);
        }
        return login;
    }

    public void login(FacebookLoginListener listener) {
        // Each call replaces the listener, so only the most recent caller is notified.
        this.listener = listener;
        AccessToken current = AccessToken.getCurrentAccessToken();
        // A valid cached token skips the login screen and goes straight to the profile request;
        // callbackManager is then left unchanged.
        if (current != null && !current.isExpired()) {
            accessToken = current;
            fetchProfile(accessToken);
            return;
        }
        // A new CallbackManager is created for each interactive login, and onActivityResult
        // forwards to whichever one is current.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = loginResult.getAccessToken();
                fetchProfile(accessToken);
            }

            @Override
            public void onCancel() {
                Util.log("Facebook Login cancel");
                notifyLoginResult(-1, null);
            }

            @Override
            public void onError(FacebookException error) {
                Util.log("Facebook Login error: " + error.getLocalizedMessage());
                notifyLoginResult(-2, null);
            }
        });
        // public_profile and email are always requested; the two extra permissions are added only
        // when their resource flags are enabled.
        List<String> permissions = new ArrayList<>(Arrays.asList("public_profile", "email"));
        if (Util.isEnable(activity, R.string.pp_fb_user_friends_enable)) {
            permissions.add("user_friends");
        }
        if (Util.isEnable(activity, R.string.pp_fb_game_picture_enable)) {
            permissions.add("gaming_user_picture");
        }
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    private String extractAvatarUrl(JSONObject pictureObject) {
        if (pictureObject == null) {
            return "";
        }
        JSONObject dataObject = pictureObject.optJSONObject("data");
        // Returns picture.data.url, or "" if either object is missing.
        return (dataObject != null) ? dataObject.optString("url") : "";
    }

    private void fetchProfile(AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(token, (object, response) -> {
            if (object != null) {
                String userName = object.optString("name");
                String userId = object.optString("id");
                String avatarUrl = extractAvatarUrl(object.optJSONObject("picture"));
                // When the response has no picture URL, one is built from the user id instead.
                if (TextUtils.isEmpty(avatarUrl)) {
                    avatarUrl = String.format("https://graph.facebook.com/v12.0/%s/picture?type=large", userId);
                }
                notifyLoginResult(0,
                        new UserInfo(userId,
                                userName,
                                avatarUrl,
                                "3"));
            } else {
                notifyLoginResult(-3, null);
            }
        });
        Bundle parameters = new Bundle();
        // Gender and email are requested too, but only id, name and picture are used above.
        parameters.putString("fields", "id,name,gender,picture,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void notifyLoginResult(int code, UserInfo account) {
        if (listener != null) {
            listener.onComplete(code, account);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void fetchFriends(FriendsCallback callback) {
        // Uses the token kept from the last login. The callback runs once per request and gets an
        // empty array if the request returned nothing.
        GraphRequest.newMyFriendsRequest(accessToken, (jsonArray, response) -> {
            JSONArray result = new JSONArray();
            if (jsonArray != null) {
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject friend = jsonArray.getJSONObject(i);
                        String id = friend.optString("id");

                        JSONObject item = new JSONObject();
                        item.put("id", id);
                        item.put("name", Util.safeString(friend.optString("name")));

                        String avatarUrl = String.format("https://graph.facebook.com/v12.0/%s/picture?type=large", id);
                        JSONObject pictureObj = friend.optJSONObject("picture");
                        if (pictureObj != null) {
                            JSONObject data = pictureObj.optJSONObject("data");
                            if (data != null) {
                                boolean isSilhouette = data.optBoolean("is_silhouette");
                                String url = data.optString("url");
                                // The Graph picture is used only when it is not a silhouette and
                                // has a URL; otherwise the id-based URL set above is kept.
                                if (!isSilhouette && !TextUtils.isEmpty(url)) {
                                    avatarUrl = url;
                                }
                            }
                        }
                        item.put("avatar", avatarUrl);
                        // The same URL is stored under both "avatar" and "photo".
                        item.put("photo", avatarUrl);
                        result.put(item);
                    }
                } catch (JSONException e) {
                    Util.log("friends Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            if (response != null) {
                Util.log("friends response: " + response);
            }
            callback.onFriendsLoaded(result);
        }).executeAsync();
    }

    public interface FacebookLoginListener {
        void onComplete(int code, UserInfo account);
    }

    public interface FriendsCallback {
        void onFriendsLoaded(JSONArray friends);
    }
}
