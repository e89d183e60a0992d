/*
 * Two public flag fields, held as strings rather than booleans.
 */
package com.ixlevan.android.model.httpRegister;

public class SipFlags {
    public String voipCountryBlocked;
    public String voipFeatureEnabled;
}
