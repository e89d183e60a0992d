/*
 * Downloads the phone number list page by page. Each page's records are merged into one shared
 * map, and after the last page the merged set is written to storage through PhoneNumberDataStore.
 * updateData clears the map and requests page 1. Each successful page stamps a refresh time and a
 * poll time, then either executes the next-page request created from the current one or, when no
 * pages remain, stores the data and notifies the inherited listener. A failure resets the poll
 * time to 0 and reports the error code. A non-zero extension switches the request to an
 * extension-specific path and also updates that extension's row.
 */
package com.ixlevan.android.service.phonenumber;

import android.content.ContentValues;
import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.datastore.phonenumber.PhoneNumberDataStore;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.model.phonenumber.NumberRecord;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.response.RestPageResponse;

import java.io.IOException;
import java.util.HashMap;

public class PhoneNumberService extends AbstractService {
    /**
     * Accumulates records across pages until the final page is stored. A key that appears on a
     * later page overwrites the earlier entry, because putAll replaces existing keys.
     */
    private HashMap<String, PhoneNumberDataStore.PhoneNumberRecord> mPhoneNumberMap = new HashMap<String, PhoneNumberDataStore.PhoneNumberRecord>();
    /**
     * Zero selects the default request path and skips the extension refresh-time update; any other
     * value is used in both the request path and the update's where clause.
     */
    private long extension;

    public PhoneNumberService(final IRequestFactory requestFactory) {
        super(requestFactory);
    }

    /**
     * Always restarts from page 1 with an empty map, discarding any partly collected pages.
     */
    public void updateData() {

        doFreshRequest();
    }

    private void doFreshRequest() {
        // Clearing first keeps records from an earlier run out of the set that gets stored.
        mPhoneNumberMap.clear();
        doRequest(1);
    }

    private void doRequest(final int page) {
        final Context context = IxleVanApp.getContextRC();
        RcRestRequest<RestPageResponse<NumberRecord>> request = mRequestFactory.createPhoneNumberRequest(1000);
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestPageResponse<NumberRecord>>() {
            @Override
            public void onComplete(final RcRestRequest<RestPageResponse<NumberRecord>> request) {
            }

            @Override
            public void onSuccess(final RcRestRequest<RestPageResponse<NumberRecord>> request, final RestPageResponse<NumberRecord> responseData) {
                // The cast relies on the factory returning a RestPageRequest; any other request
                // type would throw ClassCastException here.
                RestPageRequest<RestPageResponse<NumberRecord>> pageRequest = (RestPageRequest<RestPageResponse<NumberRecord>>) request;
                // process this page
                mPhoneNumberMap.putAll(PhoneNumberDataStore.constructPhoneNumberHashMap(responseData));

                // Runs on every successful page, so the extension's refresh time is written once
                // per page, not once per full download.
                if (extension != 0) {
                    ContentValues values = new ContentValues(1);
                    values.put("phoneNumberRefreshTime", System.currentTimeMillis());

                    // Updates rows under the current mailbox's extensions URI whose ext_mailboxId
                    // equals the extension value, written as a string.
                    context.getContentResolver()
                            .update(UriHelper.getUri("extensions",
                                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                                    values, "ext_mailboxId = ? ",
                                    new String[]{extension + ""});
                    MktLog.v("[RC]GetPhoneNumberService", "[RC]GetPhoneNumberService.onCompletion: update phonenumber refresh time to extension .");
                } else {
                    MktLog.v("[RC]GetPhoneNumberService", "[RC]GetPhoneNumberService.onCompletion: update phonenumber refresh time to extension,but extension=null.");
                }

                // request is done. Check for the "next" link

                if (pageRequest.hasMore()) {
                    // try the next page, using the "next" link
                    RcRestRequest<RestPageResponse<NumberRecord>> nextPageRequest = pageRequest.createNextPageRequest();
                    // Storage is skipped on this branch; the map is written only once a page
                    // reports that no more pages follow.
                    nextPageRequest.executeRequest(context);
                } else {
                    //Store phoneNumber to DB
                    try {
                        MktLog.i("[RC]GetPhoneNumberService", "phone number service store data start");
                        // The order is mark, then process the merged map, then update the default
                        // caller DID, then set a default caller id only if none exists.
                        PhoneNumberDataStore.markForProcessing(context);
                        PhoneNumberDataStore.processPage(context, mPhoneNumberMap);
                        handleDefaultCallerId(context);
                        PhoneNumberDataStore.setDefaultCallerIdIfNotHasOne(context);
                    } catch (IOException ex) {
                        // An IOException is only logged, and the listener below is still sent
                        // onRequestSuccess.
                        MktLog.w("[RC]GetPhoneNumberService", "message ex=" + ex);
                    }

                    // Reached only after the final page, so the listener hears once per complete
                    // download, not once per page.
                    if (mListener != null) {
                        mListener.onRequestSuccess();
                    }
                }

                // The poll time is recorded after every successful page, including intermediate
                // ones.
                RCMProviderHelper.setLastRestPhoneNumbersPollTime(context, System.currentTimeMillis(),
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
                RCMProviderHelper.setLastRestPhoneNumbersPollTime(context, System.currentTimeMillis(),
                        CurrentUserSettings.getSettings(context).getCurrentMailboxId());
            }

            @Override
            public void onFail(final RcRestRequest<RestPageResponse<NumberRecord>> request, final int error) {
                // Setting the poll time to 0 on failure replaces the stored time for the current
                // mailbox.
                RCMProviderHelper.setLastRestPhoneNumbersPollTime(context, 0,
                        CurrentUserSettings.getSettings(context).getCurrentMailboxId());
                if (mListener != null) {
                    mListener.onRequestFailure(error);
                }
            }

        });

        // The page number must be set before the request executes; doFreshRequest always passes 1.
        RestPageRequest<RestPageResponse<NumberRecord>> pageRequest = (RestPageRequest<RestPageResponse<NumberRecord>>) request;
        pageRequest.setPage(page);

        // A non-zero extension sends the request to that extension's phone-number path; otherwise
        // the request's own path is used.
        if (extension != 0) {
            String path = "/restapi/v1.0/account/~/extension/" + extension + "/phone-number";
            request.executeRequestWithGivenPath(context, path);
        } else {
            request.executeRequest(context);
        }

    }

    /**
     * Delegates to RCMProviderHelper to update the default caller DID; it runs after the merged
     * numbers have been processed.
     */
    private void handleDefaultCallerId(Context context) {
        RCMProviderHelper.updateDefaultCallerDID(context);

    }

}
