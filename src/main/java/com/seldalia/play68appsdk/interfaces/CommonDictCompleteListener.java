package com.seldalia.play68appsdk.interfaces;

import java.util.Map;

/**
 * Receives the outcome code and a map result.
 */
public interface CommonDictCompleteListener {
    void onComplete(int code, Map<String, Object> data);
}
