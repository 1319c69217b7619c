/*
 * Reads a video ad response that has errorCode 0 and a data object into ads, leaving out entries
 * for the current app's own package. parseList builds VideoAdInfo objects and gives each the
 * shared size and position from data. As a side effect, it updates the static padPercent and
 * showInterval. buildJson instead produces a trimmed JSON copy and leaves the statics alone. The
 * scaled getters turn the stored sizes into pixels for a given scale, and the text getters never
 * return null.
 */
package com.seldalia.play68appsdk.classes.dataclass;

import android.text.TextUtils;

import com.seldalia.play68appsdk.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoAdInfo {

    private final String videoUrl;
    private final String videoPic;
    private final String title;
    private final String message;
    private final String jumpUrl;
    private final String packageName;
    /**
     * Shared by all ads. Each parseList whose data carries show_interval overwrites it; otherwise
     * it keeps its last value, which is 0 until first set.
     */
    public static int showInterval;
    private int width;
    private int height;
    private final int posX;
    private final int posY;
    /**
     * Starts at 1. parseList sets it from pad_percent and turns a 0 back into 1.
     */
    public static double padPercent = 1;


    public VideoAdInfo(
            String videoUrl,
            String videoPic,
            String title,
            String message,
            String jumpUrl,
            String packageName,
            int width,
            int height,
            int posX,
            int posY) {
        this.videoUrl = videoUrl;
        this.videoPic = videoPic;
        this.title = title;
        this.message = message;
        this.jumpUrl = jumpUrl;
        this.packageName = packageName;
        this.width = width;
        this.height = height;
        this.posX = posX;
        this.posY = posY;
    }


    public String getJumpUrl() {
        return jumpUrl == null ? "" : jumpUrl;
    }


    public String getMessage() {
        return message == null ? "" : message;
    }


    public String getPackageName() {
        return packageName == null ? "" : packageName;
    }


    public String getTitle() {
        return title == null ? "" : title;
    }


    public String getVideoPic() {
        return videoPic == null ? "" : videoPic;
    }


    public String getVideoUrl() {
        return videoUrl == null ? "" : videoUrl;
    }

    public int scaledHeight(float scale) {

        // A 0 height is replaced by 200 in the field itself, so later calls see 200 too. Example:
        // height 0 at scale 1.5 gives 300, and height 333 at scale 0.5 gives 166 after truncation.
        // A scale of 0 or less returns the unscaled value.
        if (height == 0) {
            height = 200;
        }
        if (scale > 0) {
            return (int) (height * scale);
        }
        return height;
    }

    public int scaledWidth(float scale) {

        // Same rule as scaledHeight: a 0 width becomes 200 for good, and positive scales multiply
        // and truncate.
        if (width == 0) {
            width = 200;
        }

        if (scale > 0) {
            return (int) (width * scale);
        }

        return width;
    }

    /**
     * Positions have no default, so 0 stays 0. Example: posX 45 at scale 2 gives 90.
     */
    public int scaledPosX(float scale) {
        if (scale > 0) {
            return (int) (posX * scale);
        }
        return posX;
    }


    public int scaledPosY(float scale) {
        if (scale > 0) {
            return (int) (posY * scale);
        }
        return posY;
    }


    public static List<VideoAdInfo> parseList(JSONObject json, String currentPkgName) {
        List<VideoAdInfo> result = new ArrayList<>();
        try {

            // A missing errorCode reads as -1. Like any other non-zero code, it is only logged,
            // and an empty list is returned.
            if (json.optInt("errorCode", -1) == 0) {
                JSONObject data = json.optJSONObject("data");
                if (data == null || data.length() == 0) {
                    return result;
                }

                int width = data.optInt("width");
                int height = data.optInt("height");
                int posX = data.optInt("pos_x");
                int posY = data.optInt("pos_y");

                // If the key is absent, the static value from an earlier response stays in place.
                if (data.has("pad_percent")) {
                    padPercent = data.getDouble("pad_percent");
                    if (padPercent == 0) {
                        padPercent = 1;
                    }
                }

                if (data.has("show_interval")) {
                    showInterval = data.getInt("show_interval");
                }

                JSONArray list = data.optJSONArray("list");
                if (list != null) {

                    for (int i = 0; i < list.length(); i++) {

                        // getString throws when an entry lacks a field. The catch below then
                        // returns the ads added before that entry.
                        JSONObject object = list.getJSONObject(i);

                        String pkg = object.getString("package_name");

                        // Example: with currentPkgName "a.b", an entry with package "a.b" is
                        // skipped, while "c.d" and an empty package are kept.
                        if (TextUtils.isEmpty(pkg) || !pkg.equals(currentPkgName)) {
                            VideoAdInfo info = new VideoAdInfo(
                                    object.getString("video_url"),
                                    object.getString("video_pic"),
                                    object.getString("title"),
                                    object.getString("message"),
                                    object.getString("jump_url"),
                                    pkg,
                                    width,
                                    height,
                                    posX,
                                    posY);

                            result.add(info);
                        }
                    }
                }
            } else {
                Util.log(json.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public static JSONObject buildJson(JSONObject json, String currentPkgName) {
        JSONObject root = new JSONObject();
        try {


            // Unlike parseList, a bad code, empty data or no remaining entry yields null rather
            // than an empty result.
            if (json.optInt("errorCode", -1) != 0) {


                Util.log(json.toString());

                return null;
            }

            JSONObject data = json.optJSONObject("data");

            if (data == null || data.length() == 0) {
                return null;
            }

            int width = data.optInt("width");
            int height = data.optInt("height");
            int posX = data.optInt("pos_x");
            int posY = data.optInt("pos_y");
            // A missing pad_percent becomes 1, but a stored 0 stays 0 here.
            double padPercent = data.optDouble("pad_percent", 1);
            int showInterval = data.optInt("show_interval");

            root.put("width", width);
            root.put("height", height);
            root.put("pos_x", posX);
            root.put("pos_y", posY);
            root.put("pad_percent", padPercent);
            root.put("show_interval", showInterval);

            JSONArray list = data.optJSONArray("list");
            JSONArray newList = new JSONArray();

            if (list != null) {
                for (int i = 0; i < list.length(); i++) {

                    JSONObject entry = list.getJSONObject(i);
                    // package_name is read strictly while the copied fields use optString. A
                    // missing package_name therefore throws, and the catch returns the root
                    // without a list. Other missing fields just become empty strings.
                    String pkg = entry.getString("package_name");

                    if (TextUtils.isEmpty(pkg) || !pkg.equals(currentPkgName)) {
                        JSONObject item = new JSONObject();
                        item.put("video_url", entry.optString("video_url"));
                        item.put("video_pic", entry.optString("video_pic"));
                        item.put("title", entry.optString("title"));
                        item.put("message", entry.optString("message"));
                        item.put("jump_url", entry.optString("jump_url"));
                        // package_name itself is not copied into the item.
                        newList.put(item);
                    }
                }
            }

            if (newList.length() == 0) {
                return null;
            }

            root.put("list", newList);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }
}
