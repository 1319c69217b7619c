/*
 * Relays one banner AdView's load and open events to an AdManager2, keyed by placementId. A
 * successful load reports the ad as loaded and registers the view. A failure reports the error
 * code and drops the pending entry, and an open reports a shown banner with its mediation adapter.
 */
package com.seldalia.play68appsdk.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.seldalia.play68appsdk.manager.AdManager2;
import com.seldalia.play68appsdk.utils.Util;

public class BannerAdListener extends AdListener {
  private final AdManager2 adManager;
  private final String placementId;
  private final AdView adView;

  public BannerAdListener(AdManager2 adManager, String placementId, AdView adView) {
    this.adManager = adManager;
    this.placementId = placementId;
    this.adView = adView;
  }


  /**
   * Falls back to "unknown" when the view has no response info, such as before any load has
   * completed.
   */
  public String getMediationAdapterName() {
    if (adView.getResponseInfo() != null) {
      return adView.getResponseInfo().getMediationAdapterClassName();
    }
    return "unknown";
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    Util.log("IBannerAdCallback finalize "+this.placementId);
  }

  @Override
  public void onAdClosed() {
  }

  @Override
  public void onAdFailedToLoad(LoadAdError adError) {
    // The error is reported to the manager before the pending entry is removed.
    adManager.notifyError(placementId, adError.getCode());
    adManager.removePendingBanner(placementId);
  }

  @Override
  public void onAdLoaded() {
    adManager.notifyLoaded(placementId);
    adManager.registerBanner(placementId, adView);
  }


  @Override
  public void onAdOpened() {
    adManager.notifyShown(placementId, "banner", getMediationAdapterName());
  }
}
