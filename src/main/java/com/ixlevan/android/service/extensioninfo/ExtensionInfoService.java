/*
 * Fetches the signed-in extension's details for the current mailbox and writes them in two parts.
 * store first fills service_extension_info from the service features, permissions and regional
 * settings, updating the mailbox's row or adding one. It then updates account_info with the
 * number, type, setup state and names. FEATURE_COLUMNS, built once in the static block, maps each
 * feature name to its column. Only the values the reply carries are put, so other columns of an
 * existing row keep their values.
 */
package com.ixlevan.android.service.extensioninfo;

import android.content.ContentValues;
import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.model.extensioninfo.ServiceFeatures;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.ExtensionInfoResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Syncs the signed-in extension: its service features, permissions, home country and languages
 * go to the mailbox's service_extension_info row, its name, number, type and setup state to its
 * account_info row.
 */
public class ExtensionInfoService extends AbstractService {

    /** Service feature names of the REST API and the columns that keep them. */
    private static final Map<String, String> FEATURE_COLUMNS = new HashMap<String, String>();

    static {
        // Each pair is a feature name followed by its column; a later duplicate name would replace
        // the earlier column.
        String[][] pairs = {{"SMS", "SMS_ENABLED"}, {"SMSReceiving", "REST_SMSRECEIVING_ENABLED"},
                {"Pager", "PAGER_ENABLED"}, {"PagerReceiving", "REST_PAGERRECEIVING_ENABLED"},
                {"SalesForce", "REST_SALES_FORCE_ENABLED"}, {"Intercom", "REST_INTERCOM_ENABLED"},
                {"Paging", "REST_PAGING_ENABLED"}, {"Presence", "PRESENCE_ENABLED"}, {"RingOut", "RINGOUT_ENABLED"},
                {"InternationalCalling", "INTERNATIONAL_CALLING_ENABLED"}, {"DND", "DND_ENABLED"},
                {"Fax", "FAX_ENABLED"}, {"FaxReceiving", "REST_FAXRECEIVING_ENABLED"},
                {"Voicemail", "VOICEMAIL_ENABLED"}, {"VoipCalling", "VOIPCALLING_ENABLED"},
                {"Conferencing", "CONFERENCING_ENABLED"}, {"Video", "REST_VIDEO_ENABLED"},
                {"FreeSoftPhoneLines", "REST_FREESOFTPHONELINES_ENABLED"},
                {"HipaaCompliance", "REST_HIPAACOMPLIANCE_ENABLED"}, {"CallPark", "REST_CALL_PARK_ENABLED"},
                {"CallRecording", "REST_CALL_RECORDING_ENABLED"}, {"CallForwarding", "REST_CALL_FORWARDING_ENABLED"},
                {"Reports", "REST_REPORT_ENABLED"}, {"HDVoice", "REST_HDVOICE_ENABLED"},
                {"SingleExtensionUI", "SINGLE_EXTENSION_MODE"}};
        for (String[] pair : pairs) {
            FEATURE_COLUMNS.put(pair[0], pair[1]);
        }
    }

    public ExtensionInfoService(IRequestFactory factory) {
        super(factory);
    }

    public void updateData() {
        final Context context = IxleVanApp.getContextRC();
        // Read before the request is sent, so the reply is stored under the mailbox that was
        // current at that time.
        final long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        RcRestRequest<ExtensionInfoResponse> request = mRequestFactory.createGetExtensionInfoRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<ExtensionInfoResponse>() {
            @Override
            public void onSuccess(RcRestRequest<ExtensionInfoResponse> request, ExtensionInfoResponse info) {
                store(context, mailboxId, info);
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
            }

            @Override
            public void onFail(RcRestRequest<ExtensionInfoResponse> request, int errorCode) {
                MktLog.e(TAG, "extension info failed: " + errorCode);
                if (mListener != null) {
                    mListener.onRequestFailure(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<ExtensionInfoResponse> request) {
            }
        });
        request.executeRequestWithMailboxId(context, mailboxId);
    }

    static void store(Context context, long mailboxId, ExtensionInfoResponse info) {
        ContentValues values = new ContentValues();
        values.put("EXTENSION_INFO_ID", info.getId());
        // Feature names with no column in the map are skipped. An enabled feature becomes 1 and a
        // disabled one 0.
        for (ServiceFeatures feature : info.getServiceFeatures()) {
            String column = FEATURE_COLUMNS.get(feature.featureName);
            if (column != null) {
                values.put(column, feature.enabled ? 1 : 0);
            }
        }
        if (info.getPermissions() != null) {
            if (info.getPermissions().getAdmin() != null) {
                values.put("REST_IS_ADMIN", info.getPermissions().getAdmin().enabled ? 1 : 0);
            }
            if (info.getPermissions().getInternationalCalling() != null) {
                // Put after the features, so this permission overrides the InternationalCalling
                // feature in the same column: a feature that is enabled with the permission
                // disabled stores 0.
                values.put("INTERNATIONAL_CALLING_ENABLED", info.getPermissions().getInternationalCalling().enabled ? 1 : 0);
            }
        }
        ExtensionInfoResponse.RegionalSettings regional = info.getRegionalSettings();
        if (regional != null) {
            // Each regional part is optional; a missing part leaves its column as it was.
            if (regional.homeCountry != null) {
                values.put("EXTENSION_INFO_ISO_CODE", regional.homeCountry.getIsoCode());
            }
            if (regional.language != null) {
                values.put("EXTENSION_INFO_LANGUAGE_ID", regional.language.getId());
            }
            if (regional.greetingLanguage != null) {
                values.put("EXTENSION_INFO_GREETING_LANGUAGE_ID", regional.greetingLanguage.getId());
            }
        }
        // Updates first, and inserts only when the mailbox has no row yet.
        if (context.getContentResolver().update(UriHelper.getUri("service_extension_info", mailboxId), values, null, null) == 0) {
            context.getContentResolver().insert(UriHelper.getUri("service_extension_info", mailboxId), values);
        }

        ContentValues account = new ContentValues();
        account.put("PIN", info.getExtensionNumber());
        account.put("EXTENSION_TYPE", info.getType());
        account.put("SETUP_WIZARD_STATE", info.getSetupWizardState());
        // Without a contact, the name columns are left unchanged.
        if (info.getContact() != null) {
            account.put("FIRST_NAME", info.getContact().firstName);
            account.put("LAST_NAME", info.getContact().lastName);
        }
        // account_info is only updated, never inserted, so nothing is written when the mailbox has
        // no row there.
        context.getContentResolver().update(UriHelper.getUri("account_info", mailboxId), account, null, null);
    }
}
