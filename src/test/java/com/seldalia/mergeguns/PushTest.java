/*
 * Drives the bridge's notification and push calls in a started app and checks what reaches the
 * platform. addNotification schedules an alarm. Sending that alarm posts a notification that
 * reopens MainActivity with the id. removeNotification and clearNotification cancel alarms and
 * answer -2 for ids no longer known. The messaging token is logged, a country topic is subscribed,
 * the token is saved for the signed-in user, and an incoming message shows as a toast. Each test
 * calls startApp before using the bridge.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.service.FCMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Local notifications and push. */
public class PushTest extends AppTestBase {

    /**
     * Wraps the activity's AlarmManager in its Robolectric shadow, so tests can read scheduled
     * alarms without firing them.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void anAlarmPostsANotificationThatOpensTheApp() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        // Taken before the call so the trigger time is bounded on both sides. With a delay of "60"
        // the alarm must fall between before + 60000 and now + 60000 ms, so the delay is read as
        // seconds.
        long before = System.currentTimeMillis();
        page.addNotification("added", "Your guns are ready", "icon", "60", "7");
        // Code 0 is the success answer recorded under the callback name passed as the first
        // argument.
        assertEquals(0, callback("added").getInt("code"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        // Sending the PendingIntent fires the alarm by hand, and idle runs the queued work so the
        // notification exists before it is read.
        alarm.operation.send();
        idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals("one fired alarm posts one notification", 1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Your guns are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Merge Guns", notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent must open MainActivity and carry the id given last to addNotification
        // as the pp_notification_id extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("7", opens.getStringExtra("pp_notification_id"));

        // the fired alarm is forgotten
        page.removeNotification("afterFire", "7");
        // -2 is the answer for an id with no pending alarm, so firing also dropped id 7 from the
        // bookkeeping.
        assertEquals(-2, callback("afterFire").getInt("code"));
    }

    @Test
    public void removeAndClearCancelTheAlarms() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.addNotification("a", "one", "icon", "30", "1");
        page.addNotification("b", "two", "icon", "90", "2");
        // Two distinct ids give two alarms, and the id decides which alarm removeNotification
        // cancels.
        assertEquals(2, alarms().getScheduledAlarms().size());

        page.removeNotification("removed", "1");
        assertEquals(0, callback("removed").getInt("code"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        // An id that was never added answers -2 and leaves the remaining alarm in place.
        page.removeNotification("unknown", "5");
        assertEquals(-2, callback("unknown").getInt("code"));

        page.clearNotification("cleared");
        assertEquals(0, callback("cleared").getInt("code"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // After clearNotification id 2 is unknown too, so clearing drops the bookkeeping as well
        // as the alarms.
        page.removeNotification("gone", "2");
        assertEquals(-2, callback("gone").getInt("code"));
    }

    @Test
    public void theTokenIsSavedWithTheUserAndAMessageIsShown() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        // The token already exists once startApp returns, and the log line and the country topic
        // show that registration ran at start.
        String token = FCMService.getCurrentToken();
        assertNotNull(token);
        assertTrue(logs("Singular").contains("fcm token " + token));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("country_" + page.getCountryCode()));

        page.startLogin("login");
        // Sign-in starts an activity for result. The test answers it with the account extras,
        // which the bridge hands on to the login callback.
        await("sign-in", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-700").putExtra(GoogleSignIn.EXTRA_NAME, "Flo"));
        callback("login");
        // Saving happens asynchronously, so the test polls until the backend holds the same token
        // under the account id.
        await("the token reaches the backend", () -> token.equals(backend.savedToken("g-700")));

        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra(RemoteMessage.EXTRA_TITLE, "Daily gift").putExtra(RemoteMessage.EXTRA_BODY, "Come back!");
        // Starting the messaging service with a messaging event delivers the message, and its
        // title and body are joined with a newline into one toast.
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);
        await("the message is shown", () -> "Daily gift\nCome back!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
