/*
 * Holds exactly four integers and orders versions by comparing them left to right. Missing parts
 * are 0, so shorter versions compare as if padded. equals and hashCode follow compareTo, so equal
 * versions behave as the same key in hash collections.
 */
package com.ixlevan.android.utils;

/**
 * A version of up to four numbers, such as the server's API version "6.6.0.12", compared number by
 * number.
 */
public class NumericVersion implements Comparable<NumericVersion> {
    /**
     * Always four entries: major, minor, revision and build.
     */
    private final int[] mParts;

    public NumericVersion(int major, int minor, int revision, int build) {
        mParts = new int[] {major, minor, revision, build};
    }

    /**
     * Reads the leading digits of each dot-separated part; a missing or unreadable part counts as
     * 0, so null or "" give 0.0.0.0 and "7.1" equals 7.1.0.0.
     */
    public static NumericVersion parse(String version) {
        int[] parts = new int[4];
        if (version != null) {
            // The dot is escaped because split takes a regex. Parts past the fourth are ignored,
            // so "1.2.3.4.5" reads as 1.2.3.4.
            String[] items = version.trim().split("\\.");
            for (int i = 0; i < items.length && i < 4; i++) {
                String item = items[i].trim();
                int end = 0;
                // Only leading digits count: "12b" reads 12 and "rc1" reads 0.
                while (end < item.length() && Character.isDigit(item.charAt(end))) {
                    end++;
                }
                if (end > 0) {
                    try {
                        parts[i] = Integer.parseInt(item.substring(0, end));
                    } catch (NumberFormatException e) {
                        // Digits too large for an int, such as "99999999999", read as 0.
                        parts[i] = 0;
                    }
                }
            }
        }
        return new NumericVersion(parts[0], parts[1], parts[2], parts[3]);
    }

    @Override
    public int compareTo(NumericVersion other) {
        for (int i = 0; i < 4; i++) {
            if (mParts[i] != other.mParts[i]) {
                // Compares numbers, not text, so 6.10 is above 6.9.
                return mParts[i] < other.mParts[i] ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericVersion && compareTo((NumericVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        // Built from all four parts, so equal versions always hash alike.
        return ((mParts[0] * 31 + mParts[1]) * 31 + mParts[2]) * 31 + mParts[3];
    }

    @Override
    public String toString() {
        return mParts[0] + "." + mParts[1] + "." + mParts[2] + "." + mParts[3];
    }
}
