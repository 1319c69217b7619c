/* Stand-in for Google Mobile Ads' ResponseInfo (ad service, not rebuilt): names the adapter that served the ad. */
package com.google.android.gms.ads;

public class ResponseInfo {
    /**
     * The adapter class every stand-in ad names: the network's own one.
     */
    public static final String STAND_IN_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";
    private final String adapterClassName;

    public ResponseInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }
}
