/*
 * Reads typed values from a loosely typed map by converting each value with toString. A null map,
 * a missing key or a null value gives the default.
 */
package com.seldalia.play68appsdk.utils;

import java.util.Map;

public class MapValues {
    public static int getInt(Map<String, Object> map, String key, int def) {
        if (map != null) {
            Object value = map.get(key);
            if (value != null) {
                // Unparseable text also gives def: 12 reads as 12, but 12.5 becomes "12.5" and
                // falls back.
                return Util.safeInt(value.toString(), def);
            }
        }
        return def;
    }

    public static boolean getBoolean(Map<String, Object> map, String key, boolean def) {
        if (map != null) {
            Object value = map.get(key);
            if (value != null) {
                try {
                    // parseBoolean does not throw. Only "true", in any case, gives true, so "yes"
                    // or 1 gives false rather than def.
                    return Boolean.parseBoolean(value.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return def;
    }
    public static String getString(Map<String, Object> map, String key, String def) {
        if (map != null) {
            Object value = map.get(key);
            if (value != null) {
                return value.toString();
            }
        }
        return def;
    }
}
