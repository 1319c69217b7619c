/* Stand-in for Singular's internal Utils (analytics SDK not served here): there is no Play Store ad id here. */
package com.singular.sdk.internal;

import android.content.Context;

public class Utils {
    public static String getPlayStoreAdId(Context context) {
        return null;
    }

    public static String getPlayStoreAdIdByBackupMethod(Context context) {
        return null;
    }

    public static boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }
}
