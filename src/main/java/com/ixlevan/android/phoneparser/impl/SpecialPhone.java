/*
 * Pairs a dialable code string with a kind from the nested enum. Country reads both fields: an x
 * in the code acts as a digit wildcard, and kinds are compared by their integer codes.
 */
package com.ixlevan.android.phoneparser.impl;

public class SpecialPhone {

    private String code;
    private SpecialPhoneType type;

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
     * @return the type
     */
    public SpecialPhoneType getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(SpecialPhoneType type) {
        this.type = type;
    }

    public static enum SpecialPhoneType {
        enPDSPTUnknown(0), enPDSPTEmergency(1), enPDSPTDirectory(2), enPDSPTUpdateEmAddr(3), enPDSPTOnlyForVoip(
            7), enPDSPTUnableCall(8);

        private int code;


        private SpecialPhoneType(int code) {
            this.code = code;
        }

        /**
         * Scans the constants in a line and returns the one with this code, or null for the gaps
         * 4, 5 and 6. Country skips any entry whose type is null.
         */
        public static SpecialPhoneType getByCode(int code) {
            SpecialPhoneType result = null;
            for (SpecialPhoneType t : SpecialPhoneType.values()) {
                if (t.code == code) {
                    result = t;
                    break;
                }
            }
            return result;
        }

        public int getCode() {
            return code;
        }
    }
}
