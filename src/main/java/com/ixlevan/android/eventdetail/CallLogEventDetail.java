/*
 * Shows the detail of one call-log entry: it loads the row by id, works out whether the caller is
 * a personal contact, a company extension or unknown, and fills the header views with status,
 * location, date and duration. The constructor opens a cursor on the row and registers observers.
 * getDetailBetweenView must run before the header methods, because it looks up the views they
 * write to. bindContactInfo must run before updateDetailHeader or setNameAfterUpdate, because
 * those read mCallLogItem, which it sets. The observers only notify the listener, and onDestroy
 * unregisters them and closes every cursor this class holds.
 */
package com.ixlevan.android.eventdetail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.calllog.CallLogQuery;
import com.ixlevan.android.calllog.CallLogSync;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.ExtensionEntryAdapter;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.LogsUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

public class CallLogEventDetail extends EventDetailBase {

	/**
	 * Starts true, so isKnownContact reports false until bindContactInfo finds a contact.
	 */
	private boolean mIsUnknown = true;
	private boolean mIsInterCom = false;
	private LogsUtils util;
	private CallLogQuery.CallLogItem mCallLogItem;
	private String callLogId;
	/**
	 * The call-log observer clears this so the bind that follows a call-log change skips
	 * CallLogSync.updateCallLogBind. Each bind that reaches its end sets it back to true.
	 */
	private boolean mNeedSync = true;
	private Context mContext;
	private TextView mBetweenInfo;
	private TextView mTvContactLocation, mTvCallLogTime;
	private TextView mBetweenInformationTitle;
	private String mPhoneTag = "";
	private boolean mHasContact;
	private boolean mIsPersonal;
	private boolean mIsCompanyContact = false;
	private Cursor mCursor;
	private ContentResolver mResolver;
	/**
	 * Result of the last complete bind. It owns its extCursor, which is closed when the result is
	 * replaced and in onDestroy.
	 */
	private EventDetailUtils.EventDetailContactInfo mContactInfo = null;
	
	public CallLogEventDetail(Context context, Intent intent) {
		mContext = context;
		mResolver = mContext.getContentResolver();
		callLogId = intent.getStringExtra("calllog_id");
		mIsInterCom = intent.getBooleanExtra("istercom", false);
		// REST API accounts key rows by REST_CALL_LOG_ID and others by CSYNC_RECORD_ID. Both query
		// the current mailbox's call_log URI with the same "calllog_id" extra.
		if (UserInfo.isRestApiEnabled(context)) {
			mCursor = mResolver.query(
					UriHelper.getUri("call_log", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
					CallLogQuery.CALLLOG_SUMMARY_PROJECTION, "REST_CALL_LOG_ID = ? ",
					new String[] { callLogId }, null);
		} else {
			mCursor = mResolver.query(
					UriHelper.getUri("call_log", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
					CallLogQuery.CALLLOG_SUMMARY_PROJECTION, "CSYNC_RECORD_ID = ? ",
					new String[] { callLogId }, null);
		}
		MktLog.d("[RC]CallLogEventDetail", "Call Log Event detail callLogId: " + callLogId);
		util = new LogsUtils(mContext);
		// initObserver registers on mCursor directly, so it needs the query above to have returned
		// a cursor.
		initObserver();
	}


	@Override
	public boolean isCompanyContact() {
		return mIsCompanyContact;
	}
	
	@Override
	public boolean isKnownContact() {
		return !mIsUnknown;
	}

	@Override
	public void onPause() {	
		
	}

	@Override
	public void onDestroy() {
		// Each unregister has its own try, so a failure in one does not stop the other unregister
		// or the cursor closes below.
		if (didPhoneNumberObserver != null) {
			try {
				mContext.getContentResolver().unregisterContentObserver(
						didPhoneNumberObserver);
			} catch (Throwable e) {
				MktLog.e("[RC]CallLogEventDetail",
						"unregister didPhoneNumberObserver " + e.toString());
			}
		}
		if (mCallLogObserver != null) {
			try {
				mCursor.unregisterContentObserver(mCallLogObserver);
			} catch (Throwable e) {
				MktLog.e("[RC]CallLogEventDetail",
						"unregister calllogEventDetail mCallLogObserver "
								+ e.toString());
			}
		}
		if(mCursor!=null&&!mCursor.isClosed()){
			mCursor.close();
		}
		if(mContactInfo!=null&&mContactInfo.extCursor!=null&&!mContactInfo.extCursor.isClosed()){
			mContactInfo.extCursor.close();
		}
	}

	@Override
	public void getDetailBetweenView(View mHeaderView) {
		mBetweenInfo = (TextView) mHeaderView
				.findViewById(R.id.between_information);
		mTvCallLogTime = (TextView) mHeaderView.findViewById(R.id.time);
		mTvContactLocation = (TextView) mHeaderView
				.findViewById(R.id.location);
		mBetweenInformationTitle = (TextView) mHeaderView
				.findViewById(R.id.between_information_title);
		// Only the title is hidden for call logs. mBetweenInfo is shown or hidden later by
		// getBlockStateLabel and updateDetailHeader.
		mBetweenInformationTitle.setVisibility(View.GONE);
	}

	@Override
	public TextView getBlockStateLabel() {
	    // Made visible here. updateDetailHeader hides it again unless the call is intercom or its
	    // text equals the blocked-number label.
	    mBetweenInfo.setVisibility(View.VISIBLE);
		return mBetweenInfo;
	}

	@Override
	public EventDetailUtils.EventDetailContactInfo bindContactInfo() {
		try {
			// requery refreshes the row before the columns are read. Column 9 above zero means a
			// contact link is stored, column 16 holds the mailbox id as text, and column 0 holds
			// the record id. A non-numeric mailbox id throws, and the catch then returns the
			// previous mContactInfo.
			mCursor.requery();
			if (mCursor.moveToFirst()) {
				mPhoneTag = "";
				mIsCompanyContact = false;
				boolean hasContactInDataBase = (mCursor
						.getLong(9) > 0);
				Long mMailboxId = Long.parseLong(mCursor
						.getString(16));
				Long mRecordId = mCursor
						.getLong(0);
				
				// An intercom call with no stored contact returns at once with the row's name and
				// original number. This path skips syncing and leaves mContactInfo and mNeedSync
				// as they were.
				if (mIsInterCom && !hasContactInDataBase) {
					mIsUnknown = true;
					EventDetailUtils.EventDetailContactInfo contactInfo = new EventDetailUtils.EventDetailContactInfo();
					mCallLogItem = CallLogQuery.readCallLogItem(mContext,
							mCursor);
					contactInfo.displayName = mCallLogItem.displayName;
					contactInfo.phoneNumber = mCallLogItem.oriNumber;
					contactInfo.isIterCom = true;
					return contactInfo;
				}

				// Checks the binding stored in the row against the contacts of this mailbox.
				// syncState tells whether that binding still holds.
				Cont.Acts.BindSync bsync = Cont.Acts.syncBind(mContext,
						mMailboxId,
						CallLogQuery.readSyncBind(mContext, mCursor));

				// For an invalid record the check is only traced. null is returned and
				// mContactInfo is left unchanged.
				if (bsync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD) {
					Cont.Acts.bindSyncTrace(mContext, bsync,
							"[RC]CallLogEventDetail",
							"dataChanged", mRecordId);
					return null;
				}

				// A changed binding is traced and written back only when mNeedSync is true. It is
				// then marked NOT_CHANGED locally, so the rest of the method uses bsync.bind as
				// is.
				if (bsync.syncState != Cont.Acts.BindSync.State.NOT_CHANGED) {
					Cont.Acts.bindSyncTrace(mContext, bsync,
							"[RC]CallLogEventDetail",
							"dataChanged", mRecordId);
					if (mNeedSync) {
						CallLogSync.updateCallLogBind(mContext,
								mMailboxId, mRecordId, bsync);
					}
					bsync.syncState = Cont.Acts.BindSync.State.NOT_CHANGED;
				}

				// The call-log item is read fresh, and then its contact fields are overwritten
				// from the checked binding rather than the raw row.
				mCallLogItem = CallLogQuery.readCallLogItem(mContext, mCursor);
				String normalNumber = mCallLogItem.normalNumber;
				mCallLogItem.cpn = new ContactPhoneNumber(normalNumber);
				mCallLogItem.contact_id = bsync.bind.contact_id;
				mCallLogItem.lookup_key = bsync.bind.lookup_key;
				mCallLogItem.phone_id = bsync.bind.phoneId;
				mPhoneTag = bsync.bind.phoneNumberTag;
				mHasContact = bsync.bind.hasContact;
				mIsPersonal = bsync.bind.isPersonalContact;
				
				EventDetailUtils.EventDetailContactInfo contactInfo = null;
				if (mHasContact) {
					mIsUnknown = false;
					// A company contact is looked up as an extension by phoneId. Its contactID is
					// therefore the phone id, not a contacts-table id.
					if (!mIsPersonal) {
						mIsCompanyContact = true;
						contactInfo = initCompanyData(mMailboxId,
								bsync.bind.phoneId);
						contactInfo.contactID = mCallLogItem.phone_id;
					} else {
						contactInfo = new EventDetailUtils.EventDetailContactInfo();
						contactInfo.contactID = mCallLogItem.contact_id;
					}

					contactInfo.displayName = bsync.bind.displayName;
					contactInfo.phoneID = mCallLogItem.phone_id;
					contactInfo.phoneNumber = mCallLogItem.oriNumber;
					contactInfo.lookupKey = mCallLogItem.lookup_key;
				}
				// When the binding has no contact, the original number is matched directly. A
				// non-personal match is treated as a company extension, in the same way as
				// initCompanyData.
				if (!mHasContact || contactInfo == null) {
					contactInfo = EventDetailUtils.bindContactByNumber(
							mContext, mCallLogItem.oriNumber);
					if (contactInfo != null) {
						mIsUnknown = false;
						if (!contactInfo.isPersonal) {
							mIsCompanyContact = true;
							initExtensionCursor(mMailboxId,
									contactInfo.phoneID, contactInfo);
							if (contactInfo.sections == null
									|| contactInfo.sections.size() == 0) {
								contactInfo.sections = new SparseArray<>();
							}
							ContactUtils.buildEntries(mContext,
									contactInfo.extCursor,
									contactInfo.sections);
							// Column 3 holds the extension number. If the extension query found no
							// row, this read throws and the catch returns the previous
							// mContactInfo.
							String ext = contactInfo.extCursor
									.getString(3);
							contactInfo.isDeptExtension = RCMProviderHelper
									.isDeptExtension(mContext, ext);
						}
					} else {
						// With no match at all, the entry keeps the row's display name and the
						// binding's original number.
						mIsUnknown = true;
						contactInfo = new EventDetailUtils.EventDetailContactInfo();
						contactInfo.displayName = mCallLogItem.displayName;
						contactInfo.phoneNumber = bsync.bind.originalNumber;
					}
				}
				// The previous result's extension cursor is closed before the new result replaces
				// it.
				if (mContactInfo != null && mContactInfo.extCursor != null
						&& !mContactInfo.extCursor.isClosed()) {
					mContactInfo.extCursor.close();
				}
				mContactInfo = contactInfo;
				mNeedSync = true;
				return mContactInfo;
			}
		} catch (Throwable error) {
			MktLog.e("[RC]CallLogEventDetail", "bindContactInfo() error: " + error.getMessage());
		}
		// Reached when the row no longer exists or the bind threw. The caller then gets the last
		// good result, which may be null.
		mNeedSync = true;
		return mContactInfo;
	}

	/**
	 * Registered on mCursor itself, so it fires when the call-log data behind the cursor changes.
	 * Self notifications are delivered as well.
	 */
	private final ContentObserver mCallLogObserver = new ContentObserver(
			new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			// After onDestroy has closed the cursor, late notifications are ignored.
			if (mCursor == null || mCursor.isClosed()) {
				return;
			}
			try {	
					mNeedSync = false;
					if(mOnContactChangedListener!=null){
						mOnContactChangedListener.onContactInfoChanged();
					}
			} catch (Throwable error) {
				QaLog.e("[RC]CallLogEventDetail", "onChange() error: " + error.getMessage());
			}
		}
	};

	/**
	 * Watches phone-number and extension changes. Unlike mCallLogObserver, it leaves mNeedSync
	 * set, so the bind that follows may write a changed binding back.
	 */
	private final ContentObserver didPhoneNumberObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mCursor == null || mCursor.isClosed()) {
				return;
			}
			try {	
				if(mOnContactChangedListener!=null){
					mOnContactChangedListener.onContactInfoChanged();
				}
			} catch (Throwable error) {
				QaLog.e("[RC]CallLogEventDetail", "onChange() error: " + error.getMessage());
			}
		}
	};
	
	/**
	 * The same observer is registered on both URIs, with descendants included, so a change under
	 * either URI gives the same notification.
	 */
	private void initObserver() {
		mCursor.registerContentObserver(mCallLogObserver);
		mResolver.registerContentObserver(
				UriHelper.getUri("phone_numbers_without_mailbox_id"), true,
				didPhoneNumberObserver);
		mResolver.registerContentObserver(
				UriHelper.getUri("extensions", CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()), true, didPhoneNumberObserver);
	}

	@Override
	public void updateDetailHeader() {
		String phoneTypeOrLocation = getCallLogPhoneTypeOrLocation();
		// Non-REST items format length with LogsUtils. REST items replace that with duration
		// formatted by LabelsUtils. Both are wrapped as " (label)".
		String time = " (" + LogsUtils.getLengthLabel(mCallLogItem.length)
				+ ")";
		if (mCallLogItem.isRestAPI) {
			time = " (" + LabelsUtils.getLengthLabel(mCallLogItem.duration)
					+ ")";
		}
		mBetweenInfo.setVisibility(View.VISIBLE);
		String status = util.getStatusText(mCallLogItem.callStatus);
		if (mIsInterCom) {
			mBetweenInfo.setText("Intercom" + " (" + status + ")");
		} else {
		    String block = mContext.getResources().getString(R.string.blocked_number_label_text);
		    // Any text other than the blocked-number label is hidden, so the line only stays
		    // visible for blocked numbers.
		    if (!block.equals(mBetweenInfo.getText().toString())) {
		        mBetweenInfo.setVisibility(View.GONE);
		    }

		}
		// The location is hidden when it equals the unknown label, or for intercom calls.
		if (phoneTypeOrLocation
				.equals(mContext.getResources().getString(
						R.string.calllog_display_name_unknown))
				|| mIsInterCom) {
			mTvContactLocation.setVisibility(View.GONE);
		} else {
			mTvContactLocation.setText(phoneTypeOrLocation);
			mTvContactLocation.setVisibility(View.VISIBLE);
		}
		mTvCallLogTime.setVisibility(View.VISIBLE);
		// Date and time both come from the same mCallLogItem.date, separated by two spaces and
		// followed by the duration.
		mTvCallLogTime.setText(LabelsUtils.getDateLabel(mCallLogItem.date)
				+ "  "
				+ LabelsUtils.getTimeLabel(mCallLogItem.date)
				+ time);
	}

	@Override
	public void setNameAfterUpdate(TextView mTvDisplayName) {
		mTvDisplayName.setText(mCallLogItem.displayName);
	}

	/**
	 * Builds a company entry from the extension found by id. It fills sections from the extension
	 * cursor and takes the name from column 2 and the extension number from column 3. Both reads
	 * throw if no extension row was found.
	 */
	private EventDetailUtils.EventDetailContactInfo initCompanyData(
			long mailBoxId, long id) {
		EventDetailUtils.EventDetailContactInfo contactInfo = new EventDetailUtils.EventDetailContactInfo();
		if (contactInfo.sections == null || contactInfo.sections.size() == 0) {
			contactInfo.sections = new SparseArray<>();
		}
		initExtensionCursor(mailBoxId, id, contactInfo);
		ContactUtils.buildEntries(mContext, contactInfo.extCursor,
				contactInfo.sections);
		String ext = contactInfo.extCursor
				.getString(3);
		contactInfo.isDeptExtension = RCMProviderHelper.isDeptExtension(
				mContext, ext);
		contactInfo.displayName = contactInfo.extCursor
				.getString(2);
		return contactInfo;
	}

	private void initExtensionCursor(long curMailBoxId, long id,
			EventDetailUtils.EventDetailContactInfo contactInfo) {
		// The id may match either the row _id or ext_mailboxId. For an id of 42 the arguments are
		// {"42", "42"}, and the first matching row is used.
		contactInfo.extCursor = mContext.getContentResolver().query(
				UriHelper.getUri("extensions", curMailBoxId),
				ExtensionEntryAdapter.EXTENSION_PROJECTION,
				"_id = ? OR ext_mailboxId = ? ",
				new String[] { String.valueOf(id), String.valueOf(id) }, null);
		// extUri is set only when a row exists. Otherwise extCursor is left at its start, or null.
		if (contactInfo.extCursor != null && contactInfo.extCursor.moveToFirst()) {
			long _id = contactInfo.extCursor
					.getLong(0);
			contactInfo.extUri = UriHelper.getUri("extensions", curMailBoxId,
					_id);
		}
	}
	
	private String getCallLogPhoneTypeOrLocation(){
        // A non-empty phone tag from the binding wins. Otherwise the item's location is shown, so
        // an empty tag falls back to location.
        return TextUtils.isEmpty(mPhoneTag) ? mCallLogItem.location : mPhoneTag;
	}

}
