package com.seldalia.play68appsdk.interfaces;

import org.json.JSONArray;

/**
 * Receives the outcome code and a JSON array result.
 */
public interface CommonListCompleteListener {
    void onComplete(int code, JSONArray data);
}
