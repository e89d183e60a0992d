/*
 * Data access helpers for outgoing faxes, working through the Android content provider on
 * attachment (document) rows, outbox rows, recipient rows and the rows linking attachments to
 * outboxes. Each method that returns a Cursor hands back an open cursor already on its first row,
 * or null when nothing matched or the query threw, and the caller must close it. Writing methods
 * log and swallow exceptions and report through row counts, booleans or the negative ERROR_CODE
 * values. saveFaxAsDraftOrSend writes attachment rows first and then one bulk insert of an outbox
 * row with its recipients and attachment links. The delete methods for documents refuse any
 * document linked to an outbox row with SEND_STATUS 2 or 3, the same pair getUnfinishedFaxOutNum
 * counts.
 */
package com.ixlevan.android.faxout;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.i18n.I18nResources;
import com.lorsatec.android.i18n.Language;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMDataStore;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods and no fields; methods scoped to a mailbox read the current one from
 * CurrentUserSettings at call time, except updatSendingFaxToFailed, which takes the mailbox id as
 * a parameter.
 */
public class FaxOutDAO {
    /**
     * Every code is negative, so it cannot be confused with the zero or positive row counts that
     * the same methods return on success.
     */
    public enum ERROR_CODE {
        //delete
        DELETE_FAILED_IN_DB(-1, "delete failed in database"),
        DELETE_FAILED_IN_ATT(-2, "delete failed in attachment"),
        DELETE_FAILED_IN_QUEUE(-3, "delete failed in queue"),

        //rename
        RENAME_FAILED_EMPTY(-11, "rename failed, the new name you input is empty"),
        RENAME_FAILED_EXIST(-12, "rename failed, the new name you input is exist"),
        RENAME_FAILED_INVALID(-13, "rename failed, the new name is invalid"),
        RENAME_FAILED_UNKNOWN(-14, "rename failed"),

        //update
        UPDATE_FAILED(-21, "update failed"),

        //other
        GET_SENDSTATUS_FAILED(-1, "get sendstatus failed");


        /**
         * The value callers compare against, read through getCode.
         */
        private int code;
        private String desc;

        private ERROR_CODE(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }
        public int getCode() {
            return code;
        }
    }
    /**
     * get document from att db
     */
    public static Cursor getDocumentCursor(Context context) {

        // Builds the attachment URI for the current mailbox, so documents of other mailboxes are
        // never returned.
        Uri uri = UriHelper.getUri("attachment", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        String selection = "SOURCES = ? AND ATT_MAIN_PATH = ?";
        Cursor documentCursor = null;

        try {
            // Matches only rows with SOURCES 0 and ATT_MAIN_PATH 1, newest CREATED first; rows
            // written by saveAttachments carry ATT_MAIN_PATH 2 and a nonzero source, so they never
            // appear here.
            documentCursor = context.getContentResolver().query(uri, FaxOutDocumentProjection.SUMMARY_PROJECTION, selection, new String[]{String.valueOf(0), String.valueOf(1)}, "CREATED DESC");
            // moveToFirst both checks for at least one row and leaves the cursor on row 0, which
            // is where callers expect to start reading.
            if (documentCursor != null && documentCursor.moveToFirst()) {
                return documentCursor;

            } else {
                // An empty cursor is closed here so it does not leak, and null is returned
                // instead; callers therefore treat "no documents" and a failed query the same way.
                if (documentCursor != null && !documentCursor.isClosed()) {
                    documentCursor.close();
                }
                documentCursor = null;
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", "getDocumentCursor error: " + t.toString());
            documentCursor = null;
        }

        return documentCursor;
    }

    /**
     * check the document is already exist in att db
     */
    public static boolean isDocumentExistInDB(Context context, String name) {
        Cursor documentCursor = null;
        try {
            Uri uri = UriHelper.getUri("attachment", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
            // The COUNT query returns a single row; the name must equal FULL_NAME exactly,
            // extension included, and only ATT_MAIN_PATH 1 rows are counted.
            documentCursor = context.getContentResolver().query(uri, new String[]{"COUNT(_id)"}, "FULL_NAME = ? AND ATT_MAIN_PATH = ? ",
                    new String[]{name, String.valueOf(1)}, null);
            if (documentCursor != null && documentCursor.moveToFirst()) {
                if (documentCursor.getInt(0) > 0) {
                    // Returning from inside the try still runs the finally block, so the cursor is
                    // closed on every path.
                    return true;
                }
                return false;
            }

        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", "getDocumentCursorByFileExtensionNum error: " + t.toString());
        } finally {
            try {
                if (documentCursor != null && !documentCursor.isClosed()) {
                    documentCursor.close();
                }
            } catch (Exception e) {
            }
        }
        // Reached when the query threw or returned no row, so an error reads to callers as "does
        // not exist".
        return false;
    }

    /**
     * get document item from attachment by att id
     */
    public static DocumentItem getDocumentByAttId(Context context, String attId) {
        DocumentItem item = null;
        // A null id returns null without a query; an id with no matching row or a failed query
        // also yields null.
        if (attId == null) {
            EngLog.e("[RC]FaxOutDAO", "getDocumentCursorByAttId : attId is null");
            return item;
        }

        Cursor cursor = null;
        Uri uri = UriHelper.getUri("attachment", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        try {
            cursor = context.getContentResolver().query(uri, FaxOutDocumentProjection.SUMMARY_PROJECTION, "ATT_ID = ? ", new String[]{attId}, null);

            if (cursor != null && cursor.moveToFirst()) {
                item = new DocumentItem();
                // The column positions assume the order of
                // FaxOutDocumentProjection.SUMMARY_PROJECTION (1 att id, 3 type, 4 size, 5 path,
                // 10 created, 11 full name, 12 source); reordering that projection silently breaks
                // these reads.
                item.attId = cursor.getString(1);
                item.encryptedDocumentPath = cursor.getString(5);
                item.documentFullName = cursor.getString(11);
                item.documentSize = cursor.getLong(4);
                item.documentType = cursor.getInt(3);
                item.createTime = cursor.getLong(10);
                item.source = cursor.getInt(12);
                // The cursor is closed and nulled before returning, so the finally block finds it
                // null and does not close it twice.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
                return item;
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", "getDocumentByAttId error: " + t.toString());
            item = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return item;
    }

    /**
     * delete attachment record and file by att id
     */
    public static void deleteAttachmentByAttId(Context context, String attId, String attPath) {
        // Both the id and the path are required; with either empty, neither the row nor the file
        // is touched.
        if (TextUtils.isEmpty(attId) || TextUtils.isEmpty(attPath)) {
            return;
        }
        try {
            Uri uri = UriHelper.getMessageUri("delete_attachment_by_att_id", attId);
            // The row is removed through the provider's delete_attachment_by_att_id message URI
            // before the file; a failed file delete is ignored, and an exception from the provider
            // means the file is not deleted at all.
            context.getContentResolver().delete(uri, null, null);
            File file = new File(attPath);
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", "Delete attachment error: " + t.toString());
        }
    }

    /**
     * delete rc document in database
     */
    public static int deleteRCDocumentByAttId(Context context, String attId, String attPath) {
        // Starts at DELETE_FAILED_IN_DB (-1), which is returned unchanged for an empty id or when
        // the provider delete throws.
        int count = ERROR_CODE.DELETE_FAILED_IN_DB.getCode();
        if (TextUtils.isEmpty(attId)) {
            return count;
        }
        Uri uri_wait_fax = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        // Counts outbox rows with SEND_STATUS 2 or 3 whose OUTBOX_ID is linked to this attachment
        // through the attachment-outbox table.
        String where_for_wait_cursor = "(SEND_STATUS =? OR SEND_STATUS =? ) AND OUTBOX_ID IN (SELECT FK_OUTBOX_ID FROM "
                + RCMDataStore.RCMAttOutboxTable.getInstance().getName() + " WHERE FK_ATT_ID = ?)";

        Cursor cursor = null;
        // -100 is a sentinel: if the count query throws or yields no row, rows stays nonzero and
        // the delete is refused, so an unreadable count errs toward keeping the document.
        int rows = -100;
        try {

            cursor = context.getContentResolver()
                    .query(uri_wait_fax, new String[]{"COUNT(_id)"},
                            where_for_wait_cursor, new String[]{String.valueOf(2),
                                    String.valueOf(3), attId}, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    rows = cursor.getInt(0);
                }
            }
        } catch (Exception e) {

        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        // Example: an attachment linked to one outbox row with status 2 gives rows = 1, so the
        // method returns DELETE_FAILED_IN_QUEUE (-3) without touching the row or file.
        if (rows != 0) {
            // faxout document associated fax out in waiting
            return ERROR_CODE.DELETE_FAILED_IN_QUEUE.getCode();
        }

        try {
            Uri uri = UriHelper.getMessageUri("delete_attachment_by_att_id", attId);
            // count becomes the provider's number of deleted rows, which can be 0 if no row had
            // this id.
            count = context.getContentResolver().delete(uri, null, null);
            if (attPath != null) {
                File file = new File(attPath);
                if (file != null && file.exists()) {
                    // A file that exists but cannot be removed overrides the row count with
                    // DELETE_FAILED_IN_ATT (-2), even though the row is already gone; a null path
                    // or missing file leaves the row count as the result.
                    if (!file.delete()) {
                        count = ERROR_CODE.DELETE_FAILED_IN_ATT.getCode();
                    }
                }
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", "Delete rc document in database error: " + t.toString());
        }

        return count;
    }
    
    /**
     * Applies the same queue check as deleteRCDocumentByAttId to each document in turn, skips any
     * still linked to an outbox with status 2 or 3, and deletes the row and file of the rest.
     */
    public static int deleteRCDocumentsByList(Context context, ArrayList<DocumentItem> docList) {
        EngLog.d("[RC]FaxOutDAO", "deleteRCDocumentsByList");
        int count = 0;
        Uri uri_wait_fax = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        String selection = "(SEND_STATUS =? OR SEND_STATUS =? ) AND OUTBOX_ID IN (SELECT FK_OUTBOX_ID FROM "
                + RCMDataStore.RCMAttOutboxTable.getInstance().getName() + " WHERE FK_ATT_ID = ?)";
        Cursor cursor = null;
        // Starts at -100, so a first item whose count cannot be read counts as queued and is
        // skipped.
        int rows = -100;
        try {
            for(DocumentItem documentItem : docList) {
                try {
                    cursor = context.getContentResolver()
                            .query(uri_wait_fax, new String[]{"COUNT(_id)"},
                                    selection, new String[]{String.valueOf(2),
                                            String.valueOf(3), documentItem.attId}, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            rows = cursor.getInt(0);
                        }
                    }
                } catch (Exception e) {

                } finally {
                    try {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    } catch (Exception e) {
                    }
                }
                if (rows != 0) {
                    // faxout document associated fax out in waiting
                    continue;
                }
                Uri attUri = UriHelper.getMessageUri("delete_attachment_by_att_id", documentItem.attId);
                // count is overwritten for each deleted item with that item's deleted-row count
                // plus one, so any item reaching deletion makes it at least 1; a result of 0 means
                // no item got that far.
                count = context.getContentResolver().delete(attUri, null, null) + 1;
                // The file is taken from encryptedDocumentPath; a null path makes the File
                // constructor throw, which the outer catch turns into the end of the loop.
                File file = new File(documentItem.encryptedDocumentPath);
                if (file != null && file.exists()) {
                    // A file that cannot be deleted stops the loop, leaves later items untouched
                    // and returns DELETE_FAILED_IN_ATT (-2).
                    if (!file.delete()) {
                        count = ERROR_CODE.DELETE_FAILED_IN_ATT.getCode();
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " delete rc document in database error: " + t.toString());
        }
        return count;
    }

    /**
     * update rc document in database
     */
    public static int updateRCDocument(Context context, String attId, File newFile) {
        // Returns the number of updated rows, or UPDATE_FAILED (-21) when the id or file is
        // missing, the file does not exist, or the update throws.
        int count = ERROR_CODE.UPDATE_FAILED.getCode();
        if (attId != null && newFile != null && newFile.exists()) {
            String where = "ATT_ID = ? ";
            Uri uri = UriHelper.getUri("attachment", CurrentUserSettings.getSettings(context).getCurrentMailboxId());

            try {
                ContentValues values = new ContentValues();
                // ATT_ID is rewritten to the new file's path while the row is matched by the old
                // attId, so after this call the row can only be found by newFile.getPath().
                values.put("ATT_ID", newFile.getPath());
                values.put("FILE_LAST_MODIFIED", newFile.lastModified());
                values.put("FILE_NAME", FaxOutUtils.getName(newFile.getName()));
                values.put("FILE_PATH", newFile.getPath());
                values.put("FILE_URI", newFile.getPath());
                values.put("FULL_NAME", newFile.getName());

                count = context.getContentResolver().update(uri, values, where, new String[]{attId});
                // Notifies observers of the mailbox attachment URI so cursors registered on it can
                // reload and show the renamed document.
                context.getContentResolver().notifyChange(uri, null);
            } catch (Throwable t) {
                MktLog.e("[RC]FaxOutDAO", " update rc document in database error: " + t.toString());
                count = ERROR_CODE.UPDATE_FAILED.getCode();
            }
        }

        return count;
    }

    /**
     * save outbox info into database
     *
     * @return the new outbox id, or null on failure
     */
    public static String saveFaxAsDraftOrSend(Context context, FaxoutArgs faxoutArgs) {
        // faxoutArgs must not be null; null contact or document lists count as zero entries.
        int contactNum = 0;
        int attchmentNum = 0;
        if (faxoutArgs.contactList != null) {
            contactNum = faxoutArgs.contactList.size();
        }
        if (faxoutArgs.documentList != null) {
            attchmentNum = faxoutArgs.documentList.size();
        }

        //save attachments first
        saveAttachments(context, faxoutArgs.documentList);

        // One outbox row, then one row per contact, then one per document. Example: 2 contacts and
        // 3 documents give 6 rows, contacts at 1..2 and documents at 3..5.
        int insertDataSize = 1 + contactNum + attchmentNum;

        // The URI carries "contacts|attachments", here "2|3", which lets the provider split the
        // flat array back into its three row kinds.
        Uri uri = UriHelper.getMessageUri("save_outbox_att_tophone", contactNum + "|" + attchmentNum);
        // The random UUID is both the new OUTBOX_ID and the FK_OUTBOX_ID of every child row, and
        // is what this method returns.
        UUID uuid = UUID.randomUUID();
        ContentValues[] insertData = new ContentValues[insertDataSize];

        insertData[0] = new ContentValues();
        insertData[0].put("OUTBOX_ID", uuid.toString());
        insertData[0].put("mailboxId", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        insertData[0].put("CREATED", System.currentTimeMillis());
        insertData[0].put("AVAILABILITY", 1);

        // isSaveAsTemp wins over isOnlySave when both are set; the resulting status (8, 1 or 2) is
        // what the temp, draft and unfinished queries in this class later filter on.
        if (faxoutArgs.isSaveAsTemp) {
            // save to temp draft table
            insertData[0].put("SEND_STATUS", 8);
        } else if (faxoutArgs.isOnlySave) {
            //1.save to draft fax
            insertData[0].put("SEND_STATUS", 1);
        } else {
            //2.send fax immediate
            insertData[0].put("SEND_STATUS", 2);
        }

        insertData[0].put("COVER_PAGE_ID", faxoutArgs.coverPageID);
        insertData[0].put("SUBJECT", faxoutArgs.pageNote);
        insertData[0].put("IS_SEND_NOTIFICATION", 0);

        Language currentLanguage = I18nResources.getResources().getCurrentLanguage();
        // The cover page locale defaults to the language code of the current UI language;
        // updateCoverPageLocaleInfo can change it afterwards.
        insertData[0].put("COVER_PAGE_LOCALE", currentLanguage.getLocale().getLanguage());//default

        for (int i = 1; i <= contactNum; i++) {
            ExpandableEditTextContact item = faxoutArgs.contactList.get(i - 1);
            {
                insertData[i] = new ContentValues();
                insertData[i].put("FK_OUTBOX_ID", uuid.toString());
                insertData[i].put("DISPLAY_NAME", item.name);
                // A contact with an empty number gets a row holding only FK_OUTBOX_ID and
                // DISPLAY_NAME, with no number, ids or bind flags.
                if (!TextUtils.isEmpty(item.number)) {
                    insertData[i].put("NUMBER", item.number);
                    insertData[i].put("PHONE_DATA_ID", Long.valueOf(item.phone_id));
                    insertData[i].put("CONTACT_ID", Long.valueOf(item.contact_id));
                    insertData[i].put("LOOKUP_KEY", item.lookup_key);
                    insertData[i].put("RCM_NUMBER_IS_VALID", item.isValid == true ? 1 : 0);
                    // A positive contact_id marks the recipient as bound to a contact; zero or
                    // negative ids store both bind flags as false.
                    if (item.contact_id > 0) {
                        insertData[i].put("BIND_HAS_CONTACT", true);
                        insertData[i].put("BIND_IS_PERSONAL_CONTACT", true);
                    } else {
                        insertData[i].put("BIND_HAS_CONTACT", false);
                        insertData[i].put("BIND_IS_PERSONAL_CONTACT", false);
                    }
                }
            }
        }

        for (int j = contactNum + 1; j < insertDataSize; j++) {
            insertData[j] = new ContentValues();
            // j - contactNum - 1 maps the array slot back to the document index; with 2 contacts,
            // slot 3 reads document 0. Link rows are written for every document, including source
            // 0 ones that saveAttachments skipped.
            insertData[j].put("FK_ATT_ID", faxoutArgs.documentList.get(j - contactNum - 1).attId);
            insertData[j].put("FK_OUTBOX_ID", uuid.toString());
            // Every link gets ATT_SEQUENCE 0, so the order of attachments is not recorded here.
            insertData[j].put("ATT_SEQUENCE", 0);
            insertData[j].put("FILE_NAME", faxoutArgs.documentList.get(j - contactNum - 1).documentFullName);
        }

        try {
            // All rows go in one bulkInsert; any exception returns null instead of the id, even
            // though the attachment rows may already have been written.
            context.getContentResolver().bulkInsert(uri, insertData);
            return uuid.toString();
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " save fax as draft error: " + t.toString());
        }
        return null;
    }

    /**
     * Inserts attachment rows for the documents of a new fax, skipping source 0 items, which are
     * taken to be rows already present in the attachment table.
     */
    private static void saveAttachments(Context context, ArrayList<DocumentItem> documentList) {
        if (documentList == null || documentList.isEmpty()) {
            return;
        }
        ArrayList<ContentValues> arr_values = new ArrayList<>();
        long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        ContentValues values;
        DocumentItem item;
        for (int i = 0; i < documentList.size(); i++) {
            item = documentList.get(i);
            if(item.source == 0) continue;//items with source 0 are not saved into attachment

            values = new ContentValues();

            values.put("ATT_ID", item.attId);
            // substringBeforeLast drops the last extension, so "report.final.pdf" gives
            // "report.final"; a name with no dot is kept whole.
            values.put("FILE_NAME", StringUtils.substringBeforeLast(item.documentFullName, "."));
            values.put("FULL_NAME", item.documentFullName);
            values.put("FILE_PATH", item.encryptedDocumentPath);
            values.put("FILE_SIZE", item.documentSize);
            values.put("FILE_KIND", item.documentType);
            values.put("SOURCES", item.source);
            // ATT_MAIN_PATH 2 keeps these rows out of getDocumentCursor and isDocumentExistInDB,
            // which both look only for 1.
            values.put("ATT_MAIN_PATH", 2);
            values.put("mailboxId", mailboxId);
            arr_values.add(values);
        }
        try {
            // Uses the attachment URI without a mailbox and sets mailboxId in each row instead;
            // when every item had source 0 the array is empty.
            Uri uri = UriHelper.getUri("attachment");
            context.getContentResolver().bulkInsert(uri, arr_values.toArray(new ContentValues[]{}));
        } catch (Throwable e) {
            MktLog.e("[RC]FaxOutDAO", " saveAttachments error: " + e.toString());
        }
    }

    /**
     * get cursor from outbox
     */
    public static Cursor getOutBoxCursor(Context context) {
        MktLog.w("[RC]FaxOutDAO", "getOutBoxCursor()");
        Cursor cursor = null;

        // Rows, columns and order are decided by the provider's query_outbox handler, since no
        // projection, selection or sort is passed.
        Uri uri = UriHelper.getMessageUri("query_outbox");
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor;
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = null;
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " get outbox cursor error: " + t.toString());
            cursor = null;
        }
        return cursor;
    }

    /**
     * get outbox draft cursor from outbox
     */
    public static Cursor getFaxOutDraftCursor(Context context) {
        Cursor cursor = null;

        // Like getOutBoxCursor, the provider's query_outbox_draft handler decides which outbox
        // rows and columns come back.
        Uri uri = UriHelper.getMessageUri("query_outbox_draft");
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor;
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = null;
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " get faxout draft cursor error: " + t.toString());
            cursor = null;
        }
        return cursor;
    }

    /**
     * get temp draft cursor from outbox
     */
    public static Cursor getFaxOutTempCursor(Context context) {
        Cursor cursor = null;

        Uri uri = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        try {
            // Status 8 is the value saveFaxAsDraftOrSend writes when isSaveAsTemp is set;
            // updateTempDraftToDraft moves these rows to 1, after which this query no longer finds
            // them.
            cursor = context.getContentResolver().query(uri, OutBoxProjection.SHOW_OUTBOX_PROJECTION, "SEND_STATUS = ?", new String[]{String.valueOf(8)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor;
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = null;
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " get temp draft cursor form draft error: " + t.toString());
            cursor = null;
        }

        return cursor;
    }

    /**
     * get cursor from outbox_to_phone
     */
    public static Cursor getFaxOutToPhoneCursor(Context context, String outboxID) {

        Cursor cursor = null;

        // Not scoped by mailbox; recipients are found only through FK_OUTBOX_ID, the UUID
        // saveFaxAsDraftOrSend put on each recipient row.
        Uri uri = UriHelper.getUri("outbox_to_phone");
        String selection = "FK_OUTBOX_ID = ?";

        try {
            cursor = context.getContentResolver().query(uri, OutBoxProjection.TO_PHONE_SUMMARY_PROJECTION, selection, new String[]{outboxID}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor;
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = null;
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " get faxout to phone cursor error: " + t.toString());
            cursor = null;
        }

        return cursor;
    }

    /**
     * get document cursor from outbox
     */
    public static Cursor getDocumentCursorFromDraft(Context context, String outboxID) {

        Cursor cursor = null;

        // The outbox id travels in the URI path and the provider resolves the linked attachments,
        // so no selection is passed here.
        Uri uri = UriHelper.getMessageUri("query_attachment_by_outbox_id", outboxID);

        try {
            cursor = context.getContentResolver().query(uri, FaxOutDocumentProjection.FAXOUT_DOCUMENT_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor;
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = null;
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " get document cursor form draft error: " + t.toString());
            cursor = null;
        }

        return cursor;
    }

    /**
     * mark outbox as unavailable by outbox id
     */
    public static boolean deleteOutBoxByOutBoxId(Context context, String outboxId) {
        // A soft delete: the row stays but AVAILABILITY becomes 0, which excludes it from
        // getOutBoxFailedNotificationCursor's AVAILABILITY = 1 filter.
        int count;
        if (!TextUtils.isEmpty(outboxId)) {
            try {
                Uri uri = UriHelper.getUri("outbox");
                String where = "OUTBOX_ID = ? ";

                ContentValues values = new ContentValues();
                values.put("AVAILABILITY", 0);
                count = context.getContentResolver().update(uri, values, where, new String[]{outboxId});
                // Observers are notified even when no row matched; true is returned only when at
                // least one row was updated.
                context.getContentResolver().notifyChange(uri, null);

                if (count <= 0) {
                    MktLog.e("[RC]FaxOutDAO", "deleteOutBoxByOutBoxId() rows : " + count);
                } else {
                    return true;
                }
            } catch (Throwable t) {
                MktLog.e("[RC]FaxOutDAO", " delete outbox by outbox id error: " + t.toString());
            }
        }

        return false;
    }

    /**
     * delete outbox items from database by send status
     */
    public static boolean deleteTempDraftBySendStatus(Context context, String sendStautus) {

        // A hard delete of every outbox row with the given status string, in any mailbox since the
        // URI has no mailbox; true only when at least one row was removed.
        int rows;
        if (!TextUtils.isEmpty(sendStautus)) {
            try {
                Uri uri = UriHelper.getUri("outbox");
                String where = "SEND_STATUS = ? ";
                rows = context.getContentResolver().delete(uri, where, new String[]{sendStautus});

                if (rows <= 0) {
                    MktLog.e("[RC]FaxOutDAO", "deleteOutBoxByOutBoxId() rows : " + rows);
                } else {
                    return true;
                }
            } catch (Throwable t) {
                MktLog.e("[RC]FaxOutDAO", " delete outbox by outbox id error: " + t.toString());
            }
        }
        return false;
    }

    /**
     * delete drafts
     */
    public static int deleteDraftsList(Context context, ArrayList<OutBoxItem> draftsList) {
        // Returns how many drafts were marked unavailable; a null or empty list logs and returns
        // 0.
        EngLog.d("[RC]FaxOutDAO", "deleteDraftsList");
        int rows = 0;
        if (draftsList != null && !draftsList.isEmpty()) {

                try {
                    for (OutBoxItem item : draftsList) {
                        // deleteOutBoxByOutBoxId catches its own errors and returns false, so a
                        // failing draft is left out of the count and the loop continues.
                        if(deleteOutBoxByOutBoxId(context, item.outBoxId)) {
                            rows ++;
                        }
                    }
                } catch (Throwable t) {
                    MktLog.e("[RC]FaxOutDAO", " delete rc document in database error: " + t.toString());
                }
        }else {
            EngLog.e("[RC]FaxOutDAO", "deleteDraftsList failed!");
        }

        return rows;
    }

    /**
     * get outbox info from draft
     */
    public static Cursor getOutboxCursorByID(Context context, String outbocID) {
        Uri uri = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        Cursor cursor = null;

        try {
            // Columns come back in this order, COVER_PAGE_ID at 0, SUBJECT at 1 and
            // COVER_PAGE_LOCALE at 2, which callers read by position.
            cursor = context.getContentResolver().query(uri, new String[]{"COVER_PAGE_ID", "SUBJECT", "COVER_PAGE_LOCALE"}, "OUTBOX_ID = ?", new String[]{outbocID}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor;
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = null;
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " get document cursor form draft error: " + t.toString());
            cursor = null;
        }

        return cursor;
    }

    /**
     * get send status for outbox
     */
    public static int getOutboxSendStatusByOutboxId(Context context, String outboxId) {
        // Starts at GET_SENDSTATUS_FAILED (-1), returned when no row matches or the query throws;
        // every status this class writes is zero or positive.
        int sendStatus = ERROR_CODE.GET_SENDSTATUS_FAILED.getCode();

        Uri uri = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"SEND_STATUS"}, "OUTBOX_ID = ?", new String[]{outboxId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                sendStatus = cursor.getInt(0);
                // The cursor is closed on both branches before leaving.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return sendStatus;
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " get document cursor form draft error: " + t.toString());
        }
        return sendStatus;
    }

    /**
     * get sending num
     */
    public static int getUnfinishedFaxOutNum(Context context) {
        int number = 0;
        Cursor cursor = null;

        Uri uri = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        try {
            // Counts rows with status 2 or 3 in the current mailbox, the same pair that blocks
            // document deletion and that updatSendingFaxToFailed turns into 4.
            cursor = context.getContentResolver().query(uri, new String[]{"COUNT(_id)"},
                    "SEND_STATUS = ? OR SEND_STATUS = ? ",
                    new String[]{String.valueOf(2),
                            String.valueOf(3)}, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    number = cursor.getInt(0);
                    return number;

                }
            }
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " getUnfinishedFaxOut error: " + t.toString());
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {

            }
        }
        // Reached only when the count could not be read, so an error reports 0 unfinished faxes.
        return 0;
    }

    /**
     * get new failed outbox items
     */
    public static Cursor getOutBoxFailedNotificationCursor(Context context) {
        Cursor cursor = null;
        Uri uri = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());

        StringBuilder selection = new StringBuilder();
        // Matches status 4 rows still flagged 0 for notification and still available, newest
        // first.
        selection.append("SEND_STATUS").append(" = ? AND ").append("IS_SEND_NOTIFICATION").append(" = ? AND ")
                .append("AVAILABILITY").append(" = ? ");

        try {
            cursor = context.getContentResolver().query(uri, OutBoxProjection.SHOW_OUTBOX_PROJECTION, selection.toString(),
                    new String[]{String.valueOf(4), String.valueOf(0), String.valueOf(1)}, "CREATED DESC");

            if (cursor != null && cursor.moveToFirst()) {
                return cursor;
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = null;
            }

        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " get outbox failed notification cursor error: " + t.toString());
            cursor = null;
        }
        return cursor;
    }

    /**
     * update outbox failed notification value
     */
    public static void updateOutBoxFailedNotification(Context context) {
        Uri uri = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());

        ContentValues values = new ContentValues();
        values.put("IS_SEND_NOTIFICATION", 1);
        try {
            // Sets the flag to 1 on the same status 4 / flag 0 rows that
            // getOutBoxFailedNotificationCursor returns, so read that cursor before calling this,
            // or those rows are no longer returned.
            context.getContentResolver().update(uri, values, "SEND_STATUS = ?  AND IS_SEND_NOTIFICATION = ? ", new String[]{String.valueOf(4), String.valueOf(0)});
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " update outbox notification value error: " + t.toString());
        }
    }

    /**
     * mark sending and waiting faxes as failed
     */
    public static int updatSendingFaxToFailed(Context context, final long mailboxId, int errorCode) {
        // Uses the mailbox id passed in rather than the current one, so it can act on any mailbox.
        Uri uri = UriHelper.getUri("outbox", mailboxId);
        int rows = 0;
        ContentValues values = new ContentValues();
        values.put("SEND_STATUS", 4);
        values.put("ERROR_CODE", errorCode);
        try {
            // Every status 2 or 3 row becomes 4 with the given error code; rows whose notification
            // flag is still 0 then show up in getOutBoxFailedNotificationCursor. Returns 0 on
            // error.
            rows = context.getContentResolver().update(uri, values, "SEND_STATUS = ? OR SEND_STATUS = ? ", new String[]{String.valueOf(2), String.valueOf(3)});
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " update sending fax to failed error: " + t.toString());
        }
        return rows;
    }

    /**
     * update temp draft to draft
     */
    public static void updateTempDraftToDraft(Context context) {
        Uri uri = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());

        ContentValues values = new ContentValues();
        values.put("SEND_STATUS", 1);
        try {
            // Turns every status 8 row of the current mailbox into a status 1 row.
            context.getContentResolver().update(uri, values, "SEND_STATUS = ? ", new String[]{String.valueOf(8)});
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " updateTempDraftToDraft error: " + t.toString());
        }
    }

    /**
     * update cover page local info in outbox table
     */
    public static int updateCoverPageLocaleInfo(Context context, final int index, final String locale, String outboxId) {
        Uri uri = UriHelper.getUri("outbox", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        int rows = 0;
        ContentValues values = new ContentValues();
        values.put("COVER_PAGE_ID", index);
        values.put("COVER_PAGE_LOCALE", locale);
        try {
            // Returns the number of updated rows; 0 means the id matched nothing or the update
            // threw.
            rows = context.getContentResolver().update(uri, values, "OUTBOX_ID = ?", new String[]{outboxId});
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " update sending fax to failed error: " + t.toString());
        }
        return rows;
    }

    public static int deleteOutBoxNoAlive(Context context, final long mailboxID) {
        // Which rows are removed is decided by the provider's delete_outbox_no_alive handler, as
        // no selection is passed; the count is 0 on error.
        Uri uri = UriHelper.getMessageUri("delete_outbox_no_alive");
        int rows = 0;
        try {
            rows = context.getContentResolver().delete(uri, null, null);
        } catch (Throwable t) {
            MktLog.e("[RC]FaxOutDAO", " delete sent fax items: " + t.toString());
        }
        return rows;
    }
}
