/*
 * Gets the latest app version in one of two ways, with a loading dialog shown during each.
 * fetchVersion reads the Android version setting through FirestoreSettings. checkVersion sends a
 * signed GET with the package name and platform to the version endpoint. Both hide the dialog
 * before passing the result to the caller's listener.
 */
package com.seldalia.play68appsdk.server.api;

import android.app.Activity;

import com.seldalia.play68appsdk.api.ApiConfig;
import com.seldalia.play68appsdk.classes.LoadingDialog;
import com.seldalia.play68appsdk.interfaces.CommonDictCompleteListener;
import com.seldalia.play68appsdk.lib.AppInfo;
import com.seldalia.play68appsdk.lib.HttpClient;
import com.seldalia.play68appsdk.server.FirestoreSettings;
import com.seldalia.play68appsdk.utils.RequestSigner;

import java.util.HashMap;
import java.util.Map;

public class AppVersionApi {
    public static void fetchVersion(Activity activity, CommonDictCompleteListener listener) {
        LoadingDialog.showLoading(activity);
        FirestoreSettings.getSettings("app_version_android", (code, data) -> {
            // The dialog is closed before the listener runs, so the listener can show its own UI
            // straight away.
            LoadingDialog.hideLoading(activity);
            listener.onComplete(code, data);
        });
    }

    public static void checkVersion(Activity activity, HttpClient.ResponseCallback cb) {
        Map<String, String> args = new HashMap<String, String>() {{
            put("package_name", AppInfo.packageName);
            put("platform", "Android");
        }};
        // Signing runs only once every query field is in args and before the request is built, and
        // its return value is not used.
        RequestSigner.sign(args, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");

        Map<String, Object> options = new HashMap<>();
        // Only the connect timeout is overridden, with the value 10.
        options.put("connectTimeout", 10);

        LoadingDialog.showLoading(activity);
        HttpClient.get(ApiConfig.versionPath, args, null, options, (ok, json) -> {
            LoadingDialog.hideLoading(activity);
            cb.onResult(ok, json);
        });
    }
}
