/*
 * Holds a request's short name, "Unknown" by default, and lists the authorization cookie modes a
 * request may use.
 */
package com.ixlevan.android.api;

public class RequestInfo {

    /**
     * short name of request
     */
    public String requestShortName = "Unknown";

    /**
     * type of authorization request
     */
    public enum AUTH_TYPE {
        NONE,
        GET_COOKIE,
        SET_COOKIE
    }

}
