/*
 * Sends one update request, built by the request factory from a language id, and logs each
 * callback. Only a failure reaches the listener inherited from AbstractService: its error code
 * goes to onRequestFailure. Completion and success are only logged. The public updateData method
 * simply hands its arguments to doRequest, which registers the callbacks and then executes the
 * request.
 */
package com.ixlevan.android.service.extensioninfo;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.UpdateExtensionResponse;

public class UpdateExtensionInfoService extends AbstractService {

    public UpdateExtensionInfoService(final IRequestFactory requestFactory) {
        super(requestFactory);
    }

    /**
     * Returns nothing; any outcome arrives later through the callbacks registered in doRequest.
     */
    public void updateData(Context context,String languageId) {

        doRequest(context,languageId);
    }


    private void doRequest(final Context context,String languageId) {
        RcRestRequest<UpdateExtensionResponse> request = mRequestFactory.createUpdateExtensionRequest(languageId);
        // The listener is registered before executeRequest, so the callbacks are already attached
        // when the request runs.
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<UpdateExtensionResponse>() {

            @Override
            public void onComplete(final RcRestRequest<UpdateExtensionResponse> request) {


                MktLog.i("[RC]UpdateExtensionInfoService", "on UpdateExtensionResponse onComplete send broadcast");


            }

            @Override
            public void onFail(final RcRestRequest<UpdateExtensionResponse> request, final int error) {

                MktLog.e("[RC]UpdateExtensionInfoService", "onFail UpdateExtension errorCode=" + error);
                // With no listener set, a failure is only logged and the caller is not told.
                if(mListener != null) {
                    mListener.onRequestFailure(error);
                }

            }

            // Success is only logged and no listener method is called, so a caller watching
            // mListener hears about failures but never about success.
            @Override
            public void onSuccess(final RcRestRequest<UpdateExtensionResponse> request, final UpdateExtensionResponse responseData) {
              MktLog.i("[RC]UpdateExtensionInfoService", "UpdateExtensionInfoService");

            }

        });

        MktLog.i("[RC]UpdateExtensionInfoService", "UpdateExtensionResponse request");

        request.executeRequest(context);
    }
}
