/*
 * Builds JSON records of Play Billing purchases and pending consumptions and hands them to
 * FirestoreSettings to store. syncOrder copies the product id, type, price and currency, plus the
 * purchase's order id, token, time, raw receipt and signature, into one object. scheduleConsume
 * records only the token and the owning user. Both take the user id from
 * UserDataStore.getOpenOrDefault, passing the device id as the default.
 */
package com.seldalia.play68appsdk.api;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.seldalia.play68appsdk.lib.AppInfo;
import com.seldalia.play68appsdk.lib.UserDataStore;
import com.seldalia.play68appsdk.server.FirestoreSettings;
import com.seldalia.play68appsdk.utils.BillingPrices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records paid purchases and consumed tokens in the cloud database through FirestoreSettings.
 */
public class OrderApi {
    /**
     * The order is stored under the user's id, or the device id before any login.
     */
    public static void syncOrder(ProductDetails productDetails, Purchase purchase) {
        JSONObject order = new JSONObject();
        try {
            order.put("package_name", AppInfo.packageName);
            order.put("product_id", productDetails.getProductId());
            order.put("product_type", productDetails.getProductType());
            order.put("price_micros", BillingPrices.getPriceMicros(productDetails, 0L));
            order.put("currency", BillingPrices.getCurrencyCode(productDetails, ""));
            order.put("order_id", purchase.getOrderId());
            order.put("purchase_token", purchase.getPurchaseToken());
            order.put("purchase_time", purchase.getPurchaseTime());
            order.put("receipt", purchase.getOriginalJson());
            order.put("signature", purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The order is written even if a put above threw, holding whatever fields were set before
        // the failure.
        FirestoreSettings.writeOrderSync(UserDataStore.getOpenOrDefault(AppInfo.deviceId), order.toString());
    }

    public static void scheduleConsume(String purchaseToken) {
        JSONObject json = new JSONObject();
        try {
            json.put("purchase_token", purchaseToken);
            json.put("user_id", UserDataStore.getOpenOrDefault(AppInfo.deviceId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Consume records are keyed by package name rather than by user, so the user id travels
        // inside the JSON instead.
        FirestoreSettings.writeOrderConsume(AppInfo.packageName, json.toString());
    }
}
