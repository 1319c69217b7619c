package com.seldalia.play68appsdk.interfaces;

/**
 * Receives the number of loaded ads in a pool.
 */
public interface OnAdNumCompleteListener {
    void onComplete(int adNumber);
}
