/*
 * Stand-in for Singular's analytics SDK (not served here): it logs what it receives. At init the
 * link handler is called only when the launch Intent carries a link, with the link's "_dl"
 * (or the whole link) as deeplink and its "_p" as passthrough.
 */
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

public class Singular {
    public static final String TAG = "Singular";

    public static void init(Context context, SingularConfig config) {
        Log.i(TAG, "init key=" + config.apiKey + " user=" + config.customUserId);
        Uri link = config.linkIntent != null ? config.linkIntent.getData() : null;
        if (link != null && config.linkHandler != null) {
            String deeplink = link.getQueryParameter("_dl");
            config.linkHandler.onResolved(new SingularLinkParams(deeplink != null ? deeplink : link.toString(),
                    link.getQueryParameter("_p")));
        }
    }

    public static void event(String name) {
        Log.i(TAG, "event " + name);
    }

    public static void eventJSON(String name, JSONObject args) {
        Log.i(TAG, "event " + name + " " + args);
    }

    public static void revenue(String currency, double amount, Purchase purchase) {
        Log.i(TAG, "revenue " + amount + " " + currency + " " + purchase.getProducts());
    }

    public static void adRevenue(SingularAdData data) {
        Log.i(TAG, "adRevenue " + data);
    }

    public static void setFCMDeviceToken(String token) {
        Log.i(TAG, "fcm token " + token);
    }
}
