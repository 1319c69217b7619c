/* Stand-in for Google Mobile Ads' LoadAdError (ad service, not rebuilt). */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /**
     * The error the stand-in gives a load without an ad unit id.
     */
    public static LoadAdError forMissingAdUnit() {
        return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Ad unit id is empty", "com.google.android.gms.ads");
    }
}
