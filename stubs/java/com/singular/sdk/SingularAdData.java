/* Stand-in for Singular's SingularAdData (analytics SDK not served here). */
package com.singular.sdk;

public class SingularAdData {
    private final String platform;
    private final String currency;
    private final double revenue;
    private String adUnitId;
    private String networkName;

    public SingularAdData(String platform, String currency, double revenue) {
        this.platform = platform;
        this.currency = currency;
        this.revenue = revenue;
    }

    public SingularAdData withAdUnitId(String id) {
        adUnitId = id;
        return this;
    }

    public SingularAdData withNetworkName(String name) {
        networkName = name;
        return this;
    }

    @Override
    public String toString() {
        return platform + " " + revenue + " " + currency + " unit=" + adUnitId + " network=" + networkName;
    }
}
