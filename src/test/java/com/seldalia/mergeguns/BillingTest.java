/*
 * Drives the page bridge's billing calls and checks the JSON answers they send back. The first
 * test starts the app and waits for ready. It then reads the catalog, starts a purchase that comes
 * back cancelled, and feeds a paid purchase straight into BillingManager.onPurchasesUpdated. After
 * that it checks the answer, the OrderSync collection in Firestore, and the Singular and
 * GameAnalytics logs. The second test checks the empty owned and history lists, the codes for bad
 * consume and purchase input, the subscription catalog, and the code after the billing manager is
 * destroyed.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.manager.BillingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

/** In-app billing on the billing stand-in, which answers unpaid. */
public class BillingTest extends AppTestBase {

    /**
     * Concatenates id=order for every document in OrderSync with no separator between entries, so
     * a caller can only search the result with contains, as the sync wait in the first test does.
     */
    private static String orderSync() {
        StringBuilder orders = new StringBuilder();
        for (QueryDocumentSnapshot doc : FirebaseFirestore.getInstance().collection("OrderSync").get().getResult()) {
            orders.append(doc.getId()).append('=').append(doc.getData().get("order"));
        }
        return orders.toString();
    }

    @Test
    public void catalogPurchaseAndAPaidPurchaseSyncedAndTracked() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.onReady("ready");
        assertEquals(0, callback("ready").getInt("code"));

        // unknown is asked for but not returned, so only two products come back.
        page.getCatalogAsync("gems_100,gems_1000,unknown", "catalog");
        JSONObject catalog = callback("catalog");
        assertEquals(0, catalog.getInt("code"));
        JSONArray products = catalog.getJSONArray("data");
        assertEquals(2, products.length());
        // Picks whichever of the two entries is gems_1000, because the assertion above fixes only
        // their count, not their order.
        JSONObject euro = products.getJSONObject(0).getString("productID").equals("gems_1000")
                ? products.getJSONObject(0) : products.getJSONObject(1);
        assertEquals(7.99, euro.getDouble("price"), 0.0001);
        assertEquals("EUR", euro.getString("priceCurrencyCode"));
        assertEquals("€7.99", euro.getString("fullPrice"));
        assertEquals("€", euro.getString("priceCurrencySymbol"));

        // the store takes no payment: the purchase ends cancelled
        page.purchaseAsync("gems_100", "player-9", "buy");
        // The store takes no payment, so the purchase answers code 1. The same callback name buy
        // is reused, so the paid purchase below arrives as its second answer, read with index 1.
        assertEquals(1, callback("buy").getInt("code"));

        // a paid purchase, handed in by the test, reaches the page, the order sync and analytics
        String receipt = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\",\"purchaseTime\":1700000000999,"
                + "\"purchaseToken\":\"tok-1\",\"purchaseState\":0,\"obfuscatedAccountId\":\"player-9\"}";
        // Calls the listener directly with an OK result and one purchase built from the receipt
        // JSON and the signature sig.
        BillingManager.getInstance().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(receipt, "sig")));
        JSONObject paid = callback("buy", 1);
        assertEquals(0, paid.getInt("code"));
        JSONObject purchase = paid.getJSONArray("data").getJSONObject(0);
        assertEquals("gems_100", purchase.getString("productID"));
        // purchaseTime is sent in seconds: 1700000000999 ms divided by 1000 drops the 999 and
        // gives 1700000000.
        assertEquals(1700000000L, purchase.getLong("purchaseTime"));
        assertEquals("player-9", purchase.getString("developerPayload"));
        // signedRequest is the signature, then the separator --GP--, then the receipt's bytes in
        // Base64 without line breaks.
        assertEquals("sig--GP--" + Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP), purchase.getString("signedRequest"));

        idle(Duration.ofMillis(800));
        await("the order is synced", () -> orderSync().contains("\"order_id\":\"GPA.1\""));
        // Both trackers report the gems_100 price: 0.99 USD as revenue, and 99, that price times
        // 100, as a business event.
        assertTrue(logs("Singular").stream().anyMatch(l -> l.startsWith("revenue 0.99 USD [gems_100]")));
        assertTrue(logs("GameAnalytics").stream().anyMatch(l -> l.startsWith("business 99 USD inapp gems_100")));
    }

    @Test
    public void ownedHistoryConsumeAndErrorCodes() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.getPurchasesAsync("owned");
        page.getPurchasesSubsAsync("ownedSubs");
        page.getPurchasesHistoryAsync("history");
        page.getPurchasesHistorySubsAsync("historySubs");
        for (String name : new String[]{"owned", "ownedSubs", "history", "historySubs"}) {
            JSONObject answer = callback(name);
            assertEquals(0, answer.getInt("code"));
            assertEquals(0, answer.getJSONArray("data").length());
        }
        page.consumePurchaseAsync("tok-unknown", "consume");
        // A token that matches no purchase answers 68618.
        assertEquals(68618, callback("consume").getInt("code"));

        // An empty product id is refused with 68604, and an id the catalog lacks is refused with
        // 68603.
        page.purchaseAsync("", "", "empty");
        assertEquals(68604, callback("empty").getInt("code"));
        page.purchaseSubsAsync("no_such_product", "", "unknown");
        assertEquals(68603, callback("unknown").getInt("code"));

        page.getCatalogSubsAsync("vip_month", "subs");
        JSONObject vip = callback("subs").getJSONArray("data").getJSONObject(0);
        assertEquals("vip_month", vip.getString("productID"));

        // After destroy the manager answers 68601, even for gems_100, a product the catalog holds.
        BillingManager.getInstance().destroy();
        page.getCatalogAsync("gems_100", "afterDestroy");
        assertEquals(68601, callback("afterDestroy").getInt("code"));
    }
}
