package com.ixlevan.android.voip;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.sip.client.CompletionInfo;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.wtl.support.ContactInfo;
import com.ixlevan.android.wtl.support.RcSipMessageParcer;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ringcentralapp.android.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class VoipCallStatusActivity extends SwipeBackActivity
{
	private HashSet<Long> mInTransferOperation = new HashSet<Long>();

	private boolean mIsSupportCallControl = true;

	Map<Long, ContactInfo> contactInfoMap = new HashMap<Long, ContactInfo>();

	private Button mBtnDialpad;
	private ImageButton mBtnMuteBelow;
	private Button mBtnMute;
	private Button mBtnTransfer;
	private Button mBtnSpeaker;
	private Button mBtnHold;
	private Button mBtnSwitchCarrier;
	private Button mBtnPark;
	private Button mBtnFlip;
	private Button mBtnRecord;

    private ImageView mQualityImageView;
    private ImageView mHDImageView;
    
	private ImageView mSecureIndicator;

	private ViewGroup mButtonsLayout;

	private Chronometer mCallDuration;

    private TelephonyCall currentTelephonyCall;


	private long mErrorDialogCallId = -1;
	private boolean mDialogShowing = false;
	private boolean isOnChangeToUnHold = false;
	private boolean isOnChangeSpeaker = false;
	private boolean isOnChangeLine = false;
	private boolean isOnSwitchLine = false;

    // HD indicator is shown only at the top quality level while the quality icon is visible
    private void setHDIndicator(int signalLevel, boolean isSpeaker){
        if(3 ==signalLevel && isSpeaker && mQualityImageView.getVisibility()==View.VISIBLE){
             mHDImageView.setVisibility(View.VISIBLE);
         } else {
            mHDImageView.setVisibility(View.INVISIBLE);
         }
    }

	private void showFirstRecordingAlertDialog() {
		String msg = getResources().getString(R.string.first_record_dialog_message,
				RCMConfig.get_WEB_SETTINGS_BASE_ENHANCE_URL(this));
		RcAlertDialog.getBuilder(this).setTitle(R.string.first_record_dialog_title)
				.setIcon(R.drawable.symbol_exclamation)
				.setMessage(msg)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mDialogShowing = false;
						dialog.dismiss();
					}
				}).setOnCancelListener(mOnDialogCancelListener).create().show();

		// Set after show() so other code can tell a dialog is up; the OK button and cancel
		// listener reset it.
		mDialogShowing = true;
	}

	/**
	 * Without call control the 4-button stub is inflated, otherwise the 8-button one. When a local
	 * dialer exists, mute moves to the separate bottom button and its slot becomes switch-carrier,
	 * so mBtnMute stays null in that case and mBtnMuteBelow stays null otherwise.
	 */
	private void initButtonGroup() {
		boolean isSupportPSTN = NetworkUtils.HasLocalDialer(this);
		if (!mIsSupportCallControl) {
			// A ViewStub can be inflated only once, so this method must run at most once per
			// activity instance.
			ViewStub viewStub = (ViewStub) findViewById(R.id.voip_4_buttons_group);
			mButtonsLayout = (ViewGroup) viewStub.inflate();
			if (isSupportPSTN) {
				mBtnHold = (Button) mButtonsLayout.findViewById(R.id.btn_1);
				mBtnDialpad = (Button) mButtonsLayout.findViewById(R.id.btn_2);
				mBtnSwitchCarrier = (Button) mButtonsLayout.findViewById(R.id.btn_3);
				mBtnSpeaker = (Button) mButtonsLayout.findViewById(R.id.btn_4);
				mBtnMuteBelow = (ImageButton) findViewById(R.id.btn_call_mute_bottom);
				mBtnMuteBelow.setVisibility(View.VISIBLE);
				setImageTop(mBtnSwitchCarrier, R.drawable.btn_voip_pstn_selector);
				mBtnSwitchCarrier.setText(R.string.voip_call_button_text_switch);
			} else {
				mBtnHold = (Button) mButtonsLayout.findViewById(R.id.btn_1);
				mBtnDialpad = (Button) mButtonsLayout.findViewById(R.id.btn_2);
				mBtnMute = (Button) mButtonsLayout.findViewById(R.id.btn_3);
				mBtnSpeaker = (Button) mButtonsLayout.findViewById(R.id.btn_4);
				setImageTop(mBtnMute, R.drawable.btn_voip_mute_selector);
				mBtnMute.setText(R.string.voip_call_button_text_mute);
			}
		} else {
			ViewStub viewStub = (ViewStub) findViewById(R.id.voip_8_buttons_group);
			mButtonsLayout = (ViewGroup) viewStub.inflate();
			if (isSupportPSTN) {
				mBtnHold = (Button) mButtonsLayout.findViewById(R.id.btn_1);
				mBtnDialpad = (Button) mButtonsLayout.findViewById(R.id.btn_2);
				mBtnRecord = (Button) mButtonsLayout.findViewById(R.id.btn_3);
				mBtnSpeaker = (Button) mButtonsLayout.findViewById(R.id.btn_4);
				mBtnSwitchCarrier = (Button) mButtonsLayout.findViewById(R.id.btn_5);
				mBtnFlip = (Button) mButtonsLayout.findViewById(R.id.btn_6);
				mBtnTransfer = (Button) mButtonsLayout.findViewById(R.id.btn_7);
				mBtnPark = (Button) mButtonsLayout.findViewById(R.id.btn_8);
				mBtnMuteBelow = (ImageButton) findViewById(R.id.btn_call_mute_bottom);
				mBtnMuteBelow.setVisibility(View.VISIBLE);

				setImageTop(mBtnRecord, R.drawable.btn_voip_record_call_selector);
				mBtnRecord.setText(R.string.voip_call_button_text_record);

				setImageTop(mBtnSwitchCarrier, R.drawable.btn_voip_pstn_selector);
				mBtnSwitchCarrier.setText(R.string.voip_call_button_text_switch);
			} else {
				mBtnHold = (Button) mButtonsLayout.findViewById(R.id.btn_1);
				mBtnDialpad = (Button) mButtonsLayout.findViewById(R.id.btn_2);
				mBtnMute = (Button) mButtonsLayout.findViewById(R.id.btn_3);
				mBtnSpeaker = (Button) mButtonsLayout.findViewById(R.id.btn_4);
				mBtnRecord = (Button) mButtonsLayout.findViewById(R.id.btn_5);
				mBtnFlip = (Button) mButtonsLayout.findViewById(R.id.btn_6);
				mBtnTransfer = (Button) mButtonsLayout.findViewById(R.id.btn_7);
				mBtnPark = (Button) mButtonsLayout.findViewById(R.id.btn_8);

				setImageTop(mBtnMute, R.drawable.btn_voip_mute_selector);
				mBtnMute.setText(R.string.voip_call_button_text_mute);

				setImageTop(mBtnRecord, R.drawable.btn_voip_record_call_selector);
				mBtnRecord.setText(R.string.voip_call_button_text_record);
			}
		}
	}

	private void setImageTop(Button view, int resId) {
		Drawable d = getResources().getDrawable(resId);
		view.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
	}

	/**
	 * The indicator changes only for accounts in SECURE media mode; otherwise its visibility is
	 * left as it is.
	 */
	private void setSecureIndicatorVisibility(int visibility) {
		if (AccountManagment.getAccount(IxleVanApp.getContextRC()) != null
				&& AccountManagment.getAccount(IxleVanApp.getContextRC()).getMediaMode()
						.equals(AccountAuthority.MediaMode.SECURE)) {
			mSecureIndicator.setVisibility(visibility);
		}
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	static class ViewHoder {
		Chronometer status;
		TextView name;
	}

	private class CallsListAdapter extends BaseAdapter
	{

		private List<TelephonyCall> calls;

		public CallsListAdapter(List<TelephonyCall> list) {
			if (list != null)
				calls = new ArrayList<TelephonyCall>(list);
			else
				calls = new ArrayList<TelephonyCall>();
		}

		/**
		 * Rebuilds the list from all active calls minus the call shown in the main area, so the
		 * list holds only the other calls; synchronized with updateCallsList so the list is not
		 * swapped mid-update.
		 */
		public synchronized void invalidate() {
			calls = new ArrayList<TelephonyCall>(PhoneManager.activeCalls());
			calls.remove(currentTelephonyCall);
			notifyDataSetChanged();
		}

		/**
		 * Only drives the main duration chronometer from the current call's state; the passed list
		 * is not read.
		 */
		public synchronized void updateCallsList(List<TelephonyCall> newNewrList) {
			if (currentTelephonyCall != null) {
				switch (currentTelephonyCall.state()) {
				case TALK:
					// A held call keeps its chronometer as it was, so the shown time does not run
					// while on hold.
					if (!currentTelephonyCall.getMedia().isHold()) {
						mCallDuration.setBase(currentTelephonyCall.getCallStartTime());
						mCallDuration.setGravity(Gravity.RIGHT);
						mCallDuration.start();
					}
					break;
				case FINISHED:
				case TERMINATED:
					mCallDuration.stop();
					break;
				case INITIAL:
				case IN_PROGRESS:
					mCallDuration.stop();
					mCallDuration.setText(getApplicationContext().getString(
							R.string.voip_call_connecting));
					mCallDuration.setGravity(Gravity.CENTER);
					break;
				}
			}
		}

		@Override
		public int getCount() {
			return calls.size();
		}

		@Override
		public TelephonyCall getItem(int position) {
			// Returns null past the end instead of throwing, since the adapter's list can be
			// replaced between getCount and getView.
			if (position >= calls.size())
				return null;
			return calls.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they are not stable across invalidate().
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TelephonyCall call = getItem(position);
			String fromNumber = null;

			String displayName;

			// The remote party is the caller on incoming calls and the callee on outgoing ones.
			if (call.callInfo().isIncoming())
				fromNumber = call.callInfo().from();
			else
				fromNumber = call.callInfo().to();

			if (call.callInfo().isUnknown(fromNumber))
				displayName = getApplicationContext().getString(
						R.string.calllog_display_name_unknown);
			else
				displayName = new ContactPhoneNumber(fromNumber).getLocalCanonical();

			// get contact name
			SipMessageInput sipMsg = RcSipMessageParcer.parseRCMessage(call.getPrcHeader());
			// A cached contact name wins; only when it is null is the name derived from the call
			// info and the parsed SIP header.
			String tmpName = contactInfoMap.get(call.getId()).getName();
			if (tmpName == null) {
				tmpName = contactInfoMap.get(call.getId()).getFromName(call.callInfo(), sipMsg, fromNumber, "");
			}
			// The contact name replaces the number-based name only when it differs from the raw
			// number and is not itself an unknown marker, so a bare number never shows twice.
			if ((tmpName != null)
					&& (!tmpName.equals(fromNumber) && !calls.get(position).callInfo()
							.isUnknown(tmpName)))
				displayName = tmpName;
			// getView builds the display name before binding views; contactInfoMap must hold an
			// entry for every listed call id, because the lookup is dereferenced without a null
			// check.
			ViewHoder viewHoder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.voip_call_list_item, parent,
						false);
				viewHoder = new ViewHoder();
				viewHoder.status = (Chronometer) convertView.findViewById(R.id.status);
				viewHoder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(viewHoder);
			} else {
				viewHoder = (ViewHoder) convertView.getTag();
			}

			viewHoder.name.setText(displayName);

			CallState callState = calls.get(position).state();
			switch (callState) {
			case TALK:
				if (calls.get(position).getMedia().isHold()) {
					viewHoder.status.stop();
					viewHoder.status.setText(getApplicationContext().getString(
							R.string.voip_call_screen_onhold_state_label));
				} else {
					viewHoder.status.setBase(calls.get(position).getCallStartTime());
					viewHoder.status.start();
				}
				break;
			case FINISHED:
			case TERMINATED:
				viewHoder.status.stop();
				viewHoder.status.setText(getApplicationContext().getString(R.string.voip_call_ended));
				break;
			case INITIAL:
			case IN_PROGRESS:
				viewHoder.status.stop();
				viewHoder.status.setText(getApplicationContext().getString(
						R.string.voip_call_connecting_wo_dots));
				break;
			default:
				break;
			}
			return convertView;
		}

	}

	/**
	 * Holds the activity through a SoftReference so queued messages do not keep a finished
	 * activity alive; every message is dropped once the reference is cleared.
	 */
	private static final class UIMessageHandler extends Handler
	{
		private final SoftReference<VoipCallStatusActivity> mActivityRef;

		public UIMessageHandler(VoipCallStatusActivity activity) {
			mActivityRef = new SoftReference<VoipCallStatusActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {

			VoipCallStatusActivity activity = mActivityRef.get();

			if (activity != null) {
				if (msg.what == 1000) {
					MktLog.d("[RC]VoipCallStatusActivity", "UIMessageHandler sf_update_controls");
					// arg1 of 1 asks for a call flip before the controls are refreshed, so the
					// controls reflect the flipped call.
					if (msg.arg1 == 1) { // call flip
						activity.makeCallFlip();
					}
					activity.updateControls(null, false);
				} else if (msg.what == 1007) {
					activity.onSyncCallState(msg);
				} else if (msg.what == 1001) {
					CompletionInfo complInfo = (CompletionInfo) msg.obj;
					MktLog.i("[RC]VoipCallStatusActivity", " UIMessageHandler sf_completion info : " + complInfo);
					// Completion messages without a CompletionInfo are ignored.
					if (complInfo != null) {
						activity.onCompletion(complInfo);
					}
				} else if (msg.what == 1002) {
					MktLog.i("[RC]VoipCallStatusActivity", " UIMessageHandler sf_update_call_state");
					activity.updateUICurrentCallState();
				} else if (msg.what == 1102) {
					MktLog.i("[RC]VoipCallStatusActivity", " UIMessageHandler sf_update_duration");
					activity.updateCallDuration();
				} else if (msg.what == 1105) {
					MktLog.d("[RC]VoipCallStatusActivity", " UIMessageHandler sf_lock_screen");
					activity.lockScreen(4);
				} else if (msg.what == 1106) {
					MktLog.d("[RC]VoipCallStatusActivity", " UIMessageHandler sf_unlock_screen");
					activity.unlockScreen(4);
				} else if (msg.what == 1010) {
					// Audio updates carry their data in obj and are skipped when it is null.
					if (msg.obj != null) {
						activity.onUpdateAudio(msg);
					}
                } else if (msg.what == 1011) {
                    MktLog.d("[RC]VoipCallStatusActivity", " UIMessageHandler sf_update_quality level:"  + msg.arg1);
                    activity.onUpdateQualityLevel(msg);
                } else if (msg.what == 1013) {
                    MktLog.e("[RC]VoipCallStatusActivity", " UIMessageHandler()--Call operation failed. Operation Type: " + msg.arg1);
                    activity.onCallOperationFailed(msg);
				}
			}
		}
	}

	/**
	 * Handles delayed events; like UIMessageHandler it does nothing once the activity has been
	 * collected.
	 */
	private static class TimeoutHandler extends Handler
	{

		private final SoftReference<VoipCallStatusActivity> mActivity;

		public TimeoutHandler(VoipCallStatusActivity activity) {
			mActivity = new SoftReference<VoipCallStatusActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			VoipCallStatusActivity activity = mActivity.get();
			if (activity == null)
				return;

			switch (msg.what) {
			case 2:
				// Guards against finishing twice when the timeout fires after the activity has
				// already started finishing.
				if (!activity.isFinishing()) {
					CallLogPollPolicy.getInstance(activity).handleEvent(activity, 2);
					activity.finish();
				}
				break;
			case 3:
				// obj must be a Long call id here, or the cast throws.
				activity.setStartRecordingState((Long) msg.obj, false);
				break;
			case 4:
				activity.setEndRecordingState((Long) msg.obj, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs after a transfer attempt for the given call id; the id is always cleared from
	 * mInTransferOperation first so a later transfer on the same call is not blocked.
	 */
	private class TransferCompleteRunnable implements Runnable
	{
		long mTransferedFrom = -1;

		TransferCompleteRunnable(long transferedFrom) {
			mTransferedFrom = transferedFrom;
		}

		@Override
		public void run() {
			mInTransferOperation.remove(mTransferedFrom);
			// If an error dialog is already showing for this call, the dialog owns the outcome and
			// the call is not hung up here.
			if (mErrorDialogCallId == mTransferedFrom) {
				return;
			}

			TelephonyCall call = PhoneManager.getTelephonyCallById(mTransferedFrom);
			if (call != null) {
				// The count is read before hangUp so it still includes the call being ended; a
				// count of 1 means no other call remains afterwards.
				int callsCount = PhoneManager.activeCalls().size();

				call.hangUp();

				if (callsCount == 1) {
					/**
					 * Transfer complete, finish activity
					 */
					MktLog.w("[RC]VoipCallStatusActivity",
							"Transfer failed , End call and Finish activity. No more active calls.");
					// Sends a completion so the activity ends once the last call is gone.
					sendMessage(new CompletionInfo(true, true, 1, 0, 0, null,
							false));
				}
			}
		}
	}

	/**
	 * Each arg1 code from 11 to 14 clears one in-progress flag, letting the matching action be
	 * triggered again; unknown codes are ignored.
	 */
	private static class ChangeQualityHandler extends Handler
	{

		private final SoftReference<VoipCallStatusActivity> mActivityRef;

		public ChangeQualityHandler(VoipCallStatusActivity activity) {
			mActivityRef = new SoftReference<VoipCallStatusActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			VoipCallStatusActivity activity = mActivityRef.get();

			if (activity != null) {
				switch (msg.arg1) {
				case 11:
					activity.isOnChangeToUnHold = false;
					break;
				case 12:
					activity.isOnChangeSpeaker = false;
					break;
				case 13:
					activity.isOnChangeLine = false;
					break;
				case 14:
					activity.isOnSwitchLine = false;
					break;
				default:
					break;
				}
			}
		}

	}

}
