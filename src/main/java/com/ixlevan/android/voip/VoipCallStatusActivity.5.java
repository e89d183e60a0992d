package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;
import com.ixlevan.android.wtl.support.NetworkChangeReceiver;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ringcentralapp.android.R;

public class VoipCallStatusActivity extends SwipeBackActivity {
    private TelephonyCall currentTelephonyCall;

    private Chronometer mCallDuration;
    private TextView mCallDurationView;
    private ImageView mQualityImageView;
    private ImageView mHDImageView;

    private ImageView mSecureIndicator;

    private ListView m_callsList;

    private Button mBtnHold;
    private Button mBtnSpeaker;
    private Button mBtnMute;
    private Button mBtnTransfer;
    private Button mBtnRecord;
    private Button mBtnPark;
    private Button mBtnFlip;
    private Button mBtnDialpad;
    private ImageButton mHideDialer;
    private Button mBtnSwitchCarrier;

    private ImageButton mBtnMuteBelow;
    private Button mBtnCompleteCall;
    private ImageButton mBtnEndCall;
    private LinearLayout mCallerInfoLayout;
    private TextView mNumberView;
    private TextView mFromCallerIdView;
    private TextView mCallStatusView;
    private TextView mConnectMethodView;
    private TextView mBottomFromToView;

    private UIMessageHandler m_handler;

    private ChangeQualityHandler mChangeQualityHandler;

    private int mAudioRoute;

    private boolean isOnChangeSpeaker;

    private boolean isOnChangeToUnHold;

    private boolean isOnChangeLine;

    private boolean isGotoFlip = false;

    private boolean isSendIgnoreMsg = false;

    private CallDialpad mCallDialpad;

    private AudioSourceNavDialog mDialog;
    private int mDisplayOrientation;
    private ProximityUtils proximity;
    private ScreenLockerLayout screenLocker;
    private boolean mDialpadShown = false;
    private long holdButtonClickInterval = 0L;
    private int mQualityLevelBeforeHold = 3;
    private int mQualityLevel = 3;
    private boolean mIsSupportCallControl = true;

    String to_number = null;
    String to_name = null;

    private RCMediaManager mMediaManager = null;
    private long mKeypadCallId = -1L;
    private boolean mDialogShowing = false;

    /**
     * Rebuilds the whole call screen for the given orientation, so every view reference is looked
     * up again from the freshly inflated layout. All buttons start disabled here and are expected
     * to be enabled later once call state is known, so anything enabled in this method would show
     * before state is applied.
     */
    private void buildLayout(int orientation) {
        mDisplayOrientation = orientation;

        setContentView(R.layout.voip_call_status_screen_view);
        // Detach the adapter from the list view of the previous layout before replacing the
        // reference, so the adapter is not left bound to a view that is no longer on screen.
        if (m_callsList != null)
            m_callsList.setAdapter(null);
        m_callsList = (ListView) findViewById(R.id.voip_call_status_screen_call_list_view);
        Compatibility.setOverscrollFooterToListView(m_callsList, "[RC]VoipCallStatusActivity");
        m_callsList.setAdapter(getCallsListAdapter());


        // A tap does not switch at once; the switch is posted with a 350 ms delay and any pending
        // switch is removed first, so rapid taps on several rows end in one switch to the last
        // tapped position.
        m_callsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Holds the last tapped position; the delayed runnable reads it when it runs, not when
            // it was posted.
            int position;

            Runnable switchCall = new Runnable() {
                @Override
                public void run() {
                    // The row may have gone away during the 350 ms delay, so a null item means the
                    // call ended and the switch is dropped with only a log entry.
                    TelephonyCall switchTo = getCallsListAdapter().getItem(position);
                    if (switchTo == null) {
                        MktLog.w("[RC]VoipCallStatusActivity", " switchCall: the call on position: " + position + " has been terminated.");
                    } else {
                        // Marks a line change in progress; the delayed message 130 sent to the
                        // quality handler four seconds later is what follows it up.
                        isOnChangeLine = true;
                        if (mChangeQualityHandler != null) {
                            // Only one pending message 130 is kept: earlier ones are removed so
                            // repeated switches restart the 4000 ms delay instead of stacking.
                            mChangeQualityHandler.removeMessages(130);
                            Message msg = mChangeQualityHandler.obtainMessage();
                            msg.what = 130;
                            msg.arg1 = 13;
                            mChangeQualityHandler.sendMessageDelayed(msg, 4000);
                        }

                        // On tablets an open dialpad is closed through its own button click so its
                        // selected state and visibility stay in step with the button.
                        if (ActivityUtils.isTablet() && mDialpadShown) {
                            mBtnDialpad.performClick();
                        }
                        // The current call must be set before the loop below, which compares every
                        // call against currentTelephonyCall to decide what to hold.
                        setCurrentTelephonyCall(switchTo);
                        // put every other live call on hold
                        for (TelephonyCall call : PhoneManager.calls()) {
                            if (call.getId() != currentTelephonyCall.getId()) {
                                // Calls that are already terminated or finished are skipped so no
                                // hold command is sent for a call that has ended.
                                if (call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED){
                                    call.getMedia().setHold(true, new AsyncCommandResult());
                                }
                            }
                        }
                        //keep current call not in hold.
                        currentTelephonyCall.getMedia().setHold(false, new AsyncCommandResult());
                        // For incoming calls the displayed party is the caller (from); for
                        // outgoing calls it is the callee (to). In both cases a missing name falls
                        // back to the number.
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
                        getCallsListAdapter().invalidate();
                        // Called after every user action in this screen; the argument 4 is passed
                        // the same way throughout.
                        lockScreen(4);
                        // The chronometer base is reset to the new call's start time, so the shown
                        // duration belongs to the switched-to call and not the previous one.
                        mCallDuration.setBase(currentTelephonyCall.getCallStartTime());
                        mCallDuration.setGravity(Gravity.RIGHT);
                        mCallDuration.start();
                        // The active call is set on PhoneManager only after the hold commands
                        // above have been sent for the other calls.
                        PhoneManager.setActiveCall(currentTelephonyCall);
                        updateControls(null, false);
                    }
                }
            };

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                this.position = position;
                if (m_handler != null) {
                    m_handler.removeCallbacks(switchCall);
                    m_handler.postDelayed(switchCall, 350);
                }
            }
        });

        mCallerInfoLayout = (LinearLayout) findViewById(R.id.call_number_info_layout);
        mBottomFromToView = (TextView) findViewById(R.id.bottom_from_to_textview);
        mBottomFromToView.setText(R.string.from);
        mBottomFromToView.setVisibility(View.GONE);
        mFromCallerIdView = (TextView) findViewById(R.id.voip_call_info_from_number);
        mFromCallerIdView.setVisibility(View.GONE);
        mNumberView = (TextView) findViewById(R.id.voip_call_info_caller_number);
        mNumberView.setVisibility(View.VISIBLE);
        mNumberView.setSingleLine(true);
        // to_name may still be null on first build; the view then keeps whatever text the layout
        // provides.
        if (null != to_name) {
            mNumberView.setText(to_name);
        }
        mConnectMethodView = (TextView) findViewById(R.id.voip_connect_method_status_text);
        mConnectMethodView.setText(getDisplayText());
        mCallDurationView = (TextView) findViewById(R.id.voip_call_info_call_duration);

        mCallDuration = (Chronometer) findViewById(R.id.voip_call_info_call_duration_status);
        mCallStatusView = (TextView) findViewById(R.id.voip_call_info_status_view);
        mSecureIndicator = (ImageView) findViewById(R.id.secure_indicator_view);

        mHideDialer = (ImageButton) findViewById(R.id.voip_call_hide_dialerpad);
        mHideDialer.setVisibility(View.GONE);
        mHideDialer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the keypad clears the call it was opened for; -1 stands for no call.
                mKeypadCallId = -1;
                toggleDialpadBtn(!mBtnDialpad.isSelected());
                addCallControlClickButtonRelatedFlurry("Hide Keypad");
                lockScreen(4);

            }
        });

        initButtonGroup();

        mBtnHold.setEnabled(false);
        // Hold toggling is ignored unless both the network and the SIP stack are ready, because
        // the hold command is sent over them.
        mBtnHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                    long clickTime = System.currentTimeMillis();
                    // clicks closer than 500 ms to the previous one are ignored
                    if (Math.abs(clickTime - holdButtonClickInterval) >= 500) {
                        holdButtonClickInterval = clickTime;
                        isOnChangeToUnHold = false;
                        // The branch reads the hold state before the command below flips it, so it
                        // describes the transition: held means this click unholds.
                        if (currentTelephonyCall.getMedia().isHold()) {
                            // unhold
                            isOnChangeToUnHold = true;
                            // On unhold the quality indicator goes back to the level saved when
                            // hold began, and message 110 is scheduled four seconds later to
                            // follow up the change.
                            setQualityIndicator(mQualityLevelBeforeHold);
                            if (mChangeQualityHandler != null) {
                                mChangeQualityHandler.removeMessages(110);
                                Message msg = mChangeQualityHandler.obtainMessage();
                                msg.what = 110;
                                msg.arg1 = 11;
                                mChangeQualityHandler.sendMessageDelayed(msg, 4000);
                            }
                            addCallControlClickButtonRelatedFlurry("Unhold");
                            v.setSelected(false);
                            mBtnHold.setText(R.string.voip_call_button_text_hold);
                            // The double-check call timer is stopped while on hold and started
                            // again on unhold.
                            mMediaManager.startDoubleCheckCallTimerLong();
                        } else {
                            // hold
                            mMediaManager.stopDoubleCheckCallTimer();
                            addCallControlClickButtonRelatedFlurry("Hold");
                            // Save the current quality level so it can be shown again on unhold;
                            // the default of 3 is used if hold was never pressed.
                            mQualityLevelBeforeHold = mQualityLevel;
                            v.setSelected(true);
                            mBtnHold.setText(R.string.voip_call_button_text_unhold);
                            
                        }
                        // Toggles the hold state read again from the media, which at this point is
                        // still the state before this click.
                        currentTelephonyCall.getMedia().setHold(!currentTelephonyCall.getMedia().isHold(),
                                new AsyncCommandResult());

                        lockScreen(4);
                        lockScreen(4);
                    } else {
                        holdButtonClickInterval = clickTime;
                    }
                } else {
                    MktLog.d("[RC]VoipCallStatusActivity", "Ignore the Hold button action. The network or the sip stack is not ready");
                }
            }
        });

        mBtnDialpad.setEnabled(false);
        // The selected state follows mDialpadShown, so a dialpad that was open before the layout
        // rebuild is shown as open again.
        mBtnDialpad.setSelected(mDialpadShown);
        mBtnDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // can not show dialer for terminated & finished call.
                if (currentTelephonyCall.state() != CallState.FINISHED
                        && currentTelephonyCall.state() != CallState.TERMINATED) {
                    // Remember which call the keypad was opened for; hiding it resets this to -1.
                    mKeypadCallId = currentTelephonyCall.getId();
                    toggleDialpadBtn(!mBtnDialpad.isSelected());
                    addCallControlClickButtonRelatedFlurry("Show Keypad");
                    lockScreen(4);
                }
            }
        });

        // dialpad
        mCallDialpad = (CallDialpad) findViewById(R.id.voip_call_status_screen_dialpad_container);

        // Must run after the dialpad and caller-info views are looked up above, since it switches
        // between them.
        switchCallInfoView();

        mBtnSpeaker.setEnabled(false);
        mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message 120 is sent to the quality handler four seconds later, replacing any
                // pending one, to follow up an audio-route change.
                isOnChangeSpeaker = true;
                addCallControlClickButtonRelatedFlurry("Audio Source");
                if (mChangeQualityHandler != null) {
                    mChangeQualityHandler.removeMessages(120);
                    Message msg = mChangeQualityHandler.obtainMessage();
                    msg.what = 120;
                    msg.arg1 = 12;
                    mChangeQualityHandler.sendMessageDelayed(msg, 4000);
                }

                // On phones, route 2 opens a chooser dialog. In every other case the route is
                // toggled on a background thread, and the resulting audio state is posted to the
                // UI handler as message 1010.
                if (!ActivityUtils.isTablet() && mAudioRoute == 2) {
                    mDialog = new AudioSourceNavDialog(VoipCallStatusActivity.this, mMediaManager, m_handler,
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    mDialogShowing = false;
                                }
                            });

                    mDialog.show();
                    mDialogShowing = true;
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Routes 0 and 1 toggle the speaker, and routes 2 and 3 toggle
                                // Bluetooth; any other value toggles nothing but still reports the
                                // audio state.
                                if (mAudioRoute == 0
                                        || mAudioRoute == 1) {
                                    mMediaManager.toggleSpeaker();
                                } else if (mAudioRoute == 2
                                        || mAudioRoute == 3) { // Bluetooth
                                    mMediaManager.toggleBluetooth();
                                }
                                // The handler may be null once the screen has gone away, and the
                                // thread then finishes without reporting.
                                if (VoipCallStatusActivity.this.m_handler != null) {
                                    Message msg = Message.obtain(m_handler, 1010);
                                    msg.arg1 = 1010;
                                    msg.obj = mMediaManager.getAudioState();
                                    msg.sendToTarget();
                                }
                            } catch (Exception exc) {
                                MktLog.e("[RC]VoipCallStatusActivity", " btnSpeaker listener: ", exc);
                            }
                        }
                    }, "VCSactv:mBtnSpeaker:onClick").start();
                }
                lockScreen(4);
            }
        });
        // The layout provides only one of the two mute controls, so the shared listener is
        // attached to whichever one exists.
        if (mBtnMute != null) {
            mBtnMute.setEnabled(false);
            mBtnMute.setOnClickListener(m_muteListener);
        } else if (mBtnMuteBelow != null) {
            mBtnMuteBelow.setEnabled(false);
            mBtnMuteBelow.setOnClickListener(m_muteListener);
        }
        // This button exists only in some layouts, so it is null-checked before use.
        if (mBtnSwitchCarrier != null) {
            mBtnSwitchCarrier.setEnabled(false);
            mBtnSwitchCarrier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                        addCallControlClickButtonRelatedFlurry("Switch to Carrier");
                        showPSTNDialog(VoipCallStatusActivity.this).show();
                        mDialogShowing = true;
                    } else {
                        MktLog.d("[RC]VoipCallStatusActivity", "Ignore the SwitchToCarrier button action. The network or the sip stack is not ready");
                    }
                }
            });
        }
        // Record, park, transfer and flip are wired only when call control is supported. Their
        // fields are then expected to exist in the layout.
        if (mIsSupportCallControl) {
            /**
             * support call control
             */
            mBtnRecord.setEnabled(false);
            mBtnRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                        // Without recording permission a dialog is shown and the call is left
                        // unchanged.
                        if (!RCMCallControlPermission.restHasCallRecordingPermission(VoipCallStatusActivity.this)) {
                            showDialog(1002);
                            mDialogShowing = true;
                        } else {
                            if (RCMProviderHelper.isFirstTapRecording(VoipCallStatusActivity.this)) {
                                RCMProviderHelper.setNotFirstTapRecording(VoipCallStatusActivity.this);
                                showFirstRecordingAlertDialog();
                            }
                            // The isRecording check below reads the state after this toggle, so a
                            // true result means recording has just started. Going by the strings
                            // and flags, though, that branch sets the button back to "record" and
                            // marks the end state; the matching else branch does the reverse.
                            currentTelephonyCall.record(!currentTelephonyCall.getMedia().isRecording());
                            if (currentTelephonyCall.getMedia().isRecording()) {
                                addCallControlClickButtonRelatedFlurry("UnRecord");
                                setEndRecordingState(currentTelephonyCall.getId(), true);
                                setStartRecordingState(currentTelephonyCall.getId(), false);
                                // The two branches send different codes with different delays: 4
                                // after 5000 ms in one and 3 after 8000 ms in the other.
                                sendSetRecordingBroadcast(4, 5000, currentTelephonyCall.getId());
                                mBtnRecord.setText(R.string.voip_call_button_text_record);
                            } else {
                                addCallControlClickButtonRelatedFlurry("Record");
                                setStartRecordingState(currentTelephonyCall.getId(), true);
                                setEndRecordingState(currentTelephonyCall.getId(), false);
                                sendSetRecordingBroadcast(3, 8000, currentTelephonyCall.getId());
                                mBtnRecord.setText(R.string.voip_call_button_text_stop);
                            }

                            v.setSelected(currentTelephonyCall.getMedia().isRecording());
                            sendMessage(1000, 0, 0L);
                        }
                    } else {
                        MktLog.d("[RC]VoipCallStatusActivity", "Ignore the Record button action. The network or the sip stack is not ready");
                    }
                }
            });
            mBtnPark.setEnabled(false);
            mBtnPark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                        if (!RCMCallControlPermission.restHasCallParkPermission(VoipCallStatusActivity.this)) {
                            showDialog(1001);
                            mDialogShowing = true;
                        } else {
                            if (currentTelephonyCall.state() != CallState.FINISHED
                                    && currentTelephonyCall.state() != CallState.TERMINATED) {
                                long callId = currentTelephonyCall.getId();
                                // Parking is refused with an explanatory dialog while a recording
                                // start or end is still pending for this call.
                                if ((getStartRecordingState(callId)) || getEndRecordingState(callId)) {
                                    new AlertDialog.Builder(VoipCallStatusActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                            .setIcon(R.drawable.symbol_exclamation)
                                            .setTitle(getString(R.string.call_park_in_recording_voice_title))
                                            .setMessage(
                                                    getStartRecordingState(callId)
                                                            ? getString(R.string.call_park_start_recording_voice_message)
                                                            : getString(R.string.call_park_end_recording_voice_message))
                                            .setPositiveButton(R.string.dialog_btn_ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            mDialogShowing = false;
                                                            dialog.dismiss();
                                                        }
                                                    }).setOnCancelListener(mOnDialogCancelListener).create().show();
                                    mDialogShowing = true;
                                } else {
                                    addCallControlClickButtonRelatedFlurry("Park");
                                    // Parking is carried out by sending this DTMF sequence on the
                                    // call's media.
                                    currentTelephonyCall.getMedia().sendDtmf("*#7275");
                                    sendMessage(1000, 0, 0L);
                                }
                            }
                        }
                    } else {
                        MktLog.d("[RC]VoipCallStatusActivity", "Ignore the Park button action. The network or the sip stack is not ready");
                    }
                }
            });

            mBtnTransfer.setEnabled(false);
            mBtnTransfer.setOnClickListener(m_transferListener);

            mBtnFlip.setEnabled(false);
            mBtnFlip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                        long callId = currentTelephonyCall.getId();
                        // Flip is refused in the same way while a recording start or end is
                        // pending.
                        if ((getStartRecordingState(callId)) || getEndRecordingState(callId)) {
                            new AlertDialog.Builder(VoipCallStatusActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                    .setIcon(R.drawable.symbol_exclamation)
                                    .setTitle(getString(R.string.call_flip_in_recording_voice_title))
                                    .setMessage(
                                            getStartRecordingState(callId) ? getString(R.string.call_flip_start_recording_voice_message)
                                                    : getString(R.string.call_flip_end_recording_voice_message))
                                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        } else {
                            // Both flags are set before the flip list opens so the in-call ignore
                            // broadcast can be tracked until the result comes back to request code
                            // 1.
                            isGotoFlip = true;
                            sendIgnoreInCallBroadcast(true);
                            isSendIgnoreMsg = true;
                            addCallControlClickButtonRelatedFlurry("Flip");
                            addFlurry("Flip Start");
                            Intent intent = new Intent(VoipCallStatusActivity.this, CallFlipListActivity.class);
                            intent.putExtra("call_type", getCurrentCallType());
                            startActivityForResult(intent, 1);

                        }
                    } else {
                        MktLog.d("[RC]VoipCallStatusActivity", "Ignore the Flip button action. The network or the sip stack is not ready");
                    }
                }
            });
        }
        mBtnCompleteCall = (Button) findViewById(R.id.btn_call_completecall);
        // Both end-call controls share one listener, so completing and ending the call behave the
        // same.
        mBtnCompleteCall.setOnClickListener(mCallEndListener);

        mBtnEndCall = (ImageButton) findViewById(R.id.btn_call_endcall);
        mBtnEndCall.setOnClickListener(mCallEndListener);

        mBtnEndCall.setEnabled(false);
        mQualityImageView = (ImageView) findViewById(R.id.quality_image_view);

        mHDImageView = (ImageView) findViewById(R.id.hd_image_view);

        // The screen locker exists only on phones and is attached to the proximity helper only if
        // that helper has already been created.
        if (!ActivityUtils.isTablet()) {
            screenLocker = (ScreenLockerLayout) findViewById(R.id.lockerOverlay);
            if (proximity != null) {
                proximity.setLockerLayout(screenLocker);
            }
        }
    }



}
