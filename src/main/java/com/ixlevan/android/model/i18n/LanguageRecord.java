/*
 * Holds one language entry together with flags for where it may be used. The iso code and
 * formattingLocale have no getters here. The no-argument constructor leaves every field at its
 * default for filling from outside.
 */
package com.ixlevan.android.model.i18n;

/**
 * A language of the server's language list. ui, greeting and formattingLocale tell where it may be
 * used.
 */
public class LanguageRecord {
    int id;
    String name;
    String localeCode;
    String isoCode;
    boolean ui;
    boolean greeting;
    boolean formattingLocale;

    public LanguageRecord() {
    }

    /**
     * Leaves isoCode null and formattingLocale false.
     */
    public LanguageRecord(int id, String name, String localeCode, boolean ui, boolean greeting) {
        this.id = id;
        this.name = name;
        this.localeCode = localeCode;
        this.ui = ui;
        this.greeting = greeting;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public boolean isUi() {
        return ui;
    }

    public boolean isGreeting() {
        return greeting;
    }
}
