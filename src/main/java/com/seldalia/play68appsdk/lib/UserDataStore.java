/*
 * Keeps two UserInfo records, "open" and "origin", cached in static fields and persisted as JSON
 * strings in PreferenceStore's preferences. loadUserData fills each cache from preferences only
 * while that cache is still null. The save methods overwrite both the cache and the stored copy.
 * The getters read only the cache, so they return null or the caller's default until a load or
 * save has run.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;

import com.seldalia.play68appsdk.classes.dataclass.UserInfo;

public class UserDataStore {

    private static UserInfo openUserData;
    private static UserInfo originUserData;

    /**
     * A stored value never replaces a record that is already cached, and a key that was never
     * saved leaves its field null.
     */
    public static void loadUserData(Context context) {
        if (openUserData == null) {
            String json = PreferenceStore.getPrefs(context).getString("open_user_data", null);
            if (json != null) {
                openUserData = UserInfo.fromJson(json);
            }
        }
        if (originUserData == null) {
            String json = PreferenceStore.getPrefs(context).getString("origin_user_data", null);
            if (json != null) {
                originUserData = UserInfo.fromJson(json);
            }
        }
    }

    /**
     * The cache is updated before apply() writes asynchronously, so readers see the new record at
     * once. userInfo must be non-null because toJson is called on it.
     */
    public static void saveOpenUserData(Context context, UserInfo userInfo) {
        openUserData = userInfo;
        PreferenceStore.getPrefs(context).edit()
                .putString("open_user_data", openUserData.toJson().toString())
                .apply();
    }

    /**
     * Returns the cached record's id; for example, getOpenOrDefault("guest") gives "guest" before
     * any load or save.
     */
    public static String getOpenOrDefault(String defValue) {
        if (openUserData != null) {
            return openUserData.getId();
        }
        return defValue;
    }

    public static String getOriginOrDefault(String defValue) {
        if (originUserData != null) {
            return originUserData.getId();
        }
        return defValue;
    }

    public static UserInfo getOpenUserData() {
        return openUserData;
    }

    public static void saveOriginUserData(Context context, UserInfo userInfo) {
        originUserData = userInfo;
        PreferenceStore.getPrefs(context).edit()
                .putString("origin_user_data", originUserData.toJson().toString())
                .apply();
    }
}
