/*
 * Stand-in for Facebook's AccessToken (a sign-in service, not rebuilt). There is no current token
 * until a login result arrives through CallbackManager.onActivityResult; the token carries the
 * user id and name of that result.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;
    private final String userId;
    private final String userName;
    private final long expiresAt;

    AccessToken(String userId, String userName, long expiresAt) {
        this.userId = userId;
        this.userName = userName;
        this.expiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    static void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }

    public String getUserId() {
        return userId;
    }

    String getUserName() {
        return userName;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
