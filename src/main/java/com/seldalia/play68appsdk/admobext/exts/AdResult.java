package com.seldalia.play68appsdk.admobext.exts;

import com.google.android.gms.ads.AdError;

/**
 * Outcome of an ad action: code 0 and an empty message on success, else the error code and text.
 */
public class AdResult {
  private final int code;
  private final String message;

  private AdResult(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public static AdResult success() {
    return new AdResult(0, "");
  }

  public static AdResult fromCode(int code) {
    return new AdResult(code, "ad error: " + code);
  }

  public static AdResult fromAdError(AdError adError) {
    return new AdResult(adError.getCode(), adError.getMessage());
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
