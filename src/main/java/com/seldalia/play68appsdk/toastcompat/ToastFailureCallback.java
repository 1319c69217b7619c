/*
 * Callback that receives a Toast whose display failed; Util.toast registers one that logs the
 * failure.
 */
package com.seldalia.play68appsdk.toastcompat;

import android.widget.Toast;

public interface ToastFailureCallback {
    void onFailed(Toast toast);
}
