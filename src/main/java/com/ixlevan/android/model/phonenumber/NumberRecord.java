/*
 * Read-only holder of one phone number entry, every field null when absent. getFeatures returns
 * the stored array itself rather than a copy, so changing an element through it changes this
 * record.
 */
package com.ixlevan.android.model.phonenumber;

/**
 * A phone number of the extension, as the phone number list gives it. features names what the
 * number may be used for, such as "CallerId" and "SmsSender".
 */
public class NumberRecord {
    String id;
    String phoneNumber;
    String type;
    String usageType;
    String paymentType;
    String location;
    String[] features;

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getType() {
        return type;
    }

    public String getUsageType() {
        return usageType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getLocation() {
        return location;
    }

    public String[] getFeatures() {
        return features;
    }
}
