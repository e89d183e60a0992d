/*
 * Collects each non-null country passed to the onCountryAdded hook into its own list and ignores
 * null arguments.
 */
package com.ixlevan.android.phoneparser.impl;

import java.util.ArrayList;
import java.util.List;

public class RootNode extends Node {
    private List<Country> countries = new ArrayList<Country>();

    @Override
    protected void onCountryAdded(Country lpCountry) {
        if (lpCountry != null) {
            countries.add(lpCountry);
        }
    }
}
