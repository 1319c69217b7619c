/*
 * Runs Google sign-in through an activity result and turns the outcome into either a UserInfo or
 * an error code. startSignIn launches the sign-in screen with request code 100 and shows a loading
 * dialog. The host activity must then pass its results to handleSignInResult. That method hides
 * the dialog and keeps the id token; on failure it shows a toast, records lastErrorCode and
 * notifies the status listener. deleteUser is a separate static call that asks the server to
 * delete an account and reports a numeric result.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.LoadingDialog;
import com.seldalia.play68appsdk.classes.dataclass.UserInfo;
import com.seldalia.play68appsdk.interfaces.CommonStringCompleteListener;
import com.seldalia.play68appsdk.interfaces.LoginCompleteListener;
import com.seldalia.play68appsdk.service.HttpRequests;
import com.seldalia.play68appsdk.utils.Util;

import org.json.JSONObject;

public class GoogleLogin {

    /**
     * Holds the mapped code of the most recent failure; a later success does not reset it.
     */
    public int lastErrorCode = 0;
    private final Activity activity;
    private final String webClientId;
    private final LoginCompleteListener loginListener;
    private LoginStatusListener statusListener;
    private String idToken;
    private GoogleSignInClient signInClient;
    private boolean signingIn = false;
    private Runnable timeoutRunnable;

    public GoogleLogin(Activity activity,
                       String webClientId,
                       LoginCompleteListener loginComplete) {
        this.activity = activity;
        this.webClientId = webClientId;
        loginListener = loginComplete;
    }

    public void notifyStatusListener(String accessToken, int status) {
        if (statusListener != null)
            statusListener.onResult(accessToken, status);
    }

    /**
     * Returns "" before a successful sign-in or when no id token was granted, for example when
     * webClientId is empty.
     */
    public String getIdToken() {
        return idToken == null ? "" : idToken;
    }

    @SuppressWarnings("deprecation")
    public void startSignIn() {
        // An id token is requested only when webClientId is non-empty; email is requested
        // either way.
        GoogleSignInOptions gso = TextUtils.isEmpty(webClientId) ? new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build() : new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(activity, gso);
        // The request code 100 here must match the check in handleSignInResult.
        activity.startActivityForResult(signInClient.getSignInIntent(), 100);
        // The dialog stays up until handleSignInResult receives request code 100.
        LoadingDialog.showLoading(activity);
    }

    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            // Removes the pending callback from the main handler and clears the field, so a second
            // call does nothing.
            Util.getMainHandler().removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    public UserInfo handleSignInResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored and yield null, and the loading dialog
        // and listener are left untouched.
        if (requestCode == 100) {
            signingIn = true;
            LoadingDialog.hideLoading(activity);
            cancelTimeout();
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // A missing account or an empty Google id returns null without notifying the
                // status listener.
                if (account == null) return null;
                String googleId = account.getId();
                if (TextUtils.isEmpty(googleId)) return null;
                String displayName = account.getDisplayName(),
                        icon = account.getPhotoUrl() == null ? "" :
                                account.getPhotoUrl().toString();
                if (displayName == null)
                    displayName = "";
                idToken = account.getIdToken();
                // Success is reported with the text "login_call_success" and status 0 before the
                // UserInfo is returned.
                notifyStatusListener("login_call_success", 0);
                return new UserInfo(googleId,
                        displayName,
                        icon,
                        "1");
            } catch (ApiException e) {
                int code = e.getStatusCode();
                Util.log("Login exception: " + e.getLocalizedMessage()
                        + " code: " + code);
                String msg = "Login fail, error code: " + code;
                // Only four codes get their own message; every other failure shows the generic
                // text with the raw code.
                if (code == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
                    msg = GoogleSignInStatusCodes.getStatusCodeString(code);
                } else if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    msg = activity.getString(R.string.user_login_cancel);
                } else if (code == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
                    msg = GoogleSignInStatusCodes.getStatusCodeString(code);
                } else if (code == CommonStatusCodes.DEVELOPER_ERROR) {
                    msg = activity.getString(R.string.user_login_sign_error);
                }
                Util.toast(activity, msg);
                Util.log("signInResult:failed reason= " + msg);
                lastErrorCode = mapStatusCode(code);
                // If mapping gives 0, the generic 68000 is reported instead, so status 0 stays
                // reserved for success.
                notifyStatusListener("", lastErrorCode == 0 ? 68000 : lastErrorCode);
            }
        }
        return null;
    }

    public static void deleteUser(Activity activity,
                                  String openId,
                                  String userId,
                                  CommonStringCompleteListener listener) {
        LoadingDialog.showLoading(activity);
        // The listener receives 68001 when the request itself fails, and 0 with the response's
        // "data" text when the response code is 0. It receives 68002 for any other code or an
        // unparseable body.
        HttpRequests.deleteUser(activity, openId, userId, (success, msg) -> {
            LoadingDialog.hideLoading(activity);
            if (!success) {
                if (listener != null) listener.onComplete(68001, "");
                return;
            }
            try {
                JSONObject result = new JSONObject(msg);
                int code = result.optInt("code", -1);
                String info = result.optString("data", "");
                if (code == 0) {
                    if (listener != null) listener.onComplete(0, info);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (listener != null)
                listener.onComplete(68002, "");
        });
    }

    /**
     * Network errors, resolution-required and sign-in cancellation keep the library's own value.
     * The other listed codes get the SDK's own numbers, so DEVELOPER_ERROR gives 68210, and any
     * unlisted code becomes 68000.
     */
    private int mapStatusCode(int googleCode) {
        switch (googleCode) {
            case CommonStatusCodes.RESOLUTION_REQUIRED:
            case CommonStatusCodes.NETWORK_ERROR:
                return googleCode;
            case CommonStatusCodes.INTERNAL_ERROR:
                return 68208;
            case CommonStatusCodes.DEVELOPER_ERROR:
                return 68210;
            case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                return 68310;
            case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                return GoogleSignInStatusCodes.SIGN_IN_CANCELLED;
            case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                return 68312;
            default:
                return 68000;
        }
    }

    public interface LoginStatusListener {
        void onResult(String accessToken, int status);
    }
}
