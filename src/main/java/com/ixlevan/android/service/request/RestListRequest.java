/*
 * A request with no body or headers of its own; it only passes its arguments on to RcRestRequest.
 */
package com.ixlevan.android.service.request;

import com.lorsatec.android.restapi.RestRequest;

import java.lang.reflect.Type;

public class RestListRequest<T> extends RcRestRequest<T> {


    public RestListRequest(int requestType, Type responseType, RestRequest.HttpMethod method, String apiPath) {

        super(requestType, responseType, method, apiPath);

    }
}
