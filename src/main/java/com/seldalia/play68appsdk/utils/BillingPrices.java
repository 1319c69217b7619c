/*
 * Reads price fields from Play Billing ProductDetails, for one-time products only. Each getter
 * returns the caller's default in three cases: the details are null, the product type is not INAPP
 * (a subscription, say), or no one-time offer is attached.
 */
package com.seldalia.play68appsdk.utils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

public class BillingPrices {
    public static String getCurrencyCode(ProductDetails details, String def) {
        if (details != null && details.getProductType().equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            if (offer != null) return offer.getPriceCurrencyCode();
        }
        return def;
    }

    public static String getFormattedPrice(ProductDetails details, String def) {
        if (details != null && details.getProductType().equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            if (offer != null) return offer.getFormattedPrice();
        }
        return def;
    }

    /**
     * Micros are millionths of the currency unit, so a price of 0.99 comes back as 990000.
     */
    public static long getPriceMicros(ProductDetails details, long def) {
        if (details != null && details.getProductType().equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            if (offer != null) return offer.getPriceAmountMicros();
        }
        return def;
    }
}
