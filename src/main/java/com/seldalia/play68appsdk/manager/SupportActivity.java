/*
 * Shows a support web page in a WebView placed below the activity's header bar, with a loading
 * dialog until the page finishes. File inputs on the page open a chooser offering either a gallery
 * pick or a camera capture. onActivityResult turns the chosen image, or the captured photo file,
 * into the Uri handed back to the callback stored by onShowFileChooser. Request code 10023 ties
 * openImagePicker to that result handling.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.LoadingDialog;
import com.seldalia.play68appsdk.lib.AppInfo;
import com.seldalia.play68appsdk.utils.Util;

import java.io.File;

public class SupportActivity extends Activity {
    private String photoPath;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ValueCallback<Uri[]> fileCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10023) {
            Uri result = null;
            // A gallery pick returns its Uri in data; a camera capture may return none and instead
            // writes the photo to photoPath.
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }
            // photoPath is null when this activity was recreated while the chooser was open.
            if (result == null && photoPath != null) {
                File file = new File(photoPath);
                if (file.exists()) {
                    result = Uri.fromFile(file);
                    // The broadcast asks the media scanner to index the newly captured photo.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                    sendBroadcast(intent);
                }
            }
            // When nothing was chosen the WebView receives null, which cancels the input. Clearing
            // the field keeps a later result from answering an old request.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                fileCallback = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_activity);
        findViewById(R.id.support_back).setOnClickListener(v -> finish());
        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The dialog is hidden 100 ms after the page finishes; onDestroy removes this
                // callback if the activity goes away first.
                mainHandler.postDelayed(()->{
                    LoadingDialog.hideLoading(SupportActivity.this);
                }, 100);
            }
        });
        String gameName = getIntent().getStringExtra("name");
        String metadata = getIntent().getStringExtra("metadata");
        String url = getString(R.string.pp_support_page_url);
        // The new page is used only when both extras are non-empty, with game, metadata and
        // language appended as given. For example, name "g" and metadata "m" give
        // "?game=g&metadata=m&lang=" followed by the tag.
        if(!TextUtils.isEmpty(gameName) && !TextUtils.isEmpty(metadata)){
            String arg = String.format("?game=%s&metadata=%s&lang=%s",gameName, metadata, AppInfo.contextLanguageTag);
            url = getString(R.string.pp_support_page_new_url) + arg;
        }
        Util.log("Support url: " + url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Returning true keeps the callback with this activity, which answers it in
                // onActivityResult.
                fileCallback = filePathCallback;
                openImagePicker();
                return true;
            }
        });
        webView.loadUrl(url);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Offsets the WebView by the header's declared height so it sits below the back button.
        // This needs a fixed height in the layout, because MATCH_PARENT and WRAP_CONTENT are
        // negative constants.
        layoutParams.topMargin = findViewById(R.id.support_layout).getLayoutParams().height;
        addContentView(webView, layoutParams);
        LoadingDialog.showLoading(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also hides the dialog when the page never finished loading.
        LoadingDialog.hideLoading(this);
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void openImagePicker() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String shareDir = getExternalFilesDir("share").getPath();
        // Each chooser gets a new file named by the current milliseconds in the app's external
        // "share" directory.
        photoPath = shareDir + "/" + System.currentTimeMillis() + ".jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fp", new File(photoPath));
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        }
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_TITLE, "Please select your screenshot");
        chooser.putExtra(Intent.EXTRA_INTENT, pickIntent);
        // Camera capture is offered as an extra choice beside the gallery pick.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        startActivityForResult(chooser, 10023);
    }
}
