/*
 * Gives every reply type the uri field, which Gson fills from a JSON "uri" key or leaves null.
 */
package com.ixlevan.android.service.response;

/**
 * Base of the REST API's replies, read from JSON by field name.
 */
public class AbstractResponse {
    String uri;

    public String getUri() {
        return uri;
    }
}
