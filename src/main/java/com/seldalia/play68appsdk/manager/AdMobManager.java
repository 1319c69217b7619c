/*
 * Wraps the Google Mobile Ads SDK for one Activity. It loads and shows interstitial, rewarded and
 * banner ads, and reports each outcome through empty public hook methods such as onLoaded,
 * onOpened, onClosed and onError. Loads depend on the shared Util.IS_AD_MOB_INIT flag, which
 * initMobileAds sets, and calls made before then report error -11 after a five-second delay. Two
 * APIs coexist: the older methods keep one ad of each kind in single fields, while the V3 methods
 * key loaded ads by a caller-chosen cbName in three maps, so several ads can wait to be shown.
 * Showing a full-screen ad removes it from its field or map, so another load is needed before the
 * next show.
 */
package com.seldalia.play68appsdk.manager;

import static com.seldalia.play68appsdk.lib.Util.error;
import static com.seldalia.play68appsdk.lib.Util.log;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.admob.IBannerAdCallback;
import com.seldalia.play68appsdk.lib.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdMobManager {
    public static String LOADED = "loaded";
    public static String CLOSED = "closed";
    public static String HIDDEN = "hidden";
    public static String OPENED = "opened";
    public static String ERROR = "error";

    /**
     * Tags passed as adType to the hooks by the older API. interstitialTag and rewardedVideoTag
     * are also the map keys under which the older API stores its loaded ad, so a V3 call using the
     * same cbName reaches that same entry.
     */
    public static final String interstitialTag = "interstitial";
    public static final String rewardedVideoTag = "rewarded_video";
    public static final String bannerTag = "banner";

    private final Activity mActivity;
    /**
     * Single-slot ads for the older API. A non-null value means an ad is loaded and not yet shown,
     * so the next load call reports onLoaded without requesting another.
     */
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;
    private AdView mBannerAdView;
    /**
     * Hold the ad most recently taken from a map by a V3 show call. That ad's callbacks read this
     * field to get the mediation name after the map entry has already been removed.
     */
    private InterstitialAd mInterstitialAdV3;
    private RewardedAd mRewardedAdV3;

    /**
     * Ads loaded by the V3 methods, keyed by cbName; a second load under the same name replaces
     * the earlier entry.
     */
    private final Map<String, InterstitialAd> mInterstitialAdMap = new HashMap<>();
    private final Map<String, RewardedAd> mRewardedAdMap = new HashMap<>();
    private final Map<String, AdView> mAdViewMap = new HashMap<>();

    /**
     * Cap on each V3 map. The checks use greater-than, so a map with 10 entries still accepts a
     * load, and loads are refused with error -9 only once it holds 11 or more.
     */
    private static final int MAX_AD_OBJECT_NUM = 10;

    /**
     * Starts the SDK and, in its completion callback, logs each adapter's class name, description
     * and latency before setting Util.IS_AD_MOB_INIT. Until that callback runs, load and banner
     * calls go to lazyError.
     */
    public static void initMobileAds(Context context) {
        MobileAds.initialize(context, initializationStatus -> {
            Map<String, AdapterStatus> map = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : map.keySet()) {
                AdapterStatus status = map.get(adapterClass);
                if(status!=null) {
                    Util.log("Admob Adapter: " + String.format(Locale.ENGLISH, "name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
                }
            }

            Util.IS_AD_MOB_INIT = true;
        });
    }

    /**
     * Reads the test device id from a string resource. MobileAds.setRequestConfiguration is a
     * static, process-wide setting, so it affects every ad request and not only those of this
     * instance.
     */
    public AdMobManager(Activity activity) {
        mActivity = activity;
        mInterstitialAdV3 = null;
        mRewardedAdV3 = null;

        String adMobTestID = activity.getString(R.string.gms_ads_test_device_id);
        initDeviceId(adMobTestID);
    }

    /**
     * 設定test用deviceId
     * @param testDeviceId
     */
    private void initDeviceId(String testDeviceId) {
        // With an empty resource no request configuration is set.
        if (TextUtils.isEmpty(testDeviceId)) return;
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add(testDeviceId);
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * Every load in this class builds a fresh request with no extra options.
     */
    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Forwards the host Activity's resume to IronSource; onPause and onBackPressed below do the
     * same for IronSource and Chartboost.
     */
    public void onResume() {
        IronSource.onResume(mActivity);
    }

    public void onPause() {
        IronSource.onPause(mActivity);
    }

    public void onDestroy() {
    }

    public void onBackPressed() {
        Chartboost.onBackPressed();
    }

    /**
     * Empty event hooks. Every outcome in this class is reported through onLoaded, onOpened,
     * onHidden, onClosed, onError and onLogEvent, so a subclass overriding them receives those
     * events. adType is a fixed tag in the older API and the caller's cbName in the V3 API.
     */
    public void onLogEvent(String eventName) {
    }

    public void onLoaded(String adType) {
    }

    public void onHidden(String adType) {
    }

    public void onOpened(String adType) {
    }

    public void onOpened(String adType, String action, String mediation) {
    }

    public void onClosed(String adType) {
    }

    /**
     * Codes raised in this class: -4 for an empty adId, -5 when nothing is held under the name, -9
     * when the map cap is reached, -11 before initialization, -1 for a rewarded ad closed without
     * a reward, and -7 for hiding a banner that is not attached. Other values come from the SDK's
     * LoadAdError or AdError.
     */
    public void onError(String adType, int code) {
    }

    /**
     * Returns the mediation adapter class name from the ad's response info. It returns "unknown"
     * for a null ad, an unrecognized type or a null class name; only the AdView branch tolerates
     * null response info.
     */
    private String mediationName(Object mAd) {
        String name = "unknown";
        if (mAd != null) {
            String className = null;
            if (mAd instanceof InterstitialAd) {
                className = ((InterstitialAd) mAd).getResponseInfo().getMediationAdapterClassName();
            } else if (mAd instanceof RewardedAd) {
                className = ((RewardedAd) mAd).getResponseInfo().getMediationAdapterClassName();
            } else if (mAd instanceof AdView) {
                ResponseInfo responseInfo = ((AdView) mAd).getResponseInfo();
                if (responseInfo != null) {
                    className = responseInfo.getMediationAdapterClassName();
                }
            }
            if (className != null) {
                name = className;
            }
        }
        return name;
    }

    /**
     * Older interstitial load. It checks the init flag, then adId, then whether an ad is already
     * held, which reports onLoaded at once without a new request.
     */
    public void loadInterstitialAd(String adId) {
        if (!Util.IS_AD_MOB_INIT) {
            lazyError(interstitialTag);
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            error("InterstitialAd require adId");
            onError(interstitialTag, -4);
            return;
        }

        if (mInterstitialAd != null) {
            onLoaded(interstitialTag);
            return;
        }

        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                onError(interstitialTag, loadAdError.getCode());
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The ad is stored in the field and also in the V3 map under interstitialTag, so
                // showInterstitialAdV3(interstitialTag) can show it as well.
                mInterstitialAd = interstitialAd;
                log("InterstitialAd load mediation: " + mediationName(mInterstitialAd));
                onLoaded(interstitialTag);
                putInterstitialAdMap(interstitialTag, mInterstitialAd);
            }
        };
        InterstitialAd.load(mActivity, adId, getAdRequest(),
                interstitialAdLoadCallback);
    }

    /**
     * Shows the single held interstitial, or reports -5 if none is held. The callback is attached
     * before show() so that the showed, dismissed and failed events reach the hooks.
     */
    public void showInterstitialAd() {
        if (mInterstitialAd == null) {
            onError(interstitialTag, -5);
            return;
        }

        // mInterstitialAd is cleared right after show(), so keep the shown ad for the callback
        final InterstitialAd shownAd = mInterstitialAd;
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                onOpened(interstitialTag, interstitialTag, mediationName(shownAd));
                // In the older API the log event fires when the ad appears; the V3 method fires it
                // on dismissal instead.
                onLogEvent("pp_sdk_interstitialAds");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                onClosed(interstitialTag);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onError(interstitialTag, adError.getCode());
            }
        });

        mInterstitialAd.show(mActivity);

        // After show() returns, the ad is dropped from both the map and the field. The next
        // loadInterstitialAd therefore requests a new ad instead of reporting the used one as
        // loaded.
        removeInterstitialAdMap(interstitialTag);
        mInterstitialAd = null;
    }

    /**
     * Same flow as loadInterstitialAd, for rewarded ads stored under rewardedVideoTag.
     */
    public void loadRewardedVideoAd(String adId) {
        if (!Util.IS_AD_MOB_INIT) {
            lazyError(rewardedVideoTag);
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            error("RewardedVideoAd require adId");
            onError(rewardedVideoTag, -4);
            return;
        }

        if (mRewardedAd != null) {
            onLoaded(rewardedVideoTag);
            return;
        }

        RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                onError(rewardedVideoTag, loadAdError.getCode());
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                log("RewardedAd load mediation: " + mediationName(rewardedAd));
                onLoaded(rewardedVideoTag);
                putRewardedAdMap(rewardedVideoTag, rewardedAd);
            }
        };

        RewardedAd.load(mActivity, adId, getAdRequest(),
                rewardedAdLoadCallback);
    }

    public void showRewardedVideoAd() {
        if (mRewardedAd == null) {
            onError(rewardedVideoTag, -5);
            return;
        }

        // Set by the reward listener and read on dismissal. An AtomicBoolean is used because the
        // lambdas need a final holder whose value they can change.
        final AtomicBoolean isReward = new AtomicBoolean(false);
        // mRewardedAd is cleared right after show(), so keep the shown ad for the callback
        final RewardedAd shownAd = mRewardedAd;

        FullScreenContentCallback fullScreenContentCallback
                = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                log("RewardedAd show mediation: " + mediationName(shownAd));
                onOpened(rewardedVideoTag, rewardedVideoTag, mediationName(shownAd));
                onLogEvent("pp_sdk_rewardedAds");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Closing counts as success only after a reward was earned. If the user dismisses
                // before the reward listener fires, isReward is still false and
                // onError(rewardedVideoTag, -1) is reported instead of onClosed.
                if (isReward.get()) {
                    onClosed(rewardedVideoTag);
                } else {
                    onError(rewardedVideoTag, -1);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onError(rewardedVideoTag, adError.getCode());
            }
        };

        mRewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
        OnUserEarnedRewardListener onUserEarnedRewardListener = rewardItem -> {
            log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
            isReward.set(true);
        };
        mRewardedAd.show(mActivity, onUserEarnedRewardListener);

        // Cleared as for interstitials, so a shown rewarded ad is never reported as loaded again.
        removeRewardedAdMap(rewardedVideoTag);
        mRewardedAd = null;
    }

    public void showBannerAd(String adId) {
        if (!Util.IS_AD_MOB_INIT) {
            lazyError(bannerTag);
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            error("BannerAd require adId");
            onError(bannerTag, -4);
            return;
        }

        // Each call closes the earlier banner, then creates a new AdView and loads it before
        // attaching it at bottom-center.
        closeBannerAd();
        mBannerAdView = new AdView(mActivity);
        mBannerAdView.setAdSize(AdSize.SMART_BANNER);
        mBannerAdView.setAdUnitId(adId);
        // The listener gets this manager, bannerTag and the view, so events for this banner are
        // reported under bannerTag. The view is added to the screen right after loadAd starts,
        // before any ad has arrived.
        mBannerAdView.setAdListener(new IBannerAdCallback(this, bannerTag, mBannerAdView));
        mBannerAdView.loadAd(getAdRequest());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        if(mBannerAdView.getParent() != null) {
            ((ViewGroup)mBannerAdView.getParent()).removeView(mBannerAdView);
        }

        mActivity.addContentView(mBannerAdView, layoutParams);
    }

    /**
     * Detaches, empties and destroys the older-API banner, then clears the field so
     * getBannerMediationName returns null. It does nothing when no banner exists.
     */
    public void closeBannerAd() {
        if (mBannerAdView != null) {
            if(mBannerAdView.getParent() != null) {
                ((ViewGroup)mBannerAdView.getParent()).removeView(mBannerAdView);
            }
            mBannerAdView.removeAllViews();
            mBannerAdView.destroy();

            mBannerAdView = null;
        }
    }

    /**
     * Mediation names of the ads the older API currently holds. Each returns null when its field
     * is empty, so after a show they return null until the next load completes.
     */
    public String getRewardVideoMediationName() {
        if (mRewardedAd != null) {
            return mRewardedAd.getResponseInfo().getMediationAdapterClassName();
        }
        return null;
    }

    public String getInterstitialMediationName() {
        if (mInterstitialAd != null) {
            return mInterstitialAd.getResponseInfo().getMediationAdapterClassName();
        }
        return null;
    }

    public String getBannerMediationName() {
        if (mBannerAdView != null && mBannerAdView.getResponseInfo() != null) {
            return mBannerAdView.getResponseInfo().getMediationAdapterClassName();
        }
        return null;
    }

    /**
     * V3 interstitial load. An empty cbName only logs and calls no hook; otherwise the init flag,
     * adId and the map cap are checked, in that order, before the request is made.
     */
    public void loadInterstitialAdV3(final String cbName, String adId) {
        if (TextUtils.isEmpty(cbName)) {
            error("cbName empty");
            return;
        }

        if (!Util.IS_AD_MOB_INIT) {
            lazyError(cbName);
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            error("require adId");
            onError(cbName, -4);
            return;
        }

        if (mInterstitialAdMap.size() > MAX_AD_OBJECT_NUM) {
            //not to load, only for local
            onError(cbName, -9);
            return;
        }

        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                onError(cbName, loadAdError.getCode());
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The ad is stored before onLoaded runs, so a show call made from inside onLoaded
                // finds it.
                putInterstitialAdMap(cbName, interstitialAd);
                onLoaded(cbName);
            }
        };

        InterstitialAd.load(mActivity, adId, getAdRequest(),
                interstitialAdLoadCallback);
    }

    /**
     * Takes the ad stored under cbName into mInterstitialAdV3, attaches callbacks, shows it and
     * removes the entry. A second show under the same name reports -5 until another load
     * completes.
     */
    public void showInterstitialAdV3(final String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            error("cbName empty");
            return;
        }

        mInterstitialAdV3 = mInterstitialAdMap.get(cbName);

        if (mInterstitialAdV3 == null) {
            onError(cbName, -5);
            return;
        }

        mInterstitialAdV3.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Reports cbName as adType and interstitialTag as the action, so hooks can tell
                // the ad kind apart from the caller's name.
                onOpened(cbName, interstitialTag, mediationName(mInterstitialAdV3));
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                onClosed(cbName);
                onLogEvent("pp_sdk_interstitialAds");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onError(cbName, adError.getCode());
            }
        });

        mInterstitialAdV3.show(mActivity);

        removeInterstitialAdMap(cbName);
    }

    /**
     * Rewarded counterpart of loadInterstitialAdV3, with the same check order and error codes.
     */
    public void loadRewardedVideoAdbV3(final String cbName, String adId) {
        if (TextUtils.isEmpty(cbName)) {
            error("cbName empty");
            return;
        }

        if (!Util.IS_AD_MOB_INIT) {
            lazyError(cbName);
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            error("require adId");
            onError(cbName, -4);
            return;
        }

        if (mRewardedAdMap.size() > MAX_AD_OBJECT_NUM) {
            //not to load, only for local
            onError(cbName, -9);
            return;
        }

        RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                onError(cbName, loadAdError.getCode());
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                log("RewardedAd load mediation: " + mediationName(rewardedAd));
                putRewardedAdMap(cbName, rewardedAd);
                onLoaded(cbName);
            }
        };

        RewardedAd.load(mActivity, adId, getAdRequest(),
                rewardedAdLoadCallback);
    }

    /**
     * Like showInterstitialAdV3, with the same reward gate as showRewardedVideoAd: a dismissal
     * without an earned reward reports -1 under cbName.
     */
    public void showRewardedVideoAdV3(final String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            error("cbName empty");
            return;
        }

        mRewardedAdV3 = mRewardedAdMap.get(cbName);

        if (mRewardedAdV3 == null) {
            onError(cbName, -5);
            return;
        }

        final AtomicBoolean isReward = new AtomicBoolean(false);

        FullScreenContentCallback fullScreenContentCallback
                = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                log("RewardedAd show mediation: " + mediationName(mRewardedAdV3));
                onOpened(cbName, rewardedVideoTag, mediationName(mRewardedAdV3));
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (isReward.get()) {
                    onClosed(cbName);
                    // Unlike the older rewarded path, the log event fires only on a rewarded
                    // dismissal.
                    onLogEvent("pp_sdk_rewardedAds");
                } else {
                    onError(cbName, -1);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onError(cbName, adError.getCode());
            }
        };

        mRewardedAdV3.setFullScreenContentCallback(fullScreenContentCallback);
        OnUserEarnedRewardListener onUserEarnedRewardListener = rewardItem -> {
            log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
            isReward.set(true);
        };
        mRewardedAdV3.show(mActivity, onUserEarnedRewardListener);

        removeRewardedAdMap(cbName);
    }

    /**
     * Converts the screen width from pixels to dp and requests an anchored adaptive size for the
     * current orientation. For example, 1080 px at density 2.75 gives 392.7, which the cast
     * truncates to 392 dp.
     */
    public static AdSize getAdSize(Activity mActivity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, adWidth);
    }

    /**
     * Creates a banner for cbName and starts loading it without attaching it. Here the map cap is
     * checked before the init flag, the reverse of the full-screen loads. This method does not add
     * the view to mAdViewMap; realShowBannerAdV3, hide and close find it only after putAdViewMap
     * has stored it under cbName.
     */
    public void loadBannerAdV3(final String cbName, String adId) {
        if (TextUtils.isEmpty(cbName)) {
            error("cbName empty");
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            error("require adId");
            onError(cbName, -4);
            return;
        }

        if (mAdViewMap.size() > MAX_AD_OBJECT_NUM) {
            //not to load, only for local
            onError(cbName, -9);
            return;
        }

        if (!Util.IS_AD_MOB_INIT) {
            lazyError(cbName);
            return;
        }

        AdView adView = new AdView(mActivity);
        // Util.isLive picks the size: true uses getAdSize's adaptive width, false the fixed
        // SMART_BANNER.
        if (Util.isLive(mActivity)) {
            adView.setAdSize(getAdSize(mActivity));
        } else {
            adView.setAdSize(AdSize.SMART_BANNER);
        }
        adView.setAdUnitId(adId);
        adView.setAdListener(new IBannerAdCallback(this, cbName, adView));
        adView.loadAd(getAdRequest());
    }

    /**
     * Attaches a stored banner to the Activity's content at a place parsed from position, then
     * reports onOpened(cbName).
     */
    public void realShowBannerAdV3(final String cbName, String position) {
        AdView adView = mAdViewMap.get(cbName);
        if (adView == null) {
            onError(cbName, -5);
            return;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // position is split on a separator taken from a string resource. Field 0 is not read,
        // field 1 picks the anchor, and field 2 gives an optional vertical offset in pixels.
        String[] infos = position.split(mActivity.getString(R.string.string_split_char));
        // Bottom-center is the default. It is kept when field 1 is missing or matches neither
        // POSITION_TOP nor POSITION_CENTER.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        if (infos.length > 1) {
            if (infos[1].equals(IBannerAdCallback.POSITION_TOP)) {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            } else if (infos[1].equals(IBannerAdCallback.POSITION_CENTER)) {
                layoutParams.gravity = Gravity.CENTER;
            }
        }

        // A positive offset becomes topMargin and a negative one becomes a bottomMargin of its
        // magnitude; for example, a field 2 of -50 sets bottomMargin to 50. A value that fails to
        // parse leaves offset at 0, so no margin is set.
        if (infos.length > 2) {
            int offset = 0;
            try {
                offset = Integer.parseInt(infos[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (offset > 0) {
                layoutParams.topMargin = offset;
            } else if (offset < 0) {
                layoutParams.bottomMargin = -offset;
            }
        }

        // addContentView throws if the view already has a parent, so a banner already on screen is
        // detached first. Showing it again therefore moves it to the new layout.
        if(adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
        }

        mActivity.addContentView(adView, layoutParams);

        onOpened(cbName);
    }

    /**
     * Detaches the banner but keeps it in mAdViewMap and undestroyed, so realShowBannerAdV3 can
     * attach it again. Hiding a banner that is not attached reports -7 instead of onHidden.
     */
    public void hideBannerAdV3(final String cbName) {
        AdView adView = mAdViewMap.get(cbName);
        if (adView == null) {
            onError(cbName, -5);
            return;
        }

        if(adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
            onHidden(cbName);
        }else{
            onError(cbName, -7);
        }
    }

    /**
     * Removes the map entry first, then detaches and destroys the view. Afterwards show, hide and
     * close for this cbName report -5 until a new banner is stored.
     */
    public void closeBannerAdV3(final String cbName) {
        AdView adView = mAdViewMap.get(cbName);
        if (adView == null) {
            onError(cbName, -5);
            return;
        }

        removeAdViewMap(cbName);

        if(adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
        }
        adView.removeAllViews();
        adView.destroy();

        onClosed(cbName);
    }
        ///// INTERNAL CACHED AD CONTEXT //////

    private void putInterstitialAdMap(String cbName, InterstitialAd adView) {
        // Empty names and null ads are ignored; a repeated name replaces the previous entry.
        if (!TextUtils.isEmpty(cbName) && adView != null)
            mInterstitialAdMap.put(cbName, adView);
    }

    private void removeInterstitialAdMap(String cbName) {
        if (!TextUtils.isEmpty(cbName)) {
            mInterstitialAdMap.remove(cbName);
        }
    }

    private void putRewardedAdMap(String cbName, RewardedAd adView) {
        if (!TextUtils.isEmpty(cbName) && adView != null)
            mRewardedAdMap.put(cbName, adView);
    }

    private void removeRewardedAdMap(String cbName) {
        if (!TextUtils.isEmpty(cbName)) {
            mRewardedAdMap.remove(cbName);
        }
    }

    /**
     * Public, unlike the other map helpers, so code outside this class can register a loaded
     * banner under cbName. Within this class it is the only method that adds entries to
     * mAdViewMap.
     */
    public void putAdViewMap(String cbName, AdView adView) {
        if (!TextUtils.isEmpty(cbName) && adView != null)
            mAdViewMap.put(cbName, adView);
    }

    private void removeAdViewMap(String cbName) {
        if (!TextUtils.isEmpty(cbName)) {
            mAdViewMap.remove(cbName);
        }
    }

    /**
     * Reports -11 under cbName on the main thread after 5000 ms instead of at once, so the caller
     * receives the failure asynchronously, as it would a real load result. The load is not
     * retried.
     */
    private void lazyError(String cbName) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> onError(cbName, -11), 5000);
    }
}
