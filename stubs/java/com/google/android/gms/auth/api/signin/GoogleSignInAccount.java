/* Stand-in for Google Sign-In's GoogleSignInAccount (sign-in stand-in): the signed-in account. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Holds no email; the library's account also has getEmail when email is requested.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String photo;
    private final String idToken;

    GoogleSignInAccount(String id, String displayName, String photo, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.photo = photo;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return TextUtils.isEmpty(photo) ? null : Uri.parse(photo);
    }

    public String getIdToken() {
        return idToken;
    }
}
