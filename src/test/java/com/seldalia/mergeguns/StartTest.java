/*
 * Robolectric tests of MainActivity's start, back key and lifecycle, judged by the WebView it
 * adds, the toasts it shows and the scripts it sends the page. Each test builds the activity
 * through Robolectric or calls startApp from AppTestBase, lets time pass with idle or
 * Thread.sleep, then reads state through the base class's helpers. The start tests hinge on a
 * three-second delay, the back tests on a two-second window between presses, and the lifecycle
 * test on whether the page has had a callback yet.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start, the back key and the lifecycle. */
public class StartTest extends AppTestBase {

    @Test
    public void startAddsTheWebViewWithTheBridgeAfterThreeSeconds() {
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = c.get();
        // 2900 ms falls just short of the three-second delay, so no WebView may be in the decor
        // view yet; the next 200 ms (3100 in all) crosses it.
        idle(Duration.ofMillis(2900));
        assertNull(find((android.view.ViewGroup) activity.getWindow().getDecorView(), WebView.class));

        idle(Duration.ofMillis(200));
        WebView webView = webView();
        assertEquals(activity.getString(R.string.javascript_load_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Play68Sdk") instanceof com.seldalia.play68appsdk.Play68SdkManager);
        // version tips are enabled: the toast names this build
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1.9.0 (44)"));
    }

    @Test
    public void destroyedWithinThreeSecondsSetsNothingUp() {
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Destroying inside the delay and then waiting past it (3100 ms) checks that the delayed
        // setup adds no WebView to a finished activity.
        controller.pause().stop().destroy();
        idle(Duration.ofMillis(3100));
        assertNull(find((android.view.ViewGroup) activity.getWindow().getDecorView(), WebView.class));
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() {
        startApp();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed (true) but only toasts; the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(activity.getString(R.string.twice_exit_text), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // the looper is not run again: the process is ended 800 ms after the finish
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAgainAfterTwoSecondsOnlyToastsAgain() throws Exception {
        startApp();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // 2100 ms of real time passes the two-second window, so the second press is treated as a
        // first press again.
        Thread.sleep(2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        // the version tips toast, then one for each press
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void lifecycleReachesThePageOnlyAfterItHadACallback() throws Exception {
        startApp();
        controller.pause();
        controller.resume();
        // Before the page has had any callback, pausing and resuming send it nothing.
        assertFalse(hasCallback("onPause"));
        assertFalse(hasCallback("onResume"));

        // Asking the bridge for share data and answering it gives the page a callback; after that,
        // pause and resume reach the page with an empty argument and are logged under IronSource.
        bridge().getShareDataAsync("share");
        callback("share");
        controller.pause();
        assertEquals("", rawCallback("onPause", 0));
        assertTrue(logs("IronSource").contains("pause MainActivity"));
        controller.resume();
        assertEquals("", rawCallback("onResume", 0));
        assertTrue(logs("IronSource").contains("resume MainActivity"));

        // Three onPause scripts are expected in all: the pause above made after the callback, plus
        // the pause and the destroy below; the first pause came before any callback and sent none.
        WebView webView = webView();
        controller.pause().stop().destroy();
        assertNull(webView.getParent());
        // the pause, then the destroy, each tell the page onPause
        assertEquals(3, scripts().stream().filter(s -> s.contains("('onPause'")).count());
    }
}
