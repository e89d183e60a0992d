/*
 * Keeps a per-mailbox table of group conversations, keyed by conversation id, in step with the
 * messages table. Groups are added from incoming group messages (updateGroups, which builds rows
 * with composeGroupValuesFromMessage). They can also be rebuilt from stored messages and their
 * recipient rows (refreshDataOnUpgrade, which uses getConversationRecipients and
 * refreshRecipientsData). A group is removed only after needDeleteGroup confirms it, and then
 * deleteGroups does the delete. Member ids, numbers and names are stored as semicolon-joined
 * strings whose positions line up, while the group name is comma-joined. Every query uses the
 * current mailbox from CurrentUserSettings, and most failures are logged and swallowed, so callers
 * get null, false or no change instead of an exception.
 */
package com.ixlevan.android.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.CallerInfo;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.MessagesProjection;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactGroupHelper {

    /**
     * Returns the ids as one comma-joined string in ascending order, built by insertion sort, so
     * the result does not depend on the input order. Duplicates are kept: {5,2,9,2} becomes [5],
     * then [2,5], then [2,5,9], then [2,2,5,9], giving "2,2,5,9". Null or empty input returns
     * null.
     */
    public static String getSortedValue(long[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }

        ArrayList<Long> mContactIds = new ArrayList<Long>();
        for (int i = 0; i < ids.length; i++) {
            long contactId = ids[i];
            // The comparison is strict, so a value equal to one already in the list is placed
            // after it.
            if (mContactIds.size() != 0) {
                int size = mContactIds.size();
                for (int index = 0; index < size; index++) {
                    Long id = mContactIds.get(index);
                    if (contactId < id) {
                        mContactIds.add(index, contactId);
                        break;
                    } else if (index == size - 1) {
                        mContactIds.add(contactId);
                        break;
                    }
                }
            } else {
                mContactIds.add(contactId);
            }
        }

        String contactId = null;
        int end = mContactIds.size() - 1;
        StringBuilder sb = new StringBuilder();
        // Every id except the last is followed by a comma, and the last is appended bare, so there
        // is no trailing separator. The list is never empty here because ids was checked above.
        for (int i = 0; i < end; i++) {
            sb.append(mContactIds.get(i)).append(",");
        }
        sb.append(mContactIds.get(end));
        contactId = sb.toString();
        return contactId;
    }

    /**
     * Returns the first contact_group row for the conversation in this mailbox, or null when there
     * is no row or the query fails. The column indexes follow GROUP_PROJECTION order, and column 1
     * (mailboxId) is not read.
     */
    public static ContactGroupInfo getRelatedGroupInfo(Context context, long conversationid) {
        Cursor groupsCursor = null;
        ContactGroupInfo contact_group = null;
        try {
            groupsCursor = context.
                    getContentResolver().query(UriHelper.getUri("contact_group",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                            GROUP_PROJECTION, "conversation_id=?", new String[] {
                                String.valueOf(conversationid)
                            }, null);
            if (groupsCursor != null && groupsCursor.moveToFirst()) {
                contact_group = new ContactGroupInfo();
                contact_group.groupId = groupsCursor.getInt(0);
                contact_group.conversation_id = groupsCursor.getInt(2);
                contact_group.groupName = groupsCursor.getString(3);
                contact_group.memberIds = groupsCursor.getString(4);
                contact_group.memberNumbers = groupsCursor.getString(5);
                contact_group.memberDisplayNames = groupsCursor.getString(6);
            }
        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "getRelatedGroup failed : ", t);
        } finally {
            if (groupsCursor != null && !groupsCursor.isClosed()) {
                groupsCursor.close();
            }
        }
        return contact_group;
    }

    /**
     * Deletes every contact_group row under the current mailbox's uri, because the selection is
     * null; a failure is only logged.
     */
    public static void clearGroups(Context context) {
        try {
            int count = context.getContentResolver()
                    .delete(UriHelper.getUri("contact_group",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()), null,
                            null);
            MktLog.d("ContactGroupHelper", "clearGroups():delete count : " + count);
        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "clearGroups failed : ", t);
        }
    }

    /**
     * Takes message ids, loads those message rows, and keeps only rows whose column 3 equals 20.
     * It collects their distinct conversation ids from column 29 and deletes the group of each
     * conversation that needDeleteGroup approves, all in one deleteGroups call.
     */
    public static void deleteRelatedGroup(Context context, long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }

        Cursor cursor = null;
        ArrayList<Long> mConversationIds = new ArrayList<Long>();
        String[] whereArgs = new String[ids.length];
        // One placeholder per id: for ids {7,8} the builder becomes ",?,?" and then "?,?" after
        // the leading comma is dropped, so the selection reads "MsgID IN ( ?,? )".
        StringBuilder strBuilder = new StringBuilder();
        ArrayList<String> conversationid = new ArrayList<String>();
        for (int i = 0; i < ids.length; i++) {
            whereArgs[i] = String.valueOf(ids[i]);
            strBuilder.append(",?");
        }
        if (strBuilder.length() > 1) {
            strBuilder = strBuilder.deleteCharAt(0);
        }
        try {
            //get conversationId list from msgID
            cursor = context.
                    getContentResolver().query(UriHelper.getUri("messages",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                            MessagesProjection.SUMMARY_PROJECTION,
                            "MsgID IN ( " + strBuilder.toString()
                                    + " ) ", whereArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {

                    int sType = cursor.getInt(3);
                    if (sType == 20) {
                        long gConversationId = cursor.getLong(29);
                        // Many messages share a conversation, so this list makes needDeleteGroup
                        // run once per conversation, whether or not that conversation is finally
                        // deleted.
                        if (!mConversationIds.contains(gConversationId)) {
                            mConversationIds.add(gConversationId);
                            boolean need = needDeleteGroup(context, gConversationId);
                            if (need) {
                                conversationid.add(String.valueOf(gConversationId));
                            }
                        }

                    }
                } while (cursor.moveToNext());

                // deleteGroups is called only when at least one conversation qualified.
                if (!conversationid.isEmpty()) {
                    final String[] ARR_conversationid = conversationid.toArray(new String[conversationid.size()]);
                    deleteGroups(context, ARR_conversationid);
                }
            }
        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "deleteRelatedGroup query message table failed : ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Deletes the contact_group rows whose conversation_id is one of ids, with one "?" per element
     * and the id strings bound directly as arguments. A failure is logged and the delete count is
     * discarded.
     */
    public static void deleteGroups(Context context, String[] ids) {

        StringBuilder strBuilder = new StringBuilder();

        for (int i = 0; i < ids.length; i++) {
            strBuilder.append(",?");
        }
        if (strBuilder.length() > 0) {
            strBuilder.deleteCharAt(0);
        }

        try {
            int count = 0;

            count = context.
                    getContentResolver().delete(UriHelper.getUri("contact_group",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                            "conversation_id IN (" + strBuilder.toString()
                                    + ")", ids);

            MktLog.e("ContactGroupHelper", "deleteGroup():delete count : " + count);

        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "deleteRelatedGroup query message table failed : ", t);
        }

    }

    /**
     * Looks only at messages of type "Pager" that are marked as group messages and have a
     * processedTo list. A conversation with no stored group and availability "Alive" is queued for
     * insert. A stored group whose message is not "Alive" is queued for delete if needDeleteGroup
     * agrees. The other two cases change nothing.
     */
    public static void updateGroups(Context context, ArrayList<MessageInfo> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        ArrayList<ContentValues> insertValues = new ArrayList<ContentValues>();
        ArrayList<String> deleteIds = new ArrayList<>();

        final long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        for (MessageInfo msg : messages) {
            if ("Pager".equalsIgnoreCase(msg.type) && msg.processedTo != null
                    && msg.isGroup) {
                boolean isAlive = "Alive".equalsIgnoreCase(msg.availability);
                // The lookup sees only rows already in the table, because inserts queued in this
                // loop are written after it ends.
                ContactGroupInfo group = getRelatedGroupInfo(context, msg.conversationId);
                if (group == null && isAlive) { //new Group
                    ContentValues value = composeGroupValuesFromMessage(context, mailboxId, msg);
                    insertValues.add(value);
                } else if (group != null && !isAlive) { //delete
                    boolean need = needDeleteGroup(context, msg.conversationId);
                    if (need) {
                        deleteIds.add(String.valueOf(msg.conversationId));
                    }
                }
            }
        }

        // All inserts go in one bulkInsert, and only then are deletes applied. This bulkInsert is
        // not inside a try, so an exception from it reaches the caller and the queued deletes are
        // skipped.
        if (insertValues.size() > 0) {
            ContentValues[] values = insertValues.toArray(new ContentValues[insertValues.size()]);
            int insertedCount = context.
                    getContentResolver().bulkInsert(UriHelper.getUri("contact_group"),
                            values);
            MktLog.e("ContactGroupHelper", "updateGroups for Isync insertedCount : " + insertedCount);
        }

        if (deleteIds.size() > 0) {
            final String[] ARR_conversationid = deleteIds.toArray(new String[deleteIds.size()]);
            deleteGroups(context, ARR_conversationid);
        }
    }

    /**
     * processedTo must hold at least one entry, because the last element is read directly after
     * the loop. For recipients A(101), B(102), C(103) the values are names "A;B;C", numbers
     * "101;102;103", group name "A, B, C" and member ids "0;0;0".
     */
    public static ContentValues composeGroupValuesFromMessage(Context context, long mailboxId,
            MessageInfo msg) {
        StringBuilder names = new StringBuilder(20);
        StringBuilder extNumbers = new StringBuilder(20);
        StringBuilder groupNames = new StringBuilder(20);
        StringBuilder mExtensionMailboxIds = new StringBuilder(20);

        // The loop covers every entry but the last, so separators appear only between entries, and
        // the same position in each string refers to the same recipient.
        for (int index = 0; index < msg.processedTo.size() - 1; index++) {
            names.append(msg.processedTo.get(index).name).append(";");
            extNumbers.append(msg.processedTo.get(index).extensionNumber).append(";");
            groupNames.append(msg.processedTo.get(index).name).append(", ");
            mExtensionMailboxIds.append("0").append(";");
        }
        names.append(msg.processedTo.get(msg.processedTo.size() - 1).name);
        extNumbers.append(msg.processedTo.get(msg.processedTo.size() - 1).extensionNumber);
        groupNames.append(msg.processedTo.get(msg.processedTo.size() - 1).name);
        mExtensionMailboxIds.append("0");

        // These traces run only when the build flag enables logcat tracing.
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.e("ContactGroupHelper", "composeGroupValuesFromMessage conversationId:" + msg.conversationId);
            MktLog.e("ContactGroupHelper", "composeGroupValuesFromMessage sbExtMailboxIds:"
                    + mExtensionMailboxIds.toString());
        }

        // The keys match the column names in GROUP_PROJECTION, so getRelatedGroupInfo can read
        // this row back.
        ContentValues value = new ContentValues();
        value.put("mailboxId", mailboxId);
        value.put("conversation_id", msg.conversationId);
        value.put("group_name", groupNames.toString());
        value.put("contact_member_ids", mExtensionMailboxIds.toString());
        value.put("contact_member_numbers", extNumbers.toString());
        value.put("contact_member_display_names", names.toString());
        return value;
    }

    /**
     * Builds a ", "-joined name list for the callers, in list order. It first reads extension rows
     * whose pin matches any caller's extension number, mapping pin to the first or last name
     * (columns 4, 6 and 7). Each caller then takes the mapped name, or its own name if there is
     * none. For callers (101,"Ann") and (102,"Bob") with an extension row for 101 whose first name
     * is "Anna", the result is "Anna, Bob". If the query fails, the map stays empty and every
     * caller keeps its own name.
     */
    public static String getName(Context context, List<CallerInfo> cInfoList) {
        StringBuilder strBuilder = new StringBuilder();
        final String[] mExtensions = new String[cInfoList.size()];
        for (int i = 0; i < cInfoList.size(); i++) {
            mExtensions[i] = cInfoList.get(i).extensionNumber;
            strBuilder.append(",?");
        }
        if (strBuilder.length() > 1) {
            strBuilder = strBuilder.deleteCharAt(0);
        }
        HashMap<String, String> extNames = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            //get Display Names list from extension contacts table
            cursor = context.
                    getContentResolver().query(UriHelper.getUri("extensions",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                            Projections.Extensions.EXTENSION_SUMMARY_PROJECTION,
                            "pin IN ( " + strBuilder.toString() + " ) ",
                            mExtensions, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String pin = cursor.getString(4);
                    String firstName = cursor
                            .getString(6);
                    String lastName = cursor
                            .getString(7);
                    String name = getName(firstName, lastName);
                    // If two extension rows share a pin, the later row's name overwrites the
                    // earlier one.
                    extNames.put(pin, name);
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "syncGroupInfo query message table failed : ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        StringBuilder sbBindNames = new StringBuilder(20);
        for (int i = 0; i < cInfoList.size(); i++) {
            CallerInfo cInfo = cInfoList.get(i);
            //try get name from extension
            if (extNames.containsKey(cInfo.extensionNumber)) {
                sbBindNames.append(", ").append(extNames.get(cInfo.extensionNumber));
            } else {
                sbBindNames.append(", ").append(cInfo.name);
            }

        }
        // Removes the leading ", " added before the first name; an empty list gives "".
        if (sbBindNames.length() > 0) {
            sbBindNames.delete(0, ", ".length());
        }

        return sbBindNames.toString();
    }

    /**
     * Returns the first name when it is non-empty, and otherwise returns the last name unchanged,
     * which may itself be null or empty. The two names are never joined.
     */
    public static String getName(String fName, String lName) {
        String name = null;
        if (!TextUtils.isEmpty(fName)) {
            name = fName;
        } else {
            name = lName;
        }
        return name;
    }

    /**
     * Returns true only when the query succeeds, gives a non-null cursor, and finds no message of
     * this conversation with REST_availability equal to 0. A null cursor or an exception returns
     * false, so callers keep the group.
     */
    private static boolean needDeleteGroup(Context context, long conversationid) {
        boolean need = false;
        final String selection = "REST_conversationId = ? AND REST_availability=0";
        Cursor cursor = null;
        try {
            cursor = context.
                    getContentResolver().query(UriHelper.getUri("messages",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                            MessagesProjection.SUMMARY_PROJECTION,
                            selection, new String[] {
                                String.valueOf(conversationid)
                            }, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() == 0) {
                need = true;
            }
        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "deleteRelatedGroup query message table failed : ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return need;
    }

    /**
     * Returns the pin (column 4) of the first extension row whose ext_mailboxId equals extId, or
     * null when there is no match or the query fails.
     */
    public static String getExtensionNumber(Context context, long extId) {
        String extNumber = null;
        Cursor cursor = null;
        try {
            cursor = context.
                    getContentResolver().query(UriHelper.getUri("extensions",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                            Projections.Extensions.EXTENSION_SUMMARY_PROJECTION,
                            "ext_mailboxId =? ",
                            new String[] {
                                String.valueOf(extId)
                            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                extNumber = cursor.getString(4);
            }
        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "getExtensionNumber query message table failed : ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return extNumber;
    }

    /**
     * Rebuilds group data from the stored messages. It scans all messages newest first and takes
     * rows whose column 3 equals 20 and whose column 42 is not 1. For each such conversation, the
     * first (newest) message's recipients give one contact_group row, plus one update for every
     * message in that conversation. The update sets REST_group_type to 1, the bind display name,
     * and the to-numbers.
     */
    public static void refreshDataOnUpgrade(Context context) {
        final long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

        Cursor cursor = null;
        try {
            cursor = context.
                    getContentResolver().query(UriHelper.getUri("messages", mailboxId),
                            MessagesProjection.SUMMARY_PROJECTION,
                            null, null, "CreateDate DESC");
            // When there are no rows, the method returns early; the finally block still closes the
            // cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            ArrayList<ContentValues> groupValues = new ArrayList<ContentValues>();
            HashMap<Long, ContentValues> messagesValues = new HashMap<Long, ContentValues>();
            ArrayList<Long> conversationIds = new ArrayList<Long>();
            // moveToFirst in the check above already moved onto row 0, so the cursor is rewound to
            // -1 so that the first moveToNext does not skip it.
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                try {
                    int mType = cursor.getInt(3);
                    int newGroup = cursor
                            .getInt(42);
                    if (mType == 20
                            && newGroup != 1) {
                        long conversationId = cursor
                                .getLong(29);
                        // Because the sort is CreateDate DESC, the first row seen for a
                        // conversation is its newest message, and later rows of that conversation
                        // are ignored.
                        if (!conversationIds.contains(conversationId)) {
                            conversationIds.add(conversationId);
                            long msgId = cursor.getLong(2);
                            //get ContactGroup info
                            ContactGroupInfo group = getConversationRecipients(context, msgId);
                            // A null group means fewer than two recipient rows, nobody left after
                            // filtering, or an error. That conversation is still recorded above,
                            // so older messages do not retry it.
                            if (group != null) {
                                ContentValues groupValue = new ContentValues();
                                groupValue.put("mailboxId", mailboxId);
                                groupValue.put("group_name",
                                        group.groupName);
                                groupValue.put("conversation_id",
                                        conversationId);
                                groupValue.put("contact_member_ids",
                                        group.memberIds);
                                groupValue.put("contact_member_numbers",
                                        group.memberNumbers);
                                groupValue.put("contact_member_display_names",
                                        group.memberDisplayNames);
                                groupValues.add(groupValue);

                                ContentValues msgValue = new ContentValues();
                                msgValue.put("REST_group_type",
                                        1);
                                msgValue.put("bind_display_name", group.groupName);
                                msgValue.put("REST_to_extensionNumber"
                                        , group.memberNumbers);
                                messagesValues.put(conversationId, msgValue);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Writes happen only after the loop, so returning here discards every group
                    // and message update collected so far.
                    MktLog.e("ContactGroupHelper", "sync: ", t);
                    // a failing row aborts the whole refresh
                    return;
                }
            }

            // Groups are inserted before the message updates, in two separate resolver calls, so
            // if the batch fails the inserted groups remain.
            if (groupValues.size() > 0) {
                ContentValues[] values = groupValues.toArray(new ContentValues[groupValues.size()]);
                context.
                        getContentResolver().bulkInsert(UriHelper.getUri("contact_group"),
                                values);
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            if (messagesValues.size() > 0) {
                // Each operation selects by REST_conversationId, so every message of the
                // conversation receives the values, not only the message whose recipients were
                // read.
                for (long id : messagesValues.keySet()) {
                    Uri uri = UriHelper.getUri("messages", mailboxId);
                    operations.add(ContentProviderOperation
                            .newUpdate(uri)
                            .withValues(messagesValues.get(id))
                            .withSelection("REST_conversationId=?", new String[] {
                                String.valueOf(id)
                            }).build());
                }
                context.getContentResolver().
                        applyBatch("com.ringcentralapp.android.provider.rcmprovider", operations);
            }

        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "sync: ", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a group from one message's recipient rows (extension number, name) and returns null
     * unless there are at least two rows. Rows R0, R1, R2 are collected as [R2, R0, R1]. The
     * account's own entry is removed, the rest are refreshed from the extensions table, and
     * duplicates are dropped by extension number. For rows ("101","Ann"), ("102","Bob"),
     * ("100","Me") with account pin 100, this gives group name "Ann, Bob", numbers "101;102" and
     * display names "Ann;Bob". Any error returns null.
     */
    private static ContactGroupInfo getConversationRecipients(Context context, long msgId) {
        ContactGroupInfo contact_group = null;
        final String[] projection = {
                "REST_EXTENSIO_NNUMBER", "REST_NAME"
        };
        Cursor cursor = null;
        try {
            cursor = context.
                    getContentResolver().query(
                            UriHelper.getUri("message_recipients",
                                    CurrentUserSettings.getSettings(context)
                                            .getCurrentMailboxId()),
                            projection,
                            "RCM_REST_MSG_ID=?", new String[] {
                                String.valueOf(msgId)
                            }, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 1) {
                ArrayList<Cont.Acts.ContactBinding> recipients = new ArrayList<Cont.Acts.ContactBinding>();
                //add the last row first, then the remaining rows in order
                cursor.moveToLast();
                recipients.add(getContact(cursor));
                // After rewinding, count-1 moves visit rows 0 to count-2; the last row was already
                // added first.
                cursor.moveToPosition(-1);
                for (int index = 0; index < cursor.getCount() - 1; index++) {
                    cursor.moveToNext();
                    recipients.add(getContact(cursor));
                }

                //remove the current account's own entry, matched by its extension number
                String accountPin = RCMProviderHelper.getAccountPin(IxleVanApp.getContextRC()
                        );
                // The scan runs from the end and stops at the first hit, so at most one entry is
                // removed, and an empty extension number never matches.
                for (int index = recipients.size() - 1; index >= 0; index--) {
                    Cont.Acts.ContactBinding binding = recipients.get(index);
                    if (!TextUtils.isEmpty(binding.extNumber)
                            && TextUtils.equals(binding.extNumber, accountPin)) {
                        recipients.remove(index);
                        break;
                    }
                }

                //refresh data
                recipients = refreshRecipientsData(context, recipients);

                HashMap<String, String> extNumbers = new HashMap<String, String>();
                StringBuilder sbTo_ids = new StringBuilder(20);
                StringBuilder sbTo_Names = new StringBuilder(20);
                StringBuilder sbTo_DisplayNames = new StringBuilder(20);
                StringBuilder sbTo_extNumbers = new StringBuilder(20);
                for (int index = 0; index < recipients.size(); index++) {
                    Cont.Acts.ContactBinding binding = recipients.get(index);
                    // The first entry wins for each extension number. A HashMap accepts a null
                    // key, so at most one entry without a number is kept.
                    if (!extNumbers.containsKey(binding.extNumber)) {
                        // contact_id is 0 for any recipient that has no extensions row.
                        sbTo_ids.append(";").append(binding.contact_id); //ext.contactid
                        sbTo_Names.append(";").append(binding.displayName);
                        sbTo_extNumbers.append(";").append(binding.extNumber);
                        sbTo_DisplayNames.append(", ").append(binding.displayName);
                        extNumbers.put(binding.extNumber, binding.extNumber);
                    }
                }
                // If no entries are left after removal and de-duplication, contact_group stays
                // null. Otherwise the leading separators (";" or ", ") are removed from each
                // string.
                if (sbTo_ids.length() > 0) {
                    contact_group = new ContactGroupInfo();
                    sbTo_ids.deleteCharAt(0);
                    sbTo_Names.deleteCharAt(0);
                    sbTo_extNumbers.deleteCharAt(0);
                    sbTo_DisplayNames
                            .delete(0, ", ".length());
                    contact_group.groupName = sbTo_DisplayNames.toString();
                    contact_group.memberIds = sbTo_ids.toString();
                    contact_group.memberNumbers = sbTo_extNumbers.toString();
                    contact_group.memberDisplayNames = sbTo_Names.toString();
                }
            }
        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "sync: ", t);
            contact_group = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contact_group;
    }

    /**
     * Returns a new list in the same order, made with one extensions query per contact by pin; the
     * input list is not changed. On a match, the contact id (column 8), pin (column 4) and name
     * from the first or last name are used. With no match, the old number and name are kept with
     * contact id 0. A contact whose query throws is left out.
     */
    private static ArrayList<Cont.Acts.ContactBinding> refreshRecipientsData(Context context,
            ArrayList<Cont.Acts.ContactBinding> contacts) {

        ArrayList<Cont.Acts.ContactBinding> newContacts = new ArrayList<Cont.Acts.ContactBinding>();
        for (int i = 0; i < contacts.size(); i++) {
            Cursor cursor = null;
            try {
                Cont.Acts.ContactBinding contact = contacts.get(i);
                cursor = context.
                        getContentResolver().query(UriHelper.getUri("extensions",
                                CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                                Projections.Extensions.EXTENSION_SUMMARY_PROJECTION,
                                "pin = ?", new String[] {
                                    contact.extNumber
                                }, null);
                Cont.Acts.ContactBinding bind = new Cont.Acts.ContactBinding();
                if (cursor != null && cursor.moveToFirst()) {
                    bind.contact_id = cursor.getLong(8);
                    bind.extNumber = cursor.getString(4);
                    String firstName = cursor.
                            getString(6);
                    String lastName = cursor
                            .getString(7);
                    bind.displayName = getName(firstName, lastName);
                } else {
                    bind.contact_id = 0;
                    bind.extNumber = contact.extNumber;
                    bind.displayName = contact.displayName;
                }
                newContacts.add(bind);
            } catch (Throwable t) {
                MktLog.e("ContactGroupHelper", "refreshRecipientsData: ", t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return newContacts;
    }

    /**
     * Reads columns 0 and 1 of the projection in getConversationRecipients. If a read fails, the
     * partly filled binding is still returned.
     */
    private static Cont.Acts.ContactBinding getContact(Cursor cursor) {
        Cont.Acts.ContactBinding contact = new Cont.Acts.ContactBinding();
        try {
            contact.extNumber = cursor.getString(0);
            contact.displayName = cursor.getString(1);
        } catch (Throwable t) {
            MktLog.e("ContactGroupHelper", "getContact from cursor: ", t);
        }

        return contact;
    }

    /**
     * getRelatedGroupInfo reads columns by position, so this order (0 _id through 6 display names)
     * must not change.
     */
    public static final String[] GROUP_PROJECTION = {
            "_id",
            "mailboxId", "conversation_id",
            "group_name", "contact_member_ids",
            "contact_member_numbers", "contact_member_display_names"
    };

    /**
     * Holds one group row. The three member strings are semicolon-joined and aligned by position,
     * while groupName is comma-joined. groupId and conversation_id are filled only when the row is
     * read back from the table.
     */
    public static final class ContactGroupInfo {
        public int groupId;
        public String groupName;
        public long conversation_id;
        public String memberIds;
        public String memberNumbers;
        public String memberDisplayNames;
    }
}
