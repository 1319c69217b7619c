/*
 * Stand-in for the Google Mobile Ads mediation test suite (ad service, not rebuilt): launch starts
 * its screen with the request that was set.
 */
package com.google.android.ads.mediationtestsuite;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdRequest;

public class MediationTestSuite {
    public static final String ACTION_LAUNCH = "com.google.android.ads.mediationtestsuite.LAUNCH";
    private static AdRequest adRequest;

    public static void setAdRequest(AdRequest request) {
        adRequest = request;
    }

    public static void launch(Context context) {
        Intent intent = new Intent(ACTION_LAUNCH).setPackage(context.getPackageName())
                .putExtra("has_request", adRequest != null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
