/*
 * Declares the call record contract: read-only identity (callId, from, name), a settable target,
 * and settable processed, flipped, parked and transferred flags.
 */
package com.ixlevan.wtl.client;

public interface CallInfo {

    boolean isProcessed();

    void setProcessed(boolean processed);

    boolean isFlipped();

    void setFlipped(boolean flipped);

    boolean isParked();

    void setParked(boolean parked);

    boolean isIncoming();

    boolean isTransfered();

    void setTransfered(boolean transfered);

    String to();

    void setTo(String to);

    String from();

    String callId();

    String name();

    boolean isUnknown(String voicemail);
}
