/*
 * Gives the SDK manager subclasses Activity-bound helpers: Google and Facebook sign-in, Base64 and
 * asset images to Bitmaps, writing a Bitmap as PNG, a double back-press exit, and a device
 * identifier. Device identity lives in the "share_setting" preferences file. The older form joins
 * ANDROID_ID with a stored serial. The fallback is a random ID created once, saved, and mirrored
 * in a static field shared by all instances. Failures in decoding, asset reads and file writes are
 * printed and give null or no output instead of throwing.
 */
package com.seldalia.play68appsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.Toast;

import com.seldalia.play68appsdk.classes.LoadingDialog;
import com.seldalia.play68appsdk.manager.FacebookLogin;
import com.seldalia.play68appsdk.manager.GoogleLogin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public abstract class SdkBaseManager {

    private final Activity activity;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always a toast.
     */
    private long lastTwiceExitTime = 0;
    private String webClientId;
    private static String cachedDeviceId = "";

    GoogleLogin googleLogin;
    String emptyText = "";

    SdkBaseManager(Activity activity) {
        this.activity = activity;
    }

    void startFacebookLogin(FacebookLogin.FacebookLoginListener listener) {
        FacebookLogin.getInstance(activity).login(listener);
        LoadingDialog.showLoading(activity);
    }

    Bitmap decodeBase64Bitmap(String base64Data) {
        Bitmap bitmap = null;
        try {
            // For a data URI such as "data:image/png;base64,AAAA" the second comma-separated part
            // is decoded; a string without "base64," is decoded whole.
            String[] strings = base64Data.contains("base64,") ? base64Data.split(",") : null;
            String base64EncodedImage = strings != null ? strings[1] : base64Data;
            byte[] decodedBytes = Base64.decode(base64EncodedImage, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    void startGoogleLogin() {
        // A new GoogleLogin is built on every call with the stored client ID, so setWebClientId
        // must run first or null is passed.
        googleLogin = new GoogleLogin(activity, webClientId, null);
        googleLogin.startSignIn();
    }

    public void setWebClientId(String webClientId) {
        this.webClientId = webClientId;
    }

    public boolean twiceActionDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long currentTimeMillis = System.currentTimeMillis();
            // Example: a toast press at 10000 ms then another at 11500 ms is 1500 apart, within
            // 2000, so the app exits; a press at 12500 ms instead is 2500 apart and only shows the
            // toast again.
            if (currentTimeMillis - lastTwiceExitTime > 2000) {
                Toast.makeText(activity, R.string.twice_exit_text, Toast.LENGTH_SHORT).show();
                lastTwiceExitTime = System.currentTimeMillis();
            } else {
                activity.finish();
                // The process is ended 800 ms later on the main looper, after finish() has already
                // been requested.
                new Handler(Looper.getMainLooper()).postDelayed(() -> System.exit(0), 800);
            }
            // Both branches consume the back press, so the caller skips its default handling.
            return true;
        }
        return false;
    }

    Bitmap loadAssetBitmap(String name) {
        AssetManager assetManager = activity.getResources().getAssets();
        Bitmap bitmap = null;
        try {
            InputStream inputStream = assetManager.open(name);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public String getOldDeviceId() {
        // to obtain "android_id" and random serial
        String randomStr = "";
        String androidId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String randomSerial = readRandomSerial();
        // When ANDROID_ID is empty the stored serial is not used and the random ID from
        // getOrCreateRandomDeviceId is returned.
        if (!TextUtils.isEmpty(androidId)) {
            randomStr = androidId + (TextUtils.isEmpty(randomSerial)
                    ? readRandomSerial()
                    : randomSerial);
        }
        if (TextUtils.isEmpty(randomStr)) {
            randomStr = getOrCreateRandomDeviceId();
        }
        return randomStr;
    }

    private String readRandomSerial() {
        String serial = "";
        String fileName = "share_setting";
        SharedPreferences sharedPreferences = activity.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // This class only reads PP_RANDOM_SERIAL and never writes it; an unset key gives the empty
        // string.
        String old = sharedPreferences.getString("PP_RANDOM_SERIAL", "");
        if (!TextUtils.isEmpty(old)) {
            serial = old;
        }
        return serial;
    }

    void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // If the file cannot be opened, the method returns without writing anything.
        if (null == fileOutputStream) {
            return;
        }
        // PNG is lossless, so compress ignores the quality value 80.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
        try {
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String getOrCreateRandomDeviceId() {
        String fileName = "share_setting";
        String key = "RANDOM_DEVICE_ID";
        SharedPreferences sharedPreferences = activity.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        String readDeviceId = sharedPreferences.getString(key, "");
        // A saved ID overrides the static cache, so once one is on disk every instance returns
        // that value.
        if (!TextUtils.isEmpty(readDeviceId)) {
            cachedDeviceId = readDeviceId;
        }
        if (TextUtils.isEmpty(cachedDeviceId)) {
            String prefix = "play68_rd_";
            cachedDeviceId = prefix + generateRandomString(22); // "play68_rd_"+22位=32位
            // The new ID is saved so later calls and later launches read it back instead of
            // generating another.
            sharedPreferences.edit().putString(key, cachedDeviceId).apply();
        }
        return cachedDeviceId;
    }


    private static String generateRandomString(int len) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789"; // 36 characters
        // Each character is chosen independently from the 36-character set, so 22 characters give
        // 36^22 possible strings.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

}
