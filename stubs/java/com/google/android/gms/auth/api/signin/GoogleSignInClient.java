/* Stand-in for Google Sign-In's GoogleSignInClient (sign-in stand-in): gives the sign-in Intent. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final String packageName;
    private final GoogleSignInOptions options;

    GoogleSignInClient(String packageName, GoogleSignInOptions options) {
        this.packageName = packageName;
        this.options = options;
    }

    /**
     * A bare action Intent, not the library's explicit Intent to its sign-in activity.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("caller", packageName)
                .putExtra("email", options.email)
                .putExtra("id_token_client", options.idTokenClientId);
    }
}
