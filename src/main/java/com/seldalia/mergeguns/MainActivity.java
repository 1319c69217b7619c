/*
 * Hosts the game: 3000 ms after creation it builds and configures a Play68SdkManager, loads its
 * web view and starts its ad manager. Activity results, key presses and pause, resume and destroy
 * callbacks are forwarded to that manager, but only once it exists. Events during the initial
 * delay therefore get the default Activity behaviour. The delayed start sits on a main-looper
 * Handler that onDestroy clears.
 */
package com.seldalia.mergeguns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.utils.Util;

public class MainActivity extends Activity {
    private Play68SdkManager mPlay68SdkManager;

    private String debugPath = null;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posted to the main thread; until it runs, mPlay68SdkManager stays null, which is why
        // every forwarding method checks it.
        handler.postDelayed(this::initSdk, 3000);
    }

    private void initSdk() {
        Util.ENABLE_LOG = true;
        mPlay68SdkManager = new Play68SdkManager(this, null);
        mPlay68SdkManager.setLoginGuest(true);
        mPlay68SdkManager.setEnableUnionUser(true);
        mPlay68SdkManager.setEnableCacheJob(false);
        mPlay68SdkManager.setCheckUpgradeVersion(1);   // check new version
        mPlay68SdkManager.setShortUriPrefix(getString(R.string.short_uri_prefix));

        // Only a non-empty debugPath calls setLoadUrl and turns on debug mode; with the null
        // default neither call is made.
        if (!TextUtils.isEmpty(debugPath)) {
            mPlay68SdkManager.setLoadUrl(debugPath);
            mPlay68SdkManager.setDebugMode(true);
        }
        // Each script the web view reports is logged and then passed straight back into the same
        // manager through webViewCallback.
        mPlay68SdkManager.loadWebView(script -> {
            Util.log("script: " + script);
            mPlay68SdkManager.webViewCallback(script);
        });
        mPlay68SdkManager.initAdMobManager();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPlay68SdkManager != null) {
            mPlay68SdkManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When the manager consumes the event, super is skipped; before init, or for other keys, the
     * default Activity handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key has to be pressed twice to exit
        return (mPlay68SdkManager != null && mPlay68SdkManager.twiceActionDown(keyCode, event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy within the first 3000 ms cancels the deferred init.
        handler.removeCallbacksAndMessages(null);
        if (mPlay68SdkManager != null) {
            mPlay68SdkManager.onDestroy();
        }
        debugPath = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlay68SdkManager != null)
            mPlay68SdkManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPlay68SdkManager != null)
            mPlay68SdkManager.onResume();
    }

}
