/*
 * The tree is built once from PhoneData and then only answers look-ups. addData feeds each country
 * and its areas to put, and find walks the digits down the same path, remembering the deepest item
 * it passes. Subclasses can follow the countries as they are added through onCountryAdded.
 */
package com.ixlevan.android.phoneparser.impl;

/**
 * A digit tree of dialing codes: a country sits at the node of its country code, each of its areas
 * at the node of country code plus area code. A look-up takes the longest code that starts the
 * digits, so "1416..." finds Canada's area 416 before the "1" of the United States.
 */
public class Node {
    /**
     * One child per decimal digit, indexed by the digit's value.
     */
    private final Node[] children = new Node[10];
    private NodeItemBase item;

    public void addData(PhoneData data) {
        for (Country country : data.getCountries()) {
            if (Utils.isEmptyTrimmed(country.getCode())) {
                continue;
            }
            String code = country.getCode().trim();
            // The first country given for a code keeps it; later ones are reached by their areas.
            put(code, country, false);
            onCountryAdded(country);
            if (country.getAreas() != null) {
                for (Area area : country.getAreas()) {
                    area.setCountry(country);
                    // replace is true, so a later area with the same full code overwrites whatever
                    // already sits at that node.
                    put(code + area.getCode(), area, true);
                }
            }
        }
    }

    private void put(String digits, NodeItemBase value, boolean replace) {
        Node node = this;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // A non-digit anywhere in the code means nothing is stored, although the nodes for the
            // digits before it stay in the tree, empty.
            if (!Utils.isDigit(c)) {
                return;
            }
            int d = c - '0';
            if (node.children[d] == null) {
                node.children[d] = new Node();
            }
            node = node.children[d];
        }
        if (node.item == null || replace) {
            node.item = value;
        }
    }

    /**
     * Does nothing here; it is called once per country with a non-empty code, after the country's
     * own node is set and before its areas are added.
     */
    protected void onCountryAdded(Country lpCountry) {
    }

    /**
     * The country (and area, if one matched) of the longest code that starts the digits; areaOffset
     * is where the area code begins, that is the length of the country code. Null when no code
     * matches.
     */
    CountryAreaContainer find(String digits) {
        Node node = this;
        NodeItemBase best = null;
        // The walk ends at the first digit with no child node: if the tree holds "1" and "1416",
        // then "14165551234" keeps the item at "1416" as best.
        for (int i = 0; i < digits.length() && node != null; i++) {
            char c = digits.charAt(i);
            // A non-digit ends the walk, and the match found so far still counts.
            if (!Utils.isDigit(c)) {
                break;
            }
            node = node.children[c - '0'];
            if (node != null && node.item != null) {
                best = node.item;
            }
        }
        if (best == null) {
            return null;
        }
        CountryAreaContainer result = new CountryAreaContainer();
        if (best.isCountry()) {
            result.country = (Country) best;
        } else {
            result.area = (Area) best;
            result.country = result.area.getCountry();
        }
        // areaOffset is the country code's length even when an area matched, so the national part
        // always starts right after the country code.
        result.areaOffset = result.country.getCode().trim().length();
        return result;
    }
}
