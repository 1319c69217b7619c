/* Stand-in for Singular's SingularLinkHandler (analytics SDK not served here). */
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
