/*
 * Stand-in for Firebase Dynamic Links' DynamicLink builder (not served here): the short link is
 * the domain prefix followed by a ten-character hash of the long link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DynamicLink {
    public static class Builder {
        private Uri link;
        private String domainUriPrefix;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            domainUriPrefix = prefix;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null || TextUtils.isEmpty(domainUriPrefix)) {
                return Task.forException(new IllegalArgumentException("link and domain prefix are required"));
            }
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(link.toString().getBytes(StandardCharsets.UTF_8));
                // Made locally, not by the Dynamic Links server, so the same long link always
                // gives the same short link.
                String key = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP).substring(0, 10);
                return Task.forResult(new ShortDynamicLink(Uri.parse(domainUriPrefix + "/" + key)));
            } catch (Exception e) {
                return Task.forException(e);
            }
        }
    }
}
