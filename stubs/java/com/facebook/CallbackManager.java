/*
 * Stand-in for Facebook's CallbackManager (sign-in service, not rebuilt). An OK login result whose
 * Intent carries EXTRA_USER_ID (and EXTRA_USER_NAME) becomes the current token and a success;
 * anything else is a cancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String EXTRA_USER_ID = "fb_user_id";
    public static final String EXTRA_USER_NAME = "fb_user_name";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;
    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) return false;
        String userId = data != null ? data.getStringExtra(EXTRA_USER_ID) : null;
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(userId)) {
            AccessToken token = new AccessToken(userId, data.getStringExtra(EXTRA_USER_NAME),
                    System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            AccessToken.setCurrentAccessToken(token);
            loginCallback.onSuccess(new LoginResult(token));
        } else {
            // Every failed or empty result counts as a cancel here, and this stub never calls
            // onError, which Facebook's manager uses for login errors.
            loginCallback.onCancel();
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
