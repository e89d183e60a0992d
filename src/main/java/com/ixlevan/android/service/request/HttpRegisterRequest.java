/*
 * Builds the JSON body for an HTTP registration request from the device instance id that
 * RCMProviderHelper keeps and the SIP transports to offer. The body is fixed in the constructor,
 * returned by getBody and sent with a JSON content type.
 */
package com.ixlevan.android.service.request;

import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RCMProviderHelper;

import java.lang.reflect.Type;

import org.apache.http.HttpMessage;

public class HttpRegisterRequest<T> extends RcRestRequest<T> {

    /**
     * The slots are, in order: the contents of the device object, the first sipInfo transport and
     * the second sipInfo transport.
     */
    private static final String REQUEST_HTTPREGISTER = "{\"device\": {%s},\"sipInfo\": [{\"transport\": \"%s\"}, {\"transport\": \"%s\"}]}";

    /*
     * Possible value for sipInfo.transport
     */
    public static final String TRANSPORT_CAP_TCP = "TCP";
    public static final String TRANSPORT_CAP_TLS = "TLS";

    private String mRequestBody;

    public HttpRegisterRequest(int requestType, Type responseType, RestRequest.HttpMethod method,
            String requestUri) {
        super(requestType, responseType, method, requestUri);
        // This stays empty when no instance id is stored, which gives an empty device object.
        String deviceId = "";
        String instanceId = RCMProviderHelper.getHttpRegInstanceId(IxleVanApp.getContextRC());
        if(!TextUtils.isEmpty(instanceId)) {
            deviceId = String.format("\"id\" : \"%s\"", instanceId);
        }
        // Example: instance id abc gives {"device": {"id" : "abc"},"sipInfo": [{"transport":
        // "TLS"}, {"transport": "TCP"}]}.
        mRequestBody = String.format(REQUEST_HTTPREGISTER, deviceId, TRANSPORT_CAP_TLS, TRANSPORT_CAP_TCP);
		MktLog.e("HttpRegisterRequest", mRequestBody);
    }

    public HttpRegisterRequest(int requestType, Type responseType, RestRequest.HttpMethod method,
            String requestUri, String transport) {
        super(requestType, responseType, method, requestUri);
        String instanceId = RCMProviderHelper.getHttpRegInstanceId(IxleVanApp.getContextRC());
        // The first sipInfo entry gets an empty transport; only the second carries the given one.
        mRequestBody = String.format(REQUEST_HTTPREGISTER,
                TextUtils.isEmpty(instanceId) ? "" : String.format("\"id\" : \"%s\"", instanceId), "",
                transport);
        MktLog.e("HttpRegisterRequest", mRequestBody);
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
