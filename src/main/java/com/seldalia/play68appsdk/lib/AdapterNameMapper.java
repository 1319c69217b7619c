/*
 * Turns a mediation SDK or adapter class name into a short lowercase label: null or empty input
 * gives "unknown", the first listed fragment found anywhere in the name gives its label, and any
 * other name is stripped of common package words, with dots turned into underscores.
 */
package com.seldalia.play68appsdk.lib;

import android.text.TextUtils;

import com.seldalia.play68appsdk.utils.Util;

public class AdapterNameMapper {
    public static String getAdapterName(String sdkName, String from) {
        if (TextUtils.isEmpty(sdkName)) {
            Util.log("mediation name is empty: " + from);
            return "unknown";
        }
        sdkName = sdkName.toLowerCase();

        // "match::result" maps a match to another name; plain entries map to themselves
        String[] sdkNameDefinitions = new String[] {
                "ttrewarded::toutiao", "buadapter::buad", "facebook",
                "vungle", "applovin", "chartboost", "unity", "ironsource", "admob"
        };
        boolean matched = false;
        for (String nameDefinition : sdkNameDefinitions) {
            String anotherName = nameDefinition;
            if (nameDefinition.contains("::")) {
                String[] items = nameDefinition.split("::");
                if (items.length==2) {
                    nameDefinition = items[0];
                    anotherName = items[1];
                }
            }
            // Entries are tried in array order and the first substring hit wins; for example
            // "com.x.TTRewardedAdapter" lowercases to contain "ttrewarded" and returns "toutiao".
            if (sdkName.contains(nameDefinition)) {
                sdkName = anotherName;
                matched = true;
                break;
            }
        }
        if (!matched) {
            // Traced: "com.google.ads.mediation.inmobi.InMobiAdapter" becomes "inmobi.inmobi"
            // after the prefix and "adapter" removals, then "inmobi_inmobi"; "com" is removed
            // wherever it occurs, not only as a prefix.
            sdkName = sdkName.replace("com.google.ads.mediation.", "")
                    .replace("adapter", "")
                    .replace(".", "_")
                    .replace("mediation", "")
                    .replace("com", "");
        }

        return sdkName;
    }
}
