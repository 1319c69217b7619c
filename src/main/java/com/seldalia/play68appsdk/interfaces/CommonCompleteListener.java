/*
 * Callback receiving an integer result code and a JSONObject payload.
 */
package com.seldalia.play68appsdk.interfaces;

import org.json.JSONObject;

/**
 * 通用的回调接口
 */
public interface CommonCompleteListener {
    public void onComplete(int code, JSONObject json);
}
