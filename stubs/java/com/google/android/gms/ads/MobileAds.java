/*
 * Stand-in for Google Mobile Ads' MobileAds (ad service, not rebuilt). initialize reports the
 * stand-in adapter, ready, on the main looper, with the time it took as its latency.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, AdapterStatus> adapters = new HashMap<>();
            adapters.put(ResponseInfo.STAND_IN_ADAPTER, new AdapterStatus(AdapterStatus.State.READY,
                    "stand-in adapter for " + context.getPackageName(), (int) (SystemClock.uptimeMillis() - start)));
            listener.onInitializationComplete(() -> adapters);
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
