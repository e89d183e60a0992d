/*
 * Makes a language id the user's server language, first fetching the language list if the id is
 * not stored locally yet. Once the id is in the list, it refreshes client info, then stores the id
 * and broadcasts a check-language intent. mCurrentTask records which request is outstanding, so
 * the single onRequestSuccess callback can tell which step finished. Failures are only logged,
 * which ends the flow.
 */
package com.lorsatec.android.i18n;

import android.content.Intent;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.datastore.i18n.LanguageDataStore;
import com.ixlevan.android.service.RestRequestListener;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.i18n.LanguageListService;

public class MobileWebLanguageUnsupportedFlow implements RestRequestListener {

    private static String TAG = "[RC]MobileWebLanguageUnsupportedFlow";

    /**
     * Stays -1 until startFlow sets it.
     */
    private int mUnsupportedLangId = -1;

    // 6 = client info request, 9 = language list request
    private int mCurrentTask = 0;

    public void startFlow(final int newLangId) {

        I18nResources.dLog(TAG, "startFlow");

        mUnsupportedLangId = newLangId;

        if (isInLanguageList()) {

            I18nResources.dLog(TAG, "startFlow, this id is in language list");
            refreshClientInfo();

        } else {

            I18nResources.dLog(TAG, "startFlow, this id is not in language list");
            refreshLanguageList();

        }

    }

    private boolean isInLanguageList() {

        // The id counts as listed when the datastore returns a non-null extension language for it.
        return LanguageDataStore.getExtensionLanguageById(mUnsupportedLangId) != null;

    }

    private void refreshClientInfo() {

        I18nResources.dLog(TAG, "refreshClientInfo");

        // Set before the request is sent so the shared success callback knows this step completed.
        mCurrentTask = 6;

        final ClientInfoService service = (ClientInfoService) ServiceFactory.getInstance().getService(ClientInfoService.class.getName());
        service.setListener(this);
        service.updateClientInfo();

    }

    public void refreshLanguageList() {

        I18nResources.dLog(TAG, "refreshLanguageList");

        mCurrentTask = 9;

        // The factory is looked up by class name and the result is cast, so the registered service
        // must be this type.
        final LanguageListService service = (LanguageListService) ServiceFactory.getInstance().getService(
                LanguageListService.class.getName());

        service.setListener(this);

        service.updateData();

    }

    @Override
    public void onRequestSuccess() {

        I18nResources.dLog(TAG, "onRequestSuccess, current=" + mCurrentTask);

        if (9 == mCurrentTask) {

            // If the refreshed list still lacks the id, the flow stops here and nothing is stored
            // or broadcast.
            if (isInLanguageList()) {

                I18nResources.dLog(TAG, "onRequestSuccess, this id is in language list");
                refreshClientInfo();

            } else {

                I18nResources.dLog(TAG, "onRequestSuccess, this id is not in language list");

            }

        } else if (6 == mCurrentTask) {

            // Example: an id missing locally takes task 9, and if the list then contains it, task
            // 6, ending here with the store and broadcast.
            LanguageDataStore.setUserServerLanguageInLocalDB(mUnsupportedLangId);

            final Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_CHECK_LANGUAGE");
            IxleVanApp.getContextRC().sendBroadcast(intent);

        }

    }

    @Override
    public void onRequestFailure(final int errorCode) {

        I18nResources.dLog(TAG, "onRequestFailure, current=" + mCurrentTask);

    }
}
