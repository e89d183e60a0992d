/*
 * Runs the in-call screen for VoIP calls. It takes the call named by the launching intent, places
 * it or holds the other calls, and keeps buttons, caller details, duration, audio route and
 * quality icons in step with call state. Call callbacks and audio-route changes are turned into
 * numbered messages for UIMessageHandler, which runs updateControls, onCompletion and the other
 * handlers on the main looper. currentTelephonyCall is the call on screen; other live calls are
 * held, listed by CallsListAdapter and looked up by id in contactInfoMap. TimeoutHandler runs
 * delayed finishes and recording-flag resets, ChangeQualityHandler clears short-lived
 * quality-suppression flags, and mVoipHandler shows the dialogs that end the screen when VoIP
 * cannot be used. onCreate must set currentTelephonyCall and the handlers before buildLayout and
 * the lifecycle callbacks read them.
 */
package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.RingOut;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.wtl.support.BeepGenerator;
import com.ixlevan.android.wtl.support.ContactInfo;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.android.wtl.support.NetworkChangeReceiver;
import com.ixlevan.android.wtl.support.RcSipMessageParcer;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ixlevan.wtl.utils.PhoneStateChangedReceiver;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.callflip.RestCallFlip;
import com.lorsatec.android.sip.client.CompletionInfo;
import com.lorsatec.android.sip.client.RCSIP;
import com.lorsatec.android.utils.Compatibility;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.ringcentralapp.android.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * onCreate refuses to restore from a saved instance state and finishes instead, so every field
 * below lives for exactly one launch of the screen and nothing is carried over by the platform.
 */
public class VoipCallStatusActivity extends SwipeBackActivity {

	/**
	 * Set true whenever one of the three VoIP prompts is raised, and reset to false in onCreate
	 * and onDestroy. Being static, it is shared by every instance of the screen and readable
	 * outside this class.
	 */
	public static boolean sVoipUnavailableShown = false;

	/*
	 * The current call.
	 */
	private TelephonyCall currentTelephonyCall;

    /**
     * True for 4 seconds after the user picks another call in the list; ChangeQualityHandler
     * clears it on the message with arg1 13. While it is set, onUpdateQualityLevel ignores
     * incoming quality levels.
     */
    private boolean isOnChangeLine = false;

    /**
     * True for 4 seconds after the speaker button is pressed and cleared on arg1 12; while set,
     * quality updates are ignored so a route change does not flash a bad-quality icon.
     */
    private boolean isOnChangeSpeaker = false;

    /**
     * True for 4 seconds after an unhold from the hold button and cleared on arg1 11; quality
     * reports arriving right after unhold are ignored during that time.
     */
    private boolean isOnChangeToUnHold = false;

    /**
     * Set by onSwitchView and cleared after 4 seconds on arg1 14. Unlike the other three flags,
     * onUpdateQualityLevel does not ignore the report while it is set; it shows the best quality
     * level, 3.
     */
    private boolean isOnSwitchLine = false;

    /**
     * Overlay used by ProximityUtils to block touches. It is looked up only on phones, so it stays
     * null on tablets.
     */
    private ScreenLockerLayout screenLocker;

	/**
	 * Created lazily by getCallsListAdapter and set to null in onDestroy. Use the getter rather
	 * than this field.
	 */
	private CallsListAdapter m_callsListAdapter = null;

    /**
     * Chronometer for the current call's time, used by the multi-call view;
     * CallsListAdapter.updateCallsList starts it from the call start time or stops it and shows
     * connecting text.
     */
    private Chronometer mCallDuration;

    /**
     * Text view that updateCallDuration and updateControls rewrite once a second with the elapsed
     * talk time. Its gravity being CENTER is also what setQualityIndicator checks to decide
     * whether the quality icon may be shown.
     */
    private TextView mCallDurationView;

    private TextView mCallStatusView;

    private TextView mConnectMethodView;

    private TextView mNumberView;

    private TextView mFromCallerIdView;

    private LinearLayout mCallerInfoLayout;

    /**
     * Caller ID used for an outbound call, taken from the intent extra or the call's info.
     * updateCallInfoView stores it in the application's per-call caller ID map the first time it
     * sees the call.
     */
    private String mOutboundCallerId = null;

    /**
     * Root of whichever button grid initButtonGroup inflated from a ViewStub: four buttons or
     * eight.
     */
    private ViewGroup mButtonsLayout;

    private Button mBtnTransfer;

    private Button mBtnFlip;

    private Button mBtnSpeaker;

    private Button mBtnDialpad;

    /**
     * Shown only while the dialpad is visible. Tapping it closes the dialpad and clears
     * mKeypadCallId.
     */
    private ImageButton mHideDialer;

    /**
     * Bottom mute button. initButtonGroup assigns this one when the device has a local dialer and
     * mBtnMute otherwise, so code that mutes checks both for null.
     */
    private ImageButton mBtnMuteBelow;

    private Button mBtnMute;

    /**
     * Assigned only when the device has a local dialer, so it may be null and every use is
     * null-checked.
     */
    private Button mBtnSwitchCarrier;

    /**
     * Record, hold, park, transfer and flip: record, park, transfer and flip exist only in the
     * eight-button grid, chosen when mIsSupportCallControl is true.
     */
    private Button mBtnRecord;

    private Button mBtnHold;

    private Button mBtnPark;

    private Button mBtnCompleteCall;

    private ImageButton mBtnEndCall;

  /**
   * Below are for multiple layout
   */
  private ListView m_callsList;

    /**
     * Dialpad container; switchCallInfoView shows or hides it, and updateControls clears it when
     * there is no call.
     */
    private CallDialpad mCallDialpad;

    /**
     * True while the dialpad replaces the call details. switchCallInfoView reads it to pick which
     * views are visible, and toggleDialpadBtn is the usual way to change it.
     */
    private boolean mDialpadShown = false;

    /**
     * Audio route code computed in setSpeakerButton: 0 means there is no choice beyond the
     * default, 1 speaker only, 2 both speaker and Bluetooth available, 3 Bluetooth only. The
     * speaker button uses it to pick between toggling the speaker, toggling Bluetooth and showing
     * the route dialog.
     */
    private int mAudioRoute;

    /**
     * Orientation the current layout was built for. onRestart and onConfigurationChanged rebuild
     * the layout only when the new orientation differs from this value.
     */
    private int mDisplayOrientation;

    private IxleVanApp mIxleVanApp;

    /**
     * Main dispatcher for numbered UI messages. It is null before onCreate has created it and
     * after onDestroy, and every sender checks for null.
     */
    private UIMessageHandler m_handler;

    /**
     * Last audio state read from the media manager, or null before the first read.
     * setSpeakerButton disables the speaker button while it is null.
     */
    private AudioState mAudioState = null;

    private AudioSourceNavDialog mDialog;

    /**
     * False until the first audio-source analytics event is sent from onUpdateAudio; after that,
     * events are sent only when the route name changes.
     */
    private boolean isFirstTimeRecordAudio = false;

    private boolean mInitComplete = false;

    /**
     * Set once the first status refresh of an outgoing call has run through updateCallInfoView
     * with no call.
     */
    private boolean mOutgoingCallInitialStatusMessageSet = false;

    /**
     * Wall-clock time in ms of the last hold tap, accepted or not, used for the 500 ms debounce in
     * the hold listener.
     */
    private long holdButtonClickInterval = 0L;

    /**
     * Screen-bright wake lock taken in acquireResources and released in releaseResources from
     * onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Per call id, true for 8 seconds after recording was started from the record button. Park and
     * flip refuse to act while it is true. A missing key reads as false.
     */
    public HashMap<Long, Boolean> mStartRecordingState = new HashMap<Long, Boolean>();

    /**
     * Per call id, true for 5 seconds after recording was stopped. Park and flip show a warning
     * instead of acting while it is true.
     */
    public HashMap<Long, Boolean> mEndRecordingState = new HashMap<Long, Boolean>();

    /**
     * Ids of calls handed to a transfer that has not yet been followed up by
     * TransferCompleteRunnable; updateControls disables transfer and switch-to-carrier for them.
     */
    private HashSet<Long> mInTransferOperation = new HashSet<Long>();

    /**
     * Handles message 2 (the delayed finish) and messages 3 and 4 (clearing the recording flags);
     * other message codes sent to it are ignored by its switch.
     */
    private TimeoutHandler mTimeoutHandler;

    /**
     * Times out the four quality-suppression flags; see ChangeQualityHandler for how message what
     * and arg1 are split.
     */
    private ChangeQualityHandler mChangeQualityHandler;

    /**
     * Id of the call being transferred through the contact picker, or 0 when no transfer is
     * pending. processFinishingCall and onActivityResult clear it.
     */
    private long mTransferFrom;

    /**
     * Quality level saved when the call is put on hold, so that unhold can show the same icon
     * before a new report arrives. Levels run from 0 (unusable) to 3 (best).
     */
    private int mQualityLevelBeforeHold = 3;

    /**
     * Last quality level reported through message 1011. Values of 1 or less count as bad signal
     * for the switch-to-carrier timer.
     */
    private int mQualityLevel = 3;

    /**
     * Wall-clock ms when the quality first fell to 1 or below, or 0 when no bad-signal period is
     * being timed. Cancelling the switch-to-carrier dialog and changing the current call reset it
     * to 0.
     */
    private long mBadSignalStartTime;

    private ImageView mHDImageView;

    private ImageView mQualityImageView;

    private ImageView mSecureIndicator;

    /**
     * Forced to true in onCreate before buildLayout, which selects the eight-button grid with
     * record, park, transfer and flip.
     */
    private boolean mIsSupportCallControl = true;

    /**
     * Text of the toast shown when a flipped call is completed; filled from the flip result or,
     * failing that, from stored flip preferences.
     */
    private String mFlipToast;

    /**
     * True while the flip list is open. processFinishingCall sends the flip-finished broadcast
     * only while it is set, and onResume and the flip result clear it.
     */
    private boolean isGotoFlip = false;

    /**
     * Makes sure the ignore-incoming broadcast for a flipped call is sent only once from
     * updateControls.
     */
    private boolean isSendIgnoreMsg = false;

    /**
     * Set when the call was unheld automatically so the flip could be sent.
     */
    private boolean isUnholdAuto = false;

    /**
     * Current recursion depth of leakCleanUpChildsDrawables; reset to 0 before each cleanup and
     * capped at 256.
     */
    private int mStackRecursions = 0;

    /**
     * Once a VoIP prompt is raised, this makes finish(int, long) do nothing and makes the check
     * methods skip further prompts, so only the prompt's own buttons close the screen.
     */
    private boolean mIsFinishOnVoipUnavailable = false;

    private UiTransformer mUiTransformer;

    /**
     * Remote party number, display name and caller ID for the current call. to_name falls back to
     * to_number when no name is known. startRingOut, the registration listener and the name views
     * read them.
     */
    String to_number = null;

    String to_name = null;

    String callerId = null;

    /**
     * Set in onNewIntent when the intent has no call type; when it is true and only the current
     * call is left, the call list is hidden and not updated.
     */
    public boolean isProcessingVoicemail = false; //flag if voicemail processing

    private TextView mBottomFromToView;

    /**
     * Proximity-based screen locking; created only on phones in acquireResources and destroyed in
     * releaseResources.
     */
    private ProximityUtils proximity;

	/**
	 * One ContactInfo per call id, used to resolve names. CallsListAdapter.getView reads the entry
	 * for every listed call without a null check, so each call that can reach the list must have
	 * an entry first.
	 */
	Map<Long, ContactInfo> contactInfoMap = new HashMap<Long, ContactInfo>();

	/**
	 * Registered in onStart while the call is live and removed in onStop. Any cellular phone-state
	 * change refreshes the controls, because updateControls disables hold and speaker while a
	 * cellular call rings or is off hook.
	 */
	private PhoneStateChangedReceiver.OnPhoneStateListener phoneStateListener = new PhoneStateChangedReceiver.OnPhoneStateListener() {

		@Override
		public void onPhoneStateChanged(final int state) {
			updateControls(null, false);
		}

	};

    /**
     * Does not touch views here; it posts message 1010 carrying a fresh AudioState, so
     * onUpdateAudio runs on the handler's looper. With no handler (before onCreate finished or
     * after onDestroy) the change is dropped.
     */
    private RCMediaManager.AudioRouteChangedCallback audioRouteChangedCallback = new RCMediaManager.AudioRouteChangedCallback() {
        @Override
        public void onAudioRouteChanged() {
            if (m_handler != null) {
                Message msg = Message.obtain(m_handler, 1010);
                msg.arg1 = 1010;
                msg.obj = mMediaManager.getAudioState();
                msg.sendToTarget();
            }
        }
    };

    /**
     * Application-wide media manager, fetched in onCreate and set to null in onDestroy after the
     * route callback is removed.
     */
    private RCMediaManager mMediaManager = null;

    private TelephonyManager mTelephonyMng = null;

    /**
     * Last call-control error dialog. processFinishingCall dismisses it when the call in
     * mErrorDialogCallId no longer exists, and TransferCompleteRunnable does not hang up a call
     * whose error dialog is still tracked.
     */
    private Dialog mErrorDialog = null;

    /**
     * Switch-to-carrier dialog and the id of the call it was opened for; checkHidingPSTNDialog
     * dismisses it when the current call changes. -1 means none.
     */
    private Dialog mPSTNDialog = null;

    private long mPSTNDialogCallId = -1;

    private long mErrorDialogCallId = -1L;

    /**
     * Id of the call whose dialpad the user opened, or -1. onSwitchView closes the dialpad when
     * the current call is different.
     */
    private long mKeypadCallId = -1L;

    /**
     * True while one of the screen's dialogs is up. Dialog buttons and cancel listeners set it
     * back to false.
     */
    private boolean mDialogShowing = false;

    /**
     * Set by finish(int, long) so the screen counts as finishing during the delay before finish()
     * actually runs.
     */
    private boolean mIsActivityFinishing = false;

    /**
     * A single dialog shared by all three prompt kinds. Once created it is only re-shown, so a
     * later message of another kind shows the first dialog again rather than building a new one.
     */
    private AlertDialog mVoipAlertDialog = null;

    // Shows the VoIP alert: 0 - VoIP blocked, 1 - VoIP unavailable, 2 - VoIP over WWAN disabled
    private Handler mVoipHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Prompts are not shown once the screen is closing, so no dialog opens over a window
            // that is going away.
            if (isActivityFinishing()) {
                MktLog.w("[RC]VoipCallStatusActivity", "VoipHandler : ActivityFinishing return, msg: " + msg.what);
            } else {
                // Case 0 is the blocked prompt: OK and cancel both hang up every live call and
                // finish the screen, then report the end of the call to the call-log poll policy.
                switch (msg.what) {
                    case 0:
                        if (mVoipAlertDialog == null) {
                            int message;
                            // Tablets without a local dialer get their own message text; every
                            // other device gets the general blocking text.
                            if (ActivityUtils.isTablet() && !NetworkUtils.HasLocalDialer(VoipCallStatusActivity.this)) {
                                message = R.string.voip_unavailable_content_blocking_tablet;
                            } else {
                                message = R.string.voip_unavailable_content_blocking;
                            }
                            mVoipAlertDialog = RcAlertDialog.getBuilder(VoipCallStatusActivity.this)
                                    .setTitle(R.string.voip_unavailable_title).setMessage(message)
                                    .setIcon(R.drawable.symbol_exclamation)
                                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finishOnVoipBlocking();
                                            CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                    .handleEvent(VoipCallStatusActivity.this, CallLogPollPolicy.EVENT_END_CALL);
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finishOnVoipBlocking();
                                            CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                    .handleEvent(VoipCallStatusActivity.this, CallLogPollPolicy.EVENT_END_CALL);
                                        }
                                    }).create();
                            mVoipAlertDialog.show();
                            break;
                        }
                        if (!mVoipAlertDialog.isShowing()) {
                            mVoipAlertDialog.show();
                        }
                        break;
                    // Case 1 is the VoIP-unavailable prompt. canRingOut decides whether a RingOut
                    // button is offered in place of a plain OK.
                    case 1:
                        if (mVoipAlertDialog == null) {
                            boolean canRingOut = false;
                            String message;
                            // Trace of the choice: a tablet without a dialer gets no RingOut;
                            // ring-out mode 0 offers RingOut unless RingOutCall forbids the direct
                            // toll-free case; any other mode offers RingOut and shows the stored
                            // second phone number in local format.
                            if (ActivityUtils.isTablet() && !NetworkUtils.HasLocalDialer(VoipCallStatusActivity.this)) {
                                message = getString(R.string.voip_unavailable_content);
                            } else if (RCMProviderHelper.getRingoutMode(VoipCallStatusActivity.this) == 0) {
                                if (RingOutCall.isForbiddenDirectROtoTollFreeServerNumberCase(VoipCallStatusActivity.this)) {
                                    message = getString(R.string.voip_unavailable_content);
                                } else {
                                    message = getString(R.string.voip_unavailable_content_1_leg);
                                    canRingOut = true;
                                }
                            } else {
                                String anotherPhoneNumber = RCMProviderHelper.getRingoutAnotherPhone(VoipCallStatusActivity.this);
                                ContactPhoneNumber anotherCpn = new ContactPhoneNumber(anotherPhoneNumber);
                                message = getString(R.string.voip_unavailable_content_2_leg,
                                        anotherCpn.getLocalCanonical());
                                canRingOut = true;
                            }
                            AlertDialog.Builder alertDialogBuilder = RcAlertDialog.getBuilder(VoipCallStatusActivity.this)
                                    .setTitle(R.string.voip_unavailable_title).setMessage(message)
                                    .setIcon(R.drawable.symbol_exclamation)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finishOnVoipUnavailable(true);
                                            CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                    .handleEvent(VoipCallStatusActivity.this, CallLogPollPolicy.EVENT_END_CALL);
                                        }
                                    });
                            // With RingOut, the positive button passes false so
                            // finishOnVoipUnavailable starts a ring-out before finishing; Cancel
                            // passes true and only finishes.
                            if (canRingOut) {
                                alertDialogBuilder.setPositiveButton(R.string.dialog_btn_ringout,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finishOnVoipUnavailable(false);
                                                CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                        .handleEvent(VoipCallStatusActivity.this, CallLogPollPolicy.EVENT_END_CALL);
                                            }
                                        }).setNegativeButton(R.string.dialog_btn_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finishOnVoipUnavailable(true);
                                                CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                        .handleEvent(VoipCallStatusActivity.this, CallLogPollPolicy.EVENT_END_CALL);
                                            }
                                        });
                            } else {
                                alertDialogBuilder.setPositiveButton(R.string.dialog_btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finishOnVoipUnavailable(true);
                                                CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                        .handleEvent(VoipCallStatusActivity.this, CallLogPollPolicy.EVENT_END_CALL);
                                            }
                                        });
                            }
                            mVoipAlertDialog = alertDialogBuilder.create();
                            mVoipAlertDialog.show();
                            break;
                        }
                        if (!mVoipAlertDialog.isShowing()) {
                            mVoipAlertDialog.show();
                        }
                        break;
                    // Case 2 is the VoIP-over-mobile-data prompt. Yes passes true to
                    // finishOnVoIPOverWWANDisable, which turns on the 3G/4G VoIP setting; Cancel
                    // and back pass false and only finish.
                    case 2:
                        if (mVoipAlertDialog == null) {
                            int messageId = ActivityUtils.isTablet()
                                    && !NetworkUtils.HasLocalDialer(VoipCallStatusActivity.this)
                                    ? R.string.voip_over_wwan_disable_content_tablet
                                    : R.string.voip_over_wwan_disable_content;
                            mVoipAlertDialog = RcAlertDialog.getBuilder(VoipCallStatusActivity.this)
                                    .setTitle(R.string.voip_over_wwan_disable_title).setMessage(messageId)
                                    .setIcon(R.drawable.symbol_exclamation)
                                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finishOnVoIPOverWWANDisable(true);
                                        }
                                    }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finishOnVoIPOverWWANDisable(false);
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finishOnVoIPOverWWANDisable(false);
                                        }
                                    }).create();
                            mVoipAlertDialog.show();
                            break;
                        }
                        if (!mVoipAlertDialog.isShowing()) {
                            mVoipAlertDialog.show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Toggles mute on the current call's media. The analytics name is chosen from the state before
     * the toggle, and message 1000 then refreshes the button's selected state and text.
     */
    private final View.OnClickListener m_muteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentTelephonyCall.getMedia().isMute()) {
                addCallControlClickButtonRelatedFlurry("Unmute");
            } else {
                addCallControlClickButtonRelatedFlurry("Mute");
            }
            currentTelephonyCall.getMedia().setMute(!currentTelephonyCall.getMedia().isMute());
            sendMessage(1000, 0, 0L);
            lockScreen(4);
        }
    };

    /**
     * Starts a blind transfer by opening the contact picker (request code 101). It does nothing
     * until both the network and the SIP stack are ready, and skips calls that have already ended.
     */
    private final View.OnClickListener m_transferListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                if (currentTelephonyCall.state() != CallState.FINISHED
                        && currentTelephonyCall.state() != CallState.TERMINATED) {
                    // Remembered so onActivityResult knows which call to transfer and
                    // processFinishingCall can report it if the call goes away while the picker is
                    // open.
                    mTransferFrom = currentTelephonyCall.getId();
                    // Tells the call layer to ignore incoming calls while the picker is open;
                    // onActivityResult sends false again when request 101 returns.
                    sendIgnoreInCallBroadcast(true);
                    addCallControlClickButtonRelatedFlurry("Transfer");
                    addFlurry("Transfer Start");
                    Intent intent_contacts = new Intent("com.ringcentralapp.android.intent.action.LIST_EXTENSIONS");
                    intent_contacts.putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", 4);
                    intent_contacts.putExtra("call_type", getCurrentCallType());
                    intent_contacts.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", mTransferFrom);
                    intent_contacts.setClass(VoipCallStatusActivity.this, ContactSelectorActivity.class);
                    startActivityForResult(intent_contacts, 101);
                    // Disabled until the next updateControls, which stops a second picker being
                    // opened for the same transfer.
                    mBtnTransfer.setEnabled(false);
                }
            } else {
                MktLog.d("[RC]VoipCallStatusActivity",
                        "Ignore the Transfer button action. The network or the sip stack is not ready");
            }
        }
    };

    /**
     * Shared by the end-call button and the complete-call button shown after a flip; the clicked
     * view's id tells them apart.
     */
    private final View.OnClickListener mCallEndListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialpadShown) {
                mDialpadShown = false;
                mBtnDialpad.setSelected(mDialpadShown);
                switchCallInfoView();
            }
            mBtnSpeaker.setEnabled(false);
            // The count is read before hangUp. If this was the only active call, a completion is
            // posted so the screen shows its end state and closes; if none were active, a
            // completion of another kind is posted; with more calls left, the screen stays for
            // them.
            int activeCount = PhoneManager.activeCalls().size();
            MktLog.e("[RC]VoipCallStatusActivity", "EndCall pressed (Active calls:" + activeCount + ")");
            currentTelephonyCall.hangUp();
            if (activeCount == 1) {
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.d("[RC]VoipCallStatusActivity",
                            "EndCall pressed , Hang up active call with Call ID: " + currentTelephonyCall.getId());
                }
                sendMessage(new CompletionInfo(true, true, 1, 0, 0, null, false));
            } else if (activeCount == 0) {
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.d("[RC]VoipCallStatusActivity",
                            "EndCall pressed . No active call is found. Hang up the call with Call ID: "
                                    + currentTelephonyCall.getId());
                }
                sendMessage(new CompletionInfo(true, false, 1, 12, 0, null, false));
            }
            lockScreen(4);
            // The complete-call button appears only for a flipped call, so here incoming calls are
            // allowed again and the flip toast is shown, built from stored flip preferences if no
            // result text was saved.
            if (v.getId() == R.id.btn_call_completecall) {
                sendIgnoreInCallBroadcast(false);
                if (mFlipToast == null || mFlipToast.length() == 0) {
                    getFlipMsg(5);
                }
                addFlurry("Flip Completed");
                Toast.makeText(VoipCallStatusActivity.this, mFlipToast, Toast.LENGTH_SHORT).show();
            } else {
                addCallControlClickButtonRelatedFlurry("End Call");
            }
            // Sends the task to the back only while a cellular call is ringing; otherwise this
            // does nothing.
            moveToBack();
        }
    };

    /**
     * Shared cancel listener for most dialogs: it clears mDialogShowing and, if quality is still 1
     * or below, posts message 5 to mTimeoutHandler after 15 seconds.
     */
    private final DialogInterface.OnCancelListener mOnDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (!isActivityFinishing()) {
                mDialogShowing = false;
                if (mQualityLevel <= 1) {
                    mTimeoutHandler.sendEmptyMessageDelayed(5, 15000L);
                }
            }
        }
    };

    /**
     * Flipped on every duration tick so that, once the first ticks have passed, quality is read on
     * every second tick only.
     */
    private boolean flagUpadteCallQuality = false;

    /**
     * Counts duration ticks while the call is talking, clamped at 3; the first three ticks always
     * show the best quality icon.
     */
    private int start_time = 0;

    /**
     * Root of the current content view, kept so its drawables can be released when the content is
     * replaced or the screen is destroyed.
     */
    private ViewGroup mLeakContentView = null;

  private static final String intentFinishCall = "com.ringcentralapp.android.intent.action.ACTION_CURRENT_CALL_FINISHED";

  private static final String intentFinishFlip = "com.ringcentralapp.android.intent.action.ACTION_CURRENT_FLIP_FINISHED";

  private static final String EXTRA_CALLER_ID = "com.ringcentralapp.android.intent.extra.CALL_CALLER_ID";

	/**
	 * Synchronized lazy creation. The adapter starts with an empty list; invalidate fills it with
	 * the active calls.
	 */
	private synchronized CallsListAdapter getCallsListAdapter() {
		if (m_callsListAdapter == null) {
			m_callsListAdapter = new CallsListAdapter(null);
		}
		return m_callsListAdapter;
	}

    /**
     * True from the moment finish(int, long) schedules a delayed finish, not only after finish()
     * has run.
     */
    private boolean isActivityFinishing() {
        return isFinishing() || mIsActivityFinishing;
    }

	/**
	 * Raises the blocked prompt through message 0 and hangs up every active call that has not
	 * ended. Setting mIsFinishOnVoipUnavailable first makes finish(int, long) do nothing, so the
	 * completion caused by the hang-ups cannot close the screen before the prompt is answered.
	 */
	private void onVoipCountryBlocking() {
		mIsFinishOnVoipUnavailable = true;
		sVoipUnavailableShown = true;
		mVoipHandler.sendEmptyMessage(0);
		for (TelephonyCall call : PhoneManager.activeCalls()) {
			if (call.state() != CallState.FINISHED
					&& call.state() != CallState.TERMINATED)
				call.hangUp();
		}
	}

	/**
	 * Same as onVoipCountryBlocking but posts message 1 and walks PhoneManager.calls() instead of
	 * the active calls.
	 */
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

	/**
	 * Only raises the prompt through message 2; no call is hung up here, the prompt's buttons
	 * decide.
	 */
	private void onVoIPOverWWANDisable() {
		mIsFinishOnVoipUnavailable = true;
		sVoipUnavailableShown = true;
		mVoipHandler.sendEmptyMessage(2);
		
	}

	/**
	 * Answer path of the blocked prompt: closes the dialpad, hangs up whatever is still live,
	 * shows the ended state with controls disabled and stops the one-second duration loop (message
	 * 1102). Calling finish() directly bypasses the mIsFinishOnVoipUnavailable guard in
	 * finish(int, long).
	 */
	private void finishOnVoipBlocking() {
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

	/**
	 * Answer path of the unavailable prompt. When cancelled is false a ring-out to the same party
	 * is started before the screen finishes; calls are not hung up here, that was done when the
	 * prompt was raised.
	 */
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

		if (!cancelled) {
			startRingOut();
		}

		finish();
	}

	/**
	 * Builds the ring-out intent from to_number and callerId, both converted to E.164, plus
	 * to_name.
	 */
	private void startRingOut() {
		ContactPhoneNumber cpnTo = new ContactPhoneNumber(to_number);
		ContactPhoneNumber cpnFrom = new ContactPhoneNumber(callerId);

		int ringOutMode = RCMProviderHelper
				.getRingoutMode(this);
		// Trace: ring-out mode 1 gives isOneLeg true and the one-leg extra false; any other mode
		// gives the extra true.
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

	/**
	 * When the prompt's Yes button passes true, the user's 3G/4G VoIP preference is stored as on;
	 * both paths then finish.
	 */
	private void finishOnVoIPOverWWANDisable(boolean cancelled) {
		if(cancelled){
			RCMProviderHelper.setVoipSwitchedOn_User3g4g(IxleVanApp
					.getContextRC(), true, true);
		}
		finish();
	}

	/**
	 * Central end-of-call path. It refreshes the controls with ended set to true, runs
	 * processFinishingCall and stops the duration loop, then chooses the delay before closing.
	 */
	private void onCompletion(final CompletionInfo compInfo) {
		MktLog.i("[RC]VoipCallStatusActivity", "onCompletion :" + compInfo + " isFinishing:" + isFinishing());
		updateControls(compInfo, true);
		processFinishingCall();			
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
				// Delay trace: a successful completion with ending reason 1 closes after 1500 ms,
				// any other success after 2700 ms, a failure after 5000 ms. A null completion
				// schedules no finish at all.
				if (compInfo.isSuccess()) {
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
	 * The status notification follows the id of the call shown on screen, so every change of
	 * current call must go through here.
	 */
	private void setCurrentTelephonyCall(TelephonyCall call){
		currentTelephonyCall = call;
		RcmStatusNotification.getInstance().setCurrentCallId(currentTelephonyCall.getId());
		Logger.d("current telephony call: #" + currentTelephonyCall.getId());
	}

	/**
	 * Subscribes the screen to one call's events. isNewIntent true makes a confirmed call become
	 * PhoneManager's active call; onCreate passes false.
	 */
	private void setCallListeners(final TelephonyCall call, final boolean isNewIntent) {
		call.subscribe(new TelephonyCallback() {
			@Override
			public void onFinished(final int cause) {
				// onFinished may run off the main thread; the audio state is read here and the
				// view work is posted with runOnUiThread.
				final RCMediaManager mediaManager = ((IxleVanApp) IxleVanApp.getContextRC().getApplicationContext()).getMediaManager();
				// isDestroyed exists only from API level 17, hence the version check.
				if (isActivityFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())){
					Logger.i(String.format("Activity is finishing or destroyed, do not need update UI."));
					return;
				}
				mAudioState = mediaManager.getAudioState();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger.i(String.format("Call #%d invokes onTerminated, calls count = %d", call.getId(), PhoneManager.calls().size()));
						// No active call left: complete the screen. Otherwise, if the call that
						// ended was on screen, the first active call becomes current and the
						// remote number and name are recomputed from its direction.
						if (PhoneManager.activeCalls().size() == 0){
							CompletionInfo completitionInfo=new CompletionInfo(false, true, 0, 0, 0, "", true);
							onCompletion(completitionInfo);
						}else{
							processFinishingCall();					
							if (call.equals(currentTelephonyCall)) {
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
						// The dialpad always closes and the call list is rebuilt, whichever branch
						// ran.
						toggleDialpadBtn(false);
						getCallsListAdapter().invalidate();
					}
				});
				// The end-call beep is played right after posting the UI work, not after it has
				// run.
				BeepGenerator.endCallBeep();
			}

			@Override
			public void onConfirmed() {
				// Only a confirmation of the call on screen triggers a full state refresh.
				if (mMediaManager != null) {
					mAudioState = mMediaManager.getAudioState();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger.i(String.format("Call #%d invokes onConfirmed, calls count = %d", call.getId(), PhoneManager.calls().size()));
						if (call.equals(currentTelephonyCall)) {
							if(isNewIntent){
								PhoneManager.setActiveCall(currentTelephonyCall);
							}
							if (!isFinishing()) {
								updateUICurrentCallState();
							}
						}
					}
				});
				// Restarts the notification's call timer from the confirmation.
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

	/**
	 * Handles a new launch while the screen exists. Type 1 makes a new outgoing call current, type
	 * 2 a new incoming one, and in both cases every other live call is held. Without a type, the
	 * screen completes if no other call is still live.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		MktLog.i("[RC]VoipCallStatusActivity", "onNewIntent(): ****** Started!");

		// Must come first: the branches below read extras through getIntent(), which now returns
		// the new intent.
		setIntent(newIntent);

		if (newIntent != null) {
			// A prompt flag on the new intent is honored before the call type is examined.
			checkAndShowDialog(newIntent);
			
			int call_type = newIntent.getIntExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", -1);
			// 1: outgoing call, 2: incoming call
			if (call_type == 1) {
				long id = getIntent().getLongExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID", -1);
				TelephonyCall call = PhoneManager.getTelephonyCallById(id);
				if (null != call && call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
					// An empty ContactInfo is stored for the new outgoing call; its contact is
					// bound later by updateCallInfoView.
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
						// Calls still in INITIAL and calls that have ended are skipped; every
						// other call gets a bound ContactInfo and is put on hold if it is not
						// already held.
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

				// This branch does not invite the call; it only registers for its events with
				// isNewIntent true.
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
				// Trace: with calls 7 (current, talking) and 9 (finished), no other call is live,
				// done stays true, the screen completes and isProcessingVoicemail becomes true; if
				// 9 were talking, done would be false and nothing would change.
				isProcessingVoicemail = false;
				if(currentTelephonyCall != null) {
					boolean done = true;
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

	/**
	 * Builds the whole screen for one call. Outgoing calls are invited now or after SIP
	 * registration; incoming calls are already set up elsewhere. Handlers, the layout, window
	 * flags and resources follow, and the prompt flags are checked last.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MktLog.i("[RC]VoipCallStatusActivity", "onCreate(): starting...");
		// A recreated instance is finished at once, so the screen never runs from saved state.
		if (savedInstanceState != null) {
			MktLog.i("[RC]VoipCallStatusActivity",
					"onCreate(): Activity re-creation forbidden; FINISH");
 			finish();
		} else {

			// Each new screen starts with no VoIP prompt shown.
			sVoipUnavailableShown = false;
			mIxleVanApp = (IxleVanApp) getApplication();
			mMediaManager = mIxleVanApp.getMediaManager();
			mMediaManager
					.setAudioRouteChangedCallback(audioRouteChangedCallback);

			final int call_type = getIntent().getIntExtra(
					"com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", -1);
			// Outgoing call: an unknown call id closes the screen at once.
			if (call_type == 1) {
				{
					final long id = getIntent().getLongExtra(
							"com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID", -1L);

					final TelephonyCall call = PhoneManager
							.getTelephonyCallById(id);

					if (call == null) {
						MktLog.e("[RC]VoipCallStatusActivity",
								String.format(
										"onCreate(): invalid callId: %d", id));
						finish();
						return;
					} else {
						to_number = getIntent().getStringExtra(
								"com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER");
						to_name = getIntent().getStringExtra(
								"com.ringcentralapp.android.intent.extra.CALL_TO_NAME");
						// Only when both the number and the name extras are empty are they taken
						// from the call's own info; to_name then falls back to the number.
						if(TextUtils.isEmpty(to_name) && TextUtils.isEmpty(to_number)) {
							to_number = call.callInfo().to();
							to_name = call.callInfo().name();
						}
						if (to_name == null) {
							to_name = to_number;
						}

						// Without a caller ID extra, the call info's callId() is used as the
						// caller ID.
						if (getIntent().hasExtra(
								"com.ringcentralapp.android.intent.extra.CALL_CALLER_ID")) {
							callerId = getIntent().getStringExtra(
									"com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");

						} else {
							callerId = call.callInfo().callId();
						}
						mOutboundCallerId = callerId;

						final ContactInfo cinfo = new ContactInfo();
						contactInfoMap.put(id, cinfo);
						cinfo.set_to_number_tbd(to_number);
						// When contact lookup finishes, a found name replaces to_name; the views
						// are not updated here.
						cinfo.bindContact(id, new ContactInfo.OnBindingFinishListener() {

							@Override
							public void onFinished(long contactId) {
								if(currentTelephonyCall == null) {
									MktLog.e("[RC]VoipCallStatusActivity",
											String.format("bindContact onFinished(): On incorrect status. Why currentTelephonyCall==null  ??"));
								}else {
									final String name = contactInfoMap.get(currentTelephonyCall.getId()).getName();
									if(name != null) {
										to_name = name;
									}
								}
							}
						});
						setCurrentTelephonyCall(call);
						setCallListeners(call,false);

						// The requested call may already have ended. With no active call the
						// screen closes; otherwise the first active call becomes current while the
						// ended call keeps its listener.
						if (call.state() == CallState.TERMINATED
								|| call.state() == CallState.FINISHED) {
							if (PhoneManager.activeCalls().size() == 0) {
								MktLog.e("[RC]VoipCallStatusActivity",
										String.format(
												"onCreate(): call #%d finished or terminated and no active calls",
												call.getId()));
								finish();
								return;
							}

							setCurrentTelephonyCall(PhoneManager
									.activeCalls().get(0));
							MktLog.e("[RC]VoipCallStatusActivity",
									String.format(
											"onCreate(): call #%d finished or terminated but there are any active calls: ",
											call.getId(),
											PhoneManager.activeCalls()
													.size()));
						}
						
						// Every other live call, except those still in INITIAL, gets a ContactInfo
						// and a listener and is put on hold.
						for (final Iterator<TelephonyCall> iterator = PhoneManager
								.calls().iterator(); iterator
								.hasNext();) {
							final TelephonyCall c = iterator
									.next();
							if (c.getId() != currentTelephonyCall
									.getId()
									&& c.state() != CallState.INITIAL
									&& c.state() != CallState.TERMINATED
									&& c.state() != CallState.FINISHED) {
								final ContactInfo cinfo_x = new ContactInfo();
								contactInfoMap.put(c.getId(), cinfo_x);
								contactInfoMap.get(c.getId()).bindContact(c.getId(), null);
								setCallListeners(c,false);
								if(!c.getMedia().isHold()) {
									c
									.getMedia()
									.setHold(
											true,
											new AsyncCommandResult() {
												@Override
												public void onRemoteResult(
														final int code) {
													super.onRemoteResult(code);
												}

												@Override
												public void onLocalFailed(
														final String reason) {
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
						
						// Trace: VoIP on with incoming calls off means outbound only. Outbound
						// only, an HTTP registration in progress, or no SIP registration all defer
						// the invite to the registration listener; otherwise the call is invited
						// at once.
						final boolean checked_sip = RCMProviderHelper
								.isVoipSwitchedOn_UserVoip(this);
						final boolean checked_sip_incoming = RCMProviderHelper
								.isVoipSwitchedOn_UserIncomingCalls(this);
						final boolean isOnlyOutboundCall = (checked_sip && !checked_sip_incoming) ? true
								: false;
						if (isOnlyOutboundCall
								|| HttpRegistrationManager.getInstance().isInProgress()
								|| !PhoneManager.registrationManager().isRegistred()) {
							// place the call once SIP registration completes
							if(!PhoneManager.registrationManager().isRegistred()) {
								Logger.d("WTL is not registred, try to send REGISTER");
							}
							// The number is written into the call info before deferring, so the
							// call knows its destination while it waits.
							if (!TextUtils.isEmpty(to_number)) {
								call.callInfo().setTo(to_number);
							}
							final AccountAuthority acc = AccountManagment
									.getAccount(IxleVanApp.getContextRC());
							// The listener copies the number and caller ID when it is created, so
							// later changes to the fields do not change the deferred invite. The
							// invite is posted to the main looper and runs only if WtlInstance is
							// initialized; exceptions are logged.
							final RegistrationManager.OnRegisterListener registerListener = new RegistrationManager.OnRegisterListener() {
								final String numberCopy = to_number;
								final String callerIdCopy = callerId;

								@Override
								public void onRegisterComplete() {
									new Handler(Looper.getMainLooper())
											.post(new Runnable() {
												@Override
												public void run() {
													// This code will be
													// executed on the UI
													// thread
													try {
														if (WtlInstance
																.isInitialized()) {
															Logger.d("start outgoing call after registration");
															call.invite(
																	numberCopy,
																	callerIdCopy);
														}
													} catch (final Exception e) {
														MktLog.e(
																"[RC]VoipCallStatusActivity",
																"onRegister complete error",
																e);
													}
												}
											});
								}

							};
							// Counts live and held calls and broadcasts both totals so other
							// components see the call count while the invite waits.
							int activeCalls = 0;
							int callsOnHold = 0;
							for (final TelephonyCall c : PhoneManager
									.calls()) {
								if (c.state() != CallState.FINISHED
										&& c.state() != CallState.TERMINATED) {
									activeCalls++;
									if (c.getMedia().isHold()) {
										callsOnHold++;
									}
								}
							}
							final Intent iVoipNumberCallsChanged = new Intent(
									WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
							iVoipNumberCallsChanged
									.putExtra(
											WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL,
											activeCalls);
							iVoipNumberCallsChanged
									.putExtra(
											WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD,
											callsOnHold);
							WtlInstance.getContext().sendBroadcast(
									iVoipNumberCallsChanged);

							// A call still in INITIAL that is already marked processed has been
							// handed to registration, so it is not registered again;
							// setProcessed(true) below is what marks it.
							if ((call.state() == CallState.INITIAL)
									&& call.callInfo().isProcessed()) {
								Logger.i("Outgoing call has processed already. Do nothing");
							} else {
								// With an account and no HTTP registration running, a SIP
								// registration is started with the listener; otherwise the
								// listener is only attached and fires when the running
								// registration ends.
								if (acc != null) {
									if (!HttpRegistrationManager.getInstance()
											.isInProgress()) {
										Logger.i("Http registration NOT in progress. Start sip registration and call");
										PhoneManager.registrationManager()
												.register(acc,
														registerListener);
										call.callInfo().setProcessed(true);
									} else {
										Logger.i("Http registration in progress. Set OnRegister listener");
										PhoneManager.registrationManager()
												.setOnRegistredListener(
														registerListener);
										call.callInfo().setProcessed(true);
									}
								} else {
									Logger.i("Http registration in progress. Set OnRegister listener");
									PhoneManager.registrationManager()
											.setOnRegistredListener(
													registerListener);
									call.callInfo().setProcessed(true);
								}
							}
						} else {
							Logger.d("start normal VoIP call");
							call.invite(to_number, callerId);
						}
					}
				}
			} else if (call_type == 2) {
				// Incoming call: the ContactInfo is stored under the id before the null check, and
				// an unknown id closes the screen.
				final long id = getIntent().getLongExtra(
						WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1L);
				final TelephonyCall call = PhoneManager
						.getTelephonyCallById(id);
				
				final ContactInfo currentContactInfo = new ContactInfo();
				contactInfoMap.put(id, currentContactInfo);
				if (call == null) {
					MktLog.e("[RC]VoipCallStatusActivity",
							String.format("onCreate(): invalid callId: %d", id));
					finish();
					return;
				} else {
					setCurrentTelephonyCall(call);
					setCallListeners(call,false);

					// Same recovery as for outgoing calls: an ended call with no active call
					// closes the screen, otherwise the first active call becomes current.
					if (call.state() == CallState.TERMINATED
							|| call.state() == CallState.FINISHED) {
						if (PhoneManager.activeCalls().size() == 0) {
							MktLog.e("[RC]VoipCallStatusActivity",
									String.format(
											"onCreate(): call #%d finished or terminated and no active calls",
											call.getId()));
							finish();
							return;
						}

						setCurrentTelephonyCall(PhoneManager.activeCalls()
								.get(0));
						MktLog.e("[RC]VoipCallStatusActivity",
								String.format(
										"onCreate(): call #%d finished or terminated but there are any active calls: ",
										call.getId(), PhoneManager
												.activeCalls().size()));
					}
					
					for (final TelephonyCall c : PhoneManager.calls()) {
						if (c.getId() != currentTelephonyCall.getId() && c.state() != CallState.INITIAL
								&& c.state() != CallState.TERMINATED && c.state() != CallState.FINISHED) {
							setCallListeners(c,false);
							final ContactInfo cinfo = new ContactInfo();
							contactInfoMap.put(c.getId(), cinfo);
							contactInfoMap.get(c.getId()).bindContact(c.getId(), null);
							if(!c.getMedia().isHold()) {
								c.getMedia().setHold(
										true,
										new AsyncCommandResult() {
											@Override
											public void onRemoteResult(
													final int code) {
												super.onRemoteResult(code);
											}

											@Override
											public void onLocalFailed(
													final String reason) {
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
					
					// The remote party of an incoming call is its from() number.
					to_number =  call.callInfo().from();
					to_name = call.callInfo().name();
					
					// A found contact name updates to_name and, when the views already exist, the
					// shown name at once. buildLayout runs after this point, so early results only
					// change to_name.
					currentContactInfo.bindContact(
							call.getId(),
							new ContactInfo.OnBindingFinishListener() {

								@Override
								public void onFinished(
										long contactId) {
									final String toName = contactInfoMap
											.get(currentTelephonyCall
													.getId())
											.getName();

									if (!TextUtils
											.isEmpty(toName)) {
										to_name = toName;
										if (mNumberView != null) {
											mNumberView.setText(to_name);
										}

									}

								}
							});
					
				}
			}
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.i("[RC]VoipCallStatusActivity", "onCreate(): to_number: " + to_number
						+ " ,to_name: " + to_name);
			}

			// Handlers must exist before buildLayout, whose listeners post to them.
			mTimeoutHandler = new TimeoutHandler(this);
			m_handler = new UIMessageHandler(this);
			mChangeQualityHandler = new ChangeQualityHandler(
					this);
			mIsSupportCallControl = true;
			final int rotate = DeviceUtils.getDisplayOrientation(this);
			buildLayout(rotate);
			// Keeps the screen on and lets it show over, and dismiss, the keyguard for the whole
			// call.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
			mTelephonyMng = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Route 0 until the first audio state arrives and setSpeakerButton recomputes it.
			mAudioRoute = 0;
			
			mUiTransformer = new UiTransformer(
					getWindow().getDecorView().findViewById(
							android.R.id.content), this);

			// Must follow buildLayout, because acquireResources hands screenLocker to
			// ProximityUtils.
			sipBinderConnection();


			mMediaManager.startDoubleCheckCallTimer();
			PhoneManager.startCheckAudioDeviceRefShortTimer();

			// Prompt flags are checked last, after the views exist, because the prompt answer
			// paths touch buttons and the dialpad.
			checkAndShowDialog(getIntent());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A null handler means onCreate ended early without building the screen, so nothing is set
		// up.
		if (m_handler != null) {
			// Before talking and after the end, the duration, quality and secure indicators are
			// hidden.
			if (currentTelephonyCall.state() == CallState.INITIAL
					|| currentTelephonyCall.state() == CallState.IN_PROGRESS
					|| currentTelephonyCall.state() == CallState.TERMINATED
					|| currentTelephonyCall.state() == CallState.FINISHED) {
				setCallDurationViewVisibility(View.INVISIBLE);
				setQualityIndicator(-1);
				setSecureIndicatorVisibility(View.INVISIBLE);
			}
			// For a live call, the one-second duration loop starts after 1 s and message 1108 is
			// posted after 15 s; onStop removes both.
			if (currentTelephonyCall.state() != CallState.TERMINATED
					&& currentTelephonyCall.state() != CallState.FINISHED) {
				try {
					final Message msg = m_handler.obtainMessage(
							1102,
							1102, 0);
					m_handler
							.sendMessageDelayed(msg, 1000L);
					Logger.d("start sf_update_duration sending");

				} catch (final Throwable th) {
					MktLog.w("[RC]VoipCallStatusActivity", "onStart() send msg error " + th.toString());
				}
				try {
					final Message ccmsg = m_handler.obtainMessage(
							1108,
							1108, 0);
					m_handler.sendMessageDelayed(ccmsg,
							15000L);
				} catch (final Throwable th) {
					MktLog.w("[RC]VoipCallStatusActivity", "onStart() send cc msg error " + th.toString());
				}
				PhoneStateChangedReceiver.addListener(phoneStateListener);
			} else {
				// For an ended call, the quality icon and duration text stay hidden and no loop
				// starts.
				mQualityImageView.setVisibility(View.INVISIBLE);
				mCallDurationView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping removes the phone-state listener and the pending duration and 1108 messages;
		// onStart adds them again.
		PhoneStateChangedReceiver.removeListener(phoneStateListener);

		if (m_handler != null) {
			try {
				m_handler.removeMessages(1102);
				Logger.d("remove sf_update_duration message");
			} catch (final Throwable e) {
			}
			try {
				m_handler.removeMessages(1108);
			} catch (final Throwable e) {
			}
		}

	}

	/**
	 * The extras are checked in order, unavailable first, then blocked, then VoIP over mobile
	 * data; only the first true flag is acted on.
	 */
	private void checkAndShowDialog(final Intent intent) {
		boolean isFromVoipUnavailable = intent.getBooleanExtra(
				"com.ringcentralapp.android.intent.extra.IS_FROM_VOIP_UNAVAILABLE", false);
		if (isFromVoipUnavailable) {
			MktLog.w("[RC]VoipCallStatusActivity",
					"checkAndShowDialog(): From VoipUnavailable, finish");
			checkVoipUnavailable();
		} else {
			boolean isFromVoipBlocking = intent.getBooleanExtra(
					"com.ringcentralapp.android.intent.extra.IS_FROM_VOIP_BLOCKING", false);
			if (isFromVoipBlocking) {
				MktLog.w("[RC]VoipCallStatusActivity",
						"checkAndShowDialog(): From VoipBlocking, finish");
				checkVoipCountryBlock();
			} else {
				boolean isFromVoIPOverWWANDisable = intent
						.getBooleanExtra(
								"com.ringcentralapp.android.intent.extra.IS_FROM_VOIP_OVER_WWAN_DISABLE",
								false);
				if (isFromVoIPOverWWANDisable) {
					MktLog.w("[RC]VoipCallStatusActivity",
							"checkAndShowDialog(): From VoIP over WWAN disable, finish");
					checkVoIPOverWWANDisable();
				}
			}
		}
	}

	/**
	 * Only takes the wake lock and proximity handling; the log line closes the onCreate trace.
	 */
	private void sipBinderConnection() {
		acquireResources();

		MktLog.i("[RC]VoipCallStatusActivity", "onCreate(): finished");
	}

	/**
	 * The wake lock turns the screen on, keeps it bright and is acquired only if not already held.
	 * On phones, proximity locking starts and the screen is locked at once through lockScreen.
	 */
	private void acquireResources() {
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE
						| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"IxleVan VoIP Call");
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			MktLog.i("[RC]VoipCallStatusActivity", "Acquire Wake Lock");
			mWakeLock.acquire();
		}
		if (!ActivityUtils.isTablet()) {
			proximity = new ProximityUtils(this);
			proximity.setLockerLayout(screenLocker);
			lockScreen(4);
		}
	}

	/**
	 * Each resource is released only if present and then set to null, so a second call does
	 * nothing.
	 */
	private void releaseResources() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			MktLog.i("[RC]VoipCallStatusActivity", "Release Wake Lock");
			mWakeLock.release();
			mWakeLock = null;

		}
		if (proximity != null) {
			proximity.destroy();
			proximity = null;
		}
	}

  /**
   * finish current call
   */
  private void processFinishingCall() {
    // If the call being transferred no longer exists, a call-finished broadcast with its id is
    // sent and the transfer is cleared; a call that still exists is left to
    // TransferCompleteRunnable.
    if(mTransferFrom > 0){
      TelephonyCall _call = null;
      List<TelephonyCall> calls = PhoneManager.calls();
      for (TelephonyCall call : calls) {
        if (call.getId() == mTransferFrom) {
          _call = call;
        }
      }

      if (_call == null) {
        Intent result_intent = new Intent(intentFinishCall);
        result_intent.putExtra(EXTRA_CALLER_ID, mTransferFrom);
        IxleVanApp.getContextRC().sendBroadcast(result_intent);
        mTransferFrom = 0;
      }
    }
    // An error dialog for a call that no longer exists is dismissed and forgotten.
    if(mErrorDialogCallId != -1){
      TelephonyCall call = PhoneManager.getTelephonyCallById(mErrorDialogCallId);
      if(call == null && mErrorDialog != null) {
        if (mErrorDialog.isShowing()) {
          mErrorDialog.dismiss();
        }
        mErrorDialog = null;
        mErrorDialogCallId = -1;
      }
    }
    // While the flip list is open, the flip-finished broadcast is sent each time a call finishes.
    if(isGotoFlip){
      IxleVanApp.getContextRC().sendBroadcast(new Intent(intentFinishFlip));
    }
  }

  private void setCallDurationViewVisibility(int value){
    mCallDurationView.setVisibility(value);
  }

  /**
   * switch between one call layout and multiple calls layout
   */
  private void switchCallInfoView() {
    // Visibility trace: with the dialpad shown, only the dialpad and its hide button are visible.
    // Otherwise the call details and buttons show, plus the call list when more than one call is
    // active and no voicemail processing is running; the connection text shows only for a single
    // call.
    boolean isShowCallList = !isProcessingVoicemail && PhoneManager.activeCalls().size() > 1;

    mConnectMethodView.setVisibility((mDialpadShown) ? View.GONE : (isShowCallList) ? View.GONE : View.VISIBLE );
    mButtonsLayout.setVisibility((mDialpadShown) ? View.GONE : View.VISIBLE);
    m_callsList.setVisibility( (mDialpadShown) ? View.GONE : (isShowCallList) ? View.VISIBLE : View.GONE);

    mCallerInfoLayout.setVisibility((mDialpadShown) ? View.GONE : View.VISIBLE);
    mHideDialer.setVisibility((mDialpadShown) ? View.VISIBLE : View.GONE);


    if(!isShowCallList){  // single call
      // In the single-call view, centered duration text (the connecting state) hides the quality
      // icon, and the list chronometer is hidden.
      TextView quality = mCallDurationView;
      if(quality.getGravity() == Gravity.CENTER){
        setQualityIndicator(-1);
      }
      mCallDuration.setVisibility(View.GONE);
    }

    if (mDialpadShown) {
      mCallDialpad.showDialpad();
      // The bottom mute button is hidden while the dialpad covers the lower area.
      if (mBtnMuteBelow != null) {
        mBtnMuteBelow.setVisibility(View.GONE);
      }
    } else {
      mCallDialpad.hideDialpad();
      if (mBtnMuteBelow != null) {
        mBtnMuteBelow.setVisibility(View.VISIBLE);
      }
    }

  }

    /**
     * Rebuilds the entire view tree and reassigns every view field and listener; runs in onCreate
     * and whenever the orientation changes. Button states start disabled and are restored by the
     * next updateControls.
     */
    private void buildLayout(int orientation) {
        mDisplayOrientation = orientation;

        setContentView(R.layout.voip_call_status_screen_view);
        // Detaches the adapter from the previous list before it is replaced by the new one.
        if (m_callsList != null)
            m_callsList.setAdapter(null);
        m_callsList = (ListView) findViewById(R.id.voip_call_status_screen_call_list_view);
        Compatibility.setOverscrollFooterToListView(m_callsList, "[RC]VoipCallStatusActivity");
        m_callsList.setAdapter(getCallsListAdapter());


        m_callsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Position of the last tapped row, shared with the delayed runnable below.
            int position;

            // Runs 350 ms after a tap. Removing the pending runnable before posting means quick
            // taps switch only once, to the last tapped row. A row whose call has since left the
            // list reads as null and is ignored.
            Runnable switchCall = new Runnable() {
                @Override
                public void run() {
                    TelephonyCall switchTo = getCallsListAdapter().getItem(position);
                    if (switchTo == null) {
                        MktLog.w("[RC]VoipCallStatusActivity", " switchCall: the call on position: " + position + " has been terminated.");
                    } else {
                        isOnChangeLine = true;
                        // Quality reports are ignored for 4 seconds while the line changes.
                        if (mChangeQualityHandler != null) {
                            mChangeQualityHandler.removeMessages(130);
                            Message msg = mChangeQualityHandler.obtainMessage();
                            msg.what = 130;
                            msg.arg1 = 13;
                            mChangeQualityHandler.sendMessageDelayed(msg, 4000);
                        }

                        // On tablets an open dialpad is closed by clicking its button, which keeps
                        // the button state in step.
                        if (ActivityUtils.isTablet() && mDialpadShown) {
                            mBtnDialpad.performClick();
                        }
                        setCurrentTelephonyCall(switchTo);
                        // put every other live call on hold
                        for (TelephonyCall call : PhoneManager.calls()) {
                            if (call.getId() != currentTelephonyCall.getId()) {
                                if (call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED){
                                    call.getMedia().setHold(true, new AsyncCommandResult());
                                }
                            }
                        }
                        //keep current call not in hold.
                        currentTelephonyCall.getMedia().setHold(false, new AsyncCommandResult());
                        // The remote party is from() for an incoming call and to() for an outgoing
                        // one.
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
                        lockScreen(4);
                        // The chronometer counts from the call start time; updateCallDuration
                        // measures the same value against SystemClock.elapsedRealtime().
                        mCallDuration.setBase(currentTelephonyCall.getCallStartTime());
                        mCallDuration.setGravity(Gravity.RIGHT);
                        mCallDuration.start();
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
                mKeypadCallId = -1;
                toggleDialpadBtn(!mBtnDialpad.isSelected());
                addCallControlClickButtonRelatedFlurry("Hide Keypad");
                lockScreen(4);

            }
        });

        initButtonGroup();

        // Starts disabled; updateControls enables it only while the call is talking.
        mBtnHold.setEnabled(false);
        mBtnHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                    // Trace: a tap at 10,000 ms and one at 10,300 ms differ by 300, so the second
                    // is ignored but still becomes the new reference; a steady run of fast taps is
                    // ignored until a 500 ms gap.
                    long clickTime = System.currentTimeMillis();
                    // clicks closer than 500 ms to the previous one are ignored
                    if (Math.abs(clickTime - holdButtonClickInterval) >= 500) {
                        holdButtonClickInterval = clickTime;
                        isOnChangeToUnHold = false;
                        // Unhold shows the quality saved before hold, ignores quality reports for
                        // 4 seconds and restarts the long double-check timer. Hold stops that
                        // timer and saves the current quality.
                        if (currentTelephonyCall.getMedia().isHold()) {
                            // unhold
                            isOnChangeToUnHold = true;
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
                            mMediaManager.startDoubleCheckCallTimerLong();
                        } else {
                            // hold
                            mMediaManager.stopDoubleCheckCallTimer();
                            addCallControlClickButtonRelatedFlurry("Hold");
                            mQualityLevelBeforeHold = mQualityLevel;
                            v.setSelected(true);
                            mBtnHold.setText(R.string.voip_call_button_text_unhold);
                            
                        }
                        // The button is updated before the request completes. A hold or unhold
                        // failure arriving as message 1013 shows an error dialog and refreshes the
                        // controls.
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
        mBtnDialpad.setSelected(mDialpadShown);
        // The dialpad opens only for a call that has not ended, and records that call's id so
        // onSwitchView can close the dialpad when the current call changes.
        mBtnDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // can not show dialer for terminated & finished call.
                if (currentTelephonyCall.state() != CallState.FINISHED
                        && currentTelephonyCall.state() != CallState.TERMINATED) {
                    mKeypadCallId = currentTelephonyCall.getId();
                    toggleDialpadBtn(!mBtnDialpad.isSelected());
                    addCallControlClickButtonRelatedFlurry("Show Keypad");
                    lockScreen(4);
                }
            }
        });

        // dialpad
        mCallDialpad = (CallDialpad) findViewById(R.id.voip_call_status_screen_dialpad_container);

        // Needs mCallDialpad, so it runs after the dialpad lookup.
        switchCallInfoView();

        mBtnSpeaker.setEnabled(false);
        // Ignores quality reports for 4 seconds. On a phone with both speaker and Bluetooth
        // available (route 2) a chooser dialog opens; otherwise the route is toggled on a worker
        // thread and the new state is posted as message 1010.
        mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOnChangeSpeaker = true;
                addCallControlClickButtonRelatedFlurry("Audio Source");
                if (mChangeQualityHandler != null) {
                    mChangeQualityHandler.removeMessages(120);
                    Message msg = mChangeQualityHandler.obtainMessage();
                    msg.what = 120;
                    msg.arg1 = 12;
                    mChangeQualityHandler.sendMessageDelayed(msg, 4000);
                }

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
                                // Routes 0 and 1 toggle the speaker, routes 2 and 3 toggle
                                // Bluetooth; the state is read again after the toggle so the
                                // button shows the result.
                                if (mAudioRoute == 0
                                        || mAudioRoute == 1) {
                                    mMediaManager.toggleSpeaker();
                                } else if (mAudioRoute == 2
                                        || mAudioRoute == 3) { // Bluetooth
                                    mMediaManager.toggleBluetooth();
                                }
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
        // The mute listener is attached to whichever mute button initButtonGroup assigned.
        if (mBtnMute != null) {
            mBtnMute.setEnabled(false);
            mBtnMute.setOnClickListener(m_muteListener);
        } else if (mBtnMuteBelow != null) {
            mBtnMuteBelow.setEnabled(false);
            mBtnMuteBelow.setOnClickListener(m_muteListener);
        }
        // Switching to the carrier needs a ready network and SIP stack, then confirmation in the
        // PSTN dialog.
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
        if (mIsSupportCallControl) {
            /**
             * support call control
             */
            mBtnRecord.setEnabled(false);
            mBtnRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without recording permission, dialog 1002 is shown. The first tap ever also
                    // shows a one-time info dialog, and recording is toggled in either case.
                    if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                        if (!RCMCallControlPermission.restHasCallRecordingPermission(VoipCallStatusActivity.this)) {
                            showDialog(1002);
                            mDialogShowing = true;
                        } else {
                            if (RCMProviderHelper.isFirstTapRecording(VoipCallStatusActivity.this)) {
                                RCMProviderHelper.setNotFirstTapRecording(VoipCallStatusActivity.this);
                                showFirstRecordingAlertDialog();
                            }
                            currentTelephonyCall.record(!currentTelephonyCall.getMedia().isRecording());
                            // When isRecording() reports true right after the toggle, the
                            // end-recording flag is set and cleared 5 s later by TimeoutHandler
                            // message 4; otherwise the start flag is set and cleared 8 s later by
                            // message 3.
                            if (currentTelephonyCall.getMedia().isRecording()) {
                                addCallControlClickButtonRelatedFlurry("UnRecord");
                                setEndRecordingState(currentTelephonyCall.getId(), true);
                                setStartRecordingState(currentTelephonyCall.getId(), false);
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
                    // Park needs permission (otherwise dialog 1001) and a call that has not ended.
                    // During either recording window a warning is shown; otherwise a fixed DTMF
                    // sequence is sent on the call and the controls are refreshed.
                    if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                        if (!RCMCallControlPermission.restHasCallParkPermission(VoipCallStatusActivity.this)) {
                            showDialog(1001);
                            mDialogShowing = true;
                        } else {
                            if (currentTelephonyCall.state() != CallState.FINISHED
                                    && currentTelephonyCall.state() != CallState.TERMINATED) {
                                long callId = currentTelephonyCall.getId();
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
                    // Flip is refused with a warning during either recording window. Otherwise
                    // incoming calls are ignored and the flip list opens with request code 1; its
                    // result is handled in onActivityResult.
                    if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                        long callId = currentTelephonyCall.getId();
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
        // Both end buttons share mCallEndListener; only the button's view id differs.
        mBtnCompleteCall = (Button) findViewById(R.id.btn_call_completecall);
        mBtnCompleteCall.setOnClickListener(mCallEndListener);

        mBtnEndCall = (ImageButton) findViewById(R.id.btn_call_endcall);
        mBtnEndCall.setOnClickListener(mCallEndListener);

        mBtnEndCall.setEnabled(false);
        mQualityImageView = (ImageView) findViewById(R.id.quality_image_view);

        mHDImageView = (ImageView) findViewById(R.id.hd_image_view);

        // screenLocker exists only on phones. When proximity already exists, as after a rebuild,
        // it gets the new overlay.
        if (!ActivityUtils.isTablet()) {
            screenLocker = (ScreenLockerLayout) findViewById(R.id.lockerOverlay);
            if (proximity != null) {
                proximity.setLockerLayout(screenLocker);
            }
        }
    }

    /**
     * Schedules a TimeoutHandler message rather than a broadcast. The message is obtained before
     * removeMessages, and is not queued yet, so only the older pending message of that code is
     * cancelled. That means one pending reset per code across all calls.
     */
    private void sendSetRecordingBroadcast(int broadcast, long delay, long obj) {
        Message msg = mTimeoutHandler.obtainMessage(broadcast, obj);
        mTimeoutHandler.removeMessages(broadcast);
        mTimeoutHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Picks one of four connection texts: Wi-Fi counts when connected or connecting, and devices
     * with a local dialer get their own wording.
     */
    private String getDisplayText() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State networkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        boolean isWifi = (networkState == NetworkInfo.State.CONNECTED ||
            networkState == NetworkInfo.State.CONNECTING);

        String status = "";
        if (NetworkUtils.HasLocalDialer(this)) {
            status = isWifi ? getString(R.string.voip_call_text_on_wifi_mode_for_device_with_call_capability)
                : getString(R.string.voip_call_text_on_3g_mode_for_device_with_call_capability);
        } else {
            status = isWifi ? getString(R.string.voip_call_text_on_wifi_mode_for_device_without_call_capability)
                : getString(R.string.voip_call_text_on_3g_mode_for_device_without_call_capability);
        }
        return status;
    }

    /**
     * Ids 1001 to 1004 build the permission error dialog for park, record, flip and transfer; any
     * other id goes to the platform.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1001) {
            return showPermissionErrorMessageDialog(this, getResources().getString(R.string.park));
        } else if (id == 1002) {
            return showPermissionErrorMessageDialog(this, getResources().getString(R.string.record));
        } else if (id == 1003) {
            return showPermissionErrorMessageDialog(this, getResources().getString(R.string.flip));
        } else if (id == 1004) {
            return showPermissionErrorMessageDialog(this, getResources().getString(R.string.transfer));
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * The operation name goes into the title as given and into the message in lower case.
     */
    private Dialog showPermissionErrorMessageDialog(Context context, String call_control_type) {
        return RcAlertDialog.getBuilder(context)
            .setTitle(getResources().getString(R.string.call_control_error_messages_title, call_control_type))
            .setMessage(getResources().getString(R.string.call_control_error_messages,
                call_control_type.toLowerCase()))
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mDialogShowing = false;
                        dialog.dismiss();
                    }
                })
            .setOnCancelListener(mOnDialogCancelListener)
            .create();
    }

    /**
     * Stored in mErrorDialog so processFinishingCall can dismiss it if its call goes away; the
     * caller sets mErrorDialogCallId from the failing message.
     */
    private Dialog showCallControlErrorMessageDialog(Context context, int error_title,
                                                    int error_text) {
        mErrorDialog = RcAlertDialog.getBuilder(context)
            .setTitle(getResources().getString(error_title))
            .setMessage(getResources().getString(error_text))
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mErrorDialog = null;
                        mDialogShowing = false;
                        dialog.dismiss();
                    }
                })
            .setOnCancelListener(mOnDialogCancelListener)
            .create();
        return mErrorDialog;
    }

    /**
     * The device's own number is shown in local format when it parses as valid, and as stored
     * otherwise.
     */
    private Dialog showPSTNDialog(Context context) {

        String deviceNumber = DeviceUtils.getDeviceNumber(context);
        ContactPhoneNumber cpn = new ContactPhoneNumber(deviceNumber);
        if (cpn.isValid) {
            deviceNumber = cpn.getLocalCanonical();
        }

        mPSTNDialog = RcAlertDialog
            .getBuilder(context)
            .setTitle(getResources().getString(R.string.alert_title_for_voip_call_to_pstn))
            .setMessage(
                getResources().getString(R.string.alert_content_for_voip_call_to_pstn,
                    deviceNumber))
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_title_switch,
                new DialogInterface.OnClickListener() {
                    // Confirming transfers the call to the device number and forgets the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        addSwitchToCarrierFlurry();

                        switchToCarrier();

                        dialog.dismiss();
                        mPSTNDialog = null;
                        mPSTNDialogCallId = -1;
                    }
                })
            .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                // Declining restarts bad-signal timing from zero, so the dialog is not offered
                // again until quality falls once more.
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!isActivityFinishing()) {
                        mBadSignalStartTime = 0l;
                        mDialogShowing = false;
                    }
                    dialog.dismiss();
                    mPSTNDialog = null;
                    mPSTNDialogCallId = -1;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling with back, while quality is still 1 or below, posts message 5
                    // again after 15 seconds.
                    if (!isActivityFinishing()) {
                        mDialogShowing = false;
                        mPSTNDialog = null;
                        mPSTNDialogCallId = -1;
                        if (mQualityLevel <= 1) {
                            mTimeoutHandler.sendEmptyMessageDelayed(5,
                                15000);
                        }
                    }
                }
            }).create();

        // The dialog is tied to the call on screen; checkHidingPSTNDialog dismisses it once
        // another call is shown.
        if (currentTelephonyCall != null) {
            mPSTNDialogCallId = currentTelephonyCall.getId();
        }

        return mPSTNDialog;
    }

    public void setDialogShowing(boolean showing) {
        mDialogShowing = showing;
    }

    /**
     * Transfers the current call to the device's own number when it passes
     * TransferNumberValidation. After 2 seconds TransferCompleteRunnable hangs up the VoIP leg if
     * it still exists. Returns false when the screen is finishing, the call has ended or the
     * number is rejected.
     */
    private boolean switchToCarrier() {
        boolean success = false;
        if (!isActivityFinishing()
            && currentTelephonyCall.state() != CallState.FINISHED
            && currentTelephonyCall.state() != CallState.TERMINATED) {
            String deviceNumber = DeviceUtils.getDeviceNumber(this);
            if (TransferNumberValidation.validateNumber(this, deviceNumber)) {
                currentTelephonyCall.transfer(deviceNumber);
                success = true;
                final Handler handler = new Handler();
                final TransferCompleteRunnable transferCompleteRunnable = new TransferCompleteRunnable(currentTelephonyCall.getId());
                handler.postDelayed(transferCompleteRunnable, 2000);
            }
        }
        return success;
    }

    /**
     * Analytics value for the call direction; null when there is no call.
     */
    private String getCurrentCallType() {
        if (currentTelephonyCall == null) {
            return null;
        }
        return currentTelephonyCall.callInfo().isIncoming() ? "Incoming Call" : "Outgoing call";
    }

    /**
     * Does nothing when the state would not change, so the layout is not rebuilt needlessly.
     */
    private void toggleDialpadBtn(boolean isSelected) {
        if (mDialpadShown != isSelected) {
            mDialpadShown = isSelected;
            mBtnDialpad.setSelected(mDialpadShown);
            switchCallInfoView();
        }
    }

    /**
     * A call id with no entry reads as false.
     */
    public boolean getStartRecordingState(long callId) {
        boolean mStartRecordBtnState = false;
        if (mStartRecordingState.containsKey(callId)) {
            mStartRecordBtnState = mStartRecordingState.get(callId);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "getStartRecordingState() callId :" + callId + "::start recording state:" + mStartRecordBtnState);
        return mStartRecordBtnState;
    }

    /**
     * Logs the old and new value before storing, so both transitions appear in the log.
     */
    public void setStartRecordingState(long callId, boolean b) {
        boolean mStartRecordBtnState = false;
        if (mStartRecordingState.containsKey(callId)) {
            mStartRecordBtnState = mStartRecordingState.get(callId);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "setStartRecordingState() callId :" + callId + "::start recording old state:" +
            mStartRecordBtnState + "::start recording new state:" + b);
        mStartRecordingState.put(callId, b);
    }

    public boolean getEndRecordingState(long callId) {
        boolean mEndRecordBtnState = false;
        if (mEndRecordingState.containsKey(callId)) {
            mEndRecordBtnState = mEndRecordingState.get(callId);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "getEndRecordingState() callId :" + callId + "::end recording state:" + mEndRecordBtnState);
        return mEndRecordBtnState;
    }

    public void setEndRecordingState(long callId, boolean b) {
        boolean mEndRecordBtnState = false;
        if (mEndRecordingState.containsKey(callId)) {
            mEndRecordBtnState = mEndRecordingState.get(callId);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "setEndRecordingState() callId :" + callId + "::end recording old state:" +
            mEndRecordBtnState + "::end recording new state:" + b);
        mEndRecordingState.put(callId, b);
    }

    /**
     * The orientation may change while the screen is stopped, so it is checked again on restart
     * and the layout rebuilt if needed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        MktLog.i("[RC]VoipCallStatusActivity", "onRestart(): starting...");
        // check for changes in orientation
        int orientation = DeviceUtils.getDisplayOrientation(this);
        if (orientation != mDisplayOrientation) {
            QaLog.i("[RC]VoipCallStatusActivity", "onRestart(): orientation changed: " + orientation);
            buildLayout(orientation);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "onRestart(): finished");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // check for changes in orientation
        int orientation;
        // An undefined orientation in the new configuration is computed from the display instead.
        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            orientation = newConfig.orientation;
        } else {
            orientation = DeviceUtils.calcDisplayOrientation(this);
        }

        // A rebuild loses button states, so updateControls runs right after, and proximity is told
        // about the new orientation.
        if (orientation != mDisplayOrientation) {
            QaLog.i("[RC]VoipCallStatusActivity", "configurationChanged(): orientation changed; rebuild");
            buildLayout(orientation);
            updateControls(null, false);
            if (null != proximity)
                proximity.orientationChanged();
        } else {
            QaLog.i("[RC]VoipCallStatusActivity", "configurationChanged(): orientation not changed");
        }

        // On tablets a talking, unheld call gets its quality icon refreshed. Trace: level 2 with
        // the duration text centered makes setQualityIndicator return false, so the best icon is
        // forced; a level outside 1 to 3 also shows the best icon.
        if (ActivityUtils.isTablet()) {
            if (currentTelephonyCall != null &&
                mQualityImageView != null &&
                currentTelephonyCall.state() == CallState.TALK && !currentTelephonyCall.getMedia().isHold()) {
                Log.d("[RC]VoipCallStatusActivity", "currentTelephonyCall.getVoiceQualityLevel()=" + currentTelephonyCall.getVoiceQualityLevel());

                int quality = currentTelephonyCall.getVoiceQualityLevel();
                if (quality >= 1 && quality <= 3) {
                    if (!setQualityIndicator(quality)) {
                        mQualityImageView.setVisibility(View.VISIBLE);
                        mQualityImageView.setImageResource(R.drawable.icon_in_call_quality_perfect);
                        setHDIndicator(3, currentTelephonyCall.getVoiceQualityIndicator());
                    }
                } else {
                    mQualityImageView.setVisibility(View.VISIBLE);
                    mQualityImageView.setImageResource(R.drawable.icon_in_call_quality_perfect);
                    setHDIndicator(3, currentTelephonyCall.getVoiceQualityIndicator());
                }
            }

            // Both orientations apply the same margins and dialpad images after the transformer
            // learns the new configuration.
            mUiTransformer.updateConfiguration(newConfig);
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                initPortrait();
            } else {
                initLandscape();
            }
        }
    }

    private void initPortrait() {
        reInitMargins();
        reinitDialpadImages();
    }

    private void initLandscape() {
        reInitMargins();
        reinitDialpadImages();
    }

    /**
     * Bottom margins go on the first three dialpad rows and right margins on the keys of the first
     * two columns, the gaps between columns.
     */
    private void reInitMargins() {
        //Dialpad
        mUiTransformer.setBottomMargin(R.id.tableRow0, R.dimen.dialpad_row_vertical_margin);
        mUiTransformer.setBottomMargin(R.id.tableRow1, R.dimen.dialpad_row_vertical_margin);
        mUiTransformer.setBottomMargin(R.id.tableRow2, R.dimen.dialpad_row_vertical_margin);

        mUiTransformer.setRightMargin(R.id.one, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.two, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.four, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.five, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.seven, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.eight, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.star, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.zero, R.dimen.dialpad_row_horizontal_margin);
    }

    /**
     * Every key, digits plus star and pound, gets its image, a square size and the round inverted
     * background.
     */
    private void reinitDialpadImages() {
        mUiTransformer.setImageResource(R.id.one, R.drawable.dial_incall_num_1_selector);
        mUiTransformer.setSize(R.id.one, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.one, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.two, R.drawable.dial_incall_num_2_selector);
        mUiTransformer.setSize(R.id.two, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.two, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.three, R.drawable.dial_incall_num_3_selector);
        mUiTransformer.setSize(R.id.three, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.three, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.four, R.drawable.dial_incall_num_4_selector);
        mUiTransformer.setSize(R.id.four, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.four, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.five, R.drawable.dial_incall_num_5_selector);
        mUiTransformer.setSize(R.id.five, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.five, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.six, R.drawable.dial_incall_num_6_selector);
        mUiTransformer.setSize(R.id.six, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.six, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.seven, R.drawable.dial_incall_num_7_selector);
        mUiTransformer.setSize(R.id.seven, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.seven, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.eight, R.drawable.dial_incall_num_8_selector);
        mUiTransformer.setSize(R.id.eight, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.eight, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.nine, R.drawable.dial_incall_num_9_selector);
        mUiTransformer.setSize(R.id.nine, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.nine, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.zero, R.drawable.dial_incall_num_0_selector);
        mUiTransformer.setSize(R.id.zero, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.zero, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.star, R.drawable.dial_incall_num_star_selector);
        mUiTransformer.setSize(R.id.star, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.star, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.pound, R.drawable.dial_incall_num_pound_selector);
        mUiTransformer.setSize(R.id.pound, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.pound, R.drawable.bg_round_btn_inverted_selector);
    }

    @Override
    public void onBackPressed() {
        // The back press is logged as a dismiss before the platform handles it.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed on both key down and key up so it cannot leave the call
        // screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // swallow the search key
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // swallow the search key
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // Flurry Start

    private void addFlurry(final String flurryItem) {
        // Sends an analytics event with the call direction as its only attribute.
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("Call Type", getCurrentCallType());
        FlurryTypes.onEventUseMap(flurryItem, hashMap);
    }

    /**
     * Every call-control action is logged under one event name, with the action and the call
     * direction as attributes.
     */
    private void addCallControlClickButtonRelatedFlurry(final String operation) {
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("Call Type", getCurrentCallType());
        hashMap.put("Operation", operation);
        FlurryTypes.onEventUseMap("Call Control", hashMap);
    }

    private void addSwitchToCarrierFlurry() {
        Map<String, String> hashMap = new HashMap<String, String>();
        // The network type defaults to Wi-Fi and is replaced by the mobile network class on a
        // mobile connection.
        String mNetWorkState = "WiFi";
        NetworkUtils.NetworkState state = NetworkUtils.getNetworkState(this);
        if (state == NetworkUtils.NetworkState.MOBILE) {
            mNetWorkState = NetworkUtils.getNetworkClass(this);
        }
        hashMap.put("Network Type", mNetWorkState);
        FlurryTypes.onEventUseMap("Switch to Carrier", hashMap);
    }

    private void addAudioSourceFlurry(final String operation) {
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("Call Type", getCurrentCallType());
        hashMap.put("Option", operation);
        FlurryTypes.onEventUseMap("Call Control Audio Source", hashMap);
    }

    // Flurry End

    private void moveToBack() {
        // Moves the task to the back only while a cellular call is ringing; a failed move is only
        // logged.
        if (PhoneUtils.phoneIsInRing(this)) {
            if (!moveTaskToBack(true)) {
                MktLog.e("[RC]VoipCallStatusActivity", "onBackPressed :moveTaskToBack() false");
            }
        }
    }

    /**
     * Code 5 builds the flip toast from the stored flip name and number and keeps it in
     * mFlipToast; code 6 returns the stored flip number; any other code returns null.
     */
    private String getFlipMsg(int requestCode) {
        InMemoryPreferences preferences = new InMemoryPreferences(this);

        String message = null;
        switch (requestCode) {
            case 5:
                String flipNumber = preferences.getCallFlipNumber();
                String flipName = preferences.getCallFlipName();
                mFlipToast = String.format(getString(R.string.voip_call_flip_toast),
                    String.valueOf(flipName + " " + flipNumber));
                message = mFlipToast;
                break;
            case 6:
                message = preferences.getRestFlipNumber();
                break;
        }

        return message;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MktLog.i("[RC]VoipCallStatusActivity","onActivityResult(requestCode="+requestCode+", resultCode="+resultCode+",...)");

        super.onActivityResult(requestCode, resultCode, data);

        // Request 101 is the transfer picker, where result code 102 means a contact was chosen. An
        // empty number or any other result ends the transfer without acting.
        if (requestCode == 101) {
            if (resultCode == 102) {
                final String userNumberInitial = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
                final String userNumberLabel = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME");
                if (!TextUtils.isEmpty(userNumberInitial)) {
                    final Handler handler = new Handler();
                    try {
                        // The toast, analytics and follow-up below are in finally, so they run
                        // even if transfer throws.
                        currentTelephonyCall.transfer(userNumberInitial);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage(1000, 0, 0L);
                            }
                        }, 1000);

                    } catch (Exception e) {
                        MktLog.d("[RC]VoipCallStatusActivity", "onActivityResult , transfer erro: ", e);
                    } finally {
                        String strToast = getResources().getText(R.string.voip_call_transfer_toast).toString();

                        Toast.makeText(VoipCallStatusActivity.this, String.format(strToast, userNumberLabel), Toast.LENGTH_SHORT).show();
                        addFlurry("Transfer Completed");

                        // mTransferFrom is read here before it is reset to 0 below. The call is
                        // marked as in transfer, and 2 seconds later TransferCompleteRunnable
                        // hangs it up if it still exists.
                        mInTransferOperation.add(mTransferFrom);
                        TransferCompleteRunnable trCompleteRunnable = new TransferCompleteRunnable(mTransferFrom);
                        handler.postDelayed(trCompleteRunnable, 2000);

                    }
                }
            }
            // Every result of request 101 clears the pending transfer and allows incoming calls
            // again.
            mTransferFrom = 0L;
            sendIgnoreInCallBroadcast(false);
        }else if (requestCode == 1 && data != null) {
            sendMessage(1000, 0, 0L);
            isGotoFlip = false;
            mConnectMethodView.setText(getString(R.string.voip_call_flip));
            mBtnEndCall.setVisibility(View.GONE);
            mBtnCompleteCall.setVisibility(View.VISIBLE);

            String strToastFormat = getString(R.string.voip_call_flip_toast);
            String flipNumber = data.getStringExtra("REST_FLIP_NUMBER");
            String flipExtension = data.getStringExtra("REST_LABEL");
            String flipCountry = data.getStringExtra("REST_NUMBER");
            String strFlipTo = flipExtension + " " + flipCountry;
            mFlipToast = String.format(strToastFormat, String.valueOf(strFlipTo));
            // Only a digits-only flip number is sent. A held call is unheld first, and the flip is
            // sent after a 200 response plus a delay of 1500 ms on devices DeviceUtils flags, 500
            // ms otherwise.
            if (!TextUtils.isEmpty(flipNumber) && TextUtils.isDigitsOnly(flipNumber)) {
                if (currentTelephonyCall.getMedia().isHold()) {
                    MktLog.d("[RC]VoipCallStatusActivity", "Flip pressed , delay dialDTMF: *" + flipNumber + " after unhold the call.");
                    final Handler handler = new Handler();
                    final String finalFlipNumber = flipNumber;
                    AsyncCommandResult result = new AsyncCommandResult() {
                        @Override
                        public void onRemoteResult(int code) {
                            super.onRemoteResult(code);
                            if (code == 200 && currentTelephonyCall != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MktLog.d("[RC]VoipCallStatusActivity", "Flip pressed , sending delay dialDTMF: *" + finalFlipNumber);
                                        currentTelephonyCall.flip(finalFlipNumber);
                                    }
                                }, DeviceUtils.isHTCDevice() ? 1500 : 500);
                            } else {
                                MktLog.d("[RC]VoipCallStatusActivity", "Flip fail because can not unhold the call.");
                            }
                        }
                    };
                    // the call is unheld first, the flip is sent once that succeeds
                    currentTelephonyCall.getMedia().setHold(false, result);
                    isUnholdAuto = true;

                } else {
                    MktLog.d("[RC]VoipCallStatusActivity", "Flip pressed , dialDTMF: *" + flipNumber);
                    currentTelephonyCall.flip(flipNumber);
                }
                // Transfer and flip stay disabled once a flip is sent.
                mBtnTransfer.setEnabled(false);
                mBtnFlip.setEnabled(false);
            }
        }
    }

    /**
     * Suppressed while a VoIP prompt is up. Otherwise the screen is marked as finishing and its
     * result set; a positive delay finishes later through TimeoutHandler message 2, which also
     * reports the end of the call, and zero finishes now.
     */
    private void finish(int resultCode, long delay) {
        MktLog.i("[RC]VoipCallStatusActivity", "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
        if (mIsFinishOnVoipUnavailable) {
            MktLog.w("[RC]VoipCallStatusActivity", "finish: mIsFinishOnVoipUnavailable is true, suspend the finish process");
        } else {
            mIsActivityFinishing = true;
            setResult(resultCode);
            if (delay > 0) {
                mTimeoutHandler.sendEmptyMessageDelayed(2, delay);
            } else {
                CallLogPollPolicy.getInstance(this).handleEvent(this, CallLogPollPolicy.EVENT_END_CALL);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {

        MktLog.d("[RC]VoipCallStatusActivity", "onResume() is starting... ");

        super.onResume();

        // With call forwarding enabled for the current mailbox, the flip list is refreshed on each
        // resume.
        if (mIsSupportCallControl && RCMProviderHelper.isCallForwardingFeatureEnabled(this, CurrentUserSettings.getSettings().getCurrentMailboxId())) {
            MktLog.d("[RC]VoipCallStatusActivity", "onResume() updateCallFlipList... ");
            RestCallFlip.updateCallFlipList(this, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);
        }
        if (currentTelephonyCall != null) {
            mAudioState = mMediaManager.getAudioState();
        }

        // Controls and layout are refreshed from the current call, since state may have changed
        // while the screen was hidden.
        updateControls(null, false);
        onSwitchView(null);

        if (currentTelephonyCall != null) {
            // A flipped call keeps incoming calls ignored; any other call allows them again.
            boolean isFlip = currentTelephonyCall!=null&&currentTelephonyCall.callInfo().isFlipped();
            if (isFlip) {
                sendIgnoreInCallBroadcast(true);
            } else {
                sendIgnoreInCallBroadcast(false);
            }
        }
        // A file import that was running when the call started is reported once, and the
        // application flag is cleared.
        if (mIxleVanApp != null && mIxleVanApp.mIsImportingFile) {
            RcAlertDialog.getBuilder(VoipCallStatusActivity.this).setTitle(getResources().getString(R.string.importing_error_title))
                    .setIcon(R.drawable.symbol_exclamation)
                    .setMessage(getResources().getString(R.string.importing_failed_in_voip_call))
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mDialogShowing = false;
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(mOnDialogCancelListener).create().show();
            mDialogShowing = true;
            mIxleVanApp.setIsImportingFile(false);
        }
        isGotoFlip  = false;
        // The PSTN dialog is dropped if it belongs to a call that is no longer on screen, and
        // message 5 is sent at once.
        checkHidingPSTNDialog();
        mTimeoutHandler.sendEmptyMessage(5);
        // Unlike onStart, there is no null check here, so currentTelephonyCall must be set by now.
        if (currentTelephonyCall.state() == CallState.TERMINATED || currentTelephonyCall.state() == CallState.FINISHED) {
            mQualityImageView.setVisibility(View.INVISIBLE);
            mCallDurationView.setVisibility(View.INVISIBLE);
        }
        MktLog.d("[RC]VoipCallStatusActivity", "onResume() finished ");
    }

    /**
     * The dialog is dismissed only when the current call differs from the call it was opened for,
     * and bad-signal timing restarts.
     */
    private void checkHidingPSTNDialog() {
        if (mPSTNDialog != null) {
            long newActiveCallID = currentTelephonyCall.getId();
            if (mPSTNDialogCallId != newActiveCallID) {
                mPSTNDialog.dismiss();
                mPSTNDialog = null;
                mPSTNDialogCallId = -1;
                mDialogShowing = false;
                mBadSignalStartTime= 0;
            }
        }
    }

    private void checkVoipCountryBlock() {
        MktLog.d("[RC]VoipCallStatusActivity", "checkVoipCountryBlock start");
        // Only one prompt can be raised per screen. The blocked and unavailable prompts are raised
        // only when NetworkUtils.isRCAvaliable reports true.
        if (mIsFinishOnVoipUnavailable) {
            MktLog.w("[RC]VoipCallStatusActivity", "checkVoipCountryBlock: a voip prompt is already shown");
        } else {
            if (NetworkUtils.isRCAvaliable(this))
                onVoipCountryBlocking();
        }
    }

    private void checkVoipUnavailable() {
        MktLog.d("[RC]VoipCallStatusActivity", "checkVoipUnavailable start");
        if (mIsFinishOnVoipUnavailable) {
            MktLog.w("[RC]VoipCallStatusActivity", "checkVoipUnavailable: already in voip unavailable state");
        } else {
            if (NetworkUtils.isRCAvaliable(this))
                onVoipUnavailable();
        }
    }

    private void checkVoIPOverWWANDisable() {
        MktLog.d("[RC]VoipCallStatusActivity", "checkVoIPOverWWANDisable start");
        if (mIsFinishOnVoipUnavailable) {
            MktLog.w("[RC]VoipCallStatusActivity", "checkVoIPOverWWANDisable: a voip prompt is already shown");
        } else {
            onVoIPOverWWANDisable();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Records the first time the window gains focus; later focus changes leave it unchanged.
        if (!mInitComplete && hasFocus) {
            MktLog.d("[RC]VoipCallStatusActivity", "onWindowFocusChanged(" + hasFocus + "): FIRST START");
            mInitComplete = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MktLog.i("[RC]VoipCallStatusActivity", "onPause is starting... ");
    }

    /**
     * Tears the screen down in order: incoming-call handling, the call subscription, adapter and
     * dialpad, then all three handlers, so late senders find null and do nothing. Then the audio
     * callback, wake lock, proximity and drawables are released, the live and held call counts are
     * broadcast and the prompt flag is reset.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MktLog.i("[RC]VoipCallStatusActivity", "onDestroy is starting...");
        if (currentTelephonyCall != null) {
            // A flipped call keeps incoming calls ignored after the screen closes; otherwise they
            // are allowed again.
            boolean isFlip = currentTelephonyCall.callInfo().isFlipped();
            if (!isFlip) {
                sendIgnoreInCallBroadcast(false);
                MktLog.i("[RC]VoipCallStatusActivity", "onDestroy sendIgnoreInCallBroadcast false...");
            }
            currentTelephonyCall.subscribe(null);
        } else {
            sendIgnoreInCallBroadcast(false);
            MktLog.i("[RC]VoipCallStatusActivity", "onDestroy sendIgnoreInCallBroadcast true...");
        }
        // Nulling the adapter makes any later getCallsListAdapter create a fresh, empty one.
        m_callsListAdapter = null;
        if (mCallDialpad != null) {
            mCallDialpad.clearDialpad();
        }
        if (mChangeQualityHandler != null) {
            try {
                mChangeQualityHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                MktLog.e("[RC]VoipCallStatusActivity", "mChangeQualityHandler removeCallbacksAndMessages ", t);
            }
            mChangeQualityHandler = null;
        }
        if (m_handler != null) {
            try {
                m_handler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                MktLog.e("[RC]VoipCallStatusActivity", "UIMessageHandler removeCallbacksAndMessages ", t);
            }
            m_handler = null;
        }
        if (mTimeoutHandler != null) {
            try {
                mTimeoutHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                MktLog.e("[RC]VoipCallStatusActivity", "mTimeoutHandler removeCallbacksAndMessages ", t);
            }
            mTimeoutHandler = null;
        }
        if (mMediaManager != null) {
            mMediaManager.setAudioRouteChangedCallback(null);

            mMediaManager = null;
        }
        if (mVoipHandler != null) {
            mVoipHandler.removeCallbacksAndMessages(null);
            mVoipHandler = null;
        }
        releaseResources();
        leakCleanUpRootView();

        int activeCalls = 0;
        int callsOnHold = 0;
        for (TelephonyCall c : PhoneManager.calls()) {
            if (c.state() != CallState.FINISHED && c.state() != CallState.TERMINATED) {
                activeCalls++;
                if (c.getMedia().isHold()) {
                    callsOnHold++;
                }
            }
        }
        Intent iVoipNumberCallsChanged = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
        iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, activeCalls);
        iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, callsOnHold);
        getApplicationContext().sendBroadcast(iVoipNumberCallsChanged);
        sVoipUnavailableShown = false;
        MktLog.i("[RC]VoipCallStatusActivity", "activeCalls=" + activeCalls + " callsOnHold=" + callsOnHold);
        MktLog.i("[RC]VoipCallStatusActivity", "onDestroy: finished...");
    }

	/**
	 * Sets every control from the current call. No call, or ended set to true, disables
	 * everything; otherwise buttons follow the call state, hold, mute, recording, transfer and
	 * flip status and the cellular phone state. The call info view is refreshed in every case.
	 */
	private void updateControls(CompletionInfo complInfo, boolean ended) {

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
			// Trace: a call that started 125,000 ms ago on the elapsed-realtime clock shows 125
			// seconds, formatted as 2:05.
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

				// isPlayback is true while the call has not ended; mute, speaker, carrier switch,
				// record, park and transfer all require it.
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

				// Inside this branch the state test makes the end-button expression false, so end
				// stays disabled along with every other call control.
				if (currentTelephonyCall.state() == CallState.FINISHED
						|| currentTelephonyCall.state() == CallState.TERMINATED) {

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

					// Hold is available only while talking; a cellular call that is ringing or off
					// hook then disables hold and speaker.
					mBtnHold.setEnabled(currentTelephonyCall.state() == CallState.TALK);
					if (!isPlayback) {
						if(mBtnMute != null){
							mBtnMute.setEnabled(true); // if call ends (terminated/finished)
						} else if (mBtnMuteBelow != null){
							mBtnMuteBelow.setEnabled(true);
						}
					}

					// With no TelephonyManager the state reads as 0, the idle value, so nothing is
					// disabled.
					int callState = mTelephonyMng == null ? 0 : mTelephonyMng
							.getCallState();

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

						// Flip needs exactly one active call that is talking. With more than one
						// it is disabled, and with none it keeps its previous state.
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

						// A flipped call disables everything but hold, which stays enabled only if
						// the call is held so it can be unheld, and only when no cellular call
						// rings or is off hook. The complete-call button replaces end, and the
						// ignore broadcast is sent once.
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

							if (!isSendIgnoreMsg) {
								isSendIgnoreMsg = true;
								sendIgnoreInCallBroadcast(true);
							}
						}
					}
				}
				// The mute button's selected state follows the call's mute state; the grid button
				// also swaps its text.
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
	 * Quality is read from the call only while talking; in other states the icon is left alone.
	 */
	private void updateCallQuality() {
		if (currentTelephonyCall.state() == CallState.TALK) {
			setQualityIndicator(currentTelephonyCall.getVoiceQualityLevel());
		}
	}

	/**
	 * With no call, only the status line changes: ended text, or a failure message for an
	 * unsuccessful completion. With a call, it sets the state text, then the name (from the
	 * contact, the signalling header or the formatted number), then the caller ID line below it.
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

				if (!complInfo.isSuccess()) {
					MktLog.w("[RC]VoipCallStatusActivity", "updateControls callInfo = null - set unsuccess status");
					mCallStatusView.setText(getErrorPromptOnUnsuccess(complInfo, getString(R.string.voip_call_general_failure)));
					
				} else {
					mCallStatusView.setText(getString(R.string.voip_call_ended));

				}
			}
		} else {
			// A null state name means the call is talking, so the duration stays visible; any
			// other state replaces it with the status text and hides the quality icon.
			String callStateName = getCallStateNameByCode(currentTelephonyCall.state(), complInfo);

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

			// Makes sure the call has a ContactInfo before it is read below.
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

				String displayFromName = fromName;
				// A from-name equal to the raw number is dropped, so the formatted number is shown
				// instead. Trace: number and name both equal to the raw digits give an empty name
				// and the local-format number.
				if (number != null && displayFromName != null
						&& number.equals(displayFromName)) {
					displayFromName = null;
				}

				String shortNumber = null;
				// An empty number falls back to to_number; a number the call info calls unknown
				// shows the unknown label.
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

				if(TextUtils.isEmpty(displayFromName) && !TextUtils.isEmpty(shortNumber)){
					mNumberView.setText(shortNumber);

				}else {
					mNumberView.setText(displayFromName);

				}
			}

			// Binding runs again on each refresh. When it finishes, a contact name wins; otherwise
			// the same name-or-number choice as above is repeated with the current values.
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

			// Outbound calls show the caller ID used. The first time a call is seen,
			// mOutboundCallerId is stored in the application map, and later refreshes take the
			// stored value.
			if (!callInfo.callInfo().isIncoming()) {
				mBottomFromToView.setText(R.string.from);

				String outboundCallerId = mIxleVanApp
						.getVoipCallCallerIdMap().get(callInfo.getId());

				String fromCallerId = "";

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

				// An incoming from-number that parses as a short number counts as vanity; vanity
				// numbers and an empty to-phone in the signalling header fall back to the account
				// PIN, except for calls returned from park.
				boolean isVanityPhoneNumber = false;

				String from = currentTelephonyCall.callInfo().from();
				PhoneNumberParser parser = PhoneUtils.getParser();
				PhoneNumber phone = new PhoneNumber();
				if (parser.parse(from, phone) != null && phone.isShortNumber) {
					isVanityPhoneNumber = true;
				}

				String toCallerId =  RcSipMessageParcer.parseRCMessage(currentTelephonyCall.getPrcHeader()).getBody().
						getToPhone(); 

				MktLog.d("[RC]VoipCallStatusActivity","callerId init:"+toCallerId);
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

				// A call returned from park shows fixed text, with the parked party below: the
				// contact name if one is bound, else the number in local format, else the raw
				// number.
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

    /**
     * Enables the speaker button, picks its icon and sets mAudioRoute from the audio state. Trace
     * on a phone: speaker available, no Bluetooth, not on speaker gives route 0; on speaker gives
     * route 1; both available gives route 2 and an icon for the active path. Tablets have no first
     * branch and disable the button when only the speaker is available.
     */
    private void setSpeakerButton(boolean checkEnabled) {
        mBtnSpeaker.setEnabled(checkEnabled && mAudioState != null
                && mAudioState.isSpeakerEnabled());

        if (checkEnabled && mAudioState != null) {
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

        // The selected state follows the speaker whatever branch ran, including when the check was
        // skipped.
        mBtnSpeaker.setSelected(mAudioState != null && mAudioState.isSpeaker());
    }

    /**
     * Returns null for TALK so the caller leaves the duration visible. Ended calls get the ended
     * text, or an error prompt for an unsuccessful completion unless its ending reason is 4 or 2.
     * Every other state reads as connecting.
     */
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

    /**
     * Trace: error code 14 with a busy-here or busy-everywhere SIP sub-code gives the line-busy
     * text; any other failure gives the network-failure text. A missing or successful completion
     * keeps the given text.
     */
    private final String getErrorPromptOnUnsuccess(CompletionInfo compInfo, String status_str) {
        if(compInfo == null || compInfo.isSuccess())
            return status_str;
        int errorCode = compInfo.getErrorCode();
        int subErrorCode = compInfo.getErrorSubCode();
        if(errorCode == 14 &&
                (subErrorCode == RCSIP.SipCode.PJSIP_SC_BUSY_HERE.code() || subErrorCode==RCSIP.SipCode.PJSIP_SC_BUSY_EVERYWHERE.code())){
            status_str = getString(R.string.voip_call_line_busy);
        }else {
            status_str = getString(R.string.voip_call_network_failure);
        }
        return status_str;
    }

    /**
     * One tick of the duration loop. While talking it updates the time and the quality icon,
     * otherwise it hides the indicators. It always posts the next tick 1 s later, so the loop runs
     * until message 1102 is removed.
     */
    private void updateCallDuration() {
        if (currentTelephonyCall != null
                && currentTelephonyCall.state() == CallState.TALK) {

            long t = currentTelephonyCall.getCallStartTime();
            if (t > 0) {
                String time = DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - t) / 1000);
                mCallDurationView.setText(time);

                mCallDurationView.setGravity(Gravity.RIGHT);
                if (mCallDuration.getVisibility() != View.VISIBLE) {
                    setCallDurationViewVisibility(View.VISIBLE);
                    setSecureIndicatorVisibility(View.VISIBLE);
                }
            }
            // Trace: ticks 1 to 3 show quality 3; from tick 4 start_time stays at 3 and the flag
            // alternates, so the quality is read on ticks 5, 7, 9 and so on, and a held call shows
            // no icon.
            start_time++;
            flagUpadteCallQuality = !flagUpadteCallQuality;
            if (start_time > 3) {
                start_time = 3;
                if (flagUpadteCallQuality) {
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

        if (m_handler != null) {
            Message msg = m_handler.obtainMessage(1102, 1102, 0);
            m_handler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Defaults to speaker on tablets and earpiece on phones; Bluetooth wins over headset, which
     * wins over speaker.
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

    /**
     * Closes the dialpad if it was opened for another call, rebuilds the list and layout, and
     * shows the best quality for 4 seconds while the line changes.
     */
    private void onSwitchView(final Message msg) {
        checkHidingPSTNDialog();

        if (currentTelephonyCall != null && mKeypadCallId != currentTelephonyCall.getId()) {
            mDialpadShown = false;
            mBtnDialpad.setSelected(mDialpadShown);
        }
        getCallsListAdapter().invalidate();
        switchCallInfoView();

        isOnSwitchLine = true;
        if (mChangeQualityHandler != null) {
            mChangeQualityHandler.removeMessages(140);
            Message message = mChangeQualityHandler.obtainMessage();
            message.what = 140;
            message.arg1 = 14;
            mChangeQualityHandler.sendMessageDelayed(message, 4000L);
        }
    }

    /**
     * A positive arg1 means the screen should close when no call is active, which is done by
     * posting a completion.
     */
    private void onSyncCallState(Message msg) {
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

    /**
     * Trace: during a line switch the best quality is shown; during unhold, speaker or line
     * changes, or with no active call, the report is ignored; a held call restores the saved level
     * and hides the icon. Otherwise arg1 becomes the level and is shown while talking.
     */
    private void onUpdateQualityLevel(Message msg) {
        if (isOnSwitchLine) {
            setQualityIndicator(3);
            return;
        } else if (isOnChangeToUnHold || isOnChangeSpeaker || isOnChangeLine || PhoneManager.activeCalls().size() == 0) {
            return;
        }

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
        // Only devices with a local dialer time bad signal: the first report at level 1 or below
        // starts timing and posts message 5 after 15 s, and a better report stops timing and
        // removes it.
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
     * arg1 picks the failed operation: 1 transfer, 2 record, 3 stop recording, 4 hold, 5 unhold, 6
     * flip. obj, when present, is the call id tracked for the error dialog. Controls are refreshed
     * in all cases.
     */
    private void onCallOperationFailed(Message msg) {
        if (msg.obj != null) {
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

    /**
     * The first report with a known call direction and a previous state sends one analytics event;
     * later reports send one only when the route name changes.
     */
    private void onUpdateAudio(final Message msg) {
        AudioState newState = (AudioState) msg.obj;
        MktLog.i("[RC]VoipCallStatusActivity", " UIMessageHandler sf_update_audio : " + newState);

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

        mAudioState = newState;
        updateControls(null, false);
    }

    /**
     * obj always carries the call id as a Long. Messages are dropped silently once m_handler is
     * null after onDestroy, and errors are swallowed.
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

    /**
     * Carries the completion's error code in arg1 and the completion in obj; the handler ignores a
     * null completion.
     */
    public void sendMessage(CompletionInfo compInfo) {
        if (m_handler != null) {
            try {
                Message msg;
                msg = Message.obtain(m_handler, 1001);
                msg.arg1 = compInfo != null ? compInfo.getErrorCode() : 0;
                msg.obj = compInfo;
                msg.sendToTarget();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * With several calls, the top chronometer is updated from the current call. No active call
     * just refreshes the controls; otherwise every state refreshes them, talking and setting-up
     * states lock the screen and ended states unlock it.
     */
    public void updateUICurrentCallState() {
        checkHidingPSTNDialog();
        if(PhoneManager.activeCalls().size()>1 && !isProcessingVoicemail){
            getCallsListAdapter().updateCallsList(PhoneManager.activeCalls());
        }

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

    /**
     * Only phones have proximity, so on tablets both lock and unlock do nothing.
     */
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

    /**
     * Broadcasts whether incoming calls should be ignored while transfer, flip or the flipped call
     * is in progress.
     */
    private void sendIgnoreInCallBroadcast(boolean ignoreInCall) {
        Intent result_intent = new Intent(
                WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
        result_intent.putExtra(
                WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE,
                ignoreInCall);
        sendBroadcast(result_intent);
    }

    /**
     * The literal caller ID anonymous shows the blocked caller ID text; any other value is shown
     * in local phone format.
     */
    private String getDisplayCallerID(String callerID) {
        String displayCallerID;
        if (TextUtils.equals(callerID, "anonymous")) {
            Resources res = getResources();
            displayCallerID = res.getString(R.string.caller_id_blocked_text);
        } else {
            displayCallerID = new ContactPhoneNumber(callerID).getLocalCanonical();
        }
        return displayCallerID;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent and routed through setContentView(View) so the new root is
        // tracked for drawable cleanup.
        ViewGroup view = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        // The old root's drawables are released after the new content is set, and the new root is
        // then remembered.
        super.setContentView(view);
        leakCleanUpRootView();
        mLeakContentView = (ViewGroup)view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        leakCleanUpRootView();
        mLeakContentView = (ViewGroup)view;
    }

    /**
     * The field is cleared before walking the tree, so the same root is never cleaned twice; the
     * depth counter restarts at 0 and System.gc() is only a request to the runtime.
     */
    private void leakCleanUpRootView() {
        if (mLeakContentView != null) {
            ViewGroup view = mLeakContentView;
            mLeakContentView = null;

            mStackRecursions = 0;
            leakCleanUpChildsDrawables(view);

            System.gc();
        }
    }

    // Releases drawables of the view tree, limited to 256 nesting levels
    private void leakCleanUpChildsDrawables(View view) {

        // A non-group view fails the cast below, the catch swallows that, and it goes straight to
        // drawable cleanup. At depth 256 the remaining children of that group are skipped.
        if (view == null)
            return;

        try {
            ViewGroup group = (ViewGroup)view;
            int childs = group.getChildCount();
            for (int i = 0; i < childs; i++) {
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
        // Each step has its own catch, so a view that is not an ImageView still has its background
        // cleared before the cast fails.
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
        } catch (Throwable e) {
        }
        try {
            view.setBackgroundDrawable(null);
        } catch (Throwable e) {
        }
        try {
            ImageView img = (ImageView)view;
            img.setImageDrawable(null);
            img.setBackgroundDrawable(null);
        } catch (Throwable e) {
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal methods
    private boolean setQualityIndicator(int qualityLevel) {
        // Returns false and hides the icon without changing it while the duration text is centered
        // and visible. Otherwise -1 removes the icon, 0 to 3 pick an icon from unusable to best,
        // any other value makes it invisible, the HD badge is updated and the result is true.
        boolean result = false;
        Log.d("[RC]VoipCallStatusActivity", "Voice Quality Level = " + qualityLevel);
        if (mQualityImageView != null) {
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
                    default:
                        mQualityImageView.setVisibility(View.INVISIBLE);
                }
                setHDIndicator(qualityLevel, currentTelephonyCall != null && currentTelephonyCall.getVoiceQualityIndicator());
                result = true;
            }
        }
        return result;
    }

    // HD indicator is shown only at the top quality level while the quality icon is visible
    private void setHDIndicator(int signalLevel, boolean isSpeaker){
        // The badge shows only at level 3 with the indicator flag set and the quality icon
        // visible; in every other case it is invisible.
        if(3 ==signalLevel && isSpeaker && mQualityImageView.getVisibility()==View.VISIBLE){
             mHDImageView.setVisibility(View.VISIBLE);
         } else {
            mHDImageView.setVisibility(View.INVISIBLE);
         }
    }

	/**
	 * The message includes the web settings URL from RCMConfig.
	 */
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

		mDialogShowing = true;
	}

	/**
	 * Four layouts: the four-button grid with or without a local dialer, and the eight-button grid
	 * with or without one. With a dialer, slot 3 or 5 becomes switch-to-carrier and the mute
	 * button moves to the bottom; without one, slot 3 is mute and there is no carrier switch.
	 */
	private void initButtonGroup() {
		boolean isSupportPSTN = NetworkUtils.HasLocalDialer(this);
		if (!mIsSupportCallControl) {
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

	/**
	 * Puts the drawable above the button text at its intrinsic size.
	 */
	private void setImageTop(Button view, int resId) {
		Drawable d = getResources().getDrawable(resId);
		view.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
	}

	/**
	 * The icon changes only for an account whose media mode is SECURE; for other accounts it keeps
	 * its layout visibility.
	 */
	private void setSecureIndicatorVisibility(int visibility) {
		if (AccountManagment.getAccount(IxleVanApp.getContextRC()) != null
				&& AccountManagment.getAccount(IxleVanApp.getContextRC()).getMediaMode()
						.equals(AccountAuthority.MediaMode.SECURE)) {
			mSecureIndicator.setVisibility(visibility);
		}
	}

    private static class TimeoutHandler extends Handler {

        /**
         * A soft reference lets delayed messages be delivered after the screen is gone;
         * handleMessage then finds null and does nothing.
         */
        private final SoftReference<VoipCallStatusActivity> mActivity;

        public TimeoutHandler(VoipCallStatusActivity activity) {
            mActivity = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VoipCallStatusActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // Message 2 is the delayed finish; it reports the end of the call and finishes
                    // only if the screen is not already finishing.
                    case 2:
                        if (!activity.isFinishing()) {
                            CallLogPollPolicy.getInstance(activity)
                                    .handleEvent(activity, CallLogPollPolicy.EVENT_END_CALL);
                            activity.finish();
                        }

                        break;
                    case 3:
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
    }

    /**
     * Dispatches on arg1 (11 to 14), while the senders use what (110 to 140) for removeMessages,
     * so each flag has its own pending timeout.
     */
    private static class ChangeQualityHandler extends Handler {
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

    // Hangs up the transferred call if it is still present after the transfer delay
    private class TransferCompleteRunnable implements Runnable {
        /**
         * Id of the call that was transferred; this runnable runs 2 seconds after the transfer was
         * sent.
         */
        long mTransferedFrom;

        TransferCompleteRunnable(long from) {
            mTransferedFrom = from;
        }

        @Override
        public void run() {
            // The call leaves the in-transfer set in every case. A call whose transfer error
            // dialog is tracked, or a call that no longer exists, is left alone.
            mInTransferOperation.remove(mTransferedFrom);
            if (mErrorDialogCallId == mTransferedFrom) {
                return;
            }

            TelephonyCall call = PhoneManager.getTelephonyCallById(mTransferedFrom);
            if (call == null) {
                return;
            }

            // The count is read before hangUp; if this was the only active call, a completion is
            // posted so the screen closes too.
            int nCalls = PhoneManager.activeCalls().size();
            call.hangUp();

            // check if there is only one call
            if (nCalls == 1) {
                // finish activity
                MktLog.w("[RC]VoipCallStatusActivity", "Transfer failed , End call and Finish activity. No more active calls.");
                CompletionInfo info = new CompletionInfo(true, true, 1, 0, 0, null,
                    false);
                sendMessage(info);
            }
        }
    }

	/**
	 * Holds a list row's chronometer and name view so recycled rows skip findViewById.
	 */
	static class ViewHoder {
		Chronometer status;
		TextView name;
	}

	/**
	 * Lists the active calls other than the one on screen, each with a name and a status or
	 * running time.
	 */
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
		 * Copies the active calls and removes the current one, so the list never shows the call on
		 * screen.
		 */
		public synchronized void invalidate() {
			calls = new ArrayList<TelephonyCall>(PhoneManager.activeCalls());
			calls.remove(currentTelephonyCall);
			notifyDataSetChanged();
		}

		/**
		 * Updates the top chronometer from the current call's state: running from the call start
		 * while talking and not held, stopped when ended, and stopped with centered connecting
		 * text while setting up.
		 */
		public synchronized void updateCallsList(List<TelephonyCall> newNewrList) {
			if (currentTelephonyCall != null) {
				switch (currentTelephonyCall.state()) {
				case TALK:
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

		/**
		 * Returns null for a position past the end, which the delayed line switch treats as a call
		 * that has left the list.
		 */
		@Override
		public TelephonyCall getItem(int position) {
			if (position >= calls.size())
				return null;
			return calls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds the name from the remote number, or the unknown label, and replaces it with a
		 * contact or header name that is known and not just the number. Each listed call must
		 * already have a contactInfoMap entry.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TelephonyCall call = getItem(position);
			String fromNumber = null;

			String displayName;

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
			String tmpName = contactInfoMap.get(call.getId()).getName();
			if (tmpName == null) {
				tmpName = contactInfoMap.get(call.getId()).getFromName(call.callInfo(), sipMsg, fromNumber, "");
			}
			if ((tmpName != null)
					&& (!tmpName.equals(fromNumber) && !calls.get(position).callInfo()
							.isUnknown(tmpName)))
				displayName = tmpName;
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
			// A talking call shows on-hold text when held and a running timer from its start time
			// otherwise; ended and setting-up calls show fixed text.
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
	 * Soft-referenced, so messages queued after the screen is collected are ignored.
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
				// Dispatch table: 1000 refresh controls, 1001 completion, 1002 call state, 1007
				// sync call state, 1102 duration tick, 1105 lock and 1106 unlock the screen, 1010
				// audio route, 1011 quality level, 1013 operation failure. Any other code is
				// ignored.
				if (msg.what == 1000) {
					MktLog.d("[RC]VoipCallStatusActivity", "UIMessageHandler sf_update_controls");
					if (msg.arg1 == 1) { // call flip
						activity.makeCallFlip();
					}
					activity.updateControls(null, false);
				} else if (msg.what == 1007) {
					activity.onSyncCallState(msg);
				} else if (msg.what == 1001) {
					CompletionInfo complInfo = (CompletionInfo) msg.obj;
					MktLog.i("[RC]VoipCallStatusActivity", " UIMessageHandler sf_completion info : " + complInfo);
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
					// A route message without an audio state is ignored.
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

}
