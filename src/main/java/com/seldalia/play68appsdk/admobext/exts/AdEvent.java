/*
 * Kinds of ad lifecycle events reported to an AdEventListener, each with its result.
 */
package com.seldalia.play68appsdk.admobext.exts;

public enum AdEvent {
  ON_LOADED, ON_FAILED, ON_OPENED, ON_CLOSED, ON_HIDDEN, ON_REWARD
}
