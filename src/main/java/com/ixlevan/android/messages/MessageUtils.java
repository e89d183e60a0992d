/*
 * Provides the message-screen actions for a mailbox: viewing and forwarding stored message files,
 * deleting messages locally and on the server, calling back or saving the sender as a contact or
 * favorite, and reading and updating message rows through the content provider. Almost every
 * database step resolves the "messages" URI for the current mailbox from CurrentUserSettings, so
 * results depend on which mailbox is active when the call runs. Deletion marks rows locally first,
 * then calls the server, and restores the marks if the server call fails. The small read helpers
 * chain together: the int, long and existence checks all go through readStringMessageFieldFromDb,
 * which goes through readMessageFieldsFromDb.
 */
package com.ixlevan.android.messages;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.messaging.MsgApiRest;
import com.lorsatec.android.restapi.messaging.RestRequestGetMessagesById;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.contacts.CompanyFavorites;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.PhoneSelectionDialog;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.TempFilesManager;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.provider.RCMDataStore;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.EmailSender;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MessageUtils {
    /**
     * Column order matters: updateDuration reads these values by index, with 0 as the type, 1 as
     * the file path, 2 as the sync state and 3 as the extension.
     */
    private static final String[] UPDATE_DURATION_QUERY_PROJECTION = new String[] {
            "MsgType",
            "file_path",
            "duration_synchronized",
            "FileExt"
    };

    private static final String[] DB_QUERY_GET_MESSAGE_LIST_PROJECTION = new String[] {
            "MsgID"
    };

    /**
     * The stored fax file is kept encrypted, so TempFilesManager first produces a decrypted
     * temporary copy and passes it to the callback. Only then is the PDF viewer started, with both
     * the temporary path and the original path plus the message id, using request code 1.
     */
    public static void viewFaxMessage(final MessageItem mi, final Activity context) {
        final File originalFile = new File(FileUtils.getPath(FileUtils.getSDPath(context), String.valueOf(mi.msgId), mi.fileExtension));
        TempFilesManager.getInstance().postGetTempFileTask(context, originalFile, new TempFilesManager.DecryptionCallback() {
            @Override
            public void run(File file) {
                Intent intent = new Intent(context, PDFPreviewActivity.class);
                intent.putExtra("filePath", file.getAbsolutePath());
                intent.putExtra("originalFilePath", originalFile.getAbsolutePath());
                intent.putExtra("messageId", mi.msgId);
                context.startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Shows a confirmation dialog only if the service is reachable, and shows the offline error
     * dialog otherwise. SMS and pager messages get their own confirmation text because deleting
     * them removes the whole conversation (see deleteRestMessage).
     */
    public static void userActionDeleteMsg(final Activity context, final MessageItem mi, final DeleteStartCallback callback) {
        if (NetworkUtils.isRCAvaliable(context)) {
            MktLog.d("[RC]MessageUtils", "User: Delete: Network error dialog");

            boolean isTextMessage = ((mi.messageType == MessagePOJO.MessageType.SMS) || (mi.messageType == MessagePOJO.MessageType.PAGER));

            RcAlertDialog.getBuilder(context)
                    .setTitle(R.string.delete)
                    .setMessage(isTextMessage ? R.string.text_msg_del_confirmation : R.string.msg_del_confirmation)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener() {
                        // Connectivity is checked again on confirm because the network may have
                        // dropped while the dialog was open. The callback fires before the delete
                        // begins, and only when that second check passes.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // check if is in airplane mode
                            if (NetworkUtils.isAirplaneMode(context) || !NetworkUtils.isRCAvaliable(context)) {
                                DeleteErrorDialog(context).show();
                            } else {
                                if (callback != null) {
                                    callback.onDeleteStart();
                                }

                                // The REST path runs on a worker thread behind a progress dialog.
                                // The other path calls MsgAPI directly on this click thread.
                                if (UserInfo.isRestApiEnabled(context)) {
                                    deleteRestMessage(context, mi, callback);
                                } else {
                                    MsgAPI.getInstance().deleteMessage(context, mi.msgId);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else {
            DeleteErrorDialog(context).show();
        }
    }

    /**
     * Builds but does not show the offline error dialog, so each caller decides when to call
     * show().
     */
    private static Dialog DeleteErrorDialog(Activity activity) {
        return RcAlertDialog.getBuilder(activity)
                .setTitle(R.string.error_code_alert_title)
                .setMessage(R.string.offline_mode_alerttext_delmsg)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * The Handler is created on the calling thread, which must have a Looper. In practice this
     * means the UI thread, so the dismiss runs there even though the delete work runs on a
     * background thread.
     */
    static void deleteRestMessage(final Activity context, final MessageItem mi, final DeleteStartCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setOwnerActivity(context);
        progressDialog.setMessage(context.getResources().getString(R.string.landt_deleting_log));
        progressDialog.setTitle(context.getResources().getString(R.string.landt_collecting_log_message));
        progressDialog.show();

        final Handler progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Only message 1 is handled. The dismiss is skipped when the owner activity is
                // gone or the dialog is no longer showing, and any failure is logged so it cannot
                // crash the UI thread.
                if (msg.what == 1) {
                    try {
                        Activity owner = progressDialog.getOwnerActivity();
                        if (owner != null && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Throwable e) {
                        MktLog.e("[RC]MessageUtils", "deleteRestMessage progressDialog.dismiss-fail: " + e.toString(), e);
                    }
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Text messages are deleted per conversation: every message with this
                    // conversation id is removed, along with the conversation's draft.
                    if (MessagePOJO.MessageType.SMS.equals(mi.messageType) || MessagePOJO.MessageType.PAGER.equals(mi.messageType)) {
                        deleteTextMessage(context, mi.conversationId);
                        MessageDraftUtils.getInstance().deleteConversationDraft(context, mi.conversationId);
                    } else {
                        // Other message types are hidden right away by setting REST_availability
                        // to 10 and locally_deleted to 1, so lists drop the row before the server
                        // answers.
                        String where = "_id = ?";

                        ContentValues value = new ContentValues();
                        value.put("REST_availability", Integer.valueOf(10));
                        value.put("locally_deleted", Integer.valueOf(1));
                        context.getContentResolver().update(UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), value, where, new String[] {String.valueOf(mi._id)});

                        RestApiResult result = MsgAPI.getInstance().deleteMessage(context, mi.msgId);

                        // If the server delete fails, both columns go back to 0 and the row shows
                        // again. The same ContentValues is reused, and its keys are overwritten.
                        if (!result.success) {
                            value.put("REST_availability", Integer.valueOf(0));
                            value.put("locally_deleted", Integer.valueOf(0));
                            context.getContentResolver().update(UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), value, where, new String[] {String.valueOf(mi._id)});
                        }
                    }
                } catch (Throwable e) {
                    MktLog.e("[RC]MessageUtils", "deleteRestMessage new-thread-run failed: " + e.toString(), e);
                } finally {
                    // Dismissal is posted 500 ms after the work ends, whether it succeeded or
                    // threw, so the dialog always closes at least briefly after the delete
                    // finishes.
                    if (progressHandler != null) {
                        progressHandler.sendEmptyMessageDelayed(1, 500);
                    }
                }
            }
        }, "MSG:deleteSMSMessage").start();
    }

    /**
     * Does the same thing as the Activity overload, but with no progress dialog and no catch
     * around the worker thread's work. The row selection is built by joining strings, not passed
     * as a bound argument.
     */
    public static void deleteRestMessage(final Context context, final MessageItem mi) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MessagePOJO.MessageType.SMS.equals(mi.messageType) || MessagePOJO.MessageType.PAGER.equals(mi.messageType)) {
                    deleteTextMessage(context, mi.conversationId);
                    MessageDraftUtils.getInstance().deleteConversationDraft(context, mi.conversationId);
                } else {
                    String where = "_id = " + mi._id;

                    ContentValues value = new ContentValues();
                    value.put("REST_availability", Integer.valueOf(10));
                    value.put("locally_deleted", Integer.valueOf(1));
                    context.getContentResolver().update(UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), value, where, null);

                    RestApiResult result = MsgAPI.getInstance().deleteMessage(context, mi.msgId);

                    if (!result.success) {
                        value.put("REST_availability", Integer.valueOf(0));
                        value.put("locally_deleted", Integer.valueOf(0));
                        context.getContentResolver().update(UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), value, where, null);
                    }
                }
            }
        }, "MSG:deleteSMSMessage").start();
    }

    /**
     * The original file must exist before forwarding, or the "file not found" dialog is shown
     * instead. The email subject is formatted from the type label and display name, and the
     * attachment is the decrypted temporary copy handed to the callback.
     */
    public static void userActionForwardMSG(final Activity activity, MessageItem mi) {
        String filePath = FileUtils.getPath(FileUtils.getSDPath(activity), String.valueOf(mi.msgId), mi.fileExtension);
        File file = new File(filePath);

        if (!file.exists()) {
            MktLog.e("[RC]MessageUtils", "userActionForwardMSG file failed, file is null or not exists.");
            showFileNotInYourDeviceDialog(activity);
        } else {
            String title = String.format(activity.getResources().getString(R.string.message_fwd_from), mi.messageType.getLabel(activity), mi.displayName);
            MktLog.d("[RC]MessageUtils", "Forward: Start email client");

            // Analytics events are sent only for fax and voicemail forwards. Other types are
            // forwarded without an event.
            if (mi.messageType.equals(MessagePOJO.MessageType.FAX)) {
                FlurryTypes.onEventWithOneParam("Forward Fax", "Way of Sending Fax", "Send as Email");
            } else if (mi.messageType.equals(MessagePOJO.MessageType.VOICE)) {
                FlurryTypes.onEvent("Forward Voicemail by Email");
            }

            TempFilesManager.getInstance().postGetTempFileTask(activity, file, new TempFilesManager.DecryptionCallback() {
                @Override
                public void run(File file) {
                    EmailSender emailSender = new EmailSender(activity);
                    emailSender.sendEmail(null, title, "", file.getAbsolutePath());
                    Toast.makeText(activity, "Switching to Email client...", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showFileNotInYourDeviceDialog(Activity activity) {
        showRCAlertDialog(activity, activity.getResources().getString(R.string.file_not_found), activity.getResources().getString(R.string.file_not_found_in_device));
    }

    /**
     * Shows a one-button alert at once. The OK button only dismisses it.
     */
    public static void showRCAlertDialog(Context context, String title, String message) {
        RcAlertDialog.getBuilder(context)
                .setTitle(title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Returns true only when a RingOut call is placed now. It returns false when the number is
     * invalid or when a number picker is shown instead, because in that case the call starts later
     * from the picker's listener.
     */
    public static boolean callBack(final Context activity, RingOutAgent ringOutAgent, final MessageItem mi, Cursor mCursor, final String flurryEventName) {
        ringOutAgent.setActivityFrom(flurryEventName);

        if (!mi.isValidNumber) {
            RcAlertDialog.getBuilder(activity)
                    .setTitle(com.ixlevan.wtl.R.string.app_name)
                    .setMessage(
                            R.string.messageview_btnmsg_callback)
                    .setIcon(R.drawable.symbol_information)
                    .setPositiveButton(R.string.dialog_btn_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            }).show();

            return false;
        } else {
            // Reads columns 19 and 20 of the cursor's current row, so the caller must position
            // mCursor on the row for this message first.
            final long callbackPhoneContactId = mCursor
                    .getLong(19);
            final int callbackPhoneIsValid = mCursor
                    .getInt(20);
            boolean ret = false;
            if (callbackPhoneContactId > 0 && callbackPhoneIsValid > 0) {
                final int phoneId = mCursor
                        .getInt(21);
                // Looks up the contact by the phone id from column 21 first. If that fails, it
                // looks it up by the raw number.
                Cont.Acts.PhoneContact cf = Cont.acts().lookUpPhoneContactById(activity,
                        phoneId);
                if (cf == null) {
                    cf = Cont.acts().lookUpPhoneContactByNumber(activity,
                            mi.cpn.getNumRaw());
                }
                if (cf != null) {
                    List<Cont.Acts.TaggedContactPhoneNumber> list = Cont.acts()
                            .getPersonalContactPhoneNumbers(activity,
                                    cf.contactId, false);

                    // If one of the contact's numbers matches the message number in local
                    // canonical form, the list is rebuilt with that number first and the others
                    // after it. For example, numbers A, B and C with a match on B give B, A, C.
                    // With no match the list stays empty, and the call goes straight to the
                    // message number.
                    final List<Cont.Acts.TaggedContactPhoneNumber> contactList = new ArrayList<Cont.Acts.TaggedContactPhoneNumber>();
                    for (Cont.Acts.TaggedContactPhoneNumber contact : list) {
                        if (mi.cpn.getLocalCanonical().equals(
                                contact.cpn.getLocalCanonical())) {
                            contactList.add(0, contact);
                            // The loop breaks right after the removal, so it never keeps iterating
                            // over the changed list.
                            list.remove(contact);
                            contactList.addAll(list);
                            break;
                        }
                    }

                    // The picker is only needed when the contact has more than one number. A
                    // single number is dialed directly.
                    if (contactList != null && contactList.size() > 1) {
                        PhoneSelectionDialog.OnItemClickListener listener = new PhoneSelectionDialog.OnItemClickListener() {
                            @Override
                            public void onPhoneNumberSelected(
                                    Activity activity,
                                    Cont.Acts.TaggedContactPhoneNumber phoneNumber) {
                                // A new RingOutAgent is created for the activity given to the
                                // listener, tagged with the same event name as the original agent.
                                RingOutAgent mRingOutAgent = new RingOutAgent(
                                        activity);
                                mRingOutAgent.setActivityFrom(flurryEventName);
                                mRingOutAgent.call(
                                        phoneNumber.cpn.getOriginalNumber(),
                                        mi.displayName, null);
                            }
                        };

                        PhoneSelectionDialog phoneDialog = new PhoneSelectionDialog(
                                (Activity) activity, contactList, listener);
                        phoneDialog.show();
                        ret = false;
                    } else {
                        ret = ringOutAgent.call(mi.cpn.getOriginalNumber(),
                                mi.displayName);
                    }
                } else {
                    // With no matching contact, or no valid callback data in the cursor, the raw
                    // number is dialed, not the original formatted one.
                    ret = ringOutAgent.call(mi.cpn.getNumRaw(), mi.displayName);
                }
            } else {
                ret = ringOutAgent.call(mi.cpn.getNumRaw(), mi.displayName);
            }
            return ret;
        }
    }

    /**
     * Does nothing when the bound number is invalid. If no app can handle the intent, the failure
     * is only logged.
     */
    public static void createNewContact(Activity context, MessageItem mi, Cont.Acts.BindSync bsync) {
        if (bsync.bind.isValid) {
            try {
                context.startActivity(Cont.acts().getCreateNewContactIntent(context, mi.displayName, bsync.bind.originalNumber));
            } catch (ActivityNotFoundException e) {
                MktLog.e("[RC]MessageUtils","create new contact start activity error: ", e);
            }
        }
    }

    public static void addToExistingContact(Activity context, Cont.Acts.BindSync bsync) {
        if (bsync.bind.isValid) {
            try {
                context.startActivity(Cont.acts().getAddToContactIntent(context, bsync.bind.originalNumber));
            } catch (ActivityNotFoundException e) {
                MktLog.e("[RC]MessageUtils","add to existing contact start activity error: ", e);
            }
        }
    }

    /**
     * Handles three cases. A known contact that is not yet a favorite is added to personal or
     * company favorites, depending on which kind it is. A valid number with no contact gets a
     * choice between creating a new contact and adding to an existing one. An existing favorite,
     * or an invalid number with no contact, leads to nothing.
     */
    public static void addToFavorites(Activity context, MessageItem mi, Cont.Acts.BindSync bsync) {
        if (bsync.bind.hasContact) {
            if (!bsync.bind.isPhoneNumberFavorite) {
                if (bsync.bind.isPersonalContact) {
                    Cont.acts().addTabletPersonalFavorites(bsync.bind.phoneId, bsync.bind.phoneNumber, bsync.bind.cpn.getNumRaw(), context);
                } else {
                    CompanyFavorites.setAsFavorite(context, CurrentUserSettings.getSettings(context).getCurrentMailboxId(), bsync.bind.phoneId);
                }
            }
        } else if (bsync.bind.isValid) {
            final Resources res = context.getResources();

            final CharSequence[] items = new CharSequence[2];
            items[0] = res.getString(R.string.messageview_menu_add_to_contacts_new);
            items[1] = res.getString(R.string.messageview_menu_add_to_existing);

            AlertDialog.Builder builder = RcAlertDialog.getBuilder(context);
            builder.setTitle(res.getString(R.string.messageview_menu_first_create_contact_prompt));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Item 0 is "new contact". Any other index means "add to existing", matching
                    // the order of the items array.
                    if (item == 0) {
                        createNewContact(context, mi, bsync);
                    } else {
                        addToExistingContact(context, bsync);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Acts only when the number belongs to a contact and is already a favorite. Personal favorites
     * are deleted, while company favorites are just unflagged.
     */
    public static void removeFromFavorites(Activity context, Cont.Acts.BindSync bsync) {
        if (bsync.bind.hasContact && bsync.bind.isPhoneNumberFavorite) {
            long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            if (bsync.bind.isPersonalContact) {
                PersonalFavorites.deletePersonalFavorite(context, mailboxId, bsync.bind.phoneId);
            } else {
                CompanyFavorites.setAsNotFavorite(context, mailboxId, bsync.bind.phoneId);
            }
        }
    }

    /**
     * Reads the given columns of a message from DB.
     * @return the column values as strings, or null if the message is not found
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static String[] readMessageFieldsFromDb(Context context, final long msgId, final String[] projection) {
        // Only the first matching row is read. The values come back as strings in projection
        // order, and a null projection returns every column in the provider's order.
        if (BUILD.TRACES_TO_LOGCAT_ENABLED)
            QaLog.d("[RC]MessageUtils", "readMessageFieldsFromDb(msgId = " + msgId + ")...");

        if (projection == null)
            MktLog.w("[RC]MessageUtils", "readMessageFieldsFromDb(): projection is NULL; query all columns");

        final Uri mUri = UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        Cursor cursor = context.getContentResolver().query(mUri, projection, "MsgID=" + msgId, null, null);
        final String[] values;

        try {
            // A null cursor and a cursor with no rows are treated the same way: both give null.
            if (cursor != null && cursor.moveToFirst()) {
                final int column_count = cursor.getColumnCount();
                values = new String[column_count];
                for (int i = 0; i < column_count; i++)
                    values[i] = cursor.getString(i);
            } else {
                values = null;
                MktLog.e("[RC]MessageUtils", "readMessageFieldsFromDb(): empty cursor; return null");
            }
        } finally {
            // The cursor is closed even if reading a column throws.
            if (cursor != null)
                cursor.close();
        }

        return values;
    }

    /*
     * Read one message field as string.
     * If record not found, null is returned.
     */
    public static String readStringMessageFieldFromDb(final Context context, final long msgId, final String columnName) {
        final String[] values = readMessageFieldsFromDb(context, msgId, new String[] {columnName});

        // Returns null for a missing row. It also returns null when the column itself holds null.
        if (values != null && values.length != 0) // if message is not empty
            return values[0];
        else
            return null;
    }

    /*
     * Read one int message field from database.
     * If a value is not a number nor does it exist, -1 is returned.
     */
    public static int readIntMessageFieldFromDb(final Context context, final long msgId, final String columnName) {
        final String str_value = readStringMessageFieldFromDb(context, msgId, columnName);
        int int_value = -1;

        // A null, empty or non-numeric value leaves the -1 default. A stored value of -1 therefore
        // looks the same as a missing value.
        if (!TextUtils.isEmpty(str_value)) {
            try {
                int_value = Integer.parseInt(str_value);
            } catch (NumberFormatException e) {
            }
        }

        return int_value;
    }

    /**
     * Read one long message field from database.
     * If a value is not a number nor does it exist, -1 is returned.
     */
    public static long readLongMessageFieldFromDb(final Context context, final long msgId, final String columnName) {
        final String str_value = readStringMessageFieldFromDb(context, msgId, columnName);
        long long_value = -1;

        if (!TextUtils.isEmpty(str_value)) {
            try {
                long_value = Long.parseLong(str_value);
            } catch (NumberFormatException e) {
            }
        }

        return long_value;
    }

    /**
     * Matches rows by MsgID, not by the local _id, and returns the count reported by
     * RCMProviderHelper.
     */
    public static int updateMessageField(final Context context, final long msgId, final String columnName, final String newValue) {
        return RCMProviderHelper.updateSingleValue(context, "messages", columnName, newValue, "MsgID=" + msgId);
    }

    public static int updateMessageField(final Context context, final long msgId, final String columnName, final int newIntValue) {
        return updateMessageField(context, msgId, columnName, String.valueOf(newIntValue));
    }

    /**
     * Only voice messages get their duration re-measured, and only while the sync state allows it.
     * A measurement that fails (-1) is never written.
     */
    public static void updateDuration(Context context, long msgId) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED)
            QaLog.d("[RC]MessageUtils", "updateDuration(msgId = " + msgId + ")...");

        String[] attrs = MessageUtils.readMessageFieldsFromDb(context, msgId, UPDATE_DURATION_QUERY_PROJECTION);
        if (attrs != null && attrs.length != 0) {
            int msg_type = 0;
            int duration_sync_state = 0;
            String file_ext = attrs[3];
            String mFilePath = attrs[1];
            // When FileExt is null, the extension is taken from the last dot-separated part of
            // file_path. For example, "dir/123.mp3" splits into 2 parts and gives "mp3". A path
            // with no dot gives 1 part, so the whole path is used.
            if (mFilePath != null) {
                int count = mFilePath.split("\\.").length;
                if (count > 0 && file_ext == null) {
                    file_ext = mFilePath.split("\\.")[count - 1];
                }
            }
            // A type or sync state that is missing or not a number stays 0. A type of 0 cannot
            // match VOICE unless VOICE's value is 0, so the message is skipped.
            try {
                if (attrs[0] != null) {
                    msg_type = Integer.parseInt(attrs[0]);
                }
            } catch (NumberFormatException t) {
                MktLog.e("[RC]MessageUtils", "Exception parsing message attributes [1]", t);
            }

            try {
                if (attrs[2] != null) {
                    duration_sync_state = Integer.parseInt(attrs[2]);
                }
            } catch (NumberFormatException t) {
                MktLog.e("[RC]MessageUtils", "Exception parsing message attributes []", t);
            }

            if (MessagePOJO.MessageType.VOICE.getValue() == msg_type) {
                if (isNeedToUpdateDuration(duration_sync_state)) {
                    // The file is looked up by message id and extension under the SD path, and is
                    // decoded by MediaPlayer in getDurationFromFile.
                    final int realDuration = Integer.valueOf(getDurationFromFile(FileUtils.getPath(FileUtils.getSDPath(context), String.valueOf(msgId), file_ext)));

                    if (realDuration != -1) {
                        setDurationProvidedByPlayer(context, msgId, String.valueOf(realDuration), duration_sync_state);
                    }
                }
            }
        } else {
            MktLog.w("[RC]MessageUtils", "updateDuration(): no data from DB; return");
        }
    }

    /**
     * Writes Duration first and then sets duration_synchronized. The second write happens only if
     * the first updated at least one row, so a message id with no row changes nothing.
     */
    public static void setDurationProvidedByPlayer(Context context, long messageId, String realDuration, int duration_sync_state) {
        boolean isDurationSynchronizedFlag = true;
        try {
            long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            int numberOfUpdatedRows = 0;
            String where = ("MsgID=" + messageId);

            ContentValues values = new ContentValues();

            // A null duration writes nothing here, so the row count stays 0. The decremented state
            // therefore only changes the local variable.
            if (realDuration != null) {
                values.put("Duration", realDuration);
                numberOfUpdatedRows = context.getContentResolver().update(UriHelper.getUri("messages", mailboxId), values, where, null);
            } else {
                isDurationSynchronizedFlag = false;
                duration_sync_state--;
            }

            // The duration_synchronized value is written to the store once the duration row was updated.
            if (numberOfUpdatedRows > 0) {
                values = new ContentValues();
                if (isDurationSynchronizedFlag)
                    values.put("duration_synchronized", 1);
                else
                    values.put("duration_synchronized", duration_sync_state);
                context.getContentResolver().update(UriHelper.getUri("messages", mailboxId), values, where, null);
            }
        } catch (Exception e) {
            MktLog.w("[RC]MessageUtils", "writing to store error");
        }
    }

    // Duration is re-read from the file only while the sync state is in (-3, 0]
    static boolean isNeedToUpdateDuration(int duration_sync_state) {
        // A state of 0, -1 or -2 allows another attempt. A state of 1 means the duration is
        // synchronized, and -3 or lower stops further attempts.
        return duration_sync_state <= 0 && duration_sync_state > -3;
    }

    /**
     * The new value is written by MsgID through updateMessageField.
     */
    public static void toggleMessageReadStatusInDb(final Context context, final long msgId, final int status) {
        int newStatus = 1;

        // Status 1 becomes 0, any other status becomes 1
        if (status == 1) {
            newStatus = 0;
        }

        updateMessageField(context, msgId, "Status", newStatus);
    }

    /**
     * Uses the local _id row key, unlike toggleMessageReadStatusInDb, which uses MsgID.
     */
    static void toggleTextMessageReadStatusInDb(Context context, long messageDbId, int status) {
        int newStatus = 1;
        // Status 1 becomes 0, any other status becomes 1
        if (status == 1) {
            newStatus = 0;
        }

        RCMProviderHelper.updateSingleValue(context, "messages", "Status", String.valueOf(newStatus), "_id=" + messageDbId);
    }

    /**
     * messageDbIdList is inserted as-is inside "_id in (...)", so it must be a comma-separated
     * list of local ids such as "3,8,12".
     */
    static void toggleMultipleTextMessageReadStatusInDb(Context context, String messageDbIdList, int status) {
        int newStatus = 1;
        // Status 1 becomes 0, any other status becomes 1
        if (status == 1) {
            newStatus = 0;
        }

        ContentValues values = new ContentValues();
        values.put("Status", String.valueOf(newStatus));

        context.getContentResolver().update(UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), values, "_id in (" + messageDbIdList + ")", null);
    }

    /*
     * Set msg status for all messages in List with one query; returns the number of updated rows.
     */
    public static int setMessagesReadStatus(final Context context, final long mailboxId, final List<Long> msgIds, final int newStatus) {
        int rows_updated = 0;

        MktLog.d("[RC]MessageUtils", "setMessagesReadStatus(): newStatus=" + newStatus);

        if (msgIds != null && msgIds.size() > 0) {
            // update all messages with 1 query
            final int msg_count = msgIds.size();
            MktLog.d("[RC]MessageUtils", "setMessagesReadStatus(): msg_count:" + msg_count);
            // Joins all ids into one selection, so one provider call updates them all. For
            // example, [5, 7, 9] becomes "MsgID=5 OR MsgID=7 OR MsgID=9". A null or empty list
            // makes no call and returns 0.
            final StringBuilder sb = new StringBuilder("MsgID=" + String.valueOf(msgIds.get(0)));

            for (int i = 1; i < msg_count; i++)
                sb.append(" OR ").append("MsgID").append('=').append(msgIds.get(i));
            final String where = sb.toString();

            final ContentValues values = new ContentValues(1);
            values.put("Status", newStatus);
            rows_updated = context.getContentResolver().update(UriHelper.getUri("messages", mailboxId), values, where, null);
            MktLog.d("[RC]MessageUtils", "setMessagesReadStatus(): rows_updated: " + rows_updated);
        } else {
            MktLog.e("[RC]MessageUtils", "setMessagesReadStatus(): List msgIDs is empty; return 0");
        }

        return rows_updated;
    }

    /*
     * Delete all messages in List from the local store.
     */
    public static int setMessagesDeletedStatus(final Context context, final long mailboxId, final List<Long> msgIds) {
        // Builds the same OR-joined MsgID selection as setMessagesReadStatus, but removes the rows
        // from the provider instead of updating them. It returns the count reported by delete.
        int rows_updated = 0;

        MktLog.d("[RC]MessageUtils", "setMessagesDeletedStatus():");

        if (msgIds != null && msgIds.size() > 0) {
            // update all messages with 1 query
            final int msg_count = msgIds.size();
            MktLog.d("[RC]MessageUtils", "setMessagesDeletedStatus(): msg_count:" + msg_count);
            final StringBuilder sb = new StringBuilder("MsgID=" + String.valueOf(msgIds.get(0)));

            for (int i = 1; i < msg_count; i++)
                sb.append(" OR ").append("MsgID").append('=').append(msgIds.get(i));
            rows_updated = context.getContentResolver().delete(UriHelper.getUri("messages", mailboxId), sb.toString(), null);
            MktLog.d("[RC]MessageUtils", "setMessagesDeletedStatus(): rows_updated: " + rows_updated);
        } else {
            MktLog.e("[RC]MessageUtils", "setMessagesDeletedStatus(): List msgIDs is empty; return 0");
        }

        return rows_updated;
    }

    /*
     * Check if message with given msgId exist in database (by ability to read msgId column)
     */
    public static boolean checkMessageExists(Context context, final long msgId) {
        // Reads MsgID back for the given id. A missing row gives -1, so the method is false unless
        // a row with this exact MsgID is found.
        final long msg_id_in_db = readLongMessageFieldFromDb(context, msgId, "MsgID");
        return msg_id_in_db == msgId;
    }

    /**
     * Check if the body file of the message with given msgId exists; true if storage is not accessible
     */
    public static boolean isValidMessageBody(Context context, long msgId) {
        // Reports the body as present when storage cannot be reached, so that alone never marks a
        // message as missing its file.
        if (!FileUtils.isStorageAccessible())
            return true;

        // The file path comes from the SD path, the message id and the stored extension, and only
        // whether that file exists is checked.
        final String file_ext = readStringMessageFieldFromDb(context, msgId, "FileExt");
        final String dir_path = FileUtils.getSDPath(context);
        final String file_path = FileUtils.getFilePathForMsg(dir_path, String.valueOf(msgId), file_ext);
        final File file = new File(file_path);

        return file.exists();
    }

    /**
     * Updates the sync status through the "load_messages_body" URI, matched by MsgID with a bound
     * argument.
     */
    public static void setMessageSyncStatus(Context context, long messageId, int syncStatus, boolean bRefresh) {
        final ContentResolver cr = context.getContentResolver();
        final long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        final ContentValues values = new ContentValues();
        values.put("sync_status", syncStatus);
        final Uri uri = UriHelper.getUri("load_messages_body", mailboxId);
        cr.update(uri, values, "MsgID = ? ", new String[]{String.valueOf(messageId)});
    }

    public static void setTranscriptionSyncStatus(Context context, long messageId, int syncStatus) {
        final ContentResolver cr = context.getContentResolver();
        // The mailbox comes from the settings without passing a context, unlike most methods here.
        final long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();

        final ContentValues values = new ContentValues();
        values.put("REST_transcription_sync_status", syncStatus);

        final Uri uri = UriHelper.getUri("load_messages_body", mailboxId);
        cr.update(uri, values, "MsgID = ?", new String[] {String.valueOf(messageId)});
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    static void deleteTextMessage(Context context, long conversationId) {
        // The ids must be collected before deleteTxtLocal runs. The query skips rows with
        // REST_availability 10, and deleteTxtLocal sets exactly that value, so querying afterwards
        // would find nothing to delete on the server.
        Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId());

        LinkedList<Long> allMsgIDs = new LinkedList<>();

        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {"MsgID"}, "REST_conversationId = ? AND REST_availability <> 10", new String[] {"" + conversationId}, null);

            // moveToNext on a fresh cursor lands on the first row, so the do-while reads every
            // row, including the first.
            if (c != null && c.moveToNext()) {
                do {
                    long msgID = c.getLong(0);
                    allMsgIDs.add(msgID);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        deleteTxtLocal(context, conversationId);
        deleteTxtServer(context, allMsgIDs);
    }

    /**
     * Fewer than 30 ids go in one request. Otherwise ids are taken from the head of the list in
     * groups of 30 until it is empty, so 65 ids become requests of 30, 30 and 5. The list passed
     * in is emptied in that case.
     */
    private static void deleteTxtServer(Context context, LinkedList<Long> allMsgIDs) {
        if (!allMsgIDs.isEmpty()) {
            if (allMsgIDs.size() < 30) {
                MsgApiRest.getInstance().deleteMessage(context, allMsgIDs);
            } else {
                // delete in batches of at most 30 messages
                while (!allMsgIDs.isEmpty()) {
                    ArrayList<Long> removeMsgIDs = new ArrayList<>(30);

                    for (int i = 0; i < 30 && !allMsgIDs.isEmpty(); i++) {
                        removeMsgIDs.add(allMsgIDs.remove());
                    }

                    if (!removeMsgIDs.isEmpty())
                        MsgApiRest.getInstance().deleteMessage(context, removeMsgIDs);
                }
            }
        }
    }

    /**
     * Marks every still-visible message in the conversation with REST_availability 10, which hides
     * it locally. Rows already marked are left unchanged because of the selection.
     */
    private static void deleteTxtLocal(Context context, long conversationId) {
        ContentValues value = new ContentValues();
        value.put("REST_availability", Integer.valueOf(10));
        Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        context.getContentResolver().update(uri, value, "REST_conversationId = ? AND REST_availability <> 10", new String[] {"" + conversationId});
    }

    /**
     * Targets a single row by the messages URI with the message id appended, so no selection is
     * passed. Any failure is only logged.
     */
    public static void updateValidBind(Context context, long messageId, boolean validNumber, String normalizedNumber) {
        final long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        try {
            final Uri uri = UriHelper.getUri("messages", mailboxId, messageId);
            final ContentValues cv = new ContentValues();
            cv.put("FromPhone_isValidNumber", validNumber);
            cv.put("FromPhone_normalizedNumber", normalizedNumber);
            context.getContentResolver().update(uri, cv, null, null);
        } catch (Throwable t) {
            MktLog.e("[RC]MessageUtils", "updateValidBind(), error : " + t);
        }
    }

    /**
     * Returns whole seconds, cut down from MediaPlayer's milliseconds, so 4999 ms gives 4. It
     * returns -1 on any failure, such as a missing file or an unreadable format.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static int getDurationFromFile(String strPath) {
        int messageDuration = -1;
        MediaPlayer mediaPlayer = null;
        FileInputStream fis = null;
        try {
            mediaPlayer = new MediaPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                final File file = new File(strPath);
                fis = new FileInputStream(file);
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.prepare();
                messageDuration = mediaPlayer.getDuration() / 1000;
            }
        } catch (Throwable e) {
            messageDuration = -1;
            MktLog.e("[RC]MessageUtils", "getDurationFromFile(), exception when getting audio duration file : " + strPath, e);
        } finally {
            // The player is stopped and released, and the stream is closed, in separate try
            // blocks. That way a failure in one still lets the other be cleaned up.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch (Throwable ex) {
                    MktLog.e("[RC]MessageUtils", "getDurationFromFile().finally, exception when releasing resources");
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        return messageDuration;
    }

    /**
     * Picks the number column from the row's type and direction. For type 20, a positive value in
     * column 30 forces column 27; otherwise direction 0 picks 26 and any other direction picks 27.
     * Every other type picks 8 for direction 0 and 10 otherwise.
     */
    public static String getDisplayPhoneNumber(Cursor c) {
        // determine which number to show
        final int restDirection = c.getInt(25);
        final int msgType = c.getInt(3);
        final boolean pagerToDep = c.getInt(30) > 0;

        final String phoneNumber;
        if (msgType == 20) {
            if (pagerToDep)
                phoneNumber = c.getString(27);
            else if (restDirection == 0) {
                phoneNumber = c.getString(26);
            } else {
                phoneNumber = c.getString(27);
            }
        } else {
            if (restDirection == 0) {
                phoneNumber = c.getString(8);
            } else {
                phoneNumber = c.getString(10);
            }
        }
        return phoneNumber;
    }

    /**
     * Finds messages whose transcription status is NotSet and asks the server for them by id in
     * batches. The StringBuilder exists only to measure batch size; the request is built from the
     * id list.
     */
    public static void syncVmtStatus(Context context, long mailboxId) {
        Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId());
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] {"MsgID"},
                    "REST_transcription_status = ?",
                    new String[] {RCMDataStore.TranscriptionStatusEnum.NotSet.name()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                LinkedList<String> msgIds = new LinkedList<>();
                StringBuilder sb = new StringBuilder();
                do {
                    final String msgId = cursor.getString(0);
                    msgIds.add(msgId);
                    sb.append(msgId);
                    // An id joins the current batch while the joined text stays at or under 1000
                    // characters and more rows remain. Otherwise the batch, including this id, is
                    // sent. For example, with 10-character ids the text reaches 1011 characters on
                    // the 92nd id, so that batch holds 92 ids.
                    if (sb.length() <= 1000 && !cursor.isLast()) {
                        sb.append(",");
                    } else {
                        RestRequestGetMessagesById requestGetMessagesById = new RestRequestGetMessagesById(msgIds);
                        RestSession.get(mailboxId).sendRequest(requestGetMessagesById);

                        // After the last row is sent the method returns. The finally block still
                        // closes the cursor.
                        if (cursor.isLast()) {
                            return;
                        } else {
                            msgIds = new LinkedList<>();
                            sb = new StringBuilder();
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns null on devices without telephony. On Android 4.4 and later the intent is tied to
     * the default SMS app when one is reported; otherwise the system chooses the handler.
     */
    @TargetApi(19)
    public static Intent createSmsIntent(Context context, String number, String text) {
        Intent sendIntent = null;
        boolean hasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (hasTelephony) {
            Uri smsUri = Uri.fromParts("smsto", number, null);
            sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
            sendIntent.putExtra("sms_body", text);
            if (DeviceUtils.isContainOrAboveAndroidOS4_4()) {
                final String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                if (!TextUtils.isEmpty(defaultSmsPackage)) {
                    sendIntent.setPackage(defaultSmsPackage);
                }
            }
        }
        return sendIntent;
    }
    /**
     * userActionDeleteMsg invokes this on the confirm click, just before the delete starts, and
     * only when the second connectivity check passes.
     */
    public interface DeleteStartCallback {
        void onDeleteStart();
    }

}
