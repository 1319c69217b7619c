/* Stand-in for Facebook's AppEventsLogger (sign-in service, not rebuilt): logs the events it is given. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i("FacebookStandIn", "event " + eventName + " " + valueToSum + " " + parameters);
    }
}
