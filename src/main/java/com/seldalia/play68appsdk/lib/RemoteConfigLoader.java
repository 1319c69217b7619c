/*
 * Sets up Firebase Remote Config from resources and fetches its values as a map of strings. The
 * constructor initializes Firebase and applies an optional minimum fetch interval and the XML
 * defaults. fetchConfig then either returns the static cache filled by an earlier successful
 * fetch, or runs fetchAndActivate and copies every value, from defaults or the server, into a new
 * map.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigLoader {
    public interface ConfigCallback {
        void onConfigLoaded(Map<String, String> config);
    }

    private final Activity activity;
    private final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigLoader(Activity activity) {
        this.activity = activity;
        FirebaseApp.initializeApp(activity);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // The interval resource must parse to 1..86400 seconds; an empty, non-numeric or
        // out-of-range value leaves timeInSecond 0, and then no minimum is set, so the library
        // default applies.
        String second = activity.getString(R.string.remote_config_second);
        int timeInSecond = 0;
        if (!TextUtils.isEmpty(second)) {
            try {
                timeInSecond = Integer.parseInt(second);
                if (timeInSecond<=0 || timeInSecond>24*3600) {
                    timeInSecond = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FirebaseRemoteConfigSettings.Builder configBuilder = new FirebaseRemoteConfigSettings.Builder();
        if (timeInSecond>0) {
            configBuilder.setMinimumFetchIntervalInSeconds(timeInSecond);
        }
        remoteConfig.setConfigSettingsAsync(configBuilder.build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /**
     * Static, so one successful fetch serves every later loader instance in the process; it is
     * never cleared.
     */
    private static Map<String, String> cachedConfig;

    public void fetchConfig(ConfigCallback callback) {
        // The cache is returned only when a callback is given; a null callback with a filled cache
        // falls through and fetches again.
        if (cachedConfig!=null && callback!=null) {
            callback.onConfigLoaded(cachedConfig);
            return;
        }
        // A dead activity or a missing instance means nothing runs and the callback is never
        // called.
        if (remoteConfig!=null && Util.isLive(activity)) {
            remoteConfig.fetchAndActivate().addOnCompleteListener(activity, task -> {
                Map<String, String> configMap = new HashMap<>();
                // On failure the callback still runs, with an empty map, and the cache stays
                // unset, so the next call fetches again.
                if (task.isSuccessful()) {
                    // updated is only logged; values are copied whether or not the fetch changed
                    // anything.
                    boolean updated = task.getResult();
                    Map<String, FirebaseRemoteConfigValue> all = remoteConfig.getAll();
                    for (Map.Entry<String, FirebaseRemoteConfigValue> entry : all.entrySet()) {
                        configMap.put(entry.getKey(), entry.getValue().asString());
                    }
                    cachedConfig = configMap;
                    Util.log("RemoteConfig updated: " + updated);
                } else {
                    Util.log("RemoteConfig Fetch failed");
                }
                if (callback!=null) {
                    callback.onConfigLoaded(configMap);
                }
            });
        }
    }
}
