/*
 * Loads and shows one AdMob interstitial. loadAd stores the loaded ad and reports ON_LOADED or
 * ON_FAILED to its listener. showAd needs a stored ad and installs full-screen callbacks that
 * report opened, closed or failed to its own listener. A dismissal or a show failure clears the
 * stored ad, so each load supports one show, and the shown flag records whether the ad ever
 * appeared.
 */
package com.seldalia.play68appsdk.admobext;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.seldalia.play68appsdk.admobext.exts.AdEvent;
import com.seldalia.play68appsdk.admobext.exts.AdEventListener;
import com.seldalia.play68appsdk.admobext.exts.AdResult;
import com.seldalia.play68appsdk.manager.AdManager2;
import com.seldalia.play68appsdk.utils.Util;

public class InterstitialAdWrapper {
  private final long createdAt = Util.timestamp();
  public final String instanceName = Util.randomName("it_");

  /**
   * Null until a load succeeds, and null again after the ad is dismissed or fails to show.
   */
  private InterstitialAd interstitialAd = null;
  private boolean shown = false;

  public boolean isShown() {
    return shown;
  }

  public boolean isExpired() {
    // True once more than 180 Util.timestamp units have passed since construction, not since the
    // load finished.
    return this.createdAt < Util.timestamp() - 60 * 3;
  }

  public String getMediationAdapterName() {
    if (interstitialAd != null) {
      return interstitialAd.getResponseInfo().getMediationAdapterClassName();
    }
    return null;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    Util.log("PPInterstitialAd finalize");
  }

  public void loadAd(Context context, String unitId, AdEventListener listener) {
    AdRequest adRequest = AdManager2.createAdRequest();
    InterstitialAd.load(context, unitId, adRequest, new InterstitialAdLoadCallback() {
      @Override
      public void onAdLoaded(@NonNull InterstitialAd ad) {
        // The ad is stored before notifying so the listener can call showAd or
        // getMediationAdapterName from its ON_LOADED handler.
        interstitialAd = ad;
        Util.log("PPInterstitialAd load mediation: " + getMediationAdapterName());
        listener.onEvent(AdEvent.ON_LOADED, AdResult.success());
      }

      @Override
      public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        listener.onEvent(AdEvent.ON_FAILED, AdResult.fromAdError(loadAdError));
      }
    });
  }


  public void showAd(Activity activity, AdEventListener listener) {
    if (interstitialAd == null) {
      listener.onEvent(AdEvent.ON_FAILED, AdResult.fromCode(-6));
      return;
    }

    // The callback is installed before show() so that no full-screen event is missed.
    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        listener.onEvent(AdEvent.ON_CLOSED, AdResult.success());
        // Cleared after notifying, so a second showAd fails with code -6 until a new load
        // succeeds.
        interstitialAd = null;

      }

      @Override
      public void onAdFailedToShowFullScreenContent(AdError adError) {
        listener.onEvent(AdEvent.ON_FAILED, AdResult.fromAdError(adError));
        interstitialAd = null;
      }


      @Override
      public void onAdShowedFullScreenContent() {
        // Set before ON_OPENED and not reset on dismissal, so isShown stays true after the ad
        // closes.
        shown = true;
        listener.onEvent(AdEvent.ON_OPENED, AdResult.success());
      }
    });

    this.interstitialAd.show(activity);
  }

  public InterstitialAd getInterstitialAd() {
    return interstitialAd;
  }
}
