/*
 * Portrait activity that offers Google Play and Facebook login buttons through its own
 * Play68SdkManager, to which it forwards activity results. The custom login handler wraps the
 * received user info in a ParcelableMap under "userInfo", returns it with result code 1018 and
 * finishes. The calling activity must therefore check that code and key.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.ParcelableMap;

public class LoginActivity extends Activity {
    private Play68SdkManager sdkManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(sdkManager != null){
            sdkManager.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A new manager is built on each onCreate, so a recreated activity gets its own manager
        // bound to this instance.
        sdkManager = new Play68SdkManager(this,null);
        sdkManager.setCustomLoginHandler(userInfo -> {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            ParcelableMap map = new ParcelableMap();
            map.map = userInfo;
            bundle.putParcelable("userInfo", map);
            intent.putExtras(bundle);
            setResult(1018,intent);
            finish();
        });
        findViewById(R.id.gp_login).setOnClickListener(view -> sdkManager.startGPLogin());
        findViewById(R.id.fb_login).setOnClickListener(view -> sdkManager.startFbLogin());
    }
}
