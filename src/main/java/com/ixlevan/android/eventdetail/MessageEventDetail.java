/*
 * Loads one message record from the content URI in the launching intent and works out who the
 * other party is, for a message detail screen. The constructor queries the message cursor and
 * registers observers. bindContactInfo re-queries that cursor, reconciles the stored contact
 * binding, falls back to a lookup by number, and keeps the result, with any extension cursor it
 * owns, in mContactInfo. getDetailBetweenView must run before getBlockStateLabel or
 * updateDetailHeader, and updateDetailHeader reads mMessageItem and mBsync, which a successful
 * bindContactInfo sets. onDestroy unregisters the observers and closes every cursor the class
 * opened.
 */
package com.ixlevan.android.eventdetail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.ExtensionEntryAdapter;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.MessageItem;
import com.ixlevan.android.messages.MessagesProjection;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ringcentralapp.android.R;

public class MessageEventDetail extends EventDetailBase {
    private Context mContext;
    private Uri mMessageUri;
    private boolean mIsSMS;
    /**
     * Starts true, so isKnownContact reports false until bindContactInfo finds a matching contact.
     */
    private boolean mIsUnknown = true;
    /**
     * When true, a changed binding found by bindContactInfo is written back through MessagesSync.
     * The message observer clears it, and bindContactInfo sets it true again only on its
     * fallthrough path, that is, an empty cursor or a caught error.
     */
    private boolean mNeedSync = true;

    private MessageItem mMessageItem;
    private EventDetailUtils.EventDetailContactInfo mContactInfo = null;
    private boolean mHasContact;
    private boolean mIsPersonal;
    private Cont.Acts.BindSync mBsync;
    private ContentResolver mResolver;

    /**
     * Summary-projection cursor over mMessageUri. It is opened in the constructor, requeried on
     * every bind and closed in onDestroy; both observers ignore changes once it is closed.
     */
    private Cursor mCursor;
    private boolean mIsCompanyContact = false;

    private TextView mMessageTime;
    private TextView mBetweenInfo;
    private TextView mTvContactLocation;
    private TextView mBetween_information_title;
    private TextView mBlockedNumberTextView;
    private View mBetween_root;
    /**
     * Registered in initObserver on the phone-number and extension URIs, descendants included.
     * While the message cursor is open it only forwards to the base class's
     * mOnContactChangedListener, logging any error instead of propagating it.
     */
    private final ContentObserver didPhoneNumberObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mCursor != null && !mCursor.isClosed()) {
                try {
                    if (null != mOnContactChangedListener) {
                        mOnContactChangedListener.onContactInfoChanged();
                    }
                } catch (Throwable e) {
                    QaLog.e("[RC]MessageEventDetail", "onChange() error: " + e.getMessage());
                }
            }
        }

    };

    /**
     * Attached to the message cursor itself; it differs from the phone-number observer only in
     * clearing mNeedSync.
     */
    private final ContentObserver mMessageObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mCursor != null && !mCursor.isClosed()) {
                try {
                    // This is cleared before the listener runs, so any rebind that the listener
                    // starts does not write the binding back.
                    mNeedSync = false;
                    if (null != mOnContactChangedListener) {
                        mOnContactChangedListener.onContactInfoChanged();
                    }
                } catch (Throwable e) {
                    QaLog.e("[RC]MessageEventDetail", "onChange() error: " + e.getMessage());
                }
            }
        }

    };

    /**
     * Runs the query on the calling thread. The field initialisers create Handlers with no
     * argument, so the thread needs a Looper. The "isSMS" extra defaults to false, which selects
     * the non-SMS header layout.
     */
    public MessageEventDetail(Context context, Intent intent) {
        this.mContext = context;
        mMessageUri = intent.getData();
        mIsSMS = intent.getBooleanExtra("isSMS", false);

        MktLog.d("[RC]MessageEventDetail", "Event detail mMessageUri: " + mMessageUri);
        mResolver = context.getContentResolver();
        mCursor = mResolver.query(mMessageUri, MessagesProjection.SUMMARY_PROJECTION, null, null, null);
        initObserver();
    }

    public boolean isKnownContact() {
        return !mIsUnknown;
    }

    public void onPause() {

    }

    /**
     * Each unregister has its own try block, so a failure there still lets the cursors below be
     * closed. The extension cursor belongs to mContactInfo and is closed here too.
     */
    public void onDestroy() {
        if (didPhoneNumberObserver != null) {
            try {
                mContext.getContentResolver().unregisterContentObserver(didPhoneNumberObserver);
            } catch (Throwable e) {
                MktLog.e("[RC]MessageEventDetail", "unregister didPhoneNumberObserver " + e.toString());
            }
        }
        if (mMessageObserver != null) {
            try {
                mCursor.unregisterContentObserver(mMessageObserver);
            } catch (Throwable e) {
                MktLog.e("[RC]MessageEventDetail", "unregister calllogEventDetail ContentObserver " + e.toString());
            }
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }

        if (mContactInfo != null && mContactInfo.extCursor != null && !mContactInfo.extCursor.isClosed()) {
            mContactInfo.extCursor.close();
        }
    }

    /**
     * Caches the header views and hides the root; updateDetailHeader makes it visible again.
     */
    public void getDetailBetweenView(View view) {
        mBetween_root = view;
        mBetween_root.setVisibility(View.GONE);

        mBetweenInfo = (TextView) view.findViewById(R.id.between_information);
        mMessageTime = (TextView) view.findViewById(R.id.time);
        mTvContactLocation = (TextView) view.findViewById(R.id.location);
        mBetween_information_title = (TextView) view.findViewById(R.id.between_information_title);
        mBlockedNumberTextView = (TextView) view.findViewById(R.id.blocked_number_label);
    }

    /**
     * Showing the label is a side effect of fetching it, and mBlockedNumberTextView is only set
     * once getDetailBetweenView has run.
     */
    public TextView getBlockStateLabel() {
        mBlockedNumberTextView.setVisibility(View.VISIBLE);
        return mBlockedNumberTextView;
    }

    public boolean isCompanyContact() {
        return mIsCompanyContact;
    }

    /**
     * Returns null when the binding reports an invalid record, leaving mContactInfo unchanged. On
     * an empty cursor or any caught error it returns the previous mContactInfo, which is null
     * before the first success. Otherwise it builds a fresh info object, stores it and returns it.
     */
    public EventDetailUtils.EventDetailContactInfo bindContactInfo() {
        EventDetailUtils.EventDetailContactInfo contactInfo = null;

        try {

            // Requery so the values changed since the cursor was opened or last bound are read.
            mCursor.requery();
            if (mCursor.moveToFirst()) {
                mIsCompanyContact = false;
                // Column 1 holds the mailbox id as text. A non-numeric value throws there, is
                // caught below, and the previous info is returned.
                Long mMailboxId = Long.parseLong(mCursor.getString(1));
                Long mRecordId = mCursor.getLong(0);
                Cont.Acts.ContactBinding bind = MessagesQuery.readSyncBind(mContext, mCursor);
                mBsync = Cont.Acts.syncBind(mContext, mMailboxId, bind);
                if (mBsync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD) {
                    Cont.Acts.bindSyncTrace(mContext, mBsync, "[RC]MessageEventDetail",
                            "dataChanged", mRecordId);
                    return null;
                }

                // Any state other than NOT_CHANGED is traced. It is persisted and marked unchanged
                // only while mNeedSync is true, so after an observer-driven rebind the state stays
                // changed.
                if (mBsync.syncState != Cont.Acts.BindSync.State.NOT_CHANGED) {
                    Cont.Acts.bindSyncTrace(mContext, mBsync, "[RC]MessageEventDetail",
                            "dataChanged", mRecordId);
                    if (mNeedSync) {
                        MessagesSync.updateMessagesBind(mContext, mMailboxId,
                                mRecordId, mBsync);
                        mBsync.syncState = Cont.Acts.BindSync.State.NOT_CHANGED;
                    }
                }
                // The message fields come from the cursor row, then the binding's contact ids
                // overwrite the item's own.
                mMessageItem = MessagesQuery.readMessageItem(mContext, mCursor);
                mMessageItem.cpn = new ContactPhoneNumber(
                        mMessageItem.fromPhoneNormalizedNumber);
                mMessageItem.contact_id = mBsync.bind.contact_id;
                mMessageItem.lookup_key = mBsync.bind.lookup_key;
                mMessageItem.phone_id = mBsync.bind.phoneId;
                mHasContact = mBsync.bind.hasContact;
                mIsPersonal = mBsync.bind.isPersonalContact;

                // For a bound contact, a company entry uses the bound phoneId as contactID and
                // loads extension data, while a personal entry uses the bound contact_id.
                if (mHasContact) {
                    mIsUnknown = false;
                    if (!mIsPersonal) {
                        mIsCompanyContact = true;
                        contactInfo = initCompanyData(mMailboxId);
                        contactInfo.contactID = mBsync.bind.phoneId;
                    } else {
                        contactInfo = new EventDetailUtils.EventDetailContactInfo();
                        contactInfo.contactID = mBsync.bind.contact_id;
                    }
                    contactInfo.displayName = mBsync.bind.displayName;
                    contactInfo.phoneID = mMessageItem.phone_id;
                    contactInfo.phoneNumber = mMessageItem.fromPhoneNormalizedNumber;
                    contactInfo.lookupKey = mMessageItem.lookup_key;
                }

                // if sync data is empty, used to bind
                if (!mHasContact || contactInfo == null) {
                    contactInfo = EventDetailUtils.bindContactByNumber(mContext,
                                                                       mMessageItem.fromPhoneNormalizedNumber);

                    if (contactInfo != null) {
                        mIsUnknown = false;
                        // A company match gets its extension cursor keyed by phoneID and its entry
                        // sections built from that cursor.
                        if (!contactInfo.isPersonal) {
                            mIsCompanyContact = true;
                            initExtensionCursor(mMailboxId, contactInfo.phoneID,
                                                contactInfo);

                            if (contactInfo.sections == null
                                    || contactInfo.sections.size() == 0) {
                                contactInfo.sections = new SparseArray<>();
                            }

                            ContactUtils.buildEntries(mContext,
                                                      contactInfo.extCursor, contactInfo.sections);

                            // Column 3 of the extension cursor, positioned on its first row by
                            // initExtensionCursor, is read as the extension checked for a
                            // department.
                            String ext = contactInfo.extCursor.getString(3);
                            contactInfo.isDeptExtension = RCMProviderHelper
                                                          .isDeptExtension(mContext, ext);
                        }
                    } else {
                        // No match: the name comes from the message and the number from the
                        // binding's original number.
                        mIsUnknown = true;
                        contactInfo = new EventDetailUtils.EventDetailContactInfo();
                        contactInfo.displayName = mMessageItem.displayName;
                        contactInfo.phoneNumber = mBsync.bind.originalNumber;
                    }
                }
                // The previous info's extension cursor is closed before it is replaced, so only
                // the current info keeps one open.
                if (mContactInfo != null && mContactInfo.extCursor != null
                        && !mContactInfo.extCursor.isClosed()) {
                    mContactInfo.extCursor.close();
                }
                mContactInfo = contactInfo;
                return mContactInfo;
            }
        } catch (Throwable e) {
            MktLog.e("[RC]MessageEventDetail", "bindContactInfo() error: " + e.getMessage());
        }
        mNeedSync = true;
        return mContactInfo;
    }

    /**
     * One observer instance serves both resolver URIs. The extensions URI uses the current mailbox
     * id as read at construction, so a later mailbox switch is not followed.
     */
    private void initObserver() {

        mCursor.registerContentObserver(mMessageObserver);

        mResolver.registerContentObserver(UriHelper.getUri("phone_numbers_without_mailbox_id"),
                                          true, didPhoneNumberObserver);
        mResolver.registerContentObserver(UriHelper.getUri("extensions",
                                          CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()),
                                          true,
                                          didPhoneNumberObserver);
    }

    /**
     * Needs mMessageItem, which only a successful bindContactInfo sets.
     */
    public void setNameAfterUpdate(TextView mTvDisplayName) {
        mTvDisplayName.setText(mMessageItem.displayName);
    }

    public void updateDetailHeader() {
        // common info
        String phoneTypeOrLocation = getMessagePhoneTypeOrLocation(mBsync,
                                     mMessageItem);
        // An empty or null location, as for every non-SMS type, hides the row.
        if (!TextUtils.isEmpty(phoneTypeOrLocation)) {
            mTvContactLocation.setVisibility(View.VISIBLE);
            mTvContactLocation.setText(phoneTypeOrLocation);
        } else {
            mTvContactLocation.setVisibility(View.GONE);
        }

        // For a fax the duration field is a page count. For example, 3 pages selects the plural
        // fax_pages string and gives " (…)" around it, while 1 or 0 selects fax_page. Other types
        // apart from voice get no suffix.
        String duration = "";
        if (mMessageItem.messageType
                .equals(MessagePOJO.MessageType.VOICE)) {
            duration = " (" + LabelsUtils.getLengthLabel(mMessageItem.duration)
                       + ")";
        } else if (mMessageItem.messageType
                   .equals(MessagePOJO.MessageType.FAX)) {
            if (mMessageItem.duration > 1) {
                duration = mContext.getResources().getString(
                               R.string.fax_pages, mMessageItem.duration);
            } else {
                duration = mContext.getResources().getString(
                               R.string.fax_page, mMessageItem.duration);
            }
            duration = " (" + duration + ")";
        }

        // For SMS this text is replaced below with a "last message" prefix and no duration suffix.
        mMessageTime.setVisibility(View.VISIBLE);
        mMessageTime.setText(LabelsUtils.getDateLabel(mMessageItem.dateTime)
                             + "  "
                             + LabelsUtils.getTimeLabel(mMessageItem.dateTime)
                             + duration);
        // If is SMS
        mBetween_root.setVisibility(View.VISIBLE);
        if (mIsSMS) {
            mMessageTime.setText(mContext.getResources().getString(
                                     R.string.last_message)
                                 + " "
                                 + LabelsUtils.getDateLabel(mMessageItem.dateTime)
                                 + "  "
                                 + LabelsUtils.getTimeLabel(mMessageItem.dateTime));
            // Built as own number, the connector string, then the other party, both sides chosen
            // by message type and direction.
            String betweenInfo = getMyPhone(mMessageItem)
                                 + mContext
                                 .getString(R.string.conversation_between_and)
                                 + getYourPhone(mMessageItem);
            mBetweenInfo.setText(betweenInfo);
            mBetweenInfo.setVisibility(View.VISIBLE);
            mBetween_information_title.setVisibility(View.VISIBLE);
        } else {
            mBetween_information_title.setVisibility(View.GONE);
        }
    }

    /**
     * contactInfo is new, so the sections check always creates an empty SparseArray before the
     * entries are built into it.
     */
    private EventDetailUtils.EventDetailContactInfo initCompanyData(
        long mailBoxId) {
        EventDetailUtils.EventDetailContactInfo contactInfo = new EventDetailUtils.EventDetailContactInfo();
        if (contactInfo.sections == null || contactInfo.sections.size() == 0) {
            contactInfo.sections = new SparseArray<>();
        }

        // Reads mBsync, so it must run after syncBind has set mBsync in bindContactInfo.
        initExtensionCursor(mailBoxId, mBsync.bind.phoneId, contactInfo);

        ContactUtils.buildEntries(mContext, contactInfo.extCursor,
                                  contactInfo.sections);

        // Reads column 3 of the extension cursor, assuming initExtensionCursor positioned it on a
        // row.
        String ext = contactInfo.extCursor.getString(3);
        contactInfo.isDeptExtension = RCMProviderHelper.isDeptExtension(mContext,
                                      ext);

        return contactInfo;
    }

    /**
     * Matches rows whose _id or ext_mailboxId equals id and leaves the cursor open on its first
     * row, owned by contactInfo. extUri is set only when a row exists.
     */
    private void initExtensionCursor(long curMailBoxId, long id,
                                     EventDetailUtils.EventDetailContactInfo contactInfo) {

        contactInfo.extCursor = mContext.getContentResolver().query(
                                    UriHelper.getUri("extensions",
                                            curMailBoxId),
                                    ExtensionEntryAdapter.EXTENSION_PROJECTION, "_id = ? OR ext_mailboxId = ? ",
                                    new String[]{String.valueOf(id),
                                                 String.valueOf(id)}, null);
        if (contactInfo.extCursor != null && contactInfo.extCursor.moveToFirst()) {
            long _id = contactInfo.extCursor.getLong(0);
            contactInfo.extUri = UriHelper.getUri("extensions",
                                                  curMailBoxId, _id);
        }
    }

    private String getMessagePhoneTypeOrLocation(Cont.Acts.BindSync bsync, MessageItem mi) {
        // Only the location is used; the bsync argument is not read.
        return getLocation(mi);
    }

    // 10 is SMS, 20 is pager; direction 0 is inbound
    private String getLocation(MessageItem mi) {
        String location = null;
        if (mi.messageType.getValue() == 10) {
            if (mi.direction == 0) {
                location = mi.fromLocation;
            } else {
                location = mi.toLocation;
            }
        }
        return location;
    }

    /**
     * Picks the user's own side. For SMS that is the to-number when inbound and the from-number
     * when outbound, parsed to its local canonical form. For pager, a message to a department uses
     * the account PIN, otherwise the matching extension number. Other types return "".
     */
    private String getMyPhone(MessageItem mi) {
        String myPhone = "";
        if (mi.messageType.getValue() == 10) {
            if (mi.direction == 0) {
                myPhone = mi.toPhone;
            } else {
                myPhone = mi.fromPhone;
            }
            PhoneNumber phoneNumber = PhoneUtils.getParser().parse(myPhone);
            myPhone = phoneNumber.localCanonical;
        } else if (mi.messageType.getValue() == 20) {
            if (mi.pagerToDepartment) {
                myPhone = RCMProviderHelper.getAccountPin(mContext);
            } else if (mi.direction == 0) {
                myPhone = mi.toExtPhone;
            } else {
                myPhone = mi.fromExtPhone;
            }
        }
        return myPhone;
    }

    /**
     * Mirrors getMyPhone for the other party. A pager message to a department always uses
     * toExtPhone, whatever the direction.
     */
    private String getYourPhone(MessageItem mi) {
        String yourPhone = "";
        if (mi.messageType.getValue() == 10) {
            if (mi.direction == 0) {
                yourPhone = mi.fromPhone;
            } else {
                yourPhone = mi.toPhone;
            }
            PhoneNumber phoneNumber = PhoneUtils.getParser().parse(yourPhone);
            yourPhone = phoneNumber.localCanonical;
        } else if (mi.messageType.getValue() == 20) {
            if (mi.pagerToDepartment) {
                yourPhone = mi.toExtPhone;
            } else if (mi.direction == 0) {
                yourPhone = mi.fromExtPhone;
            } else {
                yourPhone = mi.toExtPhone;
            }
        }
        return yourPhone;
    }

}
