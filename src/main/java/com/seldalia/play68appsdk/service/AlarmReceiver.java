/*
 * Turns timers set by AlarmScheduler into local notifications. On the one-shot timer action it
 * reads the id, title and body extras and removes the id's entry from the stored timer map. It
 * then posts a high-priority notification whose tap reopens the app's launch activity with the id
 * attached. The large icon is the app's launcher icon at the highest density found, or a bundled
 * logo if none loads. The repeating action is only logged.
 */
package com.seldalia.play68appsdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.PreferenceStore;
import com.seldalia.play68appsdk.utils.Util;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * One counter is shared by all receiver instances in the process and restarts at 10000 when
     * the process starts. It serves as both the PendingIntent request code and the notification
     * id.
     */
    private static int nextRequestCode = 10000;

    /**
     * Creating a channel with an id that already exists does not add a second channel, so this can
     * run for every notification. Before Android O there are no channels, and the compat builder
     * ignores the empty id.
     */
    private String createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The id of the channel.
            String id = "potato_play_sdk_notice_id";
            // The user-visible name of the channel.
            CharSequence channelName = "potato_play_sdk_notice_name";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(id, channelName, importance);

            channel.enableLights(true);
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);

            return id;
        } else {
            return "";
        }
    }

    /**
     * The bundled 192 logo is used only when getAppIcon returns null.
     */
    private static Bitmap loadLargeIcon(Context context) {
        Drawable appIcon = getAppIcon(context);
        if (appIcon == null) {
            Resources resources = context.getResources();
            return BitmapFactory.decodeResource(resources, R.drawable.pp_logo_notify_192);
        } else {
            return drawableToBitmap(appIcon);
        }
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic width and height, which must both be positive
        // for createBitmap to succeed.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static synchronized Drawable getAppIcon(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // Resources are read through a context for the app's own package, so the icon id from
            // PackageInfo resolves against them.
            Context otherContext = context.createPackageContext(context.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);

            // Prefer the highest-density launcher icon available
            int[] dpis = {DisplayMetrics.DENSITY_XXXHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XHIGH,
                    DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV};
            // The first density that gives a drawable is returned. A NotFoundException for one
            // density only moves the loop on to the next.
            for (int dpi : dpis) {
                try {
                    Drawable icon = otherContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, dpi);
                    if (icon != null) {
                        return icon;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This point is reached when every density lookup failed or threw. loadIcon returns the
        // default icon, and null comes back only if the package itself cannot be found.
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
        return applicationInfo.loadIcon(pm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action is ignored.
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals("com.seldalia.play68appsdk.TIMER_ACTION_REPEATING")) {
            Util.log("AlarmReceiver action repeating");

        } else if (intent.getAction().equals("com.seldalia.play68appsdk.TIMER_ACTION")) {
            Util.log("AlarmReceiver action");
            String id = intent.getStringExtra("id");
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("body");
            // Title and body are required. The id may be missing, and then the timer map is left
            // as it is.
            if (title == null || message == null) {
                Util.log("AlarmReceiver has null");
                return;
            }
            if (!TextUtils.isEmpty(id)) {
                // Removing the entry marks the one-shot timer as fired, so a later
                // AlarmScheduler.cancelTimer for this id reports -2.
                PreferenceStore.removeIntEntry(context, "pp_alarm_timer_map", id);
            }

            Intent intentMainLaunch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The id goes with the launch intent so the opened activity can tell which timer
            // started it.
            intentMainLaunch.putExtra("pp_notification_id", id);
            intentMainLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Adds between 0 and 99, for example 10000 may become 10042, so successive
            // notifications usually get different request codes and ids.
            nextRequestCode += (int) (Math.random() * 100.0);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, nextRequestCode, intentMainLaunch, Util.getPendingIntentFlag());

            Notification notification = new NotificationCompat.Builder(context, createChannel(context))
                    .setSmallIcon(R.drawable.pp_logo_notify_96)
                    .setLargeIcon(loadLargeIcon(context))
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setNumber(1)
                    .build();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // Because the request code is also the notification id, a new notification replaces an
            // earlier one only when their codes are the same.
            notificationManager.notify(nextRequestCode, notification);
        }
    }
}
