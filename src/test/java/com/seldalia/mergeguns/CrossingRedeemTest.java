/*
 * Checks the cross-promotion dialog and the redeem-code flow through the page bridge, using
 * Robolectric shadows to find shown dialogs, register a store app and send touch events. The
 * crossing tests open the dialog with crossingVideo and find it by its crossing_title view. They
 * then click, drag or close it and read what was stored in the PP_SHARE_SETTING preferences. The
 * redeem tests call redeem and redeemUI with listeners that store the code and JSON in an
 * AtomicReference, then wait for that value. The last test times two loading messages shown one
 * after the other.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** The cross-promotion video and redeem codes. */
public class CrossingRedeemTest extends AppTestBase {

    /**
     * Returns the first shown dialog that is still showing and holds a crossing_title view, or
     * null, so the crossing dialog is told apart from any other dialog on screen.
     */
    private static Dialog crossingDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.crossing_title) != null) return dialog;
        }
        return null;
    }

    /**
     * Opens, in private mode (0), the preferences file the SDK writes the close time and the drag
     * position into.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("PP_SHARE_SETTING", 0);
    }

    @Test
    public void crossingShowsTheFirstOtherGamePlayOpensItAndCloseIsRemembered() throws Exception {
        startApp();
        // Registers a store app for the tankwars market link, so the play button's market intent
        // has an activity to resolve to.
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldalia.tankwars")), store);
        Play68SdkManager page = bridge();
        page.crossingVideo();
        await("the crossing dialog", () -> crossingDialog() != null);
        Dialog crossing = crossingDialog();
        // The dialog shows the title of the first game in the list, the same game
        // crossingVideoAsync returns first.
        assertEquals("Tank Wars", ((TextView) crossing.findViewById(R.id.crossing_title)).getText().toString());

        crossing.findViewById(R.id.crossing_play).performClick();
        // Play starts the market intent for that game, and a pp_sdk_popup event with state=click
        // is logged.
        assertEquals("market://details?id=com.seldalia.tankwars", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(l -> l.startsWith("pp_sdk_popup ") && l.contains("state=click")));

        // The close button is reached by type, as the ImageView that find returns from the
        // dialog's decor view.
        ImageView close = find((android.view.ViewGroup) crossing.getWindow().getDecorView(), ImageView.class);
        close.performClick();
        assertFalse(crossing.isShowing());
        // Closing stores a close time above zero under crossing_close_time, which the second call
        // below is checked against.
        assertTrue(prefs().getLong("crossing_close_time", 0) > 0);

        // closed within the show interval (a close counts from the next second on): no new dialog
        Thread.sleep(1100);
        page.crossingVideo();
        // After the second call, the 500 ms sleep and the looper run give any posted dialog time
        // to appear before the null check.
        Thread.sleep(500);
        idle();
        assertNull(crossingDialog());
    }

    @Test
    public void theDialogIsDraggedWithinTheScreenAndATapPlays() throws Exception {
        startApp();
        bridge().crossingVideo();
        await("the crossing dialog", () -> crossingDialog() != null);
        Dialog crossing = crossingDialog();
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp, and only the coordinates matter: the finger goes
        // from (50,50) to (-5000,70), so dx is -5050 and dy is 20.
        crossing.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        crossing.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -5000, 70, 0));
        crossing.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -5000, 70, 0));
        // kept on the screen's left edge; moved 20 px down from the list's pos_y of 120
        assertEquals(0, prefs().getInt("crossing_move_x", -1));
        assertEquals(120 + 20, prefs().getInt("crossing_move_y", -1));

        // A press and release 1 px apart counts as a tap rather than a drag, and logs the same
        // click event as the play button.
        crossing.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        crossing.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 51, 50, 0));
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(l -> l.startsWith("pp_sdk_popup ") && l.contains("state=click")));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-xhdpi")
    public void onATabletTheTextsTakeTheirTabletSizes() throws Exception {
        startApp();
        bridge().crossingVideo();
        await("the crossing dialog", () -> crossingDialog() != null);
        TextView title = crossingDialog().findViewById(R.id.crossing_title);
        assertEquals(activity.getResources().getDimension(R.dimen.crossing_title_p), title.getTextSize(), 0.01);
    }

    @Test
    public void crossingVideoAsyncAnswersTheOtherGames() throws Exception {
        startApp();
        bridge().crossingVideoAsync("list");
        JSONObject answer = callback("list");
        assertEquals(0, answer.getInt("code"));
        // The games sit under data.list, not in data itself: two entries, with Tank Wars first,
        // the same game the dialog shows.
        JSONArray list = answer.getJSONObject("data").getJSONArray("list");
        assertEquals(2, list.length());
        assertEquals("Tank Wars", list.getJSONObject(0).getString("title"));
    }

    @Test
    public void aCodeRedeemsOnceWithItsRewards() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        AtomicReference<String> first = new AtomicReference<>();
        // The listener joins code and JSON with a space, so the prefix "0 " marks success and
        // substring(2) leaves the JSON.
        page.redeem("player-5", "WELCOME100", (code, json) -> first.set(code + " " + json));
        await("the first redeem", () -> first.get() != null);
        JSONObject ok = new JSONObject(first.get().substring(2));
        assertTrue(first.get().startsWith("0 "));
        assertEquals("player-5", ok.getString("uid"));
        assertEquals(100, ok.getJSONArray("data").getJSONObject(0).getInt("amount"));

        AtomicReference<String> again = new AtomicReference<>();
        // A second user gets 68021 with the server's message, so a code redeems once across users.
        page.redeem("player-6", "WELCOME100", (code, json) -> again.set(code + " " + json.optString("message")));
        await("the second redeem", () -> again.get() != null);
        assertEquals("68021 This code has already been redeemed.", again.get());

        AtomicReference<String> empty = new AtomicReference<>();
        // An empty code is answered 68004 synchronously: the value is read right after the call
        // with no wait.
        page.redeem("player-5", "", (code, json) -> empty.set(code + ""));
        assertEquals("68004", empty.get());
    }

    @Test
    public void redeemDialogShowsAnErrorForEmptyInputThenRedeems() throws Exception {
        startApp();
        AtomicReference<String> result = new AtomicReference<>();
        bridge().redeemUI("player-7", (code, json) -> result.set(code + " " + json));
        Dialog input = awaitDialog("Redeem Code");
        // Pressing yes with an empty field writes the hint into the message view and keeps the
        // dialog open without calling the listener.
        input.findViewById(R.id.yes).performClick();
        idle();
        assertEquals("Please enter the code above.", ((TextView) input.findViewById(R.id.message)).getText().toString());
        assertTrue(input.isShowing());
        assertNull(result.get());

        EditText field = find((android.view.ViewGroup) input.getWindow().getDecorView(), EditText.class);
        // The code is typed with surrounding spaces. It is still refused with Unknown redeem
        // code., and the dialog stays open for another try.
        field.setText("  NOPE  ");
        input.findViewById(R.id.yes).performClick();
        await("the refusal shown", () -> "Unknown redeem code.".equals(((TextView) input.findViewById(R.id.message)).getText().toString()));
        assertTrue(input.isShowing());

        // A valid code returns rewards that include gun_skin_gold, and only then does the dialog
        // close.
        field.setText("GUNPACK");
        input.findViewById(R.id.yes).performClick();
        await("the rewards", () -> result.get() != null);
        assertTrue(result.get(), result.get().startsWith("0 ") && result.get().contains("gun_skin_gold"));
        await("the dialog closes", () -> !input.isShowing());
    }

    @Test
    public void aSecondMessageGetsItsOwnThirtySeconds() {
        startApp();
        // Worked timing: the second message comes at 20 s. At 35 s, past the first message's 30 s,
        // a dialog still shows, so the second message has its own 30 s. At 51 s, 31 s after the
        // second message, the dialog is gone.
        com.seldalia.play68appsdk.classes.LoadingDialog.showMessage(activity, "Connect server to check redeem code");
        idle(java.time.Duration.ofSeconds(20));
        com.seldalia.play68appsdk.classes.LoadingDialog.showMessage(activity, "Connect server to check redeem code");
        idle(java.time.Duration.ofSeconds(15));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(java.time.Duration.ofSeconds(16));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
