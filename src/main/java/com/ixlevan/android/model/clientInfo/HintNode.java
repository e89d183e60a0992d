/*
 * Read-only hint whose fields have no setters; it reads false and 0 when they were never filled.
 */
package com.ixlevan.android.model.clientInfo;

/**
 * A hint of the client info reply: whether the user must act, and in how many seconds it expires.
 */
public class HintNode {
    boolean actionRequired;
    long expiresIn;

    public boolean isActionRequired() {
        return actionRequired;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
