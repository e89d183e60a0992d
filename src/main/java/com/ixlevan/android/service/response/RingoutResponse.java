/*
 * Gson fills id, status and expirationTime by JSON name, and expirationTime stays the unparsed
 * string.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.ringout.Status;

/**
 * A RingOut call: its id, its uri (for status and cancel) and the state of its two legs.
 */
public class RingoutResponse extends AbstractResponse {
    String id;
    Status status;
    String expirationTime;

    public String getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public String getExpirationTime() {
        return expirationTime;
    }
}
