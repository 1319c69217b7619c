/*
 * Wraps one AdMob banner AdView and acts as the view's own AdListener. loadAd must run first: it
 * creates the view and stores the listener that receives the load result. showAd, hideAd and
 * destroyAd each report to the listener passed to that call, and each fails with code -6 if no
 * view exists yet. showAd attaches the view to the activity's content with a gravity and margin
 * parsed from the position string, hideAd detaches it, and destroyAd detaches and destroys it.
 */
package com.seldalia.play68appsdk.admobext;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.seldalia.play68appsdk.admobext.exts.AdEvent;
import com.seldalia.play68appsdk.admobext.exts.AdEventListener;
import com.seldalia.play68appsdk.admobext.exts.AdResult;
import com.seldalia.play68appsdk.manager.AdManager2;
import com.seldalia.play68appsdk.utils.Util;

public class BannerAd extends AdListener {
  /**
   * Fixed when the wrapper is constructed, not when the ad loads, so isExpired measures age from
   * construction.
   */
  private final long createdAt = Util.timestamp();
  public final String instanceName = Util.randomName("bn_");

  private AdEventListener listener;
  private AdView adView;

  public void loadAd(Context context, String unitId, AdEventListener listener) {
    this.listener = listener;
    this.adView = new AdView(context);
    // getAdaptiveBannerSize takes an Activity, so any other context, such as an application
    // context, falls back to the fixed BANNER size.
    if (context instanceof Activity) {
      this.adView.setAdSize(AdManager2.getAdaptiveBannerSize((Activity) context));
    } else {
      this.adView.setAdSize(AdSize.BANNER);
    }
    this.adView.setAdUnitId(unitId);
    // The listener is attached before loadAd so the load result reaches onAdLoaded or
    // onAdFailedToLoad here.
    this.adView.setAdListener(this);
    this.adView.loadAd(AdManager2.createAdRequest());
  }

  public void hideAd(AdEventListener listener) {
    if (this.adView == null) {
      listener.onEvent(AdEvent.ON_FAILED, AdResult.fromCode(-6));
      return;
    }
    // A view that was never shown, or was already hidden, has no parent, and this is reported as
    // code -7 rather than as success.
    if (this.adView.getParent() == null) {
      listener.onEvent(AdEvent.ON_FAILED, AdResult.fromCode(-7));
      return;
    }
    ((ViewGroup) this.adView.getParent()).removeView(adView);
    listener.onEvent(AdEvent.ON_HIDDEN, AdResult.success());
  }

  @Override
  public void onAdClosed() {
  }

  @Override
  public void onAdOpened() {
  }

  public String getMediationAdapterName() {
    if (adView != null && adView.getResponseInfo() != null) {
      return adView.getResponseInfo().getMediationAdapterClassName();
    }
    return null;
  }

  @Override
  public void onAdFailedToLoad(LoadAdError adError) {
    listener.onEvent(AdEvent.ON_FAILED, AdResult.fromAdError(adError));
  }

  @Override
  public void onAdLoaded() {
    Util.log("PPInterstitialAd load mediation: " + getMediationAdapterName());
    listener.onEvent(AdEvent.ON_LOADED, AdResult.success());
  }

  /**
   * True once more than 180 Util.timestamp units have passed since construction; for example, a
   * wrapper created at 1000 is expired when the timestamp reaches 1181.
   */
  public boolean isExpired() {
    return this.createdAt < Util.timestamp() - 60 * 3;
  }

  public void showAd(Activity activity, final String position, AdEventListener listener) {
    if (adView == null) {
      listener.onEvent(AdEvent.ON_FAILED, AdResult.fromCode(-6));
      return;
    }

    if (!Util.isLive(activity)) {
      listener.onEvent(AdEvent.ON_FAILED, AdResult.fromCode(-7));
      return;
    }

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    // position is read as colon-separated fields: the first is ignored, the second picks the
    // vertical placement and the optional third gives a margin. For example, "x:top:20" gives
    // top-center with a top margin of 20, "x:bottom:-15" stays bottom-center with a bottom margin
    // of 15, and null or empty gives bottom-center with no margin.
    String path = TextUtils.isEmpty(position) ? "" : position;
    String[] parts = path.split(":");
    // Bottom-center is kept for any second field other than "top" or "center".
    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    if (parts.length > 1) {
      if (parts[1].equals("top"))
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      else if (parts[1].equals("center"))
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
    }

    if (parts.length > 2) {
      int margin = 0;
      try {
        // An unparseable margin leaves margin at 0, so no margin is applied.
        margin = Integer.parseInt(parts[2]);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // The sign picks the edge: a positive margin sets topMargin, a negative one sets
      // bottomMargin to its absolute value, and zero sets neither.
      if (margin > 0)
        params.topMargin = margin;
      else if (margin < 0)
        params.bottomMargin = -margin;
    }

    // A view can have only one parent, so it is detached from any earlier container first, which
    // lets showAd be called again with a different activity.
    if (this.adView.getParent() != null) {
      ((ViewGroup) this.adView.getParent()).removeView(this.adView);
    }
    activity.addContentView(this.adView, params);

    listener.onEvent(AdEvent.ON_OPENED, AdResult.success());
  }

  public void destroyAd(AdEventListener listener) {
    if (adView == null) {
      listener.onEvent(AdEvent.ON_FAILED, AdResult.fromCode(-6));
      return;
    }
    if (this.adView.getParent() != null) {
      ((ViewGroup) this.adView.getParent()).removeView(adView);
    }
    this.adView.removeAllViews();
    this.adView.destroy();
    // ON_CLOSED goes to this call's listener, not to the one given to loadAd.
    listener.onEvent(AdEvent.ON_CLOSED, AdResult.success());
  }

  public AdView getAdView() {
    return adView;
  }
}
