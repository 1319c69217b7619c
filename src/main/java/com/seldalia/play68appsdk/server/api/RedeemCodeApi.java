/*
 * Sends a player's redeem code to the server as a signed JSON POST. A progress message shows
 * during the call and is hidden before the caller's callback gets the result.
 */
package com.seldalia.play68appsdk.server.api;

import android.app.Activity;

import com.seldalia.play68appsdk.api.ApiConfig;
import com.seldalia.play68appsdk.classes.LoadingDialog;
import com.seldalia.play68appsdk.lib.AppInfo;
import com.seldalia.play68appsdk.lib.HttpClient;
import com.seldalia.play68appsdk.utils.RequestSigner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RedeemCodeApi {

    public static void redeemCode(Activity activity, String uid, String redeemCode,
                                  HttpClient.ResponseCallback cb) {
        Map<String, String> args = new HashMap<String, String>() {{
            put("package_name", AppInfo.packageName);
            put("platform", "Android");
            put("uuid", uid);
            put("redeem_code", redeemCode);
        }};
        // The same signing step as the version check runs on the finished map, which is then
        // copied into the JSON body.
        RequestSigner.sign(args, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");

        LoadingDialog.showMessage(activity, "Connect server to check redeem code");
        HttpClient.postJson(ApiConfig.redeemPath, new JSONObject(args), null, (ok, json) -> {
            LoadingDialog.hideLoading(activity);
            cb.onResult(ok, json);
        });
    }
}
