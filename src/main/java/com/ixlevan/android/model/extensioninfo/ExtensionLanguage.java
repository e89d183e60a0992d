/*
 * Holds a language's id, display name and locale code. The no-argument constructor leaves them at
 * 0 and null for filling from outside, and the three-argument one sets all of them at once.
 */
package com.ixlevan.android.model.extensioninfo;

/**
 * A language set for the extension (user interface or greetings).
 */
public class ExtensionLanguage {
    int id;
    String name;
    String localeCode;

    public ExtensionLanguage() {
    }

    public ExtensionLanguage(int id, String name, String localeCode) {
        this.id = id;
        this.name = name;
        this.localeCode = localeCode;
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
}
