/*
 * Lets the user unlink one already-linked cloud storage account, identified by a CloudAccount.ID
 * in the launching intent. onCreate validates the account and the CloudStorageManager, registers a
 * manager listener and builds the screen; tapping the account row opens a confirmation dialog, and
 * a positive click there calls unlink. The unlink result, arriving directly or through the unlink
 * callback, either finishes with RESULT_OK, shows a please-wait dialog, or shows a network or
 * service warning dialog whose negative button closes the screen. The listener also finishes the
 * activity when the account reports itself unlinked or the manager goes inactive, and onDestroy
 * unregisters it.
 */
package com.ixlevan.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.cloud.storage.ui.CloudStoragePleaseWaitDialog;
import com.ixlevan.android.cloud.storage.ui.CloudStorageWarningDialogs;
import com.ixlevan.android.utils.ui.WarningDialogFragment;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

public class SettingsCloudStorageUnlinkAccountActivity extends SwipeBackFragmentActivity implements
        WarningDialogFragment.WarningDialogListener, HeaderViewBase.HeaderButtons {

    /**
     * Account being unlinked; set only after it is found and confirmed linked, and cleared in
     * onDestroy so that late listener and unlink callbacks, which compare against it, are ignored.
     */
    private CloudAccount mAccount;
    /**
     * Fallback label shown when the account has neither an email nor a display name.
     */
    private String mDefaultLabel;
    /**
     * Manager listener created once in onCreate and unregistered in onDestroy.
     */
    private CloudStorageManager.CloudStorageListener mListener;
    /**
     * Please-wait dialog shown while unlink reports IN_PROGRESS; dismissed and nulled before any
     * further result is handled.
     */
    private CloudStoragePleaseWaitDialog mPleaseWaitDialog;
    /**
     * Row label that onAccountStateChange refreshes while the account stays linked.
     */
    private TextView mTxtAccountName;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default result is RESULT_CANCELED with a CANCELED extra, so every early finish
        // below, and a back press, reports cancellation unless a success path overwrites it.
        setResult(
                RESULT_CANCELED,
                new Intent().putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG",
                        (Parcelable) CloudStorageResult.CANCELED)
                );

        CloudAccount.ID accountID = (CloudAccount.ID) getIntent().getParcelableExtra(
                "com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG");
        // A missing ID ends the activity before any listener is registered, so onDestroy has
        // nothing to unregister.
        if (accountID == null) {
            MktLog.e("[RC]SettingsCloudStorageUnlinkAccountActivity", "onCreate : invalid account identifier");
            finish();
            return;
        }

        CloudStorageManager csManager = CloudStorageManager.getInstance();
        // Without storages or with an inactive manager there is nothing to unlink; finishing here
        // also skips listener registration.
        if (!csManager.hasStorages() || !csManager.isActive()) {
            MktLog.e("[RC]SettingsCloudStorageUnlinkAccountActivity", "No storages -> finishing()");
            finish();
            return;
        } else {
            // register listener
            if (mListener == null) {
                // The listener is registered before the account lookup, so the finish calls for a
                // missing or unlinked account still leave it for onDestroy to remove.
                mListener = new CloudStorageManager.CloudStorageListener() {

                    @Override
                    public void onStateChange(CloudStorageManager csManager) {
                        // Any manager deactivation closes the screen, since unlinking needs an
                        // active manager.
                        if (!isFinishing() && !csManager.isActive()) {
                            finish();
                        }
                    }

                    @Override
                    public void onAccountStateChange(
                            CloudStorageManager csManager,
                            CloudAccount acc) {
                        // Only events for this exact account object count, compared by identity.
                        // mAccount is null until the checks below pass, so events arriving earlier
                        // are ignored.
                        if (!isFinishing() && mAccount != null && acc == mAccount) {
                            if (!mAccount.isLinked()) {
                                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                                    MktLog.i("[RC]SettingsCloudStorageUnlinkAccountActivity", "onAccountStateChange :"
                                            + mAccount.toString());
                                }

                                // The account is no longer linked, whether through this screen's
                                // request or otherwise, so success is reported.
                                setResult(
                                        RESULT_OK,
                                        new Intent().putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG",
                                                (Parcelable) CloudStorageResult.OK)
                                        );
                                finish();
                            } else {
                                // Still linked: only its email or name may have changed, so the
                                // label is recomputed.
                                mTxtAccountName.setText(
                                        getLabelFromAccount(mAccount, mDefaultLabel));
                            }
                        }
                    }
                };
                csManager.registerListener(mListener);
            }
        }

        CloudAccount account = accountID.getAccount();
        if (account == null) {
            MktLog.e("[RC]SettingsCloudStorageUnlinkAccountActivity", "onCreate : account has not been found.");
            finish();
            return;
        }

        if (!account.isLinked()) {
            MktLog.e("[RC]SettingsCloudStorageUnlinkAccountActivity", "onCreate : account has not linked.");
            finish();
            return;
        }

        mAccount = account;

        setContentView(R.layout.settings_cloud_storage_unlink_account_layout);

        mDefaultLabel = getString(R.string.cloud_storage_account_label_if_info_not_available);

        ImageView imgLogo = (ImageView) findViewById(
                R.id.settings_cloud_storage_unlink_account_logo);
        imgLogo.setImageResource(account.getStorage().getDisplayLogoId());

        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setButtonsClickCallback(this);

        TextView txt = (TextView) findViewById(R.id.cloud_storage_settings_unlink_account_state);
        // The explanatory text is a format string filled with the storage's display name.
        txt.setText(
                String.format(
                        getString(R.string.settings_cloud_storage_unlink_account_comment_text),
                        getString(mAccount.getStorage().getDisplayNameId())));

        View accItem = findViewById(
                R.id.cloud_storage_settings_unlink_account_item);

        TextView txtAccountName = (TextView) accItem.findViewById(R.id.name);
        txtAccountName.setText(R.string.settings_cloud_storage_unlink_account_item_name_text);

        mTxtAccountName = (TextView) accItem.findViewById(R.id.label);
        mTxtAccountName.setText(getLabelFromAccount(mAccount, mDefaultLabel));

        // The account row is looked up again and made the unlink trigger; the click is ignored
        // once finishing or after onDestroy has cleared mAccount.
        View unlinkButton = findViewById(
                R.id.cloud_storage_settings_unlink_account_item);
        unlinkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!isFinishing() && mAccount != null) {
                    showUnlinkWarningDialog(mAccount.getStorage().getDisplayNameId());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering is wrapped so an exception from the manager cannot break destruction; the
        // reference is cleared either way.
        if (mListener != null) {
            try {
                CloudStorageManager csManager = CloudStorageManager.getInstance();
                csManager.unregisterListener(mListener);
            } catch (Throwable e) {
            } finally {
                mListener = null;
            }
        }

        dismissPleaseWaitDialog();

        // Clearing mAccount makes any unlink or account callback that still arrives fail its
        // mAccount checks and do nothing.
        mAccount = null;
    }

    /**
     * Dismisses the please-wait dialog if present, swallowing anything dismiss throws, and always
     * drops the reference so a repeated call does nothing.
     */
    private void dismissPleaseWaitDialog() {
        try {
            if (mPleaseWaitDialog != null) {
                mPleaseWaitDialog.dismiss();
            }
        } catch (Throwable e) {
        } finally {
            mPleaseWaitDialog = null;
        }
    }

    /**
     * The menu and right header buttons have no action on this screen.
     */
    @Override
    public void onMenuButtonClicked() {

    }

    @Override
    public void onLeftButtonClicked() {
        // Closes with whatever result is currently set, normally the CANCELED default.
        finish();
    }

    @Override
    public void onRightButtonClicked() {

    }

    /**
     * Picks the row text: the email, else the display name, else defaultLabel; a null account also
     * yields defaultLabel. For example, an empty email with display name "Work" gives "Work", and
     * both empty give the default label.
     */
    private static String getLabelFromAccount(CloudAccount acc, String defaultLabel) {
        String result = null;
        if (acc != null) {
            result = acc.getEmail();
            if (TextUtils.isEmpty(result)) {
                result = acc.getDisplayName();
            }
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return defaultLabel;
    }

    /**
     * Builds the unlink confirmation with dialog ID 0, the ID the positive and negative click
     * handlers treat as this dialog; title and body are format strings filled with the service
     * name.
     */
    private void showUnlinkWarningDialog(int cloudServiceResId) {
        WarningDialogFragment dialog = WarningDialogFragment
                .newInstance(
                        0,
                        String.format(
                                getString(R.string.settings_cloud_storage_unlink_account_dialog_title),
                                getString(cloudServiceResId)
                                ),
                        String.format(
                                getString(R.string.settings_cloud_storage_unlink_account_dialog_content),
                                getString(cloudServiceResId)
                                ),
                        getString(
                                R.string.settings_cloud_storage_unlink_account_dialog_positive_button_title),
                        getString(
                                R.string.settings_cloud_storage_unlink_account_dialog_negative_button_title),
                        null
                        );
        dialog.setCancelable(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, "unlink-warning");
        // commitAllowingStateLoss lets the dialog be added even after the activity's state has
        // been saved, at the cost that it may not be restored with that state.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment reason, int ID,
            Object param) {
        // Only dialog ID 0, the unlink confirmation, acts on a positive click; the warning dialogs
        // (IDs 2 to 4) do nothing here.
        if (isFinishing()) {
            return;
        }
        if (mAccount == null) {
            return;
        }

        if (ID == 0) {
            try {
                if (mAccount.isLinked()) {
                    // unlink returns an immediate result, handled at once, and may later deliver
                    // the final one through onUnlink; that callback only counts while mAccount is
                    // still the same account object.
                    CloudStorageResult res = mAccount
                            .unlink(new CloudAccount.UnlinkListener() {

                                @Override
                                public void onUnlink(CloudAccount acc, CloudStorageResult result) {
                                    if (mAccount == acc) {
                                        onCloudStorageResult(result);
                                    }
                                }
                            });
                    onCloudStorageResult(res);
                    return;
                }

            } catch (Throwable thr) {
                MktLog.e("[RC]SettingsCloudStorageUnlinkAccountActivity", "Unlink error : " + thr.toString(), thr);
            }
            // Reached when the account was already unlinked or unlink threw; the screen closes
            // with the result currently set, CANCELED unless the listener has already set OK.
            finish();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment reason, int ID,
            Object param) {
        // Cancelling the unlink confirmation (ID 0) keeps the screen open; the negative button of
        // any other dialog, here the warning dialogs, closes it.
        switch (ID) {
            case 0:
                break;

            default:
                finish();
                break;
        }
    }

    /**
     * Handles an unlink result from either the synchronous return or the callback, and does
     * nothing once finishing. Any pending please-wait dialog is dismissed first; OK and NOT_LINKED
     * both mean the account is no longer linked, so RESULT_OK is set and the screen finishes;
     * IN_PROGRESS shows a cancelable please-wait dialog (ID 1) until the callback delivers the
     * final result; any other value shows a warning dialog.
     */
    private void onCloudStorageResult(CloudStorageResult result) {
        if (isFinishing()) {
            MktLog.i("[RC]SettingsCloudStorageUnlinkAccountActivity",
                    "onCloudStorageResult : already finishing : " + result.name());
            return;
        }
        MktLog.i("[RC]SettingsCloudStorageUnlinkAccountActivity", "onCloudStorageResult : " + result.name());
        dismissPleaseWaitDialog();
        if (result == CloudStorageResult.OK || result == CloudStorageResult.NOT_LINKED) {
            setResult(
                    RESULT_OK,
                    new Intent().putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG",
                            (Parcelable) CloudStorageResult.OK)
                    );

            finish();
        } else {
            if (result == CloudStorageResult.IN_PROGRESS) {
                // show please wait dialog
                mPleaseWaitDialog = CloudStoragePleaseWaitDialog
                        .newInstance(1);
                mPleaseWaitDialog.setCancelable(true);
                mPleaseWaitDialog.show(
                        getSupportFragmentManager(),
                        "please_wait_dialog");
            } else {
                showWarnigDialog(result);
            }
        }
    }

    /**
     * Maps a failed result to a warning dialog whose ID equals the chosen error code, so its
     * negative button finishes the screen through onDialogNegativeClick. Results other than the
     * three network cases fall back to the service-unavailable code 2.
     */
    private void showWarnigDialog(CloudStorageResult result) {
        // show warning dialog
        final int ERROR_NO_SERVICE = 2;
        final int ERROR_NO_NETWORK_CONNECTION = 3;
        final int ERROR_AIRPLANE = 4;

        int error = ERROR_NO_SERVICE;

        switch (result) {
            case NETWORK_NOT_AVAILABLE:
                error = ERROR_NO_NETWORK_CONNECTION;
                break;

            case NETWORK_CONNECTION_ERROR: {
                // A generic connection error is refined by querying the current network state:
                // with airplane mode on, getNetowrkState returns NETWORK_NOT_AVAILABLE_AIRPLANE_ON
                // and code 4 is chosen; if the network looks available, code 2 remains.
                CloudStorageResult networkRes = CloudStorageManager.getNetowrkState(this);
                if (networkRes == CloudStorageResult.NETWORK_NOT_AVAILABLE) {
                    error = ERROR_NO_NETWORK_CONNECTION;
                } else if (networkRes == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
                    error = ERROR_AIRPLANE;
                }
            }
                break;

            case NETWORK_NOT_AVAILABLE_AIRPLANE_ON:
                error = ERROR_AIRPLANE;
                break;
        }

        WarningDialogFragment dialog;
        switch (error) {
            case ERROR_AIRPLANE:
                dialog = CloudStorageWarningDialogs
                        .getAirplaneWarningDialog(this, ERROR_AIRPLANE,
                                null);
                break;

            case ERROR_NO_NETWORK_CONNECTION:
                dialog = CloudStorageWarningDialogs
                        .getUnavailableNetworkWarningDialog(this,
                                ERROR_NO_NETWORK_CONNECTION, null);
                break;

            default: {
                CloudStorage st = mAccount.getStorage();
                // Without a storage the service dialog is shown without a service name.
                if (st == null) {
                    dialog = CloudStorageWarningDialogs
                            .getUnavailableServiceWarningDialogNoName(this,
                                    ERROR_NO_SERVICE, null);
                } else {
                    dialog = CloudStorageWarningDialogs
                            .getUnavailableServiceWarningDialog(this,
                                    ERROR_NO_SERVICE, st.getDisplayNameId(), null);
                }
            }
                break;
        }
        // Not cancelable, so the dialog can only be left through its buttons.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "warning-dialog");
    }
}
