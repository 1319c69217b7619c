/*
 * Wraps Firebase Cloud Messaging for the SDK. fetchToken gets the registration token and caches it
 * in a static field, onNewToken keeps that cache current when Firebase rotates the token, and
 * getCurrentToken reads it. Country topics are subscribed by name. Incoming notification messages
 * are shown as a toast on the current activity.
 */
package com.seldalia.play68appsdk.service;

import android.text.TextUtils;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldalia.play68appsdk.utils.CurrentActivity;
import com.seldalia.play68appsdk.utils.Util;

public class FCMService extends FirebaseMessagingService {
    /**
     * Stays null until a fetch succeeds or Firebase delivers a token.
     */
    private static String currentToken;

    public static String getCurrentToken() {
        return currentToken;
    }

    public static void fetchToken(TokenCallback callback) {
        // The installation token is forced to refresh but is only logged; it is neither cached nor
        // passed to the callback.
        FirebaseInstallations.getInstance().getToken(/* forceRefresh */ true)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Util.log("Installation auth token: " + task.getResult().getToken());
                    } else {
                        Util.log("Unable to get Installation auth token");
                    }
                });

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // On failure, or when the token comes back empty, the callback is never called, so
            // callers should not wait on it to learn of an error.
            if (!task.isSuccessful()) {
                Util.log("FCM getToken failed, Exception: " + (task.getException() != null ? task.getException().toString() : ""));
                return;
            }

            // Get new FCM registration token
            String newToken = task.getResult();
            if (!TextUtils.isEmpty(newToken)) {
                currentToken = newToken;
                if (callback != null) {
                    callback.onTokenReceived(newToken);
                }
                Util.log("FCM token: " + currentToken);
            }
        });
    }

    public static void subscribeCountryTopic(String country) {
        if (TextUtils.isEmpty(country)) {
            return;
        }
        // The topic name is lowercased: "US" subscribes to country_us.
        FirebaseMessaging.getInstance().subscribeToTopic("country_" + country.toLowerCase()).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Util.log("FCM subscribeTopic fail");
            } else {
                Util.log("FCM subscribeTopic success");
            }
        });
    }

    @Override
    public void onNewToken(String token) {
        currentToken = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the notification payload is handled, and data-only messages are ignored. The toast
        // is posted to the main handler because this callback runs off the main thread.
        if (message.getNotification() != null) {
            String text = message.getNotification().getTitle() + "\n" + message.getNotification().getBody();
            Util.log("message notification: " + text);
            Util.getMainHandler().post(() -> Util.toast(CurrentActivity.getCurrentActivity(), text));
        }
    }

    public interface TokenCallback {
        void onTokenReceived(String token);
    }
}
