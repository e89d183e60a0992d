/*
 * Sends the user's language id to the server as a regional-settings JSON body, then reports
 * success or failure to the listener inherited from AbstractService. The public method delegates
 * to doRequest. doRequest builds the body, attaches it, registers the callbacks and only then
 * executes the request.
 */
package com.ixlevan.android.service.i18n;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.AbstractResponse;

public class LanguageSyncService extends AbstractService {

    public LanguageSyncService(final IRequestFactory requestFactory) {
        super(requestFactory);
    }

    /**
     * Returns nothing; the outcome is delivered through mListener's onRequestSuccess or
     * onRequestFailure.
     */
    public void syncUpUserLanguage(Context context, int uerLangId) {

        doRequest(context, uerLangId);
    }


    private void doRequest(final Context context, int uerLangId) {
        RcRestRequest<AbstractResponse> request = mRequestFactory.createSyncLanguageRequest();

        // The JSON is built by hand and the id is written inside quotes, so it is sent as a
        // string. For example, id 1033 gives {"regionalSettings": {"language": {"id":"1033"}}}.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"regionalSettings\": {")
                .append("\"language\": {")
                .append("\"id\":")
                .append("\"")
                .append(uerLangId)
                .append("\"")
                .append("}")
                .append("}}");

        // The body must be set before executeRequest, or the request would go out without the
        // language payload.
        request.setStrBody(sb.toString());

        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<AbstractResponse>() {

            // Left empty; success and failure are handled in the two callbacks below.
            @Override
            public void onComplete(final RcRestRequest<AbstractResponse> request) {

            }

            @Override
            public void onFail(final RcRestRequest<AbstractResponse> request, final int error) {

                // Failures pass on the raw int error code; with no listener set they are dropped.
                if (mListener != null) {
                    mListener.onRequestFailure(error);
                }

            }

            @Override
            public void onSuccess(final RcRestRequest<AbstractResponse> request, final AbstractResponse responseData) {
                // The response body is not inspected; any onSuccess counts as a successful sync.
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
            }

        });

        MktLog.i(TAG, "LanguageSyncService service request");

        request.executeRequest(context);
    }
}
