/*
 * Runs the bridge's service calls against a started app. logEvent fans one event out to each
 * analytics log and the custom handler, and remoteConfig answers defaults. shareBase64 builds
 * chooser intents for text, images and links, and a shared link becomes entry point data.
 * getConnectedPlayers goes through a Facebook login, and a debug path makes MainActivity load that
 * page with a refresh button. Results are read from per-tag logs, recorded callbacks and
 * Robolectric shadows.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.utils.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Analytics, remote config, sharing, connected players and the debug page. */
public class ServicesTest extends AppTestBase {

    @Test
    public void logEventReachesEveryBackendAndTheCustomHandler() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        List<String> heard = new ArrayList<>();
        // The handler receives the raw name, value and parameter string unchanged.
        page.setCustomLogEventHandler((name, key, value) -> heard.add(name + "|" + key + "|" + value));

        page.logEvent("level_up", "3", "{\"weapon\":\"rifle\",\"bonus\":\"\"}");
        assertEquals("level_up|3|{\"weapon\":\"rifle\",\"bonus\":\"\"}", heard.get(0));
        String firebase = logs("FirebaseAnalytics").stream().filter(l -> l.startsWith("level_up ")).findFirst().orElse("");
        // Firebase gets the JSON parameters flattened to key=value with the value as value=3, and
        // an empty parameter becomes the word empty.
        assertTrue(firebase, firebase.contains("weapon=rifle") && firebase.contains("bonus=empty") && firebase.contains("value=3"));
        assertTrue(logs("FacebookStandIn").stream().anyMatch(l -> l.startsWith("event level_up 0.0")));
        assertTrue(logs("Singular").stream().anyMatch(l -> l.startsWith("event level_up {")));
        assertTrue(logs("GameAnalytics").stream().anyMatch(l -> l.startsWith("design level_up {")));

        // "null" and bad JSON are no parameters
        page.logEvent("plain", null, "null");
        page.logEvent("broken", null, "{bad");
        // Both events reach Firebase with only user=null, so the string null and unparsable JSON
        // add no parameters.
        assertTrue(logs("FirebaseAnalytics").contains("plain user=null"));
        assertTrue(logs("FirebaseAnalytics").contains("broken user=null"));
        assertTrue(logs("Singular").contains("event plain"));

        // An event named by the crossing_handler_event resource also opens the cross-promotion
        // dialog.
        page.logEvent(activity.getString(R.string.crossing_handler_event));
        await("the cross-promotion", () -> dialogShowing(com.seldalia.play68appsdk.R.id.crossing_title));
    }

    /**
     * True when a shown dialog is still showing and contains the view id, so a dismissed dialog
     * does not count.
     */
    static boolean dialogShowing(int viewId) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return true;
        }
        return false;
    }

    @Test
    public void remoteConfigAnswersTheDefaults() throws Exception {
        startApp();
        bridge().remoteConfig("config");
        JSONObject config = callback("config").getJSONObject("data");
        assertEquals("60", config.getString("ad_interval_seconds"));
        assertEquals("yes", config.getString("crossing_enable"));
    }

    /**
     * Shares go through a chooser. This takes the next started activity, checks that it is a
     * chooser and returns the intent wrapped inside it.
     */
    private Intent chooserTarget() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingTextImagesAndLinks() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.shareBase64("text", "Join me");
        Intent text = chooserTarget();
        assertEquals("text/plain", text.getType());
        assertEquals("Join me", text.getStringExtra(Intent.EXTRA_TEXT));

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // A data URL with a base64 PNG is saved under share_cache and offered through the app's
        // content provider as share.png.
        page.shareBase64("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "My base");
        Intent image = chooserTarget();
        assertEquals("image/*", image.getType());
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.seldalia.mergeguns/share_cache/share.png", stream.toString());

        // An empty image argument still shares an image, the default picture.
        page.shareBase64("", "Default picture");
        assertEquals("image/*", chooserTarget().getType());

        // A third argument adds a short link. idle lets link creation finish, and the text is then
        // the message, a newline and a link ending in a ten-character id.
        page.shareBase64("text", "Beat my score", "room=42");
        idle();
        String linked = chooserTarget().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(linked, linked.matches("Beat my score\nhttps://mergeguns\\.page\\.example/[-_A-Za-z0-9]{10}"));
    }

    @Test
    public void aSharedLinkGivesTheEntryPoint() throws Exception {
        // The _p query holds mg_ followed by the base64 of the share data.
        Uri link = Uri.parse("https://mergeguns.link.example/share?_p=mg_" + Util.base64Encode("room=42"));
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        activity = controller.get();
        // 3100 ms of idle time lets delayed start-up work run before the bridge is read.
        idle(Duration.ofMillis(3100));
        Play68SdkManager page = bridge();
        // The same data is answered directly as share data and as entry point data, and
        // asynchronously through the entry callback.
        assertEquals("room=42", page.getShareData());
        assertEquals("room=42", page.getEntryPointData());
        page.getShareDataAsync("entry");
        assertEquals("room=42", callback("entry").getString("data"));
    }

    @Test
    public void connectedPlayersAfterAFacebookLogin() throws Exception {
        startApp();
        bridge().getConnectedPlayers("players");
        // With no session, asking for players starts the Facebook login for result. Answering it
        // with user extras lets the call finish with that id and an empty list.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(login);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(CallbackManager.EXTRA_USER_ID, "fb-42").putExtra(CallbackManager.EXTRA_USER_NAME, "Gus"));
        JSONObject players = callback("players").getJSONObject("data");
        assertEquals("fb-42", players.getString("fb_id"));
        assertEquals(0, players.getJSONArray("list").length());
    }

    @Test
    public void debugPageLoadsWithTheRefreshButton() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // debugPath is private, so reflection sets it before idle lets the page load, and the
        // WebView must then show that URL.
        Field debugPath = MainActivity.class.getDeclaredField("debugPath");
        debugPath.setAccessible(true);
        debugPath.set(activity, "https://debug.seldalia.example/index.html");
        idle(Duration.ofMillis(3100));
        assertEquals("https://debug.seldalia.example/index.html", shadowOf(webView()).getLastLoadedUrl());
        Button refresh = find(webView(), Button.class);
        assertEquals(activity.getString(R.string.refresh_button_text), refresh.getText().toString());
    }
}
