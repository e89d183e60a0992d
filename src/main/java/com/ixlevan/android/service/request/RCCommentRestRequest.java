/*
 * A thin subclass of RcRestRequest with no behaviour of its own; the constructor passes all four
 * arguments straight up, so sending, parsing and listeners all work as in the base.
 */
package com.ixlevan.android.service.request;

import com.lorsatec.android.restapi.RestRequest;

import java.lang.reflect.Type;

/**
 * A request that sends the JSON body set with setStrBody, such as the language update of the
 * extension.
 */
public class RCCommentRestRequest<T> extends RcRestRequest<T> {

    public RCCommentRestRequest(int requestType, Type responseType, RestRequest.HttpMethod method, String logTag) {
        super(requestType, responseType, method, logTag);
    }
}
