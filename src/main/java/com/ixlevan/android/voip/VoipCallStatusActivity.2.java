package com.ixlevan.android.voip;

import android.content.Intent;
import android.os.Build;
import android.widget.Button;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.sip.client.CompletionInfo;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.wtl.support.BeepGenerator;
import com.ixlevan.android.wtl.support.ContactInfo;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import java.util.HashMap;
import java.util.Map;

public class VoipCallStatusActivity extends SwipeBackActivity {	

	private TelephonyCall currentTelephonyCall;
	private String mOutboundCallerId = null;
	private boolean mDialpadShown = false;
	private Button mBtnDialpad;
	private Button mBtnSpeaker;
	private AudioState mAudioState = null;
	private boolean mIsFinishOnVoipUnavailable = false;
	String to_number = null;
	String to_name = null;
	String callerId = null;
	public boolean isProcessingVoicemail = false;
	/**
	 * Holds one ContactInfo per call id. An entry is added for each call shown in the calls list.
	 */
	Map<Long, ContactInfo> contactInfoMap = new HashMap<Long, ContactInfo>();
	
	private UIMessageHandler m_handler;
	
	private RCMediaManager mMediaManager = null;

	public static boolean sVoipUnavailableShown;

	/**
	 * Each of these three handlers marks the screen to close, sets the static shown flag, and
	 * sends a message that selects the dialog: 0 for country blocking, 1 for unavailable, 2 for
	 * over-WWAN disabled.
	 */
	private void onVoipCountryBlocking() {
		mIsFinishOnVoipUnavailable = true;
		sVoipUnavailableShown = true;
		mVoipHandler.sendEmptyMessage(0);
		// This hangs up only the active calls, while onVoipUnavailable goes through all calls.
		// Calls already FINISHED or TERMINATED are skipped so hangUp is never sent twice.
		for (TelephonyCall call : PhoneManager.activeCalls()) {
			if (call.state() != CallState.FINISHED
					&& call.state() != CallState.TERMINATED)
				call.hangUp();
		}
	}
	
	private void onVoipUnavailable() {
		mIsFinishOnVoipUnavailable = true;
		sVoipUnavailableShown = true;
		mVoipHandler.sendEmptyMessage(1);
		for (TelephonyCall call : PhoneManager.calls()) {
			if (call.state() != CallState.FINISHED
					&& call.state() != CallState.TERMINATED)
				call.hangUp();
		}
	}
	
	private void onVoIPOverWWANDisable() {
		mIsFinishOnVoipUnavailable = true;
		sVoipUnavailableShown = true;
		mVoipHandler.sendEmptyMessage(2);
		
	}
	
	private void finishOnVoipBlocking() {
		// The dialpad is hidden first so the final state shows the call info view rather than the
		// keypad.
		if (mDialpadShown) {
			mDialpadShown = false;
			mBtnDialpad.setSelected(mDialpadShown);
			switchCallInfoView();
		}
		for (TelephonyCall call : PhoneManager.calls()) {
			if (call.state() != CallState.FINISHED
					&& call.state() != CallState.TERMINATED)
				call.hangUp();
		}

		// Shows a completion state before closing and disables the speaker button so it cannot be
		// pressed during teardown.
		updateControls(new CompletionInfo(true, true, 3, 0, 0, null, false), true);
		mBtnSpeaker.setEnabled(false);
		// 1102: pending wifi switch message
		try{
		  if (m_handler != null)
		  {
		    m_handler.removeMessages(1102);
		  }
		}catch(Throwable t) {	
		}
		finish();
	}
	
	private void finishOnVoipUnavailable(boolean cancelled) {
		if (mDialpadShown) {
			mDialpadShown = false;
			mBtnDialpad.setSelected(mDialpadShown);
			switchCallInfoView();
		}

		mBtnSpeaker.setEnabled(false);
		try{
			if (m_handler != null) {
				m_handler.removeMessages(1102);
			}
		}catch(Throwable t) {
		}

		// A cancelled dialog only closes the screen. Otherwise the call is retried through
		// ring-out.
		if (!cancelled) {
			startRingOut();
		}

		finish();
	}

	private void startRingOut() {
		ContactPhoneNumber cpnTo = new ContactPhoneNumber(to_number);
		ContactPhoneNumber cpnFrom = new ContactPhoneNumber(callerId);

		// Voice over IP cannot complete, so the call is handed to ring-out with the same target,
		// caller ID and name. NO_DELAY is set so it starts at once.
		int ringOutMode = RCMProviderHelper
				.getRingoutMode(this);
		// The flag is sent inverted: a ring-out mode of 1 puts false into CALL_IS_ONE_LEG.
		boolean isOneLeg = ringOutMode == 1 ? true
				: false;
		Intent i = new Intent(this, RingOutCall.class);
		i.putExtra("NO_DELAY", true);
		i.putExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER",cpnTo.getE164());
		i.putExtra("com.ringcentralapp.android.intent.extra.CALL_FROM_NUMBER",
				cpnFrom.getE164());
		i.putExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NAME", to_name);
		i.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID",
				callerId);
		i.putExtra(".intent.extra.CALL_IS_ONE_LEG", !isOneLeg);
		i.putExtra("FROM_TEXT_CONFERENCE", false);
		startActivity(i);

	}
	
	private void finishOnVoIPOverWWANDisable(boolean cancelled) {
		// Cancelling the mobile-data prompt turns on the user's 3G/4G VoIP setting.
		if(cancelled){
			RCMProviderHelper.setVoipSwitchedOn_User3g4g(IxleVanApp
					.getContextRC(), true, true);
		}
		finish();
	}
	
	private void onCompletion(final CompletionInfo compInfo) {
		MktLog.i("[RC]VoipCallStatusActivity", "onCompletion :" + compInfo + " isFinishing:" + isFinishing());
		updateControls(compInfo, true);
		processFinishingCall();			
		// Pending 1102 messages are dropped so a delayed handler message cannot act on a call that
		// has already ended.
		if (!isActivityFinishing()) {
			try{
			  if (m_handler != null)
			  {
			    m_handler.removeMessages(1102);
			  }
			}catch(Throwable t) {	
			}
			// considered ended
			if (compInfo != null) {
				if (compInfo.isSuccess()) {
					// The delay before closing depends on the result: ending reason 1 closes after
					// 1.5 s, any other success after 2.7 s, and a failure after 5 s so the error
					// stays readable.
					if(compInfo.getEndingReason()==1){
						finish(1,1500);
					}else{
						finish(1,2700);
					}
				} else {
					finish(2,5000);
				}
			}
			MktLog.i("[RC]VoipCallStatusActivity", "onCompletion(end)");
			moveToBack();
		}

	}

	/**
	 * Keeps the status notification pointed at the same call id the screen shows. The call must be
	 * non-null.
	 */
	private void setCurrentTelephonyCall(TelephonyCall call){
		currentTelephonyCall = call;
		RcmStatusNotification.getInstance().setCurrentCallId(currentTelephonyCall.getId());
		Logger.d("current telephony call: #" + currentTelephonyCall.getId());
	}

	private void setCallListeners(final TelephonyCall call, final boolean isNewIntent) {
		call.subscribe(new TelephonyCallback() {
			@Override
			public void onFinished(final int cause) {
				final RCMediaManager mediaManager = ((IxleVanApp) IxleVanApp.getContextRC().getApplicationContext()).getMediaManager();
				// Callbacks can arrive after the activity is closing. isDestroyed() exists only
				// from API 17, so older devices rely on the finishing check alone.
				if (isActivityFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())){
					Logger.i(String.format("Activity is finishing or destroyed, do not need update UI."));
					return;
				}
				mAudioState = mediaManager.getAudioState();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger.i(String.format("Call #%d invokes onTerminated, calls count = %d", call.getId(), PhoneManager.calls().size()));
						// When no active calls remain, the screen closes through onCompletion.
						// Otherwise the first active call becomes current if the ending call was
						// the one on screen, and the displayed number comes from "from" for
						// incoming calls and "to" for outgoing ones.
						if (PhoneManager.activeCalls().size() == 0){
							CompletionInfo completitionInfo=new CompletionInfo(false, true, 0, 0, 0, "", true);
							onCompletion(completitionInfo);
						}else{
							processFinishingCall();					
							if (call.equals(currentTelephonyCall)) {
								// This relies on activeCalls() being non-empty, which the size
								// check above guarantees.
								setCurrentTelephonyCall(PhoneManager.activeCalls().get(0));
								if (currentTelephonyCall.callInfo().isIncoming()) {
									to_number = currentTelephonyCall.callInfo().from();
									to_name = currentTelephonyCall.callInfo().name();
									if (to_name == null) {
										to_name = to_number;
									}
								} else {
									to_number = currentTelephonyCall.callInfo().to();
									to_name = currentTelephonyCall.callInfo().name();
									if (to_name == null) {
										to_name = to_number;
									}
								}
							}
							switchCallInfoView();
							updateControls(null, false);
						}
						toggleDialpadBtn(false);
						getCallsListAdapter().invalidate();
					}
				});
				BeepGenerator.endCallBeep();
			}

			@Override
			public void onConfirmed() {
				if (mMediaManager != null) {
					mAudioState = mMediaManager.getAudioState();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger.i(String.format("Call #%d invokes onConfirmed, calls count = %d", call.getId(), PhoneManager.calls().size()));
						if (call.equals(currentTelephonyCall)) {
							// Only listeners attached from a new intent make the confirmed call
							// the PhoneManager active call.
							if(isNewIntent){
								PhoneManager.setActiveCall(currentTelephonyCall);
							}
							if (!isFinishing()) {
								updateUICurrentCallState();
							}
						}
					}
				});
				RcmStatusNotification.getInstance().updateStartTime();
			}

			@Override
			public void onMediaRouted() {
				final RCMediaManager mediaManager = ((IxleVanApp) IxleVanApp.getContextRC().getApplicationContext()).getMediaManager();
				if (isActivityFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())){
					Logger.i(String.format("Activity is finishing or destroyed, do not need update UI."));
					return;
				}
				mAudioState = mediaManager.getAudioState();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger.i(String.format("Call #%d invokes onMediaRouted, calls count = %d", call.getId(), PhoneManager.calls().size()));
						if (call.equals(currentTelephonyCall)) {
							updateUICurrentCallState();
						}
					}
				});
			}
		});

	}

	@Override
	public void onNewIntent(Intent newIntent) {
		MktLog.i("[RC]VoipCallStatusActivity", "onNewIntent(): ****** Started!");

		// getIntent() is read later in this method, so the new intent has to be stored first or
		// the extras of the old intent would be used.
		setIntent(newIntent);

		if (newIntent != null) {
			checkAndShowDialog(newIntent);
			
			// -1 means the extra is missing and leads to the final else branch.
			int call_type = newIntent.getIntExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", -1);
			// 1: outgoing call, 2: incoming call
			if (call_type == 1) {
				long id = getIntent().getLongExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID", -1);
				TelephonyCall call = PhoneManager.getTelephonyCallById(id);
				if (null != call && call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
					contactInfoMap.put(id, new ContactInfo());
					if(getIntent().hasExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER"))
					{
						to_number = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER");
						to_name = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NAME");
						if (to_name == null) {
							to_name = to_number;
						}
					}

					if (getIntent().hasExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID")) {
						callerId = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");
						mOutboundCallerId = callerId;
					}
					MktLog.i("[RC]VoipCallStatusActivity", "onNewIntent(): to_number: " + to_number);

					setCurrentTelephonyCall(call);
					for (TelephonyCall c : PhoneManager.calls()) {
						// Every other live call (not INITIAL, TERMINATED or FINISHED) gets a
						// ContactInfo entry and is put on hold, so only the newly shown call
						// carries audio. The hold result callbacks only defer to the base class.
						if (c.getId() != currentTelephonyCall.getId() && c.state() != CallState.INITIAL && c.state() != CallState.TERMINATED && c.state() != CallState.FINISHED) {
							contactInfoMap.put(c.getId(), new ContactInfo());
							contactInfoMap.get(c.getId()).bindContact(c.getId(), null);
							if (!c.getMedia().isHold()) {
								c.getMedia().setHold(true, new AsyncCommandResult() {

									@Override
									public void onRemoteResult(int statusCode) {
										super.onRemoteResult(statusCode);
									}

									@Override
									public void onLocalFailed(String reason) {
										super.onLocalFailed(reason);
									}

									@Override
									public void onLocalSuccess() {
										super.onLocalSuccess();
									}
								});
							}
						}
					}
					getCallsListAdapter().invalidate();

				setCallListeners(call, true);

				} else {
					MktLog.e("[RC]VoipCallStatusActivity", String.format("onNewIntent(): invalid callId: %d", id));
				}

			} else if (call_type == 2) {
				long id = getIntent().getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
				TelephonyCall call = PhoneManager.getTelephonyCallById(id);
				if(null != call && call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
					setCurrentTelephonyCall(call);
					Logger.d(String.format("create contact in contactInfoMap for currentTelephonyCall  #%d", currentTelephonyCall.getId()));
					contactInfoMap.put(currentTelephonyCall.getId(), new ContactInfo());
					for (TelephonyCall c : PhoneManager.calls()) {
						if (c.getId() != currentTelephonyCall.getId() && c.state() != CallState.INITIAL && c.state() != CallState.TERMINATED && c.state() != CallState.FINISHED) {
							contactInfoMap.put(c.getId(), new ContactInfo());
							contactInfoMap.get(c.getId()).bindContact(c.getId(), null);
							if (!c.getMedia().isHold()) {
								c.getMedia().setHold(true, new AsyncCommandResult() {

									@Override
									public void onRemoteResult(int statusCode) {
										super.onRemoteResult(statusCode);
									}

									@Override
									public void onLocalFailed(String reason) {
										super.onLocalFailed(reason);
									}

									@Override
									public void onLocalSuccess() {
										super.onLocalSuccess();
									}
								});
							}
						}
					}
					to_number = call.callInfo().from();
					to_name = call.callInfo().name();
					if(to_name == null) {
						to_name = to_number;
					}
					getCallsListAdapter().invalidate();
					setCallListeners(call, true);

				} else {
					MktLog.e("[RC]VoipCallStatusActivity", String.format("onNewIntent(): invalid callId: %d", id));
				}
			} else {
				// No call type means the intent only reports a change. If every call other than
				// the current one is FINISHED or TERMINATED, the session is complete.
				// isProcessingVoicemail ends up equal to that result and stays false when there is
				// no current call.
				isProcessingVoicemail = false;
				if(currentTelephonyCall != null) {
					boolean done = true;
					// The current call itself is left out of the check, so it may still be active
					// while done is true.
					for (TelephonyCall call : PhoneManager.calls()) {
						if (call.getId() != currentTelephonyCall.getId()
								&& call.state() != CallState.FINISHED
								&& call.state() != CallState.TERMINATED) {
								done = false;
							}
					}
					if(done){
						CompletionInfo completitionInfo=new CompletionInfo(false, true, 0, 0, 0, "", true);
						onCompletion(completitionInfo);
					}
					isProcessingVoicemail = done;
				}
			}

		}
	}

}
