package com.seldalia.play68appsdk.interfaces;

/**
 * Receives the outcome code and a text result.
 */
public interface CommonStringCompleteListener {
    void onComplete(int code, String data);
}
