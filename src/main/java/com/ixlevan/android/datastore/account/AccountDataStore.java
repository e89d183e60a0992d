/*
 * Copies an account response into two content-provider tables. storeAccountData pulls the brand
 * id, service plan id and name, operator id and main number out of the response, falling back to 0
 * or an empty string when a nested object is missing, and writes the operator id and plan id into
 * user_credentials. It then hands the rest to storeDataForAccountInfo. That method updates the
 * current mailbox's account_info row when the helper reports data there, and inserts a new row
 * otherwise.
 */
package com.ixlevan.android.datastore.account;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.response.AccountResponse;

public class AccountDataStore {

    private static final String TAG = "[RC]AccountDataStore";

    public static void storeAccountData(AccountResponse mResponseData) {
        final Context context = IxleVanApp.getContextRC();
        final long mailboxId = mResponseData.getId();
        int brandId = 0;
        String userId = "";
        int serviceTierId = 0;
        String serviceTierName = "";
        String loginNumber = mResponseData.getMainNumber();
        // The main number is saved as the login number only for SSO logins and only when it is
        // non-empty; otherwise the stored login number is left as it was.
        if (!TextUtils.isEmpty(loginNumber) && GeneralSettings.getSettings().isSSOLogin()) {
            RCMProviderHelper.saveLoginNumber(context, loginNumber);
        }
        if (mResponseData.getServiceInfo() != null) {
            if (mResponseData.getServiceInfo().getBrand() != null) {
                brandId = mResponseData.getServiceInfo().getBrand().getId();
            }
            if (mResponseData.getServiceInfo().getServicePlan() != null) {
                serviceTierId = mResponseData.getServiceInfo().getServicePlan().getId();
                serviceTierName = mResponseData.getServiceInfo().getServicePlan().getName();
            }
        }

        if (mResponseData.getOperator() != null) {
            userId = mResponseData.getOperator().getId();
        }

        // The current mailbox id is looked up only for this trace line, so the lookup is skipped
        // when tracing is off.
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            long currentdMailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            MktLog.d(
                    TAG, "storeAccountData() mailboxId=" + mResponseData.getId()
                    + "brandId=" + brandId
                    + "tierId=" + serviceTierId
                    + "userId=" + userId
                    + "; currentUserId: " + currentdMailboxId
            );
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("userId", userId);
        // The plan id is stored as text. For example, plan id 7 becomes "7", and with no service
        // plan info it becomes "0".
        contentValues.put("tier_id", String.valueOf(serviceTierId));
        // No selection is passed, so every row the user_credentials URI resolves to is updated.
        context.getContentResolver().update(
                UriHelper.getUri("user_credentials"),
                contentValues,
                null,
                null
        );
        storeDataForAccountInfo(context, mailboxId, loginNumber, brandId, serviceTierName);
    }

    private static void storeDataForAccountInfo(Context context, long mailboxId, String loginNumber,
            int brandId, String serviceTierType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("TIER_SERVICE_TYPE", serviceTierType);
        // USER_ID takes the mailbox id from the response, while the mailboxId column below takes
        // the current mailbox id from settings.
        contentValues.put("USER_ID", Long.valueOf(mailboxId));
        contentValues.put("mailboxId",
                Long.valueOf(CurrentUserSettings.getSettings(context).getCurrentMailboxId()));
        // Login number and extension are read back through RCMProviderHelper rather than taken
        // from the response; the response's main number goes into ACCOUNT_NUMBER instead.
        contentValues.put("LOGIN_NUMBER",
                RCMProviderHelper.getLoginNumber(context));
        contentValues.put("LOGIN_EXT",
                RCMProviderHelper.getLoginExt(context));
        contentValues.put("ACCOUNT_NUMBER", loginNumber);
        contentValues.put("BRAND_ID", String.valueOf(brandId));
        // Updating when account info already exists, and inserting only otherwise, means a second
        // call overwrites the current mailbox's row instead of adding another one.
        if (RCMProviderHelper.isAccountInfoHasData(context)) {
            MktLog.d(TAG, "storeDataForAccountInfo(); isAccountInfoHasData=true");
            context.getContentResolver().update(
                    UriHelper.getUri(
                            "account_info",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()
                    ),
                    contentValues,
                    null,
                    null
            );
        } else {
            MktLog.d(TAG, "storeDataForAccountInfo(); isAccountInfoHasData=false");
            context.getContentResolver().insert(
                    UriHelper.getUri("account_info"),
                    contentValues
            );
        }
    }
}
