/*
 * Builds small JSONObjects and JSON strings for results and errors, and reads the first value of
 * an object. Any JSONException from put is printed, and the partly filled object is still
 * returned.
 */
package com.seldalia.play68appsdk.utils;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * codeLine(1) names the frame two above codeLine, which here is whoever called errorJson, so
     * errPos points at the caller's line.
     */
    public static JSONObject errorJson(String value) {
        return errorJsonAt(value, Util.codeLine(1));
    }

    public static String singleJson(String name, Object value) {
        JSONObject result = new JSONObject();
        try {
            result.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public static JSONObject errorJsonAt(String value, String pos) {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(pos)) json.put("errPos", pos);
            json.put("errMsg", Util.safeString(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject pairJson(String name, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns optString of the first key the iterator yields, so a non-string value comes back in
     * its string form. def only covers a null object or one with no keys.
     */
    public static String firstValue(JSONObject json, String def) {
        if (json != null) {
            Iterator<String> iterator = json.keys();
            if (iterator.hasNext()) {
                return json.optString(iterator.next());
            }
        }
        return def;
    }
}
