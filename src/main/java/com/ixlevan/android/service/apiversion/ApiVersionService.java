/*
 * Fetches the server's API version and keeps it. updateData starts one request, and the listener
 * registered on that request handles its outcome. On success it logs, hands the response to
 * ApiVersionDataStore and then tells mListener. On failure it logs the error code and passes it to
 * mListener. mListener is optional: when it is unset the result is only logged and, on success,
 * stored.
 */
package com.ixlevan.android.service.apiversion;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.datastore.apiversion.ApiVersionDataStore;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.GetApiVersionResponse;

public class ApiVersionService extends AbstractService {

    public ApiVersionService(IRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void updateData() {
        doRequest();
    }

    private void doRequest() {
        // The context comes from the app class, so callers need not supply one.
        final Context context = IxleVanApp.getContextRC();

        RcRestRequest<GetApiVersionResponse> request = mRequestFactory.createGetApiVersionRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<GetApiVersionResponse>() {
            @Override
            public void onSuccess(RcRestRequest<GetApiVersionResponse> request, GetApiVersionResponse mResponseData) {
                MktLog.i("[RC]GetApiVersionService", "on  get apiversion success ");
                // Storing comes before notifying, so a listener reacting to success can already
                // read the new data.
                ApiVersionDataStore.storeAccountData(mResponseData);
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
            }

            @Override
            public void onFail(
            RcRestRequest<GetApiVersionResponse> request, int errorCode)
            {
                MktLog.e("[RC]GetApiVersionService", "onFail get apiversion errorCode=" + errorCode);
                // The listener may be unset; without this check, failure would throw instead of
                // only logging.
                if (mListener != null) {
                    mListener.onRequestFailure(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<GetApiVersionResponse> request) {
                MktLog.i("[RC]GetApiVersionService", "on get apiversion onComplete send broadcast");
            }
        });
        MktLog.i("[RC]GetApiVersionService", "api version service request");
        // The listener is attached above, before the request is executed against the "/restapi/"
        // path.
        request.executeRequestWithGivenPath(context, "/restapi/");
    }

}
