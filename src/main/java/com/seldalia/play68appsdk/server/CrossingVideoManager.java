package com.seldalia.play68appsdk.server;

import com.seldalia.play68appsdk.api.ApiConfig;
import com.seldalia.play68appsdk.classes.dataclass.VideoAdInfo;
import com.seldalia.play68appsdk.interfaces.CommonCompleteListener;
import com.seldalia.play68appsdk.lib.AppInfo;
import com.seldalia.play68appsdk.lib.CrossingVideoController;
import com.seldalia.play68appsdk.lib.HttpClient;
import com.seldalia.play68appsdk.utils.RequestSigner;
import com.seldalia.play68appsdk.utils.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches crossing video config from the server and hands it to the
 * crossing video controller.
 */
public class CrossingVideoManager {

    /**
     * volatile is required for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private volatile static CrossingVideoManager instance = null;
    private CrossingVideoController crossingVideo;

    /**
     * Get singleton instance for CrossingVideoManager.
     */
    public static CrossingVideoManager getInstance() {
        if (instance == null) {
            synchronized (CrossingVideoManager.class) {
                if (instance == null)
                    instance = new CrossingVideoManager();
            }
        }
        return instance;
    }

    /**
     * Asynchronously fetch the crossing video data.
     *
     * @param listener Completion listener
     */
    public void fetchCrossingData(final CommonCompleteListener listener) {
        // 68003 is returned when there is no data or buildJson yields null. Otherwise the request
        // code is passed on (0 or 68001).
        requestConfig((code, data) -> {
            JSONObject result = null;
            if (data != null) {
                result = VideoAdInfo.buildJson(data, AppInfo.packageName);
            }
            if (result == null)
                code = 68003;
            listener.onComplete(code, result);
        });
    }

    /**
     * Pause and hide crossing video.
     */
    public void pause() {
        if (crossingVideo != null) {
            crossingVideo.pauseAndHide();
        }
    }

    /**
     * Resume crossing video playback.
     */
    public void resume() {
        if (crossingVideo != null) {
            crossingVideo.resumeVideo();
        }
    }

    /**
     * Set the video controller and fetch crossing video config from server.
     * If video config exists and is not in its interval, passes the items to the controller.
     *
     * @param crossingVideo Video controller
     */
    public void setCrossingVideo(CrossingVideoController crossingVideo) {
        // Setting null clears the controller, so pause and resume do nothing afterwards.
        this.crossingVideo = crossingVideo;
        if (this.crossingVideo == null) {
            Util.log("Crossing video is null");
            return;
        }
        // No fetch is made while a video is already showing.
        if (this.crossingVideo.isActive()) {
            Util.log("Crossing video is showing");
            return;
        }
        requestConfig((code, data) -> {
            // The field is read once when the callback runs, so the checks act on whichever
            // controller is set at that moment, and none after it was set to null.
            CrossingVideoController controller = this.crossingVideo;
            if (data == null || controller == null) {
                Util.log("Crossing video is null");
                return;
            }
            List<VideoAdInfo> list = VideoAdInfo.parseList(data, AppInfo.packageName);
            if (controller.isRecentlyClosed(VideoAdInfo.showInterval)) {
                Util.log("Crossing video in interval");
                return;
            }
            // isActive is checked again because the controller may have become active while the
            // request was in flight.
            if (list.size() > 0 && !controller.isActive()) {
                controller.setItems(list.toArray(new VideoAdInfo[0]));
            } else {
                Util.log("Crossing video is empty.");
            }
        });
    }

    /**
     * Fetch video config from server.
     *
     * @param listener Completion listener
     */
    protected void requestConfig(final CommonCompleteListener listener) {
        final String pkg = AppInfo.packageName;

        Map<String, String> params = new HashMap<String, String>() {{
            put("package_name", pkg);
            put("platform", "1");
            put("lang", AppInfo.contextLangCode);
        }};

        // Signing comes after every parameter has been put, and the same map is then sent.
        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        HttpClient.get(ApiConfig.crossingPath, params, null, (res, data) -> {
            // data is passed through on failure as well as on success.
            listener.onComplete(res ? 0 : 68001, data);
        });
    }
}
