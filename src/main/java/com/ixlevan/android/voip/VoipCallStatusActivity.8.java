package com.ixlevan.android.voip;

import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.sip.client.CompletionInfo;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.RingOut;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.wtl.support.ContactInfo;
import com.ixlevan.android.wtl.support.RcSipMessageParcer;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ringcentralapp.android.R;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class VoipCallStatusActivity extends SwipeBackActivity {

	private Button mBtnSpeaker;
	private Button mBtnTransfer;
	private Button mBtnFlip;
	private Button mBtnRecord;
	private Button mBtnPark;
	private Button mBtnCompleteCall;
	private Button mBtnSwitchCarrier;
	private TextView mFromCallerIdView;
	private TextView mBottomFromToView;
	private TextView mNumberView;
	private Button mBtnHold;
	private Button mBtnMute;
	private ImageButton mBtnMuteBelow;
	private ImageButton mBtnEndCall;
	private Button mBtnDialpad;
	private TextView mCallStatusView;
	private TextView mCallDurationView;
	private Chronometer mCallDuration;
	private CallDialpad mCallDialpad;
	String to_number = null;
	String to_name = null;
	String callerId = null;
	private TelephonyCall currentTelephonyCall;
	private IxleVanApp mIxleVanApp;
	private String mOutboundCallerId = null;
	private AudioState mAudioState = null;
	private boolean mOutgoingCallInitialStatusMessageSet = false;
	private HashSet<Long> mInTransferOperation = new HashSet<Long>();
	private boolean mIsSupportCallControl = true;
	private boolean isSendIgnoreMsg = false;
	Map<Long, ContactInfo> contactInfoMap = new HashMap<Long, ContactInfo>();

	private TelephonyManager mTelephonyMng = null;

	/**
	 * Refreshes every call button from currentTelephonyCall: null means no call, ended means the
	 * caller reports completion, otherwise buttons follow the call state, cellular state, hold,
	 * transfer and flip. Mute and switch-carrier buttons may be absent from the layout, so each is
	 * null-checked; only one of mBtnMute or mBtnMuteBelow is updated. Call-control buttons are
	 * touched only when mIsSupportCallControl is set. The call info view is always updated last.
	 */
	private void updateControls(CompletionInfo complInfo, boolean ended) {

		// With no call every control is disabled and the dialpad cleared before checking whether
		// the activity is finishing.
		if (currentTelephonyCall == null) {
			mBtnEndCall.setEnabled(false);
			if (mBtnMute != null) {
				mBtnMute.setEnabled(false);
			} else if (mBtnMuteBelow != null){
				mBtnMuteBelow.setEnabled(false);
			}	
			mBtnHold.setEnabled(false);
			mBtnSpeaker.setEnabled(false);
			mBtnDialpad.setEnabled(false);
			toggleDialpadBtn(false);
			mCallDialpad.clearDialpad();
			if (mBtnSwitchCarrier != null) {
				mBtnSwitchCarrier.setEnabled(false);
			}
			if (mIsSupportCallControl) {
				mBtnRecord.setEnabled(false);
				mBtnRecord.setSelected(false);
				mBtnRecord.setText(R.string.voip_call_button_text_record);
				mBtnPark.setEnabled(false);
				mBtnPark.setSelected(false);
				mBtnTransfer.setEnabled(false);
				mBtnFlip.setEnabled(false);
			}

			isActivityFinishing();

		} else {
			long acceptTm = currentTelephonyCall.getCallStartTime();
			// The duration is shown only once the call has an accept time and is in TALK;
			// elapsedRealtime is assumed to share the clock of getCallStartTime, e.g. 65000 ms
			// elapsed gives "01:05".
			if (acceptTm > 0 && currentTelephonyCall.state() == CallState.TALK) {
				mCallDurationView
				.setText(DateUtils.formatElapsedTime((SystemClock
						.elapsedRealtime() - acceptTm) / 1000l));
				setCallDurationViewVisibility(View.VISIBLE);
				setSecureIndicatorVisibility(View.VISIBLE);
				mCallStatusView.setVisibility(View.GONE);
				updateCallQuality();
			}

			if (ended) {
				mBtnHold.setEnabled(false);
				if (mBtnMute != null) {
					mBtnMute.setEnabled(false);
				} else if (mBtnMuteBelow != null){
					mBtnMuteBelow.setEnabled(false);
				}	
				mBtnSpeaker.setEnabled(false);
				if (mBtnSwitchCarrier != null) {
					mBtnSwitchCarrier.setEnabled(false);
				}
				if (mIsSupportCallControl) {
					mBtnRecord.setEnabled(false);
					mBtnRecord.setSelected(false);
					mBtnRecord.setText(R.string.voip_call_button_text_record);
					mBtnPark.setEnabled(false);
					mBtnPark.setSelected(false);
					mBtnFlip.setEnabled(false);
					mBtnTransfer.setEnabled(false);
				}
				toggleDialpadBtn(false);
				mBtnDialpad.setEnabled(false);
				mBtnEndCall.setEnabled(false);

			} else {

				boolean isPlayback = currentTelephonyCall.state() != CallState.TERMINATED
						&& currentTelephonyCall.state() != CallState.FINISHED;

				MktLog.i("[RC]VoipCallStatusActivity", "updateControls: audio: isPlayback:"
						+ isPlayback
						+ "; mAudioState(!=null).isSpeakerEnabled:"
						+ (mAudioState != null
						&& mAudioState.isSpeakerEnabled()
						&& mAudioState.isBluetooth() && mAudioState
						.isBluetoothEnabled()));
				
				setSpeakerButton(isPlayback);

				if (currentTelephonyCall.state() == CallState.FINISHED
						|| currentTelephonyCall.state() == CallState.TERMINATED) {

					// In this branch the state is always FINISHED or TERMINATED, so this
					// expression always evaluates to false.
					mBtnEndCall
					.setEnabled(!currentTelephonyCall.callInfo()
							.isIncoming()
							&& currentTelephonyCall.state() != CallState.FINISHED 
							&& currentTelephonyCall.state() != CallState.TERMINATED);

					mBtnHold.setEnabled(false);
					mBtnDialpad.setEnabled(false);
					setQualityIndicator(-1);
					if (mBtnSwitchCarrier != null) {
						mBtnSwitchCarrier.setEnabled(false);
					}
					if (mIsSupportCallControl) {
						mBtnHold.setEnabled(false);
						mBtnRecord.setSelected(false);
						mBtnRecord.setText(R.string.voip_call_button_text_record);
						mBtnPark.setEnabled(false);
						mBtnPark.setSelected(false);
						mBtnTransfer.setEnabled(false);
						mBtnTransfer.setSelected(false);
						mBtnFlip.setEnabled(false);
						mBtnFlip.setSelected(false);
					}
					toggleDialpadBtn(false);
				} else {
					Logger.d("update controls for call: " + currentTelephonyCall.getId()
							+ ", hold=" + currentTelephonyCall.getMedia().isHold());

					mBtnEndCall.setEnabled(true);	
					mBtnDialpad.setEnabled(true);

					if (mBtnMute != null) {
						mBtnMute.setEnabled(isPlayback);
					} else if (mBtnMuteBelow != null){
						mBtnMuteBelow.setEnabled(isPlayback);
					}	

					mBtnHold.setEnabled(currentTelephonyCall.state() == CallState.TALK);
					// isPlayback is false only for TERMINATED or FINISHED, which this branch
					// excludes, so this block never runs here.
					if (!isPlayback) {
						if(mBtnMute != null){
							mBtnMute.setEnabled(true); // if call ends (terminated/finished)
						} else if (mBtnMuteBelow != null){
							mBtnMuteBelow.setEnabled(true);
						}
					}

					// A missing TelephonyManager counts as idle (0), so cellular-call checks below
					// never disable hold or speaker in that case.
					int callState = mTelephonyMng == null ? 0 : mTelephonyMng
							.getCallState();

					// While a cellular call rings or is off-hook, hold and speaker stay disabled
					// even in TALK; this overrides the enabling just above.
					if (callState == TelephonyManager.CALL_STATE_RINGING
							|| callState == TelephonyManager.CALL_STATE_OFFHOOK) {
						mBtnHold.setEnabled(false);
						mBtnSpeaker.setEnabled(false);
					}

					mBtnHold.setSelected(currentTelephonyCall.getMedia().isHold());
					mBtnHold.setText(currentTelephonyCall.getMedia().isHold() ? R.string.voip_call_button_text_unhold
							: R.string.voip_call_button_text_hold);
					if (mBtnSwitchCarrier != null) {
						mBtnSwitchCarrier.setEnabled(isPlayback
								&& !currentTelephonyCall.getMedia().isHold()
								&& currentTelephonyCall.state() == CallState.TALK);
					}
					if (mIsSupportCallControl) {
						mBtnRecord.setEnabled(isPlayback
								&& (currentTelephonyCall.state() == CallState.TALK));
						mBtnPark.setEnabled(isPlayback
								&& currentTelephonyCall.state() == CallState.TALK);
						mBtnTransfer.setEnabled(isPlayback
								&& currentTelephonyCall.state() == CallState.TALK);
						boolean isRecording = currentTelephonyCall.getMedia()
								.isRecording();
						currentTelephonyCall.callInfo()
								.isParked();
						boolean isFlipped = currentTelephonyCall.callInfo()
								.isFlipped();
						boolean isTransfer = mInTransferOperation
								.contains(currentTelephonyCall.getId());

						mBtnRecord.setSelected(isRecording);
						mBtnRecord
						.setText(isRecording ? R.string.voip_call_button_text_stop
								: R.string.voip_call_button_text_record);

						// Flip is allowed only with exactly one active call in TALK; with zero
						// active calls its enabled state is left as it was.
						int countActiveCalls = PhoneManager.activeCalls()
								.size();

						if (countActiveCalls > 1)
							mBtnFlip.setEnabled(false);
						else if (countActiveCalls == 1)
							mBtnFlip.setEnabled(currentTelephonyCall.state() == CallState.TALK);

						// Disable any actions for hold call
						if (currentTelephonyCall.getMedia().isHold()) {
							mBtnRecord.setEnabled(false);
							mBtnPark.setEnabled(false);
							mBtnTransfer.setEnabled(false);
							mBtnFlip.setEnabled(false);
						}

						if (isTransfer) {
							mBtnTransfer.setEnabled(false);
							if (mBtnSwitchCarrier != null) {
								mBtnSwitchCarrier.setEnabled(false);
							}
						}

						// A flipped call swaps End for Complete Call and leaves hold usable only
						// to unhold; this relies on mBtnHold.isSelected() having been set from
						// isHold() above.
						if (isFlipped) {
							mBtnPark.setEnabled(false);
							mBtnRecord.setEnabled(false);
							mBtnTransfer.setEnabled(false);
							mBtnFlip.setEnabled(false);
							if (mBtnSwitchCarrier != null) {
								mBtnSwitchCarrier.setEnabled(false);
							}
							if (callState != TelephonyManager.CALL_STATE_RINGING
									&& callState != TelephonyManager.CALL_STATE_OFFHOOK) {
								if (mBtnHold.isSelected()) {
									mBtnHold.setEnabled(true);
								} else {
									mBtnHold.setEnabled(false);
								}
							}

							if (mBtnEndCall.getVisibility() == View.VISIBLE) {
								mBtnEndCall.setVisibility(View.GONE);
							}

							if (mBtnCompleteCall.getVisibility() == View.GONE) {
								mBtnCompleteCall.setVisibility(View.VISIBLE);
							}

							// isSendIgnoreMsg keeps the broadcast to one send per activity
							// instance, however often updateControls runs for a flipped call.
							if (!isSendIgnoreMsg) {
								isSendIgnoreMsg = true;
								sendIgnoreInCallBroadcast(true);
							}
						}
					}
				}
				// Mute selection is refreshed on every non-ended update, in either state branch,
				// so it tracks the media even after the call finishes.
				if (mBtnMute != null) {
					mBtnMute.setSelected(currentTelephonyCall.getMedia().isMute());

					mBtnMute.setText(currentTelephonyCall.getMedia().isMute() ? R.string.voip_call_button_text_unmute
							: R.string.voip_call_button_text_mute);
				} else if (mBtnMuteBelow != null){
					mBtnMuteBelow.setSelected(currentTelephonyCall.getMedia().isMute());
				}
				
				MktLog.d("[RC]VoipCallStatusActivity", "updateControls: mBtnCompleteCall enabled: "
						+ mBtnCompleteCall.isEnabled());
			}
		}

		updateCallInfoView(currentTelephonyCall, complInfo);
	}
	
	/**
	 * The quality level is shown only in TALK; other states keep whatever indicator was set
	 * earlier.
	 */
	private void updateCallQuality() {
		if (currentTelephonyCall.state() == CallState.TALK) {
			setQualityIndicator(currentTelephonyCall.getVoiceQualityLevel());
		}
	}


	/**
	 * Fills the number, caller ID and status texts. With no call only a completion status can be
	 * shown; with a call the per-call ContactInfo cache is used, created on first sight of the
	 * call id.
	 */
	private void updateCallInfoView(TelephonyCall callInfo, CompletionInfo complInfo) {
		if (callInfo == null) {
			MktLog.w("[RC]VoipCallStatusActivity", "updateControls callInfo = null");

			int type = getIntent().getIntExtra(
					"com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", -1);
			// 1 is an outbound call
			if (type == 1
					&& !mOutgoingCallInitialStatusMessageSet) {
				mOutgoingCallInitialStatusMessageSet = true;
			}

			if (complInfo != null) {
				mCallStatusView.setVisibility(View.VISIBLE);
				setCallDurationViewVisibility(View.GONE);
				setSecureIndicatorVisibility(View.GONE);
				setQualityIndicator(-1);

				// A failed completion shows an error prompt with a general-failure fallback;
				// success shows the ended text.
				if (!complInfo.isSuccess()) {
					MktLog.w("[RC]VoipCallStatusActivity", "updateControls callInfo = null - set unsuccess status");
					mCallStatusView.setText(getErrorPromptOnUnsuccess(complInfo, getString(R.string.voip_call_general_failure)));
					
				} else {
					mCallStatusView.setText(getString(R.string.voip_call_ended));

				}
			}
		} else {
			String callStateName = getCallStateNameByCode(currentTelephonyCall.state(), complInfo);

			// A non-null state name replaces the duration with a text status and clears the
			// quality indicator.
			if (callStateName != null) {
				setCallDurationViewVisibility(View.GONE);
				setSecureIndicatorVisibility(View.GONE);
				mCallStatusView.setVisibility(View.VISIBLE);
				mCallStatusView.setText(callStateName);
				setQualityIndicator(-1);

			}
			if (PhoneManager.activeCalls().size() <= 1) {
				if (mCallStatusView.getVisibility() == View.VISIBLE) {
					setQualityIndicator(-1);
				}
				mCallDuration.setVisibility(View.GONE);
			}
			final SipMessageInput sipMessage = RcSipMessageParcer
					.parseRCMessage(currentTelephonyCall.getPrcHeader());

			Logger.d(String
					.format("contactInfoMap for currentTelephonyCall  #%d  exists: %b",
							currentTelephonyCall.getId(),
							(null == contactInfoMap.get(currentTelephonyCall
									.getId()))));

			// One ContactInfo per call id, so name lookups and bindings survive repeated refreshes
			// of the same call.
			if (contactInfoMap.get(currentTelephonyCall.getId()) == null) {
				contactInfoMap.put(currentTelephonyCall.getId(),
						new ContactInfo());
			}

			String number;

			String shortName = contactInfoMap.get(currentTelephonyCall.getId())
					.getName();
			if (shortName != null) {
				number = shortName;
				mNumberView.setText(shortName);

			} else {
				final String fromName = contactInfoMap.get(
						currentTelephonyCall.getId()).getFromName(
								currentTelephonyCall.callInfo(), sipMessage, to_number,
								to_name);

				if (currentTelephonyCall.callInfo().isIncoming()) {
					number = currentTelephonyCall.callInfo().from();
				} else {
					number = currentTelephonyCall.callInfo().to();
				}

				// The name is dropped when it only repeats the raw number, so the number view
				// falls back to the formatted number.
				String displayFromName = fromName;
				if (number != null && displayFromName != null
						&& number.equals(displayFromName)) {
					displayFromName = null;
				}

				String shortNumber = null;
				if (number != null && number.length() > 0) {
					if (currentTelephonyCall.callInfo().isUnknown(number)) {
						shortNumber = getApplicationContext().getString(
								R.string.calllog_display_name_unknown);
					} else {
						shortNumber = new ContactPhoneNumber(number)
						.getLocalCanonical();
					}
				} else {
					shortNumber = new ContactPhoneNumber(to_number)
					.getLocalCanonical();
				}
				number = shortNumber;

				// The formatted number is shown only when there is no distinct name; otherwise the
				// name is shown even when empty.
				if(TextUtils.isEmpty(displayFromName) && !TextUtils.isEmpty(shortNumber)){
					mNumberView.setText(shortNumber);

				}else {
					mNumberView.setText(displayFromName);

				}
			}

			// The listener redoes the name selection once binding finishes, reading
			// currentTelephonyCall at that time, which may be a different call than the one bound.
			contactInfoMap.get(currentTelephonyCall.getId()).bindContact(
					currentTelephonyCall.getId(),
					new ContactInfo.OnBindingFinishListener() {

						@Override
						public void onFinished(long callId) {
							String callerName = contactInfoMap.get(
									currentTelephonyCall.getId()).getName();
							if (callerName == null) {
								final String fromName = contactInfoMap.get(
										currentTelephonyCall.getId())
										.getFromName(
												currentTelephonyCall.callInfo(),
												sipMessage, to_number, to_name);
								final String currentNumber;

								if (currentTelephonyCall.callInfo().isIncoming()) {
									currentNumber = currentTelephonyCall
											.callInfo().from();
								} else {
									currentNumber = currentTelephonyCall
											.callInfo().to();
								}

								String displayFromName = fromName;
								if (currentNumber != null
										&& displayFromName != null
										&& currentNumber
										.equals(displayFromName)) {
									displayFromName = null;
								}

								String shortNumber = null;
								if (currentNumber != null
										&& currentNumber.length() > 0) {
									if (currentTelephonyCall.callInfo()
											.isUnknown(currentNumber)) {
										shortNumber = getApplicationContext()
												.getString(
														R.string.calllog_display_name_unknown);
									} else {
										shortNumber = new ContactPhoneNumber(
												currentNumber)
										.getLocalCanonical();
									}
								} else {
									shortNumber = new ContactPhoneNumber(
											to_number).getLocalCanonical();
								}


								if (TextUtils.isEmpty(displayFromName)
										&& !TextUtils
										.isEmpty(shortNumber)) {
									mNumberView
									.setText(shortNumber);
								} else {
									mNumberView
									.setText(displayFromName);
								}

							} else {
								mNumberView
								.setText(callerName);
							}
						}

					});

			if (!callInfo.callInfo().isIncoming()) {
				mBottomFromToView.setText(R.string.from);

				String outboundCallerId = (String) mIxleVanApp
						.getVoipCallCallerIdMap().get(callInfo.getId());

				String fromCallerId = "";

				// The first time an outbound call is seen its caller ID is stored in the app-wide
				// map under the call id, so later refreshes show the same value even if
				// mOutboundCallerId changes.
				if (TextUtils.isEmpty(outboundCallerId)) {
					mIxleVanApp.insertVoipCallCallerId(callInfo.getId(),
							mOutboundCallerId);
					fromCallerId = getDisplayCallerID(mOutboundCallerId);
					if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
						MktLog.i("[RC]VoipCallStatusActivity","updateCallInfoView() Current mOutboundCallerId = " + mOutboundCallerId);
					}
				} else {
					fromCallerId = getDisplayCallerID(outboundCallerId);
					if (!TextUtils.equals(mOutboundCallerId, outboundCallerId)) {
						if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
							MktLog.i("[RC]VoipCallStatusActivity","updateCallInfoView() Caller Id from VoipCallCallerIdMap: " + outboundCallerId);
						}
					}
				}

				if (!TextUtils.isEmpty(fromCallerId)) {
					mFromCallerIdView.setVisibility(View.VISIBLE);
					mBottomFromToView.setVisibility(View.VISIBLE);
					mFromCallerIdView.setText(fromCallerId);
				} else {
					mFromCallerIdView.setVisibility(View.GONE);
					mBottomFromToView.setVisibility(View.GONE);
				}
				
				RingOut.setIsNeedShowBeforeSelected(false);
			} else {
				mBottomFromToView.setText(R.string.to);

				boolean isVanityPhoneNumber = false;

				String from = currentTelephonyCall.callInfo().from();
				PhoneNumberParser parser = PhoneUtils.getParser();
				PhoneNumber phone = new PhoneNumber();
				// A number the parser marks as short is treated as vanity, so the account PIN is
				// shown instead of the header's to-phone.
				if (parser.parse(from, phone) != null && phone.isShortNumber) {
					isVanityPhoneNumber = true;
				}

				String toCallerId =  RcSipMessageParcer.parseRCMessage(currentTelephonyCall.getPrcHeader()).getBody().
						getToPhone(); 

				MktLog.d("[RC]VoipCallStatusActivity","callerId init:"+toCallerId);
				// The PIN replaces an empty or vanity caller ID except for a call returned from
				// park, which keeps the header value.
				if (TextUtils.isEmpty(toCallerId) || isVanityPhoneNumber) {
					if (!PhoneUtils
							.isReturnByPark(currentTelephonyCall.callInfo().name())) {
						toCallerId = RCMProviderHelper
								.getAccountPin(this);
						if (BUILD.TRACES_TO_LOGCAT_ENABLED)

							MktLog.e("[RC]VoipCallStatusActivity","callerId  pin:"+toCallerId);
					}
				}

				String fromPhone = getDisplayCallerID(toCallerId);
				if (BUILD.TRACES_TO_LOGCAT_ENABLED)
					MktLog.d("[RC]VoipCallStatusActivity","callerId callerIdCanonical:"+fromPhone);

				if (!TextUtils.isEmpty(fromPhone)) {
					mFromCallerIdView.setText(fromPhone);
					mFromCallerIdView.setVisibility(View.VISIBLE);
					mBottomFromToView.setVisibility(View.VISIBLE);
				} else {
					mFromCallerIdView.setVisibility(View.GONE);
					mBottomFromToView.setVisibility(View.GONE);
				}

				// A returned parked call shows a fixed title and the parked party below; its name
				// starts as the formatted number and is replaced by a contact name or canonical
				// number only when a valid binding is found.
				if (PhoneUtils.isReturnByPark(currentTelephonyCall.callInfo().name())) {
					MktLog.i("[RC]VoipCallStatusActivity", "updateCallInfoView(): isReturnByPark");
					mNumberView.setText("Return parked");
					mFromCallerIdView.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					mBottomFromToView.setLayoutParams(p);
					mBottomFromToView.setVisibility(View.VISIBLE);
					mBottomFromToView.setText(R.string.parked_party);

					String name = number;

					if (!currentTelephonyCall.callInfo().isUnknown(number)) {
						// To resolve contact name
						Cont.Acts.ContactBinding cb = Cont.Acts
								.bindContactByNumber(
										getApplicationContext(),
										CurrentUserSettings.getSettings()
										.getCurrentMailboxId(),
										currentTelephonyCall.callInfo().from());
						if (cb != null && cb.isValid) {
							if (cb.hasContact)
								name = cb.displayName;
							else
								name = cb.cpn.getLocalCanonical();
						}

					}
					mFromCallerIdView.setText(name);

				}
			}
		}
	}

}
