/*
 * Immutable answer of an API entry point, in one of two forms. Sent: success with the request id
 * that a later broadcast is matched against. Not sent: an error code with id 0. The constructors
 * differ only in which fields they default, and listAllTypes is carried alongside for the legacy
 * backends.
 */
package com.lorsatec.android.restapi;

/**
 * What an API call returns at once: the id of the request that was sent (its outcome comes later
 * in a broadcast), or the error code that kept it from being sent.
 */
public class RestApiResult {

    public final boolean success;
    public final long requestId;
    public final int errorCode;
    /** The legacy backends refresh all message types with one request. */
    public final boolean listAllTypes;

    public RestApiResult(int errorCode) {
        // A failure carries id 0. Since RestRequest ids start at 1, it never matches a real
        // request.
        this(false, 0, errorCode, false);
    }

    public RestApiResult(int errorCode, boolean listAllTypes) {
        this(false, 0, errorCode, listAllTypes);
    }

    public RestApiResult(long requestId) {
        // Success always pairs with error code 0, so errorCode alone also tells the outcome.
        this(true, requestId, 0, false);
    }

    public RestApiResult(boolean success, long requestId, int errorCode) {
        this(success, requestId, errorCode, false);
    }

    public RestApiResult(boolean success, long requestId, int errorCode, boolean listAllTypes) {
        this.success = success;
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.listAllTypes = listAllTypes;
    }

    @Override
    public String toString() {
        // The error text comes from RestApiErrorCodes.getMsg, so a success prints "0: OK".
        return "RestApiResult{success=" + success + ", requestId=" + requestId + ", error="
                + RestApiErrorCodes.getMsg(errorCode) + "}";
    }
}
