/*
 * Sends asynchronous GET and POST requests with OkHttp and reports each outcome through a
 * two-argument callback: true with the parsed JSON object body, or false with an error JSON built
 * by JsonHelper. Both request paths build a fresh OkHttpClient per call from the options map. They
 * add query parameters or headers, skipping null or empty keys, and network results reach the
 * callback on OkHttp's background thread. postJson serialises a JSONObject and delegates to post,
 * and getStringValue pulls one value out of a response object.
 */
package com.seldalia.play68appsdk.lib;

import android.text.TextUtils;

import com.seldalia.play68appsdk.utils.JsonHelper;
import com.seldalia.play68appsdk.utils.MapValues;
import com.seldalia.play68appsdk.utils.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    public interface ResponseCallback {
        void onResult(boolean success, JSONObject json);
    }

    /**
     * A null callback is ignored; otherwise the text and Util.codeLine(1) go to
     * JsonHelper.errorJsonAt and the callback receives false.
     */
    public static void reportError(ResponseCallback callback, String text) {
        if (callback!=null) {
            callback.onResult(false,
                    JsonHelper.errorJsonAt(text, Util.codeLine(1)));
        }
    }

    public static void get(String url, Map<String, String> urlParams,
                           Map<String, String> headers, ResponseCallback callback) {
        get(url, urlParams, headers, null, callback);
    }

    public static void get(String url, Map<String, String> urlParams,
                           Map<String, String> headers, Map<String, Object> options, ResponseCallback callback) {
        // Empty or unparseable URLs are reported synchronously on the caller's thread, before any
        // network call.
        if (TextUtils.isEmpty(url)) {
            reportError(callback, "url is empty");
            return;
        }
        final HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl==null) {
            reportError(callback, "url is invalid");
            return;
        }

        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        // Parameters are appended to any query already present in the URL.
        if (urlParams!=null) {
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                String key = entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    urlBuilder.addQueryParameter(key, entry.getValue());
                }
            }
        }

        Headers.Builder headersBuilder = new Headers.Builder();
        if (headers!=null) {
            for (Map.Entry<String, String> item : headers.entrySet()) {
                String key = item.getKey();
                if (!TextUtils.isEmpty(key)) {
                    headersBuilder.add(key, item.getValue());
                }
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .headers(headersBuilder.build())
                .build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // connectTimeout is read in seconds with 15 passed as fallback, retryOnConnectionFailure
        // with false; these are the only option keys read.
        clientBuilder.connectTimeout(MapValues.getInt(options, "connectTimeout", 15), TimeUnit.SECONDS);
        clientBuilder.retryOnConnectionFailure(
                MapValues.getBoolean(options, "retryOnConnectionFailure", false)
        );

        OkHttpClient client = clientBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reportError(callback, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Success means only that the body parsed as a JSON object; the HTTP status is not
                // checked, so an error status with a JSON body still yields true. A missing body
                // counts as {} and arrives as an empty object.
                if (callback!=null) {
                    ResponseBody body = response.body();
                    String text = body!=null ? body.string() : "{}";
                    JSONObject json = null;
                    try {
                        json = new JSONObject(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json!=null) {
                        callback.onResult(true, json);
                    } else {
                        reportError(callback, "invalid json: " + text);
                    }
                } else {
                    // With no callback the response is closed unread; in the other branch
                    // body.string() reads and closes it.
                    response.close();
                }
            }
        });
    }

    public static void postJson(String url, JSONObject json,
                                Map<String, String> headers, ResponseCallback callback) {
        postJson(url, json, headers, null, callback);
    }

    public static void postJson(String url, JSONObject json,
                                Map<String, String> headers, Map<String, Object> options,
                                ResponseCallback callback) {
        // Content-Type is put into the caller's own map when one is given; the body is UTF-8 bytes
        // with no media type of its own, so the header carries the type.
        if (headers==null) {
            headers = new HashMap<>();
        }
        headers.put("Content-Type", "application/json");
        String jsonText = json.toString();
        RequestBody body = RequestBody.create(jsonText.getBytes(StandardCharsets.UTF_8));

        post(url, body, headers, options, callback);
    }

    /**
     * Same flow as get but without query parameters, sending the given body as POST.
     */
    public static void post(String url, RequestBody body,
                            Map<String, String> headers, Map<String, Object> options, ResponseCallback callback) {
        if (TextUtils.isEmpty(url)) {
            reportError(callback, "url is empty");
            return;
        }
        final HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl==null) {
            reportError(callback, "url is invalid");
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        Headers.Builder headersBuilder = new Headers.Builder();
        if (headers!=null) {
            for (Map.Entry<String, String> item : headers.entrySet()) {
                String key = item.getKey();
                if (!TextUtils.isEmpty(key)) {
                    headersBuilder.add(key, item.getValue());
                }
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .headers(headersBuilder.build())
                .post(body)
                .build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(MapValues.getInt(options, "connectTimeout", 15), TimeUnit.SECONDS);
        clientBuilder.retryOnConnectionFailure(
                MapValues.getBoolean(options, "retryOnConnectionFailure", false)
        );

        OkHttpClient client = clientBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reportError(callback, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback!=null) {
                    ResponseBody resBody = response.body();
                    String text = resBody!=null ? resBody.string() : "{}";
                    JSONObject json = null;
                    try {
                        // Text with neither brace nor bracket skips parsing and is reported as
                        // invalid; text like [1,2] passes this check but JSONObject rejects it, so
                        // only object bodies succeed.
                        if (text.contains("{") || text.contains("[")) {
                            json = new JSONObject(text);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json!=null) {
                        callback.onResult(true, json);
                    } else {
                        reportError(callback, "invalid json string: " + text);
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Returns the string under key, or for a nested object whatever JsonHelper.firstValue gives
     * with the whole JSON text as second argument; a missing key or any other type returns the
     * whole object text. For {"error":"bad"} and key error the result is bad; for {"error":5} it
     * is the full JSON text.
     */
    public static String getStringValue(JSONObject json, String key) {
        Object objValue = json.opt(key);
        if (objValue instanceof JSONObject) {
            return JsonHelper.firstValue((JSONObject) objValue, json.toString());
        } else if (objValue instanceof String) {
            return (String) objValue;
        } else {
            return json.toString();
        }
    }

}
