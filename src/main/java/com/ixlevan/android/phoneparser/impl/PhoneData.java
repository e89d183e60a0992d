/*
 * Holds the parsed configuration. Node.addData walks the country list in order, so that order
 * decides which country keeps a shared code. Revision and version are stored as given, and
 * setCountries keeps the list it is handed.
 */
package com.ixlevan.android.phoneparser.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialing plans of the configuration file: its countries, revision and version.
 */
public class PhoneData {
    private long revision;
    private int version;
    private List<Country> countries = new ArrayList<Country>();

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }
}
