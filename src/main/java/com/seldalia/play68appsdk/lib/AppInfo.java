/*
 * Holds app and device details in static fields that start as empty strings, or "0" for
 * versionCode, until filled. initFromActivity fills the app name, package name, version and locale
 * fields and the signature fingerprint from an Activity. initFromContext fills only the separate
 * context-prefixed locale fields, so the two sets can be read independently. deviceId is set
 * through setDeviceId. The PackageManager lookups catch failures and fall back to an empty string,
 * "0" or null.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.seldalia.play68appsdk.utils.Util;

public class AppInfo {
    public static String appName = "";
    public static String packageName = "";
    public static String deviceId = "";
    public static String versionName = "";
    public static String versionCode = "0";
    public static String signatureFingerprint = "";
    public static String locale = "", langCode = "", country = "", languageTag = "";
    public static String contextLocale = "", contextLangCode = "", contextCountry = "", contextLanguage = "", contextLanguageTag = "";

    public static void setDeviceId(String deviceId) {
        AppInfo.deviceId = deviceId;
    }

    public static void initFromActivity(Activity activity) {
        appName = Util.getAppName(activity);
        packageName = getPackageName(activity);
        versionName = getVersionName(activity);
        versionCode = getVersionCode(activity);
        locale = Util.getLocale(activity).toString();
        langCode = Util.getLangCode(activity);
        country = Util.getCountry(activity);
        languageTag = Util.getLanguageTag(activity);
        signatureFingerprint = getSignatureFingerprint(activity);
    }

    public static void initFromContext(Context context) {
        contextLocale = Util.getLocale(context).toString();
        contextLangCode = Util.getLangCode(context);
        contextCountry = Util.getCountry(context);
        contextLanguage = Util.getLanguage(context);
        contextLanguageTag = Util.getLanguageTag(context);
    }

    /**
     * 获取软件签名的SHA1值，每两位间以:分隔
     */
    public static String getSignatureFingerprint(Context ctx) {
        // The fingerprint covers only the first signer returned by getSignatureBytes; its SHA-1
        // hex string is uppercased, then passed to Util.splitInsert with a group size of 2 and ":"
        // as separator.
        byte[] signature = getSignatureBytes(ctx);
        String signatureDigest = Util.sha1(signature).toUpperCase();
        return Util.splitInsert(signatureDigest, 2, ":");
    }

    /**
     * 获取软件包名（唯一）
     */
    public static String getPackageName(Activity activity) {
        // Reads the package name through the Activity's Application object.
        return activity.getApplication().getPackageName();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersionName(Context context) {
        String pName = context.getPackageName();
        // versionName stays "" when the package lookup throws.
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pName, 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取软件签名字节数组
     */
    public static byte[] getSignatureBytes(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String packName = ctx.getPackageName();
        Signature[] signatures = null;
        try {
            // API levels above P (28) read SigningInfo with GET_SIGNING_CERTIFICATES, while 28 and
            // below read the older signatures field; any lookup failure leaves signatures null, so
            // null is returned.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                SigningInfo signingInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(packName, PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (signatures != null && signatures.length > 0) {
            return signatures[0].toByteArray();
        }
        return null;
    }

    public static String getVersionCode(Context context) {
        long versionCode = 0;
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            // From API 28 the long version code is read, which also carries the major version in
            // its upper 32 bits; earlier levels read the int field, and a failed lookup returns
            // "0".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packInfo.getLongVersionCode();
            } else {
                versionCode = packInfo.versionCode;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(versionCode);
    }

}
