/*
 * Sends one queued fax from the outbox table and records the outcome there. run claims the row by
 * moving SEND_STATUS from 2 to 3, checks the network, and reads the cover page, recipients and
 * attachments. It then hands a RestRequestSendFax to the mailbox's RestSession and blocks on a
 * latch until SendFaxBroadcastReceiver sees the done broadcast for this outbox id. The outcome is
 * written as status 7 on success, or as status 4 with an error code through
 * updateSendStatusFailed. The inherited latch, lock, mSuccess and mErrorCode fields carry the
 * result from the receiver's thread to the runner's thread.
 */
package com.ixlevan.android.faxout;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.messaging.RestRequestSendFax;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.RCMAbsRunnable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class FaxOutRunnable extends RCMAbsRunnable {
    /**
     * Outbox row key, used in every outbox query and to match the outbox id extra of incoming
     * broadcasts.
     */
    private String mOutboxID;
    /**
     * Created in the constructor, registered at the start of run, and unregistered and cleared in
     * run's finally block.
     */
    private FaxOutRunnable.SendFaxBroadcastReceiver sendFaxCompletion;
    /**
     * Reported as the "Entries" value of the analytics event; the one-argument constructor leaves
     * it empty.
     */
    private String mFrom;

    public FaxOutRunnable(String mObxID, String from) {
        this.mFrom = "";
        this.mOutboxID = mObxID;
        this.sendFaxCompletion = new FaxOutRunnable.SendFaxBroadcastReceiver();
        this.mFrom = from;
    }

    public FaxOutRunnable(String mObxID) {
        this(mObxID, "");
    }

    public void run() {
        if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d("[RC]FaxOutRunnable", "FaxOutRunnable, " + Thread.currentThread().getName() + ", self outbox id:" + this.mOutboxID);
        }

        Cursor c_num = null;
        Cursor c_file = null;
        Cursor c_outbox = null;

        try {
            // A fresh latch with count 1 per run, so await below blocks until the receiver counts
            // it down once for this outbox id.
            this.latch = new CountDownLatch(1);
            long currentMailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
            // Registered before the request is sent, so a result broadcast that arrives right
            // after sending is not missed.
            this.registerSendFaxReceiver(new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_DONE"));
            ContentValues row_value = new ContentValues();
            // Together with the conditional update below, this claims the row: only a row at
            // status 2 with this id and AVAILABILITY not 0 moves to status 3.
            row_value.put("SEND_STATUS", Integer.valueOf(3));
            row_value.put("IS_SEND_NOTIFICATION", Integer.valueOf(0));
            ContentResolver resolver = IxleVanApp.getContextRC().getContentResolver();
            String condition = "SEND_STATUS = ? AND OUTBOX_ID = ? AND AVAILABILITY <> ?";
            int number_of_rows_updated = resolver.update(UriHelper.getUri("outbox", currentMailboxId), row_value, condition, new String[]{String.valueOf(2), this.mOutboxID, String.valueOf(0)});
            // Nothing matched, e.g. another runner already claimed the row or it was withdrawn, so
            // return without marking a failure; finally still unregisters the receiver.
            if(number_of_rows_updated < 1) {
                return;
            } else {
                if(NetworkUtils.isAirplaneMode(IxleVanApp.getContextRC())) {
                    MktLog.e("[RC]FaxOutRunnable", "FaxOutRunnable, " + Thread.currentThread().getName() + ", the network is airplane mode");
                    // The row is now at status 3, which is the status updateSendStatusFailed
                    // matches when it sets status 4.
                    this.updateSendStatusFailed(currentMailboxId, RestApiErrorCodes.AIRPLANE_MODE);
                    return;
                }

                if(!NetworkUtils.isRCAvaliable(IxleVanApp.getContextRC())) {
                    MktLog.e("[RC]FaxOutRunnable", "FaxOutRunnable, " + Thread.currentThread().getName() + ", the network isn\'t avaliable");
                    this.updateSendStatusFailed(currentMailboxId, RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
                    return;
                }

                // read the cover page id and note of the outbox entry now being sent
                c_outbox = resolver.query(UriHelper.getUri("outbox", currentMailboxId), new String[]{"COVER_PAGE_ID", "SUBJECT"}, "SEND_STATUS = ? AND OUTBOX_ID = ? AND AVAILABILITY <> ?", new String[]{String.valueOf(3), this.mOutboxID, String.valueOf(0)}, null);
                // These defaults stay in effect if no status-3 row is found.
                String page_note = "";
                int cover_page_id = 0;
                if(c_outbox != null && c_outbox.moveToFirst()) {
                    cover_page_id = c_outbox.getInt(0);
                    page_note = c_outbox.getString(1);
                }

                if(c_outbox != null) {
                    c_outbox.close();
                    c_outbox = null;
                }

                c_num = resolver.query(UriHelper.getUri("outbox_to_phone"), new String[]{"NUMBER"}, "FK_OUTBOX_ID = ? ", new String[]{this.mOutboxID}, null);
                // On a fresh cursor moveToNext lands on the first row, so the do-while below
                // starts there; no recipient rows fails with -101.
                if(c_num == null || !c_num.moveToNext()) {
                    this.updateSendStatusFailed(currentMailboxId, -101);
                    return;
                }

                ArrayList<PhoneNumber> to_number_list = new ArrayList<PhoneNumber>();

                do {
                    // Each stored number is parsed and added in cursor order, with no
                    // de-duplication.
                    PhoneNumber phoneNumber = PhoneUtils.getParser().parse(c_num.getString(0));
                    to_number_list.add(phoneNumber);
                } while(c_num.moveToNext());

                if(c_num != null) {
                    c_num.close();
                    c_num = null;
                }

                boolean noAttachments = false;
                Uri uri = UriHelper.getMessageUri("query_attachment_by_outbox_id", this.mOutboxID);
                c_file = resolver.query(uri, new String[]{"FILE_PATH", "FILE_KIND", "FULL_NAME", "FILE_SIZE"}, null, null, null);
                // A null cursor and a cursor with zero rows both count as no attachments.
                if(c_file == null || c_file.getCount() <= 0) {
                    noAttachments = true;
                }

                boolean canSendFaxWithoutAttachments = Utils.canSendFaxWithoutAttachments(IxleVanApp.getContextRC());
                // Without attachments, sending goes on only when the setting allows it and a cover
                // page is chosen; otherwise both checks end in -311.
                if(canSendFaxWithoutAttachments && CoverPageConfig.isPageNone(cover_page_id) && noAttachments) {
                    this.updateSendStatusFailed(currentMailboxId, -311);
                    return;
                }

                if(!canSendFaxWithoutAttachments && noAttachments) {
                    this.updateSendStatusFailed(currentMailboxId, -311);
                    return;
                }

                ArrayList<AttachmentPOJO> file_list = new ArrayList<AttachmentPOJO>();
                // addFlurry runs only when at least one attachment row exists, so its division by
                // the file count never sees zero.
                if(c_file.moveToFirst()) {
                    BigDecimal total_file_size = new BigDecimal(0);

                    AttachmentPOJO att;
                    do {
                        att = new AttachmentPOJO();
                        att.filePath = c_file.getString(0);
                        att.fileKind = c_file.getInt(1);
                        att.fullName = c_file.getString(2);
                        file_list.add(att);
                        // FILE_SIZE is summed in a BigDecimal so the running total cannot overflow
                        // a long; the size is not stored on the attachment object.
                        total_file_size = total_file_size.add(new BigDecimal(c_file.getLong(3)));
                    } while(c_file.moveToNext());

                    c_file.close();
                    c_file = null;
                    this.addFlurry(to_number_list, file_list.size(), total_file_size, cover_page_id);
                }

                if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.d("[RC]FaxOutRunnable", "FaxOutRunnable, " + Thread.currentThread().getName() + " , Start sending fax... (" + this.mOutboxID + ")");
                }

                // A false result is recorded as INVALID_SESSION_STATE without waiting for any
                // broadcast.
                boolean success = RestSession.get(currentMailboxId).sendRequest(new RestRequestSendFax(this.mOutboxID, to_number_list.toArray(new PhoneNumber[0]), file_list.toArray(new AttachmentPOJO[0]), cover_page_id, page_note, "High"));

                try {
                    System.gc();
                } catch (Exception ignored) {
                    ;
                }

                if(success) {
                    // wait for the send result broadcast
                    this.latch.await();
                    if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
                        MktLog.d("[RC]FaxOutRunnable", "FaxOutRunnable, " + Thread.currentThread().getName() + ", Get response from server... (" + this.mOutboxID + ")");
                    }

                    // The receiver sets mSuccess and mErrorCode under the lock before counting the
                    // latch down, so they are filled in by now.
                    if(!this.mSuccess.get()) {
                        if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
                            MktLog.d("[RC]FaxOutRunnable", "FaxOutRunnable, " + Thread.currentThread().getName() + ", The response\'s success == false; (" + this.mOutboxID + ")");
                        }

                        // If the broadcast carried error code 0, updateSendStatusFailed changes
                        // nothing and the row stays at status 3.
                        this.updateSendStatusFailed(currentMailboxId, this.mErrorCode.get());
                        return;
                    }

                    ContentValues outbox_values = new ContentValues();
                    // On success the row goes to status 7 with AVAILABILITY 0; this update matches
                    // on the id alone, with no status condition.
                    outbox_values.put("SEND_STATUS", Integer.valueOf(7));
                    outbox_values.put("AVAILABILITY", Integer.valueOf(0));
                    int row_num = resolver.update(UriHelper.getUri("outbox", currentMailboxId), outbox_values, "OUTBOX_ID = ?", new String[]{this.mOutboxID});
                    if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
                        MktLog.d("[RC]FaxOutRunnable", "outbox id: " + this.mOutboxID + "; send faxes successfully, update row(s) in a content URI: " + row_num);
                    }

                    // Observers of the mailbox's outbox URI are told to reload.
                    resolver.notifyChange(UriHelper.getUri("outbox", currentMailboxId), null);
                } else {
                    this.updateSendStatusFailed(currentMailboxId, RestApiErrorCodes.INVALID_SESSION_STATE);
                }
            }
        } catch (Exception ex) {
            // Any exception ends as an INVALID_SESSION_STATE failure; the mailbox id is read again
            // because the local variable is out of scope here.
            MktLog.e("[RC]FaxOutRunnable", ex.getMessage());
            this.updateSendStatusFailed(CurrentUserSettings.getSettings().getCurrentMailboxId(), RestApiErrorCodes.INVALID_SESSION_STATE);
        } finally {
            try {
                if(c_num != null && !c_num.isClosed()) {
                    c_num.close();
                }

                if(c_file != null && !c_file.isClosed()) {
                    c_file.close();
                }

                if(c_outbox != null && !c_outbox.isClosed()) {
                    c_outbox.close();
                }
            } catch (Exception ex) {
                MktLog.e("[RC]FaxOutRunnable", ex.getMessage());
            }

            // Runs on every exit path, including the early returns before any request is sent.
            if(this.sendFaxCompletion != null) {
                IxleVanApp.getContextRC().unregisterReceiver(this.sendFaxCompletion);
                this.sendFaxCompletion = null;
            }

        }

    }

    /**
     * On API 33 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the app
     * itself; older releases register without the flag.
     */
    private void registerSendFaxReceiver(IntentFilter filter) {
        Context context = IxleVanApp.getContextRC();
        if(Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this.sendFaxCompletion, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.sendFaxCompletion, filter);
        }
    }

    /**
     * Builds the "Send Fax" analytics event. Example: a total of 3145728 bytes over 2 files gives
     * "3072.00kb" total, "1536.00kb" average and the bucket "1 ~ 5Mb".
     */
    private void addFlurry(ArrayList<PhoneNumber> to_number_list, int file_list_size, BigDecimal total_file_size, int cover_page_id) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The byte total is truncated to a long, then divided as a float to give kilobytes.
        float total_size = total_file_size.longValue() / 1024.0F;
        DecimalFormat df = new DecimalFormat("0.00");
        String format_total_str = df.format(total_size);
        String format_average_str = df.format(total_size / file_list_size);
        format_total_str = format_total_str + "kb";
        format_average_str = format_average_str + "kb";
        map.put("Entries", this.mFrom);
        map.put("Recipients Count", String.valueOf(to_number_list.size()));
        map.put("Document Count", String.valueOf(file_list_size));
        map.put("Document Size", format_total_str);
        map.put("Document Size Bucket", this.getDocumentSizeBucket(total_size));
        map.put("Average Document Size", format_average_str);
        map.put("Cover Page", CoverPageConfig.getCoverPageConfig(IxleVanApp.getContextRC()).getNameById(IxleVanApp.getContextRC(), cover_page_id));
        FlurryTypes.onEventUseMap("Send Fax", map);
    }

    /**
     * Buckets the total by kilobytes in steps of 1024. Each upper bound is inclusive: 1024.0 gives
     * "0 ~ 1Mb" and 1024.5 gives "1 ~ 5Mb". Anything above 20480 gives "> 20Mb".
     */
    private String getDocumentSizeBucket(float total_size) {
        return total_size <= 1024.0F?"0 ~ 1Mb":(total_size > 1024.0F && total_size <= 5120.0F?"1 ~ 5Mb":(total_size > 5120.0F && total_size <= 10240.0F?"5 ~ 10Mb":(total_size > 10240.0F && total_size <= 15360.0F?"10 ~ 15Mb":(total_size > 15360.0F && total_size <= 20480.0F?"15 ~ 20Mb":"> 20Mb"))));
    }

    /**
     * Error code 0 is treated as no failure, so nothing is written and no notification is posted.
     */
    private void updateSendStatusFailed(long currentMailboxId, int error_code) {
        MktLog.d("[RC]FaxOutRunnable", "updateSendStatusFailed(), Error Code : " + error_code);
        if(error_code != 0) {
            ContentValues row_value = new ContentValues();
            row_value.put("SEND_STATUS", Integer.valueOf(4));
            row_value.put("ERROR_CODE", Integer.valueOf(error_code));
            // Only a row still at status 3 for this id moves to status 4, so a row already marked
            // sent or failed is left alone.
            int row_num = IxleVanApp.getContextRC().getContentResolver().update(UriHelper.getUri("outbox", currentMailboxId), row_value, "SEND_STATUS = ? AND OUTBOX_ID = ? ", new String[]{String.valueOf(3), this.mOutboxID});
            MktLog.d("[RC]FaxOutRunnable", "updateSendStatusFailed(), Update row(s) in a content URI: " + row_num);
            IxleVanApp.getContextRC().getContentResolver().notifyChange(UriHelper.getUri("outbox", currentMailboxId), null);
            // Posted after the row update and the change notification.
            FaxOutUtils.sendFaxFailedNotifacation();
        }

    }

    /**
     * Inner class, so it reads and writes the enclosing runner's outbox id, lock, result fields
     * and latch directly.
     */
    private class SendFaxBroadcastReceiver extends BroadcastReceiver {
        private SendFaxBroadcastReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter registered in run allows only
            // this action.
            if(!TextUtils.isEmpty(intent.getAction()) && "com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_DONE".equals(intent.getAction())) {
                if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.d("[RC]FaxOutRunnable", "FaxOutRunnable, " + Thread.currentThread().getName() + ", Receives broadcast... (" + FaxOutRunnable.this.mOutboxID + ")");
                }

                // Held while the result fields are written and the latch is released.
                FaxOutRunnable.this.lock.lock();

                try {
                    String outbox_id = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAXOUT_OUTBOX_ID");
                    // Broadcasts for other outbox ids are ignored, so runners sending different
                    // faxes do not wake each other.
                    if(!TextUtils.isEmpty(outbox_id) && FaxOutRunnable.this.mOutboxID.equals(outbox_id)) {
                        FaxOutRunnable.this.mSuccess.getAndSet(intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false));
                        // Defaults to failure and -99 when the broadcast lacks these extras.
                        FaxOutRunnable.this.mErrorCode.getAndSet(intent.getIntExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", -99));
                        // Counts down only while the count is still 1, so a repeated broadcast for
                        // the same id just overwrites the result fields.
                        if(FaxOutRunnable.this.latch != null && FaxOutRunnable.this.latch.getCount() == 1L) {
                            FaxOutRunnable.this.latch.countDown();
                        }
                    }
                } finally {
                    FaxOutRunnable.this.lock.unlock();
                }

                if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.d("[RC]FaxOutRunnable", "FaxOutRunnable, " + Thread.currentThread().getName() + ", The broadcast is complete... (" + FaxOutRunnable.this.mOutboxID + ")");
                }
            }

        }
    }
}
