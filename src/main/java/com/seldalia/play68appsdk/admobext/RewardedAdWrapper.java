/*
 * Loads and shows one AdMob rewarded ad. loadAd stores the ad and reports the load result. showAd
 * installs full-screen callbacks and a reward callback, and both report to showAd's listener. The
 * reward callback sets the rewarded flag, and dismissal reads it to report either ON_CLOSED or
 * ON_FAILED with code -1. A dismissal or a show failure clears the stored ad, so each load
 * supports one show.
 */
package com.seldalia.play68appsdk.admobext;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.seldalia.play68appsdk.admobext.exts.AdEvent;
import com.seldalia.play68appsdk.admobext.exts.AdEventListener;
import com.seldalia.play68appsdk.admobext.exts.AdResult;
import com.seldalia.play68appsdk.manager.AdManager2;
import com.seldalia.play68appsdk.utils.Util;

public class RewardedAdWrapper {
  private final long createdAt = Util.timestamp();
  public final String instanceName = Util.randomName("rw_");

  private RewardedAd rewardedAd = null;
  /**
   * Set only by the reward callback in showAd, and the dismissal handler relies on that callback
   * having run first.
   */
  private boolean rewarded = false;


  public boolean isRewarded() {
    return rewarded;
  }

  public boolean isExpired() {
    // True once more than 180 Util.timestamp units have passed since construction, not since the
    // load finished.
    return this.createdAt < Util.timestamp() - 60 * 3;
  }

  public String getMediationAdapterName() {
    if (rewardedAd != null) {
      return rewardedAd.getResponseInfo().getMediationAdapterClassName();
    }
    return null;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    Util.log("PPRewardedAd finalize hash: " + hashCode());
  }

  public void loadAd(Context context, String unitId, AdEventListener listener) {
    RewardedAd.load(context, unitId, AdManager2.createAdRequest(), new RewardedAdLoadCallback() {
      @Override
      public void onAdLoaded(@NonNull RewardedAd ad) {
        // The ad is stored before ON_LOADED so the listener can show it straight away.
        rewardedAd = ad;
        Util.log("RewardedAd load mediation: " + getMediationAdapterName());
        listener.onEvent(AdEvent.ON_LOADED, AdResult.success());
      }

      @Override
      public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        listener.onEvent(AdEvent.ON_FAILED, AdResult.fromAdError(loadAdError));
      }
    });
  }


  public void showAd(Activity activity, AdEventListener listener) {
    if (rewardedAd == null) {
      listener.onEvent(AdEvent.ON_FAILED, AdResult.fromCode(-6));
      return;
    }

    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        Util.log("onAdDismissedFullScreenContent " + (rewarded ? "yes" : "no"));
        // A viewer who closes the ad before the reward callback runs, for example by leaving
        // early, leaves rewarded false, so the listener gets ON_FAILED with code -1 instead of
        // ON_CLOSED.
        if (rewarded)
          listener.onEvent(AdEvent.ON_CLOSED, AdResult.success());
        else
          listener.onEvent(AdEvent.ON_FAILED, AdResult.fromCode(-1));
        // Cleared after notifying, so showing again needs a new loadAd.
        rewardedAd = null;
      }

      @Override
      public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
        Util.log("onAdFailedToShowFullScreenContent " + adError.getMessage());
        listener.onEvent(AdEvent.ON_FAILED, AdResult.fromAdError(adError));
        rewardedAd = null;
      }


      @Override
      public void onAdShowedFullScreenContent() {
        Util.log("RewardedAd show mediation: " + getMediationAdapterName());
        listener.onEvent(AdEvent.ON_OPENED, AdResult.success());
      }
    });

    // ON_REWARD is reported separately from dismissal, so a rewarded viewing gives the listener
    // ON_REWARD and later ON_CLOSED.
    this.rewardedAd.show(activity, rewardItem -> {
      Util.log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
      rewarded = true;
      listener.onEvent(AdEvent.ON_REWARD, AdResult.success());
    });
  }

  public RewardedAd getRewardedAd() {
    return rewardedAd;
  }
}
