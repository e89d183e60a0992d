/*
 * Holds one ISO code string behind a plain getter and setter; null by default.
 */
package com.ixlevan.android.model.extensioninfo;

public class HomeCountry {

    String isoCode;

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }
}
