/*
 * Persists the app's chosen language code in shared preferences and applies it to an Activity's
 * resources and to the default Locale. setLanguage saves a normalized code. applyStoredLanguage
 * then turns the stored code, or failing that the pp_fixed_lang_code string resource, into a
 * Locale and hands it to applyLocale on the UI thread. localeForCode pairs the code with
 * AppInfo.country and keeps that pairing only when the runtime lists its tag among the available
 * locales; otherwise a fixed fallback Locale is used. The available tags are gathered once into a
 * static list.
 */
package com.seldalia.play68appsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.AppInfo;
import com.seldalia.play68appsdk.lib.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LocaleHelper {

    /**
     * Accepts the six codes that localeForCode knows, in any case, and maps every other input to
     * "". applyStoredLanguage treats "" as a reset to the system locale. For example, "ZH_Hant"
     * gives "zh_hant" and "fr" gives "". A null input throws.
     */
    public static String normalizeLangCode(String input) {
        final String lower = input.toLowerCase();
        return switch (lower) {
            case "zh_hans", "zh_hant", "ja", "en", "de", "pt" -> lower;
            default -> "";
        };
    }

    /**
     * Matches case-sensitively, so a code that skipped normalizeLangCode, such as an upper-case
     * fixed resource value, yields null. With "en" and country "GB", the result is en_GB if
     * "en-gb" is available, else Locale.US.
     */
    @Nullable
    private static Locale localeForCode(@Nonnull String langCode) {
        return switch (langCode) {
            case "zh_hans" ->
                    supportedLocaleOr(Locale.forLanguageTag("zh-hans-" + AppInfo.country), Locale.SIMPLIFIED_CHINESE);
            case "zh_hant" ->
                    supportedLocaleOr(Locale.forLanguageTag("zh-hant-" + AppInfo.country), Locale.TRADITIONAL_CHINESE);
            case "en" -> localeOr("en", AppInfo.country, Locale.US);
            case "ja" -> localeOr("ja", AppInfo.country, Locale.JAPANESE);
            case "de" -> localeOr("de", AppInfo.country, Locale.GERMAN);
            case "pt" -> localeOr("pt", AppInfo.country, new Locale("pt"));
            default -> null;
        };
    }

    /**
     * Lower-cased tags of Locale.getAvailableLocales, filled on first use and then reused for the
     * life of the process.
     */
    private static List<String> availableTags;

    private static List<String> availableLanguageTags() {
        if (availableTags != null) return availableTags;
        availableTags = new ArrayList<>();
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            availableTags.add(locale.toLanguageTag().toLowerCase());
        }
        return availableTags;
    }

    @Nullable
    private static Locale supportedLocale(Locale locale) {
        // Both sides are lower-cased, so tag case never decides the match.
        String langTag = locale.toLanguageTag().toLowerCase();
        List<String> tags = availableLanguageTags();
        return tags.contains(langTag) ? locale : null;
    }

    @Nonnull
    private static Locale supportedLocaleOr(Locale locale, Locale fallback) {
        Locale supported = supportedLocale(locale);
        return supported != null ? supported : fallback;
    }

    @Nonnull
    private static Locale localeOr(String lang, String country, Locale fallback) {
        Locale supported = supportedLocale(new Locale(lang, country));
        return supported != null ? supported : fallback;
    }

    /**
     * The preference is written before applyStoredLanguage reads it back. runOnUiThread runs the
     * locale change at once only when called on the UI thread; from another thread the change is
     * queued, so AppInfo.initFromContext can run before it.
     */
    public static void setLanguage(Activity activity, String langCode) {
        String lang = LocaleHelper.normalizeLangCode(langCode);
        PreferenceStore.getPrefs(activity)
                .edit()
                .putString("pp_lang_code", lang)
                .apply();
        LocaleHelper.applyStoredLanguage(activity);
        AppInfo.initFromContext(activity);
    }

    public static void applyStoredLanguage(Activity activity) {
        Locale locale = null;
        final SharedPreferences preferences = PreferenceStore.getPrefs(activity);
        final String storeLang = preferences.getString("pp_lang_code", null);
        if (storeLang != null) {
            Util.log("store get lang: " + storeLang);
            // "" is a one-time reset. The key is removed, so later calls go back to the fixed code
            // or nothing. The system's locale is read, as applyLocale overwrites the default one.
            if (storeLang.equals("")) {
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
                PreferenceStore.getPrefs(activity)
                        .edit()
                        .remove("pp_lang_code")
                        .apply();
            } else {
                locale = localeForCode(storeLang);
            }
        }
        // Reached when nothing is stored or the stored code maps to no locale. After a reset the
        // system locale is already set, so the fixed code is not consulted on that call.
        if (locale == null) {
            final String fixedLangTag = activity.getString(R.string.pp_fixed_lang_code);
            if (!TextUtils.isEmpty(fixedLangTag)) {
                locale = localeForCode(fixedLangTag);
            }
        }
        final Locale fLocale = locale;
        if (fLocale != null) {
            activity.runOnUiThread(() -> applyLocale(activity, fLocale));
        }
    }

    private static void applyLocale(Context context, Locale locale) {
        // A failure creating the WebView is only printed, so the locale below is still applied.
        try {
            WebView webView = new WebView(context);
            webView.destroy();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Apply
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(locale));
            // The returned context is not kept; updateConfiguration below is what changes these
            // Resources in place.
            context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
        }
        resources.updateConfiguration(configuration, metrics);
    }
}
