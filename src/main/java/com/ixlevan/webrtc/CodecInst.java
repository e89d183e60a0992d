/*
 * Exposes a codec's name, payload type, payload frequency, packet size, channel count and rate
 * through native methods tied to a handle, and toString joins them into one line.
 */
package com.ixlevan.webrtc;

public class CodecInst {
    /**
     * Opaque native handle, set once by the private constructor.
     */
    private final long nativeCodecInst;

    private CodecInst(final long nativeCodecInst) {
        this.nativeCodecInst = nativeCodecInst;
    }


    public native String name();

    public native int rate();

    public native int pacSize();

    public native int plType();

    public native int plFrequency();

    public native int channels();

    public native void dispose();

    @Override
    public String toString() {
        // Makes six separate native calls each time it runs.
        return name() + " PlType: " + plType() + " PlFreq: " + plFrequency() + " Size: " + pacSize() + " Channels: " + channels() + " Rate: " + rate();
    }
}
