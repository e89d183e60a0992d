/*
 * Defaults to not being a country; Node.find casts any item that isn't one to Area.
 */
package com.ixlevan.android.phoneparser.impl;

/**
 * What a node of the dialing-code tree holds: a country (at its country code) or an area (at
 * country code plus area code).
 */
public abstract class NodeItemBase {
    public boolean isCountry() {
        return false;
    }
}
