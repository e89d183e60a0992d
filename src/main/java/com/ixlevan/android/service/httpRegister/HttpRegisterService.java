/*
 * Posts an HTTP registration request for the given transport types, but only while the REST
 * session validates. The outcome goes to an optional HttpRegisterCompleteListener: success passes
 * on the parsed response, and failure passes on the request's error response. registerHttp returns
 * whether the request was started, not whether registration succeeded. The callbacks read the
 * listener field only when they fire, so the field's value at that moment decides who is notified.
 */
package com.ixlevan.android.service.httpRegister;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.RestHttpRegisterResponse;

public class HttpRegisterService extends AbstractService
{

    /**
     * Optional receiver of the registration outcome; it may be null, in which case results are
     * only logged.
     */
    private HttpRegisterCompleteListener mHttpRegisterCompleteListener;
    
    public void setOnHttpRegisterCompleteListener(final HttpRegisterCompleteListener listener)
    {
        mHttpRegisterCompleteListener = listener;
    }

    public HttpRegisterService(IRequestFactory requestFactory)
    {
        super(requestFactory);
    }
    
    /**
     * True means the request was built and executed; false means the session check failed and
     * nothing was sent.
     */
    public boolean registerHttp(Context context,String orgTransportTypes)
    {
        return doRequest(context,orgTransportTypes);
    }
    
    
    private boolean doRequest(Context context,String orgTransportTypes) 
    {
        
        // Stays false unless the session check passes and the request is executed.
        boolean result = false;
        
        // Guards the request: with an invalid session no request is created and no listener
        // callback ever runs.
        if (RestSession.validateSession(context))
        {
            
            RcRestRequest<RestHttpRegisterResponse> request = mRequestFactory.createHttpRegister(orgTransportTypes);

            request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestHttpRegisterResponse>() {

                @Override
                public void onComplete(final RcRestRequest<RestHttpRegisterResponse> request) {
                    MktLog.i("[RC]httpRegisterService", "on onComplete");
                    

                }

                @Override
                public void onFail(final RcRestRequest<RestHttpRegisterResponse> request, final int error) {
                    MktLog.e("[RC]httpRegisterService", "onFail errorCode=" + error);
                    
                    // The int error code is only logged; the listener gets the request's error
                    // response object instead.
                    if(mHttpRegisterCompleteListener != null)
                    {
                        mHttpRegisterCompleteListener.onHttpRegisterFailed(request.getErrorResponse());
                    }
                }

                @Override
                public void onSuccess(final RcRestRequest<RestHttpRegisterResponse> request, final RestHttpRegisterResponse responseData) {

                    // A null listener silently drops the successful response.
                    if(mHttpRegisterCompleteListener != null)
                    {
                        mHttpRegisterCompleteListener.onHttpRegisterSuccessed(responseData);
                    }
                }

            });

            MktLog.i(TAG, "HttpRegisterResponse service request");

            request.executeRequest(context);
            // Set only after executeRequest returns, so a true result means the request was
            // started.
            result = true;
        }
        else {
            // This path reports nothing to the listener; the caller learns of it only through the
            // false return value.
            MktLog.e(TAG,"HttpRegisterResponse session is not valid");
        }
        
        return result;
    }

    
    /**
     * Success and failure callbacks; for a request that was started, the anonymous listener
     * forwards to one of these when onSuccess or onFail fires.
     */
    public static interface HttpRegisterCompleteListener
    {
        public void onHttpRegisterSuccessed(RestHttpRegisterResponse responseData);
        
        public void onHttpRegisterFailed(RestErrorResponse errorResponse);
    }

    
    

}
