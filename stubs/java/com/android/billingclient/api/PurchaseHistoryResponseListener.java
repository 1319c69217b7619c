/* Stand-in for Play Billing's PurchaseHistoryResponseListener (billing service, not rebuilt). */
package com.android.billingclient.api;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, java.util.List<PurchaseHistoryRecord> records);
}
