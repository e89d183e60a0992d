/*
 * Loads the server's language list page by page, collecting the records in mLanguages. Once the
 * last page is in, it passes the complete list to LanguageDataStore and then tells the listener of
 * success. The list does not depend on a mailbox, so the requests run with executeRequest alone.
 */
package com.ixlevan.android.service.i18n;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.datastore.i18n.LanguageDataStore;
import com.ixlevan.android.model.i18n.LanguageRecord;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.response.RestPageResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads every page of the server's language list and stores it (LanguageDataStore).
 */
public class LanguageListService extends AbstractService {
    private static final int PER_PAGE = 100;

    private final List<LanguageRecord> mLanguages = new ArrayList<LanguageRecord>();

    public LanguageListService(IRequestFactory factory) {
        super(factory);
    }

    public void updateData() {
        final Context context = IxleVanApp.getContextRC();
        // Emptied first so that a second run does not add the same languages again.
        mLanguages.clear();
        RcRestRequest<RestPageResponse<LanguageRecord>> request = mRequestFactory.createLanguageListRequest(PER_PAGE);
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestPageResponse<LanguageRecord>>() {
            @Override
            public void onSuccess(RcRestRequest<RestPageResponse<LanguageRecord>> request,
                    RestPageResponse<LanguageRecord> page) {
                if (page.getRecords() != null) {
                    Collections.addAll(mLanguages, page.getRecords());
                }
                RestPageRequest<RestPageResponse<LanguageRecord>> pageRequest =
                        (RestPageRequest<RestPageResponse<LanguageRecord>>) request;
                // If another page follows, it is requested and the method returns, so storing
                // waits for the final page.
                if (pageRequest.hasMore()) {
                    pageRequest.createNextPageRequest().executeRequest(context);
                    return;
                }
                // Reached only on the last page, with the records of every page in order.
                LanguageDataStore.storeLanguages(mLanguages);
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
            }

            @Override
            public void onFail(RcRestRequest<RestPageResponse<LanguageRecord>> request, int errorCode) {
                // A failed page stores nothing and passes the error code on to the listener.
                MktLog.e(TAG, "language list failed: " + errorCode);
                if (mListener != null) {
                    mListener.onRequestFailure(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<RestPageResponse<LanguageRecord>> request) {
            }
        });
        request.executeRequest(context);
    }
}
