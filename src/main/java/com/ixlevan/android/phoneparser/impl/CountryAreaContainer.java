/*
 * Plain holder grouping a country, one of its areas and an integer offset.
 */
package com.ixlevan.android.phoneparser.impl;

class CountryAreaContainer {
    public Country country;
    public Area area;
    public int areaOffset;
}
