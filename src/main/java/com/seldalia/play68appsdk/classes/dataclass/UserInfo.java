/*
 * Holds a user's id, name, avatar and type, and converts them to and from JSON and string maps.
 * The readers fill gaps differently. fromJson turns missing fields into empty strings. fromMap
 * uses empty strings for name and avatar and "0" for type. Both return null when there is no id,
 * and fromJson also returns null for unparsable text.
 */
package com.seldalia.play68appsdk.classes.dataclass;

import com.seldalia.play68appsdk.lib.AppInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final String id;
    private final String name;
    private final String avatar;
    private final String type;


    public UserInfo(String id, String name, String avatar, String type) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.type = type;
    }


    /**
     * The default user takes AppInfo.deviceId as id, an empty name and avatar, and type "0".
     */
    public static UserInfo createDefault() {
        return new UserInfo(AppInfo.deviceId, "", "", "0");
    }


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null fields are absent from the
            // output rather than stored as null.
            json.put("id", id);
            json.put("name", name);
            json.put("avatar", avatar);
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    public Map<String, String> toMap() {
        // The map is built in an instance initializer. Only type is replaced by "" when null;
        // other null fields are stored as null.
        return new HashMap<String, String>() {{
            put("id", id);
            put("name", name);
            put("avatar", avatar);
            put("type", type == null ? "" : type);
        }};
    }


    public static UserInfo fromJson(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Without this check, a missing id would become "" through optString; here such input
            // yields null instead.
            if (jsonObject.has("id")) {
                return new UserInfo(
                        jsonObject.optString("id"),
                        jsonObject.optString("name"),
                        jsonObject.optString("avatar"),
                        jsonObject.optString("type", "")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public String getType() {
        return type;
    }


    public static UserInfo fromMap(Map<String, String> map) {
        String userId = map.get("id");
        if (userId == null) {
            return null;
        }
        String name = map.get("name");
        if (name == null) {
            name = "";
        }
        String avatar = map.get("avatar");
        if (avatar == null) {
            avatar = "";
        }
        String type = map.get("type");
        if (type == null) {
            type = "0";
        }
        return new UserInfo(userId, name, avatar, type);
    }


    public String getAvatar() {
        return avatar;
    }
}
