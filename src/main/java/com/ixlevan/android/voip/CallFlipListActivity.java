/*
 * Lists the current mailbox's forwarding numbers from the content provider and lets the user pick
 * one to return to the caller. On create, a refresh and a progress dialog start when the stored
 * result code is nonzero or RestCallFlip has not finished a get. Results come back through a
 * broadcast or the content observer as messages to mFlipHandler. A success message swaps in a
 * fresh cursor, and a failure message shows a styled error. A row's button either warns that the
 * phone is in use or stores the choice in InMemoryPreferences and finishes with it as the result.
 * initView registers the observer and receiver, and onDestroy unregisters them.
 */
package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.callflip.RestCallFlip;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

import java.util.HashMap;

public class CallFlipListActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
	private TextView mEmptyTextView;
	private ListView mListView;
	private CallFlipCurosrAdapter mCallFlipCurosrAdapter;
	private Intent mData;
	private ProgressDialog mProgressDialog;
	private FlipContentObserver mFlipContentObserver;
	private HashMap<String, Integer> mLabelMap;
	
	/**
	 * Replaced in initView by the "call_type" intent extra, which is null when that extra is
	 * absent, and sent with the choose-number event.
	 */
	private String mCallType = "";

	/* getFlipList handler */
	private Handler mFlipHandler = new Handler() {
		// An arg1 of 0 means success and any other value means failure. The progress dialog is
		// dismissed in both cases.
		@Override
		public void handleMessage(Message msg) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (msg.arg1 == 0) {
				MktLog.e("[RC]CallFlipListActivity", "mFlipHandler: get flip number successed.");
				// Drops any queued what-0 messages so duplicates from the receiver and observer do
				// not query again.
				mFlipHandler.removeMessages(0);
				mEmptyTextView.setText(getString(R.string.empty_message_in_flip_list));
				
				// changeCursor closes the previous cursor, so rows rebind against a fresh query.
				mCallFlipCurosrAdapter.changeCursor(getCursor());
			} else {
				MktLog.e("[RC]CallFlipListActivity", "mFlipHandler: get flip number failed.");
				mFlipHandler.removeMessages(0);
				// On failure the empty view shows the error text bold, with two text sizes applied
				// by changeFontStyle.
				mEmptyTextView.getPaint().setFakeBoldText(true);
				mEmptyTextView.setText(changeFontStyle(getString(R.string.call_flip_get_data_failed)));
				
			}
		}
	};

	/**
	 * The refresh broadcast carries its result code in an extra keyed by a string resource. It
	 * falls back to -100 when missing, which the handler treats as failure. The finished action
	 * closes this screen.
	 */
	private BroadcastReceiver mFlipBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction().equals("com.ringcentralapp.android.RESTCALLFLIP")) {
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = intent
							.getIntExtra(getString(R.string.call_flip_request_code), -100);
					mFlipHandler.sendMessage(msg);
				} else if (intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_CURRENT_FLIP_FINISHED")) {
					finish();
				}

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_flip_list);

		initView();

		// Refreshes when the saved code is not 0 (including the -100 default when none is stored)
		// or no get has completed. An update is requested here only if an earlier get has
		// completed, and in either branch the progress dialog waits for a message.
		if (getResultCode() != 0 || !RestCallFlip.isGetComplete) {
			MktLog.v("[RC]CallFlipListActivity", "onCreate(): Update call flip numbers.");
			if (RestCallFlip.isGetComplete) {
				RestCallFlip.updateCallFlipList(this, CurrentUserSettings.getSettings().getCurrentMailboxId(), false);
			}
			// The progress dialog is indeterminate and cancelable.
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.landt_collecting_log_message),
					true, true);     
		} else {
			
			mEmptyTextView
			.setText(getString(R.string.empty_message_in_flip_list));

		}

		// The cursor stays null until a get completes, so the adapter starts empty and
		// mFlipHandler supplies the cursor later.
		Cursor cursor = null ;
		if (RestCallFlip.isGetComplete) {
			MktLog.v("[RC]CallFlipListActivity", "onCreate(): Get flip numbers from db.");
			cursor = getCursor();
		}
		mCallFlipCurosrAdapter = new CallFlipCurosrAdapter(this,
				R.layout.call_flip_item, cursor,
				new String[] { "REST_LABEL", "REST_NUMBER" }, new int[] {
						R.id.call_flip_name, R.id.call_flip_number });

		// Row clicks do nothing, because selection happens only through each row's button in
		// bindView.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		// The empty view doubles as the status area for the loading, empty and error texts.
		mListView.setEmptyView(mEmptyTextView);
		mListView.setAdapter(mCallFlipCurosrAdapter);
		
		// bindView reads mLabelMap, so the map is built here in onCreate.
		initLabelMap();

    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {

		// Clears pending messages and drops the handler before the observer and receiver are
		// unregistered below.
		if (mFlipHandler != null) {
			try {
				mFlipHandler.removeCallbacksAndMessages(null);
			} catch (Throwable t) {
				MktLog.e("[RC]CallFlipListActivity", "FlipHandler removeCallbacksAndMessages", t);
			}
			mFlipHandler = null;
		}

		// Pairs with the registrations in initView. unregisterReceiver throws if the receiver was
		// never registered, so the two methods must stay balanced.
		getContentResolver().unregisterContentObserver(mFlipContentObserver);

		this.unregisterReceiver(mFlipBroadcastReceiver);

		super.onDestroy();
	}

	/**
	 * Logs the choose-number event with the caller's call type as its only parameter.
	 */
	private void addFlurry() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Call Type", mCallType);
		FlurryTypes.onEventUseMap("Flip Choose Number", map);
	}

	private class CallFlipCurosrAdapter extends SimpleCursorAdapter {

		public CallFlipCurosrAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		/**
		 * Binds one row. It maps the label, normalizes the number with getLocalCanonical, tags the
		 * row with its flip-number string and tags the button with the cursor position. The click
		 * handler captures these values, so the choice stays correct even if the cursor moves
		 * later.
		 */
		@Override
		public void bindView(View view, Context context, final Cursor c) {
			
			TextView label = (TextView) view
					.findViewById(R.id.call_flip_name);
			TextView number = (TextView) view
					.findViewById(R.id.call_flip_number);
			Button flipBt = (Button) view.findViewById(R.id.call_flip_bt);

			final String labelString = c.getString(c
					.getColumnIndex("REST_LABEL"));
			final String numberString = new ContactPhoneNumber(
					c.getString(c.getColumnIndex("REST_NUMBER")))
					.getLocalCanonical();
			final String positionString = c.getString(c
					.getColumnIndex("REST_FLIP_NUMBER"));
			label.setText(getMappedLabel(labelString));

			label.setSelected(true);
			number.setText(numberString);

			view.setTag(positionString);

			flipBt.setTag(c.getPosition());
			flipBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// If the phone is in use, an alert is shown and nothing is chosen. Otherwise
					// the choice is saved, returned as result code 0 with three extras, logged,
					// and the screen finishes.
					if(PhoneUtils.phoneIsInUse(CallFlipListActivity.this)){
						new AlertDialog.Builder(CallFlipListActivity.this,3)  
						.setIcon(R.drawable.symbol_exclamation)
						.setTitle(CallFlipListActivity.this.getString(R.string.call_flip_intercept_title)) 
						.setMessage(CallFlipListActivity.this.getString(R.string.call_flip_intercept_message)).
						setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() { 	 
	            		 @Override
	            		 public void onClick(DialogInterface dialog, int which) {
	            		     dialog.dismiss();        
	            		 }  		 
						}).
						create().		
						show();  
						
					}
					else{
						storeInfo(numberString, labelString,positionString);
						mData = new Intent();
						mData.putExtra("REST_FLIP_NUMBER",
								positionString);
						mData.putExtra("REST_LABEL", labelString);
						mData.putExtra("REST_NUMBER", numberString);
						setResult(0, mData);
						addFlurry();
						finish();
					}
				}
			});
		}

	}

	/**
	 * Applies the title dimension to characters 0 to 26 and the message dimension from 26 to the
	 * end of the text.
	 */
	private CharSequence changeFontStyle(CharSequence title){
		Spannable sp = new SpannableString(title);  
		sp.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.call_flip_error_title)), 0, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		sp.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.call_flip_error_msg)), 26, title.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		return sp;
	}
	
	/**
	 * Watches only the exact forwarding_number URI of the current mailbox, because
	 * notifyForDescendants is false. It also listens for the refresh-result and flip-finished
	 * broadcasts.
	 */
	private void initView() {
		HeaderViewBase headerViewBase = (HeaderViewBase) findViewById(R.id.call_log_top_tilte);

		headerViewBase.setText(R.string.call_flip_header);
		headerViewBase.setButtonsClickCallback(this);

		mListView = (ListView) findViewById(R.id.call_flip_list);
		mEmptyTextView = (TextView) findViewById(R.id.empty_message);
		// Built with mFlipHandler, so onChange runs on that handler's thread and posts to it.
		mFlipContentObserver = new FlipContentObserver(mFlipHandler);
		long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
		getContentResolver().registerContentObserver(
				UriHelper.getUri("forwarding_number", mailboxId),
				false, mFlipContentObserver);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ringcentralapp.android.RESTCALLFLIP");
		intentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_CURRENT_FLIP_FINISHED");
		registerReceiver(mFlipBroadcastReceiver, intentFilter);
		
		mCallType = getIntent().getStringExtra("call_type");
	}

	@Override
	public void onRightButtonClicked() {
		
	}

	@Override
	public void onLeftButtonClicked() {
		// Back from the header button and the hardware back key are logged as different dismiss
		// types.
		addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
		finish();
	}

	@Override
	public void onMenuButtonClicked() {
	}
	
	@Override
	public void onBackPressed() {
		addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
		super.onBackPressed();
	}

	/**
	 * Reads the last refresh result code from the login_status preferences. It returns -100 when
	 * none was stored, which onCreate treats as needing a refresh.
	 */
	private int getResultCode() {
		SharedPreferences preferences = getSharedPreferences(
				"com.ringcentralapp.android.login_status",
				Context.MODE_PRIVATE);
		int code = preferences.getInt(
				getString(R.string.call_flip_request_code), -100);
		return code;
	}

	/**
	 * The projection includes _id because SimpleCursorAdapter requires that column, and
	 * REST_FLIP_NUMBER is used to tag each row.
	 */
	private Cursor getCursor() {
		String[] projection = new String[] { "_id", "REST_LABEL",
				"REST_FLIP_NUMBER", "REST_NUMBER" };

		/*
		 * only flip numbers below 9, excluding -1
		 */
		Cursor cursor = getContentResolver().query(
				UriHelper.getUri("forwarding_number", CurrentUserSettings.getSettings().getCurrentMailboxId()),
				projection,
				"REST_FLIP_NUMBER" + " < ? AND " + "REST_FLIP_NUMBER"
						+ " != ? ", new String[] { "9", "-1" }, null);
		return cursor;
	}

	private class FlipContentObserver extends ContentObserver {

		private Handler handler;

		public FlipContentObserver(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		/**
		 * A change only posts a success message once a get has completed, so changes seen earlier
		 * are ignored.
		 */
		@Override
		public void onChange(boolean selfChange) {
			if (RestCallFlip.isGetComplete) {
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * Saves the chosen number, label and flip position in InMemoryPreferences before the result
	 * intent is built.
	 */
	private void storeInfo(String number, String name, String position) {
    	InMemoryPreferences preferences = new InMemoryPreferences(this);
    	preferences.setCallFlipNumber(number);
    	preferences.setCallFlipName(name);
    	preferences.setRestFlipNumber(position);
    }
	
	/**
	 * The keys are comparison tags loaded from resources, and the values are the string ids of the
	 * display labels.
	 */
	private void initLabelMap() {
		mLabelMap = new HashMap<String, Integer>();
		mLabelMap.put(getText(R.string.flip_number_compare_tag_home).toString(), R.string.phone_tag_home);
		mLabelMap.put(getText(R.string.flip_number_compare_tag_work).toString(), R.string.phone_tag_work);
		mLabelMap.put(getText(R.string.flip_number_compare_tag_mobile).toString(), R.string.phone_tag_mobile);
	}

	/**
	 * For example, a label equal to the home comparison tag displays as the phone_tag_home text,
	 * while any other label, such as a custom one, is shown unchanged.
	 */
	private String getMappedLabel(String labelString) {
		// Maps a flip label to the matching phone tag label, if known
		return mLabelMap.containsKey(labelString) ? getText(mLabelMap.get(labelString)).toString() : labelString;
	}
}
