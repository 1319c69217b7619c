/*
 * Stand-in for Play Billing's ProductDetails (billing service, not rebuilt): one product of the
 * stand-in catalog. The formatted price is made from the price in micros and the currency.
 */
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject json;

    ProductDetails(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /**
     * Only one-time products have this offer; subscriptions give null.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(getProductType()) ? new OneTimePurchaseOfferDetails() : null;
    }

    public class OneTimePurchaseOfferDetails {
        public long getPriceAmountMicros() {
            return json.optLong("priceMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("currency");
        }

        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(getPriceCurrencyCode()));
            return format.format(BigDecimal.valueOf(getPriceAmountMicros(), 6));
        }
    }
}
