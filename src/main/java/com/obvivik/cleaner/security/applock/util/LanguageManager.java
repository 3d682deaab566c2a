/*
 * Keeps the app's UI language as a code stored under the "lion_language" preference, falling back
 * to the device language captured when the single instance is first built. getLanguage feeds
 * getLocale, which also replaces the JVM default locale, and refreshLanguage and
 * updateLocaleIfNeed push the result into a Resources configuration so later string lookups use
 * it.
 */
package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import java.util.Locale;

public class LanguageManager {
    private static LanguageManager instance;
    private Context context;
    private String language;
    private Locale locale = Locale.getDefault();

    private LanguageManager(Context context) {
        this.context = context;
        language = locale.getLanguage();
    }

    /**
     * Lazily builds the one instance from the application context; the second null check inside
     * the lock keeps two racing first callers from both constructing it.
     */
    public static LanguageManager get() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager(ApplicationEx.getInstance());
                }
            }
        }

        return instance;
    }

    public String getLanguage() {
        return PreferenceStore.getString("lion_language", language);
    }

    public Locale getLocale() {
        return getLocale(getLanguage());
    }

    /**
     * Side effect: every call, including the one inside getLocale(), changes Locale.getDefault()
     * for the whole process.
     */
    public Locale getLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        return locale;
    }

    public void refreshLanguage() {
        String lang = getLanguage();
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Only "zh" changes the result, mapping to Traditional Chinese; "en" and any other stored
        // code, such as "fr", fall back to English.
        switch (lang) {
            case "en":
                config.locale = Locale.ENGLISH;
                break;
            case "zh":
                config.locale = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                config.locale = Locale.ENGLISH;
                break;
        }
        resources.updateConfiguration(config, dm);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

        }
    }

    public void saveLanguage(String language) {
        PreferenceStore.setString("lion_language", language);
    }


    /**
     * Unlike refreshLanguage, applies the stored code as-is, so "fr" yields a French locale here.
     */
    public static void updateLocaleIfNeed(Context context) {

        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = get().getLocale();
        configuration.locale = locale;

        Resources resources = context.getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }


}
