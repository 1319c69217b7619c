/*
 * Builds a full-screen, transparent WebView on the activity, exposes a Java object to page scripts
 * under a given name, and tears it down again. The setters must run before loadWebView, which
 * reads the refresh, keep-screen-on and debug flags once while building the view. An optional
 * floating refresh button inside the WebView can be dragged within the screen bounds, and a drag
 * blocks the click that would otherwise reload. JavaScript alerts appear as native dialogs, and
 * scripts can be run later through evaluateScript.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.utils.Util;

public class WebViewContainer {
    private WebView webView;
    private final Activity activity;
    private FrameLayout.LayoutParams layoutParams;
    /**
     * The button's touch listener sets this and its click listener reads it, so a drag does not
     * also reload.
     */
    private Boolean isDragging = false;
    private Boolean showRefreshButton = false;
    private Boolean keepScreenOn = true;
    private Boolean debugEnabled = false;

    public WebViewContainer(Activity activity) {
        this.activity = activity;
    }

    private void addRefreshButton() {
        Button button = new Button(activity);
        button.setText(R.string.refresh_button_text);

        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Makes the button background partly transparent, at alpha 100 out of 255.
        button.getBackground().setAlpha(100);

        button.setOnClickListener(v -> {
            if (!isDragging) {
                webView.reload();
            }
        });

        // Get the screen dimensions using DisplayMetrics
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Read once when the button is made, so the clamp bounds stay those of the orientation at
        // that time.
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        button.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates of the previous event, used to compute each move's offset.
            int lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        isDragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;

                        int left = v.getLeft() + dx;
                        int top = v.getTop() + dy;
                        int right = v.getRight() + dx;
                        int bottom = v.getBottom() + dy;

                        // Each clamp keeps the button fully on screen without changing its size.
                        // For example, with width 200 and screenWidth 1080, a right edge of 1100
                        // becomes 1080 and the left edge becomes 880.
                        if (left < 0) {
                            left = 0;
                            right = left + v.getWidth();
                        }
                        if (right > screenWidth) {
                            right = screenWidth;
                            left = right - v.getWidth();
                        }
                        if (top < 0) {
                            top = 0;
                            bottom = top + v.getHeight();
                        }
                        if (bottom > screenHeight) {
                            bottom = screenHeight;
                            top = bottom - v.getHeight();
                        }

                        v.layout(left, top, right, bottom);

                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();

                        // Moves of 2 px or less on both axes still count as a tap, so slight
                        // jitter does not cancel the reload. Once set, the flag stays true until
                        // the next ACTION_DOWN.
                        if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
                            isDragging = true;
                        }
                        break;
                }
                // Returning false lets the button handle the event itself, so its click listener
                // fires on release.
                return false;
            }
        });

        // Added as a child of the WebView, so destroyWebView's removeAllViews removes it as well.
        webView.addView(button);
    }

    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Each call creates a new WebView and points the field at it. jsInterface is exposed to the
     * page as the window object named bridgeName.
     */
    public void loadWebView(Object jsInterface, String bridgeName, String url) {
        webView = new WebView(activity);
        // destroyWebView pauses the process-wide timers; a new page needs them running.
        webView.resumeTimers();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(false);
        // With no cache, every load fetches from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.addJavascriptInterface(jsInterface, bridgeName);
        webView.loadUrl(url);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // A default WebViewClient keeps link navigation inside this WebView instead of opening
        // another app.
        webView.setWebViewClient(new WebViewClient());

        // Content debugging is process-wide, and once turned on here it stays on.
        if (debugEnabled || Util.isDebug(activity)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            private JsResult pendingResult;

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("JS Alert");
                dialog.setMessage(message);
                // Stored so the OK button can confirm the alert. The dialog cannot be cancelled,
                // so the page stays blocked until OK is pressed. Returning true marks the alert as
                // handled.
                pendingResult = result;
                dialog.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> pendingResult.confirm());
                dialog.setCancelable(false);
                dialog.create().show();
                return true;
            }
        });

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (keepScreenOn) {
            webView.setKeepScreenOn(true);
        }
        if (showRefreshButton) {
            addRefreshButton();
        }
        // Attaching is posted to the UI thread, and runOnUiThread runs it at once when the caller
        // is already on that thread.
        activity.runOnUiThread(() -> activity.addContentView(webView, layoutParams));
    }

    public void setShowRefreshButton(Boolean showRefreshButton) {
        this.showRefreshButton = showRefreshButton;
    }

    public void destroyWebView() {
        if (webView != null) {
            // Removed from its parent first so the activity's layout no longer holds the view that
            // is destroyed below.
            ViewGroup parentViewGroup = (ViewGroup) webView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(webView);
            }
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
            // pauseTimers affects all WebViews in the process, not only this one, until
            // loadWebView resumes them.
            webView.pauseTimers();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Posted to the WebView's thread. The second null check covers destroyWebView running between
     * posting and execution. The script's result is ignored.
     */
    public void evaluateScript(String script) {
        if (webView == null) return;
        webView.post(() -> {
            if (webView == null) return;
            webView.evaluateJavascript(script, s -> {
            });
        });
    }

    public void setDebugEnabled(Boolean enabled) {
        debugEnabled = enabled;
    }

    public void setKeepScreenOn(Boolean keepOn) {
        keepScreenOn = keepOn;
    }
}
