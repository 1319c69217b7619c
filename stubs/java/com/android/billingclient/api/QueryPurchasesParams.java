/* Stand-in for Play Billing's QueryPurchasesParams (billing service, not rebuilt). */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;

        public Builder setProductType(String type) {
            productType = type;
            return this;
        }

        /**
         * A null product type passes here, while Play Billing's build throws for it.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
