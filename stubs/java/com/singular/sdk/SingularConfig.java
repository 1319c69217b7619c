/* Stand-in for Singular's SingularConfig (analytics SDK not served here): what Singular.init is set up with. */
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
    final String apiKey;
    String customUserId;
    Intent linkIntent;
    SingularLinkHandler linkHandler;
    boolean loggingEnabled;
    int logLevel;

    /**
     * Unlike the real SDK, the secret is ignored.
     */
    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }

    /**
     * Collects no OAID here.
     */
    public SingularConfig withOAIDCollection() {
        return this;
    }

    public SingularConfig withCustomUserId(String userId) {
        customUserId = userId;
        return this;
    }

    /**
     * The timeout is ignored.
     */
    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler, long timeoutSec) {
        linkIntent = intent;
        linkHandler = handler;
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        loggingEnabled = true;
        return this;
    }

    public SingularConfig withLogLevel(int level) {
        logLevel = level;
        return this;
    }
}
