/*
 * Builds the JSON body for ringout requests from the from, to and callerId numbers. The
 * constructor picks a template by ringoutMethodType and stores the result. getBody returns it, and
 * onHeaderForming adds a JSON content type only for the two types that have a body.
 */
package com.ixlevan.android.service.request;

import com.lorsatec.android.restapi.RestRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpMessage;

public class RingoutRequest<T> extends RcRestRequest<T> {

    /**
     * Four slots: the from, to and callerId numbers, then playPrompt, which is written unquoted as
     * a JSON boolean such as false.
     */
    private static final String REQUEST_BODY_TEMPLATE_UPDATE_RINGOUT_CALL = "{\"from\": {\"phoneNumber\": \"%s\"},\"to\": "
            + "{\"phoneNumber\": \"%s\"},\"callerId\": {\"phoneNumber\": \"%s\"},\"playPrompt\": %s}";

    private static final String REQUEST_BODY_TEMPLATE_UPDATE_RINGOUT_DIRECT = "{\"from\": {\"phoneNumber\": \"%s\"},"
            + "\"to\": {\"phoneNumber\": \"%s\"},\"callerId\": {\"phoneNumber\": \"%s\"}}";

    private String mRequestBody;

    private int mRequestType;

    /**
     * This leaves mRequestBody null and mRequestType zero, so no body and no JSON header are
     * added.
     */
    public RingoutRequest(int requestType, Type responseType, RestRequest.HttpMethod method, String apiPath) {
        super(requestType, responseType, method, apiPath);

    }

    public RingoutRequest(int requestType, Type responseType, RestRequest.HttpMethod method, String apiPath,
            String from, String to, String callerId, int ringoutMethodType, boolean playPrompt) {
        super(requestType, responseType, method, apiPath);
        mRequestType = ringoutMethodType;

        switch (ringoutMethodType) {
            case 110:
                mRequestBody = String
                        .format(REQUEST_BODY_TEMPLATE_UPDATE_RINGOUT_CALL, from, to, callerId, playPrompt);
                break;
            case 160:
                mRequestBody = String.format(REQUEST_BODY_TEMPLATE_UPDATE_RINGOUT_DIRECT, from, to, callerId);
                break;
            // Any other type gets an empty body.
            default:
                mRequestBody = "";
                break;
        }
    }

    @Override
    public String getBody() {
        return mRequestBody;
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        super.onHeaderForming(request);
        // These are the same two types as in the constructor's switch; keep both in step when
        // adding a type.
        if (mRequestType == 110
                || mRequestType == 160) {
            request.addHeader("Content-Type", "application/json");
        }
    }
}
