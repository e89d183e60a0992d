/*
 * Loads and tracks one company extension contact for the event-detail screen from the current
 * mailbox's extensions table. The constructor gets an id from the intent's data URI or, failing
 * that, from an extra, and finds the matching row. If no row is found it releases its resources
 * and throws. Otherwise it stores the row's URI and the row's ext_mailboxId, then registers an
 * observer on the mailbox's extensions URI. bindContactInfo re-queries by that ext_mailboxId and
 * fills a contact-info object that shares the live cursor. onDestroy must be called to close the
 * cursor and unregister the observer.
 */
package com.ixlevan.android.eventdetail;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.ExtensionEntryAdapter;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;

public class ViewCompanyContact extends EventDetailBase {
	private static final String TAG = "[RC]ViewCompanyContact";	
	public boolean mIsPersonal = false;
	public boolean mIsRawContent = false;
	private Context mContext;
	public long mContactId;
	private Uri mCompanyUri;
	private Cursor mCursor;
	
	private String mExtMailboxId;
	
	public ViewCompanyContact(Context context, Intent intent) {
		
		mContext = context;
		mCompanyUri = intent.getData();
		if (mCompanyUri != null) {
			// Long.valueOf throws NumberFormatException when the last path segment is not a
			// decimal number.
			mContactId = Long.valueOf(mCompanyUri.getLastPathSegment());
		} else {
			// The -1 default is not treated specially and goes into the query like any other id.
			mContactId = intent.getLongExtra(
					"com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID",-1);
		}
		// The lookup matches either _id or ext_mailboxId, so the incoming id may be of either
		// kind.
		mCursor = initExtensionCursor(mContactId);
		if (mCursor == null || !mCursor.moveToFirst()) {
			// Closes the cursor so a failed construction does not leave it open.
			onDestroy();
			throw new IllegalStateException("initViewCompanyContact()-The record no longer exists: "+ mCompanyUri);
		}
		long mailBoxId = CurrentUserSettings.getSettings(mContext).getCurrentMailboxId();
		// column 0: row id, column 14: extension mailbox id
		long rowId = mCursor.getLong(0);
		// Rebuilt from the found row, so a lookup that matched on ext_mailboxId still yields a URI
		// keyed by row id.
		mCompanyUri = UriHelper.getUri("extensions", mailBoxId, rowId);
		// getCursor re-queries by this value, not by mContactId.
		mExtMailboxId = mCursor.getString(14);
		
		
		Uri uri = UriHelper.getUri("extensions", mailBoxId);
		// With descendants enabled, a change to any single-row URI under this mailbox's extensions
		// also fires the observer.
		mContext.getContentResolver().registerContentObserver(uri, true, mObserver);
	}
	
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so onChange runs on that
	 * thread.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()){
		
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			// Ignores notifications after onDestroy, or whenever the cursor has been closed.
			if(mCursor == null || mCursor.isClosed()) return;
			// Listener failures are logged and swallowed so they do not propagate into the
			// Handler.
			try {
				if (mOnContactChangedListener != null) {
					mOnContactChangedListener.onContactInfoChanged();
				}
			} catch (Throwable e) {
				QaLog.e(TAG, "onChange() error: " + e.getMessage() );
			}
			
		}
	};
	@Override
	public boolean isKnownContact() {
		return true;
	}

	@Override
	public TextView getBlockStateLabel() {
		return null;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onDestroy() {
		// Nulling the field makes repeated onDestroy calls no-ops and makes onChange skip later
		// notifications.
		if(mCursor != null && !mCursor.isClosed()){
			mCursor.close();
			mCursor = null;
		}
		
		// Nulled after unregistering so a second onDestroy does not unregister again.
		if(mObserver != null){
			mContext.getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}
	@Override
	public void setNameAfterUpdate(TextView mTvDisplayName) {
		
	}

	@Override
	public void getDetailBetweenView(View container) {
		container.setVisibility(View.GONE);
	}

	@Override
	public void updateDetailHeader() {

	}

	@Override
	public EventDetailUtils.EventDetailContactInfo bindContactInfo() {
		EventDetailUtils.EventDetailContactInfo contactInfo = null;
		try {
			// getCursor closes the previous cursor, so the extCursor held by any earlier
			// contactInfo becomes closed.
			mCursor = getCursor();
			
			
			if(mCursor != null) {
				if(mCursor.moveToFirst()){
					contactInfo = new EventDetailUtils.EventDetailContactInfo();
					if (contactInfo.sections == null || contactInfo.sections
							.size() == 0) {
						contactInfo.sections = new SparseArray<>();
					}
					
					long rowId = mCursor.getLong(0);
					long mailBoxId = CurrentUserSettings.getSettings(mContext).getCurrentMailboxId();
					contactInfo.extUri = UriHelper.getUri("extensions", mailBoxId, rowId);
					// The returned info shares mCursor, which stays open until the next
					// bindContactInfo or onDestroy.
					contactInfo.extCursor = mCursor;

					ContactUtils.buildEntries(mContext,contactInfo.extCursor, contactInfo.sections);
					
					// column 3: extension number, column 2: display name
					String extensionNumber = contactInfo.extCursor.getString(3);
					contactInfo.isDeptExtension = RCMProviderHelper.isDeptExtension(mContext, extensionNumber);
					contactInfo.displayName = contactInfo.extCursor.getString(2);
					contactInfo.phoneNumber = extensionNumber;
					
				}
			}
		} catch (Throwable e) {
			// An exception thrown after construction of contactInfo still returns that partly
			// filled object; an earlier one returns null.
			MktLog.e(TAG, "bindContactInfo() error: " + e.getMessage() );
		}
		

		return contactInfo;
	}

	@Override
	public boolean isCompanyContact() {
		return true;
	}

	/**
	 * The parameter is compared against both the _id and the ext_mailboxId columns.
	 */
	private Cursor initExtensionCursor(long uri){
		Cursor result = null;
    	long mailBoxId = CurrentUserSettings.getSettings(mContext).getCurrentMailboxId();
    	Uri extensionUri = UriHelper.getUri("extensions", mailBoxId);
    	result = mContext.getContentResolver().query(
    				extensionUri, ExtensionEntryAdapter.EXTENSION_PROJECTION, 
    				"_id = ? OR ext_mailboxId = ? ", new String[]{String.valueOf(uri),String.valueOf(uri)}, null);
		if (result != null && !result.moveToFirst()) { 
			
		}
		return result;
	}	
	
	private Cursor getCursor(){
		if(mCursor != null && !mCursor.isClosed()){
			mCursor.close();
			mCursor = null;
		}
		Uri uri = UriHelper.getUri("extensions", CurrentUserSettings.getSettings(mContext).getCurrentMailboxId());
		// Uses the mailbox that is current now, together with the ext_mailboxId captured by the
		// constructor.
		mCursor = mContext.getContentResolver().query(uri, ExtensionEntryAdapter.EXTENSION_PROJECTION, "ext_mailboxId= ?",new String[]{mExtMailboxId},null);
		return mCursor;
	}

}
