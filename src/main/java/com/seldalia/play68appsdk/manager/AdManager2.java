/*
 * Wraps Google Mobile Ads for one Activity: it loads, caches, shows and destroys interstitial,
 * rewarded and banner ads, and reports each outcome through overridable hooks. There are two
 * paths. The unnamed path keeps one ad per format in fields, mirrored under fixed keys. The named
 * path caches ads in maps keyed by a caller-chosen name, up to maxLoadedAds per map. Loads are
 * asynchronous: callbacks store the ad and then fire notifyLoaded, and each show drops the cached
 * entry so an ad is shown once. initAdMob must finish, setting Util.IS_AD_MOB_INIT, before any
 * load, or the load ends in a delayed -11 error. Named banners pass from pending to registered to
 * shown or hidden, and then to destroyed.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.seldalia.play68appsdk.admob.BannerAdListener;
import com.seldalia.play68appsdk.classes.SizeSpec;
import com.seldalia.play68appsdk.utils.DisplayUtils;
import com.seldalia.play68appsdk.utils.Util;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ad Manager
 */
public class AdManager2 {

    // state
    public static String statusError = "error";
    public static String statusLoaded = "loaded";
    public static String statusOpened = "opened";
    public static String statusClosed = "closed";
    public static String statusHidden = "hidden";

    /**
     * Cap checked separately against interstitialAds, rewardedAds and bannerAds. Reaching it makes
     * a named load fail with -9. Only finished loads count, so requests still in flight are not
     * included.
     */
    public static int maxLoadedAds = 10; // Maximum of loaded ads

    // rewards
    private RewardedAd rewardedAd = null;
    /**
     * Named caches keyed by callback name. The unnamed loaders also store their ad here under
     * "interstitial" or "rewarded_video", so that ad counts toward the cap.
     */
    private final Map<String, InterstitialAd> interstitialAds = new HashMap<>();
    private final Map<String, RewardedAd> rewardedAds = new HashMap<>();

    private InterstitialAd interstitialAd = null;

    // banner
    private AdView bannerView;
    /**
     * Banners whose load has been registered, keyed by name. showBanner, hideBanner and
     * destroyNamedBanner look views up here, and its size is what the banner cap counts.
     */
    private final Map<String, AdView> bannerAds = new HashMap<>();
    /**
     * Banners created by loadBannerByName that are not yet registered, each tagged with its start
     * timestamp. A ConcurrentHashMap lets the stale sweep remove entries while iterating without a
     * ConcurrentModificationException.
     */
    private final Map<String, AdView> pendingBanners = new ConcurrentHashMap<>();
    private final Activity activity;

    /**
     * Ad Manager
     *
     * @param activity context
     * @param testDeviceIds androidId test
     */
    public AdManager2(Activity activity, String testDeviceIds) {
        this.activity = activity;
        this.interstitialAd = null;
        this.rewardedAd = null;
        configureTestDevice(testDeviceIds);
    }

    /**
     * A null or empty value leaves the request configuration untouched. Otherwise the whole string
     * becomes one test device id; it is not split.
     */
    private void configureTestDevice(String testDeviceIds) {
        if (TextUtils.isEmpty(testDeviceIds)) {
            return;
        }
        List<String> testDeviceList = new ArrayList<>();
        testDeviceList.add(testDeviceIds);
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceList).build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    /**
     * Forwards activity pause and resume to IronSource, so the host must call these from its own
     * onPause and onResume.
     */
    public void pauseIronSource() {
        IronSource.onPause(activity);
    }

    public void resumeIronSource() {
        IronSource.onResume(activity);
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
    }

    /**
     * track ad event
     *
     * @param eventName event name
     */
    public void trackAdEvent(String eventName) {
        onTrackEvent(eventName);
    }

    /**
     * Reads only the unnamed interstitial field, so named cached ads are never reported here, and
     * null means no unnamed ad is waiting.
     */
    public String getInterstitialAdapterName() {
        return interstitialAd != null ? interstitialAd.getResponseInfo().getMediationAdapterClassName() : null;
    }

    public String getRewardedAdapterName() {
        return rewardedAd != null ? rewardedAd.getResponseInfo().getMediationAdapterClassName() : null;
    }

    /**
     * An AdView has no response info until a load completes, so this returns null both before
     * loading and when no unnamed banner exists.
     */
    public String getBannerAdapterName() {
        if (bannerView != null) {
            if (bannerView.getResponseInfo() != null) {
                return bannerView.getResponseInfo().getMediationAdapterClassName();
            }
        }
        return null;
    }

    /**
     * Ad request
     *
     * @return ad request
     */
    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Ad Size
     *
     * @param activity {@link Activity}
     * @return {@link AdSize}
     */
    public static AdSize getAdaptiveBannerSize(Activity activity) {
        // The display width is divided by the scale and truncated to int, and that value is passed
        // as the dp width the adaptive banner API expects. For example, 1080 and 2.625 give
        // 411.43, passed as 411.
        SizeSpec displayInfo = DisplayUtils.getDisplayInfo(activity);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity, (int) (displayInfo.getWidth() / displayInfo.getScale()));
    }

    /**
     * Get the mediation network name from the ad responseInfo.
     *
     * @param ad ad model
     * @return The name mediation network name
     */
    private String getMediationAdapterName(Object ad) {
        // Always returns a non-null name. It falls back to "unknown" for a null ad, a type other
        // than the three handled, a banner without response info, or a null adapter class name.
        String name = "unknown";
        if (ad != null) {
            if (ad instanceof InterstitialAd) {
                name = ((InterstitialAd) ad).getResponseInfo().getMediationAdapterClassName();
            } else if (ad instanceof RewardedAd) {
                name = ((RewardedAd) ad).getResponseInfo().getMediationAdapterClassName();
            } else if (ad instanceof AdView) {
                ResponseInfo responseInfo = ((AdView) ad).getResponseInfo();
                if (responseInfo != null) {
                    name = responseInfo.getMediationAdapterClassName();
                }
            } else {
                name = null;
            }
        }

        if (name != null) {
            return name;
        } else {
            return "unknown";
        }
    }

    /**
     * load interstitial ad
     *
     * @param adId ad id for model
     */
    public void loadInterstitial(String adId) {
        // Checks run in a fixed order. First, uninitialised SDK gives a delayed -11. Next, a
        // missing id gives an immediate -4. Last, an ad already cached reports loaded again
        // without making a new request.
        if (!Util.IS_AD_MOB_INIT) {
            scheduleErrorCallback("interstitial");
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("InterstitialAd require adId");
            notifyError("interstitial", -4);
            return;
        }

        if (interstitialAd != null) {
            notifyLoaded("interstitial");
            return;
        }

        InterstitialAd.load(activity, adId, createAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The field and the map entry both hold the ad: showInterstitial reads the field,
                // and the map entry makes the ad count toward the named cap. Listeners hear loaded
                // before the map entry is written.
                interstitialAd = ad;
                Util.log("InterstitialAd load mediation: " + getMediationAdapterName(ad));
                notifyLoaded("interstitial");
                interstitialAds.put("interstitial", ad);
                AnalyticsManager.trackAdRevenue(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                notifyError("interstitial", adError.getCode());
            }
        });
    }

    /**
     * load rewarded ad
     *
     * @param adId ad id
     */
    public void loadRewarded(String adId) {
        if (!Util.IS_AD_MOB_INIT) {
            scheduleErrorCallback("rewarded_video");
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("RewardedVideoAd require adId");
            notifyError("rewarded_video", -4);
            return;
        }

        if (rewardedAd != null) {
            notifyLoaded("rewarded_video");
            return;
        }
        RewardedAd.load(activity, adId, createAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                Util.log("RewardedAd load mediation: " + getMediationAdapterName(ad));
                notifyLoaded("rewarded_video");
                rewardedAds.put("rewarded_video", ad);
                AnalyticsManager.trackAdRevenue(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                notifyError("rewarded_video", adError.getCode());
            }
        });
    }

    /**
     * load ad banner
     *
     * @param adId banner ad id
     */
    public void loadBanner(String adId) {
        // Uses the same guard order as the other unnamed loaders. Unlike them, it has no cached-ad
        // shortcut, so every call replaces the current banner.
        if (!Util.IS_AD_MOB_INIT) {
            scheduleErrorCallback("banner");
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("BannerAd require adId");
            notifyError("banner", -4);
            return;
        }

        // A banner from an earlier call is removed and destroyed first. This banner is attached
        // bottom-centred right away, before its load has finished.
        destroyBanner();
        bannerView = new AdView(activity);
        bannerView.setAdSize(getAdaptiveBannerSize(activity));
        bannerView.setAdUnitId(adId);
        bannerView.setAdListener(new BannerAdListener(this, "banner", bannerView));
        bannerView.loadAd(createAdRequest());

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        layout.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        if (bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }

        // addContentView layers the banner above the activity's existing content instead of
        // inserting it into the layout, so it overlays the bottom edge.
        activity.addContentView(bannerView, layout);

        AnalyticsManager.trackAdRevenue(bannerView);
    }

    /**
     * These notify methods are the single funnel from this class and from BannerAdListener into
     * the hooks. notifyShown carries type and adapter to onAdOpenedWithMediation, while
     * notifyBannerShown goes to onAdOpened without them.
     */
    public void notifyLoaded(String placementId) {
        onAdLoaded(placementId);
    }

    /**
     * notify ad closed
     *
     * @param placementId placement id
     */
    public void notifyClosed(String placementId) {
        onAdClosed(placementId);
    }

    /**
     * notify shown
     *
     * @param placementId placement id
     */
    public void notifyShown(String placementId, String type, String adapter) {
        onAdOpenedWithMediation(placementId, type, adapter);
    }

    /**
     * notify ad event error
     *
     * @param placementId placement id
     * @param errorCode error code, This code refers to common errors.
     */
    public void notifyError(String placementId, int errorCode) {
        onAdFailed(placementId, errorCode);
    }

    /**
     * notify banner hidden
     *
     * @param placementId placement id
     */
    public void notifyHidden(String placementId) {
        onAdHidden(placementId);
    }

    public void notifyBannerShown(String placementId) {
        onAdOpened(placementId);
    }

    /**
     * Event hooks with empty bodies here; a subclass overrides the ones it reports.
     */
    public void onAdLoaded(String adType) {
    }

    /**
     * Codes raised in this class are: -1 for a rewarded ad dismissed without a reward, -4 for a
     * missing ad id, -5 for nothing cached under the name, -7 for a banner that is not attached,
     * -9 for a full cache and -11 for an uninitialised SDK. Any other value is an SDK error code
     * passed through.
     */
    public void onAdFailed(String adType, int errorCode) {
    }

    public void onAdOpened(String adType) {
    }

    public void onAdOpenedWithMediation(String adName, String adType, String mediationClass) {
    }

    public void onAdClosed(String adType) {
    }

    public void onAdHidden(String adType) {
    }

    public void onTrackEvent(String eventName) {
    }

    /**
     * create error status
     *
     * @param placementId placement id
     */
    private void scheduleErrorCallback(String placementId) {
        // The error arrives 5000 ms later on the main thread. The request itself is never retried,
        // so the caller must load again once initialisation has finished.
        Util.getMainHandler().postDelayed(() -> notifyError(placementId, -11), 5000L);
    }

    /**
     * load named interstitial ad
     *
     * @param cbName cb
     */
    public void loadNamedInterstitial(String cbName, String adId) {
        // An empty name only logs, because there is no name to report a failure to, so no hook
        // fires at all.
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        if (!Util.IS_AD_MOB_INIT) {
            scheduleErrorCallback(cbName);
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("require adId");
            notifyError(cbName, -4);
            return;
        }

        // The count includes the unnamed "interstitial" entry. With the default cap of 10, nine
        // named ads plus one unnamed ad already reject the next named load with -9.
        if (interstitialAds.size() >= maxLoadedAds) {
            notifyError(cbName, -9);
            return;
        }

        InterstitialAd.load(activity, adId, createAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // Loading again under a name already in use overwrites the earlier ad in the map.
                // Only the newest ad can then be shown.
                interstitialAds.put(cbName, ad);
                notifyLoaded(cbName);
                AnalyticsManager.trackAdRevenue(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                notifyError(cbName, adError.getCode());
            }
        });
    }

    /**
     * show cached interstitial ad
     *
     * @param cbName interstitial name
     */
    public void showCachedInterstitial(String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        // A local, so the unnamed ad in the shared field is neither replaced nor lost.
        InterstitialAd interstitialAd = interstitialAds.get(cbName);
        // -5 means nothing is cached under this name, either because it was never loaded or
        // because it was already shown and removed.
        if (interstitialAd == null) {
            notifyError(cbName, -5);
            return;
        }

        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                notifyClosed(cbName);
                trackAdEvent("pp_sdk_interstitialAds");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                notifyError(cbName, adError.getCode());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                notifyShown(cbName, "interstitial", getMediationAdapterName(interstitialAd));
            }
        });

        // The entry is removed right after show() is called, not on dismissal. A second show with
        // the same name therefore gets -5 even while the first ad is still on screen.
        interstitialAd.show(activity);
        interstitialAds.remove(cbName);
    }

    /**
     * show ad interstitial
     */
    public void showInterstitial() {
        if (interstitialAd == null) {
            notifyError("interstitial", -5);
            return;
        }

        // The callbacks come after the field is cleared below, so they name this ad.
        final InterstitialAd shownAd = interstitialAd;
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                notifyClosed("interstitial");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                notifyError("interstitial", adError.getCode());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                notifyShown("interstitial", "interstitial", getMediationAdapterName(shownAd));
                trackAdEvent("pp_sdk_interstitialAds");
            }
        });
        // Clearing both the field and the "interstitial" map entry makes the next loadInterstitial
        // fetch a fresh ad instead of re-reporting this one as loaded. This path tracks its event
        // when the ad is shown, while the cached path tracks on dismissal.
        interstitialAd.show(activity);
        interstitialAds.remove("interstitial");
        interstitialAd = null;
    }

    /**
     * load named video reward
     */
    public void loadNamedRewarded(String cbName, String adId) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        if (!Util.IS_AD_MOB_INIT) {
            scheduleErrorCallback(cbName);
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("require adId");
            notifyError(cbName, -4);
            return;
        }

        // Same cap rule as named interstitials. The unnamed "rewarded_video" entry also occupies
        // one of the slots.
        if (rewardedAds.size() >= maxLoadedAds) {
            notifyError(cbName, -9);
            return;
        }

        RewardedAd.load(activity, adId, createAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                Util.log("RewardedAd load mediation: " + getMediationAdapterName(ad));
                // Stored before notifyLoaded, so a listener that reacts by calling
                // showCachedRewarded with this name finds the ad.
                rewardedAds.put(cbName, ad);
                notifyLoaded(cbName);
                AnalyticsManager.trackAdRevenue(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                notifyError(cbName, adError.getCode());
            }
        });
    }

    /**
     * show cached rewarded ad
     *
     * @param cbName interstitial name
     */
    public void showCachedRewarded(String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        // A local, so the unnamed ad in the shared field is neither replaced nor lost.
        RewardedAd rewardedAd = rewardedAds.get(cbName);
        if (rewardedAd == null) {
            Util.error("mRewardedAd null");
            notifyError(cbName, -5);
            return;
        }

        // The holder is needed because the reward lambda and the dismissal callback must share a
        // value, and captured locals must be effectively final. The SDK sets it in the reward
        // callback, and dismissal reads it.
        final AtomicBoolean rewarded = new AtomicBoolean(false);
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                notifyError(cbName, adError.getCode());
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Dismissal without an earned reward is reported as error -1 instead of closed.
                // The caller can therefore tell a skipped video from a completed one.
                if (rewarded.get()) {
                    notifyClosed(cbName);
                    trackAdEvent("pp_sdk_rewardedAds");
                } else {
                    notifyError(cbName, -1);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Util.log("RewardedAd show mediation: " + getMediationAdapterName(rewardedAd));
                notifyShown(cbName, "rewarded_video", getMediationAdapterName(rewardedAd));
            }
        });
        
        rewardedAd.show(activity, rewardItem -> {
            Util.log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
            rewarded.set(true);
        });
        
        // Removed as soon as show() is called, so each cached rewarded ad can be shown at most
        // once.
        rewardedAds.remove(cbName);
    }

    /**
     * show ad video rewarded base on administration reward
     */
    public void showRewarded() {
        if (rewardedAd == null) {
            notifyError("rewarded_video", -5);
            return;
        }

        final AtomicBoolean rewarded = new AtomicBoolean(false);
        // The callbacks come after the field is cleared below, so they name this ad.
        final RewardedAd shownAd = rewardedAd;
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                notifyError("rewarded_video", adError.getCode());
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (rewarded.get()) {
                    notifyClosed("rewarded_video");
                } else {
                    notifyError("rewarded_video", -1);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Util.log("RewardedAd show mediation: " + getMediationAdapterName(shownAd));
                notifyShown("rewarded_video", "rewarded_video", getMediationAdapterName(shownAd));
                trackAdEvent("pp_sdk_rewardedAds");
            }
        });
        // The reward lambda only flips the flag. Granting the reward is left to whoever handles
        // the closed hook.
        rewardedAd.show(activity, rewardItem -> {
            Util.log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
            rewarded.set(true);
        });

        // destroy
        rewardedAds.remove("rewarded_video");
        // Cleared after show() so the next loadRewarded requests a new ad instead of reporting the
        // shown one as still loaded.
        rewardedAd = null;
    }

    /**
     * destroy ad banner
     */
    public void destroyBanner() {
        // Only the unnamed banner is affected; named banners in bannerAds are left alone. Calling
        // this when no banner exists does nothing.
        if (bannerView != null) {
            if (bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            bannerView.removeAllViews();
            bannerView.destroy();
            bannerView = null;
        }
    }

    /**
     * load named banner
     *
     * @param cbName cb method
     * @param adId ad id
     */
    public void loadBannerByName(String cbName, String adId) {

        // Drop pending banners whose load started more than 180 time units ago
        if (!pendingBanners.isEmpty()) {
            // The sweep runs before the argument checks, so even a call that is later rejected
            // prunes stale entries. Entries are only dropped from the map; their views are not
            // destroyed.
            for (Map.Entry<String, AdView> entry : pendingBanners.entrySet()) {
                long ts = 0;
                try {
                    // A null or non-numeric tag gives a NumberFormatException, which is caught. ts
                    // then stays 0, and the ts > 0 test keeps that entry.
                    ts = Long.parseLong(String.valueOf(entry.getValue().getTag()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The cutoff is the current timestamp minus 180. With now at 1000, an entry tagged
                // 800 is removed (800 < 820) and one tagged 850 is kept.
                if (ts > 0 && ts < Util.timestamp() - 180) {
                    pendingBanners.remove(entry.getKey());
                }
            }
        }

        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("require adId");
            notifyError(cbName, -4);
            return;
        }

        // The cap counts registered banners only; pending ones are not counted. Here the cap check
        // comes before the initialisation check, unlike the interstitial and rewarded loaders.
        if (bannerAds.size() >= maxLoadedAds) {
            notifyError(cbName, -9);
            return;
        }

        if (!Util.IS_AD_MOB_INIT) {
            scheduleErrorCallback(cbName);
            return;
        }

        AdView adView = new AdView(activity);
        // This tag is what the stale sweep above parses. Overwriting it elsewhere would break the
        // age check.
        adView.setTag(Util.timestamp());
        // Recorded as pending before the load starts. registerBanner moves the view into
        // bannerAds, and removePendingBanner drops it.
        pendingBanners.put(cbName, adView);
        adView.setAdSize(getAdaptiveBannerSize(activity));
        adView.setAdUnitId(adId);
        adView.setAdListener(new BannerAdListener(this, cbName, adView));

        // loading ad
        adView.loadAd(createAdRequest());

        AnalyticsManager.trackAdRevenue(adView);
    }

    /**
     * register banner view
     *
     * @param cbName cb method
     * @param adView ad banner view
     */
    public void registerBanner(String cbName, AdView adView) {
        // Promotes a loaded view from pending to shown-able. Registering again under the same name
        // replaces the earlier view in bannerAds without destroying it.
        if (!TextUtils.isEmpty(cbName)) {
            bannerAds.put(cbName, adView);
            pendingBanners.remove(cbName);
        }
    }

    /**
     * show named banner
     *
     * @param cbName cb method
     * @param position position show
     */
    public void showBanner(final String cbName, final String position) {
        AdView adView = bannerAds.get(cbName);
        if (adView == null) {
            notifyError(cbName, -5);
            return;
        }

        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // position must be non-null; the text before the first ':' is ignored. "x:top:50" puts the
        // banner top-centre with a 50 px top margin, "x:center" centres it, and "x:bottom:-20"
        // puts it bottom-centre with a 20 px bottom margin.
        String[] params = position.split(":");
        bannerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        if (params.length > 1) {
            if (params[1].equals("top")) {
                bannerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            } else if (params[1].equals("center")) {
                bannerParams.gravity = Gravity.CENTER;
            }
        }
        // A third segment that does not parse leaves offset at 0, which adds no margin. A positive
        // offset sets the top margin and a negative one sets the bottom margin by its magnitude.
        if (params.length > 2) {
            int offset = 0;
            try {
                offset = Integer.parseInt(params[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (offset > 0) {
                bannerParams.topMargin = offset;
            } else if (offset < 0) {
                bannerParams.bottomMargin = -offset;
            }
        }
        // A view can have only one parent. Detaching it first lets showBanner be called again to
        // move an already visible banner to a new position.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        activity.addContentView(adView, bannerParams);
        notifyBannerShown(cbName);
        trackAdEvent("pp_sdk_bannerAds");
    }

    /**
     * hide named banner
     *
     * @param cbName cb name
     */
    public void hideBanner(String cbName) {
        // Hiding only detaches the view. It stays registered, so showBanner can attach it again
        // without reloading.
        AdView adView = bannerAds.get(cbName);
        if (adView == null) {
            notifyError(cbName, -5);
            return;
        }

        // -7 means the banner is registered but not currently attached, for example when it is
        // hidden twice or was never shown.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
            notifyHidden(cbName);
        } else {
            notifyError(cbName, -7);
        }
    }

    public void destroyNamedBanner(String cbName) {
        AdView adView = bannerAds.get(cbName);
        if (adView == null) {
            notifyError(cbName, -5);
            return;
        }

        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Unlike hideBanner, this releases the view. Removing the entry frees a slot under the
        // banner cap and makes later calls with this name get -5.
        adView.removeAllViews();
        adView.destroy();
        notifyClosed(cbName);
        bannerAds.remove(cbName);
    }

    /**
     * remove loaded banner
     *
     * @param cbName cb method
     */
    public void removePendingBanner(String cbName) {
        // Only forgets the pending entry; the view is not destroyed and its load is not cancelled.
        if (!TextUtils.isEmpty(cbName)) {
            pendingBanners.remove(cbName);
        }
    }

    /**
     * init
     *
     * @param context context
     */
    public static void initAdMob(Context context) {

        // privacy policy
        MetaData privacyMetaData = new MetaData(context);
        // The metadata is committed before MobileAds.initialize starts, so the setting is in place
        // before the mediation adapters initialise.
        privacyMetaData.set("privacy.mode", "none");
        privacyMetaData.commit();

        Util.log("Admob init start");
        // Initialisation is asynchronous, so the "init end" log below is written before this
        // callback runs. Loads made in between fail with the delayed -11 error.
        MobileAds.initialize(context, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterName : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterName);
                if (status != null) {
                    Util.log("Admob Adapter: " + String.format(Locale.ENGLISH, "name: %s, Description: %s, Latency: %d", adapterName, status.getDescription(), status.getLatency()));
                }
            }
            // This flag is the only gate that the load methods check. It is set only after adapter
            // statuses have been reported, and it is never reset in this class.
            Util.IS_AD_MOB_INIT = true;
        });
        Util.log("Admob init end");
    }
}
