/*
 * Holds a special number with its description and a Features object; each getter returns the
 * stored value, or null when it was never set.
 */
package com.ixlevan.android.model.specialnumber;

/**
 * A special number rule: the number and how each way of reaching it is allowed.
 */
public class ServiceNumberRuleRecord {
    String phoneNumber;
    String description;
    Features features;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public Features getFeatures() {
        return features;
    }
}
