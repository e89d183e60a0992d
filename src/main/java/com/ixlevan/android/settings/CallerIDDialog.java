/*
 * Shows a single-choice dialog that lists the account's caller ID numbers from a provider cursor,
 * followed by one extra "blocked" row. Tapping a row updates the optional text view, saves the
 * choice when asked to, and dismisses the dialog. The constructor reads the current ID and builds
 * the cursor. If the cursor is empty, it builds an error dialog instead, whose OK button requests
 * a phone-number refresh. While the dialog is open, a content observer and an optional background
 * task requery the shared cursor and rebind the adapter. Each also resets mCurrentID when the
 * selected number has vanished, and UIHandler toggles the title progress bar.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.account.PhoneNumbers;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CallerIDDialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

	private static String TAG = "[RC]CallerIDDialog";
	private static boolean DEBUG = false;

	private Context mContext;
	private AlertDialog mDialog;
	private Cursor mCursor;
	private ProgressBar progressBar;

	/**
	 * When false, a selection only updates mCurrentCallerIDView and is not written through
	 * RCMProviderHelper.saveCallerID.
	 */
	private boolean mIsNeedSaveCallerID = true;
	private TextView mCurrentCallerIDView;
	/**
	 * Raw number compared against each row to decide which radio button is checked; the literal
	 * "anonymous" marks the blocked row.
	 */
	private String mCurrentID;

	private ListView mListView = null;

	/**
	 * Maps server type labels to localized tags; bindView swaps a row's type through it when the
	 * label is a key.
	 */
	private HashMap<String, String> mLabelParser;

	private Handler mHandler;

	private CallerIDAdapter mCallerIDAdapter;

	private CallerIDObserver mCallerIDContentObserver;

	private String mServerMainNumberTagString;

	private String mReplaceServerMainNumberTagString;

	/**
	 * Row view holder created once in newView and stored as the row view's tag, so bindView and
	 * the blocked row can reach the child views without lookups.
	 */
	private static final class CallerIDListItemCache {
		public RadioButton checkButton;
		public TextView numberText;
		public TextView typeText;
	}

	public CallerIDDialog(Context context, boolean refreshPhoneNums, boolean isNeedSaveCallerID, TextView currentCallerIDText) {
		this.mContext = context;
		this.mIsNeedSaveCallerID = isNeedSaveCallerID;
		this.mCurrentCallerIDView = currentCallerIDText;

		// The tag, not the visible text, holds the raw number, because onItemClick sets the text
		// to a formatted form; a non-empty view therefore must already carry a tag.
		if (mCurrentCallerIDView != null && !TextUtils.isEmpty(mCurrentCallerIDView.getText())) {
			mCurrentID = mCurrentCallerIDView.getTag().toString();
		} else {
			mCurrentID = RCMProviderHelper.getCallerID(context);
		}

		initLabelParser(context);
		mCursor = initCursor(context);

		AlertDialog.Builder builder = null;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customTitle = inflater.inflate(R.layout.caller_id_setting_dialog_tilte, null);

		progressBar = (ProgressBar) customTitle.findViewById(R.id.progressBarLoading);
		mHandler = new UIHandler(this);

		// The cursor must be non-null here; an empty result takes the error-dialog branch, where
		// no list or adapter is created.
		if (mCursor.moveToFirst()) {
			mCallerIDAdapter = new CallerIDAdapter();
			mCallerIDAdapter.changeCursor(mCursor);

			builder = RcAlertDialog.getBuilder(mContext).setCustomTitle(customTitle);
			View view = inflater.inflate(R.layout.caller_id_dialog_layout, null);
			mListView = (ListView) view.findViewById(R.id.listview);
			mListView.setAdapter(mCallerIDAdapter);
			builder.setView(view);

			mListView.setOnItemClickListener(this);

			mDialog = builder.create();

			// Initialize the resource status for main number.
			Resources resources = context.getResources();
			mServerMainNumberTagString = resources.getString(R.string.callerid_type_main_number);
			mReplaceServerMainNumberTagString = resources.getString(R.string.callerid_tag_main_number);

			// With refreshPhoneNums, the background task later hides the progress bar through
			// UIHandler; otherwise the bar is hidden at once.
			if (refreshPhoneNums)
				new BackgroundCallIdTasker().execute(mContext);
			else
				progressBar.setVisibility(View.GONE);

		} else {
			builder = RcAlertDialog.getBuilder(mContext).setTitle(R.string.dialog_title_error)
					.setMessage(R.string.settings_callerid_dialog_msg_no_caller_ids).setIcon(R.drawable.symbol_exclamation)
					.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							// OK only requests a phone-number refresh; the dialog closes without a
							// selection being made.
							PhoneNumbers.refreshPhoneNumbers(mContext);
						}
					});
			mDialog = builder.create();

		}
	}

	private Cursor initCursor(Context context) {
		return RCMProviderHelper.getCallerIDListCursor(context);
	}

	/**
	 * Initialize the label parser, which will be used to convert the label
	 * value returned by server to local language.
	 */
	private void initLabelParser(Context context) {
		Resources resources = context.getResources();
		mLabelParser = new HashMap<String, String>();
		mLabelParser.put(resources.getString(R.string.callerid_type_main_number),
				resources.getString(R.string.callerid_tag_main_number));
		mLabelParser.put(resources.getString(R.string.callerid_type_main_company_number),
				resources.getString(R.string.callerid_tag_main_company_number));
		mLabelParser.put(resources.getString(R.string.callerid_type_additional_company_number),
				resources.getString(R.string.callerid_tag_additional_company_number));
		mLabelParser.put(resources.getString(R.string.callerid_type_company_number),
				resources.getString(R.string.callerid_tag_company_number));
		mLabelParser.put(resources.getString(R.string.callerid_type_company_fax_number),
				resources.getString(R.string.callerid_tag_company_fax_number));
		mLabelParser.put(resources.getString(R.string.callerid_type_direct_number),
				resources.getString(R.string.callerid_tag_direct_number));
		mLabelParser.put(resources.getString(R.string.callerid_type_forwarded_number),
				resources.getString(R.string.callerid_tag_forwarded_number));
	}

	public void setCanceledOnTouchOutSide() {
		mDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * The observer is registered before showing, so provider changes made while the dialog is
	 * visible requery and rebind the list.
	 */
	public void show() {
		FlurryTypes.onEvent("CallerID Settings Opened");
		mCallerIDContentObserver = new CallerIDObserver();
		if (mCursor != null && mCallerIDContentObserver != null) {
			QaLog.d(TAG, "Register observer");
			mCursor.registerContentObserver(mCallerIDContentObserver);
		}
		mDialog.show();

	}

	public void setOnDismiss(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String number = null;

		// Blocked caller id is here.
		if (position >= mCursor.getCount()) {
			number = "anonymous";
			if (mCurrentCallerIDView != null) {
				mCurrentCallerIDView.setTag("anonymous");
				mCurrentCallerIDView.setText(mContext.getResources().getString(R.string.caller_id_blocked_text));
			}
		} else {
			mCursor.moveToPosition(position);
			// The column must match the one bindView reads, so the saved number equals what the
			// row displayed and checked against.
			if (UserInfo.isRestApiEnabled(mContext)) {
				number = mCursor.getString(mCursor.getColumnIndex("REST_phoneNumber"));
			} else {
				number = mCursor.getString(mCursor.getColumnIndex("number"));
			}

			if (mCurrentCallerIDView != null) {
				// The tag keeps the raw number for the constructor to read back, while the text
				// shows the local canonical format.
				mCurrentCallerIDView.setTag(number);
				ContactPhoneNumber pn = new ContactPhoneNumber(number);
				mCurrentCallerIDView.setText(pn.getLocalCanonical());
			}
		}
		if (mIsNeedSaveCallerID) {
			RCMProviderHelper.saveCallerID(mContext, number);
		}

		// The change event fires only when the pick differs from mCurrentID, which is the ID at
		// open unless the observer or task reset it.
		if (!mCurrentID.equals(number)) {
			FlurryTypes.onEvent("CallerID Changed");
		}
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.d(TAG, "User: Selected caller id " + number);
		}
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public void onDismiss(DialogInterface dialog) {
		try {
			// The cursor is closed and nulled on dismiss; later observer or task callbacks reopen
			// it through initCursor when they find it null. Any exception here is swallowed.
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
			if (mCursor != null && mCallerIDContentObserver != null) {
				try {
					QaLog.d(TAG, "UnRegister observer");
					mCursor.unregisterContentObserver(mCallerIDContentObserver);
					mCursor.close();
				} catch (Throwable ex) {
					MktLog.e(TAG, "onDestroy(): unregisterContentObserver() failed: ", ex);
				}
				mCallerIDContentObserver = null;
			}
		} catch (Throwable th) {
		}

	}

	/**
	 * Holds the dialog weakly, so queued messages do not keep it alive; message 0 shows the title
	 * progress bar and 1 hides it.
	 */
	private static final class UIHandler extends Handler {
		private final WeakReference<CallerIDDialog> mRef;

		public UIHandler(CallerIDDialog context) {
			mRef = new WeakReference<CallerIDDialog>(context);
		}

		public void handleMessage(Message msg) {
			CallerIDDialog parent = mRef.get();
			if (parent == null) {
				return;
			}
			switch (msg.what) {
				case 0: {
					parent.progressBar.setVisibility(View.VISIBLE);
					break;
				}

				case 1: {
					parent.progressBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Starts with no cursor; the dialog supplies one through changeCursor, and all rows share the
	 * single-choice layout.
	 */
	private final class CallerIDAdapter extends ResourceCursorAdapter {
		public CallerIDAdapter() {
			super(CallerIDDialog.this.mContext, R.layout.simple_list_item_single_choice, null);
		}

		@Override
		protected void onContentChanged() {
			if (DEBUG) {
			}
		}

		@Override
		public int getCount() {
			// Adds one for the blocked row, so even with no cursor the list shows that single
			// entry.
			return ((getCursor() != null) ? (getCursor().getCount() + 1) : 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Normal caller id items
			if (position < getCursor().getCount()) {
				v = super.getView(position, convertView, parent);
			} else {
				// Blocked caller id item
				if (convertView == null) {
					// The blocked row is built through newView, so it carries the same view holder
					// and can be recycled as a normal row and back.
					v = newView(mContext, mCursor, parent);
				} else {
					v = convertView;
				}

				CallerIDListItemCache cache = (CallerIDListItemCache) v.getTag();
				cache.numberText.setText(mContext.getResources().getString(R.string.caller_id_blocked_text));
				cache.typeText.setVisibility(View.GONE);
				// The blocked row is checked only when the current ID is the literal "anonymous".
				cache.checkButton.setChecked(mCurrentID.equals("anonymous"));
			}
			return v;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);

			CallerIDListItemCache cache = new CallerIDListItemCache();
			cache.numberText = (TextView) view.findViewById(android.R.id.text1);
			cache.typeText = (TextView) view.findViewById(android.R.id.text2);
			cache.checkButton = (RadioButton) view.findViewById(R.id.btnSelect);

			view.setTag(cache);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			CallerIDListItemCache cache = (CallerIDListItemCache) view.getTag();
			String number = null;
			String type = null;
			if (UserInfo.isRestApiEnabled(context)) {
				number = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
				type = cursor.getString(cursor.getColumnIndex("REST_usageType"));
			} else {
				// Without the REST API, columns 1 and 2 hold the number and its type label.
				number = cursor.getString(1);
				type = cursor.getString(2);
			}

			ContactPhoneNumber pn = new ContactPhoneNumber(number);
			cache.numberText.setText(pn.getLocalCanonical());
			try {
				// Unknown labels are shown as the server sent them.
				if (mLabelParser.containsKey(type)) {
					type = mLabelParser.get(type);
				}
			} catch (Exception e) {
				// Keep the raw type when it cannot be translated.
			}

			cache.typeText.setText(type);
			cache.typeText.setVisibility(View.VISIBLE);

			// Exact string match against the raw number, so a formatted or differently written
			// copy of the same number stays unchecked.
			if (mCurrentID.equals(number)) {
				cache.checkButton.setChecked(true);
			} else {
				cache.checkButton.setChecked(false);
			}
		}
	}

	private class CallerIDObserver extends ContentObserver {
		public CallerIDObserver() {
			// The Handler binds to the looper of the thread that calls show(), so onChange runs
			// there and may touch the views.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mCursor == null) {
				mCursor = initCursor(mContext);
			} else
				mCursor.requery();
			mCallerIDAdapter.changeCursor(mCursor);
			
			// Reset the caller id when it is no longer in the list.
			if(RCMProviderHelper.checkIsCallerIDExpired(mContext, mCurrentID)){
				mCurrentID = RCMProviderHelper.getCallerID(mContext);
			}
			
			mCallerIDAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * doInBackground only posts the show-progress message when the REST API is off, then returns
	 * null. onPostExecute, on the UI thread, hides the bar, checks the list for the current ID and
	 * rebinds the cursor.
	 */
	private class BackgroundCallIdTasker extends AsyncTask<Object, Integer, Integer> {
		/**
		 * Starts true and is cleared only when the current ID is found; for "anonymous" no search
		 * is run, so it stays true and the list scrolls to the top.
		 */
		private boolean callerIdChanged = true;

		@Override
		protected Integer doInBackground(Object... params) {
			if (DEBUG) {

			}

			if (!UserInfo.isRestApiEnabled(mContext)) {
				mHandler.sendEmptyMessage(0);
			}
			if (DEBUG) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mHandler.sendEmptyMessage(1);
			if (!TextUtils.equals(mCurrentID, "anonymous")) {
				// Scans column 1 of a fresh cursor; e.g. if the current ID matches the second row,
				// the loop stops there and no reset happens.
				Cursor cursor = initCursor(mContext);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (mCurrentID.equals(cursor.getString(1))) {
						callerIdChanged = false;
						break;
					}
					cursor.moveToNext();
				}
				if (callerIdChanged) {
					// Not found: fall back to the caller ID stored in the provider.
					mCurrentID = RCMProviderHelper.getCallerID(mContext);
					if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
						MktLog.d("[RC]BackgroundCallIdTasker", "Caller ID has been changed,new callerID="+mCurrentID);
					}
				}

			}
			// The cursor may have been closed and nulled by onDismiss before the task finished.
			if (mCursor == null) {
				mCursor = initCursor(mContext);
			} else {
				mCursor.requery();
			}

			mCallerIDAdapter.changeCursor(mCursor);
			if (callerIdChanged)
				mListView.setSelection(0);
		}
	}


}
