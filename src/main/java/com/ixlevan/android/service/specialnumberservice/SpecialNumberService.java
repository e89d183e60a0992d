/*
 * Fetches service number rule records through a paged REST request and gathers every page into one
 * shared map before handing the whole set to the data store. updateData clears the map and starts
 * at page 1. Each successful page either runs the next-page request or, when no pages remain,
 * marks the store for processing and processes the gathered map. The last poll time for the
 * current mailbox is set to the current time after every successful page and reset to zero on
 * failure. The listener hears of success or failure only when the run was started from login.
 */
package com.ixlevan.android.service.specialnumberservice;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.datastore.servicenumberrule.ServiceNumberRuleDataStore;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.model.specialnumber.ServiceNumberRuleRecord;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.response.RestPageResponse;

import java.io.IOException;
import java.util.HashMap;

public class SpecialNumberService extends AbstractService {

	/**
	 * Accumulates records across pages, keyed by string, so a later page overwrites an earlier
	 * entry with the same key. It is cleared when each update run starts.
	 */
	HashMap<String, ServiceNumberRuleDataStore.SpecialNumberRecord> SpecialNumberRecordHashMap = new HashMap<String, ServiceNumberRuleDataStore.SpecialNumberRecord>();

	public SpecialNumberService(IRequestFactory requestFactory) {
		super(requestFactory);
	}

	public void updateData(final Context context, final boolean isFromLogin) {
		doFreshRequest(context, isFromLogin);
	}

	private void doFreshRequest(final Context context, final boolean isFromLogin) {
		// Clearing here keeps a new run from mixing in records from an earlier run; later pages go
		// through createNextPageRequest rather than doRequest, so the map is cleared only once per
		// run.
		SpecialNumberRecordHashMap.clear();
		doRequest(1, context, isFromLogin);
	}

	private void doRequest(final int aSequenceNum, final Context context, final boolean isFromLogin) {

		// The result is cast to RestPageRequest here and in onSuccess, so the factory must return
		// that type or the casts throw ClassCastException.
		RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> rcRestRequest = mRequestFactory.createServiceNumberRuleRequest(1000);
		rcRestRequest.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestPageResponse<ServiceNumberRuleRecord>>() {

			@Override
			public void onComplete(RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> request) {
			}

			@Override
			public void onFail(RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> request, int errorCode) {
				MktLog.i("[RC]GetSpecialNumberService", "SpecialNumberService onFailed");
				// The stored poll time becomes 0 for the current mailbox instead of keeping the
				// timestamp of the last successful page.
				RCMProviderHelper.setLastRestSpecialNumbersPollTime(context, 0L, CurrentUserSettings
							.getSettings(context).getCurrentMailboxId());

				if (isFromLogin && mListener != null) {
					mListener.onRequestFailure(errorCode);
				}
			}

			@Override
			public void onSuccess(RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> request, final RestPageResponse<ServiceNumberRuleRecord> response) {

				RestPageRequest<RestPageResponse<ServiceNumberRuleRecord>> pageRequest = (RestPageRequest<RestPageResponse<ServiceNumberRuleRecord>>) request;
				MktLog.i("[RC]GetSpecialNumberService", "SpecialNumberService onSuccess");
				final boolean hasMore = pageRequest.hasMore();

				SpecialNumberRecordHashMap.putAll(ServiceNumberRuleDataStore.constructSpecialNumberHashMap(response));
				if (hasMore) {
					// Nothing is processed on an intermediate page; processPage runs only on the
					// response where hasMore is false, after every page has been merged into the
					// map.
					pageRequest.createNextPageRequest().executeRequest(context);

				} 
				else {
					try {
						// An IOException from either call skips the rest of the try block and is
						// only logged, and the login listener still gets onRequestSuccess
						// afterwards.
						ServiceNumberRuleDataStore.markForProcessing(context);
						ServiceNumberRuleDataStore.processPage(context, SpecialNumberRecordHashMap);
						
					}
					catch (IOException ex) {
						MktLog.w("[RC]GetSpecialNumberService", "message ex=" + ex);
					}

					if (isFromLogin && mListener != null) {
						mListener.onRequestSuccess();
					}
				}

				// This runs for intermediate pages as well as the last one, so the poll time moves
				// forward with each page received.
				RCMProviderHelper.setLastRestSpecialNumbersPollTime(context, System.currentTimeMillis(), CurrentUserSettings
						.getSettings(context).getCurrentMailboxId());
			}

		});

		((RestPageRequest<RestPageResponse<ServiceNumberRuleRecord>>) rcRestRequest).setPage(aSequenceNum);

		MktLog.i(TAG, "special number service request");
		// Only the page number is set before executing; from doFreshRequest it is always 1.
		rcRestRequest.executeRequest(context);
	}

}
