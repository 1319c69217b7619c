/* Stand-in for the GameAnalytics SDK (not served here): it logs what it receives. */
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class GameAnalytics {
    public static final String TAG = "GameAnalytics";

    public static void setEnabledInfoLog(boolean enabled) {
        Log.i(TAG, "info log " + enabled);
    }

    public static void setEnabledVerboseLog(boolean enabled) {
        Log.i(TAG, "verbose log " + enabled);
    }

    public static void configureAutoDetectAppVersion(boolean enabled) {
        Log.i(TAG, "auto detect app version " + enabled);
    }

    public static void configureUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }

    /**
     * Only the game key is logged, and the secret key is ignored; nothing is sent anywhere, unlike
     * the real SDK, which initialises and submits events.
     */
    public static void initialize(Activity activity, String gameKey, String secretKey) {
        Log.i(TAG, "initialize " + gameKey);
    }

    public static void addDesignEvent(String eventId) {
        Log.i(TAG, "design " + eventId);
    }

    public static void addDesignEvent(String eventId, Map<String, Object> customFields) {
        Log.i(TAG, "design " + eventId + " " + customFields);
    }

    public static void addBusinessEvent(String currency, int amount, String itemType, String itemId,
                                        String cartType, String receipt, String store, String signature) {
        Log.i(TAG, "business " + amount + " " + currency + " " + itemType + " " + itemId + " " + store);
    }
}
