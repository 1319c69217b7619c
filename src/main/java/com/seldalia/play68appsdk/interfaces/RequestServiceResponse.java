package com.seldalia.play68appsdk.interfaces;

/**
 * Receives whether a request got a response, and the response body or the error text.
 */
public interface RequestServiceResponse {
    void onResponse(boolean success, String message);
}
