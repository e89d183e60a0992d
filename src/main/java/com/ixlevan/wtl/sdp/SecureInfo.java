/*
 * Carries the keying data for a secured media stream: a master key byte array, an integer tag and
 * a suite name. Its toString prints the key as hex.
 */
package com.ixlevan.wtl.sdp;

public class SecureInfo {
    private byte[] masterKey;
    private int tag;
    private String suite;

    public SecureInfo(byte[] masterKey, int tag, String suite) {
        this.masterKey = masterKey;
        this.tag = tag;
        this.suite = suite;
    }

    public String getSuite() {
        return suite;
    }

    public void setSuite(String suite) {
        this.suite = suite;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public byte[] getMasterKey() {
        return masterKey;
    }

    public void setMasterKey(byte[] masterKey) {
        this.masterKey = masterKey;
    }

    public static int test()
    {
        return 3;
    }
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("secure_info<");
        buf.append(" masterkey:");
        // Each byte is masked to 0..255 and padded to two uppercase hex digits, so byte -1 prints
        // FF and byte 10 prints 0A. A null masterKey throws NullPointerException here.
        for (int i = 0; i < masterKey.length; i++) {
            int v = masterKey[i] & 0xFF;
            if (v < 16)
                buf.append('0');
            buf.append(Integer.toHexString(v).toUpperCase());
        }
        buf.append(" tag:" + tag + " suite:" + suite + ">");
        return buf.toString();
    }
}
