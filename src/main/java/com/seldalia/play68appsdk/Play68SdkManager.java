/*
 * Connects a game page running in a WebView to native Android services. Page script calls the
 * @JavascriptInterface methods, and most results go back through sendResult, which wraps a code
 * and a payload as JSON and evaluates a call to the page's callback function named by
 * sdkCallbackName. The constructor sets up locale, stores, the alarm receiver, install referrer,
 * ads, analytics, remote config, FCM and billing in a fixed order. Login goes from startLogin
 * through an upgrade check to proceedLogin, then to completeLogin or onLoginSuccess. Synced game
 * data is written to dataCache and queued in pendingKeys by setData, uploaded by a main-thread
 * timer through flushPendingData and flushData, and read back by getData, which fetches missing
 * keys from the server.
 */
package com.seldalia.play68appsdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.firebase.FirebaseApp;
import com.seldalia.play68appsdk.api.ApiConfig;
import com.seldalia.play68appsdk.classes.ConfirmDialog;
import com.seldalia.play68appsdk.classes.LoadingDialog;
import com.seldalia.play68appsdk.classes.WebViewDataHelper;
import com.seldalia.play68appsdk.classes.dataclass.UserInfo;
import com.seldalia.play68appsdk.interfaces.CommonCompleteListener;
import com.seldalia.play68appsdk.lib.AdapterNameMapper;
import com.seldalia.play68appsdk.lib.AppInfo;
import com.seldalia.play68appsdk.lib.CrossingVideoController;
import com.seldalia.play68appsdk.lib.DialogManager;
import com.seldalia.play68appsdk.lib.DiskCache;
import com.seldalia.play68appsdk.lib.DynamicLinkShortener;
import com.seldalia.play68appsdk.lib.GlSnapshotCapturer;
import com.seldalia.play68appsdk.lib.ParcelableMap;
import com.seldalia.play68appsdk.lib.RemoteConfigLoader;
import com.seldalia.play68appsdk.lib.UserDataStore;
import com.seldalia.play68appsdk.lib.UserInfoCache;
import com.seldalia.play68appsdk.manager.AdManager;
import com.seldalia.play68appsdk.manager.AdManager2;
import com.seldalia.play68appsdk.manager.AnalyticsManager;
import com.seldalia.play68appsdk.manager.BillingManager;
import com.seldalia.play68appsdk.manager.FacebookLogin;
import com.seldalia.play68appsdk.manager.GoogleLogin;
import com.seldalia.play68appsdk.manager.LoginActivity;
import com.seldalia.play68appsdk.manager.SupportActivity;
import com.seldalia.play68appsdk.manager.WebViewContainer;
import com.seldalia.play68appsdk.server.AppUpgradeChecker;
import com.seldalia.play68appsdk.server.CrossingVideoManager;
import com.seldalia.play68appsdk.server.FirestoreSettings;
import com.seldalia.play68appsdk.server.RedeemCodeHandler;
import com.seldalia.play68appsdk.service.AlarmReceiver;
import com.seldalia.play68appsdk.service.AlarmScheduler;
import com.seldalia.play68appsdk.service.FCMService;
import com.seldalia.play68appsdk.service.HttpRequests;
import com.seldalia.play68appsdk.utils.CurrentActivity;
import com.seldalia.play68appsdk.utils.JsonHelper;
import com.seldalia.play68appsdk.utils.LocaleHelper;
import com.seldalia.play68appsdk.utils.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Play68SdkManager extends SdkBaseManager {
    /**
     * Set by parseInstallReferrer from the referrer's utm_content and returned unchanged by
     * getEntryPointData, getShareData and getShareDataAsync; it stays empty until a referrer with
     * that parameter has been read.
     */
    public static String entryPointData = "";
    /**
     * Written by completeLogin from the user map's "type" entry and reset to "0" for device-id
     * logins; it is sent along with policy acceptance and union-user sync requests.
     */
    public static String LOGIN_TYPE = "0";
    /**
     * Region-capture sharing in shareBase64 only runs while this is non-null; shareScreenshot
     * reads its size and captures from it.
     */
    private static GLSurfaceView surfaceView = null;
    private final Activity activity;
    /**
     * Plain local key/value storage behind setItem, getItem and removeItem; nothing in it is
     * uploaded.
     */
    private final DiskCache dataStore;
    /**
     * Holds the server-synced game data plus the upload version counter under dataVerCodeKey; the
     * cover dialog and the load-fail dialog clear it completely.
     */
    private final DiskCache dataCache;
    /**
     * Keys written by setData that the server has not yet confirmed; a key leaves the set only
     * when an upload response lists it under "keys".
     */
    private final Set<String> pendingKeys;
    /**
     * Registered in the constructor and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    private final AlarmReceiver alarmReceiver = new AlarmReceiver();
    /**
     * dataCache key for the integer version counter that nextVersionCode increments before each
     * upload.
     */
    private final String dataVerCodeKey = "play68-data-ver-code";
    /**
     * Copied from AppInfo in the constructor and used as the FileProvider authority when an image
     * is shared.
     */
    private String packageName;

    /**
     * app id
     */
    private String appId = "";

    /**
     * App 秘钥
     */
    private String appSecret = "";

    /**
     * 初始化状态
     */
    private boolean dataInitialized = false;

    /**
     * 数据刷新间隔
     */
    private int cacheIntervalSeconds = 10;

    /**
     * 数据刷新定时器
     */
    private Handler handler;

    /**
     * Checked by the timer runnable before every tick; true ends the loop without cancelling the
     * posted callback. onDestroy and a code 99 upload response set it, and startCacheJob clears
     * it.
     */
    private boolean cacheJobStopped = false;

    /**
     * "no" or "yes", sent with every upload. The cover dialog's No button sets "yes"; it returns
     * to "no" after an upload response that includes a keys array.
     */
    private String coverState = "no";

    /**
     * The JavaScript callback connects script functions with WebView.
     */
    private WebViewScriptCallback javascriptCallback;

    /**
     * The JavaScript callback name value
     */
    private String sdkCallbackName;

    /**
     * When true, proceedLogin skips sign-in entirely, completeLogin skips the union-user sync, and
     * loadWebView turns on the refresh button and WebView debugging.
     */
    private Boolean debugMode = false;
    /**
     * loadWebView starts the sync timer only when this is true, and onPause flushes pending data
     * only when it is true.
     */
    private Boolean enableCacheJob = false;

    /**
     * 是否已弹出隐私政策
     */
    private boolean policyPending = false;
    /**
     * The open id last passed to unionPolicy; acceptPolicy reports acceptance for this id.
     */
    private String unionPolicyId = "";
    /**
     * When set, onLoginSuccess hands the user map to it and skips the built-in completeLogin path.
     */
    private CustomLoginHandler loginHandler;
    /**
     * Receives every event after the analytics tracker has logged it.
     */
    private CustomLogEventHandler logEventHandler;
    /**
     * Created in initRemoteConfig; remoteConfig answers -1 while it is null.
     */
    private RemoteConfigLoader configManager;
    /**
     * Created in initAnalytics; logEventInternal dereferences it without a null check, so events
     * must not be logged before initAnalytics has run.
     */
    private AnalyticsManager tracker;
    /**
     * AdMob-based ad manager for the banner, interstitial and rewarded methods without the
     * Bn/It/Rw infix; every use is null-guarded.
     */
    private AdManager2 adManager;
    /**
     * Created in loadWebView; destroyed in onDestroy and reloaded by the cover dialog.
     */
    private WebViewContainer webViewManager;
    /**
     * When non-empty and no share-link resource is configured, the three-argument shareBase64
     * shortens the store URL with this prefix before sharing.
     */
    private String shortUriPrefix;
    /**
     * Overrides the javascript_load_url resource when non-empty.
     */
    private String loadUrl; // 加载H5地址

    /**
     * Set by the first sendCallback that has a non-empty callback name; onPause, onResume and
     * onDestroy only notify the page after that has happened.
     */
    private Boolean callbackEnabled = false;

    /**
     * true, 登录失败时提供游客登录
     */
    private Boolean loginGuest = false;
    /**
     * When true, proceedLogin goes straight to completeLogin with no user map, so the device id
     * becomes the user id.
     */
    private Boolean onlyGuest = false;
    /**
     * Passed to showLoginFailDialog after a failed Google sign-in; true gives the second button
     * the text "gone" instead of "Quit".
     */
    private Boolean loginOnly = true;
    /**
     * Makes a device-id login use getOrCreateRandomDeviceId, and also skips the union-user server
     * sync in completeLogin.
     */
    private Boolean loginRandom = false;

    /**
     * 启用联合登录
     */
    private Boolean enableUnionUser = false;

    /**
     * When true, proceedLogin opens LoginActivity with request code 1018 instead of Google
     * sign-in, and the retry buttons in the failure dialogs do not restart login.
     */
    private Boolean newLogin = false;

    /**
     * Name of the page callback given to startLogin; completeLogin sends the login result to it,
     * and onLoginSuccess stops early while it is empty.
     */
    private String loginName = "";

    /**
     * 2 selects the server version check (checkUpgradeVersionServer); any other value uses
     * AppUpgradeChecker.
     */
    private int checkUpgradeVersion = 1;

    public Play68SdkManager(Activity activity, WebViewScriptCallback javascriptCallback) {
        super(activity);
        this.activity = activity;
        this.javascriptCallback = javascriptCallback;
        // Name of the global JS function that evaluateJs calls for every result sent to the page.
        this.sdkCallbackName = activity.getString(R.string.sdk_callback_name);
        WebViewDataHelper.initDataDirectory(activity);
        LocaleHelper.applyStoredLanguage(activity);
        ApiConfig.initialize(activity);
        AppInfo.initFromActivity(activity);
        // Device id comes from the base class's getOldDeviceId and must be in AppInfo before the
        // login paths use AppInfo.deviceId as a guest id.
        AppInfo.setDeviceId(getOldDeviceId());
        UserDataStore.loadUserData(activity);
        CurrentActivity.setCurrentActivity(activity);
        FirestoreSettings.init(activity);
        registerAlarmReceiver();

        // The stores are created before any JS bridge method can run, because the page is only
        // loaded later through loadWebView.
        dataStore = DiskCache.getInstance(activity);
        dataCache = DiskCache.getNamedInstance(activity, "DataCache");
        // setData adds from the bridge thread, the sync job reads on the main thread and a sync's
        // answer removes on a network thread
        pendingKeys = ConcurrentHashMap.newKeySet();

        // Read from AppInfo, so AppInfo.initFromActivity above must run first.
        packageName = AppInfo.packageName;
        // The referrer arrives asynchronously, so entryPointData may still be empty when the page
        // first asks for it.
        readInstallReferrer();
        initSdkConfig();
        initAdMobManager();
        initAdListeners();
        // Analytics must exist before initFcm, whose token callback forwards the token to tracker.
        initAnalytics();
        initRemoteConfig();
        initFcm();
        initBilling();

        // Toast only; nothing depends on it.
        showVersionTips();
    }

    /**
     * Pulls all server data for this app once after initData. Values go into dataCache only for
     * keys that have no local value yet, so unsynced local edits win over server copies. A
     * transport failure shows the load-fail dialog on the UI thread.
     */
    private void loadServerData() {
        HttpRequests.getData(appId, appSecret, "all", (success, info) -> {
            if (success) {
                int code = 0;
                String dataInfo = null;
                try {
                    JSONObject json = new JSONObject(info);
                    code = json.getInt("code");
                    dataInfo = json.getString("data");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A non-zero server code leaves the cache untouched and shows nothing to the user.
                if (code != 0) return;

                JSONObject data = null;
                try {
                    JSONTokener jsonTokener = new JSONTokener(dataInfo);
                    Object object = jsonTokener.nextValue();
                    // The "data" field is a JSON string that is parsed a second time; only an
                    // object is merged, and arrays or plain values are ignored.
                    if (object instanceof JSONObject) {
                        data = (JSONObject) object;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (data != null) {
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String val = null;
                        try {
                            val = data.getString(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Example: the cache holds coins="5" and the server sends coins "3"
                            // and level "2"; only level is stored, and coins stays "5".
                            if (null != val && null == dataCache.get(key)) {
                                dataCache.put(key, val);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                activity.runOnUiThread(this::showLoadFailDialog);
            }
        });
    }

    private void showLoadFailDialog() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setDialogTitle("Load Data Fail");
        dialog.setMessage("load data fail, please check your network.");
        dialog.setYesButton("Quit", () -> {
            // Clearing the cache before quitting means the next launch fills it from the server
            // again through loadServerData.
            dataCache.clear();
            quit();
            dialog.dismiss();
        });
        dialog.setNoButton("gone", dialog::dismiss);
        if (Util.isLive(activity)) {
            dialog.show();
        }
    }

    /**
     * 启动数据同步定时任务
     */
    private void startCacheJob() {
        // Each call creates a new main-looper Handler and runnable. The first flush comes after
        // one second, and each tick then reschedules itself using the current
        // cacheIntervalSeconds.
        cacheJobStopped = false;
        handler = new Handler(Looper.getMainLooper());
        Runnable cacheRunnable = new Runnable() {
            @Override
            public void run() {
                if (!cacheJobStopped) {
                    flushPendingData();
                    // The interval is read at every reschedule, so flushPendingData's changes
                    // apply to the next tick: three idle ticks after a flush wait 11, 12 and 13
                    // seconds.
                    handler.postDelayed(this, cacheIntervalSeconds * 1000L);
                }
            }
        };
        handler.postDelayed(cacheRunnable, 1000L);
    }

    /**
     * 检查更新
     */
    private void checkLoginUpdate() {
        // AppUpgradeChecker calls its first listener when an upgrade is needed, which copies the
        // app name, opens the store listing and does not continue login. Its second listener
        // continues with proceedLogin. Both log any non-zero error code.
        logEventType("login_check_update");
        AppUpgradeChecker.checkUpgrade(activity, (errorCode, message) -> {
            activity.runOnUiThread(() -> {
                clipboardText(AppInfo.appName);
                openMarket(AppInfo.packageName);
            });
            logErrorCode(errorCode);
        }, ((errorCode, message) -> activity.runOnUiThread(() -> {
            proceedLogin();
            logErrorCode(errorCode);
        })));
    }

    /**
     * Compares the numeric installed versionCode with the server's "version". A forced update
     * shows the blocking dialog and stops login; an optional update shows the dialog and still
     * continues login. Example: installed 40, server version "42" with update "0" gives an
     * optional dialog and then proceedLogin; with update "1" it gives the forced dialog only.
     */
    private void checkUpgradeVersionServer() {
        HttpRequests.checkUpdate(getCountryCode(), (success, info) -> {
            if (success) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Integer.parseInt throws NumberFormatException if AppInfo.versionCode is not
                // numeric.
                int currentVersion = Integer.parseInt(AppInfo.versionCode);
                int nextVersion = 0;
                int forceUpdate = 0;

                if (null != jsonObject) {
                    try {
                        String version = jsonObject.getString("version");
                        String update = jsonObject.getString("update");
                        nextVersion = Integer.parseInt(version);
                        forceUpdate = Integer.parseInt(update);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Missing or unparseable server fields leave nextVersion at 0, which skips both
                // dialogs and goes straight to login.
                if (nextVersion > 0 && currentVersion < nextVersion) {
                    if (forceUpdate > 0) {
                        activity.runOnUiThread(() -> showUpdateDialog(true));
                        return;
                    }
                    activity.runOnUiThread(() -> showUpdateDialog(false));
                }
                logEventType("login_check_update");
                activity.runOnUiThread(this::proceedLogin);
            } else {
                // On transport failure only an error dialog appears, and login does not continue.
                DialogManager.getInstance().showErrorDialog(activity, info);
            }
        });
    }

    /**
     * Tries, in order: the guest/debug shortcut, a cached user map, the custom LoginActivity, and
     * Google sign-in from the base class. Each step returns as soon as it applies.
     */
    private void proceedLogin() {
        if (onlyGuest || debugMode) {
            completeLogin(null, 0);
            return;
        }

        Map<String, String> userInfo = UserInfoCache.load(activity);
        if (userInfo != null) {
            UserInfo cachedInfo = UserInfo.fromMap(userInfo);
            if (cachedInfo != null) {
                UserDataStore.saveOriginUserData(activity, cachedInfo);
                logEventType("login_from_cache");
                // The cached path calls completeLogin directly, not onLoginSuccess, so a custom
                // login handler is not consulted here.
                completeLogin(userInfo, 0);
                return;
            }
        }

        if (newLogin) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("name", loginName);
            // 1018 is matched in onActivityResult, which reads the returned user map.
            activity.startActivityForResult(intent, 1018);
            return;
        }
        super.startGoogleLogin();
    }

    private void showVersionTips() {
        // The version toast is shown only when the PP_version_tips_enable resource enables it.
        if (!Util.isEnable(activity, R.string.PP_version_tips_enable)) {
            return;
        }
        String tips = activity.getString(R.string.pp_current_version);
        String tipsToast = String.format("%s: %s (%s)", tips, AppInfo.versionName, AppInfo.versionCode);
        Util.toast(activity, tipsToast);
    }

    /**
     * Turns the locale's underscore form into a hyphenated tag, e.g. "en_US" becomes "en-US".
     */
    public static String fullLocale(Context context) {
        String locale = Util.getLocale(context).toString();
        if (!TextUtils.isEmpty(locale)) {
            locale = locale.replace("_", "-");
        }
        return locale;
    }

    public static String countryCode(Context context) {
        // Returns an empty string when the locale has no country.
        return Util.getLocale(context).getCountry().toLowerCase();
    }

    /**
     * Shown after a failed Google sign-in when loginGuest is true. "Guest" continues with a
     * default UserInfo map through onLoginSuccess, so the cache and custom handler paths still
     * apply.
     */
    private void showRetryLoginDialog() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setDialogTitle(activity.getString(R.string.user_login_title));
        dialog.setMessage(activity.getString(R.string.user_login_fail));
        dialog.setYesButton("Retry Login", () -> {
            if (!newLogin) {
                startLogin(loginName);
            }
            dialog.dismiss();
        });
        dialog.setNoButton("Guest", () -> {
            onLoginSuccess(UserInfo.createDefault().toMap());
            dialog.dismiss();
        });
        if (Util.isLive(activity)) {
            dialog.show();
        }
    }

    private void initAdListeners() {
        // Events from the AdManager singleton are forwarded to analytics as type 1 (SDK-generated)
        // events.
        AdManager.getInstance().init(activity, (event, params) -> logEventInternal(event, null, params, 1));
    }

    private void registerAlarmReceiver() {
        // The receiver listens for both the repeating and the one-shot timer broadcasts used by
        // the notification scheduling methods.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seldalia.play68appsdk.TIMER_ACTION_REPEATING");
        filter.addAction("com.seldalia.play68appsdk.TIMER_ACTION");
        activity.registerReceiver(alarmReceiver, filter);
    }

    public static String languageCode(Context context) {
        return Util.getLocale(context).getLanguage().toLowerCase();
    }

    private void sendCallback(String callback, String data) {
        // A null or empty callback name drops the result silently.
        if (null == callback || callback.equals("")) return;
        if (!callbackEnabled) {
            callbackEnabled = true;
        }
        // Escape so the values stay inside the single-quoted JS string literals
        String escaped = data == null ? null : escapeJsString(data);
        // The script passes two single-quoted string arguments, the callback name and the JSON
        // text. Example: callback "buy" with result {"code":0} becomes a call to the
        // sdkCallbackName function with 'buy' and '{"code":0}'.
        evaluateJs(sdkCallbackName, "'" + escapeJsString(callback) + "', '" + escaped + "'");
    }

    /**
     * Backslashes are escaped first so the backslashes added by later replacements are not
     * doubled. Example: it's becomes it\'s. U+2028 and U+2029 are escaped because JavaScript
     * treats them as line terminators inside string literals.
     */
    private static String escapeJsString(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    private void initFcm() {
        Util.log("FCM init.");
        FirebaseApp.initializeApp(activity);

        // The token arrives asynchronously and is passed to analytics; the null check covers a
        // tracker that does not exist yet.
        FCMService.fetchToken(fcmToken -> {
            if (tracker != null) {
                tracker.setFcmToken(fcmToken);
            }
        });

        // Subscribes to a topic chosen by the device country, so getCountryCode's "jp" mapping
        // also affects topic choice.
        FCMService.subscribeCountryTopic(getCountryCode());
    }

    // Read Google Play install referrer (play.google.com/store/apps/details?id=..&referrer=...)
    private void readInstallReferrer() {
        try {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
            // Connection setup is asynchronous; the connection is ended after the first setup
            // result, whatever the response code.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Any other response code leaves entryPointData unchanged.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            String referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();
                            parseInstallReferrer(referrerUrl);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBilling() {
        BillingManager.getInstance().initialize(activity);
    }

    public static void parseInstallReferrer(String referrerUrl) {
        if (TextUtils.isEmpty(referrerUrl)) return;
        // The referrer value is URL-encoded query text, so it is decoded and attached to a store
        // URL so that Uri can parse its parameters. Example: utm_source%3Dx%26utm_content%3Dabc
        // decodes to utm_source=x&utm_content=abc, which gives entryPointData "abc".
        referrerUrl = "https://play.google.com/store/apps/details?" + Uri.decode(referrerUrl);
        Uri referrerUri = Uri.parse(referrerUrl);
        String referrerParam = referrerUri.getQueryParameter("utm_content");
        if (!TextUtils.isEmpty(referrerParam)) {
            entryPointData = referrerParam;
        }
    }

    private void initRemoteConfig() {
        configManager = new RemoteConfigLoader(activity);
        // Prefetches with no listener; remoteConfig fetches again later and reads the results.
        configManager.fetchConfig(null);
    }

    @JavascriptInterface
    public void addNotification(String callback, String message, String icon, String duration, String tag) {
        // Any missing argument returns -1 without scheduling anything.
        if (null == message || null == icon || null == duration || null == tag) {
            if (null != callback) {
                sendResult(callback, -1, null);
            }
            return;
        }
        // duration is a whole number of seconds; Long.parseLong throws NumberFormatException for
        // non-numeric text.
        long second = Long.parseLong(duration);
        // The scheduled notification targets this activity's local class name and uses the app
        // name as its title.
        AlarmScheduler.scheduleTimer(activity, second, tag, AppInfo.appName, message, activity.getLocalClassName(),
                (errorCode, responseMessage) -> sendResult(callback, errorCode, null));
    }

    public void checkVersionUIAsync(CommonCompleteListener listener) {
        logEventType("check_version_ui_start");
        // The listener is called only on the pass path; when an upgrade is needed, the store opens
        // and the listener is never called.
        AppUpgradeChecker.checkUpgrade(activity, (errorCode, responseMessage) -> {
            logEventType("check_version_ui_update");
            activity.runOnUiThread(() -> {
                openMarket(AppInfo.packageName);
                clipboardText(AppInfo.appName);
            });
        }, ((errorCode, responseMessage) -> activity.runOnUiThread(() -> {
            logEventType("check_version_ui_pass");
            listener.onComplete(errorCode, responseMessage);
        })));
    }

    // Clear notifications
    @JavascriptInterface
    public void clearNotification(String callback) {
        AlarmScheduler.cancelAllTimers(activity, (errorCode, responseMessage) -> sendResult(callback, errorCode, null));
    }

    // Copy text to clipboard
    @JavascriptInterface
    public void clipboardText(String text) {
        clipboardText(activity, text);
    }

    // Close bottom banner ad
    @JavascriptInterface
    public void closeBannerAsync() {
        // WebView runs JavascriptInterface methods on a background thread, so ad view work is
        // posted to the UI thread.
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.destroyBanner();
            }
        });
    }

    // Close banner ad by adType
    @JavascriptInterface
    public void closeBannerAsyncV3(String adType) {
        Util.log("closeBannerAsyncV3 " + adType);
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.destroyNamedBanner(adType);
            }
        });
    }

    // Close native banner ad
    @JavascriptInterface
    public void closeBnAdAsync(String callback) {
        // Reports 0 on success and the error's code otherwise; the message is read from adError in
        // both cases.
        activity.runOnUiThread(() -> AdManager.getInstance().closeBanner((success, adError) ->
                sendResult(callback, success ? 0 : adError.getCode(), adError.getMessage())));
    }

    // Consume previous IAP purchase
    @JavascriptInterface
    public void consumePurchaseAsync(String productId, String callback) {
        Util.log("consumePurchaseAsync " + productId + " callback:" + callback);
        BillingManager.getInstance().consumePurchase(productId, (code, json) -> sendResult(callback, code, json));
    }

    // Create desktop shortcut
    @JavascriptInterface
    public void createShortcutAsync() {
        String appPackageName = activity.getPackageName();
        String shortcutActivity = activity.getLocalClassName();
        // The leading dot makes the class name relative to the app package.
        ComponentName comp = new ComponentName(appPackageName, "." + shortcutActivity);
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        String appLabel;
        Bitmap appIconBitmap;
        try {
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            // The label is used as the shortcut name and, on O and later, as the shortcut id.
            appLabel = activity.getResources().getString(applicationInfo.labelRes);
            appIconBitmap = ((BitmapDrawable) packageManager.getApplicationIcon(applicationInfo)).getBitmap();
        } catch (PackageManager.NameNotFoundException e) {
            // Results of this method go to a callback literally named "createShortcutAsync",
            // because the method takes no callback argument.
            sendResult("createShortcutAsync", 1, null);
            e.printStackTrace();
            return;
        }

        // Below Android O the legacy launcher broadcast is used; from O the pinned-shortcut API is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent installShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appLabel);
            installShortcutIntent.putExtra("duplicate", false);
            installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, appIconBitmap);
            installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            activity.sendBroadcast(installShortcutIntent);
        } else {
            ShortcutManager shortcutManager = (ShortcutManager) activity.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager == null) {
                sendResult("createShortcutAsync", 1, null);
                return;
            }
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, appLabel)
                    .setShortLabel(appLabel)
                    .setIcon(Icon.createWithBitmap(appIconBitmap))
                    .setIntent(shortcutIntent)
                    .setLongLabel(appLabel)
                    .build();

            PendingIntent pinnedShortcutCallbackIntent = PendingIntent.getActivity(
                    activity, 0, shortcutIntent, Util.getPendingIntentFlag());
            shortcutManager.requestPinShortcut(shortcutInfo, pinnedShortcutCallbackIntent.getIntentSender());
        }
        // Success is reported as soon as the request is made, before the user accepts the pin
        // prompt.
        sendResult("createShortcutAsync", 0, null);
    }

    // Cross Video Ad
    @JavascriptInterface
    public void crossingVideo() {
        // Registers a controller with the crossing-video manager. A clicked item opens its URL if
        // it has one, with the package marker swapped for this app's package, and otherwise opens
        // the store page for its package. Clicks are logged each time; the popup "show" event is
        // logged only when the shown count is 1.
        CrossingVideoManager.getInstance().setCrossingVideo(new CrossingVideoController(activity) {
            @Override
            public void openItem(String pkg, String url) {
                if (!TextUtils.isEmpty(url)) {
                    String pkgMark = Play68SdkManager.this.activity.getString(R.string.crossing_package_name_mark);
                    if (url.contains(pkgMark)) {
                        url = url.replace(pkgMark, AppInfo.packageName);
                    }
                    openUrl(url);
                } else if (!TextUtils.isEmpty(pkg)) {
                    openMarket(pkg);
                }
                logPopupEvent("xpromo", "click");
            }

            @Override
            public void reportShownCount(int showCount) {
                if (showCount == 1) {
                    logPopupEvent("xpromo", "show");
                }
            }
        });
    }

    @JavascriptInterface
    public void crossingVideoAsync(String callback) {
        CrossingVideoManager.getInstance().fetchCrossingData((code, result) -> sendResult(callback, code, result));
    }

    /**
     * A page event whose name equals the crossing_handler_event resource triggers crossingVideo
     * after normal logging.
     */
    public void eventNameHandler(String eventName) {
        if (TextUtils.isEmpty(eventName)) return;

        String customKey = activity.getString(R.string.crossing_handler_event);
        if (eventName.equals(customKey)) {
            crossingVideo();
        }
    }

    @JavascriptInterface
    public void feedback() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setDialogTitle(activity.getString(R.string.give_marking_feed_title));

        String supportEmail = activity.getString(R.string.give_marking_feed_email);
        String supportDescribe = activity.getString(R.string.give_marking_feed_msg);
        // The message resource may contain a #MAIL# placeholder, which is replaced with the
        // support address.
        if (supportDescribe.contains("#MAIL#")) {
            supportDescribe = supportDescribe.replace("#MAIL#", supportEmail);
        }
        dialog.setMessage(supportDescribe);

        String okText = activity.getString(R.string.give_marking_feed_ok);
        // Without a usable address (empty or no '@'), the OK button gets the text "gone".
        if (TextUtils.isEmpty(supportEmail) || !supportEmail.contains("@")) {
            okText = "gone";
        }

        dialog.setYesButton(okText, () -> {
            supportPageNew();
            dialog.dismiss();
        });
        // The second button copies the address to the clipboard when one is configured.
        dialog.setNoButton(activity.getString(R.string.give_marking_feed_no), () -> {
            if (!TextUtils.isEmpty(supportEmail)) {
                clipboardText(supportEmail);
            }
            dialog.dismiss();
        });

        if (Util.isLive(activity)) {
            dialog.show();
        }
    }

    // DimissProgressBar
    @JavascriptInterface
    public void finishProgressBar() {
        LoadingDialog.hideLoading(activity);
    }

    // Load bottom banner ad (AdMob)
    @JavascriptInterface
    public void getBannerAsync(String callback) {
        Util.log("getBannerAsync " + callback);
        // The request is logged before loading; the load itself reports to callback through
        // adManager.
        logAdStatus("get_banner", "none", 0);
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.loadBanner(callback);
            }
        });
    }

    // Main banner loading interface
    @JavascriptInterface
    public void getBannerAsyncV3(String callback, String adType) {
        Util.log("getBannerAsyncV3 " + callback + " adId: " + adType);
        logAdStatus("get_banner", "none", 0);
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.loadBannerByName(callback, adType);
            }
        });
    }

    // Get native banner ad count
    @JavascriptInterface
    public int getBnAd() {
        // Synchronous count read straight from the AdManager singleton.
        return AdManager.getInstance().getBannerCount();
    }

    // Load native banner ad
    @JavascriptInterface
    public void getBnAdAsync(String callback) {
        // The listener receives the number of native ads and sends it as data with code 0.
        AdManager.getInstance().addBannerListener(nativeAdNumber -> sendResult(callback, 0, nativeAdNumber));
    }

    // Get IAP product details
    @JavascriptInterface
    public void getCatalogAsync(String productIds, String callback) {
        // Ids are comma-separated with no trimming: "gem_10,gem_50" gives two ids, but "a, b"
        // gives "a" and " b".
        ArrayList<String> productList = new ArrayList<>(Arrays.asList(productIds.split(",")));
        BillingManager.getInstance().queryProductDetails(productList, BillingClient.ProductType.INAPP,
                (code, result) -> sendResult(callback, code, result));
    }

    // Get IAP Subs product details
    @JavascriptInterface
    public void getCatalogSubsAsync(String productIds, String callback) {
        ArrayList<String> productList = new ArrayList<>(Arrays.asList(productIds.split(",")));
        BillingManager.getInstance().queryProductDetails(productList, BillingClient.ProductType.SUBS,
                (code, result) -> sendResult(callback, code, result));
    }

    @JavascriptInterface
    public void getConnectedPlayers(String callback) {
        // Signs in with Facebook first, then fetches friends. The result is {"fb_id": id, "list":
        // friends}; a missing profile or id returns -1.
        FacebookLogin.getInstance(activity).login((errorCode, profile) -> {
            if (null != profile && !TextUtils.isEmpty(profile.getId())) {
                final String userId = profile.getId();
                FacebookLogin.getInstance(activity).fetchFriends(friendsList -> {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("fb_id", userId);
                        result.put("list", friendsList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendResult(callback, 0, result);
                });
            } else {
                sendResult(callback, -1, null);
            }
        });
    }

    @JavascriptInterface
    public String getCountryCode() {
        String localeCode = countryCode(activity);
        // Any country code containing "jp" is reported as "jp"; others are returned as the
        // lowercase locale country.
        if (localeCode.contains("jp")) return "jp";
        return localeCode;
    }

    /**
     * 带同步的数据读取
     *
     * @param callback JS回调方法 {code: xx, data:[]}
     * @param keys     键名集合 [k1, k2, ...]
     */
    @JavascriptInterface
    public void getData(String callback, String keys) {
        // -3 means initData has not received a non-empty id and secret.
        if (!dataInitialized) {
            sendResult(callback, -3, null);
            return;
        }

        JSONArray keyArray = null;
        try {
            keyArray = new JSONArray(keys);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // key转换失败
        if (null == keyArray) {
            sendResult(callback, -4, null);
            return;
        }

        JSONObject dataResult = new JSONObject();
        JSONArray missingKeys = new JSONArray();

        for (int i = 0; i < keyArray.length(); i++) {
            String key = null;
            try {
                key = keyArray.getString(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Entries that getString cannot read are skipped rather than reported as missing.
            if (null == key) continue;

            String value = dataCache.get(key);
            if (null != value) {
                try {
                    dataResult.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                missingKeys.put(key);
            }
        }

        // Example: keys ["a","b"] with only "a" cached leads to syncData with ["b"] and a result
        // already holding "a"; if both are cached, the answer is immediate.
        if (missingKeys.length() == 0) {
            sendResult(callback, 0, dataResult.toString());
        } else {
            syncData(callback, missingKeys, dataResult);
        }
    }

    @JavascriptInterface
    public String getDeviceId() {
        return AppInfo.deviceId;
    }

    // Get entry point
    @JavascriptInterface
    public String getEntryPointData() {
        return entryPointData;
    }

    @JavascriptInterface
    public String getFullLocale() {
        return fullLocale(activity);
    }

    // Load fullscreen interstitial (AdMob)
    @JavascriptInterface
    public void getInterstitialAdAsync(String callback) {
        Util.log("getInterstitialAdAsync " + callback);
        logAdStatus("get_inter", "none", 0);
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.loadInterstitial(callback);
            }
        });
    }

    // Main interstitial ad loading interface
    @JavascriptInterface
    public void getInterstitialAdAsyncV3(String callback, String adType) {
        Util.log("getInterstitialAdAsyncV3 " + callback + " adId: " + adType);
        logAdStatus("get_inter", "none", 0);
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.loadNamedInterstitial(callback, adType);
            }
        });
    }

    // Get interstitial ad count
    @JavascriptInterface
    public int getItAd() {
        return AdManager.getInstance().getInterstitialCount();
    }

    // Load native interstitial ad
    @JavascriptInterface
    public void getItAdAsync(String callback) {
        AdManager.getInstance().addInterstitialListener(nativeAdNumber -> sendResult(callback, 0, nativeAdNumber));
    }

    /**
     * 标准存储读取
     *
     * @param key 数据K
     * @return 结果
     */
    @JavascriptInterface
    public String getItem(String key) {
        // Reads the plain local store only; synced data lives in dataCache and is read through
        // getData.
        return dataStore.get(key);
    }

    @JavascriptInterface
    public String getLanguageCode() {
        // Same result as the static languageCode.
        return Util.getLocale(activity).getLanguage().toLowerCase();
    }

    @JavascriptInterface
    public String getLocale() {
        return Util.getLangCode(activity);
    }

    // Get IAP consumable purchases
    @JavascriptInterface
    public void getPurchasesAsync(String callback) {
        // The purchase query methods pass BillingManager's code and result straight to the page
        // callback.
        BillingManager.getInstance().queryPurchases(BillingClient.ProductType.INAPP,
                (code, result) -> sendResult(callback, code, result));
    }

    // Get IAP purchase history (inapp)
    @JavascriptInterface
    public void getPurchasesHistoryAsync(String callback) {
        BillingManager.getInstance().queryPurchaseHistory(BillingClient.ProductType.INAPP,
                (code, result) -> sendResult(callback, code, result));
    }

    // Get IAP purchase history (subs)
    @JavascriptInterface
    public void getPurchasesHistorySubsAsync(String callback) {
        BillingManager.getInstance().queryPurchaseHistory(BillingClient.ProductType.SUBS,
                (code, result) -> sendResult(callback, code, result));
    }

    // Get IAP subscription records Subs
    @JavascriptInterface
    public void getPurchasesSubsAsync(String callback) {
        BillingManager.getInstance().queryPurchases(BillingClient.ProductType.SUBS,
                (code, result) -> sendResult(callback, code, result));
    }

    // Load rewarded video (AdMob)
    @JavascriptInterface
    public void getRewardedVideoAsync(String callback) {
        Util.log("getRewardedVideoAsync " + callback);
        logAdStatus("get_reward", "none", 0);
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.loadRewarded(callback);
            }
        });
    }

    // Main rewards video loading interface
    @JavascriptInterface
    public void getRewardedVideoAsyncV3(String callback, String adType) {
        Util.log("getRewardedVideoAsyncV3 " + callback + " adId: " + adType);
        logAdStatus("get_reward", "none", 0);
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.loadNamedRewarded(callback, adType);
            }
        });
    }

    // Get rewarded ad count
    @JavascriptInterface
    public int getRwAd() {
        return AdManager.getInstance().getRewardedCount();
    }

    // Load native rewarded ad
    @JavascriptInterface
    public void getRwAdAsync(String callback) {
        AdManager.getInstance().addRewardedListener(nativeAdNumber -> sendResult(callback, 0, nativeAdNumber));
    }

    // Get share entry point
    @JavascriptInterface
    public String getShareData() {
        return entryPointData;
    }

    @JavascriptInterface
    public void getShareDataAsync(String callback) {
        sendResult(callback, 0, entryPointData);
    }

    @JavascriptInterface
    public String getUserInfo() {
        // Returns the union user data if present, otherwise a default UserInfo, so the page always
        // gets a JSON object.
        UserInfo userInfo = UserDataStore.getOpenUserData();
        if (userInfo == null) {
            userInfo = UserInfo.createDefault();
        }
        return userInfo.toJson().toString();
    }

    /**
     * 获取用户签名值
     * @return GP:Xyz...
     */
    @JavascriptInterface
    public String getUserSign() {
        // googleLogin comes from the base class. An empty ID token gives "", otherwise the token
        // prefixed with "GP:".
        String token = googleLogin.getIdToken();
        if (token.equals("")) return "";
        return "GP:" + token;
    }

    @JavascriptInterface
    public void giveMarking() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setDialogTitle(activity.getString(R.string.give_marking_title));
        dialog.setMessage(activity.getString(R.string.give_marking_msg));
        // The first button carries the give_marking_no text and opens feedback; the second carries
        // give_marking_yes and opens the store listing.
        dialog.setYesButton(activity.getString(R.string.give_marking_no), () -> {
            feedback();
            dialog.dismiss();
        });
        dialog.setNoButton(activity.getString(R.string.give_marking_yes), () -> {
            openMarket(AppInfo.packageName);
            dialog.dismiss();
        });

        if (Util.isLive(activity)) {
            dialog.show();
        }
    }

    // Hide banner ad by adType
    @JavascriptInterface
    public void hideBannerAsyncV3(String adType) {
        Util.log("hideBannerAsyncV3 " + adType);
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.hideBanner(adType);
            }
        });
    }

    // Hide native-banner ad
    @JavascriptInterface
    public void hideBnAdAsync(String callback) {
        activity.runOnUiThread(() -> AdManager.getInstance().hideBanner((success, adError) ->
                sendResult(callback, success ? 0 : adError.getCode(), adError.getMessage())));
    }

    /**
     * 初始化Admob广告SDK
     */
    public void initAdMobManager() {
        // The test device id from resources is handed to the manager, which is built once per
        // instance.
        final String testDevice = activity.getString(R.string.gms_ads_test_device_id);

        // Turns ad lifecycle callbacks into page callbacks named adType + ":" + status through
        // logAdEvent, and into ad analytics through logAdStatus.
        adManager = new AdManager2(activity, testDevice) {
            @Override
            public void onAdFailed(String adType, int errorCode) {
                // An error code of 0 becomes -10, so the page never sees a failure reported as
                // code 0.
                if (errorCode == 0) errorCode = -10;
                logAdEvent(adType, AdManager2.statusError, errorCode);
                logAdStatus("code", "none", errorCode);
            }

            @Override
            public void onAdClosed(String adType) {
                logAdEvent(adType, AdManager2.statusClosed, 0);
            }

            @Override
            public void onAdHidden(String adType) {
                logAdEvent(adType, AdManager2.statusHidden, 0);
            }

            @Override
            public void onAdLoaded(String adType) {
                logAdEvent(adType, AdManager2.statusLoaded, 0);
                logAdStatus("code", "none", 0);
            }

            @Override
            public void onTrackEvent(String eventName) {
                // The tracking event is logged one second later on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> logEventInternal(eventName, null, null, 1), 1000);
            }

            @Override
            public void onAdOpened(String adType) {
                logAdEvent(adType, AdManager2.statusOpened, 0);
                // A null mediation class makes reportMediation ask adManager for the adapter name
                // of that ad type.
                reportMediation(adType, null);
            }

            @Override
            public void onAdOpenedWithMediation(String adName, String adType, String mediationClass) {
                // The open callback uses the ad's name, while mediation reporting uses its type.
                logAdEvent(adName, AdManager2.statusOpened, 0);
                reportMediation(adType, mediationClass);
            }
        };
    }

    // Init native banner ad
    @JavascriptInterface
    public void initBnAd(String adUnitId) {
        AdManager.getInstance().initBanner(activity, adUnitId);
    }

    /**
     * 初始化数据，绑定数据
     *
     * @param id     app id
     * @param secret app secret
     */
    @JavascriptInterface
    public void initData(String id, String secret) {
        // dataInitialized becomes true only when both values are non-empty, and nothing here sets
        // it back to false; loadServerData runs either way.
        appId = id;
        appSecret = secret;
        if (null != appId && appId.length() > 0 && null != appSecret && appSecret.length() > 0) {
            dataInitialized = true;
        }
        loadServerData();
    }

    // Init native interstitial ad
    @JavascriptInterface
    public void initItAd(String adUnitId) {
        AdManager.getInstance().initInterstitial(activity, adUnitId);
    }

    // Init native rewarded ad
    @JavascriptInterface
    public void initRwAd(String adUnitId) {
        AdManager.getInstance().initRewarded(activity, adUnitId);
    }

    @JavascriptInterface
    public String isSupportAd() {
        // "yes" once AdMob initialisation has set the Util flag, otherwise an empty string.
        if (Util.IS_AD_MOB_INIT) {
            return "yes";
        }
        return "";
    }

    @JavascriptInterface
    public void joinQQGroup(String callback) {
        Intent intent = new Intent();
        final String key = activity.getString(R.string.qq_key);
        // The key from the qq_key resource is appended to the fixed URL.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        // If no app handles the intent, startActivity throws and the home page is opened instead;
        // that path reports code 0 to the same callback.
        try {
            activity.startActivity(intent);
            sendResult(callback, 0, null);
        } catch (Exception e) {
            openHomePage(callback);
        }
    }

    /**
     * Opens the ad test suite after delaySeconds seconds on the main thread.
     */
    public void loadAdTestSuite(String testDeviceId, int delaySeconds) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            Util.log("Test Suite will be load at: " + delaySeconds + "s later");
            AdManager.openTestSuite(activity, testDeviceId);
        }, delaySeconds * 1000L);
    }

    public void loadWebView(WebViewScriptCallback javascriptCallback) {
        this.javascriptCallback = javascriptCallback;
        // The setLoadUrl value wins; otherwise the URL comes from resources.
        final String loadUrl = TextUtils.isEmpty(this.loadUrl)
                ? activity.getString(R.string.javascript_load_url) : this.loadUrl;
        webViewManager = new WebViewContainer(activity);
        if (this.debugMode) {
            webViewManager.setShowRefreshButton(true);
            webViewManager.setDebugEnabled(true);
        }
        // This object is exposed to page script under the javascript_interface_name resource name,
        // which is why the @JavascriptInterface methods are callable.
        webViewManager.loadWebView(this, activity.getString(R.string.javascript_interface_name), loadUrl);

        // The sync timer starts only when enabled, and only after the WebView has been created.
        if (this.enableCacheJob) {
            startCacheJob();
        }
    }

    @JavascriptInterface
    public void logEvent(String eventName) {
        logEvent(eventName, null, null);
    }

    @JavascriptInterface
    public void logEvent(String eventName, String value, String extraParams) {
        Util.log("logEvent " + eventName + " value: " + value + " param: " + extraParams);
        // Page events are logged as type 2, while events this class generates itself use type 1.
        logEventInternal(eventName, value, extraParams, 2);
        eventNameHandler(eventName);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the Google sign-in request. A null user means failure, which shows the retry
        // dialog when loginGuest is true, otherwise the failure dialog.
        if (null != googleLogin && requestCode == 100) {
            UserInfo userInfo = googleLogin.handleSignInResult(requestCode, resultCode, data);
            if (null != userInfo) {
                UserDataStore.saveOriginUserData(activity, userInfo);
                onLoginSuccess(userInfo.toMap());
            } else {
                if (loginGuest) {
                    showRetryLoginDialog();
                } else {
                    showLoginFailDialog(loginOnly);
                }
            }
            finishProgressBar();
        } else if (1018 == requestCode) {
            Bundle bundle = data != null ? data.getExtras() : null;
            ParcelableMap map = bundle != null ? bundle.getParcelable("userInfo") : null;
            Map<String, String> userInfo = map != null ? map.map : null;
            if (userInfo != null) {
                onLoginSuccess(userInfo);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> startLogin(loginName), 800);
            }
        } else {
            // Every other request code is handed to the Facebook login helper.
            FacebookLogin.getInstance(activity).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
    }

    // OnDestroy
    public void onDestroy() {
        // The page gets "onPause", not a destroy event, and it is sent before the WebView is torn
        // down so the script can still run.
        if (callbackEnabled) sendCallback("onPause", "");
        // Stops the timer at its next tick; pending keys are not uploaded here, only in onPause.
        cacheJobStopped = true;
        activity.unregisterReceiver(alarmReceiver);
        if (webViewManager != null) {
            webViewManager.destroyWebView();
        }
        if (adManager != null) {
            adManager.destroyBanner();
        }
        AdManager.release();
        DialogManager.getInstance().dismissAll();
        BillingManager.getInstance().destroy();
    }

    public void onPause() {
        if (adManager != null) adManager.pauseIronSource();
        AdManager.getInstance().pause();
        DialogManager.getInstance().hideAll();
        // Pending keys are uploaded immediately instead of waiting for the next timer tick.
        if (enableCacheJob) {
            flushPendingData();
        }
        CrossingVideoManager.getInstance().pause();
        if (callbackEnabled) {
            sendCallback("onPause", "");
        }
    }

    // 通知游戏，SDK初始化完成
    @JavascriptInterface
    public void onReady(String callback) {
        Util.log("onReady " + callback);
        // The page is told SDK readiness once billing has finished initialising, with billing's
        // result code.
        BillingManager.getInstance().runWhenInitialized((code, billingResult) -> sendResult(callback, code, null));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onResume() {
        if (adManager != null) adManager.resumeIronSource();
        AdManager.getInstance().resume();
        DialogManager.getInstance().showAll();
        CrossingVideoManager.getInstance().resume();

        if (callbackEnabled) {
            sendCallback("onResume", "");
        }
    }

    // Open home page
    @JavascriptInterface
    public void openHomePage(String callback) {
        String homePage = activity.getString(R.string.home_page);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(homePage)));
        sendResult(callback, 0, null);
    }

    @JavascriptInterface
    public void openMarket(String pkgName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + pkgName));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            sendResult("openMarket", 0, null);
            return;
        }

        intent = new Intent(Intent.ACTION_VIEW);
        String marketUrl = "https://play.google.com/store/apps/details?id=" + pkgName;
        intent.setData(Uri.parse(marketUrl));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            sendResult("openMarket", 0, null);
            return;
        }

        sendResult("openMarket", 2, null);
        final String errMsg = activity.getString(R.string.open_market_error);
        Util.toast(activity, errMsg);
    }

    public void openUrl(String url) {
        // A failed start falls through to the toast below, as does an empty URL.
        if (!TextUtils.isEmpty(url) && Util.isLive(activity)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Util.isLive(activity)) {
            Util.toast(activity, "Can't open url:" + url);
        }
    }

    @JavascriptInterface
    public void policy() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setDialogTitle(activity.getString(R.string.policy_title));

        String policyMsg = activity.getString(R.string.policy_message);
        Spanned spanned;
        // From Android N the flags overload is used; earlier versions use the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(policyMsg, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(policyMsg);
        }
        dialog.setSpannedMessage(spanned);

        // Accepting reports acceptance only if unionPolicy marked the policy as pending; declining
        // exits the app.
        dialog.setYesButton(activity.getString(R.string.policy_button_yes), () -> {
            acceptPolicy();
            dialog.dismiss();
        });
        dialog.setNoButton(activity.getString(R.string.policy_button_no), () -> {
            quit();
            dialog.dismiss();
        });
        if (Util.isLive(activity)) {
            dialog.show();
        }
    }

    // IAP Purchase
    @JavascriptInterface
    public void purchaseAsync(String productId, String developerPayload, String callback) {
        Util.log("purchaseAsync " + productId + " data:" + developerPayload + " callback: " + callback);
        // The listener is set before launching so the purchase update reaches analytics through
        // onPurchaseUpdated.
        BillingManager.getInstance().setPurchaseListener(this::onPurchaseUpdated);
        BillingManager.getInstance().launchPurchase(activity, productId, BillingClient.ProductType.INAPP, developerPayload,
                (code, json) -> sendResult(callback, code, json));
    }

    // IAP Purchase subs
    @JavascriptInterface
    public void purchaseSubsAsync(String productId, String developerPayload, String callback) {
        Util.log("purchaseSubsAsync " + productId + " data:" + developerPayload + " callback: " + callback);
        BillingManager.getInstance().setPurchaseListener(this::onPurchaseUpdated);
        BillingManager.getInstance().launchPurchase(activity, productId, BillingClient.ProductType.SUBS, developerPayload,
                (code, json) -> sendResult(callback, code, json));
    }

    @JavascriptInterface
    public void quit() {
        // Finishes the activity first, then ends the process 800 ms later from the main thread.
        activity.finish();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> System.exit(0), 800);
    }

    /**
     * 静默的兑换码兑换
     *
     * @param code     兑换码
     * @param token    兑换凭证
     * @param listener 兑换结果
     */
    @JavascriptInterface
    public void redeem(String code, String token, CommonCompleteListener listener) {
        RedeemCodeHandler.redeem(activity, code, token, listener);
    }

    /**
     * 弹窗兑换
     *
     * @param code     兑换码
     * @param listener 兑换结果
     */
    @JavascriptInterface
    public void redeemUI(String code, CommonCompleteListener listener) {
        RedeemCodeHandler.showRedeemDialog(activity, code, listener);
    }

    @JavascriptInterface
    public void remoteConfig(String callback) {
        if (null != configManager) {
            // Results are copied into a flat JSON object; null results still return code 0 with an
            // empty object.
            configManager.fetchConfig(results -> {
                JSONObject remoteResult = new JSONObject();
                if (null != results) {
                    try {
                        for (Map.Entry<String, String> entry : results.entrySet()) {
                            remoteResult.put(entry.getKey(), entry.getValue());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sendResult(callback, 0, remoteResult);
            });
        } else {
            // -1 means the remote config loader was never created.
            sendResult(callback, -1, null);
        }
    }

    /**
     * 标准存储移除
     *
     * @param key 数据K
     */
    @JavascriptInterface
    public void removeItem(String key) {
        dataStore.remove(key);
    }

    @JavascriptInterface
    public void removeNotification(String callback, String tag) {
        // -1 without a tag; otherwise the scheduler's code is returned.
        if (null == tag) {
            sendResult(callback, -1, null);
            return;
        }
        AlarmScheduler.cancelTimer(activity, tag, (code, msg) -> sendResult(callback, code, null));
    }

    @JavascriptInterface
    public void sendMailTo(String subject, String text) {
        sendMailTo(activity, subject, text);
    }

    public void setCheckUpgradeVersion(int type) {
        this.checkUpgradeVersion = type;
    }

    // Set custom log event listener
    public void setCustomLogEventHandler(CustomLogEventHandler handler) {
        this.logEventHandler = handler;
    }

    // Set custom login handler
    public void setCustomLoginHandler(CustomLoginHandler handler) {
        this.loginHandler = handler;
    }

    /**
     * 数据存储
     *
     * @param callback JS回调方法
     * @param data     {key: val}
     */
    @JavascriptInterface
    public void setData(String callback, String data) {
        // Same -3 and -4 codes as getData.
        if (!dataInitialized) {
            sendResult(callback, -3, null);
            return;
        }

        JSONObject dataRaw = null;
        try {
            dataRaw = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // data转换失败
        if (null == dataRaw) {
            sendResult(callback, -4, null);
            return;
        }
        Iterator<String> keys = dataRaw.keys();
        JSONObject dataResult = new JSONObject();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = null;
            try {
                value = dataRaw.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each readable value is cached at once and queued for upload, so getData sees it
            // immediately. The upload happens on a later timer tick or in onPause.
            if (value != null) {
                dataCache.put(key, value);
                pendingKeys.add(key);
                try {
                    dataResult.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Echoes the accepted pairs. Example: {"coins":"10"} returns code 0 with data
        // {"coins":"10"} and queues "coins".
        sendResult(callback, 0, dataResult.toString());
    }

    // Set debug mode (enable WebView debugging)
    public void setDebugMode(Boolean isDebugMode) {
        this.debugMode = isDebugMode;
    }

    // Enable periodic data sync
    public void setEnableCacheJob(Boolean enableCacheJob) {
        this.enableCacheJob = enableCacheJob;
    }

    // Enable union login
    public void setEnableUnionUser(Boolean enableUnionUser) {
        this.enableUnionUser = enableUnionUser;
    }

    /**
     * 标准存储
     *
     * @param key  数据K
     * @param data 数据V
     */
    @JavascriptInterface
    public void setItem(String key, String data) {
        // Writes only to the plain local store; nothing is queued for upload.
        dataStore.put(key, data);
    }

    public void setKeepScreenOn(Boolean keep) {
        if (null != webViewManager) {
            webViewManager.setKeepScreenOn(keep);
        }
    }

    @JavascriptInterface
    public void setLang(String language) {
        String title = activity.getString(R.string.set_lang_title);
        String msg = activity.getString(R.string.set_lang_message);
        String yesText = activity.getString(R.string.set_lang_yes);
        String noText = activity.getString(R.string.set_lang_no);
        // Applies the language only when the user confirms, then shows a toast; the page is not
        // reloaded here.
        DialogManager.getInstance().showSimpleDialog(activity, title, msg, yesText, noText, false, () -> {
            LocaleHelper.setLanguage(activity, language);
            Util.toast(activity, activity.getString(R.string.set_lang_toast));
        }, null);
    }

    @JavascriptInterface
    public void setLangAsync(String language, CommonCompleteListener listener) {
        // Applies the language at once and reports 0.
        LocaleHelper.setLanguage(activity, language);
        listener.onComplete(0, null);
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    public void setLoginGuest(Boolean loginGuest) {
        this.loginGuest = loginGuest;
    }

    public void setLoginOnly(Boolean loginOnly) {
        this.loginOnly = loginOnly;
    }

    public void setLoginRandom(Boolean loginRandom) {
        this.loginRandom = loginRandom;
    }

    public void setNewLogin(Boolean newLogin) {
        this.newLogin = newLogin;
    }

    public void setOnlyGuest(Boolean onlyGuest) {
        this.onlyGuest = onlyGuest;
    }

    public void setShortUriPrefix(String prefix) {
        this.shortUriPrefix = prefix;
    }

    @JavascriptInterface
    public void showAsync(String callback) {
        Util.log("showAsync " + callback);
        activity.runOnUiThread(() -> {
            // Here the "callback" argument chooses the ad kind, "interstitial" or
            // "rewarded_video"; any other value does nothing. The show is logged even when
            // adManager is null.
            if (callback.equals("interstitial")) {
                if (adManager != null) {
                    adManager.showInterstitial();
                }
                logAdStatus("show_inter", "none", 0);
            } else if (callback.equals("rewarded_video")) {
                if (adManager != null) {
                    adManager.showRewarded();
                }
                logAdStatus("show_reward", "none", 0);
            }
        });
    }

    /**
     * 主要功能曝光接口
     *
     * @param callback 回调
     * @param adType   广告类型
     */
    @JavascriptInterface
    public void showAsyncV3(String callback, String adType) {
        Util.log("showAsyncV3 " + callback + " adName: " + adType);
        activity.runOnUiThread(() -> {
            // The adType picks the ad kind and callback is passed to the cached-ad show; logging
            // happens only when adManager exists.
            if (adType.equals("interstitial")) {
                if (adManager != null) {
                    adManager.showCachedInterstitial(callback);
                    logAdStatus("show_inter", "none", 0);
                }
            } else if (adType.equals("rewarded_video")) {
                if (adManager != null) {
                    adManager.showCachedRewarded(callback);
                    logAdStatus("show_reward", "none", 0);
                }
            }
        });
    }

    // Show main banner ad by adType and position
    @JavascriptInterface
    public void showBannerAsyncV3(String adType, String position) {
        Util.log("showBannerAsyncV3 " + adType + " position: " + position);
        logAdStatus("show_banner", "none", 0);
        activity.runOnUiThread(() -> {
            if (adManager != null) {
                adManager.showBanner(adType, position);
            }
        });
    }

    // Show native bottom banner ad
    @JavascriptInterface
    public void showBnAdAsync(String callback, String position) {
        activity.runOnUiThread(() ->
                AdManager.getInstance().showBanner(activity, position, (success, adError) ->
                        sendResult(callback, success ? 0 : adError.getCode(), adError.getMessage())));
    }

    // Show native interstitial ad
    @JavascriptInterface
    public void showItAdAsync(String callback) {
        activity.runOnUiThread(() -> AdManager.getInstance().showInterstitial(activity, (success, adError) ->
                sendResult(callback, success ? 0 : adError.getCode(), adError.getMessage())));
    }

    // Show native rewarded ad
    @JavascriptInterface
    public void showRwAdAsync(String callback) {
        activity.runOnUiThread(() -> AdManager.getInstance().showRewarded(activity, (success, adError) ->
                sendResult(callback, success ? 0 : adError.getCode(), adError.getMessage())));
    }

    public void startFbLogin() {
        super.startFacebookLogin((error, profile) -> {
            // The loading indicator is hidden on both outcomes. A profile becomes an
            // id/name/avatar/type map for onLoginSuccess; failure only shows a toast.
            finishProgressBar();
            if (null != profile) {
                Map<String, String> userInfo = new HashMap<>();
                userInfo.put("id", profile.getId());
                userInfo.put("name", profile.getName());
                userInfo.put("avatar", profile.getAvatar());
                userInfo.put("type", profile.getType());
                onLoginSuccess(userInfo);
            } else {
                Util.toast(activity, "Facebook login fail with code: " + error);
            }
        });
    }

    public void startGPLogin() {
        super.startGoogleLogin();
    }

    // User login
    @JavascriptInterface
    public void startLogin(String name) {
        // The callback name is stored first, because every later login step reports to it.
        this.loginName = name;
        logEventType("login_start");
        // The DISABLE_UPGRADE_CHECK flag skips both upgrade checks.
        if (!Util.DISABLE_UPGRADE_CHECK) {
            if (checkUpgradeVersion == 2) {
                checkUpgradeVersionServer();
            } else {
                checkLoginUpdate();
            }
        } else {
            proceedLogin();
        }
    }

    // Support email contact
    @JavascriptInterface
    public void support() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        // Same content pattern as feedback, but with swapped buttons: the first opens the support
        // page and the second copies the support address.
        dialog.setButtonsSwapped(true);
        dialog.setDialogTitle(activity.getString(R.string.support_title));

        String supportEmail = activity.getString(R.string.support_email);
        String supportDescribe = activity.getString(R.string.support_msg);
        if (supportDescribe.contains("#MAIL#")) {
            supportDescribe = supportDescribe.replace("#MAIL#", supportEmail);
        }
        dialog.setMessage(supportDescribe);

        dialog.setYesButton(activity.getString(R.string.support_button_yes), () -> {
            supportPageNew();
            dialog.dismiss();
        });
        dialog.setNoButton(activity.getString(R.string.support_button_no), () -> {
            if (!TextUtils.isEmpty(supportEmail)) {
                clipboardText(supportEmail);
            }
            dialog.dismiss();
        });
        if (Util.isLive(activity)) {
            dialog.show();
        }
    }

    // 游戏客服中心SDK
    @JavascriptInterface
    public void supportPage() {
        supportPageNew();
    }

    @JavascriptInterface
    public void supportPageNew() {
        String appName = AppInfo.appName;
        // The open user id, falling back to the device id.
        String userId = UserDataStore.getOpenOrDefault(AppInfo.deviceId);

        Intent supportIntent = new Intent(activity, SupportActivity.class);
        JSONObject paramJson = new JSONObject();

        String params = "";
        try {
            // Both the app name and the JSON metadata {userId, platform, version} are URL-encoded.
            // If encoding fails, metadata stays empty and the name may stay unencoded.
            appName = URLEncoder.encode(appName, "UTF-8");
            paramJson.put("userId", userId);
            paramJson.put("platform", "Android");
            paramJson.put("version", AppInfo.versionName);
            params = URLEncoder.encode(paramJson.toString(), "UTF-8");
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }

        supportIntent.putExtra("name", appName);
        supportIntent.putExtra("metadata", params);
        activity.startActivity(supportIntent);
        activity.overridePendingTransition(R.anim.slide_up_right, 0);
    }

    public void unionPolicy(String policyId) {
        if (TextUtils.isEmpty(policyId)) {
            return;
        }

        unionPolicyId = policyId;
        // Asks the server whether the policy must be shown for this user id.
        HttpRequests.acceptPolicy(activity, policyId, LOGIN_TYPE, "", (ok, msg) -> {
            if (ok) {
                int code = 1;
                int isShow = 0;
                try {
                    JSONObject json = new JSONObject(msg);
                    code = json.getInt("code");
                    isShow = json.getJSONObject("data").getInt("is_show");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Shown: the policy dialog opens and acceptance is marked pending. Not shown, or a
                // response that cannot be parsed (code stays 1): cross-promotion starts after ten
                // seconds. A failed request does neither.
                if (code == 0 && isShow > 0) {
                    activity.runOnUiThread(() -> {
                        policyPending = true;
                        policy();
                        logPopupEvent("tos", "show");
                    });
                } else {
                    Util.getMainHandler().postDelayed(this::crossingVideo, 10000);
                }
            }
        });
    }

    @JavascriptInterface
    public void userDelete(String callback, String signature) {
        // Uses the origin (pre-union) user id, or "" if there is none.
        String userId = UserDataStore.getOriginOrDefault("");
        GoogleLogin.deleteUser(activity, signature, userId, (code, msg) -> sendResult(callback, code, msg));
    }

    /**
     * 震动
     *
     * @param duration 震动时长(毫秒)，为空或0时为150
     */
    @JavascriptInterface
    public void vibrate(String duration) {
        int time = 0;
        if (!TextUtils.isEmpty(duration)) {
            time = Integer.parseInt(duration);
        }
        // Empty or "0" gives 150 ms and "300" gives 300 ms; non-numeric text makes
        // Integer.parseInt throw.
        if (time == 0) time = 150;

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, a one-shot effect at amplitude 10 on the 1 to 255 scale.
            VibrationEffect vibe = VibrationEffect.createOneShot(time, 10);
            vibrator.vibrate(vibe);
        } else {
            vibrator.vibrate(time);
        }
    }

    public void webViewCallback(String result) {
        if (null != webViewManager) {
            webViewManager.evaluateScript(result);
        } else {
            Util.error("WebViewManager not load");
        }
    }

    public static void clipboardText(Activity activity, String text) {
        // Empty text is only logged. On success the toast shows the copied text followed by the
        // success message.
        if (TextUtils.isEmpty(text)) {
            Util.log("clipboardText text empty");
            return;
        }
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            ClipData clip = ClipData.newPlainText("text", text);
            try {
                cm.setPrimaryClip(clip);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Util.toast(activity, text + "\n" + activity.getString(R.string.copy_success));
        } else {
            Util.toast(activity, activity.getString(R.string.copy_fail));
        }
    }

    /**
     * log 广告中介平台
     *
     * @param adType         adType
     * @param mediationClass 中介平台类名
     */
    private void reportMediation(String adType, String mediationClass) {
        if (adType == null) return;
        String mediationName = "";
        // Each ad type maps to its own adapter-name suffix: "BN", "it" or "rw". Unknown types give
        // an empty name, so nothing is logged.
        switch (adType) {
            case "banner":
                if (TextUtils.isEmpty(mediationClass)) {
                    mediationClass = adManager.getBannerAdapterName();
                }
                mediationName = AdapterNameMapper.getAdapterName(mediationClass, "BN");
                break;
            case "interstitial":
                if (TextUtils.isEmpty(mediationClass)) {
                    mediationClass = adManager.getInterstitialAdapterName();
                }
                mediationName = AdapterNameMapper.getAdapterName(mediationClass, "it");
                break;
            case "rewarded_video":
                if (TextUtils.isEmpty(mediationClass)) {
                    mediationClass = adManager.getRewardedAdapterName();
                }
                mediationName = AdapterNameMapper.getAdapterName(mediationClass, "rw");
                break;
        }
        if (!TextUtils.isEmpty(mediationName)) {
            logAdStatus("mediation", mediationName, 0);
        }
    }

    public static void sendMailTo(Activity activity, String subject, String text) {
        if (TextUtils.isEmpty(subject)) {
            Util.toast(activity, activity.getString(R.string.mail_empty));
            return;
        }
        // An empty body defaults to the package name followed by " Feedback!".
        if (TextUtils.isEmpty(text)) {
            text = AppInfo.packageName + " Feedback!";
        }
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The subject argument is used as the mailto address and EXTRA_EMAIL, and text is put in
        // EXTRA_SUBJECT.
        emailIntent.setData(Uri.parse("mailto:" + subject));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, subject);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, text);

        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(emailIntent);
        } else {
            Util.toast(activity, activity.getString(R.string.mail_error));
        }
    }

    /**
     * 弹窗统计
     *
     * @param view  弹窗类型
     * @param event 弹窗状态
     */
    private void logPopupEvent(String view, String event) {
        // Logged under the popup event name as {"type": view, "state": event}, e.g. type "tos"
        // with state "show".
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("type", view);
            paramsJson.put("state", event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String eventName = activity.getString(R.string.sdk_event_name_popup);
        logEventInternal(eventName, null, paramsJson.toString(), 1);
    }

    /**
     * 内部方法，保存本地的数据，仅用于内部
     *
     * @param verCode 版本编号
     */
    private void saveVersionCode(String verCode) {
        if (null != verCode) {
            dataCache.put(dataVerCodeKey, verCode);
        }
    }

    /**
     * 广告事件回调
     *
     * @param adType    广告类型
     * @param eventName 广告事件
     * @param code      状态码
     */
    private void logAdEvent(String adType, String eventName, int code) {
        // Example: adType "interstitial" with the loaded status gives a callback named
        // "interstitial:" followed by that status constant.
        String callback = adType + ":" + eventName;
        sendResult(callback, code, null);
    }

    /**
     * 回调JS
     *
     * @param callback 回调
     * @param code     code
     * @param result   data
     */
    private void sendResult(String callback, int code, Object result) {
        JSONObject callbackResult = new JSONObject();
        try {
            callbackResult.put("code", code);
            // A null result removes the key in org.json, so the page receives {"code":n} with no
            // data field.
            callbackResult.put("data", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendCallback(callback, callbackResult.toString());
    }

    /**
     * 生成分享链接
     *
     * @param utmContent 附加数据
     * @return 链接
     */
    private String buildShareUrl(String utmContent) {
        Uri.Builder builder = new Uri.Builder();
        // The inner builder produces "?utm_source=...&...&utm_campaign=<app name>". substring(1)
        // drops the leading "?", and the outer builder encodes that text as the store link's
        // referrer, which parseInstallReferrer decodes after install.
        builder.appendQueryParameter("utm_source", "play68.com");
        builder.appendQueryParameter("utm_medium", "share");
        builder.appendQueryParameter("utm_term", "share");
        builder.appendQueryParameter("utm_content", utmContent);
        builder.appendQueryParameter("utm_campaign", activity.getString(R.string.app_name));
        Uri.Builder shareUri = new Uri.Builder();
        shareUri.encodedPath("https://play.google.com/store/apps/details");
        shareUri.appendQueryParameter("id", activity.getApplication().getPackageName());
        shareUri.appendQueryParameter("referrer", builder.toString().substring(1));
        return shareUri.toString();
    }

    private void flushPendingData() {
        // With nothing pending, each tick adds one second to the interval, a linear backoff up to
        // the next write.
        if (pendingKeys.size() == 0) {
            cacheIntervalSeconds++;
            return;
        }
        // Any pending data resets the interval to ten seconds.
        cacheIntervalSeconds = 10;

        Iterator<String> keys = pendingKeys.iterator();
        JSONObject callbackResult = new JSONObject();
        while (keys.hasNext()) {
            String key = keys.next();
            // Current values are sent, so a key changed twice between ticks is uploaded once with
            // its latest value. Keys stay pending until confirmed and are re-sent on every tick
            // until then.
            String value = dataCache.get(key);
            if (value != null) {
                try {
                    callbackResult.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (callbackResult.length() > 0) {
            flushData(callbackResult);
        }
    }

    /**
     * 获取并且保存版本号
     */
    private String nextVersionCode() {
        // No stored value gives "-1", which is not saved. A stored v gives v+1, saved only when v
        // is above 0. Example: "5" returns and stores "6"; "0" returns "1" without storing it.
        String currentCode = dataCache.get(dataVerCodeKey);
        String verCode = "-1";
        if (currentCode != null && !currentCode.equals("")) {
            int verVal = Integer.parseInt(currentCode);
            verCode = String.valueOf(verVal + 1);
            if (verVal > 0) {
                saveVersionCode(verCode);
            }
        }
        return verCode;
    }

    /**
     * 弹出升级对话框
     * @param force 是否强制更新 true，强制，false非强制
     */
    private void showUpdateDialog(Boolean force) {
        ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setDialogTitle(activity.getString(R.string.pp_new_version_title));
        String dialogMsg = force
                ? activity.getString(R.string.pp_new_version_msg_force)
                : activity.getString(R.string.pp_new_version_msg);
        // The message resource's %s receives ":\n\n" followed by the app name.
        confirmDialog.setMessage(String.format(dialogMsg, String.format(":\n\n%s", AppInfo.appName)));
        // The update button does not dismiss the dialog, so it stays on screen after the store
        // opens.
        confirmDialog.setYesButton(activity.getString(R.string.pp_version_button_update), () -> {
            openMarket(AppInfo.packageName);
        });

        String noText = force
                ? "gone"
                : activity.getString(R.string.pp_version_button_later);
        confirmDialog.setNoButton(noText, confirmDialog::dismiss);
        if (Util.isLive(activity)) {
            confirmDialog.show();
        }
    }

    /**
     * 记录错误码
     */
    private void logErrorCode(int code) {
        // Code 0 is not logged.
        if (code != 0) {
            String eventName = activity.getString(R.string.sdk_event_name_code);
            String value = JsonHelper.singleJson("code", String.valueOf(code));
            logEventInternal(eventName, null, value, 1);
        }
    }

    // 覆盖数据弹窗
    private void showCoverDialog() {
        // Shown after an upload answer of code 99, which stopped the timer. Yes clears the synced
        // cache and reloads the page; No sets coverState "yes" for the next upload. Both restart
        // the timer.
        ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setDialogTitle(activity.getString(R.string.cover_title));
        confirmDialog.setMessage(activity.getString(R.string.cover_body));
        confirmDialog.setYesButton("Yes", () -> {
            dataCache.clear();
            if (null != webViewManager) {
                webViewManager.reload();
            }
            startCacheJob();
            confirmDialog.dismiss();
        });
        confirmDialog.setNoButton("No", () -> {
            coverState = "yes";
            startCacheJob();
            confirmDialog.dismiss();
        });

        if (Util.isLive(activity)) {
            confirmDialog.show();
        }
    }

    /**
     * 标准文本/图片分享
     *
     * @param type 分享类型：text、path:文件路径、截图区域 x,y,w,h、图片BASE64，空为默认图片
     * @param data 分享文本
     */
    @JavascriptInterface
    public void shareBase64(String type, String data) {
        // Matches a region of four digit groups such as "0,100,540,300"; the region path needs the
        // GL surface, otherwise type falls through to the checks below.
        Matcher regionMatcher = Pattern.compile("^(\\d+?),(\\d+?),(\\d+?),(\\d+?)$").matcher(type);
        if (regionMatcher.find() && surfaceView != null) {
            String sx = regionMatcher.group(1);
            String sy = regionMatcher.group(2);
            String sw = regionMatcher.group(3);
            String sh = regionMatcher.group(4);

            // The null fallbacks cannot apply once the pattern has matched, because every group
            // then holds digits.
            int x = sx == null ? 0 : Integer.parseInt(sx);
            int y = sy == null ? 0 : Integer.parseInt(sy);
            int w = sw == null ? 100 : Integer.parseInt(sw);
            int h = sh == null ? 100 : Integer.parseInt(sh);

            shareScreenshot(x, y, w, h, data);
        } else {
            // "text" shares text only; "path:" loads a file; "" uses the bundled image named by
            // pp_share_img_name; anything else is decoded as Base64. A missing file or undecodable
            // image leaves the bitmap null, which falls back to a text share.
            if (type.equals("text")) {
                shareImage(null, data);
            } else if (type.startsWith("path:")) {
                String path = type.substring("path:".length());
                Bitmap bitmap = null;
                try {
                    if (new File(path).exists()) {
                        bitmap = BitmapFactory.decodeFile(path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                shareImage(bitmap, data);
            } else {
                Bitmap bitmap;
                if (type.equals("")) {
                    String imgName = activity.getString(R.string.pp_share_img_name);
                    bitmap = loadAssetBitmap(imgName);
                } else {
                    bitmap = decodeBase64Bitmap(type);
                }
                shareImage(bitmap, data);
            }
        }
    }

    private void saveFcmToken(String accountId, String userName) {
        // Nothing is sent without an account id or a current FCM token.
        if (null == accountId) return;
        if (null == userName) userName = "";
        String fcmToken = FCMService.getCurrentToken();
        if (null == fcmToken) return;

        HttpRequests.saveToken(fcmToken, accountId, userName, AppInfo.packageName, (status, msg) -> Util.log("save token result: " + msg));
    }

    private void initAnalytics() {
        tracker = new AnalyticsManager(activity);
        tracker.initFirebase();
        tracker.initFacebook();
        tracker.initSingular();
        tracker.initGameAnalytics();
        // Logged only after the tracker exists, since logEventInternal uses it unchecked.
        logEventType("sdk_init");
    }

    private void evaluateJs(String callbackName, String arg) {
        // Produces a call to the callback function only if it is defined; otherwise the page
        // console shows an error naming it.
        String script = "if (typeof " + callbackName + " !== 'undefined') {"
                + callbackName + "(" + arg + ");} else {console.error('"
                + callbackName + " undefined')}";
        if (javascriptCallback != null) {
            javascriptCallback.evaluate(script);
        }
    }

    private void showLoginFailDialog(Boolean quit) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setDialogTitle(activity.getString(R.string.user_login_title));
        dialog.setMessage(activity.getString(R.string.user_login_fail));
        dialog.setYesButton("Retry Login", () -> {
            if (!newLogin) {
                startLogin(loginName);
            }
            dialog.dismiss();
        });
        // With loginOnly true the second button gets the text "gone"; otherwise it is "Quit",
        // which exits the app.
        String noText = quit ? "gone" : "Quit";
        dialog.setNoButton(noText, () -> {
            quit();
            dialog.dismiss();
        });
        if (Util.isLive(activity)) {
            dialog.show();
        }
    }

    protected void acceptPolicy() {
        // Pending is cleared before the request, so a second accept does not report again.
        if (!TextUtils.isEmpty(unionPolicyId) && policyPending) {
            policyPending = false;
            HttpRequests.acceptPolicy(activity, unionPolicyId, LOGIN_TYPE, "yes", null);
            logPopupEvent("tos", "accepted");
        }
    }

    // 初始化AdMob
    private void initSdkConfig() {
        AdManager2.initAdMob(activity);
    }

    /*
     * JS接口：shareBase64
     * 附带链接的分享，优先使用分享链接配置，其次使用短链接，最后使用商店链接
     */
    @JavascriptInterface
    public void shareBase64(String type, String text, String shareData) {
        if (text == null) {
            text = "";
        }
        if (shareData == null) {
            shareData = "";
        }
        // Link priority: the share-link resource, with "?_p=", the prefix and Base64 of shareData
        // when shareData is non-empty; then a shortened store URL when shortUriPrefix is set; then
        // the full store URL. Example: text "Join me", link L and shareData "u1" share "Join
        // me\nL?_p=" followed by the prefix and Base64 of "u1".
        String shareLink = activity.getString(R.string.singular_share_link);
        if (!TextUtils.isEmpty(shareLink)) {
            if (!TextUtils.isEmpty(shareData)) {
                String sharePrefix = activity.getString(R.string.singular_share_prefix);
                if (!TextUtils.isEmpty(shareData)) {
                    shareLink = shareLink + "?_p=" + sharePrefix + Util.base64Encode(shareData);
                }
            }
            Util.log("Singular Share Link: " + shareLink);
            // The configured-link and short-link paths share as plain text; only the final path
            // keeps the caller's type.
            shareBase64("text", (!TextUtils.isEmpty(text) ? text + "\n" : "") + shareLink);
            return;
        }
        String shareUrl = buildShareUrl(shareData);
        if (!TextUtils.isEmpty(shortUriPrefix)) {
            final String shareText = text;
            new DynamicLinkShortener(activity, shortUriPrefix,
                    shortUrl -> shareBase64("text", (!shareText.equals("") ? shareText + "\n" : "") + shortUrl))
                    .shortenLink(shareUrl);
            return;
        }
        shareBase64(type, (!TextUtils.isEmpty(text) ? text + "\n" : "") + shareUrl);
    }

    private void onLoginSuccess(Map<String, String> userInfo) {
        if (userInfo != null) {
            // Non-null user maps are cached, so the next proceedLogin can log in from the cache.
            UserInfoCache.save(activity, userInfo);
        }

        if (null != loginHandler) {
            // A custom handler takes over completely: no result is sent to the page and no union
            // sync happens.
            loginHandler.onLogin(userInfo);
            return;
        }

        if (loginName.equals("")) return;

        // The Google helper's last error code is passed on even on success.
        int code = googleLogin != null ? googleLogin.lastErrorCode : 0;
        logEventType("login_call_success");
        completeLogin(userInfo, code);
    }

    /**
     * 日志记录：统一事件类型 type
     */
    private void logEventType(String type) {
        String eventName = activity.getString(R.string.sdk_event_name_common);
        // Logged under the common event name with {"type": type}.
        String json = JsonHelper.singleJson("type", type);
        logEventInternal(eventName, null, json, 1);
    }

    private void completeLogin(Map<String, String> userInfo, int code) {
        String openId = null;
        String name = "";
        String avatar = "";
        if (userInfo != null) {
            // A map without "id" is treated like no map: the guest path below, with code forced to
            // 0.
            openId = userInfo.get("id");
            name = Util.safeString(userInfo.get("name"));
            avatar = userInfo.get("avatar");
            String type = userInfo.get("type");
            if (type != null) {
                LOGIN_TYPE = type;
            }
        }

        final UserInfo userInfoObj;
        if (openId != null) {
            if (name == null) name = openId;
            if (avatar == null) avatar = "";
            userInfoObj = new UserInfo(openId, name, avatar, LOGIN_TYPE);
        } else {
            code = 0;
            // Guests use a random id when loginRandom is set, otherwise the device id, with login
            // type "0" and the id doubling as the name.
            openId = loginRandom ? getOrCreateRandomDeviceId() : AppInfo.deviceId;
            LOGIN_TYPE = "0";
            userInfoObj = new UserInfo(openId, openId, "", "0");
        }

        // Without the union sync, the policy check and the page result run at once with the
        // platform identity.
        if (!enableUnionUser || debugMode || loginRandom) {
            unionPolicy(openId);
            sendResult(loginName, code, userInfoObj.toJson());
        } else {
            HttpRequests.syncUnionUser(activity, userInfoObj, LOGIN_TYPE, (ok, message) -> {
                if (!ok) {
                    DialogManager.getInstance().showErrorDialog(activity, message);
                } else {
                    activity.runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(message);
                            int errorCode = json.getInt("code");
                            JSONObject data = json.getJSONObject("data");

                            if (errorCode == 0) {
                                // The union server replaces the identity: its open_id, name and
                                // avatar are stored as the open user data and sent to the page,
                                // and the policy check uses the union id.
                                String unionOpenId = data.optString("open_id", "");
                                String unionName = data.optString("name", "");
                                String unionAvatar = data.optString("avatar", "");
                                UserInfo unionUser = new UserInfo(unionOpenId, unionName, unionAvatar, userInfoObj.getType());
                                UserDataStore.saveOpenUserData(activity, unionUser);
                                logEventType("login_union");

                                sendResult(loginName, 0, unionUser.toJson());
                                unionPolicy(unionOpenId);
                                return;
                            } else {
                                // A non-zero union code shows the server's message and sends no
                                // result to the page.
                                String msg = data.getString("msg");
                                DialogManager.getInstance().showErrorDialog(activity, msg);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        DialogManager.getInstance().showErrorDialog(activity, "Parse server json data error");
                    });
                }
            });
        }

        // Runs right after the union request is sent, so the FCM token is saved under the platform
        // id, not the union id.
        logEventType("login_callback");
        saveFcmToken(openId, name);
    }

    private void shareScreenshot(int x, int y, int w, int h, String message) {
        int surfaceWidth = surfaceView.getWidth();
        int surfaceHeight = surfaceView.getHeight();

        // Page coordinates are in a 1080x1920 design space; the design ratio ×100 rounds to 56.
        final int designWidth = 1080;
        final int designHeight = 1920;
        int designRatio = Math.round(designWidth / (float) designHeight * 100F);
        int screenRatio = designRatio;
        if (surfaceHeight > 0) {
            screenRatio = Math.round((float) surfaceWidth / surfaceHeight * 100F);
        }

        // A wider surface centres the design width and offsets x by half the extra width; a taller
        // one does the same for y. Example: 1440x1920 (ratio 75) gives x += 180 and scale 1.0 on
        // both axes; 1080x2400 (ratio 45) gives y += 240.
        if (screenRatio > designRatio) {
            surfaceWidth -= designWidth;
            x += Math.round(surfaceWidth / 2F);
            surfaceWidth = designWidth;
        } else if (screenRatio < designRatio) {
            surfaceHeight -= designHeight;
            y += Math.round(surfaceHeight / 2F);
            surfaceHeight = designHeight;
        }

        // Example for a matching ratio: a 720x1280 surface scales by 0.667, so region
        // 540,960,100,100 becomes 360,640,67,67.
        float rw = surfaceWidth / (float) designWidth;
        float rh = surfaceHeight / (float) designHeight;

        x = Math.round(x * rw);
        y = Math.round(y * rh);
        w = Math.round(w * rw);
        h = Math.round(h * rh);

        GlSnapshotCapturer shareCapture = new GlSnapshotCapturer(activity, surfaceView);
        // Capture is asynchronous; the bitmap goes to shareImage when ready.
        shareCapture.captureRegion(x, y, w, h, bitmap -> shareImage(bitmap, message));
    }

    private void shareImage(Bitmap bitmap, String message) {
        boolean noImage = true;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_title));
        shareIntent.putExtra("Kdescription", message);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.putExtra("sms_body", message);

        if (bitmap != null) {
            try {
                // The image is written to the external cache directory under a fixed name, so each
                // share overwrites the previous file.
                File sdShareFile = new File(activity.getExternalCacheDir(), activity.getString(R.string.pp_share_img_name));
                saveBitmap(bitmap, sdShareFile);

                // packageName serves as the FileProvider authority. Any failure while saving or
                // getting the URI falls back to the text share below.
                Uri uri = FileProvider.getUriForFile(activity, packageName, sdShareFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/*");
                noImage = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (noImage) {
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            // The new-task flag is only set on the text-only path.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_title)));
    }

    private void onPurchaseUpdated(ProductDetails productDetail, Purchase purchase) {
        if (null != tracker) {
            tracker.trackPurchase(productDetail, purchase);
        }
    }

    private void logAdStatus(String type, String name, int code) {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("type", type);
            paramsJson.put("mediation", name);
            // The code is sent as a string, e.g. "0".
            paramsJson.put("code", String.valueOf(code));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String eventName = activity.getString(R.string.sdk_event_name_ad);
        logEventInternal(eventName, null, paramsJson.toString(), 1);
    }

    private void logEventInternal(String eventName, String key, String value, int type) {
        // The tracker logs first, then the custom handler sees the same arguments.
        tracker.logEvent(eventName, key, value, type);

        if (null != logEventHandler) {
            logEventHandler.onLogEvent(eventName, key, value);
        }
    }

    private void flushData(JSONObject dataJson) {
        // Each upload bumps the stored version. Code 99 stops the timer, adopts the server version
        // and asks the user about covering data. Code 98 only adopts the server version, leaving
        // keys pending so the next tick retries with it plus one. Any other answer removes the
        // confirmed keys. Example: stored "7" uploads as "8"; a 98 answer with ver_code "12"
        // stores "12", and the retry sends "13".
        HttpRequests.setData(appId, appSecret, nextVersionCode(), dataJson.toString(), coverState, (success, info) -> {
            if (success) {
                JSONObject json = null;
                try {
                    json = new JSONObject(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (null != json) {
                    Util.log(json.toString());

                    int code = 0;
                    String verCode = null;
                    JSONObject data = null;
                    JSONArray syncKeys = null;

                    try {
                        code = json.getInt("code");
                        data = json.getJSONObject("data");
                        verCode = data.getString("ver_code");
                        syncKeys = data.getJSONArray("keys");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A response that cannot be parsed leaves code 0 and no keys, so nothing is
                    // removed and everything is re-sent next tick.
                    if (code == 99) {
                        // 数据覆盖, 暂停数据上报，弹窗要求用户是否覆盖数据，
                        cacheJobStopped = true;
                        if (null != verCode) saveVersionCode(verCode);
                        activity.runOnUiThread(this::showCoverDialog);
                        return;
                    } else if (code == 98) {
                        // 数据版本更新冲突，更新数据版本
                        if (null != data && null != verCode) {
                            saveVersionCode(verCode);
                        }
                        return;
                    }

                    if (syncKeys != null) {
                        for (int i = 0; i < syncKeys.length(); i++) {
                            String key = null;
                            try {
                                key = syncKeys.getString(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (null != key) {
                                pendingKeys.remove(key);
                            }
                        }
                        // Cover state returns to "no" only after a response that listed keys.
                        if (coverState.equals("yes")) coverState = "no";
                    }
                }
            }
        });
    }

    private void syncData(String callback, JSONArray requireKeys, JSONObject finalDataObj) {
        // Unlike loadServerData, values fetched here overwrite cached ones and are merged into the
        // partial result from getData.
        HttpRequests.getData(appId, appSecret, requireKeys.toString(), (success, info) -> {
            if (success) {
                int code = 0;
                String dataInfo = null;
                try {
                    JSONObject json = new JSONObject(info);
                    code = json.getInt("code");
                    dataInfo = json.getString("data");
                } catch (Exception e) {
                    // -2 means transport failure or a response envelope that cannot be parsed;
                    // other server errors are passed through with their own code and raw data.
                    sendResult(callback, -2, null);
                    e.printStackTrace();
                    return;
                }

                // 服务器应答错误
                if (code != 0) {
                    sendResult(callback, code, dataInfo);
                    return;
                }

                JSONObject data = null;
                try {
                    JSONTokener jsonTokener = new JSONTokener(dataInfo);
                    Object object = jsonTokener.nextValue();
                    if (object instanceof JSONObject) {
                        data = (JSONObject) object;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (data != null) {
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String val = null;
                        try {
                            val = data.getString(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (null != val) {
                            try {
                                finalDataObj.put(key, val);
                                dataCache.put(key, val);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                sendResult(callback, 0, finalDataObj.toString());

            } else {
                sendResult(callback, -2, null);
            }
        });
    }

    @JavascriptInterface
    public String getSafeBottom() {
        // Both safe-area insets are reported as "0".
        return "0";
    }

    @JavascriptInterface
    public String getSafeTop() {
        return "0";
    }

    /**
     * Set through setCustomLoginHandler; receives the user map in place of the built-in
     * completeLogin path.
     */
    public interface CustomLoginHandler {
        void onLogin(Map<String, String> userInfo);
    }

    /**
     * Set through setCustomLogEventHandler; receives each event after the analytics tracker.
     */
    public interface CustomLogEventHandler {
        void onLogEvent(String eventName, String key, String value);
    }

    /**
     * Runs the script text that evaluateJs builds; it is replaced whenever loadWebView is called.
     */
    public interface WebViewScriptCallback {
        void evaluate(String script);
    }
}
