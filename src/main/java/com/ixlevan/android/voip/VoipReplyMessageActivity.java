/*
 * Lets the user answer an incoming VoIP call with a text reply, chosen from preset messages or
 * written in ReplyWithCustomMessageActivity. On creation it registers for countdown ticks and
 * call-end broadcasts, starts VoipReplyMessageTimerService to drive the remaining-time prompt, and
 * broadcasts that incoming calls should be ignored; onDestroy unregisters and reverses that.
 * Sending goes through HeaderViewBase. Success arrives via onFinishSend, which stops the timer
 * service and finishes, while a 10-second timeout marks failure and shows a dialog. Result code
 * 100 returns either the chosen message or the saved custom draft to the caller.
 */
package com.ixlevan.android.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.i18n.I18nResources;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.RCDialogHelper;
import com.ixlevan.android.datastore.i18n.LanguageDataStore;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.wtl.WtlInstance;
import com.ringcentralapp.android.R;

public class VoipReplyMessageActivity extends SwipeBackActivity implements
		HeaderViewBase.HeaderButtons, HeaderViewBase.OnFinishSendListener {

	private static final String LOG = "[RC]VoipReplyMessageActivity";

	private TextView mTimePromptView;
	private ListView mMessageListView;
	private ReplyMessageAdapter mReplyMessageAdapter;
	private ReplyReceiver mReplyReceiver;

	private HeaderViewBase headerViewBase;
	/**
	 * Unsent custom text, passed between this screen, ReplyWithCustomMessageActivity and the
	 * caller so the draft survives navigation.
	 */
	private String mSavedCustomMessage = null;

	/**
	 * Set when a preset is sent and cleared only by the timeout; while true, list clicks and
	 * hardware back are ignored.
	 */
	private boolean mSending = false;
	private String mSendMessage = "";
	/**
	 * Cleared when the custom-message screen is opened and set again in onResume, so a call-end
	 * broadcast arriving meanwhile shows no toast.
	 */
	private boolean mCanShowToast = true;
	/**
	 * Set false by the send timeout; the next onFinishSend then does not finish, and resets it to
	 * true.
	 */
	private boolean mIsSuccess = true;
	/**
	 * False when greeting and server languages differ; the adapter then hides the last entry and
	 * the custom-message screen cannot be opened.
	 */
	private boolean mIsLangConsistent = true;

	/**
	 * The last entry acts as the custom-message option whenever mIsLangConsistent is true.
	 */
	private int[] mPreDefinedMessages = { R.string.voip_call_reply_messages_item1,
			R.string.voip_call_reply_messages_item2,
			R.string.voip_call_reply_messages_item3,
			R.string.voip_call_reply_messages_item4,
			R.string.voip_call_reply_messages_item5,
			R.string.voip_call_reply_messages_item6 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.call_reply_message_layout);

		mTimePromptView = (TextView) findViewById(R.id.reply_time_prompt);
		mMessageListView = (ListView) findViewById(R.id.listview_reply_main);
		headerViewBase = (HeaderViewBase) findViewById(R.id.call_log_top_tilte);
		headerViewBase.setButtonsClickCallback(this);
		headerViewBase.setOnFinishSendListener(this);

		mReplyReceiver = new ReplyReceiver();
		IntentFilter filter = new IntentFilter(
				"com.android.action.ACTION_TIME_CHANGED");
		filter.addAction("com.android.action.ACTION_CALL_BE_END");

		// The receiver must exist before the service starts, so the service's early ticks are not
		// missed.
		registerReceiver(mReplyReceiver, filter);
		startService(new Intent(this, VoipReplyMessageTimerService.class));

		mIsLangConsistent = LanguageDataStore.getUserGreetingLanguage() == LanguageDataStore
				.getUserServerLanguage();

		mReplyMessageAdapter = new ReplyMessageAdapter(mPreDefinedMessages,
				this, mIsLangConsistent);
		mMessageListView.setAdapter(mReplyMessageAdapter);

		mMessageListView.setOnItemClickListener(mMessageListItemListener);

		Intent intent = getIntent();
		if (intent != null) {
			mSavedCustomMessage = intent
					.getStringExtra("voip_reply_custom_message_saved_content");
		}
		// Incoming calls are ignored while this screen exists; onDestroy sends false.
		sendIgnoreInCallBroadcast(true);
	}

	/**
	 * Send broadcast to set or unset ignore incoming call state
	 */
	private void sendIgnoreInCallBroadcast(boolean ignoreInCall) {
		Intent result_intent = new Intent(
				WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
		result_intent.putExtra(WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE,
				ignoreInCall);
		sendBroadcast(result_intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results with code 1001 and data are handled: a back return keeps the text as the
		// draft, otherwise the text is forwarded to the caller with result 100.
		if (resultCode == 1001
				&& data != null) {
			String message = data
					.getStringExtra("voip_reply_message_content");
			boolean isFromBack = data.getBooleanExtra(
					"voip_reply_custom_message_back", false);

			boolean isFromTimeOut = data.getBooleanExtra(
					"voip_reply_custom_message_time_out", false);

			// finish() does not return, so after a time-out the back/forward handling below still
			// runs.
			if (isFromTimeOut) {
				finish();
			}
			if (isFromBack) {
				mSavedCustomMessage = message;
			} else {
				Intent intent = new Intent();
				intent.putExtra("voip_reply_message_content",
						message);
				setResult(100, intent);
				finish();
			}

		}

	}

	@Override
	protected void onResume() {
		MktLog.i(LOG, "onResume()");

		mCanShowToast = true;

		// Reads the service's static counter so the prompt is current after returning from another
		// screen.
		long leftTime = VoipReplyMessageTimerService.getLeftTime();
		setPromptView(leftTime);

		super.onResume();
	}

	@Override
	protected void onDestroy() {

		if (mReplyReceiver != null) {
			unregisterReceiver(mReplyReceiver);
			mReplyReceiver = null;
		}
		sendIgnoreInCallBroadcast(false);
		super.onDestroy();
	}

	@Override
	public void onFinishSend() {
		// Logged on every call, including after a failed send.
		FlurryTypes.onEvent("Reply With Message", "Option", mSendMessage);

		if (mIsSuccess) {
			sendBroadcast(new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE"));
			MktLog.e(LOG, "onFinishSend");
			finish();
		}

		mIsSuccess = true;
	}

	/**
	 * A tick updates the prompt. A call end finishes the screen if the header reports sending has
	 * ended; otherwise it ends the header's sending state.
	 */
	private class ReplyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.android.action.ACTION_TIME_CHANGED")) {

				MktLog.i(LOG, "action:"
						+ "com.android.action.ACTION_TIME_CHANGED");

				long leftTime = intent.getLongExtra(
						"voip_reply_message_left_time", 0);
				setPromptView(leftTime);
			} else {

				MktLog.i(LOG, "action:" + "com.android.action.ACTION_CALL_BE_END"
						+ "==:isEnd:" + headerViewBase.isEndSending());

				if (headerViewBase.isEndSending()) {
					MktLog.w(LOG, "show toast");
					// The toast is skipped while the custom screen is in front or once the
					// countdown has reached 0.
					if (mCanShowToast
							&& VoipReplyMessageTimerService.getLeftTime() != 0) {
						Toast.makeText(VoipReplyMessageActivity.this,
								getString(R.string.voip_call_reply_be_ended_toast),
								Toast.LENGTH_LONG).show();
					}
					finish();
				} else {
					headerViewBase.endSendingMessage();
				}
			}
		}

	}

	/**
	 * Picks the singular string for 1 or 0 seconds and the plural one above that, e.g. 5 gives the
	 * "seconds" prompt; the number is shown in the time colour.
	 */
	private void setPromptView(long leftTime) {
		CharSequence sequence = TextFormatUtils.StringFormatWithColor(
				getString(leftTime > 1 ? R.string.voip_call_reply_main_seconds_prompt
						: R.string.voip_call_reply_main_second_prompt),
				getResources().getColor(R.color.voip_call_reply_time),
				leftTime);
		mTimePromptView.setText(sequence);
	}

	private AdapterView.OnItemClickListener mMessageListItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Items are string resource ids. The message text comes from the greeting language,
			// while the row displays the default-locale string.
			int resId = (Integer) mReplyMessageAdapter.getItem(position);
			String message = I18nResources.getResources()
					.getStringUsingGreetingLanguage(
							VoipReplyMessageActivity.this, resId);

			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.i(LOG, "onItemClick : position:" + position
						+ ", message:" + message);
			}

			// Clicks during a pending send are ignored, though they are still logged above.
			if (mSending) {
				return;
			}

			// The last row is the custom entry only when languages match. Otherwise count is
			// length-1, so the last row is the fifth preset and is sent like the others.
			if (mIsLangConsistent && position == mReplyMessageAdapter.getCount() - 1) {
                mCanShowToast=false;
				Intent intent = new Intent();
				intent.putExtra(
						"voip_reply_custom_message_saved_content",
						mSavedCustomMessage);

				intent.setClass(VoipReplyMessageActivity.this,
						ReplyWithCustomMessageActivity.class);
				startActivityForResult(intent,
						1001);

				FlurryTypes.onEvent("Reply With Message", "Option",
						"Custom Message");
			} else {

				mSending = true;
				mSendMessage = message;

				headerViewBase.newSendingCustomMessage(
						VoipReplyMessageActivity.this, message);
				headerViewBase.setLeftImageEnabled(false);

				// If the screen has not finished within 10 seconds, the send counts as failed:
				// buttons are re-enabled and a failure dialog is shown.
				headerViewBase.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!isFinishing()) {
							MktLog.w(LOG, "Reply with message failed");
							mIsSuccess = false;
							mSending = false;
							headerViewBase.setLeftImageEnabled(true);
							headerViewBase.endSendingMessage();
							RCDialogHelper
									.createReplyFailedDialog(
											VoipReplyMessageActivity.this)
									.show();
						}
					}
				}, 10 * 1000);

			}
		}
	};

	/**
	 * Shows six rows when languages match and five otherwise, by cutting off the final array
	 * entry.
	 */
	private class ReplyMessageAdapter extends BaseAdapter {

		private int[] replyMessages;
		private Context context;
		private int count;

		public ReplyMessageAdapter(int[] replyMessages, Context context,
				boolean isLangConsistent) {
			this.replyMessages = replyMessages;
			this.context = context;
			this.count = isLangConsistent ? this.replyMessages.length
					: this.replyMessages.length - 1;
		}

		@Override
		public int getCount() {
			return this.count;
		}

		@Override
		public Object getItem(int position) {
			return replyMessages[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row without reusing convertView.
			View root = LayoutInflater.from(context).inflate(
					R.layout.call_reply_message_item, null);
			TextView messageView = (TextView) root
					.findViewById(R.id.message_content);
			messageView.setText(replyMessages[position]);

			return root;
		}
	}

	/**
	 * Unlike hardware back, the header's left button returns the draft and finishes even while a
	 * send is pending.
	 */
	@Override
	public void onLeftButtonClicked() {

		Intent intent = new Intent();
		intent.putExtra(
				"voip_reply_custom_message_saved_content",
				mSavedCustomMessage);
		setResult(100, intent);

		addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
		finish();

	}

	@Override
	public void onRightButtonClicked() {

	}

	@Override
	public void onBackPressed() {
		// Hardware back is ignored while a send is pending.
		if (!mSending) {
			Intent intent = new Intent();
			intent.putExtra(
					"voip_reply_custom_message_saved_content",
					mSavedCustomMessage);
			setResult(100, intent);

			addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
			finish();
		}

	}

	@Override
	public void onMenuButtonClicked() {

	}

}
