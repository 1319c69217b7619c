package com.seldalia.play68appsdk.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the activity the SDK was last set up with, weakly, so it can still be collected.
 */
public class CurrentActivity {
    private static WeakReference<Activity> activityRef;

    public static void setCurrentActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Null when none was set or it has been collected.
     */
    public static Activity getCurrentActivity() {
        return activityRef != null ? activityRef.get() : null;
    }
}
