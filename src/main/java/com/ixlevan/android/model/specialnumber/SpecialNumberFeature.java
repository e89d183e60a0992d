/*
 * An enabled flag plus an optional Reason, which stays null unless assigned.
 */
package com.ixlevan.android.model.specialnumber;

public class SpecialNumberFeature {
    public boolean enabled;
    public Reason reason;
}
