/*
 * Shows one reusable full-screen loading dialog: a centred spinner, optionally a message below it
 * with cycling trailing dots, and a dimmed background. The static entry points go through
 * getInstance. showInternal then clears the previous views with release, adds new ones, shows the
 * dialog and arms a 30-second timeout. Hiding cancels the dot animation and the timeout, then runs
 * release on the UI thread. Both runnables are posted to Util's shared main handler, so removing
 * them depends on keeping the same Runnable objects.
 */
package com.seldalia.play68appsdk.classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.utils.Util;

import java.lang.ref.WeakReference;

public class LoadingDialog extends Dialog {


    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Holds the last posted dot step so it can be removed from the main handler before a new one
     * is posted, or when the dialog hides.
     */
    private Runnable dotsRunnable = null;

    // One shared instance so the pending timeout can be removed again
    private final Runnable releaseRunnable = this::release;


    /**
     * Held weakly so the dialog of a closed Activity can be collected; getInstance builds a new
     * one when the reference has cleared.
     */
    private static WeakReference<LoadingDialog> instanceRef;

    private LoadingDialog(Context context) {
        super(context, R.style.SelfDialogShade);
        // The owner is stored so getInstance can compare it with later callers and check whether
        // it is still live. The cast requires an Activity context.
        setOwnerActivity((Activity) context);
    }


    /**
     * The Activity of the first call is kept until the instance is collected. Later calls reuse
     * that instance, unless another Activity calls once it has finished: that one gets a new
     * instance. A call for the same Activity never builds one, as hideLoading may come from a
     * network thread after that Activity is gone.
     */
    private static synchronized LoadingDialog getInstance(Context context) {
        LoadingDialog inst = null;
        if (instanceRef != null) {
            inst = instanceRef.get();
        }

        if (inst == null || (inst.getOwnerActivity() != context && !Util.isLive(inst.getOwnerActivity()))) {
            inst = new LoadingDialog(context);
            instanceRef = new WeakReference<>(inst);
        }

        return inst;
    }


    /**
     * Shown on the UI thread, as hideLoading hides on it: callers reach it from network callbacks.
     */
    public static void showLoading(Activity ctx) {
        ctx.runOnUiThread(() -> getInstance(ctx).showInternal(ctx, null, 0.6f, true));
    }

    /**
     * Not posted as a whole: hideOnUiThread cancels the pending runnables on the caller's thread
     * and posts only release.
     */
    public static void hideLoading(Activity ctx) {
        getInstance(ctx).hideOnUiThread(ctx);
    }


    /**
     * addContentView adds new views on each show, so release detaches them and clears the fields.
     * Without this, repeated shows would stack spinners and messages.
     */
    private void release() {

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) progressBar.getParent();
            if (parent != null) {
                parent.removeView(progressBar);
            }
            progressBar = null;
        }


        if (messageView != null) {
            messageView.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) messageView.getParent();
            if (parent != null) {
                parent.removeView(messageView);
            }
            messageView = null;
        }

        dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }


    /**
     * Closes the dialog after 30 000 ms even if nothing hides it; a new show restarts the wait.
     * stopAnimation cancels it through the shared releaseRunnable.
     */
    private void scheduleTimeout() {
        Util.getMainHandler().removeCallbacks(releaseRunnable);
        Util.getMainHandler().postDelayed(releaseRunnable, 30000);
    }


    /**
     * Unlike showLoading, this calls showInternal on the caller's own thread. The message still
     * gets the dot animation because isLoading is passed as true.
     */
    public static void showMessage(Activity activity, String msg) {
        getInstance(activity).showInternal(activity, msg, 0.6f, true);
    }


    private void showInternal(Activity activity, String msg, float opacity, boolean isLoading) {
        // Returns without showing anything when Util.isLive rejects the Activity.
        if (!Util.isLive(activity)) return;

        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLp.gravity = Gravity.CENTER;

        // Clears whatever the last show added before a fresh spinner is added.
        release();


        progressBar = new ProgressBar(
                activity,
                null,
                android.R.attr.progressBarStyleInverse
        );
        addContentView(progressBar, progressLp);

        addMessageView(activity, msg, isLoading);
        getWindow().setDimAmount(opacity);
        show();
        scheduleTimeout();
    }


    private void hideOnUiThread(Activity activity) {
        stopAnimation();
        if (activity != null) {
            activity.runOnUiThread(this::release);
        } else {
            Util.getMainHandler().post(this::release);
        }
    }


    private void addMessageView(Activity activity, String msg, boolean isLoading) {

        if (TextUtils.isEmpty(msg)) return;

        // Only a dialog with a message gets a window height of 500. This leaves room for the text,
        // which the 180 top margin pushes down from the centre.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = 500;
        getWindow().setAttributes(lp);

        messageView = new TextView(activity);
        messageView.setTextSize(16);
        // The trailing newline reserves the line the dots will fill, so the text does not jump
        // when animateDots first replaces it.
        messageView.setText(isLoading ? (msg + "\n") : msg);
        messageView.setPadding(10, 6, 10, 6);
        messageView.setBackgroundColor(Color.BLACK);
        messageView.getBackground().setAlpha(80);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        FrameLayout.LayoutParams messageLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLp.gravity = Gravity.CENTER;
        messageLp.topMargin = 180;

        addContentView(messageView, messageLp);

        if (isLoading) {
            animateDots(msg, 0);
        }
    }


    /**
     * Each step shows count dots, then posts the next step 600 ms later with count plus one. The
     * cycle stops once messageView is cleared. A count above 3 shows no dots: counts 0, 1, 2, 3, 4
     * give 0, 1, 2, 3, 0 dots, and the step after 4 resumes at 1.
     */
    private void animateDots(String baseText, int count) {

        if (dotsRunnable != null) {
            Util.getMainHandler().removeCallbacks(dotsRunnable);
        }


        dotsRunnable = () -> {

            int dotCount = count;
            if (count > 3) dotCount = 0;

            String newText = baseText + "\n" + Util.repeat(".", dotCount);

            if (messageView != null) {

                messageView.setText(newText);

                dotCount++;
                animateDots(baseText, dotCount);
            }
        };

        Util.getMainHandler().postDelayed(dotsRunnable, 600);
    }


    private void stopAnimation() {
        if (dotsRunnable != null) {
            Util.getMainHandler().removeCallbacks(dotsRunnable);
        }

        dotsRunnable = null;
        Util.getMainHandler().removeCallbacks(releaseRunnable);
    }
}
