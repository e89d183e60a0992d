/*
 * Holds one codec entry of a media description: a MIME name, a clock rate, a payload identifier
 * and an optional fmtp string, all changeable through setters.
 */
package com.ixlevan.wtl.sdp;

public class CodecDescription {
    private String fmtp;
    private String payload;
    private int rate;
    private String mimeName;

    /**
     * The constructor leaves fmtp unset, so getFmtp returns null until setFmtp is called; the
     * payload is kept as a string and is not parsed as a number.
     */
    public CodecDescription(String mimeName, int rate, String payload) {
        this.payload = payload;
        this.rate = rate;
        this.mimeName = mimeName;
    }

    public String getFmtp() {
        return fmtp;
    }

    public void setFmtp(String fmtp) {
        this.fmtp = fmtp;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getMimeName() {
        return mimeName;
    }

    public void setMimeName(String mimeName) {
        this.mimeName = mimeName;
    }
}
