/*
 * Integer result codes shared by the REST layer, with a lookup that turns any code into a "number:
 * text" line for logs. The named constants cover connection, session, HTTP and local failures. The
 * -3xx and -13xx codes have only their text here, not a constant. Every failure is negative, so a
 * sign test alone separates success from failure.
 */
package com.lorsatec.android.restapi;

/**
 * Result codes of the REST layer: 0 is success, every failure is negative. RestRequest.getResult,
 * RestSession.getStatusCode and RestApiResult.errorCode carry them; getMsg gives the text for logs.
 */
public final class RestApiErrorCodes {

    /**
     * Zero is the only non-failure value.
     */
    public static final int OK = 0;
    /** No network connection. */
    public static final int NETWORK_NOT_AVAILABLE = -1;
    /** Airplane mode is on. */
    public static final int AIRPLANE_MODE = -2;
    /** No session for the mailbox, or the session cannot send (not signed in, destroyed). */
    public static final int INVALID_SESSION_STATE = -202;
    /** The server answered 2xx, but its body could not be read. */
    public static final int INVALID_RESPONSE = -203;
    /** The server answered with an HTTP error; RestRequest.getErrorResponse holds its body. */
    public static final int HTTP_ERROR = -204;
    /** The request could not reach the server or the connection broke (I/O error). */
    public static final int NETWORK_ERROR = -206;
    /** The credentials or the refresh token were rejected; signing in again is needed. */
    public static final int AUTHORIZATION_FAILED = -207;
    /** The server refused the request (HTTP 403). */
    public static final int FORBIDDEN = -209;
    /** A local step (database, file) failed while the result was processed. */
    public static final int PROCESSING_ERROR = -500;

    /**
     * Holds only constants and a static lookup, so it is never instantiated.
     */
    private RestApiErrorCodes() {
    }

    /**
     * Always returns text. A code not in the switch still gives a line such as "-999: Error", so a
     * log never shows a bare number or null.
     */
    public static String getMsg(int code) {
        switch (code) {
            case OK: return "0: OK";
            case NETWORK_NOT_AVAILABLE: return "-1: Network not available";
            case AIRPLANE_MODE: return "-2: Airplane mode";
            case INVALID_SESSION_STATE: return "-202: Invalid session state";
            case INVALID_RESPONSE: return "-203: Invalid response";
            case HTTP_ERROR: return "-204: HTTP error";
            case NETWORK_ERROR: return "-206: Network error";
            case AUTHORIZATION_FAILED: return "-207: Authorization failed";
            case FORBIDDEN: return "-209: Forbidden";
            // These codes have only a text here, with no constant in this class; the switch
            // matches them by value.
            case -301: return "-301: Message draft not found";
            case -302: return "-302: Invalid recipient";
            case -303: return "-303: Invalid sender number";
            case -304: return "-304: Invalid message type";
            case -305: return "-305: Invalid conversation id";
            case -306: return "-306: No sync token";
            case -307: return "-307: Invalid message id";
            case -308: return "-308: Message deleted";
            case -309: return "-309: Message is loading";
            case -310: return "-310: Message already loaded";
            case -311: return "-311: No attachment";
            case -312: return "-312: Invalid content length";
            case -313: return "-313: No Content-Disposition header";
            case -314: return "-314: No file name";
            case -315: return "-315: File write failed";
            case -316: return "-316: Empty list or not allowed";
            case PROCESSING_ERROR: return "-500: Processing error";
            // The -13xx group sits apart from the -3xx group, so each can grow without their
            // numbers overlapping.
            case -1304: return "-1304: Invalid call log status group";
            case -1306: return "-1306: Sync token error";
            default: return code + ": Error";
        }
    }
}
