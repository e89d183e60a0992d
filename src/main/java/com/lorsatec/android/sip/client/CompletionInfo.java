/*
 * Immutable record of how a call ended: it is built once with all seven values and then only read.
 * Success, ending reason, error code and sub-code have getters. The local flag, the message and
 * the no-active-calls flag are reachable only through toString, which writes every field for logs.
 */
package com.lorsatec.android.sip.client;

/**
 * How a VoIP call ended, as the call screen shows it: whether it ended well, the ending reason
 * (1 ended by the user, 3 all calls closed), and on failure an error code with its SIP sub-code.
 */
public class CompletionInfo {

    private final boolean mLocal;
    private final boolean mSuccess;
    private final int mEndingReason;
    private final int mErrorCode;
    private final int mErrorSubCode;
    private final String mErrorMessage;
    private final boolean mNoActiveCalls;

    /**
     * @param local         the end was started on this side
     * @param success       the call ended without an error
     * @param endingReason  why it ended
     * @param errorCode     the error, 0 for none
     * @param errorSubCode  the SIP code behind the error, 0 for none
     * @param errorMessage  text of the error, may be null
     * @param noActiveCalls no call is left after this one
     */
    public CompletionInfo(boolean local, boolean success, int endingReason, int errorCode, int errorSubCode,
            String errorMessage, boolean noActiveCalls) {
        mLocal = local;
        mSuccess = success;
        mEndingReason = endingReason;
        mErrorCode = errorCode;
        mErrorSubCode = errorSubCode;
        mErrorMessage = errorMessage;
        mNoActiveCalls = noActiveCalls;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public int getEndingReason() {
        return mEndingReason;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getErrorSubCode() {
        return mErrorSubCode;
    }

    @Override
    public String toString() {
        // String concatenation writes a missing error message as the text null.
        return "CompletionInfo[local=" + mLocal + ", success=" + mSuccess + ", endingReason=" + mEndingReason
                + ", errorCode=" + mErrorCode + ", errorSubCode=" + mErrorSubCode + ", errorMessage=" + mErrorMessage
                + ", noActiveCalls=" + mNoActiveCalls + "]";
    }
}
