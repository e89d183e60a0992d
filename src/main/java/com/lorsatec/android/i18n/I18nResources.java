/*
 * Keeps the process-wide list of shipped languages and resolves locale codes against it, storing
 * choices in one private SharedPreferences file. KEY_APP_LANGUAGE holds the language the app shows
 * and KEY_USER_LOCAL_LANGUAGE the one the user had on this device; changeActivityLanguage writes
 * both to the same value and applies its locale to the resources. Lookups fall back in steps, from
 * exact locale to same language to brand default, so any code resolves to some shipped language.
 */
package com.lorsatec.android.i18n;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.datastore.i18n.LanguageDataStore;

import java.util.Locale;

/**
 * The languages that this build of the app ships (BUILD.LANGUAGES), the one it shows now, and the
 * one the user chose on this device.
 */
public class I18nResources {
    static final String PREFS = "RC_LANGUAGE_SETTINGS";
    static final String KEY_APP_LANGUAGE = "RC_APP_LANGUAGE";
    static final String KEY_USER_LOCAL_LANGUAGE = "RC_USER_LOCAL_LANGUAGE";

    private static I18nResources sInstance;
    private final Language[] mLanguages;

    I18nResources(Language[] languages) {
        mLanguages = languages;
    }

    /**
     * Built lazily from BUILD.LANGUAGES on the first call. Synchronized so that concurrent first
     * calls share one instance.
     */
    public static synchronized I18nResources getResources() {
        if (sInstance == null) {
            sInstance = new I18nResources(BUILD.LANGUAGES);
        }
        return sInstance;
    }

    public static void dLog(String tag, String message) {
        MktLog.d(tag, message);
    }

    /** The brand's default language, else the first one shipped. */
    public Language getBrandDefaultLanguage() {
        for (Language language : mLanguages) {
            if (language.isBrandDefault()) {
                return language;
            }
        }
        // Needs at least one shipped language; with an empty array, this index throws.
        return mLanguages[0];
    }

    public boolean isLanguageSupports(String localeCode) {
        if (TextUtils.isEmpty(localeCode)) {
            return false;
        }
        // Wraps the code in a Language so each shipped entry is compared through Language.equals.
        // A null or empty code is answered false before any wrapping.
        Language wanted = new Language(localeCode, false);
        for (Language language : mLanguages) {
            if (language.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shipped language of the same locale, else the first of the same language, else the
     * brand default.
     */
    public Language getMostSimilarLanguage(String localeCode) {
        Language wanted = new Language(localeCode, false);
        for (Language language : mLanguages) {
            if (language.equals(wanted)) {
                return language;
            }
        }
        for (Language language : mLanguages) {
            // The second pass compares only the language part of each Locale, ignoring case. The
            // first shipped entry that matches wins, so array order decides between several
            // entries of the same language.
            if (language.getLocale().getLanguage().equalsIgnoreCase(wanted.getLocale().getLanguage())) {
                return language;
            }
        }
        return getBrandDefaultLanguage();
    }

    /** The language the app shows: the one chosen last, else the device's nearest. */
    public Language getCurrentLanguage() {
        Context context = IxleVanApp.getContextRC();
        // A null context from IxleVanApp counts as no stored choice.
        String chosen = context == null ? null : prefs(context).getString(KEY_APP_LANGUAGE, null);
        // A stored code that this build does not ship is ignored, and the device locale decides
        // instead.
        if (!TextUtils.isEmpty(chosen) && isLanguageSupports(chosen)) {
            return getMostSimilarLanguage(chosen);
        }
        Locale device = Locale.getDefault();
        return getMostSimilarLanguage(device.getLanguage() + "_" + device.getCountry());
    }

    /** The language the user had in the app on this device before; null on a fresh install. */
    public Language getUserLocalLanguage(Context context) {
        String code = prefs(context).getString(KEY_USER_LOCAL_LANGUAGE, null);
        // Returns a new Language built from the stored code, not an entry of the shipped array.
        return TextUtils.isEmpty(code) ? null : new Language(code, false);
    }

    public void setUserLocalLanguage(Context context, Language language) {
        // commit writes synchronously, so the value is saved when this method returns.
        prefs(context).edit().putString(KEY_USER_LOCAL_LANGUAGE, language.getIsoLocale()).commit();
    }

    /**
     * Shows the app in the given language from now on: the choice is kept, the resources get its
     * locale, and, when asked, the activity is recreated so that its texts change.
     */
    public void changeActivityLanguage(Context context, Language language, boolean recreate) {
        if (language == null) {
            return;
        }
        dLog("[RC]I18nResources", "changeActivityLanguage: " + language.getIsoLocale());
        // Normalised to a shipped language first, so a request for an unshipped locale stores and
        // applies the nearest shipped one.
        Language target = getMostSimilarLanguage(language.getIsoLocale());
        prefs(context).edit().putString(KEY_APP_LANGUAGE, target.getIsoLocale()).commit();
        setUserLocalLanguage(context, target);
        applyLocale(context.getApplicationContext().getResources(), target.getLocale());
        // When the context's Resources differ from the application's, they get the locale too;
        // otherwise the first update already covers them.
        if (context.getResources() != context.getApplicationContext().getResources()) {
            applyLocale(context.getResources(), target.getLocale());
        }
        // Skips recreate for a non-activity context or a finishing activity. The locale is still
        // applied, but texts already on screen keep the old language.
        if (recreate && context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).recreate();
        }
    }

    /**
     * The text in the language of the user's greetings (the id that the language store keeps),
     * for messages that the caller hears or reads in that language; in the app's language when
     * that language is unknown.
     */
    public String getStringUsingGreetingLanguage(Context context, int resId) {
        Language greeting = I18nHelper.findLanguageById(LanguageDataStore.getUserGreetingLanguage());
        if (greeting == null) {
            return context.getString(resId);
        }
        // Works on a copy of the configuration so the context's own resources keep their locale.
        // Only the temporary configuration context uses the greeting locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(greeting.getLocale());
        return context.createConfigurationContext(config).getString(resId);
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // Updates this Resources object in place, so every holder of the same object sees the new
        // locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
