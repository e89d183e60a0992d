/*
 * Holds build-time switches: whether traces go to logcat, and the list of app languages.
 */
package com.lorsatec.android.config;

import com.lorsatec.android.i18n.Language;

/**
 * Build-time configuration.
 */
public class BUILD {

    public static boolean TRACES_TO_LOGCAT_ENABLED = false;
    public static final Language[] LANGUAGES = new Language[] {
            new Language("en_GB", true)
    };
}
