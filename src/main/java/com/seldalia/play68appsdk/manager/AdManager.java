/*
 * Singleton that keeps pools of preloaded interstitial, rewarded and banner ads. Each initX call
 * stores a context and ad unit id and starts a self-rescheduling load loop on a main-looper
 * handler. Each pass of that loop creates a wrapper and tracks it while it loads, appends it to a
 * ready list on success, and schedules the next pass after a random delay until the list reaches
 * its limit. Show and close calls take ads from the front of the ready lists, restart a stopped
 * loop through retryIfExpired, and report outcomes to the caller's listener and to the
 * KeyValueListener passed to init.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.admobext.BannerAd;
import com.seldalia.play68appsdk.admobext.InterstitialAdWrapper;
import com.seldalia.play68appsdk.admobext.RewardedAdWrapper;
import com.seldalia.play68appsdk.admobext.exts.AdInfo;
import com.seldalia.play68appsdk.admobext.exts.AdResult;
import com.seldalia.play68appsdk.admobext.exts.KeyValueListener;
import com.seldalia.play68appsdk.interfaces.OnAdCompleteListener;
import com.seldalia.play68appsdk.interfaces.OnAdNumCompleteListener;
import com.seldalia.play68appsdk.lib.AdapterNameMapper;
import com.seldalia.play68appsdk.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    /**
     * Every load pass and retry runs on this main-looper handler; release() clears it, which stops
     * all load loops.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile AdManager instance;

    private boolean interstitialInitialized = false;
    /**
     * The limits are static, so values read by init outlast release() and apply to the next
     * instance; the defaults are 5 ready interstitials, 3 rewarded ads and 2 banners.
     */
    private static int interstitialLimit = 5;

    private static int rewardedLimit = 3;

    private static int bannerLimit = 2;

    private boolean rewardedInitialized = false;

    private boolean bannerInitialized = false;

    private KeyValueListener eventListener;

    private AdManager() { }

    /**
     * Double-checked locking; the volatile field makes the newly built instance visible to other
     * threads.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * These listeners are one-shot: each gets the current ready count once and the list is then
     * emptied, so a caller must register again to hear about later loads.
     */
    private void notifyBannerListeners() {
        if(bannerLoadListeners.size() > 0){
            for (OnAdNumCompleteListener listener : bannerLoadListeners) {
                listener.onComplete(bannerAdList.size());
            }
            bannerLoadListeners.clear();
        }
    }

    private void notifyInterstitialListeners() {
        if(interstitialLoadListeners.size() > 0){
            for (OnAdNumCompleteListener listener : interstitialLoadListeners) {
                listener.onComplete(interstitialAdList.size());
            }
            interstitialLoadListeners.clear();
        }
    }

    private void notifyRewardedListeners() {
        if(rewardedLoadListeners.size() > 0){
            for (OnAdNumCompleteListener listener : rewardedLoadListeners) {
                listener.onComplete(rewardedAdList.size());
            }
            rewardedLoadListeners.clear();
        }
    }

    /**
     * Drops every pending load and retry posted on mainHandler and discards the singleton, which
     * must exist when this is called. The next getInstance builds a fresh manager whose pools and
     * init flags start empty.
     */
    public static void release() {
        mainHandler.removeCallbacksAndMessages(null);
        instance.currentInterstitial = null;
        instance.currentRewarded = null;
        instance.currentBanner = null;
        instance = null;
    }

    /**
     * Each limit comes from a string resource and keeps its current value when the resource is not
     * positive. Call this before the initX methods so the first load passes already use these
     * limits and the event name.
     */
    public void init(Context context, KeyValueListener listener) {
        eventListener = listener;
        interstitialLimit = readLimit(context, R.string.am_interstitial_ad_limit, interstitialLimit);
        rewardedLimit = readLimit(context, R.string.am_rewarded_ad_limit, rewardedLimit);
        bannerLimit = readLimit(context, R.string.am_banner_ad_limit, bannerLimit);
        adEventName = context.getString(R.string.sdk_event_name_ad);
    }

    public int getInterstitialCount() {
        return interstitialAdList.size();
    }

    public int getRewardedCount() {
        return rewardedAdList.size();
    }

    public void pause() {
    }

    public void stop() {
    }

    /**
     * Restarts any load loop that stopped at its limit, or whose last pass began more than 60
     * timestamp units ago (see isExpired).
     */
    public void resume() {
        if (interstitialInitialized){
            retryIfExpired(interstitialLoadTime, this::loadInterstitial);
        }
        if (rewardedInitialized){
            retryIfExpired(rewardedLoadTime, this::loadRewarded);
        }
        if (bannerInitialized){
            retryIfExpired(bannerLoadTime, this::loadBanner);
        }

    }

    /**
     * Event name used for load and mediation reports; init replaces it with a string resource.
     */
    private String adEventName = "pp_sdk_ad";

    /**
     * Reports the given name with a null value one second later on Util's main handler; nothing is
     * sent when init set no listener.
     */
    private void reportEventDelayed(String eventName) {
        if (eventListener != null) {
            Util.getMainHandler().postDelayed(() -> eventListener.onResult(eventName, null), 1000);
        }
    }

    //---------------------------- interstitial ------------------------------------------//
    private AdResult interstitialError = null;

    /**
     * Holds wrappers whose load is still in flight, keyed by hashCode, and each load callback
     * removes its own entry. The concurrent map lets loadInterstitial remove entries while
     * iterating over it.
     */
    private final Map<Integer, InterstitialAdWrapper> interstitialAds = new ConcurrentHashMap<>();
    /**
     * Loaded ads waiting to be shown, oldest first; its size is what interstitialLimit caps.
     */
    private final List<InterstitialAdWrapper> interstitialAdList = new ArrayList<>();
    private final List<OnAdNumCompleteListener> interstitialLoadListeners = new ArrayList<>();
    private AdInfo interstitialAdContext = null;

    /**
     * Start time of the last load pass: 0 before the first pass and -1 once the loop has stopped;
     * isExpired reads it.
     */
    private long interstitialLoadTime = 0L;

    private InterstitialAdWrapper currentInterstitial = null;

    /**
     * Once initialized, repeated calls are ignored. A null context or empty id leaves the manager
     * uninitialized, so a later call can still succeed. The first pass is posted rather than run
     * directly, so it happens on the main looper.
     */
    public void initInterstitial(Context context, String adId) {
        if (interstitialInitialized) {
            Util.log("it ad has init");
            return;
        }
        if (context == null) {
            Util.log("it ad context is null");
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            Util.log("it adId is empty");
            return;
        }
        interstitialAdContext = new AdInfo(context, adId);
        mainHandler.post(this::loadInterstitial);
        interstitialInitialized = true;
    }

    /**
     * Builds the event payload with the code stored as a string; for example, type "it" and code 3
     * give {"type":"it","mediation":"none","code":"3"}.
     */
    private String buildEventJson(String type, String mediation, int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("mediation", mediation);
            json.put("code", String.valueOf(code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Sent once for each opened ad, with type "mediation", the adapter name from AdapterNameMapper
     * and code 0.
     */
    private void reportMediation(String mediation, String type) {
        if (eventListener != null) {
            String adapterName = AdapterNameMapper.getAdapterName(mediation, type);
            eventListener.onResult(adEventName, buildEventJson("mediation", adapterName, 0));
        }
    }

    private void reportLoadResult(int code, String type) {
        if (eventListener != null) {
            eventListener.onResult(adEventName, buildEventJson(type, "none", code));
        }
    }

    /**
     * Drops in-flight wrappers that report themselves expired before a new one is started.
     */
    private void loadInterstitial() {
        if (!interstitialAds.isEmpty()) {
            for (Map.Entry<Integer, InterstitialAdWrapper> entry : interstitialAds.entrySet()) {
                if (entry.getValue().isExpired()) {
                    interstitialAds.remove(entry.getKey());
                }
            }
        }
        // Both early returns set the load time to -1 and post no next pass. The loop then stays
        // stopped until retryIfExpired sees -1 and restarts it.
        if (interstitialAdContext == null) {
            Util.log("InterstitialAdContext is null, may be not init.");
            interstitialLoadTime = -1;
            return;
        }

        if (interstitialAdList.size() >= interstitialLimit) {
            Util.log("InterstitialAdList size is reach limit: " + interstitialLimit);
            interstitialLoadTime = -1;
            return;
        }
        interstitialLoadTime = Util.timestamp();
        InterstitialAdWrapper adWrapper = new InterstitialAdWrapper();
        interstitialAds.put(adWrapper.hashCode(), adWrapper);
        // On success the callback moves the ad into the ready list and wakes waiting listeners; on
        // failure it records the error for show to report. Either way it reports the outcome's
        // code under type "it" and stops tracking the wrapper.
        adWrapper.loadAd(interstitialAdContext.getContext(), interstitialAdContext.getAdId(), (event, adResult) -> {
            Util.log("InterstitialAd load: " + event + " error:" + adResult.getMessage());
            switch (event) {
                case ON_LOADED:
                    interstitialError = null;
                    interstitialAdList.add(adWrapper);
                    notifyInterstitialListeners();
                    AnalyticsManager.trackAdRevenue( adWrapper.getInterstitialAd());
                    break;
                case ON_FAILED:
                    interstitialError = adResult;
                    break;
            }
            reportLoadResult(adResult.getCode(), "it");
            interstitialAds.remove(adWrapper.hashCode());
        });
        // The next pass is scheduled whether or not this load succeeds, so several loads can be in
        // flight at once; only reaching the ready-list limit ends the loop.
        int time = getRandomDelay(12);
        Util.log("autoLoadInterstitialAd delay: " + time);
        mainHandler.postDelayed(this::loadInterstitial, time);
    }

    /**
     * Returns milliseconds between delaySec and twice delaySec. nextInt(delaySec + 1) yields 0 to
     * delaySec, so for 12 the delay is 12000 to 24000 ms.
     */
    public static int getRandomDelay(int delaySec) {
        Random random = new Random();
        return 1000*(random.nextInt(delaySec + 1) + delaySec);
    }

    /**
     * The resource must hold an integer, or parseInt throws. A value of 0 or less keeps defLimit;
     * for example, "0" leaves the interstitial limit at 5.
     */
    private int readLimit(Context context, int resId, int defLimit) {
        int adLimit = Integer.parseInt(context.getString(resId));
        if(adLimit > 0){
            defLimit = adLimit;
        }
        return defLimit;
    }

    /**
     * A load time of -1 means the loop stopped, so it counts as expired. 0 means no pass has
     * started, so it does not. Otherwise the pass is expired once more than 60 Util.timestamp
     * units have passed; for example, a pass started at 1000 is expired at 1061.
     */
    private boolean isExpired(long loadTime) {
        if (loadTime == -1) {
            return true;
        }
        long current = Util.timestamp();
        if (loadTime > 0 && current - loadTime > 60) {
            return true;
        }
        return false;
    }

    /**
     * Restarts the loop one second later through the main handler.
     */
    private void retryIfExpired(long loadTime, Runnable callback) {
        if (isExpired(loadTime)) {
            mainHandler.postDelayed(callback, 1000);
        }
    }

    /**
     * Each call first revives a stalled loop. With nothing ready, it fails with the last load
     * error, or with code -8 when no load has failed since the last success. Otherwise the oldest
     * ad is removed from the pool, so each ad is shown at most once.
     */
    public void showInterstitial(Activity activity, OnAdCompleteListener listener) {
        if (interstitialInitialized){
            retryIfExpired(interstitialLoadTime, this::loadInterstitial);
        }
        if (interstitialAdList.size() == 0) {
            listener.onComplete(false, interstitialError == null ? AdResult.fromCode(-8) : interstitialError);
            return;
        }
        // The callbacks read this ad, not the field, which a later show replaces.
        InterstitialAdWrapper shown = interstitialAdList.remove(0);
        currentInterstitial = shown;
        currentInterstitial.showAd(activity, (event, adResult) -> {
            switch (event) {
                // A close counts as success only if the wrapper reports that the ad was actually
                // shown; otherwise the listener gets code -1.
                case ON_CLOSED:
                    if (shown.isShown()) {
                        listener.onComplete(true, adResult);
                        reportEventDelayed("pp_sdk_interstitialAds");
                    } else {
                        listener.onComplete(false, AdResult.fromCode(-1));
                    }
                    break;
                case ON_FAILED:
                    listener.onComplete(false, adResult);
                    break;
                case ON_OPENED:
                    reportMediation(shown.getMediationAdapterName(), "it");
                    break;
            }
        });
    }

    /**
     * Calls back at once when ads are ready; otherwise the listener is queued until the next
     * successful load.
     */
    public void addInterstitialListener(OnAdNumCompleteListener listener) {
        int size = interstitialAdList.size();
        if(size > 0){
            listener.onComplete(size);
        }else{
            interstitialLoadListeners.add(listener);
        }
    }
    //---------------------------- interstitialEnd ------------------------------------------//

    //---------------------------- rewarded ------------------------------------------//
    private AdResult rewardedError = null;

    private final Map<Integer, RewardedAdWrapper> rewardedAds = new ConcurrentHashMap<>();
    private final List<RewardedAdWrapper> rewardedAdList = new ArrayList<>();
    private final List<OnAdNumCompleteListener> rewardedLoadListeners = new ArrayList<>();
    private AdInfo rewardedAdContext = null;

    private long rewardedLoadTime = 0L;

    private RewardedAdWrapper currentRewarded = null;

    /**
     * Same rules as initInterstitial, except that a repeat call returns without logging.
     */
    public void initRewarded(Context context, String adId) {
        if (rewardedInitialized) {
            return;
        }
        if (context == null) {
            Util.log("context is null");
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            Util.log("adId is empty");
            return;
        }
        rewardedAdContext = new AdInfo(context, adId);
        mainHandler.post(this::loadRewarded);
        rewardedInitialized = true;
    }

    /**
     * Same pass as loadInterstitial, using the rewarded pool, a 15 to 30 second delay and type
     * "rw".
     */
    private void loadRewarded() {
        if (!rewardedAds.isEmpty()) {
            for (Map.Entry<Integer, RewardedAdWrapper> entry : rewardedAds.entrySet()) {
                if (entry.getValue().isExpired()) {
                    rewardedAds.remove(entry.getKey());
                    Util.log("load remove " + entry.getKey());
                }
            }
        }
        if (rewardedAdContext == null) {
            Util.log("RewardedAdContext is null");
            rewardedLoadTime = -1;
            return;
        }
        if (rewardedAdList.size() >= rewardedLimit) {
            Util.log("RewardedAdList size is reach limit: " + rewardedLimit);
            rewardedLoadTime = -1;
            return;
        }
        rewardedLoadTime = Util.timestamp();
        RewardedAdWrapper adWrapper = new RewardedAdWrapper();
        Util.log("load " + adWrapper.hashCode());
        rewardedAds.put(adWrapper.hashCode(), adWrapper);
        adWrapper.loadAd(rewardedAdContext.getContext(), rewardedAdContext.getAdId(), (event, adResult) -> {
            Util.log("RewardedAd load: " + event + " error:" + adResult.getMessage());
            switch (event) {
                case ON_LOADED:
                    rewardedError = null;
                    rewardedAdList.add(adWrapper);
                    notifyRewardedListeners();
                    AnalyticsManager.trackAdRevenue( adWrapper.getRewardedAd());
                    break;
                case ON_FAILED:
                    rewardedError = adResult;
                    break;
            }
            reportLoadResult(adResult.getCode(), "rw");
            rewardedAds.remove(adWrapper.hashCode());
            Util.log("load remove " + adWrapper.hashCode());
        });
        int time = getRandomDelay(15);
        Util.log("autoLoadRewardedAd delay: " + time);
        mainHandler.postDelayed(this::loadRewarded, time);
    }

    /**
     * Same flow as showInterstitial, but success on close depends on isRewarded, so closing before
     * the reward is earned yields code -1.
     */
    public void showRewarded(Activity activity, OnAdCompleteListener listener) {
        if (rewardedInitialized){
            retryIfExpired(rewardedLoadTime, this::loadRewarded);
        }
        if (rewardedAdList.size() == 0) {
            listener.onComplete(false, rewardedError == null ? AdResult.fromCode(-8) : rewardedError);
            return;
        }
        // The callbacks read this ad, not the field, which a later show replaces.
        RewardedAdWrapper shown = rewardedAdList.remove(0);
        currentRewarded = shown;
        Util.log("PPRewardedAd show hash: " + currentRewarded.hashCode());
        currentRewarded.showAd(activity, (event, adResult) -> {
            switch (event) {
                case ON_CLOSED:
                    if (shown.isRewarded()) {
                        listener.onComplete(true, adResult);
                        reportEventDelayed("pp_sdk_rewardedAds");
                    } else {
                        listener.onComplete(false, AdResult.fromCode(-1));
                    }
                    break;
                case ON_FAILED:
                    listener.onComplete(false, adResult);
                    break;
                case ON_OPENED:
                    reportMediation(shown.getMediationAdapterName(), "rw");
                    break;
            }
        });
    }

    public void addRewardedListener(OnAdNumCompleteListener listener) {
        int size = rewardedAdList.size();
        if(size > 0){
            listener.onComplete(size);
        }else{
            rewardedLoadListeners.add(listener);
        }
    }
    //---------------------------- rewardedEnd ------------------------------------------//

    //---------------------------- banner ------------------------------------------//
    private AdResult bannerError = null;

    private final Map<Integer, BannerAd> bannerAds = new ConcurrentHashMap<>();
    private final List<BannerAd> bannerAdList = new ArrayList<>();
    private final List<OnAdNumCompleteListener> bannerLoadListeners = new ArrayList<>();
    private AdInfo bannerAdContext = null;

    private long bannerLoadTime = 0L;

    private BannerAd currentBanner = null;
    public int getBannerCount() {
       return bannerAdList.size();
    }

    /**
     * An empty argument falls back to the string resource. The test device id is set before the
     * suite launches, but only when one of the two is non-empty.
     */
    public static void openTestSuite(Context context, String testDevice) {
        if (TextUtils.isEmpty(testDevice)) {
            testDevice = context.getString(R.string.gms_ads_test_device_id);
        }
        if (!TextUtils.isEmpty(testDevice)) {
            setTestDeviceId(testDevice);
        }
        MediationTestSuite.setAdRequest(AdManager2.createAdRequest());
        MediationTestSuite.launch(context);
    }

    /**
     * Replaces the global MobileAds request configuration with one that names only this device.
     */
    private static void setTestDeviceId(String testDevice) {
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add(testDevice);
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * Same rules as initRewarded, applied to the banner pool.
     */
    public void initBanner(Context context, String adId) {
        if (bannerInitialized) {
            return;
        }
        if (context == null) {
            Util.log("context is null");
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            Util.log("adId is empty");
            return;
        }
        bannerAdContext = new AdInfo(context, adId);
        mainHandler.post(this::loadBanner);
        bannerInitialized = true;
    }


    //banner
    private void loadBanner() {
        // Same pass as loadInterstitial for banners, with a 20 to 40 second delay and type "BN".
        if (!bannerAds.isEmpty()) {
            for (Map.Entry<Integer, BannerAd> entry : bannerAds.entrySet()) {
                if (entry.getValue().isExpired()) {
                    bannerAds.remove(entry.getKey());
                }
            }
        }
        if (bannerAdContext == null) {
            Util.log("BannerAdContext is null");
            bannerLoadTime = -1;
            return;
        }
        if (bannerAdList.size() >= bannerLimit) {
            Util.log("BannerAdList size is reach limit: " + bannerLimit);
            bannerLoadTime = -1;
            return;
        }
        bannerLoadTime = Util.timestamp();
        BannerAd adWrapper = new BannerAd();
        bannerAds.put(adWrapper.hashCode(), adWrapper);
        adWrapper.loadAd(bannerAdContext.getContext(), bannerAdContext.getAdId(), (event, adResult) -> {
            Util.log("BannerAd load: " + event + " error:" + adResult.getMessage());
            switch (event) {
                case ON_LOADED:
                    bannerError = null;
                    bannerAdList.add(adWrapper);
                    notifyBannerListeners();
                    AnalyticsManager.trackAdRevenue( adWrapper.getAdView());
                    break;
                case ON_FAILED:
                    bannerError = adResult;
                    break;
            }
            reportLoadResult(adResult.getCode(), "BN");
            bannerAds.remove(adWrapper.hashCode());
        });
        int time = getRandomDelay(20);
        Util.log("autoLoadBannerAd delay: " + time);
        mainHandler.postDelayed(this::loadBanner, time);
    }

    /**
     * Removes the oldest banner from the pool and destroys it, which leaves room for the load loop
     * to refill the pool. With no banner ready, it fails with the last load error or code -8.
     */
    public void closeBanner(OnAdCompleteListener listener) {
        if (bannerInitialized) {
            retryIfExpired(bannerLoadTime, this::loadBanner);
        }
        if (bannerAdList.size() == 0) {
            listener.onComplete(false, bannerError == null ? AdResult.fromCode(-8) : bannerError);
            return;
        }
        currentBanner = bannerAdList.remove(0);
        currentBanner.destroyAd((event, adResult) -> {
            switch (event) {
                case ON_FAILED:
                    listener.onComplete(false, adResult);
                    break;
                case ON_CLOSED:
                    listener.onComplete(true, adResult);
                    break;
            }
        });
    }

    /**
     * Hides the oldest banner but keeps it in the pool, so a later showBanner can bring it back.
     * With no banner ready, the fallback code is -7 rather than -8, and this method does not
     * revive the load loop.
     */
    public void hideBanner(OnAdCompleteListener listener) {
        if (bannerAdList.size() == 0) {
            listener.onComplete(false, bannerError == null ? AdResult.fromCode(-7) : bannerError);
            return;
        }
        BannerAd adWrapper = bannerAdList.get(0);
        adWrapper.hideAd((event, adResult) -> {
            switch (event){
                case ON_FAILED:
                    listener.onComplete(false, adResult);
                    break;
                case ON_HIDDEN:
                    listener.onComplete(true, adResult);
                    break;
            }
        });
    }

    public void addBannerListener(OnAdNumCompleteListener listener) {
        int size = bannerAdList.size();
        if(size > 0){
            listener.onComplete(size);
        }else{
            bannerLoadListeners.add(listener);
        }
    }

    /**
     * Shows the oldest banner without removing it, so repeated calls reuse the same one; only
     * closeBanner takes a banner out of the pool.
     */
    public void showBanner(Activity activity, String style, OnAdCompleteListener listener) {
        if (bannerAdList.size() == 0) {
            listener.onComplete(false, bannerError == null ? AdResult.fromCode(-8) : bannerError);
            return;
        }
        BannerAd adWrapper = bannerAdList.get(0);
        adWrapper.showAd(activity, style, (event, adResult) -> {
            switch (event) {
                // Success is reported when the banner opens, together with the mediation and
                // delayed event reports; every showBanner call that opens a banner reports again.
                case ON_OPENED:
                    listener.onComplete(true, adResult);
                    reportMediation(adWrapper.getMediationAdapterName(), "BN");
                    reportEventDelayed("pp_sdk_bannerAds");
                    break;
                case ON_FAILED:
                    listener.onComplete(false, adResult);
                    break;
            }
        });
    }

}
