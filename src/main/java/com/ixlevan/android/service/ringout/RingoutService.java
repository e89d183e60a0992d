/*
 * Issues ringout requests and reports each outcome through one completion listener. Both
 * updateRingout overloads reach doRequest, which gets a request from getRequest, attaches a
 * callback and executes it with the given context. getRequest picks the factory method by request
 * type: types 110 and 160 carry numbers in a body, while 120 and 130 only point the request at the
 * ringoutId passed in as its uri. Success and failure both go through callBackRingOutCall, which
 * packs the type and error code into a Bundle, so setOnRingoutCompleteListener has to be called
 * before any request.
 */
package com.ixlevan.android.service.ringout;

import android.content.Context;
import android.os.Bundle;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.RingoutResponse;

public class RingoutService extends AbstractService {
    private RcRingoutCompleteListener onRingoutCompleteListener;

    public RingoutService(IRequestFactory factory) {
        super(factory);
    }

    /**
     * This short form suits requests that need only a ringout id, such as types 120 and 130; the
     * numbers are empty and no prompt is played.
     */
    public void updateRingout(Context context, int ringoutMethodType, String ringoutId) {
        updateRingout(context, "", "", "", ringoutMethodType, ringoutId, false);
    }

    public void updateRingout(Context context, String sourceNum, String destNum, String serviceNum,
            int ringoutMethodType, String ringoutId, boolean playPrompt) {
        doRequest(context, sourceNum, destNum, serviceNum, ringoutMethodType, ringoutId, playPrompt);
    }

    public void setOnRingoutCompleteListener(RcRingoutCompleteListener listener) {
        onRingoutCompleteListener = listener;
    }

    /**
     * The ringout id arrives here as requestUri. requestType is final because the callback below
     * uses it.
     */
    private void doRequest(Context context, String sourceNum, String destNum, String serviceNum,
            final int requestType, final String requestUri, final boolean playPrompt) {
        RcRestRequest<RingoutResponse> request = getRequest(sourceNum, destNum, serviceNum, requestType, requestUri,
                playPrompt);

        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RingoutResponse>() {

            @Override
            public void onSuccess(RcRestRequest<RingoutResponse> request, RingoutResponse responseData) {

                // The listener is told first, with error code 0; the logging after it depends on
                // the type.
                callBackRingOutCall(requestType, 0, responseData);
                MktLog.e("[RC]RingoutService", "onSuccess");

                // Status fields are read for types 110 and 120 only; a type 130 success logs
                // nothing more.
                if (requestType == 110
                        || requestType == 120) {
                    MktLog.i(
                                    "[RC]RingoutService",
                                    "mResponseData 2-leg:\n\t\t id: " + responseData.getId() + "\n\t\t uri: "
                                            + responseData.getUri() + "\n\t\t callStatus: "
                                            + responseData.getStatus().getCallStatus() + "\n\t\t callerStatus: "
                                            + responseData.getStatus().getCallerStatus() + "\n\t\t calleeStatus: "
                                            + responseData.getStatus().getCalleeStatus());
                } else if (requestType == 160) {
                    MktLog.i(
                                    "[RC]RingoutService",
                                    "mResponseData 1-leg:\n\t\t id: " + responseData.getExpirationTime());
                }
            }

            @Override
            public void onFail(RcRestRequest<RingoutResponse> request, int errorCode) {
                MktLog.e("[RC]RingoutService", "onFail errorCode=" + errorCode);
                // On failure the listener gets the error code and a null response.
                callBackRingOutCall(requestType, errorCode, null);

            }

            @Override
            public void onComplete(RcRestRequest<RingoutResponse> request) {
                MktLog.i("[RC]RingoutService", "on onComplete");
            }

        });
        MktLog.i(TAG, "ringout service request");
        request.executeRequest(context);
    }

    public RcRestRequest<RingoutResponse> getRequest(String sourceNum, String destNum,
            String serviceNum, int requestType, String requestUri, boolean playPrompt) {
        RcRestRequest<RingoutResponse> request;
        switch (requestType) {
            case 110:
                request = mRequestFactory.createRingoutCallRequest(sourceNum, destNum, serviceNum, playPrompt);
                break;
            // The factory request is pointed at the ringout id as its uri instead of building a
            // body.
            case 120:
                request = mRequestFactory.createRingoutStatusRequest();
                request.setRequestUri(requestUri);
                break;
            case 130:
                request = mRequestFactory.createRingoutCancelRequest();
                request.setRequestUri(requestUri);
                break;
            case 160:
                request = mRequestFactory.createRingoutDirectRequest(sourceNum, destNum, serviceNum);
                break;
            // Unknown types fall back to the same call request as type 110.
            default:
                request = mRequestFactory.createRingoutCallRequest(sourceNum, destNum, serviceNum, playPrompt);
                break;
        }

        return request;
    }

    /**
     * The keys object_type and error_code carry the request type and the result; error_code 0
     * means the request succeeded.
     */
    private void callBackRingOutCall(int requestType, int errorcode, RingoutResponse responseData) {
        Bundle outData = new Bundle();
        outData.putInt("object_type", requestType);
        outData.putInt("error_code", errorcode);
        onRingoutCompleteListener.onRingoutCompleted(outData, responseData);
    }

    public interface RcRingoutCompleteListener {
        public void onRingoutCompleted(Bundle outData, RingoutResponse responseData);
    }

}
