/*
 * Holds the server's latest version code, name and update type, built from JSON or from a plain
 * map, and decides whether the running build must update. updateType is 2 for a forced update, 1
 * for an optional prompt and 0 for no prompt.
 */
package com.seldalia.play68appsdk.server.orm;

import com.seldalia.play68appsdk.utils.MapValues;

import java.util.Map;

import org.json.JSONObject;

public class AppVersionModel {
    private final int versionCode;
    private final String versionName;
    private final int updateType;

    public AppVersionModel(JSONObject json) {
        if (json != null) {
            this.versionCode = json.optInt("code", 0);
            this.versionName = json.optString("name", "");

            // type "force", "tips", "pass"
            String type = json.optString("type");
            // The match ignores case, so "Force" or "TIPS" also match. Any other text, including a
            // missing key that reads as "", falls back to optInt: a numeric 2 stays 2 and an
            // absent type becomes 1.
            if (type.equalsIgnoreCase("force")) {
                updateType = 2;
            } else if (type.equalsIgnoreCase("tips")) {
                updateType = 1;
            } else if (type.equalsIgnoreCase("pass")) {
                updateType = 0;
            } else {
                updateType = json.optInt("type", 1);
            }
        } else {
            // With null JSON the code is 0, so isVersionValid is false and isUpdateRequired is
            // always false.
            this.versionCode = 0;
            this.versionName = "";
            updateType = 0;
        }
    }

    public AppVersionModel(Map<String, Object> map) {
        versionCode = MapValues.getInt(map, "code", 0);
        // Unlike the JSON constructor, a missing name stays null here rather than becoming "".
        versionName = MapValues.getString(map, "name", null);
        updateType = MapValues.getInt(map, "type", 1);
    }

    public boolean isUpdateRequired(int buildCode) {
        // All four conditions must hold. With server code 12, build 10 and type tips the result is
        // true; with type pass, or a build code of 0, it is false.
        return versionCode > 0 && buildCode > 0 && versionCode > buildCode && updateType != 0;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isForced() {
        return updateType == 2;
    }

    public boolean isVersionValid() {
        return versionCode > 0;
    }

    @Override
    public String toString() {
        return "AppVersionModel{" +
                "code=" + versionCode +
                ", name='" + versionName + '\'' +
                ", type=" + updateType +
                '}';
    }
}
