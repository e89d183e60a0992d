/*
 * Groups four SpecialNumberFeature entries, for fax out, voip, sms and ring out, each behind a
 * plain getter and setter. Each entry carries its own enabled flag and reason. Any entry may be
 * null until it is set, so check it before reading enabled or reason.
 */
package com.ixlevan.android.model.specialnumber;

public class Features {
    SpecialNumberFeature faxOut;
    SpecialNumberFeature voip;
    SpecialNumberFeature sms;
    SpecialNumberFeature ringOut;

    public SpecialNumberFeature getFaxOut() {
        return faxOut;
    }

    public void setFaxOut(SpecialNumberFeature faxOut) {
        this.faxOut = faxOut;
    }

    public SpecialNumberFeature getVoip() {
        return voip;
    }

    public void setVoip(SpecialNumberFeature voip) {
        this.voip = voip;
    }

    public SpecialNumberFeature getSms() {
        return sms;
    }

    public void setSms(SpecialNumberFeature sms) {
        this.sms = sms;
    }

    public SpecialNumberFeature getRingOut() {
        return ringOut;
    }

    public void setRingOut(SpecialNumberFeature ringOut) {
        this.ringOut = ringOut;
    }
}
