/*
 * Wraps an Android Toast so that a RuntimeException thrown by show is caught and passed, with the
 * toast, to an optional ToastFailureCallback; without a callback the failure is dropped. Create it
 * with makeText, then optionally chain setFailureCallback before calling show.
 */
package com.seldalia.play68appsdk.toastcompat;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast whose show failure goes to a ToastFailureCallback instead of crashing the caller.
 */
public class CompatToast {
    private final Toast toast;
    private ToastFailureCallback failureCallback;

    private CompatToast(Toast toast) {
        this.toast = toast;
    }

    public static CompatToast makeText(Context context, CharSequence text, int duration) {
        return new CompatToast(Toast.makeText(context, text, duration));
    }

    public CompatToast setFailureCallback(ToastFailureCallback callback) {
        failureCallback = callback;
        return this;
    }

    public void show() {
        try {
            toast.show();
        } catch (RuntimeException e) {
            if (failureCallback != null) {
                failureCallback.onFailed(toast);
            }
        }
    }
}
