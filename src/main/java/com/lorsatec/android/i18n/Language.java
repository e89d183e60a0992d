/*
 * Wraps a locale code, normalised to underscores, together with the Locale built from it, a
 * brand-default flag, a name of the language in its own tongue and a lookup into a fixed table of
 * the service's language ids. Equality and hashing both ignore case, so "en_GB" and "en-gb" act as
 * one key in a map or set.
 */
package com.lorsatec.android.i18n;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * A language of the app, by its ISO locale code such as "en_GB" or "fr-CA".
 */
public class Language {
    private final String mIsoLocale;
    private final Locale mLocale;
    private final boolean mIsBrandDefault;

    /**
     * @param isoLocale the locale code, "_" or "-" between language and country
     * @param isBrandDefault the language the brand falls back to
     */
    public Language(String isoLocale, boolean isBrandDefault) {
        // A null code becomes empty and "fr-CA" becomes "fr_CA", so every later split, lookup and
        // comparison sees a single separator.
        mIsoLocale = isoLocale == null ? "" : isoLocale.replace('-', '_');
        mIsBrandDefault = isBrandDefault;
        String[] parts = mIsoLocale.split("_");
        // Only the first two parts are used, so "zh_CN_x" gives Locale("zh", "CN"). An empty code
        // splits into one empty part and gives a Locale with no language.
        mLocale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public String getIsoLocale() {
        return mIsoLocale;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public boolean isBrandDefault() {
        return mIsBrandDefault;
    }

    /** The name of the language in itself, e.g. "English (United Kingdom)". */
    public String getDisplayName(Context context) {
        String name = mLocale.getDisplayName(mLocale);
        // The first letter is raised, so a lower-case self-name such as "français (Canada)"
        // becomes "Français (Canada)". An empty name falls back to the raw code.
        return TextUtils.isEmpty(name) ? mIsoLocale : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The standard locale ids (LCID) that the service's language list uses. */
    private static final HashMap<String, Integer> LANGUAGE_IDS = new HashMap<String, Integer>();
    static {
        LANGUAGE_IDS.put("en_us", 1033);
        LANGUAGE_IDS.put("en_gb", 2057);
        LANGUAGE_IDS.put("en_ca", 4105);
        LANGUAGE_IDS.put("en_au", 3081);
        LANGUAGE_IDS.put("fr_fr", 1036);
        LANGUAGE_IDS.put("fr_ca", 3084);
        LANGUAGE_IDS.put("de_de", 1031);
        LANGUAGE_IDS.put("es_es", 3082);
        LANGUAGE_IDS.put("it_it", 1040);
        LANGUAGE_IDS.put("nl_nl", 1043);
        LANGUAGE_IDS.put("pt_br", 1046);
        LANGUAGE_IDS.put("ja_jp", 1041);
        LANGUAGE_IDS.put("zh_cn", 2052);
    }

    /** The service's id of this language (its LCID), or -1 when the language has none here. */
    public int getLanguageId() {
        // The table keys are lower case, so "en_GB" and "EN_gb" both find 2057. Locale.US keeps
        // the lowering independent of the device's locale rules.
        Integer id = LANGUAGE_IDS.get(mIsoLocale.toLowerCase(Locale.US));
        return id == null ? -1 : id;
    }

    /** Same language and country, whatever the case and separator of the codes. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Language && mIsoLocale.equalsIgnoreCase(((Language) o).mIsoLocale);
    }

    @Override
    public int hashCode() {
        // Lower-cased in the same way that equals ignores case, so two equal languages always give
        // equal hashes.
        return mIsoLocale.toLowerCase(Locale.US).hashCode();
    }

    @Override
    public String toString() {
        return mIsoLocale;
    }
}
