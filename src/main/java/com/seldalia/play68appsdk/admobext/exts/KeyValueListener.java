package com.seldalia.play68appsdk.admobext.exts;

/**
 * Receives an event name and its JSON parameters, which may be null.
 */
public interface KeyValueListener {
  void onResult(String key, String value);
}
