/*
 * An area-code item of the dialing-code tree, tied to its country by Node.addData. The tree is
 * keyed on country code plus this trimmed code. Toll-free status comes from the name alone,
 * compared without regard to case.
 */
package com.ixlevan.android.phoneparser.impl;

/**
 * An area code of a country. An area named "Toll Free" holds toll-free numbers.
 */
public class Area extends NodeItemBase {
    public static final String TOLL_FREE = "Toll Free";

    private String name;
    private String code;
    private Country country;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code == null ? null : code.trim();
    }

    public Country getCountry() {
        return country;
    }

    void setCountry(Country country) {
        this.country = country;
    }

    public boolean isTollFree() {
        return TOLL_FREE.equalsIgnoreCase(name);
    }
}
