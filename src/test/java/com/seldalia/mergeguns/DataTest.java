/*
 * Checks local storage and cloud data through the page bridge against a backend reached by
 * HttpRequests. putOnBackend and coinsOnBackend call HttpRequests directly and turn its
 * asynchronous answers into blocking reads. This lets a test seed the backend before startApp and
 * check it after a push. Cloud calls made before initData answer -3, and malformed JSON answers
 * -4. The last test pauses and resumes the activity to drive the cache job and its cover dialog.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.lib.DiskCache;
import com.seldalia.play68appsdk.service.HttpRequests;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Local storage and cloud data. */
public class DataTest extends AppTestBase {

    /**
     * Blocks up to 15 s for the single answer. The listener joins ok and msg with a space, so the
     * reply must start with "true ", and substring(5) strips those five characters to leave the
     * backend's JSON.
     */
    private static JSONObject putOnBackend(String appId, String uid, String verCode, String data) throws Exception {
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        HttpRequests.setData(appId, uid, verCode, data, "no", (ok, msg) -> answer.add(ok + " " + msg));
        String reply = answer.poll(15, TimeUnit.SECONDS);
        assertTrue(reply, reply.startsWith("true "));
        return new JSONObject(reply.substring(5));
    }

    @Test
    public void localStorageSetsGetsAndRemoves() {
        startApp();
        Play68SdkManager page = bridge();
        // setItem, getItem and removeItem are synchronous: the value is read back on the next
        // line, and after removal getItem gives null.
        page.setItem("score", "42");
        assertEquals("42", page.getItem("score"));
        page.removeItem("score");
        assertNull(page.getItem("score"));
    }

    @Test
    public void cloudDataComesBackFromTheBackendAndMissingKeysStayAbsent() throws Exception {
        // The backend is seeded before the app starts, so initData finds coins 70 there.
        putOnBackend("mergeguns", "player-1", "1", "{\"coins\":\"70\",\"level\":\"3\"}");
        startApp();
        Play68SdkManager page = bridge();

        page.initData("mergeguns", "player-1");
        DiskCache cache = DiskCache.getNamedInstance(activity, "DataCache");
        // initData fills the named DataCache asynchronously, so the test polls the cache rather
        // than reading it once.
        await("initData fills the cache", () -> "70".equals(cache.get("coins")));
        page.getData("cached", "[\"coins\"]");
        // The data field is itself a JSON string, so it is parsed a second time.
        assertEquals("70", new JSONObject(callback("cached").getString("data")).getString("coins"));

        // "nothing" is neither cached nor on the backend
        page.getData("mixed", "[\"coins\",\"nothing\"]");
        JSONObject mixed = callback("mixed");
        assertEquals(0, mixed.getInt("code"));
        JSONObject data = new JSONObject(mixed.getString("data"));
        assertEquals("70", data.getString("coins"));
        // A key found nowhere is left out of data rather than set to null, and the call still
        // answers code 0.
        assertFalse(data.has("nothing"));

        // setData answers with the data it stored, and a later getData reads gold 5 back.
        page.setData("saved", "{\"gold\":\"5\"}");
        assertEquals("5", new JSONObject(callback("saved").getString("data")).getString("gold"));
        page.getData("gold", "[\"gold\"]");
        assertEquals("5", new JSONObject(callback("gold").getString("data")).getString("gold"));
    }

    @Test
    public void dataCallsBeforeInitAnswerMinusThreeOnlyAndBadJsonMinusFour() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.getData("early", "[\"coins\"]");
        page.setData("earlySet", "{\"coins\":\"1\"}");
        assertEquals(-3, callback("early").getInt("code"));
        assertEquals(-3, callback("earlySet").getInt("code"));
        Thread.sleep(300);
        idle();
        // Each early callback reaches the page once: after 300 ms and a looper run, exactly one
        // script names each of them.
        assertEquals(1, scripts().stream().filter(s -> s.contains("('early'")).count());
        assertEquals(1, scripts().stream().filter(s -> s.contains("('earlySet'")).count());

        page.initData("mergeguns", "player-2");
        // "not json" is not a JSON array of keys, and [1] is an array where setData is elsewhere
        // given an object, so both answer -4.
        page.getData("badKeys", "not json");
        page.setData("badData", "[1]");
        assertEquals(-4, callback("badKeys").getInt("code"));
        assertEquals(-4, callback("badData").getInt("code"));
    }

    @Test
    public void syncingMeetsTheCoverDialogAndKeepingThisDeviceOverwrites() throws Exception {
        // The backend holds player-3 at version 5 before this device has any version.
        putOnBackend("mergeguns", "player-3", "5", "{\"coins\":\"1\"}");
        startApp();
        Play68SdkManager page = bridge();
        page.initData("mergeguns", "player-3");
        // With the cache job on, the local write of coins 2 is what a pause will push.
        page.setEnableCacheJob(true);
        page.setData("s1", "{\"coins\":\"2\"}");
        callback("s1");

        // this device has no version yet, the backend has one: cover dialog
        controller.pause();
        await("the cover dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog cover = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cover_title),
                ((TextView) cover.findViewById(com.seldalia.play68appsdk.R.id.title)).getText().toString());
        // Pressing no keeps this device's side.
        cover.findViewById(com.seldalia.play68appsdk.R.id.no).performClick();

        // keeping this device's data: the next push carries version 6 over the backend's 5
        controller.resume();
        controller.pause();
        // A failed backend read counts as not yet, so the wait keeps polling instead of ending at
        // the first error.
        await("the push is taken", () -> {
            try {
                return "2".equals(coinsOnBackend("player-3"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Reads coins for a uid back from the backend, blocking up to 15 s. The reply's data field is
     * a JSON string parsed again, and optString gives an empty string when coins is absent.
     */
    private static String coinsOnBackend(String uid) throws Exception {
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        HttpRequests.getData("mergeguns", uid, "[\"coins\"]", (ok, msg) -> answer.add(msg));
        return new JSONObject(new JSONObject(answer.poll(15, TimeUnit.SECONDS)).getString("data")).optString("coins");
    }
}
