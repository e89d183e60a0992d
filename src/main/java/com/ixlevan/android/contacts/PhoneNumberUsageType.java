/*
 * Number usage kinds; PhoneSelectHelper offers only numbers whose usageType names DirectNumber.
 */
package com.ixlevan.android.contacts;

public enum PhoneNumberUsageType {
    DirectNumber,
    CompanyNumber
}
