/*
 * Signs a parameter map in place. A fresh nonce is added first so the token covers it; token is
 * then the MD5 of the sorted pairs followed by the decoded secret.
 */
package com.seldalia.play68appsdk.utils;

import java.util.Map;

public class RequestSigner {
    public static void sign(Map<String, String> parameters, String secret) {
        parameters.put("nonce", generateNonce());
        String sortedParams = Util.sortKeyValue(parameters);
        String token = sortedParams + Util.base64Decode(secret);
        parameters.put("token", Util.md5(token));
    }

    public static String generateNonce() {
        return String.format("%s.%s", Util.randString(20), Util.timestamp());
    }
}
