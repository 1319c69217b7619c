package com.seldalia.play68appsdk.admobext.exts;

import android.content.Context;

/**
 * The context and ad unit id a pool loads its ads with.
 */
public class AdInfo {
  private final Context context;
  private final String adId;

  public AdInfo(Context context, String adId) {
    this.context = context;
    this.adId = adId;
  }

  public Context getContext() {
    return context;
  }

  public String getAdId() {
    return adId;
  }
}
