/*
 * Base class for the Robolectric app tests. It starts a local backend once per class and resets
 * the SDK's static state by reflection before each test. It also provides helpers to start
 * MainActivity, run the main looper, find views, fetch the JavaScript bridge and read the callback
 * scripts sent to the page. Callbacks are found by scanning the lines MainActivity logs under
 * APP_SDK_LOG: a test calls the bridge, then polls with callback or rawCallback until the script
 * appears or 15 s pass.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendStandIn;

/**
 * Starts MainActivity as the app joins it, lets the 3 s deferred init run, and acts as the game
 * page: it calls the bridge the WebView holds and reads the scripts MainActivity logs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one backend serves every test in the class.
     */
    protected static BackendStandIn backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Saved before each test and restored after it, since a test may change the default locale.
     */
    private Locale defaultLocale;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start();
    }

    @Before
    public void resetProcessState() throws Exception {
        defaultLocale = Locale.getDefault();
        // Cleared so that scripts() and logs() see only this test's log lines.
        ShadowLog.clear();
        // Robolectric keeps one class loader for all tests, so the SDK's static state would leak
        // from one test into the next, as it would not in a new app process.
        String sdk = "com.seldalia.play68appsdk.";
        set(sdk + "lib.PreferenceStore", "prefs", null);
        set(sdk + "lib.UserDataStore", "openUserData", null);
        set(sdk + "lib.UserDataStore", "originUserData", null);
        set(sdk + "lib.RemoteConfigLoader", "cachedConfig", null);
        set(sdk + "lib.DialogManager", "instance", null);
        set(sdk + "lib.CrossingVideoController", "shownCount", 0);
        set(sdk + "lib.CrossingVideoController", "currentItem", null);
        set(sdk + "manager.AdManager", "instance", null);
        set(sdk + "manager.BillingManager", "instance", null);
        set(sdk + "manager.BillingManager", "connectionState", 68601);
        // clear empties a static Map or Collection in place rather than replacing it.
        clear(sdk + "manager.BillingManager", "productDetailsCache");
        set(sdk + "manager.FacebookLogin", "instanceRef", null);
        set(sdk + "manager.AnalyticsManager", "launchIntent", null);
        set(sdk + "classes.LoadingDialog", "instanceRef", null);
        set(sdk + "server.CrossingVideoManager", "instance", null);
        clear(sdk + "server.FirestoreSettings", "settingsCache");
        clear(sdk + "lib.DiskCache", "instances");
        set(sdk + "service.FCMService", "currentToken", null);
        set(sdk + "SdkBaseManager", "cachedDeviceId", "");
        set(sdk + "Play68SdkManager", "entryPointData", "");
        set(sdk + "Play68SdkManager", "LOGIN_TYPE", "0");
        set(sdk + "utils.Util", "IS_AD_MOB_INIT", false);
        set("com.facebook.AccessToken", "currentAccessToken", null);
        set("com.google.firebase.FirebaseApp", "instance", null);
        set("com.google.firebase.remoteconfig.FirebaseRemoteConfig", "instance", null);
        set("com.google.firebase.firestore.FirebaseFirestore", "instance", null);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        // setAccessible lets the tests read and write private static fields.
        field.setAccessible(true);
        return field;
    }

    private static void set(String className, String name, Object value) throws Exception {
        // A null target addresses a static field; an instance field would throw here.
        field(className, name).set(null, value);
    }

    private static void clear(String className, String name) throws Exception {
        Object value = field(className, name).get(null);
        // A field holding neither a Map nor a Collection fails the cast with a ClassCastException
        // and stops test setup.
        if (value instanceof Map) ((Map<?, ?>) value).clear();
        else ((Collection<?>) value).clear();
    }

    /** Creates and resumes MainActivity and runs its deferred SDK init. */
    protected MainActivity startApp() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the host's part: Robolectric's package manager answers an adaptive default icon, a device the app's own
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(),
                activity.getDrawable(R.mipmap.ic_launcher));
        // Runs 3.1 s rather than 3 s, so that tasks posted exactly at the 3 s mark also run.
        idle(Duration.ofMillis(3100));
        return activity;
    }

    protected static void idle(Duration duration) {
        // idleFor advances the paused main looper's clock and runs every task due in that time,
        // while idle() below runs only tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected WebView webView() {
        WebView webView = find((ViewGroup) activity.getWindow().getDecorView(), WebView.class);
        assertNotNull("the WebView is added", webView);
        return webView;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first in child order: a child is checked before its descendants, and the first
            // match wins.
            if (type.isInstance(child)) return (T) child;
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The bridge object the page reaches under javascript_interface_name. */
    protected com.seldalia.play68appsdk.Play68SdkManager bridge() {
        // Fails the test if no interface is registered under that name; the cast assumes the
        // object is the SDK manager.
        Object bridge = shadowOf(webView()).getJavascriptInterface(activity.getString(R.string.javascript_interface_name));
        assertNotNull("the bridge is registered", bridge);
        return (com.seldalia.play68appsdk.Play68SdkManager) bridge;
    }

    /** Every script the SDK sent to the page, in order, as MainActivity logged them. */
    protected static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("APP_SDK_LOG")) {
            // Keeps the text after "script: " in each line and skips lines that lack it.
            int at = item.msg.indexOf("script: ");
            if (at >= 0) scripts.add(item.msg.substring(at + "script: ".length()));
        }
        return scripts;
    }

    /** The {"code":..,"data":..} the page's callback got under name, the n-th time (from 0). */
    protected static JSONObject callback(String name, int n) throws Exception {
        return new JSONObject(rawCallback(name, n));
    }

    /** The text argument the page's callback got under name, the n-th time (from 0). */
    protected static String rawCallback(String name, int n) throws Exception {
        // A callback script contains ('name', 'json');} so the marker is the quoted name followed
        // by the opening of the second argument; a quote in the name is preceded by a backslash.
        String marker = "('" + name.replace("'", "\\'") + "', '";
        // Polls for up to 15 s of wall-clock time, running the looper between scans so that
        // pending callbacks can be delivered.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // seen counts the matching scripts in log order, so n = 1 returns the second callback
            // under the name.
            int seen = 0;
            for (String script : scripts()) {
                int at = script.indexOf(marker);
                if (at < 0) continue;
                if (seen++ == n) {
                    // The argument ends at the first "');}" after the marker, and that text is
                    // then unescaped.
                    return unescape(script.substring(at + marker.length(), script.indexOf("');}", at)));
                }
            }
            idle();
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("no callback " + name + " #" + n + " in " + scripts());
        return null;
    }

    protected static JSONObject callback(String name) throws Exception {
        return callback(name, 0);
    }

    protected static boolean hasCallback(String name) {
        // Unlike rawCallback, this neither escapes the name nor waits; it checks only the scripts
        // logged so far.
        String marker = "('" + name + "', '";
        return scripts().stream().anyMatch(s -> s.contains(marker));
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected static void await(String what, java.util.function.BooleanSupplier condition) throws Exception {
        // The condition is checked before each looper run, and the test fails once 15 s of
        // wall-clock time have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            Thread.sleep(20);
        }
    }

    private static String unescape(String js) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < js.length(); i++) {
            char c = js.charAt(i);
            // A backslash is dropped and the next character kept, with n and r becoming newline
            // and carriage return; a lone trailing backslash is copied as is. Example: a\'b
            // becomes a'b.
            if (c == '\\' && i + 1 < js.length()) {
                char next = js.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The showing dialog whose title is the given text, or null. */
    protected static android.app.Dialog dialogTitled(String title) {
        // Robolectric lists every dialog ever shown, so isShowing filters out dismissed ones;
        // dialogs without a title view are skipped.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView view = dialog.findViewById(com.seldalia.play68appsdk.R.id.title);
            if (dialog.isShowing() && view != null && title.equals(view.getText().toString())) return dialog;
        }
        return null;
    }

    protected static android.app.Dialog awaitDialog(String title) throws Exception {
        // Waits up to 15 s, then looks the dialog up again to return it.
        await("dialog " + title, () -> dialogTitled(title) != null);
        return dialogTitled(title);
    }

    protected static void click(android.app.Dialog dialog, int id) {
        // performClick runs the click listener directly, and idle then runs any work it posted to
        // the main thread.
        dialog.findViewById(id).performClick();
        idle();
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Only the messages, in the order they were logged since the last ShadowLog.clear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }
}
