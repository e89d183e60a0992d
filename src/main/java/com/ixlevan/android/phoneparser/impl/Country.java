package com.ixlevan.android.phoneparser.impl;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Country data for the parser; isCountry() always returns true so node-walking code can tell a
 * country from other items.
 */
public class Country extends NodeItemBase {

    private long id = 0;
    private int areaCodeLength = -1;
    private int localLength = -1;
    private int flagIndex = 0;
    private String name;
    private String code;
    private String internationalPrefix;
    private String nationalPrefix;
    private String flagURL;
    private List<Area> areas;
    private List<SpecialPhone> specialPhones;
    private List<ServiceFeature> serviceFeatures;
    private Formatting formatting;

    public Country() {

    }

    /**
     * Shallow copy: the lists and the Formatting object are shared with the source country, so
     * changing one list changes both.
     */
    public Country(Country country) {
        id = country.id;
        areaCodeLength = country.areaCodeLength;
        localLength = country.localLength;
        flagIndex = country.flagIndex;
        name = country.name;
        code = country.code;
        internationalPrefix = country.internationalPrefix;
        nationalPrefix = country.nationalPrefix;
        flagURL = country.flagURL;
        areas = country.areas;
        specialPhones = country.specialPhones;
        serviceFeatures = country.serviceFeatures;
        formatting = country.formatting;
    }


    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the areaCodeLength
     */
    public int getAreaCodeLength() {
        return areaCodeLength;
    }

    /**
     * @param areaCodeLength the areaCodeLength to set
     */
    public void setAreaCodeLength(int areaCodeLength) {
        this.areaCodeLength = areaCodeLength;
    }

    /**
     * @return the localLength
     */
    public int getLocalLength() {
        return localLength;
    }

    /**
     * @param localLength the localLength to set
     */
    public void setLocalLength(int localLength) {
        this.localLength = localLength;
    }

    /**
     * @param flagIndex the flagIndex to set
     */
    public void setFlagIndex(int flagIndex) {
        this.flagIndex = flagIndex;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return the internationalPrefix
     */
    public String getInternationalPrefix() {
        return internationalPrefix;
    }

    /**
     * @param internationalPrefix the internationalPrefix to set
     */
    public void setInternationalPrefix(String internationalPrefix) {
        this.internationalPrefix = internationalPrefix;
    }

    /**
     * @return the nationalPrefix
     */
    public String getNationalPrefix() {
        return nationalPrefix;
    }

    /**
     * @param nationalPrefix the nationalPrefix to set
     */
    public void setNationalPrefix(String nationalPrefix) {
        this.nationalPrefix = nationalPrefix;
    }

    /**
     * @param flagURL the flagURL to set
     */
    public void setFlagURL(String flagURL) {
        this.flagURL = flagURL;
    }

    /**
     * @return the areas
     */
    public List<Area> getAreas() {
        return areas;
    }

    /**
     * @param areas the areas to set
     */
    public void setAreas(List<Area> areas) {
        this.areas = areas;
    }

    /**
     * @param specialPhones the specialPhones to set
     */
    public void setSpecialPhones(List<SpecialPhone> specialPhones) {
        this.specialPhones = specialPhones;
    }

    /**
     * @return the serviceFeatures
     */
    public List<ServiceFeature> getServiceFeatures() {
        return serviceFeatures;
    }

    /**
     * @param serviceFeatures the serviceFeatures to set
     */
    public void setServiceFeatures(List<ServiceFeature> serviceFeatures) {
        this.serviceFeatures = serviceFeatures;
    }

    /**
     * @return the formatting
     */
    public Formatting getFormatting() {
        return formatting;
    }

    /**
     * @param formatting the formatting to set
     */
    public void setFormatting(Formatting formatting) {
        this.formatting = formatting;
    }

    /**
     * True only for country code "44"; throws NullPointerException if code was never set.
     */
    public boolean isRemoveNPrefixAfterCC() {
        return code.equals("44");
    }

    /**
     * Fixed dialing needs both lengths set to positive values; the -1 defaults mean unknown, so a
     * fresh Country is not fixed.
     */
    public boolean isFixedDialing() {
        return areaCodeLength > 0 && localLength > 0;
    }

    /**
     * A code containing "x" is a wildcard pattern; otherwise num must equal the code exactly.
     * Returns false when specialPhones is empty and throws if it is null.
     */
    public boolean isSpecialNumber(String num) {
        boolean result = false;
        for (SpecialPhone xPhone : specialPhones) {
            if (xPhone.getCode().contains("x") == true) {
                if (isMatcher(xPhone, num) == true) {
                    result = true;
                    break;
                }
            } else if (xPhone.getCode().equals(num) == true) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only exact code matches count here, wildcard codes are never expanded. A match with a null
     * type is skipped, so a later entry with the same code may still be an emergency one.
     */
    public boolean isNeedUseDeviceForDial(String num) {
        boolean result = false;
        for (SpecialPhone xPhone : specialPhones) {
            if (xPhone.getCode().equals(num) != true) {
                continue;
            }

            if (xPhone.getType() == null) {
                continue;
            }

            if (xPhone.getType().getCode() == SpecialPhone.SpecialPhoneType.enPDSPTEmergency.getCode()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isNeedVoip(String num) {
        return isSpecialServiceNumber(num, SpecialPhone.SpecialPhoneType.enPDSPTOnlyForVoip.getCode());
    }

    public boolean isCallAvailable(String num) {
        return isSpecialServiceNumber(num, SpecialPhone.SpecialPhoneType.enPDSPTUnableCall.getCode());
    }

    /**
     * Scans in list order; entries with a null type are skipped.
     */
    private boolean isSpecialServiceNumber(String num, int specialTypeKey) {
        boolean result = false;
        for (SpecialPhone xPhone : specialPhones) {
            if (xPhone.getType() == null) {
                continue;
            }

            if (xPhone.getType().getCode() != specialTypeKey) {
                continue;
            }

            if (xPhone.getCode().contains("x") == true) {
                if (isMatcher(xPhone, num) == true) {
                    result = true;
                    break;
                }
            } else if (xPhone.getCode().equals(num) == true) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Everything from the first "x" to the end counts as digit slots, whatever those characters
     * are. For example, "911xx" gives prefix "911" and the regex ^911([\d]{2})$, which matches
     * "91123" but not "9112" or "911234".
     */
    private boolean isMatcher(SpecialPhone xPhone, String num) {
        boolean result = false;
        String digits = xPhone.getCode().substring(xPhone.getCode().indexOf("x"));
        String prefix = xPhone.getCode().substring(0, xPhone.getCode().indexOf("x"));

        // The prefix goes into the regex as a literal.
        String regex = "^" + Pattern.quote(prefix) + "([\\d]{" + digits.length() + "})$";
        Pattern wildcard = Pattern.compile(regex);
        result = wildcard.matcher(num).find();

        return result;
    }

    @Override
    public boolean isCountry() {
        return true;
    }
}
