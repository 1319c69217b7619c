/*
 * Robolectric tests that drive the SDK's ad features through the WebView bridge, as the game page
 * would. Each test then checks the callback scripts the page receives, the banner views in the
 * activity and the analytics logs. They cover unnamed ads per kind, ads under a caller-given name,
 * error codes for bad or missing ads, the self-reloading pools, and how adapter class names map to
 * networks. Each test first calls startApp, so the bridge comes from a freshly started activity.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.AdView;
import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.lib.AdapterNameMapper;
import com.seldalia.play68appsdk.manager.AdManager2;
import com.seldalia.play68appsdk.utils.Util;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** Ads by kind or by name, and the self-reloading pools. */
public class AdsTest extends AppTestBase {
    private static final String UNIT = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Waits for the first callback under that name and returns its code; these tests treat 0 as
     * success.
     */
    private static int code(String callback) throws Exception {
        return callback(callback).getInt("code");
    }

    /**
     * The first AdView anywhere in the window, or null when no banner is attached.
     */
    private AdView banner() {
        return find((android.view.ViewGroup) activity.getWindow().getDecorView(), AdView.class);
    }

    /**
     * Unnamed ads report to callbacks named after their kind, such as banner:loaded. A shown
     * interstitial or rewarded video reports opened and then closed, and closing the banner
     * removes its view.
     */
    @Test
    public void unnamedAdsLoadAndShowWithThePagesCallbacks() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.getBannerAsync(UNIT);
        page.getInterstitialAdAsync(UNIT);
        page.getRewardedVideoAsync(UNIT);
        assertEquals(0, code("banner:loaded"));
        assertEquals(0, code("interstitial:loaded"));
        assertEquals(0, code("rewarded_video:loaded"));
        assertNotNull(banner());

        page.showAsync("interstitial");
        assertEquals(0, code("interstitial:opened"));
        assertEquals(0, code("interstitial:closed"));
        page.showAsync("rewarded_video");
        assertEquals(0, code("rewarded_video:opened"));
        assertEquals(0, code("rewarded_video:closed"));

        page.closeBannerAsync();
        // The looper is run before the check so that queued main-thread work from the close has
        // finished.
        idle();
        assertNull(banner());
        // the ad events reach analytics
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(l -> l.startsWith("pp_sdk_ad ") && l.contains("type=show_inter")));
        // The rewarded-video analytics event appears only after the clock runs about a second
        // further.
        idle(Duration.ofMillis(1100));
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(l -> l.startsWith("pp_sdk_rewardedAds ")));
    }

    /**
     * A show under a name that was never loaded answers that name with -5 and leaves the unnamed
     * ads usable. Two banner loads in a row leave exactly one AdView in the content view.
     */
    @Test
    public void unnamedAdsOutliveAMissingNameAndASecondBannerReplacesTheFirst() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.getInterstitialAdAsync(UNIT);
        page.getRewardedVideoAsync(UNIT);
        code("interstitial:loaded");
        code("rewarded_video:loaded");
        page.showAsyncV3("nothing", "interstitial");
        page.showAsyncV3("nothing", "rewarded_video");
        // Both failed shows answer under nothing:error, so the second answer is read with index 1.
        assertEquals(-5, callback("nothing:error", 1).getInt("code"));
        page.showAsync("interstitial");
        assertEquals(0, code("interstitial:opened"));
        page.showAsync("rewarded_video");
        assertEquals(0, code("rewarded_video:opened"));

        page.getBannerAsync(UNIT);
        page.getBannerAsync(UNIT);
        code("banner:loaded");
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // Counts the content view's direct AdView children; 1 means the second banner replaced the
        // first instead of stacking on it.
        int banners = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) banners++;
        }
        assertEquals(1, banners);
    }

    /**
     * Named ads report under their own name. The position string sets the banner's gravity and
     * margin, a second hide fails with -7, and an interstitial already shown cannot be shown
     * again.
     */
    @Test
    public void namedAdsLoadShowHideAndClose() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.getBannerAsyncV3("topBanner", UNIT);
        page.getInterstitialAdAsyncV3("levelEnd", UNIT);
        page.getRewardedVideoAsyncV3("revive", UNIT);
        assertEquals(0, code("topBanner:loaded"));
        assertEquals(0, code("levelEnd:loaded"));
        assertEquals(0, code("revive:loaded"));

        // x:top:20 places the banner top-centre with a 20 px top margin.
        page.showBannerAsyncV3("topBanner", "x:top:20");
        idle();
        assertEquals(0, code("topBanner:opened"));
        FrameLayout.LayoutParams top = (FrameLayout.LayoutParams) banner().getLayoutParams();
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, top.gravity);
        assertEquals(20, top.topMargin);

        page.hideBannerAsyncV3("topBanner");
        assertEquals(0, code("topBanner:hidden"));
        // Hiding a banner that is already hidden is an error with code -7.
        page.hideBannerAsyncV3("topBanner");
        assertEquals(-7, code("topBanner:error"));
        // With an empty middle part and -30, the banner goes to the bottom with a 30 px bottom
        // margin.
        page.showBannerAsyncV3("topBanner", "x::-30");
        idle();
        FrameLayout.LayoutParams bottom = (FrameLayout.LayoutParams) banner().getLayoutParams();
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, bottom.gravity);
        assertEquals(30, bottom.bottomMargin);
        page.closeBannerAsyncV3("topBanner");
        assertEquals(0, code("topBanner:closed"));
        assertNull(banner());

        page.showAsyncV3("levelEnd", "interstitial");
        assertEquals(0, code("levelEnd:opened"));
        assertEquals(0, code("levelEnd:closed"));
        // analytics hears the adapter that served the shown ad
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(l -> l.startsWith("pp_sdk_ad ") && l.contains("mediation=admob")));
        page.showAsyncV3("levelEnd", "interstitial");
        assertEquals(-5, code("levelEnd:error"));
        page.showAsyncV3("revive", "rewarded_video");
        assertEquals(0, code("revive:opened"));
        assertEquals(0, code("revive:closed"));
    }

    /**
     * Error codes are -4 for an empty unit id and -5 for showing an ad that was not loaded. -9
     * comes once maxLoadedAds is reached, and -11 about 5 s after a load made while IS_AD_MOB_INIT
     * is false.
     */
    @Test
    public void adErrorCodes() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.getInterstitialAdAsync("");
        assertEquals(-4, code("interstitial:error"));
        page.showAsync("rewarded_video");
        assertEquals(-5, code("rewarded_video:error"));

        // maxLoadedAds is static and not reset by AppTestBase, so finally restores it to keep the
        // limit of 1 out of later tests.
        int max = AdManager2.maxLoadedAds;
        AdManager2.maxLoadedAds = 1;
        try {
            page.getInterstitialAdAsyncV3("first", UNIT);
            code("first:loaded");
            page.getInterstitialAdAsyncV3("second", UNIT);
            assertEquals(-9, code("second:error"));
        } finally {
            AdManager2.maxLoadedAds = max;
        }

        // With the flag false the load waits: no error may arrive by 4.9 s, and -11 must arrive by
        // 5.1 s.
        Util.IS_AD_MOB_INIT = false;
        page.getRewardedVideoAsyncV3("early", UNIT);
        idle(Duration.ofMillis(4900));
        assertFalse(hasCallback("early:error"));
        idle(Duration.ofMillis(200));
        assertEquals(-11, code("early:error"));
    }

    /**
     * Each pooled ad kind loads on init and keeps reloading until its pool is full; showing an ad
     * takes it out of the pool and answers code 0.
     */
    @Test
    public void pooledAdsFillTheirPoolsAndAShownAdLeavesIt() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        assertEquals("yes", page.isSupportAd());
        page.getItAdAsync("itReady");
        page.initItAd(UNIT);
        page.initRwAd(UNIT);
        page.initBnAd(UNIT);
        // The itReady request, made before the pool was started, is answered once the first ad is
        // in, with a count of 1.
        assertEquals(1, callback("itReady").getInt("data"));
        // each pool reloads itself on a timer and stops at its limit (3, 2 and 2 here)
        idle(Duration.ofSeconds(200));
        assertEquals(3, page.getItAd());
        assertEquals(2, page.getRwAd());
        assertEquals(2, page.getBnAd());
        page.getRwAdAsync("rwReady");
        assertEquals(2, callback("rwReady").getInt("data"));

        page.showItAdAsync("itShown");
        assertEquals(0, code("itShown"));
        assertEquals(2, page.getItAd());
        // two shows in a row: each close answers for its own ad
        page.showRwAdAsync("rwShown");
        page.showRwAdAsync("rwAgain");
        assertEquals(0, code("rwShown"));
        assertEquals(0, code("rwAgain"));
        // Two shows of the two pooled rewarded ads empty that pool: 2 - 2 = 0.
        assertEquals(0, page.getRwAd());

        page.showBnAdAsync("bnShown", "x:top:20");
        assertEquals(0, code("bnShown"));
        assertEquals(20, ((FrameLayout.LayoutParams) banner().getLayoutParams()).topMargin);
        page.hideBnAdAsync("bnHidden");
        assertEquals(0, code("bnHidden"));
        assertNull(banner());
        // After a show, a hide and a close, one of the two pooled banners remains.
        page.closeBnAdAsync("bnClosed");
        assertEquals(0, code("bnClosed"));
        assertEquals(1, page.getBnAd());
    }

    /**
     * Showing from an empty pool answers -8, and loadAdTestSuite launches the mediation test
     * suite's activity.
     */
    @Test
    public void anEmptyPoolAnswersMinusEightAndTheTestSuiteOpens() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.showItAdAsync("none");
        assertEquals(-8, code("none"));

        page.loadAdTestSuite("test-device", 1);
        // The launch is delayed, so the clock runs 1.1 s before the started activity is checked.
        idle(Duration.ofMillis(1100));
        assertEquals(MediationTestSuite.ACTION_LAUNCH, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    /**
     * Known adapter classes map to short network names, unknown classes to a name built from the
     * class, and an empty name to unknown; the ad type argument's case varies here.
     */
    @Test
    public void adapterNamesMapToNetworks() {
        assertEquals("admob", AdapterNameMapper.getAdapterName("com.google.ads.mediation.admob.AdMobAdapter", "it"));
        assertEquals("toutiao", AdapterNameMapper.getAdapterName("com.bytedance.TTRewardedAdapter", "rw"));
        assertEquals("_example_foo", AdapterNameMapper.getAdapterName("com.example.FooAdapter", "BN"));
        assertEquals("unknown", AdapterNameMapper.getAdapterName("", "BN"));
    }
}
