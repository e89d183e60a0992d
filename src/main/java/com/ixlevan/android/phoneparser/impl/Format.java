/*
 * Applies a layout pattern to digits in two ways: applyLocal fills the '#' slots in order, and
 * apply substitutes the four letter placeholders with the given parts. apply then tidies the
 * brackets and spaces that empty parts leave behind. An empty pattern falls back to plain
 * concatenation in both methods.
 */
package com.ixlevan.android.phoneparser.impl;

/**
 * A number layout. In a national or international format 'C' stands for the country code, 'N' for
 * the national prefix, 'A' for the area code and 'L' for the local number; in a local format each
 * '#' takes the next digit. Every other character is written as it is.
 */
public class Format {
    private String format;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format == null ? null : format.trim();
    }

    /** Lays out the digits of a local number; digits left over are appended. */
    public String applyLocal(String digits) {
        if (Utils.isEmpty(format)) {
            return digits;
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        // The loop stops when the digits run out, so literal characters after the last digit used
        // are dropped: "###-####" with "555" gives "555".
        for (int i = 0; i < format.length() && next < digits.length(); i++) {
            char c = format.charAt(i);
            out.append(c == '#' ? digits.charAt(next++) : c);
        }
        // Digits beyond the '#' slots are appended as they are: "###" with "55512" gives "55512".
        out.append(digits.substring(next));
        return out.toString();
    }

    /** Lays out a whole number; an empty part drops its brackets and spaces around it. */
    public String apply(String countryCode, String nationalPrefix, String areaCode, String local) {
        if (Utils.isEmpty(format)) {
            // With no pattern, neither the country code nor the prefix is written, only the area
            // and local digits.
            return areaCode + local;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            switch (c) {
                case 'C':
                    out.append(countryCode);
                    break;
                case 'N':
                    out.append(nationalPrefix == null ? "" : nationalPrefix);
                    break;
                case 'A':
                    out.append(areaCode);
                    // Without an area code the space that parts it from the local number goes too.
                    if (areaCode.length() == 0 && i + 1 < format.length() && format.charAt(i + 1) == ' ') {
                        i++;
                    }
                    break;
                case 'L':
                    out.append(local);
                    break;
                default:
                    out.append(c);
            }
        }
        // Example: pattern "+C (A) L" with code "44", an empty area and local "1234" first builds
        // "+44 () 1234"; dropping "()" and collapsing the double space gives "+44 1234".
        return out.toString().replace("()", "").replaceAll(" {2,}", " ").trim();
    }
}
