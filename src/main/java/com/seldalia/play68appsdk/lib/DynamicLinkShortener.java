/*
 * Shortens a long URL through Firebase Dynamic Links under the configured domain prefix and passes
 * the result to the callback. It falls back to the long URL when no prefix is set or when no short
 * link comes back.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.net.Uri;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.seldalia.play68appsdk.utils.Util;

public class DynamicLinkShortener {
    public interface ShortLinkCallback {
        void onLink(String url);
    }

    private final Activity activity;
    private final String domainPrefix;
    private final ShortLinkCallback callback;

    public DynamicLinkShortener(Activity activity, String prefix, ShortLinkCallback cb) {
        this.activity = activity;
        this.domainPrefix = prefix;
        this.callback = cb;
    }

    public void shortenLink(String longLink) {
        // Null or empty prefix: the callback runs at once, on the caller's thread, with the
        // unchanged link.
        if (domainPrefix==null || domainPrefix.equals("")) {
            callback.onLink(longLink);
            return;
        }
        FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(longLink))
                .setDomainUriPrefix(domainPrefix)
                .buildShortDynamicLink()
                .addOnCompleteListener(activity, task -> {
                    String shortLink = null;
                    if (task.isSuccessful()) {
                        ShortDynamicLink result = task.getResult();
                        Uri url = result.getShortLink();
                        shortLink = url!=null ? url.toString() : null;
                    } else if (task.getException()!=null) {
                        Util.error(task.getException().getLocalizedMessage());
                    } else {
                        Util.error("unknown error");
                    }
                    // A failure and a success without a short link both end here with the long
                    // link, so every completion delivers a usable URL.
                    if (shortLink!=null) {
                        callback.onLink(shortLink);
                    } else {
                        callback.onLink(longLink);
                    }
                });
    }

}
