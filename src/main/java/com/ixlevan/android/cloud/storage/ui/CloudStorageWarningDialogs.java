/*
 * Static factories that build WarningDialogFragment instances for cloud storage error cases from
 * string resources. Each passes the caller's message ID and tag through unchanged, fills title and
 * body text, and passes null for any button it leaves out. Six of the eight have only a positive
 * button, the named unauthorized dialog has both, and its no-name variant has only a negative one.
 */
package com.ixlevan.android.cloud.storage.ui;

import android.content.Context;
import android.text.TextUtils;

import com.ixlevan.android.utils.ui.WarningDialogFragment;
import com.ringcentralapp.android.R;

public class CloudStorageWarningDialogs {
    /**
     * The storage name is resolved once and passed as both format arguments of the body text; this
     * is the only dialog with both a positive and a negative button.
     */
    public static WarningDialogFragment getUnauthorizedWarningDialog(
            final Context context, final int messageID,
            final int cloudStorageNameRes, final Object tag) {

        String cloudStorageName = context.getString(cloudStorageNameRes);

        WarningDialogFragment dfd = WarningDialogFragment
                .newInstance(
                        messageID,
                        context.getString(R.string.cloud_storage_unauthorized_dialog_title),
                        String.format(
                                context.getString(R.string.cloud_storage_unauthorized_dialog_content),
                                cloudStorageName, cloudStorageName),
                        context.getString(R.string.cloud_storage_unauthorized_dialog_positive_btn_title),
                        context.getString(R.string.cloud_storage_unauthorized_dialog_negative_btn_title),
                        tag);

        return dfd;
    }


    /**
     * Used when no storage name is known: fixed body text, and null for the positive button so
     * only the negative one shows.
     */
    public static WarningDialogFragment getUnauthorizedWarningDialogNoName(
            final Context context, final int messageID, final Object tag) {

        WarningDialogFragment dfd = WarningDialogFragment
                .newInstance(
                        messageID,
                        context.getString(R.string.cloud_storage_unauthorized_dialog_title),
                        context.getString(R.string.cloud_storage_unauthorized_dialog_content_noname),
                        null,
                        context.getString(R.string.cloud_storage_unauthorized_dialog_negative_btn_title),
                        tag);

        return dfd;
    }

    /**
     * The storage name fills the single format argument of the body; only the positive button is
     * set.
     */
    public static WarningDialogFragment getUnavailableServiceWarningDialog(
            final Context context, final int messageID,
            final int cloudStorageNameRes, final Object tag) {

        String cloudStorageName = context.getString(cloudStorageNameRes);

        WarningDialogFragment dfd = WarningDialogFragment
                .newInstance(
                        messageID,
                        context.getString(R.string.cloud_storage_unavailable_service_dialog_title),
                        String.format(
                                context.getString(R.string.cloud_storage_unavailable_service_dialog_content),
                                cloudStorageName),
                        context.getString(R.string.cloud_storage_unavailable_service_positive_btn_title),
                        null, tag);

        return dfd;
    }

    /**
     * Same as the named service dialog, with a fixed body instead of a formatted name.
     */
    public static WarningDialogFragment getUnavailableServiceWarningDialogNoName(
            final Context context, final int messageID, final Object tag) {

        WarningDialogFragment dfd = WarningDialogFragment
                .newInstance(
                        messageID,
                        context.getString(R.string.cloud_storage_unavailable_service_dialog_title),
                        context.getString(R.string.cloud_storage_unavailable_service_dialog_content_noname),
                        context.getString(R.string.cloud_storage_unavailable_service_positive_btn_title),
                        null, tag);

        return dfd;
    }

    /**
     * All texts are fixed resources; only the positive button is set.
     */
    public static WarningDialogFragment getUnavailableNetworkWarningDialog(
            final Context context, final int messageID, final Object tag) {

        WarningDialogFragment dfd = WarningDialogFragment
                .newInstance(
                        messageID,
                        context.getString(R.string.cloud_storage_unavailable_network_dialog_title),
                        context.getString(R.string.cloud_storage_unavailable_network_dialog_content),
                        context.getString(R.string.cloud_storage_unavailable_network_positive_btn_title),
                        null, tag);

        return dfd;
    }

    /**
     * All texts are fixed resources; only the positive button is set.
     */
    public static WarningDialogFragment getAirplaneWarningDialog(
            final Context context, final int messageID, final Object tag) {

        WarningDialogFragment dfd = WarningDialogFragment
                .newInstance(
                        messageID,
                        context.getString(R.string.cloud_storage_unavailable_airplane_dialog_title),
                        context.getString(R.string.cloud_storage_unavailable_airplane_dialog_content),
                        context.getString(R.string.cloud_storage_unavailable_airplane_positive_btn_title),
                        null, tag);

        return dfd;
    }

    /**
     * A null or empty extension selects the generic body; otherwise the extension fills both
     * format arguments, e.g. "xyz" twice.
     */
    public static WarningDialogFragment getUnsupportedFileWarningDialog(
            final Context context, final String extension,
            final int messageID, final Object tag) {

        String content = null;

        if (TextUtils.isEmpty(extension)) {
            content = context
                    .getString(R.string.cloud_storage_unsupported_file_dialog_content);
        } else {
            content = String
                    .format(context
                                    .getString(R.string.cloud_storage_unsupported_file_dialog_ext_content),
                            extension, extension);
        }

        WarningDialogFragment dfd = WarningDialogFragment
                .newInstance(
                        messageID,
                        context.getString(R.string.cloud_storage_unsupported_file_dialog_title),
                        content,
                        context.getString(R.string.cloud_storage_unsupported_file_dialog_positive_btn_title),
                        null, tag);

        return dfd;
    }

    public static WarningDialogFragment getFileSizeExceedWarningDialog(final Context context, final int messageID, final Object tag) {
        // The limit in megabytes comes from an integer resource and fills the body's format
        // argument through getString.
        int maxFileSize = context.getResources().getInteger(R.integer.cloud_storage_max_file_size_supported_in_mb);
        WarningDialogFragment dfd = WarningDialogFragment
                .newInstance(
                        messageID,
                        context.getString(R.string.cloud_storage_check_file_size_dialog_title),
                        context.getString(R.string.cloud_storage_check_file_size__dialog_content, maxFileSize),
                        context.getString(R.string.cloud_storage_check_file_size__dialog_positive_btn_title),
                        null, tag);

        return dfd;
    }

    public static WarningDialogFragment getBrowserNotAvailableWarningDialog(
            final Context context, final int messageID, final Object tag) {

        // The localized word for browser is substituted into both the title and the body.
        String thirdPartyAppName = context
                .getString(R.string.browser);
        WarningDialogFragment dfd = WarningDialogFragment.newInstance(
                messageID,
                String.format(
                        context.getString(R.string.select_source_third_party_unavailable_title),
                        thirdPartyAppName),
                String.format(
                        context.getString(R.string.select_source_third_party_unavailable_text),
                        thirdPartyAppName), context.getString(R.string.dialog_btn_ok), null, tag);
        return dfd;
    }
}
