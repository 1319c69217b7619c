/*
 * Callback that receives each ad event together with its AdResult outcome.
 */
package com.seldalia.play68appsdk.admobext.exts;

public interface AdEventListener {
  void onEvent(AdEvent event, AdResult adResult);
}
