/*
 * Holds a package-visible array of Tip objects returned by getTips.
 */
package com.ixlevan.android.tutorial;

public class TipJsonInfo {

    Tip[] tips;

    public Tip[] getTips() {
        return tips;
    }
}
