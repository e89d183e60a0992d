package com.ixlevan.android;

import com.lorsatec.android.i18n.Language;

final public class BuildConfig {

    public static final Language[] LANGUAGES = new Language[0];
}
