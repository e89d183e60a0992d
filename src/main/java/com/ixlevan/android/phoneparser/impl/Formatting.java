package com.ixlevan.android.phoneparser.impl;

import java.util.List;

/**
 * Formatting rules for one country: national, international and local formats, plus local formats
 * chosen by length.
 */
public class Formatting {

    private Format nationalFormat;
    private Format internationalFormat;
    private Format localFormat;
    /**
     * Stays null unless it is set; callers have to handle null.
     */
    private List<LengthFormat> localLengthFormats;

    /**
     * @return the nationalFormat
     */
    public Format getNationalFormat() {
        return nationalFormat;
    }

    /**
     * @param nationalFormat the nationalFormat to set
     */
    public void setNationalFormat(Format nationalFormat) {
        this.nationalFormat = nationalFormat;
    }

    /**
     * @return the internationalFormat
     */
    public Format getInternationalFormat() {
        return internationalFormat;
    }

    /**
     * @param internationalFormat the internationalFormat to set
     */
    public void setInternationalFormat(Format internationalFormat) {
        this.internationalFormat = internationalFormat;
    }

    /**
     * @return the localFormat
     */
    public Format getLocalFormat() {
        return localFormat;
    }

    /**
     * @param localFormat the localFormat to set
     */
    public void setLocalFormat(Format localFormat) {
        this.localFormat = localFormat;
    }

    /**
     * @return the localLengthFormats
     */
    public List<LengthFormat> getLocalLengthFormats() {
        return localLengthFormats;
    }

    /**
     * @param localLengthFormats the localLengthFormats to set
     */
    public void setLocalLengthFormats(List<LengthFormat> localLengthFormats) {
        this.localLengthFormats = localLengthFormats;
    }
}
