/*
 * Process-wide singleton cache of presence records keyed by mailbox id, with per-extension
 * timestamps of the last detail refresh and one favorite-refresh timestamp. Records are guarded by
 * the instance monitor, timestamps by mUpdateTimeLock and listeners by mListenerLock. When
 * setPresenceDatas() receives the current user's own record, it also writes that record to the
 * presence content provider and passes its DND status to DndManager. clearData() empties the
 * records and timestamps, then posts a message that UIHandler turns into onChanged() calls on each
 * registered listener.
 */
package com.ixlevan.android.presence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.DndManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class PresenceDataStore {
	private static PresenceDataStore sInstance;
	/**
	 * Guards the lazy creation in getInstance().
	 */
	static final Object mInstanceSync = new Object();

	private Hashtable<Long, PresenceInfo> mPresenceDatas;
	private ArrayList<PresenceChangeListener> mListeners;
	private Handler mUIHandler;
	private Object mListenerLock;
	private Object mUpdateTimeLock;
	/**
	 * Wall-clock millis of the last detail refresh per extension id; an id with no entry reads as
	 * 0.
	 */
	private Hashtable<Long, Long> mDetailUpdateTimes;
	private long mFavoriteUpdateTime;

	/**
	 * The what code of the message notifyChange() posts and UIHandler handles.
	 */
	private static final int NOTIFY_CHANGES = 1;

	public interface PresenceChangeListener {
		void onChanged();
	}

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that first called getInstance(). The store is held weakly, and messages whose store has been
	 * collected are dropped.
	 */
	private static class UIHandler extends Handler {
		private final WeakReference<PresenceDataStore> mRef;

		public UIHandler(PresenceDataStore presenceDataStore) {
			mRef = new WeakReference<PresenceDataStore>(presenceDataStore);
		}

		@Override
		public void handleMessage(Message msg) {
			PresenceDataStore presenceDataStore = mRef.get();
			if (presenceDataStore != null) {
				switch (msg.what) {
				case NOTIFY_CHANGES:
					// Iterates a copy of mListeners taken under mListenerLock, so adding or removing
					// a listener from another thread during delivery is safe.
					ArrayList<PresenceChangeListener> listeners;
					synchronized (presenceDataStore.mListenerLock) {
						listeners = new ArrayList<PresenceChangeListener>(presenceDataStore.mListeners);
					}
					for (PresenceChangeListener listener : listeners) {
						listener.onChanged();
					}
					break;
				}
			}
		}
	}

	public static PresenceDataStore getInstance() {
		synchronized (mInstanceSync) {
			// The null check sits inside the lock, so concurrent first calls still create one
			// instance.
			if (sInstance == null) {
				sInstance = new PresenceDataStore();
			}
		}
		return sInstance;
	}

	private PresenceDataStore() {
		mPresenceDatas = new Hashtable<Long, PresenceInfo>();
		mListeners = new ArrayList<PresenceChangeListener>();
		mUIHandler = new UIHandler(this);
		mListenerLock = new Object();
		mUpdateTimeLock = new Object();
		mDetailUpdateTimes = new Hashtable<Long, Long>();
	}

	public void addOnChangeListener(PresenceChangeListener listener) {
		synchronized (mListenerLock) {
			// Duplicates are ignored, so a listener added twice still gets one onChanged() per
			// notification.
			if (mListeners != null && !mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void removeOnChangeListener(PresenceChangeListener listener) {
		synchronized (mListenerLock) {
			if (mListeners != null && mListeners.contains(listener)) {
				mListeners.remove(listener);
			}
		}
	}

	/**
	 * Puts or replaces each record by mailbox_id; infos must not be null. Records for the current
	 * mailbox also go to the database and DndManager, and this happens while the instance lock is
	 * held.
	 */
	public synchronized void setPresenceDatas(Collection<PresenceInfo> infos) {
		if (mPresenceDatas != null) {
			for (PresenceInfo item : infos) {
				mPresenceDatas.put(item.mailbox_id, item);

				if (item.mailbox_id == CurrentUserSettings.getSettings().getCurrentMailboxId()) {
					updateDataBase(item);
					DndManager.getInstance().saveExtendedDndStatus(IxleVanApp.getContextRC(), item.dndStatus);
				}
			}
		}
	}

	/**
	 * A null array is a no-op and unknown ids are skipped.
	 */
	public synchronized void deletePresenceDatas(Long[] extensionIds) {
		if (mPresenceDatas != null && extensionIds != null) {
			for (long extensionId : extensionIds) {
				if (mPresenceDatas.containsKey(extensionId)) {
					mPresenceDatas.remove(extensionId);
				}
			}
		}
	}

	/**
	 * Returns null, and logs an error, for an id that is not cached.
	 */
	public synchronized PresenceInfo getPresenceInfo(long extensionId) {
		PresenceInfo result = null;
		if (mPresenceDatas != null) {
			if (mPresenceDatas.containsKey(extensionId)) {
				result = mPresenceDatas.get(extensionId);
			} else {
				MktLog.e("PresenceDataStore", "getPresenceStatus not contain: " + extensionId);
			}
		}
		return result;
	}

	/**
	 * 0 means never refreshed, which MePresencesRefresher treats as overdue.
	 */
	public long getLastDetailUpdateTime(long extensionId) {
		synchronized (mUpdateTimeLock) {
			long result = 0;
			if (mDetailUpdateTimes.containsKey(extensionId)) {
				result = mDetailUpdateTimes.get(extensionId);
			}
			return result;
		}
	}

	public void setLastDetailUpdateTime(long extensionId) {

		synchronized (mUpdateTimeLock) {

			mDetailUpdateTimes.put(extensionId, System.currentTimeMillis());

		}
	}

	/**
	 * One store-wide value, reset to 0 by clearData().
	 */
	public void setLastFavoriteUpdateTime() {
		mFavoriteUpdateTime = System.currentTimeMillis();
	}

	public long getLastFavoriteUpdateTime() {
		return mFavoriteUpdateTime;
	}

	/**
	 * Takes the instance lock and then mUpdateTimeLock. notifyChange() only posts a message, so
	 * listeners run later on the handler's thread, not under these locks.
	 */
	public void clearData() {
		synchronized (this) {
			synchronized (this) {
				if (mPresenceDatas != null) {
					mPresenceDatas.clear();
				}
			}
			synchronized (mUpdateTimeLock) {
				if (mDetailUpdateTimes != null) {
					mDetailUpdateTimes.clear();
				}
			}
			mFavoriteUpdateTime = 0;
			notifyChange();
		}
	}

	/**
	 * Posts nothing when no listener is registered. Otherwise each call posts one message, so two
	 * calls give each listener two onChanged() calls.
	 */
	public void notifyChange() {
		if (mListeners == null || mListeners.size() == 0) {
			return;
		}
		mUIHandler.sendEmptyMessage(NOTIFY_CHANGES);
	}

	/**
	 * Upserts one provider row for item: it queries the current mailbox's presence URI for a row
	 * with this EXT_MAILBOXID and updates that row if one exists, or inserts a new one. Errors are
	 * logged rather than thrown, so a provider failure does not interrupt setPresenceDatas().
	 */
	private void updateDataBase(PresenceInfo item) {
		Context context = IxleVanApp.getContextRC();
		Cursor cursor = null;
		try {
			long currentMailboxID = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
			cursor = context.getContentResolver().query(UriHelper.getUri("presence", currentMailboxID),
					new String[] { "EXT_MAILBOXID" }, "EXT_MAILBOXID" + "=" + item.mailbox_id, null, null);
			if (cursor != null) {
				ContentValues values = new ContentValues();

				// Null fields are stored as empty strings rather than SQL NULL.
				values.put("PRESENCE_STATUS", item.presenceStatus == null ? "" : item.presenceStatus);
				values.put("TELEPHONY_STATUS", item.telephonyStatus == null ? "" : item.telephonyStatus);
				values.put("DND_STATUS", item.dndStatus == null ? "" : item.dndStatus);
				values.put("USER_STATUS", item.userStatus == null ? "" : item.userStatus);
				values.put("CUSTOM_MESSAGE", item.customMessage == null ? "" : item.customMessage);
				if (cursor.moveToFirst()) {
					int rows = context.getContentResolver().update(UriHelper.getUri("presence"), values,
							"EXT_MAILBOXID" + " = ?", new String[] { "" + item.mailbox_id });
					MktLog.i("[RC]PresenceDataStore", " update row count: " + rows);
				} else {
					// Only new rows record the owning mailbox and the extension's PIN; updates
					// leave those columns untouched.
					values.put("mailboxId", currentMailboxID);
					values.put("EXT_MAILBOXID", item.mailbox_id);
					values.put("EXT_PIN", item.pin);
					context.getContentResolver().insert(UriHelper.getUri("presence"), values);
					MktLog.i("[RC]PresenceDataStore", " inserted 1 ");
				}
				cursor.close();
			}
		} catch (Throwable error) {
			String message = "updateDataBase: error: " + error.getMessage();
			MktLog.e("[RC]PresenceDataStore", message, error);
		} finally {
			try {
				// Closes the cursor if an exception skipped the close above; errors while closing
				// are swallowed.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Throwable error) {
			}
		}
	}

}
