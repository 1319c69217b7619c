/* Stand-in for IronSource's mediation SDK (an ad service, not rebuilt): it logs the lifecycle it is told. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

public class IronSource {
    public static void onPause(Activity activity) {
        Log.i("IronSource", "pause " + activity.getLocalClassName());
    }

    public static void onResume(Activity activity) {
        Log.i("IronSource", "resume " + activity.getLocalClassName());
    }
}
