/*
 * Fetches the account record from the server and, on success, saves it through AccountDataStore
 * and records the poll time. updateAccountData builds the request from the injected factory,
 * attaches callbacks and executes it with the application context. The optional listener from
 * setListener is read only when a callback runs, so it takes effect if set any time before then.
 */
package com.ixlevan.android.service.account;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.datastore.account.AccountDataStore;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.AccountResponse;

public class AccountService extends AbstractService {

    public AccountService(IRequestFactory factory) {
        super(factory);
    }

    public void updateAccountData() {
        doRequest();
    }

    private void doRequest() {
        final Context context = IxleVanApp.getContextRC();
        RcRestRequest<AccountResponse> request = mRequestFactory.createAccountRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<AccountResponse>() {
            @Override
            public void onSuccess(RcRestRequest<AccountResponse> request, AccountResponse mResponseData) {
                MktLog.i("[RC]GetAccountService", "on get account success");
                AccountDataStore.storeAccountData(mResponseData);
                // Storing the current time marks when the account was last fetched successfully.
                RCMProviderHelper.setLastAccountAPIPollTime(context, System.currentTimeMillis());
                // Callers that never set a listener are simply not notified.
                if (mListener != null)
                    mListener.onRequestSuccess();
            }

            @Override
            public void onFail(RcRestRequest<AccountResponse> request, int errorCode) {
                MktLog.e("[RC]GetAccountService", "onFail  get account errorCode=" + errorCode);
                // On failure the poll time is reset to 0L rather than left as it was, so a failed
                // attempt leaves no recent poll time behind.
                RCMProviderHelper.setLastAccountAPIPollTime(context, 0L);
                if (mListener != null)
                    mListener.onRequestFailure(errorCode);
            }

            @Override
            public void onComplete(RcRestRequest<AccountResponse> request) {
                MktLog.i("[RC]GetAccountService", "on  get account  onComplete send broadcast");
            }
        });
        MktLog.i("[RC]GetAccountService", "account service request");
        request.executeRequest(context);
    }

}
