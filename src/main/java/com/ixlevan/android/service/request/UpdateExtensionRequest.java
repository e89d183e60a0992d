/*
 * Sends a JSON body that sets setupWizardState to the value given to the constructor. For example,
 * COMPLETED gives {"setupWizardState":"COMPLETED"}. The body is fixed at construction and sent
 * with a JSON content type.
 */
package com.ixlevan.android.service.request;

import com.lorsatec.android.restapi.RestRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpMessage;

public class UpdateExtensionRequest<T> extends RcRestRequest<T> {
    private final static String REQUEST_SET_WIZARD_STATE_COMPLETED = "{\"setupWizardState\":\"%s\"}";
    
    private String mRequestBody;

    public UpdateExtensionRequest(int requestType, Type responseType,
            RestRequest.HttpMethod method, String base_url, String setupWizardState) {
        super(requestType, responseType, method, base_url);
        mRequestBody = String.format(REQUEST_SET_WIZARD_STATE_COMPLETED, setupWizardState);
    }

    @Override
    public String getBody() {
        return mRequestBody;
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        super.onHeaderForming(request);
        request.addHeader("Content-Type", "application/json");
    }

}
