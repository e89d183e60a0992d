package com.ixlevan.android.voip;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.sip.client.CompletionInfo;
import com.lorsatec.android.sip.client.RCSIP;
import com.lorsatec.android.utils.media.AudioState;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ringcentralapp.android.R;

/**
 * Call status screen for a VoIP call. UI work is driven by messages posted to m_handler, so most
 * state changes arrive here on the handler's thread rather than directly from the call layer.
 */
public class VoipCallStatusActivity extends SwipeBackActivity {

    private Button mBtnSpeaker;
    private Button mBtnDialpad;

    private TextView mCallStatusView;
    private Chronometer mCallDuration;
    private TextView mCallDurationView;
    private ImageView mQualityImageView;

    private boolean mDialpadShown = false;

    private AudioState mAudioState = null;
    private boolean isFirstTimeRecordAudio = false;

    private int mQualityLevelBeforeHold = 3;
    private int mQualityLevel = 3;

    private int mAudioRoute;

    private long mBadSignalStartTime;
    private TimeoutHandler mTimeoutHandler;
    private ChangeQualityHandler mChangeQualityHandler;

    private ProximityUtils proximity;

    private boolean isOnChangeToUnHold = false;
    private boolean isOnSwitchLine = false;
    private boolean isOnChangeLine = false;
    private boolean isOnChangeSpeaker = false;

    private TelephonyCall currentTelephonyCall;
    private UIMessageHandler m_handler;
    public boolean isProcessingVoicemail = false;
    private long mErrorDialogCallId = -1L;
    private long mKeypadCallId = -1L;
    private boolean mDialogShowing = false;
    private boolean flagUpadteCallQuality = false;
    private int start_time = 0;

    private void setSpeakerButton(boolean checkEnabled) {
        // The button starts enabled only when the speaker is available. The branches below then
        // adjust it, and mAudioRoute records which combination applied: 0 none or earpiece, 1
        // speaker only, 2 speaker and Bluetooth, 3 Bluetooth only.
        mBtnSpeaker.setEnabled(checkEnabled && mAudioState != null
                && mAudioState.isSpeakerEnabled());

        if (checkEnabled && mAudioState != null) {
            // On tablets a speaker-only setup disables the button, since there is no earpiece to
            // switch to. The button is enabled only when Bluetooth offers a second route.
            if (ActivityUtils.isTablet()) {
                if (mAudioState.isSpeakerEnabled() && !mAudioState.isBluetoothEnabled()) {
                    mBtnSpeaker.setSelected(mAudioState != null && mAudioState.isSpeaker());
                    setImageTop(mBtnSpeaker, R.drawable.btn_voip_speaker_selector);
                    mBtnSpeaker.setEnabled(false);
                    mAudioRoute = 1;
                } else if (!mAudioState.isSpeakerEnabled() && !mAudioState.isBluetoothEnabled()) {
                    setImageTop(mBtnSpeaker, R.drawable.btn_voip_audio_source_selector);
                    mBtnSpeaker.setEnabled(false);
                    mAudioRoute = 0;
                } else if (mAudioState.isSpeakerEnabled() && mAudioState.isBluetoothEnabled()) {
                    int id;
                    if (mAudioState.isBluetooth())
                        id = R.drawable.btn_voip_bluetooth_selector;
                    else
                        id = R.drawable.btn_voip_speaker_selector;

                    setImageTop(mBtnSpeaker, id);
                    mBtnSpeaker.setEnabled(true);
                    mAudioRoute = 2;
                } else if (!mAudioState.isSpeakerEnabled() && mAudioState.isBluetoothEnabled()) {
                    int id;
                    if (mAudioState.isBluetooth())
                        id = R.drawable.btn_voip_bluetooth_selector;
                    else
                        id = R.drawable.btn_voip_audio_source_selector;
                    setImageTop(mBtnSpeaker, id);
                    mBtnSpeaker.setEnabled(true);
                    mAudioRoute = 3;
                }
            } else {
                if (!mAudioState.isSpeaker() && !mAudioState.isBluetoothEnabled() && mAudioState.isSpeakerEnabled()) {
                    setImageTop(mBtnSpeaker, R.drawable.btn_voip_audio_source_selector);
                    mAudioRoute = 0;
                } else if (mAudioState.isSpeakerEnabled() && !mAudioState.isBluetoothEnabled()) {
                    mBtnSpeaker.setSelected(mAudioState != null && mAudioState.isSpeaker());
                    setImageTop(mBtnSpeaker, R.drawable.btn_voip_speaker_selector);
                    mBtnSpeaker.setEnabled(mAudioState.isSpeakerEnabled());
                    mAudioRoute = 1;
                } else if (!mAudioState.isSpeakerEnabled() && !mAudioState.isBluetoothEnabled()) {
                    setImageTop(mBtnSpeaker, R.drawable.btn_voip_audio_source_selector);
                    mBtnSpeaker.setEnabled(false);
                    mAudioRoute = 0;
                } else if (mAudioState.isSpeakerEnabled() && mAudioState.isBluetoothEnabled()) {
                    int id;
                    if (mAudioState.isBluetooth())
                        id = R.drawable.btn_voip_bluetooth_selector;
                    else if (mAudioState.isSpeaker())
                        id = R.drawable.btn_voip_speaker_selector;
                    else
                        id = R.drawable.btn_voip_audio_source_selector;

                    setImageTop(mBtnSpeaker, id);
                    mBtnSpeaker.setEnabled(true);
                    mAudioRoute = 2;

                } else if (!mAudioState.isSpeakerEnabled() && mAudioState.isBluetoothEnabled()) {
                    int id;
                    if (mAudioState.isBluetooth())
                        id = R.drawable.btn_voip_bluetooth_selector;
                    else
                        id = R.drawable.btn_voip_audio_source_selector;
                    setImageTop(mBtnSpeaker, id);
                    mBtnSpeaker.setEnabled(true);
                    mAudioRoute = 3;
                }
            }
        }

        // Selection is set again after every branch so it always reflects whether the speaker is
        // the current route. When mAudioState is null it is cleared.
        mBtnSpeaker.setSelected(mAudioState != null && mAudioState.isSpeaker());
    }

    private String getCallStateNameByCode(CallState state, CompletionInfo compInfo) {

        String status_str = null;

        switch (state) {
            case TALK:
                // Call is connected and active
                mCallDuration.setVisibility(View.GONE);
                mCallStatusView.setVisibility(View.GONE);
                setCallDurationViewVisibility(View.VISIBLE);
                setSecureIndicatorVisibility(View.VISIBLE);
                break;
            case FINISHED:
            case TERMINATED:
                mCallDuration.setVisibility(View.GONE);
                mCallStatusView.setVisibility(View.VISIBLE);
                setCallDurationViewVisibility(View.GONE);
                setSecureIndicatorVisibility(View.GONE);
                status_str = getString(R.string.voip_call_ended);
                // An unsuccessful completion replaces the plain "call ended" text with an error
                // prompt, except for ending reasons 4 and 2, which keep the plain text.
                if(compInfo != null && !compInfo.isSuccess() && compInfo.getEndingReason() != 4 &&
                        compInfo.getEndingReason() != 2){
                    MktLog.w("[RC]VoipCallStatusActivity", "getCallStateNameByCode DISCONNECTED - unsuccess status" +
                            " prompt");
                    status_str = getErrorPromptOnUnsuccess(compInfo, status_str);
                }
                break;
            default:
                status_str = getString(R.string.voip_call_connecting);
        }

        return status_str;
    }

    private final String getErrorPromptOnUnsuccess(CompletionInfo compInfo, String status_str) {
        if(compInfo == null || compInfo.isSuccess())
            return status_str;
        int errorCode = compInfo.getErrorCode();
        int subErrorCode = compInfo.getErrorSubCode();
        // A line-busy message is shown only for error code 14 combined with a SIP busy-here or
        // busy-everywhere subcode. Every other failure is reported as a network failure.
        if(errorCode == 14 &&
                (subErrorCode == RCSIP.SipCode.PJSIP_SC_BUSY_HERE.code() || subErrorCode==RCSIP.SipCode.PJSIP_SC_BUSY_EVERYWHERE.code())){
            status_str = getString(R.string.voip_call_line_busy);
        }else {
            status_str = getString(R.string.voip_call_network_failure);
        }
        return status_str;
    }

    private void updateCallDuration() {
        if (currentTelephonyCall != null
                && currentTelephonyCall.state() == CallState.TALK) {

            long t = currentTelephonyCall.getCallStartTime();
            // A start time of 0 or less means no start has been recorded yet, so the duration text
            // is left unchanged.
            if (t > 0) {
                // getCallStartTime is compared against elapsedRealtime, so it must be on the same
                // monotonic clock. The difference is in milliseconds and is divided by 1000 for
                // formatElapsedTime; for example, 125000 ms becomes "02:05".
                String time = DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - t) / 1000);
                mCallDurationView.setText(time);

                mCallDurationView.setGravity(Gravity.RIGHT);
                if (mCallDuration.getVisibility() != View.VISIBLE) {
                    setCallDurationViewVisibility(View.VISIBLE);
                    setSecureIndicatorVisibility(View.VISIBLE);
                }
            }
            // start_time counts ticks of this one-second loop and is capped at 3. For the first
            // three ticks the indicator is forced to the top level (3); after that, quality is
            // refreshed only on every other tick because flagUpadteCallQuality flips each pass, so
            // roughly every two seconds.
            start_time++;
            flagUpadteCallQuality = !flagUpadteCallQuality;
            if (start_time > 3) {
                start_time = 3;
                if (flagUpadteCallQuality) {
                    // While the call is on hold the quality icon is hidden (-1) instead of being
                    // refreshed, since quality measured during hold would not describe the talking
                    // path.
                    if (currentTelephonyCall.getMedia().isHold()) {
                        setQualityIndicator(-1);
                    } else {
                        updateCallQuality();
                    }
                }
            } else if (currentTelephonyCall.state() == CallState.TALK) {
                setQualityIndicator(3);
            }

        } else {
            setCallDurationViewVisibility(View.GONE);
            setSecureIndicatorVisibility(View.GONE);
            setQualityIndicator(-1);
        }

        // Reschedules itself: message 1102 is posted again one second later, which keeps the
        // duration text and quality icon ticking. The loop only stops once m_handler is null.
        if (m_handler != null) {
            Message msg = m_handler.obtainMessage(1102, 1102, 0);
            m_handler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * The default route is the speaker on tablets and the earpiece otherwise. Bluetooth takes
     * precedence over a headset, and a headset over the speaker.
     */
    private String getAudioSourceName(AudioState newState) {
        String audioSource;
        if (ActivityUtils.isTablet())
            audioSource = "Speaker";
        else
            audioSource = "Earpiece";

        if (newState.isBluetooth()) {
            audioSource = "Bluetooth";
        } else if (newState.isHeadset()) {
            audioSource = "HeadSet";
        } else if (newState.isSpeaker()) {
            audioSource = "Speaker";
        }

        return audioSource;
    }

    private void onSwitchView(final Message msg) {
        checkHidingPSTNDialog();

        // The dialpad is closed when the displayed call is not the one it was opened for.
        // mKeypadCallId starts at -1, so the dialpad is reset on the first switch as well.
        if (currentTelephonyCall != null && mKeypadCallId != currentTelephonyCall.getId()) {
            mDialpadShown = false;
            mBtnDialpad.setSelected(mDialpadShown);
        }
        getCallsListAdapter().invalidate();
        switchCallInfoView();

        isOnSwitchLine = true;
        // A pending 140 message is removed first so that repeated switches restart the 4-second
        // delay instead of queuing several messages.
        if (mChangeQualityHandler != null) {
            mChangeQualityHandler.removeMessages(140);
            Message message = mChangeQualityHandler.obtainMessage();
            message.what = 140;
            message.arg1 = 14;
            mChangeQualityHandler.sendMessageDelayed(message, 4000L);
        }
    }

    private void onSyncCallState(Message msg) {
        // A positive arg1 asks for the screen to be closed when no calls remain. It does this by
        // sending a synthetic completion, not by finishing directly.
        boolean isDestroyIfNoActiveCalls = msg.arg1 > 0;
        MktLog.i("[RC]VoipCallStatusActivity", " UIMessageHandler sf_synchronize_call_state isDestroyIfNoActiveCalls:" + isDestroyIfNoActiveCalls);

        int callCount = PhoneManager.activeCalls().size();
        if (isDestroyIfNoActiveCalls && callCount == 0) {
            MktLog.w("[RC]VoipCallStatusActivity", " UIMessageHandler sf_synchronize_call_state syncCallInfo No active calls");
            sendMessage(new CompletionInfo(
                    true,
                    true,
                    3,
                    0,
                    0,
                    null,
                    true
            ));
        }
    }

    private void onUpdateQualityLevel(Message msg) {
        // Right after a line switch the indicator is pinned to the top level until the delayed 140
        // message (sent in onSwitchView) clears the switching state. This keeps readings from the
        // previous line from showing on the new one.
        if (isOnSwitchLine) {
            setQualityIndicator(3);
            return;
        } else if (isOnChangeToUnHold || isOnChangeSpeaker || isOnChangeLine || PhoneManager.activeCalls().size() == 0) {
            return;
        }

        // On hold, the level is restored to the value saved before hold and the bad-signal timer
        // is reset, so poor readings during hold never start the timeout.
        if (currentTelephonyCall.getMedia().isHold()) {
            mQualityLevel = mQualityLevelBeforeHold;
            setQualityIndicator(-1);
            mBadSignalStartTime = 0;
            return;
        }

        mQualityLevel = msg.arg1;
        if (currentTelephonyCall.state() == CallState.TALK) {
            setQualityIndicator(mQualityLevel);
        }
        // Bad-signal tracking only runs when a local dialer is available. A level of 1 or below
        // starts a single 15-second timeout (message 5); it is armed only once per bad stretch,
        // because mBadSignalStartTime is nonzero until quality recovers. Any level above 1 cancels
        // it.
        if (NetworkUtils.HasLocalDialer(this)) {
            if (mQualityLevel <= 1) {
                if (mBadSignalStartTime == 0) {
                    mBadSignalStartTime = System.currentTimeMillis();
                    mTimeoutHandler.sendEmptyMessageDelayed(5, 15000);
                }
            } else {
                mBadSignalStartTime = 0;
                mTimeoutHandler.removeMessages(5);
            }
        }

    }

    /**
     * arg1 selects which call-control operation failed: 1 transfer, 2 record, 3 stop recording, 4
     * hold, 5 unhold, 6 flip. Any other value shows no dialog. The controls are refreshed (1000)
     * in every case.
     */
    private void onCallOperationFailed(Message msg) {
        if (msg.obj != null) {
            // msg.obj must be a Long call id when present; a different type would throw
            // ClassCastException here.
            mErrorDialogCallId = (Long) msg.obj;
        }
        if (msg.arg1 == 4) {
            MktLog.e("[RC]VoipCallStatusActivity", " UIMessageHandler: HOLD failed");
            showCallControlErrorMessageDialog(this,
                    R.string.call_control_call_hold_error_title,
                    R.string.call_control_call_hold_error_messages)
                    .show();
            mDialogShowing = true;
        } else if (msg.arg1 == 5) {
            MktLog.e("[RC]VoipCallStatusActivity", " UIMessageHandler: UNHOLD failed");
            showCallControlErrorMessageDialog(this,
                    R.string.call_control_call_unhold_error_title,
                    R.string.call_control_call_unhold_error_messages)
                    .show();
            mDialogShowing = true;
        } else if (msg.arg1 == 2) {
            MktLog.e("[RC]VoipCallStatusActivity", " UIMessageHandler: RECORD failed");
            showCallControlErrorMessageDialog(this,
                    R.string.call_control_call_recording_error_title,
                    R.string.call_control_call_recording_error_messages)
                    .show();
            mDialogShowing = true;
        } else if (msg.arg1 == 3) {
            MktLog.e("[RC]VoipCallStatusActivity", " UIMessageHandler: UNRECORD failed");
            showCallControlErrorMessageDialog(this,
                    R.string.call_control_stop_recording_error_title,
                    R.string.call_control_stop_recording_error_messages)
                    .show();
            mDialogShowing = true;
        } else if (msg.arg1 == 1) {
            MktLog.e("[RC]VoipCallStatusActivity", " UIMessageHandler: TRANSFER failed");
            showCallControlErrorMessageDialog(this,
                    R.string.call_control_call_transfer_error_title,
                    R.string.call_control_call_transfer_error_messages)
                    .show();
            mDialogShowing = true;
        } else if (msg.arg1 == 6) {
            MktLog.e("[RC]VoipCallStatusActivity", " UIMessageHandler: FLIP failed");
            showCallControlErrorMessageDialog(this,
                    R.string.call_control_call_flip_error_title,
                    R.string.call_control_call_flip_error_messages)
                    .show();
            mDialogShowing = true;
        }
        sendMessage(1000, 0, 0);
    }

    private void onUpdateAudio(final Message msg) {
        AudioState newState = (AudioState) msg.obj;
        MktLog.i("[RC]VoipCallStatusActivity", " UIMessageHandler sf_update_audio : " + newState);

        // The first audio update after the call type is known records the route once. After that,
        // a route is recorded only when its display name actually changes, so repeated updates
        // with the same route are not counted twice.
        if (!isFirstTimeRecordAudio && getCurrentCallType() != null && mAudioState != null) {
            String name = getAudioSourceName(newState);
            addAudioSourceFlurry(name);
            isFirstTimeRecordAudio = true;
        } else if (newState != null && mAudioState != null) {
            String oldPath = getAudioSourceName(mAudioState);
            String newPath = getAudioSourceName(newState);
            if (!oldPath.equals(newPath)) {
                addAudioSourceFlurry(newPath);
            }
        }

        // The new state is stored before updateControls so the speaker button is redrawn from it.
        mAudioState = newState;
        updateControls(null, false);
    }

    /**
     * Posts to m_handler with the call id boxed in obj. This does nothing when the handler is
     * null, and any exception from posting is swallowed.
     */
    private void sendMessage(int code, int arg1, long callId) {
        if (m_handler != null) {
            try {
                Message msg;
                msg = Message.obtain(m_handler, code);
                msg.arg1 = arg1;
                msg.obj = Long.valueOf(callId);
                msg.sendToTarget();
            } catch (Throwable e) {
            }
        }
    }

    public void sendMessage(CompletionInfo compInfo) {
        if (m_handler != null) {
            try {
                Message msg;
                msg = Message.obtain(m_handler, 1001);
                // arg1 carries the error code, or 0 when compInfo is null, so the receiver can
                // branch without unpacking obj.
                msg.arg1 = compInfo != null ? compInfo.getErrorCode() : 0;
                msg.obj = compInfo;
                msg.sendToTarget();
            } catch (Throwable e) {
            }
        }
    }

    public void updateUICurrentCallState() {
        checkHidingPSTNDialog();
        // The calls list is refreshed only with more than one call, and not while voicemail is
        // being processed.
        if(PhoneManager.activeCalls().size()>1 && !isProcessingVoicemail){
            getCallsListAdapter().updateCallsList(PhoneManager.activeCalls());
        }

        // With no active calls only a control refresh is sent. currentTelephonyCall is read in the
        // else branch only, so it must not be null whenever at least one call is active.
        if(PhoneManager.activeCalls().size()==0){
           MktLog.w("[RC]VoipCallStatusActivity", " updateUICurrentCallState: wrong call id Send " +
                   "sf_update_controls & sf_synchronize_call_state ");
            sendMessage(1000, 0, 0);
        }
        else {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED)
                MktLog.w("[RC]VoipCallStatusActivity", " updateUICurrentCallState callId:" + currentTelephonyCall.getId()
                    + " State:" + currentTelephonyCall.state());
            switch (currentTelephonyCall.state()) {
                case TALK:
                case MEDIA_ROUTED:
                    sendMessage(1000, 0, 0);
                    sendMessage(1105, 0, 0);
                    MktLog.w("[RC]VoipCallStatusActivity", " updateUICurrentCallState: CallState.TALK Send sf_update_controls");
                    break;

                case FINISHED:
                case TERMINATED:
                    sendMessage(1000, 0, 0);
                    sendMessage(1106, 0, 0);
                    MktLog.e("[RC]VoipCallStatusActivity", " updateUICurrentCallState: PJSUA_CALL_STATE_DISCONNECTED Send sf_update_controls");
                    break;

                case INITIAL:
                    sendMessage(1000, 0, 0);
                    sendMessage(1105, 0, 0);
                    MktLog.w("[RC]VoipCallStatusActivity", " updateUICurrentCallState: CallState.INITIAL Send sf_update_controls");
                    break;
                case IN_PROGRESS:
                    sendMessage(1000, 0, 0);
                    sendMessage(1105, 0, 0);
                    MktLog.w("[RC]VoipCallStatusActivity", " updateUICurrentCallState: CallState.IN_PROGRESS Send " +
                            "sf_update_controls");
                    break;
            }
        }
    }

    private void lockScreen(int elapsed_time) {
        if (proximity != null) {
            proximity.lockScreen(elapsed_time);
        }
    }

    private void unlockScreen(int elapsed_time) {
        if (proximity != null)
            proximity.unlockScreen(elapsed_time);
    }
    
    private void makeCallFlip(){
        
    }

    private void sendIgnoreInCallBroadcast(boolean ignoreInCall) {
        Intent result_intent = new Intent(
                WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
        result_intent.putExtra(
                WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE,
                ignoreInCall);
        sendBroadcast(result_intent);
    }

    private String getDisplayCallerID(String callerID) {
        String displayCallerID;
        // The literal "anonymous" caller id is shown as the blocked-caller text; every other id is
        // formatted as a local phone number.
        if (TextUtils.equals(callerID, "anonymous")) {
            Resources res = getResources();
            displayCallerID = res.getString(R.string.caller_id_blocked_text);
        } else {
            displayCallerID = new ContactPhoneNumber(callerID).getLocalCanonical();
        }
        return displayCallerID;
    }
    
    
    private int mStackRecursions = 0;

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent and cast to ViewGroup, so the layout root must be a ViewGroup.
        ViewGroup view = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The previous root's drawables are released before the new root is remembered, so only
        // the outgoing tree is cleaned.
        leakCleanUpRootView();
        mLeakContentView = (ViewGroup)view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        leakCleanUpRootView();
        mLeakContentView = (ViewGroup)view;
    }

    private ViewGroup mLeakContentView = null;

    private void leakCleanUpRootView() {
        if (mLeakContentView != null) {
            ViewGroup view = mLeakContentView;
            // The field is cleared before cleanup so a reentrant setContentView cannot clean the
            // same tree twice.
            mLeakContentView = null;

            // The depth counter is reset so that each cleanup gets the full 256-level budget.
            mStackRecursions = 0;
            leakCleanUpChildsDrawables(view);

            System.gc();
        }
    }

    // Releases drawables of the view tree, limited to 256 nesting levels
    private void leakCleanUpChildsDrawables(View view) {

        if (view == null)
            return;

        try {
            // Leaf views fail this cast. The exception is swallowed so that their own drawables
            // are still released below.
            ViewGroup group = (ViewGroup)view;
            int childs = group.getChildCount();
            for (int i = 0; i < childs; i++) {
                // Once the depth limit is reached the remaining siblings at that level are
                // skipped, and their subtrees keep their drawables.
                if (256 > mStackRecursions) {
                    mStackRecursions++;
                    leakCleanUpChildsDrawables(group.getChildAt(i));
                    mStackRecursions--;
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
        }

        leakCleanUpDrawables(view);

    }

    private void leakCleanUpDrawables(View view) {
        if (view == null)
            return;
        try {
            if (view.getBackground() != null) {
                // The callback is cleared before the drawable is detached so the drawable no
                // longer holds a reference back to the view.
                view.getBackground().setCallback(null);
            }
        } catch (Throwable e) {
        }
        try {
            view.setBackgroundDrawable(null);
        } catch (Throwable e) {
        }
        try {
            // For non-image views this cast throws and is ignored, so only ImageViews lose their
            // image.
            ImageView img = (ImageView)view;
            img.setImageDrawable(null);
            img.setBackgroundDrawable(null);
        } catch (Throwable e) {
        }
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal methods
    private boolean setQualityIndicator(int qualityLevel) {
        boolean result = false;
        Log.d("[RC]VoipCallStatusActivity", "Voice Quality Level = " + qualityLevel);
        if (mQualityImageView != null) {
            // While the duration text is centered and visible, the quality icon is only made
            // invisible, not GONE, so the layout keeps its space.
            if (mCallDurationView.getGravity() == Gravity.CENTER
                    && mCallDurationView.getVisibility() == View.VISIBLE) {
                mQualityImageView.setVisibility(View.INVISIBLE);
            } else {
                switch (qualityLevel) {
                    case -1:
                        mQualityImageView.setVisibility(View.GONE);
                        break;
                    case 0:
                        mQualityImageView.setVisibility(View.VISIBLE);
                        mQualityImageView
                                .setImageResource(R.drawable.icon_in_call_quality_unusable);
                        break;
                    case 1:
                        mQualityImageView.setVisibility(View.VISIBLE);
                        mQualityImageView
                                .setImageResource(R.drawable.icon_in_call_quality_poor);
                        break;
                    case 2:
                        mQualityImageView.setVisibility(View.VISIBLE);
                        mQualityImageView
                                .setImageResource(R.drawable.icon_in_call_quality_average);
                        break;
                    case 3:
                        mQualityImageView.setVisibility(View.VISIBLE);
                        mQualityImageView
                                .setImageResource(R.drawable.icon_in_call_quality_perfect);
                        break;
                    // Levels outside -1..3 hide the icon but still reach the HD indicator update
                    // below.
                    default:
                        mQualityImageView.setVisibility(View.INVISIBLE);
                }
                setHDIndicator(qualityLevel, currentTelephonyCall != null && currentTelephonyCall.getVoiceQualityIndicator());
                result = true;
            }
        }
        return result;
    }

}
