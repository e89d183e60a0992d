/*
 * Turns an asynchronous extension-info request into a blocking call that reports whether the
 * EncryptionAtRest service feature is enabled for a mailbox. A latch with a count of one is
 * released in onComplete. The calling thread waits on that latch before reading the flag that the
 * success callback may have set.
 */
package com.lorsatec.android.restapi;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.model.extensioninfo.ServiceFeatures;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.ExtensionInfoResponse;

import java.util.concurrent.CountDownLatch;

public class EncryptionFlagSyncProvider {

    public static boolean getEncryptionFlagSync(Context context, long mailBoxId) {

        MktLog.d("[RC]EncryptionFlagSyncProvider","trying get encryption flag " + mailBoxId);

        final CountDownLatch locker = new CountDownLatch(1);

        // A one-element array lets the anonymous listener write the result, because captured
        // locals must be effectively final. The flag stays false on failure and when the feature
        // is absent or disabled.
        final boolean[] encryptionFlag = {false};

        RestRequestFactory mRestRequestFactory = new RestRequestFactory();


        RcRestRequest<ExtensionInfoResponse> request = mRestRequestFactory.createGetExtensionInfoRequest();

        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<ExtensionInfoResponse>() {
            @Override
            public void onSuccess(RcRestRequest<ExtensionInfoResponse> request, ExtensionInfoResponse mResponseData) {
                MktLog.i("[RC]EncryptionFlagSyncProvider", "request on success");
                ServiceFeatures[] serviceFeatures = mResponseData.getServiceFeatures();
                // Every entry is checked. Any enabled EncryptionAtRest entry sets the flag, and no
                // entry clears it again.
                for (ServiceFeatures feature : serviceFeatures) {
                    if ("EncryptionAtRest".equals(feature.featureName)) {
                        if (feature.enabled) {
                            encryptionFlag[0] = true;
                        }
                    }
                }
            }

            @Override
            public void onFail(RcRestRequest<ExtensionInfoResponse> request, int errorCode) {
                MktLog.e("[RC]EncryptionFlagSyncProvider", "onFail get GetExtensionInfo errorCode=" + errorCode);
            }

            @Override
            public void onComplete(RcRestRequest<ExtensionInfoResponse> request) {
                MktLog.i("[RC]EncryptionFlagSyncProvider",
                        "on get GetExtensionInfo onComplete");
                // This is the only place the latch is released, so the waiting thread resumes only
                // once onComplete is delivered.
                locker.countDown();
            }
        });
        MktLog.i("[RC]EncryptionFlagSyncProvider","extension info service request");
        request.executeRequestWithMailboxId(context, mailBoxId);

        try {
            locker.await();
        } catch (InterruptedException e) {
            MktLog.e("[RC]EncryptionFlagSyncProvider", "Error locker await" , e);
        }

        MktLog.i("[RC]EncryptionFlagSyncProvider","encryption flag " + encryptionFlag[0]);

        return encryptionFlag[0];

    }


}
