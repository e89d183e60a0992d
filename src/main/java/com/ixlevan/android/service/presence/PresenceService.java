/*
 * Fetches presence data for the current mailbox over REST and caches it. updateData builds a
 * request with the shared factory, attaches a callback and runs it with the mailbox id from the
 * current user settings. On success the response is stored in PresenceDataStore before any set
 * listener is told; on failure only the error code is passed on.
 */
package com.ixlevan.android.service.presence;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.datastore.presence.PresenceDataStore;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.PresenceResponse;

public class PresenceService extends AbstractService {

    public PresenceService(IRequestFactory requestFactory) {
        super(requestFactory);
    }
    
    @Override
    public void updateData() {
        doRequest();
    }
    
    private void doRequest() {
        final Context context = IxleVanApp.getContextRC();
        RcRestRequest<PresenceResponse> request = mRequestFactory.createGetPresenceInfoRequest();

        // The callback is registered before executeRequest runs, so no reply can arrive without
        // it.
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<PresenceResponse>() {

            @Override
            public void onSuccess(RcRestRequest<PresenceResponse> request, PresenceResponse responseData) {
                MktLog.i("[RC]GetPresenceService", "on  get PresenceResponse success ");
                // The data is stored first so that mListener, notified next, can read it.
                PresenceDataStore.storeAccountData(responseData);
                // Without a listener the result is only stored and logged.
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
                
            }

            @Override
            public void onFail(RcRestRequest<PresenceResponse> request, int errorCode) {
                MktLog.e("[RC]GetPresenceService", "onFail get PresenceResponse errorCode=" + errorCode);
                if (mListener != null) {
                    mListener.onRequestFailure(errorCode);
                }

            }

            @Override
            public void onComplete(RcRestRequest<PresenceResponse> request) {
                MktLog.i("[RC]GetPresenceService", "on get PresenceResponse onComplete send broadcast");
            }

        });

        // The mailbox id is read on each call, so the request always targets the mailbox current
        // at that moment.
        long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        MktLog.i("[RC]GetPresenceService", "presence service request");
        request.executeRequest(context, mailboxId);
    }

}
