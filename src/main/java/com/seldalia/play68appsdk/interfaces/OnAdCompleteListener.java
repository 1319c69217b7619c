package com.seldalia.play68appsdk.interfaces;

import com.seldalia.play68appsdk.admobext.exts.AdResult;

/**
 * Receives whether a pooled ad action succeeded, with its result.
 */
public interface OnAdCompleteListener {
    void onComplete(boolean success, AdResult adResult);
}
