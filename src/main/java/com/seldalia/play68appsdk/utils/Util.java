/*
 * Static helpers shared across the SDK: caller-tagged logging, locale and language lookup, hex
 * digests, random strings, string escaping and encoding, emptiness checks over many container
 * types, and toasts posted to the UI thread. codeLine walks the current stack trace to name a
 * calling line, and feeds error, log and JsonHelper.errorJson. Process-wide state is a main-looper
 * Handler, one SecureRandom used by randString, and public mutable flags, of which ENABLE_LOG
 * gates log.
 */
package com.seldalia.play68appsdk.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;

import com.seldalia.play68appsdk.toastcompat.CompatToast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;

public class Util {
    /**
     * Created when the class loads and bound to the main looper, so work posted through it runs on
     * the UI thread whichever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final SecureRandom secureRandom = new SecureRandom();

    public static boolean IS_AD_MOB_INIT = false;

    /**
     * error and log strip this prefix from class names in the location they print.
     */
    public static final String PACKAGE_PREF = "com.seldalia.nativesdk.";
    /**
     * Read on every log call; error logs regardless of it.
     */
    public static boolean ENABLE_LOG = false;
    public static boolean DISABLE_UPGRADE_CHECK = false;

    /**
     * With codeLine at index k of frames, num stops at k+1. So paramLine 0 names the frame that
     * called codeLine, and paramLine 1 names that caller's caller.
     */
    public static String codeLine(int paramLine) {
        int num = 0;
        StackTraceElement frames[] = Thread.currentThread().getStackTrace();
        for (StackTraceElement frame : frames) {
            num++;
            if (frame.getClassName().equalsIgnoreCase(Util.class.getName()) && frame.getMethodName().equalsIgnoreCase("codeLine")) {
                break;
            }
        }
        int index = num + paramLine;
        // If the frame is not found, num equals frames.length and "" is returned instead of throwing.
        if (index > 0 && frames.length > index) {
            return frames[index].getClassName() + "." + frames[index].getMethodName() + ":" + frames[index].getLineNumber();
        }
        return "";
    }

    /**
     * Each digest byte is masked to 0..255 and written as two lower-case hex digits, 0x0A becoming
     * "0a", so MD5 yields 32 characters and SHA1 yields 40. An unknown algorithm is caught and
     * gives "".
     */
    public static String crypt(@Nonnull byte[] data, String algorithm) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            byte[] mdBytes = messageDigest.digest(data);
            for (byte mdByte : mdBytes) {
                String hex = Integer.toHexString(mdByte & 0xFF);
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void error(String text) {
        // codeLine(1) here is the caller of error; a location such as
        // com.seldalia.nativesdk.Foo.bar:12 is printed as "[Foo.bar:12] ".
        String location = codeLine(1);
        if (TextUtils.isEmpty(location)) location = "";
        else location = "[" + location.replace(PACKAGE_PREF, "") + "] ";
        Log.e("APP_SDK_ERROR", location + (text == null ? "(null)" : text));
    }

    public static void finishAndQuit(Activity context) {
        context.finish();
        // Exit is posted 800 ms later on the main looper, so the caller's remaining code and
        // main-thread work queued before it run before the process ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> System.exit(0), 800);
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes 0 means the label is a literal string, which is read from nonLocalizedLabel
        // instead of from resources.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static String getCountry(Context context) {
        return getLocale(context).getCountry();
    }

    /**
     * Reduces the current locale to one of the codes normalizeLangCode accepts. Chinese counts as
     * Traditional when the text names the Hant script, or when it names no Hans script but
     * contains tw, hk or mo: zh_TW gives zh_hant, zh_HK_#Hans gives zh_hans, and zh_CN gives
     * zh_hans. Unmatched languages, such as fr_FR, give en.
     */
    public static String getLangCode(Context context) {
        String baseCode = getLocale(context).toString().toLowerCase();
        if (baseCode.startsWith("zh")) {
            if (baseCode.contains("hant") || (!baseCode.contains("hans") && (baseCode.contains("tw") || baseCode.contains("hk") || baseCode.contains("mo")))) {
                baseCode = "zh_hant";
            } else {
                baseCode = "zh_hans";
            }
        } else if (baseCode.startsWith("ja")) {
            baseCode = "ja";
        } else if (baseCode.startsWith("de")) {
            baseCode = "de";
        } else if (baseCode.startsWith("pt")) {
            baseCode = "pt";
        } else {
            baseCode = "en";
        }
        return baseCode.toLowerCase();
    }

    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    public static String getLanguageTag(Context context) {
        return getLocale(context).toLanguageTag();
    }

    @SuppressWarnings("deprecation")
    public static Locale getLocale(Context context) {
        // On API 24 and later, the first entry of the configuration's locale list is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static int getPendingIntentFlag() {
        // From API 31 a PendingIntent must declare its mutability, and here it is declared
        // mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    public static String getType(Object o) {
        // Throws on null.
        return o.getClass().toString();
    }

    /**
     * A null date means now. The pattern is formatted in UTC, while names such as months follow
     * the default Locale.
     */
    public static String getUTCFormat(String format, Date now) {
        if (now == null) now = new Date();
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(now);
    }

    public static boolean isDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * True for null, or for an empty string, char sequence, array, collection, map or Android
     * sparse container. Any other object, such as Integer 0, is not empty.
     */
    public static boolean isEmpty(Object a) {
        if (a == null) {
            return true;
        }

        if ((a instanceof String) && ((String) a).length() == 0) {
            return true;
        }

        // Covers CharSequence types other than String, such as StringBuilder, by the length of
        // their toString.
        if ((a instanceof CharSequence) && a.toString().length() == 0) {
            return true;
        }

        // Array.getLength handles primitive arrays as well as object arrays.
        if (a.getClass().isArray() && Array.getLength(a) == 0) {
            return true;
        }

        if ((a instanceof Collection) && ((Collection<?>) a).isEmpty()) {
            return true;
        }

        if ((a instanceof Map) && ((Map<?, ?>) a).isEmpty()) {
            return true;
        }

        if ((a instanceof SimpleArrayMap) && ((SimpleArrayMap<?, ?>) a).isEmpty()) {
            return true;
        }

        if ((a instanceof SparseArray) && ((SparseArray<?>) a).size() == 0) {
            return true;
        }

        if ((a instanceof SparseBooleanArray) && ((SparseBooleanArray) a).size() == 0) {
            return true;
        }

        if ((a instanceof SparseIntArray) && ((SparseIntArray) a).size() == 0) {
            return true;
        }

        if ((a instanceof SparseLongArray) && ((SparseLongArray) a).size() == 0) {
            return true;
        }

        return (a instanceof LongSparseArray) && ((LongSparseArray<?>) a).size() == 0;
    }

    /**
     * A string resource counts as enabled only when it reads yes or on, in any case; true, 1 or an
     * empty value give false.
     */
    public static boolean isEnable(Context context, int resValue) {
        final String value = context.getString(resValue);
        if (TextUtils.isEmpty(value)) return false;
        final String lower = value.toLowerCase();
        return lower.equals("yes") || lower.equals("on");
    }

    public static boolean isLandscape(Activity context) {
        // A destroyed or finishing Activity reports false instead of reading its resources.
        if (!isLive(context)) return false;
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLive(Activity context) {
        return context != null && !context.isDestroyed() && !context.isFinishing();
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Size bits order as small < normal < large < xlarge, so >= large also takes xlarge.
     */
    public static boolean isPad(Activity context) {
        //set as pad if SCREENLAYOUT_SIZE == large or xlarge
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void log(String text) {
        // Checked first, so disabled logging skips the stack walk in codeLine.
        if (!ENABLE_LOG) return;
        String location = codeLine(1);
        if (TextUtils.isEmpty(location)) location = "";
        else location = "[" + location.replace(PACKAGE_PREF, "") + "] ";
        location = location + (text == null ? "(null)" : text);
        // Text is cut into 4000-character pieces to stay under logcat's per-entry limit; 9000
        // characters print as 4000, 4000 and 1000.
        if (location.length() > 4000) {
            for (int num = 0; num < location.length(); num += 4000) {
                int end = Math.min(num + 4000, location.length());
                Log.e("APP_SDK_LOG", location.substring(num, end));
            }
        } else {
            Log.e("APP_SDK_LOG", location);
        }
    }

    public static long longTimestamp() {
        return System.currentTimeMillis();
    }

    public static String md5(String input) {
        // String bytes come from the platform default charset; a null input gives "".
        return md5(input != null ? input.getBytes() : null);
    }

    public static String randomName(String prefix) {
        if (TextUtils.isEmpty(prefix)) prefix = "";
        // The result is the prefix plus 32 random letters or digits.
        return prefix + randString(32);
    }

    /**
     * Any parse failure, such as "12.5" or an overflow like "3000000000", is printed and returns
     * def.
     */
    public static int safeInt(String input, int def) {
        if (input != null) {
            try {
                return Integer.parseInt(input);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return def;
    }

    /**
     * Percent-escapes double quote, single quote and backslash, so a"b becomes a%22b; null or
     * empty input is returned unchanged. The regex "\\\\" matches one backslash.
     */
    public static String safeString(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        String result = input.replaceAll("\"", "%22");
        result = result.replaceAll("'", "%27");
        result = result.replaceAll("\\\\", "%5C");
        return result;
    }

    /**
     * Keys are sorted in natural String order, and every pair is followed by "&", the trailing one
     * included: {b=2, a=1} gives "a=1&b=2&". A null value is written as null.
     */
    public static String sortKeyValue(Map<String, String> map) {
        Object[] objs = map.keySet().toArray();
        Arrays.sort(objs);
        StringBuilder builder = new StringBuilder();
        for (Object obj : objs) {
            String key = obj.toString();
            builder.append(key);
            builder.append("=");
            builder.append(map.get(key));
            builder.append("&");
        }
        return builder.toString();
    }

    /**
     * Puts insert before each full run of each characters, then drops the leading copy: "abcdefg",
     * 3, "-" becomes "-abc-defg" and then "abc-defg". Input shorter than each is returned as is.
     */
    public static String splitInsert(String src, int each, String insert) {
        if (src.length() < each) return src;
        String result = src.replaceAll("(.{" + each + "})", insert + "$1");
        if (result.length() > insert.length()) {
            result = result.substring(insert.length());
        }
        return result;
    }

    public static long timestamp() {
        // Whole seconds since the epoch, truncated.
        return longTimestamp() / 1000;
    }

    public static void toast(final Context context, final String text) {
        // Contexts that are not Activities are ignored, as runOnUiThread needs one.
        if (!(context instanceof Activity)) return;
        ((Activity) context).runOnUiThread(() -> {
            // Only on API 25 is the CompatToast path taken, and there a failure to show is logged
            // through error.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                CompatToast.makeText(context, text, Toast.LENGTH_SHORT).setFailureCallback(toast -> error("failed toast: " + text)).show();
            } else {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String urlEncode(String s) {
        // Form encoding in UTF-8, so a space becomes "+"; null passes through as null.
        if (s == null) return null;
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Uses the URL-safe alphabet without padding or line breaks, matching base64Encode; the
     * decoded bytes become a String in the default charset.
     */
    public static String base64Decode(String data) {
        return new String(Base64.decode(data.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE));
    }

    public static String base64Encode(String data) {
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    /**
     * Each character is drawn from 62 letters and digits by the shared SecureRandom; len 0 or less
     * gives "".
     */
    public static String randString(int len) {
        StringBuilder builder = new StringBuilder();
        final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < len; i++) {
            builder.append(chars.charAt(secureRandom.nextInt(chars.length())));
        }
        return builder.toString();
    }

    public static String sha1(byte[] data) {
        if (data == null) return "";
        return crypt(data, "SHA1");
    }

    public static String md5(byte[] data) {
        if (data == null) return "";
        return crypt(data, "MD5");
    }

    public static String repeat(String value, int count) {
        // A count of zero or less gives "".
        if (count <= 0) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(value);
        }
        return builder.toString();
    }

    public static void toast(Context context, int value) {
        toast(context, String.valueOf(value));
    }

    public static void log(int text) {
        log(String.valueOf(text));
    }
}
