/*
 * Reconciles the stored messages of a mailbox with current contact and extension data, then writes
 * the corrected binding columns back in one provider batch. sync scans every message newest first.
 * Messages of types other than 10 and 20 are checked one at a time. Rows of types 10 and 20 with
 * availability 0 are handled once per conversation, either as a single-party binding through
 * syncConversationBind or, for group conversations, by rebuilding the member lists through
 * syncGroupInfo. Each step yields a SyncItem or null, and updateDatabase turns the collected items
 * into group, per-message and per-conversation updates; syncConversation runs the same
 * conversation step for one conversation id.
 */
package com.ixlevan.android.messages;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.Projections;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesSync {
    private static final String LTAG = "[RC]" + MessagesSync.class.getSimpleName();

    /**
     * Sync messages db bindings (to contacts)
     */

    static class SyncItem {
        /**
         * Row key that the update targets: a message id in the per-message list, a conversation id
         * in the conversation map, or a contact group id for items returned by syncGroupInfo.
         */
        long id;
        /**
         * Binding result to write; getCvForUpdate or getCvForGroupUpdate turns its bind fields
         * into column values.
         */
        Cont.Acts.BindSync sync;
    }

    // A batch script to find un-binded and invalid binds, and update accordingly
    public final static boolean sync(final LocalSyncService.LocalSyncControl lsc) {
        // Returns true once the batch has been attempted, and false when terminated or when the
        // message query throws. The upgrade flag is cleared before the refresh, so the group
        // refresh runs only once per upgrade even if it throws.
        if (IxleVanApp.sIsUpgrading) {
            IxleVanApp.sIsUpgrading = false;
            ContactGroupHelper.refreshDataOnUpgrade(lsc.getContext());
        }

        // Messages URI scoped to the mailbox of the sync control; the writes in updateDatabase use
        // the mailbox from CurrentUserSettings instead.
        final Uri uri = UriHelper.getUri("messages", lsc.getMailboxId());
        final Context ctx = lsc.getContext();
        Cursor cr = null;
        ArrayList<SyncItem> updateList = new ArrayList<SyncItem>();
        // Both maps are keyed by conversation id, so a later put for the same conversation
        // replaces the earlier item.
        HashMap<Long, SyncItem> groupUpdateMap = new HashMap<Long, SyncItem>();
        HashMap<Long, SyncItem> convUpdateMap = new HashMap<Long, SyncItem>();

        // Conversation ids already handled in this pass, so each conversation is synced at most
        // once; contains is a linear scan over this list.
        ArrayList<Long> processedConversation = new ArrayList<Long>();

        // Newest first, so the row that reaches the conversation step first, and decides the
        // result, is the conversation's latest message.
        String sortOrder = "CreateDate DESC";

        try {
            cr = ctx.getContentResolver().query(uri,
                    MessagesProjection.SUMMARY_PROJECTION,
                    null, null, sortOrder);
            if (cr != null) {
                // Positions before the first row so that moveToNext visits every row, starting at
                // row 0.
                cr.moveToPosition(-1);
                while (cr.moveToNext()) {
                    try {
                        // Checked on each row; returning here leaves all collected items
                        // unwritten, and the finally block still closes the cursor.
                        if (lsc.isTerminated()) {
                            return false;
                        }

                        // Column indexes follow MessagesProjection.SUMMARY_PROJECTION, so changing
                        // the order of that projection changes what every getInt and getString in
                        // this class reads.
                        int msgType = cr.getInt(3);

                        // Message types 20 and 10 are synced per conversation
                        if (msgType != 20 &&
                                msgType != 10) {
                            SyncItem sItem = new SyncItem();
                            sItem.id = cr.getLong(0);

                            String displayName = cr.getString(22);
                            Cont.Acts.ContactBinding bind = readSyncBind(ctx, cr);
                            Cont.Acts.BindSync sync = Cont.Acts.syncBind(ctx, lsc.getMailboxId(), bind);

                            // An invalid record with a stored name is only traced and left as is,
                            // and NOT_CHANGED with a name is skipped. Any other state, or an empty
                            // stored name in either of those states, queues an update so the name
                            // gets filled in.
                            if (sync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD
                                    && !TextUtils.isEmpty(displayName)) {
                                Cont.Acts.bindSyncTrace(
                                        ctx, sync, LTAG, "", sItem.id);
                            } else if (sync.syncState == Cont.Acts.BindSync.State.NOT_CHANGED
                                    && !TextUtils.isEmpty(displayName)) {
                                // No need to update
                                continue;
                            } else {
                                Cont.Acts.bindSyncTrace(
                                        ctx, sync, LTAG, "", sItem.id);

                                // Message type, direction (column 25) and the column 9 name are
                                // copied into the bind; getDisplayName falls back to fromOrToName
                                // when the bound display name is blank.
                                sItem.sync = sync;
                                sItem.sync.bind.msgType = cr.getInt(3);
                                sItem.sync.bind.direction = cr.getInt(25);
                                sItem.sync.bind.fromOrToName = cr.getString(9);
                                updateList.add(sItem);
                            }
                        } else {
                            // Only rows with availability 0 enter the conversation step; other
                            // type 10 and 20 rows are skipped entirely.
                            int availability = cr.getInt(24);

                            if (availability == 0) {
                                long conversationId = cr.getLong(29);

                                // The conversation is marked before syncing, so one whose step
                                // fails or returns null is not retried with an older row in this
                                // pass.
                                if (!processedConversation.contains(conversationId)) {
                                    processedConversation.add(conversationId);

                                    // Group type 0 is synced as a single-party binding, and any
                                    // other value as a group conversation.
                                    int groupType = cr.getInt(42);
                                    if (groupType == 0) {
                                        SyncItem sItem = syncConversationBind(
                                                ctx, lsc.getMailboxId(), conversationId, cr);
                                        if (sItem != null) {
                                            convUpdateMap.put(conversationId, sItem);
                                        }
                                    } else {
                                        // A non-null result carries the contact group id in its id
                                        // field but is stored under the conversation id; the
                                        // second item built below updates the conversation's
                                        // messages.
                                        SyncItem sItem = syncGroupInfo(ctx, conversationId, cr);
                                        if (sItem != null) {
                                            groupUpdateMap.put(conversationId, sItem);

                                            // Copying group_member_ids makes getCvForUpdate write
                                            // the member id string as bind_id with REST_group_type
                                            // 1. The group name becomes the display name, and the
                                            // joined member numbers become bind_original_number.
                                            Cont.Acts.BindSync sync = new Cont.Acts.BindSync();
                                            sync.bind = new Cont.Acts.ContactBinding();
                                            sync.bind.group_member_ids = sItem.sync.bind.group_member_ids;
                                            sync.bind.displayName = sItem.sync.bind.group_name;

                                            sync.bind.hasContact = true;
                                            sync.bind.isPersonalContact = false;
                                            sync.bind.phoneNumber = sItem.sync.bind.extNumber;

                                            sItem = new SyncItem();
                                            sItem.id = conversationId;
                                            sItem.sync = sync;
                                            convUpdateMap.put(sItem.id, sItem);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable le) {
                        // A failing row is logged and the scan moves on to the next row, so one
                        // bad row does not abort the whole sync.
                        MktLog.e(LTAG, "sync (read): ", le);
                    }
                }
            }
        } catch (Throwable t) {
            // A failure outside the row loop, such as in the query itself, ends the sync with
            // false and writes nothing.
            MktLog.e(LTAG, "sync: ", t);
            return false;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        // Final termination check after the cursor is closed; the collected updates are applied
        // only past this point.
        if (lsc.isTerminated()) {
            return false;
        }
        updateDatabase(lsc.getContext(), updateList, groupUpdateMap, convUpdateMap);
        return true;
    }

    /**
     * Rebuilds a group conversation's member lists from current extension data. Returns an item
     * keyed by the group id when anything differs, or null when the group is unknown or unchanged.
     * An unparseable member id makes Long.parseLong throw out of this method, and the callers
     * catch and log it.
     */
    private static final SyncItem syncGroupInfo(Context ctx, long conversationId, Cursor cr) {
        ContactGroupHelper.ContactGroupInfo info = ContactGroupHelper.getRelatedGroupInfo(ctx, conversationId);
        if (info == null) {
            return null;
        }

        // Members are stored as parallel ';'-separated lists. The names are split with limit -1,
        // which keeps trailing empty names, so an empty last name still holds its index.
        String[] extMailboxIds = info.memberIds.split(";");
        String[] extNumbers = info.memberNumbers.split(";");
        String[] extDNames = info.memberDisplayNames.split(";", -1);
        Cont.Acts.ContactBinding bind = null;

        HashMap<Long, Cont.Acts.ContactBinding> contactsMap = new HashMap<Long, Cont.Acts.ContactBinding>();

        Cursor cursor = null;
        try {
            // One placeholder is added per member id: three ids give ",?,?,?", which is trimmed
            // below to "?,?,?" so the IN clause binds the id strings as arguments.
            StringBuilder inBuilder = new StringBuilder();

            for (int i = 0; i < extMailboxIds.length; i++) {
                MktLog.d(LTAG, "syncGroupInfo() : i:" + i);
                MktLog.d(LTAG, "syncGroupInfo() : MailboxId" + extMailboxIds[i]);
                MktLog.d(LTAG, "syncGroupInfo() : name: " + extDNames[i]);
                MktLog.d(LTAG, "syncGroupInfo() : number: " + extNumbers[i]);
                inBuilder.append(",?");
            }

            if (inBuilder.length() > 1) {
                inBuilder = inBuilder.deleteCharAt(0);
            }
            cursor = ctx.getContentResolver().query(
                    UriHelper.getUri("extensions", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()),
                    Projections.Extensions.EXTENSION_SUMMARY_PROJECTION,
                    "ext_mailboxId IN ( " + inBuilder.toString() + " ) ",
                    extMailboxIds,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                MktLog.d(LTAG, "syncGroupInfo() : extension cursor.getCount()" + cursor.getCount());
                do {
                    bind = new Cont.Acts.ContactBinding();
                    // Entries are keyed by column 8 and later looked up by the parsed member id;
                    // when a key repeats, the last row read wins.
                    bind.contact_id = cursor.getLong(8);
                    bind.displayName = cursor.getString(2);
                    bind.extNumber = cursor.getString(4);

                    final String fn = cursor.getString(6);
                    final String ln = cursor.getString(7);
                    bind.fromOrToName = ContactGroupHelper.getName(fn, ln);

                    contactsMap.put(bind.contact_id, bind);
                } while (cursor.moveToNext());
            } else {
                MktLog.d(LTAG, "syncGroupInfo() : extension cursor is null");
            }
        } catch (Throwable t) {
            // A failed lookup leaves contactsMap empty, so every positive member id below counts
            // as missing and is marked inactive.
            MktLog.e(LTAG, "syncGroupInfo query message table failed : ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Set when a member resolves to a different record, is dropped, or has a changed number or
        // name; it decides whether an item is returned.
        boolean changed = false;
        StringBuilder memberIds = new StringBuilder();
        StringBuilder memberNumbers = new StringBuilder();
        StringBuilder memberDisplayNames = new StringBuilder();

        StringBuilder groupNames = new StringBuilder();
        // Holds the resolved ids in member order; getSortedValue turns them into the search_value
        // column.
        long[] mailBoxIdArray = new long[extMailboxIds.length];

        for (int i = 0; i < extMailboxIds.length; i++) {
            long id = Long.parseLong(extMailboxIds[i]);

            // For an id of 0 or less, a company contact whose pin equals the member number
            // replaces the member and sets changed. Otherwise the member is kept with an inactive
            // name, and changed is left as it was.
            if (id <= 0) {
                bind = findCompanyContact(ctx, extNumbers[i]);
                if (bind == null) {
                    memberIds.append(id).append(";");
                    memberNumbers.append(extNumbers[i]).append(";");
                    memberDisplayNames.append(extDNames[i]).append(";");

                    String displayName = getInactiveContactName(ctx, extDNames[i], extNumbers[i]);
                    groupNames.append(displayName).append(", ");
                    mailBoxIdArray[i] = id;
                    MktLog.d(LTAG, "syncGroupInfo() bind is null: inactiveContactName: " + displayName);
                } else {
                    changed = true;
                    memberIds.append(bind.contact_id).append(";");
                    memberNumbers.append(extNumbers[i]).append(";");
                    memberDisplayNames.append(bind.displayName).append(";");
                    groupNames.append(bind.fromOrToName).append(", ");
                    mailBoxIdArray[i] = bind.contact_id;
                }
            } else if (!contactsMap.containsKey(id)) {
                memberIds.append(0).append(";");
                memberNumbers.append(extNumbers[i]).append(";");
                memberDisplayNames.append(extDNames[i]).append(";");

                String displayName = getInactiveContactName(ctx, extDNames[i], extNumbers[i]);
                groupNames.append(displayName).append(", ");
                mailBoxIdArray[i] = 0;
                changed = true;
                MktLog.d(LTAG, "syncGroupInfo() : contactsMap doesn't contain, inactiveContactName: " + displayName);
            } else {
                // A found member takes the current extension number and name into the rebuilt
                // lists; changed flips only if these differ from the stored values.
                bind = contactsMap.get(id);

                //if number or name changed, then we note it as changed and refresh ui
                if (!TextUtils.equals(extNumbers[i], bind.extNumber) ||
                        !TextUtils.equals(extDNames[i], bind.displayName)) {
                    changed = true;
                }

                memberIds.append(id).append(";");
                memberNumbers.append(bind.extNumber).append(";");
                memberDisplayNames.append(bind.displayName).append(";");
                groupNames.append(bind.fromOrToName).append(", ");
                mailBoxIdArray[i] = id;
            }
        }

        // Drops the trailing ';' from each member list, guarded by the member count.
        if (extMailboxIds.length > 0) {
            memberIds.deleteCharAt(memberIds.length() - 1);
            memberNumbers.deleteCharAt(memberNumbers.length() - 1);
            memberDisplayNames.deleteCharAt(memberDisplayNames.length() - 1);

            int delimiterLength = ", ".length();
            groupNames.delete(groupNames.length() - delimiterLength, groupNames.length() - 1);
        }

        MktLog.d(LTAG, "syncGroupInfo() : changed:" + changed);

        // Even with unchanged members, an update is forced when the stored group info differs from
        // the message row's columns 23 and 22, or from the rebuilt group name.
        if (!changed) {
            final String persistentNumbers = cr.getString(23);
            final String persistentDisplayNames = cr.getString(22);

            if (!TextUtils.equals(info.memberNumbers, persistentNumbers) ||
                    !TextUtils.equals(info.groupName, persistentDisplayNames) ||
                    !TextUtils.equals(info.groupName, groupNames.toString())) {
                changed = true;
            }
        }

        // The bind fields carry the group columns: extNumber holds the member numbers, displayName
        // the member names and lookup_key the sorted id value, as getCvForGroupUpdate maps them.
        if (changed) {
            SyncItem sItem = new SyncItem();
            sItem.id = info.groupId;
            Cont.Acts.BindSync sync = new Cont.Acts.BindSync();
            sync.bind = new Cont.Acts.ContactBinding();
            sync.bind.group_member_ids = memberIds.toString();
            sync.bind.group_name = groupNames.toString();
            sync.bind.extNumber = memberNumbers.toString();
            sync.bind.displayName = memberDisplayNames.toString();
            sync.bind.lookup_key = ContactGroupHelper.getSortedValue(mailBoxIdArray);
            sItem.sync = sync;

            return sItem;
        }

        return null;
    }

    /**
     * Adds the inactive suffix resource at most once. A name without the suffix gets it, and a
     * name that already contains it is kept. An empty name falls back to the number, so name ""
     * with number "101" gives "101" followed by the suffix.
     */
    private static final String getInactiveContactName(Context ctx, String displayName, String number) {
        String newName = null;
        String inactiveSuffix = ctx.getString(R.string.message_extension_inactive);

        if (!TextUtils.isEmpty(displayName)) {
            if (displayName.contains(inactiveSuffix)) {
                newName = displayName;
            } else {
                newName = displayName + inactiveSuffix;
            }
        } else {
            newName = number + inactiveSuffix;
        }

        MktLog.d(LTAG, "getInactiveContactName() : newName:" + newName);

        return newName;
    }

    /**
     * Finds an extension whose pin equals phoneNumber and returns a company binding from the first
     * matching row, or null when no row matches or the query fails. The column 8 value serves as
     * both phoneId and contact_id.
     */
    public static final Cont.Acts.ContactBinding findCompanyContact(Context ctx, String phoneNumber) {
        Cursor cursor = null;
        Cont.Acts.ContactBinding bind = null;
        try {
            cursor = ctx.getContentResolver().query(
                    UriHelper.getUri("extensions", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()),
                    Projections.Extensions.EXTENSION_SUMMARY_PROJECTION,
                    "pin = ? ",
                    new String[]{phoneNumber},
                    null);


            if (cursor != null && cursor.moveToFirst()) {
                bind = new Cont.Acts.ContactBinding();
                bind.displayName = cursor.getString(2);
                bind.isPersonalContact = false;
                bind.hasContact = true;
                bind.phoneId = cursor.getLong(8);
                bind.contact_id = bind.phoneId;

                final String fn = cursor.getString(6);
                final String ln = cursor.getString(7);
                bind.fromOrToName = ContactGroupHelper.getName(fn, ln);
            }
        } catch (Throwable t) {
            MktLog.e(LTAG, "findCompanyContact error: " + t.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bind;
    }

    /**
     * Re-syncs one conversation in the current user's mailbox. It uses the first row the unsorted
     * query returns and the same single-party or group branch as sync. It returns quietly when no
     * message matches, and writes through updateDatabase without a per-message list.
     */
    public final static void syncConversation(final Context ctx, long conversationId) {
        long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        final Uri uri = UriHelper.getUri("messages", mailboxId);
        Cursor cr = null;
        String where = "REST_conversationId=" + conversationId;
        HashMap<Long, SyncItem> groupUpdateMap = new HashMap<Long, SyncItem>();
        HashMap<Long, SyncItem> convUpdateMap = new HashMap<Long, SyncItem>();

        try {
            cr = ctx.getContentResolver().query(uri,
                    MessagesProjection.SUMMARY_PROJECTION,
                    where, null, null);

            // Nothing to sync; returning inside the try still runs the finally block that closes
            // the cursor.
            if (cr == null || !cr.moveToFirst()) {
                return;
            }

            int groupType = cr.getInt(42);

            if (groupType == 0) {
                SyncItem sItem = syncConversationBind(
                        ctx, mailboxId, conversationId, cr);
                if (sItem != null) {
                    convUpdateMap.put(conversationId, sItem);
                }
            } else {
                SyncItem sItem = syncGroupInfo(ctx, conversationId, cr);
                if (sItem != null) {
                    groupUpdateMap.put(conversationId, sItem);

                    // Same conversation item as in sync: the copied member ids make getCvForUpdate
                    // mark the rows as group type 1.
                    Cont.Acts.BindSync sync = new Cont.Acts.BindSync();
                    sync.bind = new Cont.Acts.ContactBinding();
                    sync.bind.group_member_ids = sItem.sync.bind.group_member_ids;
                    sync.bind.displayName = sItem.sync.bind.group_name;

                    sync.bind.hasContact = true;
                    sync.bind.isPersonalContact = false;
                    sync.bind.phoneNumber = sItem.sync.bind.extNumber;

                    sItem = new SyncItem();
                    sItem.id = conversationId;
                    sItem.sync = sync;
                    convUpdateMap.put(sItem.id, sItem);
                }
            }
        } catch (Throwable t) {
            // A failure is logged, and updateDatabase still runs with whatever was collected,
            // possibly nothing.
            MktLog.e(LTAG, "sync: ", t);
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }

        updateDatabase(ctx, null, groupUpdateMap, convUpdateMap);
    }

    /**
     * Builds a binding from one message row. Column 17 holds a validity flag: -1 means not yet
     * computed, so validity is derived from the displayed number, written back through
     * updateValidBind and then used as 1 or 0. A flag of 0 yields an invalid bind with no number.
     */
    public static Cont.Acts.ContactBinding readSyncBind(final Context ctx, final Cursor cr) {
        Cont.Acts.ContactBinding bind = new Cont.Acts.ContactBinding();
        long validIdx = cr.getLong(17);
        String originalNumber = cr.getString(18);

        // Bind does not exist
        if (validIdx == -1) {
            String actualNumber = MessageUtils.getDisplayPhoneNumber(cr);
            ContactPhoneNumber cpn = new ContactPhoneNumber(actualNumber);
            boolean isValid = cpn != null && cpn.isValid;
            originalNumber = actualNumber;

            MessageUtils.updateValidBind(ctx, cr.getLong(0), isValid, actualNumber);
            validIdx = isValid ? 1 : 0;
        }

        if (validIdx == 0) {
            bind.isValid = false;
        } else {
            // For any nonzero flag, validity is recomputed from the stored or just-derived number.
            // Contact fields are read only when the number is valid and column 19 is positive.
            bind.originalNumber = originalNumber;
            bind.cpn = new ContactPhoneNumber(bind.originalNumber);
            bind.isValid = bind.cpn.isValid;

            if (bind.isValid) {
                bind.hasContact = cr.getLong(19) > 0;

                if (bind.hasContact) {
                    bind.phoneId = cr.getLong(21);
                    bind.displayName = cr.getString(22);
                    // The personal-contact flag comes from column 20 being positive;
                    // getCvForUpdate writes phoneNumberTag only for personal contacts.
                    bind.isPersonalContact = (cr.getLong(20) > 0);
                    bind.phoneNumber = cr.getString(23);
                    bind.phoneNumberTag = cr.getString(41);
                }
            }
        }

        return bind;
    }

    /**
     * Writes one message's binding directly, outside any batch; failures are only logged.
     */
    public static void updateMessagesBind(final Context ctx, long mailboxId, long baseId, Cont.Acts.BindSync sync) {
        try {
            Uri uri = UriHelper.getUri("messages", mailboxId, baseId);
            ContentValues cv = getCvForUpdate(sync);
            ctx.getContentResolver().update(uri, cv, null, null);
        } catch (Throwable t) {
            MktLog.e(LTAG, "updateMessagesBind error: " + t.toString());
        }
    }

    /**
     * Syncs a single-party conversation from its newest row. Returns an item keyed by the
     * conversation id, or null when nothing needs writing or any error occurs. INVALID_RECORD with
     * a stored name is only traced and yields null.
     */
    public static SyncItem syncConversationBind(Context ctx, long mailboxId, long conversationId, Cursor cr) {
        try {
            SyncItem sItem = new SyncItem();
            sItem.id = conversationId;
            String displayName = cr.getString(22);
            int msgType = cr.getInt(3);
            int direction = cr.getInt(25);
            String inactiveName = ctx.getString(R.string.message_extension_inactive);
            Cont.Acts.ContactBinding bind = readSyncBind(ctx, cr);
            Cont.Acts.BindSync sync = Cont.Acts.syncBind(ctx, mailboxId, bind);

            if (sync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD
                    && !TextUtils.isEmpty(displayName)) {

                Cont.Acts.bindSyncTrace(
                        ctx, sync, LTAG, "", sItem.id);
            } else if (sync.syncState == Cont.Acts.BindSync.State.NOT_CHANGED
                    && !TextUtils.isEmpty(displayName)) {
                // Only the inactive suffix may need to be added
                if (msgType == 20 &&
                        !sync.bind.hasContact && !displayName.contains(inactiveName)) {
                    displayName += inactiveName;
                    sItem.sync = sync;
                    sItem.sync.bind.msgType = msgType;
                    sItem.sync.bind.direction = direction;
                    sItem.sync.bind.displayName = displayName;
                    return sItem;
                }
            } else {
                Cont.Acts.bindSyncTrace(
                        ctx, sync, LTAG, "", sItem.id);

                sItem.sync = sync;
                sItem.sync.bind.msgType = msgType;
                sItem.sync.bind.direction = direction;

                // Direction 1 takes the name from column 11 and, for type 20, the number from
                // column 27; any other direction uses columns 9 and 26.
                if (1 == sItem.sync.bind.direction) {
                    if (10 == sItem.sync.bind.msgType) {
                        sItem.sync.bind.fromOrToName = cr.getString(11);
                    } else if (20 == sItem.sync.bind.msgType) {
                        sItem.sync.bind.extNumber = cr.getString(27);

                        sItem.sync.bind.fromOrToName = cr.getString(11);

                        // Without a contact, the stored name is kept with the suffix added at most
                        // once, so repeated syncs don't stack suffixes.
                        if (!sItem.sync.bind.hasContact) {
                            if (!displayName.contains(inactiveName)) {
                                displayName += inactiveName;
                            }
                            sItem.sync.bind.displayName = displayName;
                        }
                    }
                } else {
                    if (10 == sItem.sync.bind.msgType) {
                        sItem.sync.bind.fromOrToName = cr.getString(9);
                    } else if (20 == sItem.sync.bind.msgType) {
                        sItem.sync.bind.extNumber = cr.getString(26);

                        sItem.sync.bind.fromOrToName = cr.getString(9);

                        if (!sItem.sync.bind.hasContact) {
                            if (!displayName.contains(inactiveName)) {
                                displayName += inactiveName;
                            }
                            sItem.sync.bind.displayName = displayName;
                        }
                    }
                }

                return sItem;
            }
        } catch (Throwable t) {
            MktLog.e(LTAG, "sync: ", t);
        }
        return null;
    }

    /**
     * Picks the first non-blank value among the bound display name and fromOrToName. After those
     * it uses the local canonical number for a valid bind, and otherwise the raw number or, if
     * that is blank too, the localized unknown-name string.
     */
    private static String getDisplayName(Cont.Acts.BindSync sync) {
        String displayName = sync.bind.displayName;

        // For inactive or non-contact messages
        if (displayName == null || displayName.trim().length() == 0) {
            displayName = sync.bind.fromOrToName;
            if (displayName == null || displayName.trim().length() == 0) {
                if (sync.bind.isValid) {
                    displayName = sync.bind.cpn.getLocalCanonical();
                } else {
                    if (sync.bind.cpn != null && sync.bind.cpn.getNumRaw() != null &&
                            sync.bind.cpn.getNumRaw().trim().length() > 0) {
                        displayName = sync.bind.cpn.getNumRaw();
                    } else {
                        displayName = IxleVanApp.getContextRC().getString(R.string.calllog_display_name_unknown);
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * Maps a binding onto message columns. An empty member id string means a single-party binding
     * (bind_id is phoneId, REST_group_type 0). Otherwise bind_id takes the ';'-joined member ids
     * and REST_group_type is 1.
     */
    private static ContentValues getCvForUpdate(Cont.Acts.BindSync sync) {
        ContentValues cv = new ContentValues();
        cv.put("bind_has_contact",
                (sync.bind.hasContact ? 1 : 0));

        if (TextUtils.isEmpty(sync.bind.group_member_ids)) {
            cv.put("bind_id", sync.bind.phoneId);
            cv.put("REST_group_type", 0);
        } else {
            cv.put("bind_id", sync.bind.group_member_ids);
            cv.put("REST_group_type", 1);
        }

        cv.put("bind_is_personal_contact",
                (sync.bind.isPersonalContact ? 1 : 0));

        // A contact number takes precedence over the message's original number for
        // bind_original_number.
        if (!TextUtils.isEmpty(sync.bind.phoneNumber)) {
            cv.put("bind_original_number", sync.bind.phoneNumber);
        } else {
            cv.put("bind_original_number", sync.bind.originalNumber);
        }

        if (sync.bind.isPersonalContact) {
            cv.put("bind_phone_type",
                    sync.bind.phoneNumberTag);
        }

        // The chosen name is stored as is in bind_display_name and, after
        // PhoneUtils.parseDisplayName, in display_name.
        String displayName = getDisplayName(sync);
        cv.put("bind_display_name", displayName);
        cv.put("display_name", PhoneUtils.parseDisplayName(displayName));
        return cv;
    }

    /**
     * Writes back the group values that syncGroupInfo packed into the bind fields, each to its
     * group column.
     */
    private static ContentValues getCvForGroupUpdate(Cont.Acts.BindSync sync) {
        ContentValues cv = new ContentValues();
        cv.put("group_name",
                sync.bind.group_name);
        cv.put("contact_member_ids",
                sync.bind.group_member_ids);
        cv.put("contact_member_numbers",
                sync.bind.extNumber);
        cv.put("contact_member_display_names",
                sync.bind.displayName);
        cv.put("search_value",
                sync.bind.lookup_key);
        return cv;
    }

    /**
     * Builds one operation list and applies it as a single batch: group updates, then per-message
     * updates, then conversation updates that touch every message row matching
     * REST_conversationId. Null or empty collections are skipped, and a batch failure is logged,
     * not rethrown.
     */
    private static void updateDatabase(
            final Context ctx,
            final ArrayList<SyncItem> up,
            final HashMap<Long, SyncItem> groupUpdateMap,
            final HashMap<Long, SyncItem> convUpdateMap) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Every URI uses the current user's mailbox from settings, not the mailbox of the sync
        // control.
        long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();

        if (groupUpdateMap != null && groupUpdateMap.size() > 0) {
            for (SyncItem item : groupUpdateMap.values()) {
                // item.id here is the group id set by syncGroupInfo, not the conversation id used
                // as the map key.
                Uri uri = UriHelper.getUri("contact_group", mailboxId, item.id);
                ops.add(ContentProviderOperation.newUpdate(uri).withValues(getCvForGroupUpdate(item.sync)).build());
            }
        }

        if (up != null && up.size() > 0) {
            for (SyncItem item : up) {
                Uri uri = UriHelper.getUri("messages", mailboxId, item.id);
                ops.add(ContentProviderOperation.newUpdate(uri).withValues(getCvForUpdate(item.sync)).build());
            }
        }

        if (convUpdateMap != null && convUpdateMap.size() > 0) {
            Uri uri = UriHelper.getUri("messages", mailboxId);
            String sel = "REST_conversationId=?";
            // Operations apply in list order, so a conversation update follows any per-message
            // update on the same rows and its values are the ones left.
            for (SyncItem item : convUpdateMap.values()) {
                ops.add(ContentProviderOperation.newUpdate(uri).withSelection(sel, new String[]{String.valueOf(item.id)}).withValues(getCvForUpdate(item.sync)).build());
            }
        }

        try {
            ContentProviderResult[] res = ctx.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
            // The affected-row count of each operation is logged, at error level.
            for (ContentProviderResult r : res) {
                MktLog.e(LTAG, "updateDatabase() : count: " + r.count);
            }
        } catch (Throwable e) {
            MktLog.e(LTAG, "updateDatabase() failed: " + e.toString(), e);
        }
    }
}
