/*
 * Pairs SIP status codes with their reason text in the SipCode enum and turns call state numbers
 * into names for logging. The private constructor keeps the class from being instantiated, so both
 * are used statically.
 */
package com.lorsatec.android.sip.client;

/**
 * SIP status codes the app reacts to, and call state names for logs.
 */
public final class RCSIP {

    private RCSIP() {
    }

    public enum SipCode {
        PJSIP_SC_BUSY_HERE(486, "Busy Here"),
        PJSIP_SC_BUSY_EVERYWHERE(600, "Busy Everywhere"),
        /** Not a SIP response: HTTP registration gave no account to register with. */
        PJSIP_SC_HTTP_REG_FAILED_ACCOUNT_STATUS_CODE_EXTENDED(10001, "HTTP registration failed: no account");

        private final int mCode;
        private final String mMsg;

        SipCode(int code, String msg) {
            mCode = code;
            mMsg = msg;
        }

        public int code() {
            return mCode;
        }

        public String msg() {
            // Appends the number to the text, so PJSIP_SC_BUSY_HERE gives "Busy Here (486)".
            return mMsg + " (" + mCode + ")";
        }
    }

    /**
     * The index of each name is its state code, so reordering this array changes every logged
     * name.
     */
    private static final String[] CALL_STATES = {
            "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED"
    };

    /**
     * Name of a call state code (0 NULL ... 6 DISCONNECTED), or the code itself when unknown.
     */
    public static String getCallStateForLog(int state) {
        // The bounds check keeps values such as -1 or 7 from throwing; they come back as
        // "UNKNOWN(-1)" or "UNKNOWN(7)".
        if (state >= 0 && state < CALL_STATES.length) {
            return CALL_STATES[state];
        }
        return "UNKNOWN(" + state + ")";
    }
}
