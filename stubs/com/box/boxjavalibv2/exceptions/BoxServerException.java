// Stand-in for the Box client's server error, with its HTTP status (not served; see README, stubs/).
package com.box.boxjavalibv2.exceptions;

public class BoxServerException extends Exception {
    private final int mStatusCode;

    public BoxServerException(String message, int statusCode) {
        super(statusCode + " " + message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
