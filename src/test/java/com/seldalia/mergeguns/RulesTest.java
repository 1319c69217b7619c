/*
 * Checks, without starting the app, the small rules the bridge calls rest on. These are
 * version-update decisions, status and response code tables, the user cache lifetime, and user
 * record parsing. They also cover the disk cache's header, expiry and limits, video ad filtering,
 * request signing, HTTP error answers, currency symbols, language codes and flags. Private mappers
 * are reached through callPrivate by reflection, so renaming or retyping one fails at run time
 * with NoSuchMethodException rather than at compile time. The disk cache tests sleep between puts
 * so entry times differ and the eviction order is fixed.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.android.billingclient.api.BillingClient;
import com.seldalia.play68appsdk.classes.dataclass.UserInfo;
import com.seldalia.play68appsdk.classes.dataclass.VideoAdInfo;
import com.seldalia.play68appsdk.lib.DiskCache;
import com.seldalia.play68appsdk.lib.HttpClient;
import com.seldalia.play68appsdk.lib.PreferenceStore;
import com.seldalia.play68appsdk.lib.UserInfoCache;
import com.seldalia.play68appsdk.manager.BillingManager;
import com.seldalia.play68appsdk.manager.GoogleLogin;
import com.seldalia.play68appsdk.server.orm.AppVersionModel;
import com.seldalia.play68appsdk.utils.LocaleHelper;
import com.seldalia.play68appsdk.utils.RequestSigner;
import com.seldalia.play68appsdk.utils.Util;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the bridge calls rest on, grouped by part. */
public class RulesTest extends AppTestBase {

    /**
     * Finds a one-argument method declared on the target's own class only, so inherited methods
     * are not found. Primitive parameters must be given as int.class, not Integer.class.
     * Exceptions thrown inside arrive wrapped in InvocationTargetException.
     */
    private static Object callPrivate(Object target, String name, Class<?> type, Object arg) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(target, arg);
    }

    // ---- login and upgrade

    @Test
    public void appVersionModelTypesAndUpdateRule() throws Exception {
        // FORCE with code 45 requires an update only for versions below 45 and above 0, so 44
        // updates while 45 and 0 do not.
        AppVersionModel forced = new AppVersionModel(new JSONObject("{\"code\":45,\"name\":\"2.0\",\"type\":\"FORCE\"}"));
        assertTrue(forced.isForced());
        assertTrue(forced.isUpdateRequired(44));
        assertFalse(forced.isUpdateRequired(45));
        assertFalse(forced.isUpdateRequired(0));
        // A "pass" type needs no update even for an older version. A numeric type 2 counts as
        // forced, and a missing type still requires the update.
        assertFalse(new AppVersionModel(new JSONObject("{\"code\":45,\"type\":\"pass\"}")).isUpdateRequired(44));
        assertTrue(new AppVersionModel(new JSONObject("{\"code\":45,\"type\":2}")).isForced());
        assertTrue(new AppVersionModel(new JSONObject("{\"code\":45}")).isUpdateRequired(44));
        // A null JSON object yields a version that is not valid.
        assertFalse(new AppVersionModel((JSONObject) null).isVersionValid());

        Map<String, Object> map = new HashMap<>();
        map.put("code", "45");
        map.put("type", "force");
        AppVersionModel fromMap = new AppVersionModel(map);
        // From a map, the string "force" is not read as forced, yet the code string "45" still
        // compares, so 44 needs an update.
        assertFalse("a map's type is read as a number only", fromMap.isForced());
        assertTrue(fromMap.isUpdateRequired(44));
    }

    @Test
    public void googleStatusCodesMapToSdkCodes() throws Exception {
        GoogleLogin login = new GoogleLogin(Robolectric.buildActivity(Activity.class).get(), null, null);
        // Pairs of status code and expected result. 7 and 12501 pass through unchanged, the other
        // listed codes get 68xxx codes, and the unknown 99 falls to 68000.
        int[][] cases = {{7, 7}, {8, 68208}, {10, 68210}, {12500, 68310}, {12501, 12501}, {12502, 68312}, {99, 68000}};
        for (int[] c : cases) {
            assertEquals(c[1], callPrivate(login, "mapStatusCode", int.class, c[0]));
        }
    }

    @Test
    public void userInfoCacheExpires() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> user = new HashMap<>();
        user.put("id", "u1");
        UserInfoCache.save(context, user);
        Map<String, String> loaded = UserInfoCache.load(context);
        assertEquals("u1", loaded.get("id"));
        // Expiry lies about seven days ahead in seconds, 7 * 24 * 3600 = 604800, with five seconds
        // allowed between save and check.
        assertTrue(Long.parseLong(loaded.get("expire_time")) > Util.timestamp() + 7 * 24 * 3600 - 5);

        // Writing the stored JSON straight under user_info_cache tests load alone. An expire_time
        // one second in the past gives null, and so does a record with no expire_time.
        PreferenceStore.getPrefs(context).edit()
                .putString("user_info_cache", "{\"id\":\"u1\",\"expire_time\":" + (Util.timestamp() - 1) + "}").commit();
        assertNull(UserInfoCache.load(context));
        PreferenceStore.getPrefs(context).edit().putString("user_info_cache", "{\"id\":\"u1\"}").commit();
        assertNull(UserInfoCache.load(context));
    }

    @Test
    public void userInfoFromJsonAndMap() {
        // fromJson needs an id and answers null for unparsable text. A JSON record's missing type
        // becomes "", while a map's becomes "0".
        assertNull(UserInfo.fromJson("{\"name\":\"x\"}"));
        assertNull(UserInfo.fromJson("not json"));
        assertEquals("", UserInfo.fromJson("{\"id\":\"a\"}").getType());
        Map<String, String> map = new HashMap<>();
        assertNull(UserInfo.fromMap(map));
        map.put("id", "a");
        UserInfo fromMap = UserInfo.fromMap(map);
        assertEquals("0", fromMap.getType());
        assertEquals("", fromMap.getAvatar());
        // A null name is left out of toJson rather than written as null.
        assertFalse(new UserInfo("a", null, "", "1").toJson().has("name"));
    }

    // ---- backend helpers

    @Test
    public void diskCacheExpiryHeaderAndEviction() throws Exception {
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // The arguments after the directory are a size limit and an entry count limit, as the
        // small cache below with a count of 2 shows.
        DiskCache cache = DiskCache.getInstanceForDir(new File(cacheDir, "expiry"), 1000, 10);
        // A value with a leading timestamp-lifetime header is returned without the header while
        // fresh. Timestamps of 1000 and 0 lie far in the past, so those entries read as null.
        cache.put("old", "0000000001000-60 stale");
        assertNull(cache.get("old"));
        cache.put("fresh", System.currentTimeMillis() + "-60 value");
        assertEquals("value", cache.get("fresh"));
        // Text that does not start with a number is returned as stored, even when it has a dash
        // and a space.
        cache.put("plain", "no header");
        assertEquals("no header", cache.get("plain"));
        cache.put("name", "MightyWarrior-Team Red");
        assertEquals("MightyWarrior-Team Red", cache.get("name"));
        cache.put("epoch", "0000000000000-60 stale");
        assertNull(cache.get("epoch"));

        DiskCache small = DiskCache.getInstanceForDir(new File(cacheDir, "eviction"), 1000, 2);
        // The sleeps give each entry its own time, so with a count limit of 2 the third put has
        // one oldest entry to drop.
        Thread.sleep(100);
        small.put("a", "1");
        Thread.sleep(5);
        small.put("b", "2");
        Thread.sleep(5);
        small.put("c", "3");
        assertNull("the least recently used entry is evicted", small.get("a"));
        assertEquals("2", small.get("b"));
        assertEquals("3", small.get("c"));
    }

    @Test
    public void diskCacheTotalsFollowOverwritesRemovesAndMissingFiles() throws Exception {
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        DiskCache cache = DiskCache.getInstanceForDir(new File(cacheDir, "totals"), 10, 10);
        Thread.sleep(100);
        // Writing a twice must count its 5 units once. a and b fill the limit of 10 exactly, and
        // only after a is removed does c fit beside b.
        cache.put("a", "12345");
        cache.put("a", "12345");
        Thread.sleep(5);
        cache.put("b", "12345");
        assertEquals("an overwrite counts once", "12345", cache.get("a"));
        cache.remove("a");
        Thread.sleep(5);
        cache.put("c", "12345");
        assertEquals("a removed entry counts no more", "12345", cache.get("b"));

        DiskCache ghosts = DiskCache.getInstanceForDir(new File(cacheDir, "ghosts"), 10, 10);
        Thread.sleep(100);
        // Reading a key that was never stored comes first, so the eviction that follows must get
        // past a key with no file.
        assertNull(ghosts.get("never-stored"));
        Thread.sleep(5);
        ghosts.put("x", "123456");
        Thread.sleep(5);
        // Two 6-unit entries exceed the limit of 10, so putting y must evict x. The put runs on a
        // daemon thread joined for five seconds, so a loop that never ends fails the test instead
        // of hanging it.
        Thread put = new Thread(() -> ghosts.put("y", "123456"));
        put.setDaemon(true);
        put.start();
        put.join(5000);
        assertFalse("evicting past a missing file ends", put.isAlive());
        assertEquals("123456", ghosts.get("y"));
    }

    @Test
    public void videoAdListKeepsOtherGamesOnly() throws Exception {
        JSONObject json = new JSONObject("{\"errorCode\":0,\"data\":{\"pad_percent\":0,\"show_interval\":60,\"list\":["
                + "{\"package_name\":\"me\",\"video_url\":\"a\",\"video_pic\":\"\",\"title\":\"Me\",\"message\":\"\",\"jump_url\":\"\"},"
                + "{\"package_name\":\"\",\"video_url\":\"b\",\"video_pic\":\"\",\"title\":\"Any\",\"message\":\"\",\"jump_url\":\"\"},"
                + "{\"package_name\":\"other\",\"video_url\":\"c\",\"video_pic\":\"\",\"title\":\"Other\",\"message\":\"\",\"jump_url\":\"\"},"
                + "{\"package_name\":\"broken\"}]}}");
        // The entry for the own package "me" is dropped, an empty package name is kept, and an
        // entry missing its fields is skipped, leaving Any then Other.
        List<VideoAdInfo> list = VideoAdInfo.parseList(json, "me");
        assertEquals(2, list.size());
        assertEquals("Any", list.get(0).getTitle());
        assertEquals("Other", list.get(1).getTitle());
        // A pad_percent of 0 reads as 1.0. padPercent and showInterval are static, so each parse
        // overwrites them for the whole process.
        assertEquals(1.0, VideoAdInfo.padPercent, 0);
        assertEquals(60, VideoAdInfo.showInterval);
        // With a width argument of 0 the scaled width comes out as 200.
        assertEquals(200, list.get(0).scaledWidth(0));
        // A nonzero errorCode yields an empty list, and buildJson answers null when nothing is
        // left once the own package is dropped.
        assertTrue(VideoAdInfo.parseList(new JSONObject("{\"errorCode\":3}"), "me").isEmpty());
        assertNull(VideoAdInfo.buildJson(new JSONObject("{\"errorCode\":0,\"data\":{\"list\":[{\"package_name\":\"me\"}]}}"), "me"));
    }

    @Test
    public void requestSignerTokensTheSortedParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        // The secret is passed base64 encoded. sign adds a nonce and sets token to the MD5 of the
        // parameters sorted by key as key=value joined with &, followed by & and the plain secret.
        // For b=2 and a=1 this hashes a=1&b=2&nonce=<nonce>&s3cret.
        RequestSigner.sign(params, Util.base64Encode("s3cret"));
        String nonce = params.get("nonce");
        assertNotNull(nonce);
        assertEquals(Util.md5("a=1&b=2&nonce=" + nonce + "&s3cret"), params.get("token"));
    }

    @Test
    public void httpClientReportsInvalidUrlsAndNonJsonBodies() throws Exception {
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(3);
        // Answers for an empty or non-http URL arrive before get returns, which is why poll
        // without a timeout suffices. Each answer has ok false and an errMsg.
        HttpClient.get("", null, null, (ok, json) -> answers.add(ok + " " + json.optString("errMsg")));
        HttpClient.get("ftp://files.example/x", null, null, (ok, json) -> answers.add(ok + " " + json.optString("errMsg")));
        assertEquals("false url is empty", answers.poll());
        assertEquals("false url is invalid", answers.poll());

        // Port 0 lets the system choose a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "plain words".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpClient.get("http://localhost:" + server.getAddress().getPort() + "/", null, null,
                    (ok, json) -> answers.add(ok + " " + json.optString("errMsg")));
            // A 200 reply whose body is not JSON answers ok false with the body in errMsg, and the
            // 15-second poll waits for the network thread.
            assertEquals("false invalid json: plain words", answers.poll(15, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    // ---- billing

    @Test
    public void billingCodesMapAndPricesLoseTheirNumbers() throws Exception {
        BillingManager billing = BillingManager.getInstance();
        // Billing codes paired with bridge codes. OK and USER_CANCELED become 0 and 1,
        // NETWORK_ERROR keeps 12, and the rest listed become 68xxx codes.
        int[][] cases = {{BillingClient.BillingResponseCode.OK, 0}, {BillingClient.BillingResponseCode.USER_CANCELED, 1},
                {BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, 68609}, {BillingClient.BillingResponseCode.ITEM_NOT_OWNED, 68618},
                {BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, 68617}, {BillingClient.BillingResponseCode.NETWORK_ERROR, 12}};
        for (int[] c : cases) {
            assertEquals(c[1], callPrivate(billing, "mapResponseCode", int.class, c[0]));
        }
        // stripNumbers drops digits, separators and spaces and keeps the currency sign, whether it
        // comes before or after the amount.
        assertEquals("US$", callPrivate(billing, "stripNumbers", String.class, "US$1,234.56"));
        assertEquals("€", callPrivate(billing, "stripNumbers", String.class, "1 234,56 €"));
    }

    // ---- locale and flags

    private static Context withLocale(Locale locale) {
        // Copies the current configuration so only the locale changes. createConfigurationContext
        // then gives resources that report that locale.
        Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        configuration.setLocale(locale);
        return RuntimeEnvironment.getApplication().createConfigurationContext(configuration);
    }

    @Test
    public void languageCodes() {
        // normalizeLangCode lowercases and keeps only supported codes, so fr gives an empty
        // string.
        assertEquals("zh_hant", LocaleHelper.normalizeLangCode("ZH_HANT"));
        assertEquals("pt", LocaleHelper.normalizeLangCode("pt"));
        assertEquals("", LocaleHelper.normalizeLangCode("fr"));
        // Chinese is chosen by script first: zh-Hans-CN gives zh_hans and zh-Hant-CN gives
        // zh_hant, while zh_TW without a script gives zh_hant. French, which is unsupported, falls
        // back to en.
        assertEquals("zh_hant", Util.getLangCode(withLocale(new Locale("zh", "TW"))));
        assertEquals("zh_hans", Util.getLangCode(withLocale(Locale.forLanguageTag("zh-Hans-CN"))));
        assertEquals("zh_hant", Util.getLangCode(withLocale(Locale.forLanguageTag("zh-Hant-CN"))));
        assertEquals("pt", Util.getLangCode(withLocale(new Locale("pt", "BR"))));
        assertEquals("en", Util.getLangCode(withLocale(Locale.FRANCE)));
    }

    @Test
    public void onlyYesOrOnEnable() {
        Context context = RuntimeEnvironment.getApplication();
        // Each string resource is read as a flag. By the test's name only yes or on enable, so the
        // other two resources hold some other text.
        assertTrue(Util.isEnable(context, R.string.PP_version_tips_enable));
        assertFalse(Util.isEnable(context, R.string.pp_ad_revenue_off));
        assertFalse(Util.isEnable(context, R.string.pp_fixed_lang_code));
    }
}
