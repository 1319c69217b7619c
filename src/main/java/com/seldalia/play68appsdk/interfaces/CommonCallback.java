/*
 * Declares a no-argument callback that signals an event without passing any data.
 */
package com.seldalia.play68appsdk.interfaces;

public interface CommonCallback {
    void onCallback();
}
