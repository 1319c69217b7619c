/*
 * Wraps the Play Billing client as a process-wide singleton that reports every result to SDK
 * listeners as a mapped integer code plus JSON. initialize builds the client and starts a
 * connection. runWhenInitialized queues listeners until setup finishes or the service disconnects,
 * and a disconnect schedules reconnect attempts after the delays in retryDelays. Product lookups,
 * purchase history, owned-purchase queries, purchase launch and consumption each answer 68601 at
 * once while the client is missing or not ready. Fetched ProductDetails go into a static cache
 * keyed by product ID, which is read before any new query. A launched purchase comes back through
 * onPurchasesUpdated to the listener stored by the latest launchPurchase, and each bought item is
 * then synced through OrderApi and passed to the optional PurchaseListener.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.seldalia.play68appsdk.api.OrderApi;
import com.seldalia.play68appsdk.interfaces.CommonCompleteListener;
import com.seldalia.play68appsdk.interfaces.CommonListCompleteListener;
import com.seldalia.play68appsdk.utils.BillingPrices;
import com.seldalia.play68appsdk.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Seconds to wait before each reconnect attempt, indexed by retryCount. Once retryCount
     * reaches the array length of 4, no further attempt is scheduled. For example, the first
     * disconnect waits 3 s and the second waits 6 s.
     */
    private final int[] retryDelays = {3, 6, 15, 30};
    /**
     * Incremented inside the delayed task, just before it reconnects, so the delay for an attempt
     * is looked up with the count from before that attempt.
     */
    private int retryCount = 0;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BillingManager instance;
    private BillingClient billingClient;
    /**
     * Static cache keyed by product ID and filled by every successful details query.
     * launchPurchase, handlePurchase and processOwnedPurchase read it first so they can skip a
     * second query for the same product.
     */
    private static final Map<String, ProductDetails> productDetailsCache = new HashMap<>();
    /**
     * Receives onPurchasesUpdated results. Each launchPurchase call replaces it, so only the most
     * recent caller hears a purchase outcome.
     */
    private CommonListCompleteListener pendingResultListener = null;
    private PurchaseListener purchaseListener = null;
    /**
     * Product type of the latest launchPurchase, reused by handlePurchase when it has to query
     * details for a bought product.
     */
    private String productType = BillingClient.ProductType.INAPP;

    /**
     * Internal callback that receives the raw Play Billing response code, not the mapped SDK code,
     * together with the returned details list.
     */
    private interface QueryResultListener {
        void onResult(int responseCode, List<ProductDetails> productDetailsList);
    }

    /**
     * Optional hook that runs after a completed purchase has its ProductDetails and has been
     * handed to OrderApi.syncOrder.
     */
    public interface PurchaseListener {
        void onPurchase(ProductDetails productDetails, Purchase purchase);
    }
    // Status for billing connection/operations to Google Play; 68601 means not initialized yet
    private static int connectionState = 68601;
    // Listeners waiting for connection ready
    private final List<CommonCompleteListener> pendingListeners = new ArrayList<>();

    private BillingManager() {}

    /**
     * True when initialize has not run, when destroy has cleared the client, or while the
     * connection is not ready. The public query methods then return 68601 without calling Play
     * Billing.
     */
    private boolean isClientUnavailable() {
        return billingClient == null || !billingClient.isReady();
    }

    /**
     * The code goes through mapResponseCode first. Already-mapped codes pass through unchanged: 0,
     * 1, 2 and 3 map to themselves, and the 686xx values fall to the default branch. This lets
     * flushPendingListeners hand in the stored mapped state. A null listener drops the result.
     */
    private void deliverResult(CommonCompleteListener listener, int responseCode, JSONObject data) {
        if (listener != null) {
            listener.onComplete(mapResponseCode(responseCode), data);
        }
    }

    /**
     * List counterpart of deliverResult, with the same mapping and the same null-listener rule.
     */
    private void deliverListResult(CommonListCompleteListener listener, int responseCode, JSONArray data) {
        if (listener != null) {
            listener.onComplete(mapResponseCode(responseCode), data);
        }
    }

    /**
     * Reached when setup finishes or the service disconnects first, so queued listeners receive 0
     * or the failure's code. The list is cleared afterwards so no listener is notified twice.
     */
    private void flushPendingListeners() {
        // Returns early when nothing was queued, as on a repeat setup result or a later
        // disconnect.
        if (pendingListeners.isEmpty()) return;
        for (CommonCompleteListener listener : pendingListeners) {
            deliverResult(listener, connectionState, null);
        }
        pendingListeners.clear();
    }

    /**
     * The unsynchronized check avoids locking once the instance exists. The second check inside
     * the lock stops two threads that both saw null from building two instances.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    /**
     * Ends the connection and drops the client, so isClientUnavailable reports unavailable.
     * connectionState and the product cache are left as they are, so a later runWhenInitialized
     * still answers with the last stored state.
     */
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            Util.log("mBillingClient destroy");
        }
    }

    /**
     * The Play Billing builder needs enablePendingPurchases. Registering this class as listener
     * routes every purchase result to onPurchasesUpdated. A client from an earlier call is ended.
     */
    public void initialize(Activity activity) {
        destroy();
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The setup outcome arrives later in the state listener, so callers that need it should
        // wait through runWhenInitialized.
        startBillingConnection();
    }

    /**
     * The connection is asynchronous. The listener below writes the outcome into the static
     * connectionState and flushes queued listeners. The null check makes a delayed retry that
     * fires after destroy do nothing.
     */
    private void startBillingConnection() {
        if (billingClient == null) return;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Util.log("onBillingServiceDisconnected");
                // Same value that mapResponseCode gives for SERVICE_DISCONNECTED, so queued
                // listeners and any later runWhenInitialized calls see the disconnect.
                connectionState = 68609;
                flushPendingListeners();
                // Schedules a retry only while delays remain. For example, after two earlier
                // retries retryCount is 2, so this attempt waits retryDelays[2] = 15 seconds.
                if (retryCount < retryDelays.length) {
                    Util.getMainHandler().postDelayed(() -> {
                        retryCount++;
                        startBillingConnection();
                    }, retryDelays[retryCount] * 1000L);
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                Util.log("onBillingSetupFinished: " + code + " message: " + billingResult.getDebugMessage());
                // Stores the mapped code, so 0 marks success. From now on runWhenInitialized
                // answers at once instead of queuing.
                connectionState = mapResponseCode(code);
                flushPendingListeners();
            }
        });
    }

    // Maps Play Billing response codes to the SDK's own result codes
    private int mapResponseCode(int responseCode) {
        // OK is checked first so success always yields 0. Codes not listed in the switch are
        // returned unchanged.
        if (responseCode == BillingClient.BillingResponseCode.OK)
            return 0;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return 68607;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return 68608;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return 68609;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return 1;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return 2;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return 3;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return 68614;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return 68615;
            case BillingClient.BillingResponseCode.ERROR:
                return 68616;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return 68617;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return 68618;
            default:
                return responseCode;
        }
    }

    // ======================== purchase handling ========================
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesList) {
        // The billing client calls this for every purchase flow result. On OK with a list, each
        // PURCHASED item is added to the array and its handling is posted 800 ms later on the main
        // handler; pending or other states are left out of both. OK with a null list is reported
        // as 68600. Any other code is mapped and sent with null data.
        int responseCode = billingResult.getResponseCode();
        JSONArray data = null;
        if (responseCode == BillingClient.BillingResponseCode.OK && purchasesList != null) {
            data = new JSONArray();
            for (Purchase purchase : purchasesList) {
                if (purchase == null) continue;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    data.put(toPurchaseJson(purchase));
                    Util.getMainHandler().postDelayed(() -> handlePurchase(purchase), 800);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.OK) {
            responseCode = 68600;
        }
        // The listener is not cleared after delivery, so a later result that arrives without a new
        // launchPurchase goes to the same listener.
        deliverListResult(pendingResultListener, responseCode, data);
    }

    /**
     * Finds the bought product's details, either from the cache or through one details query that
     * uses the product type of the latest launch, then calls notifyPurchase once. If the query
     * fails or returns no matching ID, nothing is notified.
     */
    private void handlePurchase(Purchase purchase) {
        String productID = getPurchaseProductId(purchase);
        ProductDetails cached = productDetailsCache.get(productID);
        if (cached != null) {
            notifyPurchase(cached, purchase);
        } else {
            List<String> itemNames = new ArrayList<>();
            itemNames.add(productID);
            queryProductDetailsInternal(itemNames, productType, (responseCode, productDetailsList) -> {
                if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    try {
                        for (ProductDetails productDetails : productDetailsList) {
                            String key = productDetails.getProductId();
                            // Every returned item is cached, but only the match is notified, and
                            // the return ends the loop at that match.
                            productDetailsCache.put(key, productDetails);
                            if (key.equals(productID)) {
                                notifyPurchase(productDetails, purchase);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * developerPayload comes from the account identifiers when Play Billing returns them, which
     * carry the value startBillingFlow attached to the flow. Otherwise it falls back to the
     * purchase's own developer payload.
     */
    private JSONObject toPurchaseJson(Purchase purchase) {
        String developerPayload = purchase.getAccountIdentifiers() != null
                ? purchase.getAccountIdentifiers().getObfuscatedAccountId()
                : purchase.getDeveloperPayload();
        JSONObject json = new JSONObject();
        try {
            json.put("productID", getPurchaseProductId(purchase));
            // Play Billing reports milliseconds, and integer division gives whole seconds:
            // 5,000,999 ms becomes 5000.
            json.put("purchaseTime", purchase.getPurchaseTime() / 1000);
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("signedRequest", buildSignedRequest(purchase.getSignature(), purchase.getOriginalJson()));
            json.put("paymentID", purchase.getOrderId());
            // Consumption is reported separately through consumePurchase, so this field is false
            // in every record.
            json.put("isConsumed", false);
            json.put("developerPayload", developerPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Only the first product of a purchase is used. An empty product list gives the empty string,
     * which matches no cached ID.
     */
    private String getPurchaseProductId(Purchase purchase) {
        List<String> products = purchase.getProducts();
        return products.size() > 0 ? products.get(0) : "";
    }

    /**
     * Same first-product rule as getPurchaseProductId, applied to history records.
     */
    private String getHistoryProductId(PurchaseHistoryRecord record) {
        List<String> products = record.getProducts();
        return products.size() > 0 ? products.get(0) : "";
    }

    /**
     * Removes digits, whitespace, commas and periods, leaving the symbol of a formatted price:
     * "$1,234.99" becomes "$".
     */
    private String stripNumbers(String value) {
        return value.replaceAll("[\\d\\s,.]", "");
    }

    /**
     * Joins the signature and the Base64 of the purchase JSON with the separator --GP--. NO_WRAP
     * keeps the Base64 on one line. getBytes uses the platform default charset, which is UTF-8 on
     * Android.
     */
    public static String buildSignedRequest(String signature, String originalJson) {
        return signature + "--GP--" + Base64.encodeToString(originalJson.getBytes(), Base64.NO_WRAP);
    }

    /**
     * While the state still holds 68601, the listener is queued for flushPendingListeners.
     * Otherwise it is answered at once with the stored mapped state, whether that is success or
     * failure.
     */
    public void runWhenInitialized(CommonCompleteListener listener) {
        if (connectionState == 68601) {
            pendingListeners.add(listener);
        } else {
            deliverResult(listener, connectionState, null);
        }
    }

    // ======================== query product details ========================
    public void queryProductDetails(List<String> itemNames, String productType, CommonListCompleteListener pluginCallback) {
        // A client that is not ready gives 68601, and a null or empty ID list gives 68604, both
        // without any query.
        if (isClientUnavailable()) {
            deliverListResult(pluginCallback, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }

        if (itemNames == null || itemNames.isEmpty()) {
            deliverListResult(pluginCallback, 68604, null);
            return;
        }

        // The array is delivered with the response code even on failure, so a failed query yields
        // an empty array rather than null.
        queryProductDetailsInternal(itemNames, productType, (responseCode, productDetailsList) -> {
            JSONArray arr = new JSONArray();
            if (productDetailsList != null) {
                try {
                    for (ProductDetails productDetails : productDetailsList) {
                        productDetailsCache.put(productDetails.getProductId(), productDetails);
                        String productID = productDetails.getProductId();
                        String fullPrice = BillingPrices.getFormattedPrice(productDetails, "0");
                        String currency = BillingPrices.getCurrencyCode(productDetails, "");
                        long price = BillingPrices.getPriceMicros(productDetails, 0L);
                        String currencySymbol = stripNumbers(fullPrice != null ? fullPrice : "");
                        JSONObject product = new JSONObject();
                        product.put("productID", productID);
                        product.put("title", productDetails.getTitle());
                        product.put("description", productDetails.getDescription());
                        product.put("imageURI", "");
                        // Converts micros to currency units: 1990000 micros becomes 1.99.
                        product.put("price", price / 1000000d);
                        product.put("fullPrice", fullPrice);
                        product.put("priceCurrencyCode", currency);
                        product.put("priceCurrencySymbol", currencySymbol);
                        arr.put(product);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            deliverListResult(pluginCallback, responseCode, arr);
        });
    }

    // ======================== purchase history ========================
    public void queryPurchaseHistory(String productType, CommonListCompleteListener pluginCallback) {
        if (isClientUnavailable()) {
            deliverListResult(pluginCallback, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }

        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(productType)
                .build();

        // On a non-OK code or a null list, an empty array is delivered with the mapped code.
        billingClient.queryPurchaseHistoryAsync(params, (billingResult, purchaseHistoryRecordList) -> {
            JSONArray data = new JSONArray();
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                try {
                    Util.log("purchaseHistoryRecordList count: " + purchaseHistoryRecordList.size());
                    for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                        if (purchase == null) continue;
                        JSONObject json = new JSONObject();
                        json.put("productID", getHistoryProductId(purchase));
                        json.put("purchaseTime", purchase.getPurchaseTime() / 1000);
                        json.put("purchaseToken", purchase.getPurchaseToken());
                        json.put("signedRequest", buildSignedRequest(purchase.getSignature(), purchase.getOriginalJson()));
                        // History entries carry no order ID here, so paymentID is sent empty, and
                        // developerPayload is read from the record itself.
                        json.put("paymentID", "");
                        json.put("isConsumed", false);
                        json.put("developerPayload", purchase.getDeveloperPayload());
                        data.put(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            deliverListResult(pluginCallback, responseCode, data);
        });
    }

    /**
     * Builds one product entry per ID, all with the same type, and passes the raw response code to
     * the callback. It uses billingClient directly, so it expects the client to be set.
     */
    private void queryProductDetailsInternal(List<String> itemNames, String productType,
                                              QueryResultListener queryListener) {
        List<QueryProductDetailsParams.Product> params = new ArrayList<>();
        for (String id : itemNames) {
            params.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(productType)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.copyOf(params))
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            int responseCode = billingResult.getResponseCode();
            Util.log("queryProductDetailsAsync Response code: " + billingResult.getResponseCode()
                    + " debug message: " + billingResult.getDebugMessage());
            queryListener.onResult(responseCode, productDetailsList);
        });
    }

    // ======================== launch purchase ========================
    public void launchPurchase(Activity activity, String productId, String productType, String developerPayload, CommonListCompleteListener pluginCallback) {
        // Stores the callback and product type, then opens the purchase flow with cached details
        // or after a one-item details query. The purchase outcome arrives later through
        // onPurchasesUpdated, and this method reports only its own early errors.
        if (isClientUnavailable()) {
            deliverListResult(pluginCallback, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }

        if (TextUtils.isEmpty(productId)) {
            deliverListResult(pluginCallback, 68604, null);
            return;
        }

        // Set before the flow starts so onPurchasesUpdated can reach this caller. A later launch
        // replaces it.
        pendingResultListener = pluginCallback;
        this.productType = productType;
        ProductDetails cached = productDetailsCache.get(productId);
        if (cached != null) {
            startBillingFlow(activity, cached, developerPayload);
        } else {
            List<String> itemNames = new ArrayList<>();
            itemNames.add(productId);
            queryProductDetailsInternal(itemNames, productType, (responseCode, productDetailsList) -> {
                boolean isNotExist = true;
                if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    try {
                        for (ProductDetails productDetails : productDetailsList) {
                            String productID = productDetails.getProductId();
                            // Entries without an ID are neither cached nor compared.
                            if (TextUtils.isEmpty(productID)) continue;
                            productDetailsCache.put(productID, productDetails);
                            Util.log("purchase query product Id: " + productID);
                            if (productID.equals(productId)) {
                                isNotExist = false;
                                startBillingFlow(activity, productDetails, developerPayload);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 68603 is sent when the query fails, returns nothing, or returns no matching ID.
                // The raw failure code is not passed on.
                if (isNotExist) {
                    deliverListResult(pluginCallback, 68603, null);
                }
            });
        }
    }

    /**
     * Launches the flow for one product. A non-empty developerPayload is attached as the account
     * identifier that toPurchaseJson later reads back. A launch failure is only logged here.
     */
    private void startBillingFlow(Activity activity, ProductDetails productDetails, String developerPayload) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        )
                );
        if (!TextUtils.isEmpty(developerPayload)) {
            builder.setObfuscatedAccountId(developerPayload);
        }
        BillingResult flowResult = billingClient.launchBillingFlow(activity, builder.build());
        int responseCode = flowResult.getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Util.log("launchBillingFlow result: " + responseCode + " debug: " + flowResult.getDebugMessage());
        }
    }

    public void setPurchaseListener(PurchaseListener listener) {
        this.purchaseListener = listener;
    }

    /**
     * Syncs the order through OrderApi before calling the optional listener.
     */
    private void notifyPurchase(ProductDetails productDetails, Purchase purchase) {
        OrderApi.syncOrder(productDetails, purchase);
        if (purchaseListener != null) {
            purchaseListener.onPurchase(productDetails, purchase);
        }
    }

    // ======================== query purchases ========================
    public void queryPurchases(String productType, CommonListCompleteListener pluginCallback) {
        // Lists currently owned purchases of a type. Each PURCHASED entry is returned and also
        // passed to processOwnedPurchase, so every call syncs those orders again.
        if (isClientUnavailable()) {
            deliverListResult(pluginCallback, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            int code = billingResult.getResponseCode();

            JSONArray arr = new JSONArray();
            if (code == BillingClient.BillingResponseCode.OK) {
                try {
                    // A null list on OK throws inside the try and is caught, so an empty array is
                    // delivered.
                    for (Purchase purchase : purchases) {
                        if (purchase == null) continue;
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            arr.put(toPurchaseJson(purchase));
                            processOwnedPurchase(productType, purchase);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            deliverListResult(pluginCallback, code, arr);
        });
    }

    /**
     * Like handlePurchase, but it only syncs the order, never calls the PurchaseListener, and uses
     * the caller's product type. Entries with empty IDs are skipped, and the loop continues past a
     * match.
     */
    private void processOwnedPurchase(String productType, Purchase purchase) {
        String productID = getPurchaseProductId(purchase);
        ProductDetails details = productDetailsCache.get(productID);
        if (details != null) {
            OrderApi.syncOrder(details, purchase);
        } else {
            List<String> itemNames = new ArrayList<>();
            itemNames.add(productID);

            queryProductDetailsInternal(itemNames, productType, (responseCode, productDetailsList) -> {
                if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    try {
                        for (ProductDetails productDetails : productDetailsList) {
                            String key = productDetails.getProductId();
                            if (TextUtils.isEmpty(key)) continue;
                            productDetailsCache.put(key, productDetails);
                            if (key.equals(productID)) {
                                OrderApi.syncOrder(productDetails, purchase);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // ======================== consume ========================
    public void consumePurchase(String purchaseToken, CommonCompleteListener pluginCallback) {
        // On OK the consumed token is returned in data and passed to OrderApi.scheduleConsume. On
        // failure data stays null and only the mapped code is sent.
        if (isClientUnavailable()) {
            deliverResult(pluginCallback, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = (billingResult, outToken) -> {
            int code = billingResult.getResponseCode();
            JSONObject data = null;
            if (code == BillingClient.BillingResponseCode.OK) {
                data = new JSONObject();
                try {
                    data.put("purchaseToken", outToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OrderApi.scheduleConsume(outToken);
            }
            deliverResult(pluginCallback, code, data);
        };

        billingClient.consumeAsync(consumeParams, listener);
    }
}
