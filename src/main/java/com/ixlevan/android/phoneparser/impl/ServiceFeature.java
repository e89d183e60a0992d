/*
 * Pairs a sequence string with a feature kind. The nested enum maps integer codes to kinds by
 * scanning its constants.
 */
package com.ixlevan.android.phoneparser.impl;

public class ServiceFeature {

    private String sequence;
    private ServiceFeatureType type;

    /**
     * @return the sequence
     */
    public String getSequence() {
        return sequence;
    }

    /**
     * @param sequence the sequence to set
     */
    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    /**
     * @param type the type to set
     */
    public void setType(ServiceFeatureType type) {
        this.type = type;
    }

    public static enum ServiceFeatureType {
        enPDSFTUnknown(0), enPDSFTBlockCLID(1), enPDSFTCallback(2),
        enPDSFTVoiceMail(3);

        private int code;

        private ServiceFeatureType(int code) {
            this.code = code;
        }

        /**
         * Returns the first constant whose code equals the argument, or null when none matches
         * (for example 4 or -1), so callers must handle null.
         */
        public static ServiceFeatureType getByCode(int code) {
            ServiceFeatureType result = null;
            for (ServiceFeatureType t : ServiceFeatureType.values()) {
                if (t.code == code) {
                    result = t;
                    break;
                }
            }
            return result;
        }
    }
}
