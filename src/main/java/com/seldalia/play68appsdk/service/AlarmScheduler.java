/*
 * Schedules, cancels and clears one-shot local timers whose broadcasts AlarmReceiver turns into
 * notifications. Each timer id maps to a PendingIntent request code in the preference map
 * pp_alarm_timer_map. Scheduling reuses or allocates that code, cancelling looks it up to rebuild
 * a matching PendingIntent, and the receiver deletes the entry once the timer fires. Listeners get
 * 0 on success, -1 when there is no AlarmManager, and -2 when cancelling an unknown id.
 */
package com.seldalia.play68appsdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.seldalia.play68appsdk.interfaces.CommonCompleteListener;
import com.seldalia.play68appsdk.lib.PreferenceStore;
import com.seldalia.play68appsdk.utils.Util;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AlarmScheduler {
    public static void scheduleTimer(Context context, long second, String id, String title, String body, String className, CommonCompleteListener doneListener) {
        Intent intent = new Intent();
        intent.setAction("com.seldalia.play68appsdk.TIMER_ACTION");
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("class_name", className);

        // A stored value of 0 means no entry. An id that is already scheduled keeps its code, and
        // a new id gets a fresh code from PreferenceStore.nextCount.
        int requestCode = PreferenceStore.getIntEntry(context, "pp_alarm_timer_map", id);
        if (requestCode == 0) {
            requestCode = PreferenceStore.nextCount(context, 100);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, Util.getPendingIntentFlag());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int code = 0;
        if (alarmManager != null) {
            // Setting an alarm for a PendingIntent that already has one cancels the earlier alarm,
            // so rescheduling the same id moves it instead of adding a second. The delay is in
            // seconds: 90 fires 90000 ms from now.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + second * 1000,
                    pendingIntent);
            // The code is saved only after the alarm is set, so a failed schedule leaves the map
            // unchanged.
            PreferenceStore.putIntEntry(context, "pp_alarm_timer_map", id, requestCode);
        } else {
            code = -1;
        }

        if (doneListener != null) {
            doneListener.onComplete(code, new JSONObject());
        }
    }

    public static void cancelTimer(Context context, String id,CommonCompleteListener doneListener) {
        int requestCode = PreferenceStore.getIntEntry(context, "pp_alarm_timer_map", id);
        if (requestCode == 0) {
            if (doneListener != null) {
                // timer id does not exist
                doneListener.onComplete(-2, new JSONObject());
            }
            return;
        }

        // No extras are needed, because PendingIntent matching ignores extras; the action plus the
        // request code finds the broadcast that scheduleTimer set.
        Intent intent = new Intent();
        intent.setAction("com.seldalia.play68appsdk.TIMER_ACTION");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, Util.getPendingIntentFlag());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int code = -1;
        if (alarmManager != null) {
            code = 0;
            alarmManager.cancel(pendingIntent);
            PreferenceStore.removeIntEntry(context, "pp_alarm_timer_map", id);
        }

        if (doneListener != null) {
            doneListener.onComplete(code, new JSONObject());
        }
    }

    private static void cancelAlarm(Context context, int requestCode) {
        Intent intent = new Intent();
        intent.setAction("com.seldalia.play68appsdk.TIMER_ACTION");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, Util.getPendingIntentFlag());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Cancels every stored code, then deletes the whole map. It always reports 0, even when the
     * map was empty.
     */
    public static void cancelAllTimers(Context context, CommonCompleteListener doneListener) {
        LinkedHashMap<String, Integer> prefMap = PreferenceStore.getIntMap(context, "pp_alarm_timer_map");

        for (String key : prefMap.keySet()) {
            Integer requestCode = prefMap.get(key);
            if (requestCode != null) {
                cancelAlarm(context, requestCode);
            }
        }
        PreferenceStore.remove(context, "pp_alarm_timer_map");

        if (doneListener != null) {
            doneListener.onComplete(0, new JSONObject());
        }
    }
}
