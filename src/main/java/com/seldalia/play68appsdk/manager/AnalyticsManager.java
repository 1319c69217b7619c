/*
 * Fans one app event out to each analytics backend that has been initialised: Facebook, Firebase,
 * GameAnalytics and Singular. Each init method reads its keys from string resources and does
 * nothing when a key is empty. The logging and purchase methods check the matching field or flag,
 * so a backend that was never set up is skipped rather than failing. Callers must run the init
 * methods before logEvent, trackPurchase or setFcmToken for those backends to receive anything. Ad
 * revenue takes a separate, static path: trackAdRevenue attaches paid-event listeners to ad
 * objects, and these report straight to Singular, gated only by a flag the constructor sets.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.UserDataStore;
import com.seldalia.play68appsdk.utils.BillingPrices;
import com.seldalia.play68appsdk.utils.Util;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.internal.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {
    private final Activity activity;
    /**
     * Static, so the first activity's launch intent is kept and reused by every later instance;
     * initSingular fills it only while it is still null.
     */
    private static Intent launchIntent;
    /**
     * Static because trackAdRevenue is static; it stays false, so revenue is reported, until an
     * instance has been constructed and has read the resource.
     */
    private static boolean adRevenueDisabled;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebookLogger;
    /**
     * These two flags are set only after Singular.init and GameAnalytics.initialize have run; they
     * do the job that the null checks on firebaseAnalytics and facebookLogger do for the other two
     * backends.
     */
    private boolean singularEnabled = false;
    private boolean gameAnalyticsEnabled = false;

    public AnalyticsManager(Activity activity) {
        this.activity = activity;
        // Read once at construction, so a later change to the resource has no effect until another
        // instance is created.
        adRevenueDisabled = Util.isEnable(activity, R.string.pp_ad_revenue_off);
    }

    public void initFacebook() {
        String appId = activity.getString(R.string.facebook_app_id);
        // With no app id configured, facebookLogger stays null and logEvent skips Facebook.
        if (TextUtils.isEmpty(appId)) {
            return;
        }

        FacebookSdk.sdkInitialize(activity);
        facebookLogger = AppEventsLogger.newLogger(activity);
        Util.log("FacebookAnalytics init");
    }

    public void initFirebase() {
        String userId = UserDataStore.getOpenOrDefault("");
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // The user id is read once here. Later changes to the stored user id do not reach Firebase.
        if (!TextUtils.isEmpty(userId)) {
            firebaseAnalytics.setUserId(userId);
        }
        Util.log("FireBaseAnalytics init");
    }

    @SuppressWarnings({"deprecation", "JavaReflectionMemberAccess"})
    public void initGameAnalytics() {
        String gameKey = activity.getString(R.string.pp_ga_game_key);
        String secretKey = activity.getString(R.string.pp_ga_secret_key);
        if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(secretKey)) {
            return;
        }
        // Extra logging is switched on only in debug builds, and before initialize runs.
        if (Util.isDebug(activity)) {
            GameAnalytics.setEnabledInfoLog(true);
            GameAnalytics.setEnabledVerboseLog(true);
        }
        GameAnalytics.configureAutoDetectAppVersion(true);
        // An empty stored id means no user id is passed to GameAnalytics.
        String userId = UserDataStore.getOpenOrDefault("");
        if (!TextUtils.isEmpty(userId)) {
            GameAnalytics.configureUserId(userId);
        }
        GameAnalytics.initialize(activity, gameKey, secretKey);
        gameAnalyticsEnabled = true;
        Util.log("GameAnalytics init");
    }

    public void initSingular() {
        String singularKey = activity.getString(R.string.singular_api_key);
        String singularSecret = activity.getString(R.string.singular_secret);
        String userId = UserDataStore.getOpenOrDefault("");

        // Both the key and the secret are required; if either is empty, singularEnabled stays
        // false and logEvent, trackPurchase and setFcmToken skip Singular.
        if (!TextUtils.isEmpty(singularKey) && !TextUtils.isEmpty(singularSecret)) {
            SingularConfig config = new SingularConfig(singularKey, singularSecret);
            config.withOAIDCollection();

            if (!TextUtils.isEmpty(userId)) {
                config.withCustomUserId(userId);
            }


            if (launchIntent == null) {
                launchIntent = activity.getIntent();
            }

            // The handler acts only on a passthrough that starts with the configured share prefix:
            // the prefix is removed, the rest is base64-decoded and stored in
            // Play68SdkManager.entryPointData. The deeplink itself is only logged.
            config.withSingularLink(launchIntent, singularLinkParams -> {
                String deeplink = singularLinkParams.getDeeplink();
                String passthrough = singularLinkParams.getPassthrough();
                String sharePrefix = activity.getString(R.string.singular_share_prefix);
                if (!TextUtils.isEmpty(passthrough) && passthrough.startsWith(sharePrefix)) {
                    Play68SdkManager.entryPointData = Util.base64Decode(passthrough.replaceFirst(sharePrefix, ""));
                }
                Util.log("Singular link: " + deeplink + " p: " + passthrough);
            }, 60);

            if (Util.isDebug(activity)) {
                enableSingularLogging(config);
            }

            Singular.init(activity, config);
            singularEnabled = true;
            Util.log("SingularAnalytics init");
        }

    }

    /**
     * Flattens a JSON object of event parameters into a string map. It returns null, not an empty
     * map, for empty text, the literal "null" or unparseable JSON, and logEvent treats null as "no
     * parameters". Empty values become "empty", so {"a":"","b":2} yields {a=empty, b=2}, because
     * getString turns numbers into text.
     */
    private Map<String, String> parseParams(String paramsJson) {
        if (TextUtils.isEmpty(paramsJson) || paramsJson.equalsIgnoreCase("null")) return null;
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(paramsJson);
            Iterator<String> keys = jsonObject.keys();
            String value;
            while (keys.hasNext()) {
                String key = keys.next();
                value = jsonObject.getString(key);
                if (TextUtils.isEmpty(value)) {
                    value = "empty";
                }
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return map;
    }

    private void enableSingularLogging(SingularConfig config) {
        config.withLoggingEnabled().withLogLevel(0);
        // The ad id lookups run on a separate thread and their result is only written to the log;
        // nothing here waits for them.
        new Thread(() -> {
            String adId = Utils.getPlayStoreAdId(activity);
            if (Utils.isEmptyOrNull(adId))
                adId = Utils.getPlayStoreAdIdByBackupMethod(activity);
            Util.log("Singular PlayStoreAdId: " + adId);
        }).start();
    }

    // Singular Ad Revenue
    @SuppressWarnings("rawtypes")
    public static <T> void trackAdRevenue(T adClass) {
        // Accepts any object but acts only on interstitial, rewarded and banner ads; null and
        // other types are ignored. The adapter name is read once, when the listener is attached,
        // so every later paid event for that ad reports the mediation adapter that served the
        // load.
        if (adClass == null) return;

        if (adRevenueDisabled) {
            Util.log("PP SDK Ad Revenue not enable");
            return;
        }

        if (adClass instanceof InterstitialAd) {
            InterstitialAd ad = (InterstitialAd) adClass;
            String adapterName = getMediationAdapterName(ad.getResponseInfo());
            ad.setOnPaidEventListener(adValue -> reportAdRevenue(adValue, ad.getAdUnitId(), adapterName));
            Util.log("Singular InterstitialAd Ad Revenue: " + adapterName);
        } else if (adClass instanceof RewardedAd) {
            RewardedAd ad = (RewardedAd) adClass;
            String adapterName = getMediationAdapterName(ad.getResponseInfo());
            ad.setOnPaidEventListener(adValue -> reportAdRevenue(adValue, ad.getAdUnitId(), adapterName));
            Util.log("Singular RewardedAd Ad Revenue: " + adapterName);
        } else if (adClass instanceof AdView) {
            AdView ad = (AdView) adClass;
            String adapterName = getMediationAdapterName(ad.getResponseInfo());
            ad.setOnPaidEventListener(adValue -> reportAdRevenue(adValue, ad.getAdUnitId(), adapterName));
            Util.log("Singular AdView Ad Revenue: " + adapterName);
        }
    }

    /**
     * Yields "" when either the response info or the adapter class name is null, so the reported
     * network name is never null.
     */
    private static String getMediationAdapterName(ResponseInfo responseInfo) {
        String mediationAdapterClassName = null;
        if (responseInfo != null) {
            mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
        }
        if (mediationAdapterClassName == null) {
            mediationAdapterClassName = "";
        }
        return mediationAdapterClassName;
    }

    private static void reportAdRevenue(AdValue adValue, String adUnitId, String networkName) {
        // Revenue arrives in micros and is converted to whole currency units, so 1,990,000 micros
        // becomes 1.99. The platform is always labelled "AdMob", and this call does not check
        // singularEnabled.
        SingularAdData adData = new SingularAdData("AdMob", adValue.getCurrencyCode(), ((double) adValue.getValueMicros()) / 1000000);
        adData.withAdUnitId(adUnitId).withNetworkName(networkName);
        Singular.adRevenue(adData);
    }

    public void logEvent(String eventName,
                         String eventValue,
                         String paramsJson,
                         int level) {
        // Events without a name are rejected before any backend sees them.
        if (TextUtils.isEmpty(eventName)) {
            Util.error("eventName is empty!");
            return;
        }
        Map<String, String> realParams = parseParams(paramsJson);

        // A non-empty eventValue is added under the key from sdk_event_name_value, and the map is
        // created if parsing gave null. For example, paramsJson {"lvl":""} with eventValue "5"
        // yields {lvl=empty, <that key>=5}. If the JSON already holds that key, eventValue
        // overwrites it.
        if (!TextUtils.isEmpty(eventValue)) {
            String key = activity.getString(R.string.sdk_event_name_value);
            if (realParams == null) {
                realParams = new HashMap<>();
            }
            realParams.put(key, eventValue);
        }
        // The bundle stays null when there are no parameters, and Firebase and Facebook then
        // receive just the event name.
        Bundle bundle = null;
        if (realParams != null) {
            bundle = new Bundle();
            for (Map.Entry<String, String> entry : realParams.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            Util.log("real parameters: " + realParams);
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }

        if (facebookLogger != null) {
            // The value-to-sum is always 0.0; eventValue travels only as a parameter.
            facebookLogger.logEvent(eventName, 0.0, bundle);
        }
        if (singularEnabled &&
                level <= Integer.parseInt(activity.getString(R.string.singular_log_level))) {
            if (realParams != null) {
                Singular.eventJSON(eventName, new JSONObject(realParams));
            } else {
                Singular.event(eventName);
            }
        }
        if (gameAnalyticsEnabled) {
            if (realParams != null) {
                // A new HashMap copy of the parameters is passed rather than realParams itself.
                GameAnalytics.addDesignEvent(eventName, new HashMap<>(realParams));
            } else {
                GameAnalytics.addDesignEvent(eventName);
            }
        }
    }

    public void trackPurchase(ProductDetails productDetails,
                              Purchase purchase) {
        // Both arguments are required; if either is null, nothing is reported. An empty currency
        // code from BillingPrices makes each backend skip the purchase.
        if (productDetails == null || purchase == null) return;
        if (singularEnabled) {
            String currencyCode = BillingPrices.getCurrencyCode(productDetails, "");
            long priceMicros = BillingPrices.getPriceMicros(productDetails, 0L);
            if (!TextUtils.isEmpty(currencyCode)) {
                // The price is converted from micros to units, so 4,990,000 micros is sent as
                // 4.99.
                Singular.revenue(
                        currencyCode,
                        (((double) priceMicros) / 1000000),
                        purchase);
            }
        }
        if (gameAnalyticsEnabled) {
            String currencyCode = BillingPrices.getCurrencyCode(productDetails, "");
            long priceMicros = BillingPrices.getPriceMicros(productDetails, 0L);
            String receipt = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            if (!TextUtils.isEmpty(currencyCode)) {
                // GameAnalytics gets the amount as an int in hundredths, so 4,990,000 micros /
                // 10000 = 499. The receipt and signature come from the purchase, and the store is
                // given as "google_play".
                GameAnalytics.addBusinessEvent(currencyCode,
                        (int) (priceMicros / 10000L),
                        productDetails.getProductType(),
                        productDetails.getProductId(),
                        "", receipt,
                        "google_play",
                        signature);
            }
        }
    }

    public void setFcmToken(String token) {
        // The token is dropped if Singular was not initialised; it is not stored for later.
        if (singularEnabled)
            Singular.setFCMDeviceToken(token);
    }
}
