/* Stand-in for Facebook's FacebookSdk (sign-in service, not rebuilt): logs its initialisation. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("FacebookStandIn", "sdkInitialize " + context.getPackageName());
    }
}
