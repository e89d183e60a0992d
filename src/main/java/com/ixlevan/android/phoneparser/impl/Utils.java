/*
 * Null-safe string emptiness checks, one that ignores surrounding whitespace, and an ASCII-only
 * digit test.
 */
package com.ixlevan.android.phoneparser.impl;

public class Utils {

    public static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

    public static boolean isEmptyTrimmed(String str) {
        return str == null || "".equals(str.trim());
    }

    public static boolean isDigit(char chr) {
        return chr >= '0' && chr <= '9';
    }

}
