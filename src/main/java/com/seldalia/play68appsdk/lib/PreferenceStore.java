/*
 * Static helpers over one SharedPreferences file in private mode, fetched on first use and cached
 * for the process. Integer maps are stored as Gson JSON strings under a key. Each entry change
 * reads the whole map, edits it and writes it back with apply, which updates memory at once and
 * writes to disk in the background. nextCount keeps a separate running counter.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;

public class PreferenceStore {

    private static String prefsName = "PP_SHARE_SETTING";
    /**
     * Cached from the first context passed in; later contexts are not used to look it up again.
     */
    private static SharedPreferences prefs;

    public static SharedPreferences getPrefs(Context context) {
        if (prefs==null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static LinkedHashMap<String, Integer> getIntMap(Context context, String key) {
        String json = getPrefs(context).getString(key, "");
        LinkedHashMap<String, Integer> dataMap = null;
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<LinkedHashMap<String, Integer>>(){}.getType();
            dataMap = new Gson().fromJson(json, type);
        }
        // A missing key, an empty string or a null Gson result all give a new empty map, so
        // callers never get null.
        if (dataMap==null) {
            dataMap = new LinkedHashMap<>();
        }
        return dataMap;
    }

    public static int nextCount(Context context, int def) {
        // Returns the stored value and saves that value plus one; the first call returns def, so
        // with def 5 successive calls return 5, 6, 7.
        int index = getPrefs(context).getInt("PP_COUNTS_KEY", def);
        getPrefs(context).edit().putInt("PP_COUNTS_KEY", index + 1).apply();
        return index;
    }

    public static void putIntEntry(Context context, String key, String entryKey, int value) {
        LinkedHashMap<String, Integer> dataMap = getIntMap(context, key);
        // LinkedHashMap keeps insertion order in the saved JSON; overwriting an existing entry
        // keeps its place.
        dataMap.put(entryKey, value);
        String json = new Gson().toJson(dataMap);
        getPrefs(context).edit().putString(key, json).apply();
    }

    public static void removeIntEntry(Context context, String key, String entryKey) {
        LinkedHashMap<String, Integer> dataMap = getIntMap(context, key);
        // Writes back only when the entry existed.
        if (dataMap.containsKey(entryKey)) {
            dataMap.remove(entryKey);
            String json = new Gson().toJson(dataMap);
            getPrefs(context).edit().putString(key, json).apply();
        }
    }
    
    public static int getIntEntry(Context context, String key, String entryKey) {
        LinkedHashMap<String, Integer> dataMap = getIntMap(context, key);
        if (dataMap.containsKey(entryKey)) {
            Integer value = dataMap.get(entryKey);
            if (value!=null) {
                return value;
            }
        }
        // A missing entry and a stored 0 both give 0.
        return 0;
    }

    public static void remove(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }
}
