package com.seldalia.play68appsdk.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.seldalia.play68appsdk.classes.SizeSpec;

public class DisplayUtils {
    /**
     * The activity's display width and height in pixels, with its density as the scale.
     */
    public static SizeSpec getDisplayInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new SizeSpec(metrics.widthPixels, metrics.heightPixels, metrics.density);
    }
}
