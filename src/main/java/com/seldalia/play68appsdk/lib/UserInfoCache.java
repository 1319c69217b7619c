/*
 * Stores a user info map in the shared preferences as one JSON string with an expiry stamp, and
 * returns it on load until that stamp passes.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;
import android.text.TextUtils;

import com.seldalia.play68appsdk.utils.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoCache {
    public static void save(Context context, Map<String, String> userInfo) {
        if (userInfo==null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(userInfo);
            // The stamp is Util.timestamp() plus 604800 (7*24*3600); a caller entry named
            // expire_time is overwritten by it.
            json.put("expire_time", Util.timestamp() + 7 * 24 * 3600);
            PreferenceStore.getPrefs(context).edit()
                    .putString("user_info_cache", json.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Map<String, String> load(Context context) {
        Map<String, String> result = null;
        String text = PreferenceStore.getPrefs(context).getString("user_info_cache", "");
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONObject json = new JSONObject(text);
                long expireTime = json.optLong("expire_time", -1);
                long now = Util.timestamp();
                // Null is returned when nothing is stored, the text fails to parse, the stamp is
                // missing or not positive, or the time has reached it; otherwise every key,
                // expire_time included, comes back as a string.
                if (expireTime > 0 && now < expireTime) {
                    Iterator<String> keys = json.keys();
                    result = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.put(key, json.optString(key, ""));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
