package com.seldalia.play68appsdk.api;

import android.app.Activity;

import com.seldalia.play68appsdk.R;

/**
 * Endpoint URLs of the SDK's backend, read from string resources like the other pp_*_api
 * endpoints. They stay empty until initialize runs, and HttpClient reports an empty url.
 */
public class ApiConfig {
    public static String versionPath = "";
    public static String crossingPath = "";
    public static String redeemPath = "";

    public static void initialize(Activity activity) {
        versionPath = activity.getString(R.string.pp_version_api);
        crossingPath = activity.getString(R.string.pp_crossing_api);
        redeemPath = activity.getString(R.string.pp_redeem_api);
    }
}
