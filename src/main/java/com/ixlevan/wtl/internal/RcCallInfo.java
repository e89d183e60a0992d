/*
 * Mutable record of one call's identity and state: call id, from, to, display name, and the
 * incoming, processed, flipped, parked and transferred flags. Identity setters other than setTo
 * are package-private, so only this package fills them, while the state flags can be changed
 * through the CallInfo interface. Every instance field starts null or false.
 */
package com.ixlevan.wtl.internal;

import android.text.TextUtils;

import com.ixlevan.wtl.client.CallInfo;

/**
 * Implementation of call info.
 *
 *
 */
public class RcCallInfo implements CallInfo {

    public static final String sf_Anonymous = "Anonymous";
    public static final long NONE = -1;
    private String displayName = null;
    private String callId;
    private boolean isIncoming;
    private boolean isProcessed;
    private String from;
    private String to;
    private boolean isFlipped;

    private boolean isParked;
    private boolean isTransfered;

    RcCallInfo() {
        super();
    }

    @Override
    public String callId() {

	return callId;
    }

    @Override
    public String from() {

	return from;
    }

    @Override
    public String to() {

	return to;
    }
    
    @Override
    public void setTo(String to) {
        
        this.to = to;
    }

    void setCallId(String callId) {

	this.callId = callId;
    }

    void setDisplayName(String name) {

	this.displayName = name;
    }

    void setFrom(String from) {

	this.from = from;
    }

    @Override
    public boolean isIncoming() {

	return isIncoming;
    }

    @Override
    public boolean isProcessed() {

	return isProcessed;
    }

    @Override
    public void setProcessed(boolean isProcessed) {

	this.isProcessed = isProcessed;
    }

    public void setIncoming(boolean isIncoming) {

	this.isIncoming = isIncoming;
    }

    @Override
    public String name() {
        // Null until setDisplayName is called.
        return displayName;
    }

    public boolean isUnknown(String name) {

	// Checks the argument, not this call's fields. Null, an empty string and any casing of
	// Anonymous, such as "ANONYMOUS", count as unknown, while "Anon" does not.
	return TextUtils.isEmpty(name)
		|| RcCallInfo.sf_Anonymous.equalsIgnoreCase(name);
    }

    @Override
    public void setFlipped(boolean flip) {
	this.isFlipped = flip;
    }

    public boolean isFlipped() {
	return isFlipped;
    }

    @Override
    public boolean isParked() {

	return this.isParked;
    }

    @Override
    public boolean isTransfered() {

	return this.isTransfered;
    }

    @Override
    public void setParked(boolean isParked) {

	this.isParked = isParked;
    }

    @Override
    public void setTransfered(boolean isTransfered) {

	this.isTransfered = isTransfered;
    }
}
