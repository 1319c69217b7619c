/*
 * Stand-in for Facebook's GraphRequest (sign-in service, not rebuilt). The me request answers the
 * id and name its token carries; the friends request answers an empty list. Answers arrive on the
 * main looper; a request without a token answers null.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final Runnable answer;
    private Bundle parameters = new Bundle();

    private GraphRequest(Runnable answer) {
        this.answer = answer;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(() -> {
            JSONObject me = null;
            if (token != null) {
                me = new JSONObject();
                try {
                    me.put("id", token.getUserId());
                    me.put("name", token.getUserName());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            callback.onCompleted(me, new GraphResponse(String.valueOf(me)));
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(() -> {
            JSONArray friends = token != null ? new JSONArray() : null;
            callback.onCompleted(friends, new GraphResponse(String.valueOf(friends)));
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }
}
