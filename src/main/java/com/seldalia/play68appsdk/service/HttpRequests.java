/*
 * Sends the SDK's form-encoded HTTP calls with OkHttp: user sync, policy acceptance, user
 * deletion, version check, cloud data get and set, and push-token saving. Methods that check a key
 * input report false with a short message and return early when it is missing. Each then builds a
 * Request and passes it to enqueueRequest, which runs it asynchronously. Endpoints come from
 * string resources read through the given Activity or from fixed URLs. Results arrive on OkHttp's
 * worker thread, not the main thread.
 */
package com.seldalia.play68appsdk.service;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.dataclass.UserInfo;
import com.seldalia.play68appsdk.interfaces.RequestServiceResponse;
import com.seldalia.play68appsdk.lib.AppInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpRequests {
    private static void enqueueRequest(Request request, RequestServiceResponse resListener) {
        // A new client is built for every request, with a 15-second connect timeout and no retry
        // after a connection failure.
        OkHttpClient simpleClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        simpleClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (resListener != null) {
                    // Reports the exception's message, or a fixed text when the exception has
                    // none.
                    String message = e.getLocalizedMessage();
                    if (message == null) {
                        message = "Unknown Exception.";
                    }

                    resListener.onResponse(false, message);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (resListener != null) {
                    ResponseBody responseBody = response.body();
                    String responseString = "";
                    if (responseBody != null) {
                        // string() reads the whole body and closes it, so no separate close is
                        // needed here.
                        responseString = responseBody.string();
                    }
                    resListener.onResponse(true, responseString);
                } else {
                    // With no listener the body is never read, so the response is closed to
                    // release the connection.
                    response.close();
                }
            }
        });
    }

    /**
     * Fields shared by most requests.
     */
    private static FormBody.Builder buildFormBody() {
        // Callers add their own fields to this builder. FormBody keeps every added pair, so a
        // later field with the same name is sent alongside the shared one rather than replacing
        // it.
        return new FormBody.Builder()
                .add("platform", "gp")
                .add("appId", AppInfo.packageName)
                .add("deviceId", AppInfo.deviceId);

    }

    public static void syncUnionUser(Activity activity, UserInfo userData, String userInfoType, RequestServiceResponse resListener) {
        if (userData == null) {
            if (resListener != null) {
                resListener.onResponse(false, "userData is empty");
            }

            return;
        }

        // The endpoint comes from a string resource, which is why an Activity is passed in.
        String syncUnionUserUrl = activity.getString(R.string.pp_union_user_api);

        FormBody.Builder formBuilder = buildFormBody();
        // These snake_case fields are sent in addition to the camelCase ones from buildFormBody.
        formBuilder.add("platform", "android")
                .add("app_id", AppInfo.packageName)
                .add("device_id", AppInfo.deviceId)
                .add("user_type", userInfoType)
                .add("user_id", userData.getId())
                .add("user_name", userData.getName())
                .add("user_avatar", userData.getAvatar());

        Request request = new Request.Builder()
                .url(syncUnionUserUrl)
                .post(formBuilder.build())
                .build();

        enqueueRequest(request, resListener);
    }

    public static void acceptPolicy(Activity activity, String userId, String userInfoType, String hasAccepted, RequestServiceResponse resListener) {
        if (TextUtils.isEmpty(userId)) {
            if (resListener != null) {
                resListener.onResponse(false, "user id is empty");
            }

            return;
        }

        FormBody.Builder formBuilder = buildFormBody();
        formBuilder.add("user_type", userInfoType)
                .add("user_id", userId)
                .add("accept", hasAccepted);

        Request request = new Request.Builder()
                .url(activity.getString(R.string.pp_policy_api))
                .post(formBuilder.build())
                .build();

        enqueueRequest(request, resListener);
    }

    public static void deleteUser(Activity activity, String openId, String userId, RequestServiceResponse resListener) {
        String userDeleteUrl = activity.getString(R.string.pp_user_delete_api);

        FormBody.Builder formBuilder = buildFormBody();
        // Null open or user ids are sent as empty strings instead of being rejected, so this
        // request is sent without any input check.
        formBuilder.add("platform", "android")
                .add("app_id", AppInfo.packageName)
                .add("device_id", AppInfo.deviceId)
                .add("open_id", openId == null ? "" : openId)
                .add("user_id", userId == null ? "" : userId);

        Request request = new Request.Builder()
                .url(userDeleteUrl)
                .post(formBuilder.build())
                .build();

        enqueueRequest(request, resListener);
    }


    public static void checkUpdate(String country, RequestServiceResponse resListener) {
        String urlApi = "https://global.versions.example/upversion";
        // Only the exact lowercase "cn" selects the regional endpoint. Null or any other value,
        // including "CN", uses the global one.
        if (country != null && country.equals("cn")) {
            urlApi = "https://cn.versions.example/upversion";
        }
        // parse returns null for a malformed URL, and that case is reported through the listener
        // instead of throwing.
        HttpUrl url = HttpUrl.parse(urlApi);
        if (url == null) {
            if (resListener != null) {
                resListener.onResponse(false, "url parse null");
            }
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        enqueueRequest(request, resListener);
    }

    public static void setData(String appId, String uid, String verCode, String data, String force, RequestServiceResponse resListener) {
        // Only data is checked here. The other values go straight into the form and must be
        // non-null.
        if (data == null) {
            if (resListener != null) {
                resListener.onResponse(false, "data is null");
            }

            return;
        }

        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("platform", "android")
                .add("app_id", appId)
                .add("uid", uid)
                .add("ver_code", verCode)
                .add("data", data)
                .add("force",force);

        Request request = new Request.Builder()
                .url("https://sdk.cloud-data.example/data-v1/set-data")
                .post(formBuilder.build())
                .build();

        enqueueRequest(request, resListener);
    }

    public static void getData(String appId, String uid, String keys, RequestServiceResponse resListener) {
        // Unlike setData, uid and appId are checked first, then keys, each with its own message.
        if (uid == null || appId == null) {
            if (resListener != null) {
                resListener.onResponse(false, "uid or appId is null");
            }
            return;
        }

        if (keys == null) {
            if (resListener != null) {
                resListener.onResponse(false, "keys is null");
            }

            return;
        }
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("platform", "android")
                .add("app_id", appId)
                .add("uid", uid)
                .add("keys", keys);

        Request request = new Request.Builder()
                .url("https://sdk.cloud-data.example/data-v1/get-data")
                .post(formBuilder.build())
                .build();

        enqueueRequest(request, resListener);
    }

    public static void saveToken(String token, String uid, String name, String appId, RequestServiceResponse resListener) {
        // A null or empty token is rejected; uid, name and appId are not checked.
        if (token == null || token.isEmpty()) {
            if (resListener != null) {
                resListener.onResponse(false, "token is empty");
            }
            return;
        }

        FormBody.Builder formBuilder = buildFormBody();
        formBuilder.add("platform", "android")
                .add("uid", uid)
                .add("name", name)
                .add("app_id", appId)
                .add("token", token);

        Request request = new Request.Builder()
                .url("https://sdk.cloud-data.example/user/save-token")
                .post(formBuilder.build())
                .build();

        enqueueRequest(request, resListener);
    }
}
