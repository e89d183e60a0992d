package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.sip.client.CompletionInfo;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.wtl.support.ContactInfo;
import com.ixlevan.android.wtl.support.NetworkChangeReceiver;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import com.ixlevan.wtl.utils.PhoneStateChangedReceiver;
import com.ringcentralapp.android.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class VoipCallStatusActivity extends SwipeBackActivity {

    public static boolean sVoipUnavailableShown;

    private TelephonyCall currentTelephonyCall;

    private boolean isOnChangeLine;

    private boolean isOnChangeSpeaker;

    private boolean isOnChangeToUnHold;

    private boolean isOnSwitchLine;

    private ScreenLockerLayout screenLocker;


	private CallsListAdapter m_callsListAdapter = null;

    private Chronometer mCallDuration;

    private TextView mCallDurationView;

    private TextView mCallStatusView;

    private TextView mConnectMethodView;

    private TextView mNumberView;

    private TextView mFromCallerIdView;

    private LinearLayout mCallerInfoLayout;

    private String mOutboundCallerId = null;

    private ViewGroup mButtonsLayout;

    private Button mBtnTransfer;

    private Button mBtnFlip;

    private Button mBtnSpeaker;

    private Button mBtnDialpad;

    private ImageButton mHideDialer;

    private ImageButton mBtnMuteBelow;

    private Button mBtnMute;

    private Button mBtnSwitchCarrier;

    private Button mBtnRecord;

    private Button mBtnHold;

    private Button mBtnPark;

    private Button mBtnCompleteCall;

    private ImageButton mBtnEndCall;

    private ListView m_callsList;

    private CallDialpad mCallDialpad;

    private boolean mDialpadShown = false;

    private int mAudioRoute;

    private int mDisplayOrientation;

    private IxleVanApp mIxleVanApp;

    private UIMessageHandler m_handler;

    private AudioState mAudioState = null;

    private AudioSourceNavDialog mDialog;

    private boolean isFirstTimeRecordAudio = false;

    private boolean mInitComplete = false;

    private boolean mOutgoingCallInitialStatusMessageSet = false;

    private long holdButtonClickInterval = 0;

    private PowerManager.WakeLock mWakeLock;

    public HashMap<Long, Boolean> mStartRecordingState = new HashMap<Long, Boolean>();

    public HashMap<Long, Boolean> mEndRecordingState = new HashMap<Long, Boolean>();

    private HashSet<Long> mInTransferOperation = new HashSet<Long>();

    private TimeoutHandler mTimeoutHandler;

    private ChangeQualityHandler mChangeQualityHandler;

    private long mTransferFrom;

    /**
     * Signal quality starts at level 3; the level before hold is kept so it can be restored after
     * unhold.
     */
    private int mQualityLevelBeforeHold = 3;

    private int mQualityLevel = 3;

    private long mBadSignalStartTime;

    private ImageView mHDImageView;

    private ImageView mQualityImageView;

    private ImageView mSecureIndicator;

    private boolean mIsSupportCallControl = true;

    private String mFlipToast;

    private boolean isGotoFlip = false;

    private boolean isSendIgnoreMsg = false;

    private boolean isUnholdAuto = false;

    private int mStackRecursions;

    private boolean mIsFinishOnVoipUnavailable = false;

    private UiTransformer mUiTransformer;

    String to_number = null;

    String to_name = null;

    String callerId = null;

    public boolean isProcessingVoicemail = false;

    private TextView mBottomFromToView;

    private ProximityUtils proximity;

    Map<Long, ContactInfo> contactInfoMap = new HashMap<Long, ContactInfo>();

    private PhoneStateChangedReceiver.OnPhoneStateListener phoneStateListener = new PhoneStateChangedReceiver.OnPhoneStateListener() {
        @Override
        public void onPhoneStateChanged(int state) {
            updateControls(null, false);
        }
    };

    private RCMediaManager.AudioRouteChangedCallback audioRouteChangedCallback = new RCMediaManager.AudioRouteChangedCallback() {
        @Override
        public void onAudioRouteChanged() {
            if (m_handler != null) {
                // The route change is posted to the UI handler with what and arg1 both set to
                // 1010, carrying the current audio state, so widgets are updated on the handler's
                // thread. Nothing is sent once the handler is null.
                Message msg = Message.obtain(m_handler, 1010);
                msg.arg1 = 1010;
                msg.obj = mMediaManager.getAudioState();
                msg.sendToTarget();
            }
        }
    };

    private RCMediaManager mMediaManager = null;

    private TelephonyManager mTelephonyMng = null;

    private Dialog mErrorDialog = null;

    private Dialog mPSTNDialog = null;

    /**
     * -1 means no call currently owns the dialog or keypad.
     */
    private long mPSTNDialogCallId = -1;

    private long mErrorDialogCallId = -1;

    private long mKeypadCallId = -1;

    private boolean mDialogShowing = false;

    private boolean mIsActivityFinishing = false;

    private AlertDialog mVoipAlertDialog = null;

    // Shows the VoIP alert: 0 - VoIP blocked, 1 - VoIP unavailable, 2 - VoIP over WWAN disabled
    private Handler mVoipHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after finish() began, or after the activity marked itself
            // finishing, is only logged; no dialog is built for a window that is going away.
            if (isActivityFinishing()) {
                MktLog.w("[RC]VoipCallStatusActivity", "VoipHandler : ActivityFinishing return, msg: " + msg.what);
            } else {
                switch (msg.what) {
                    case 0:
                        // One alert dialog instance is shared by all three message kinds:
                        // whichever kind arrives first builds it, and later messages of any kind
                        // only re-show that same dialog, so its text and buttons stay those of the
                        // first kind.
                        if (mVoipAlertDialog == null) {
                            int message;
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
                                                    .handleEvent(VoipCallStatusActivity.this, 2);
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finishOnVoipBlocking();
                                            CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                    .handleEvent(VoipCallStatusActivity.this, 2);
                                        }
                                    }).create();
                            mVoipAlertDialog.show();
                            break;
                        }
                        if (!mVoipAlertDialog.isShowing()) {
                            mVoipAlertDialog.show();
                        }
                        break;
                    case 1:
                        if (mVoipAlertDialog == null) {
                            boolean canRingOut = false;
                            String message;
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
                                // In two-leg mode the message names the other phone in local
                                // canonical form, so the user sees which number will be rung back.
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
                                            // Cancelling (back key) is treated like the Cancel
                                            // button: finishOnVoipUnavailable(true), and the call
                                            // log poll policy gets event 2 the same way.
                                            finishOnVoipUnavailable(true);
                                            CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                    .handleEvent(VoipCallStatusActivity.this, 2);
                                        }
                                    });
                            // The RingOut and Cancel pair is offered only when a RingOut route
                            // exists: one-leg mode not forbidden for the toll-free server number,
                            // or two-leg mode. Otherwise a single OK button ends the screen.
                            if (canRingOut) {
                                alertDialogBuilder.setPositiveButton(R.string.dialog_btn_ringout,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // RingOut passes false where Cancel and OK pass
                                                // true; this flag is the only difference between the
                                                // button paths.
                                                finishOnVoipUnavailable(false);
                                                CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                        .handleEvent(VoipCallStatusActivity.this, 2);
                                            }
                                        }).setNegativeButton(R.string.dialog_btn_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finishOnVoipUnavailable(true);
                                                CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                        .handleEvent(VoipCallStatusActivity.this, 2);
                                            }
                                        });
                            } else {
                                alertDialogBuilder.setPositiveButton(R.string.dialog_btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finishOnVoipUnavailable(true);
                                                CallLogPollPolicy.getInstance(VoipCallStatusActivity.this)
                                                        .handleEvent(VoipCallStatusActivity.this, 2);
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
                                            // Yes passes true; No and cancelling both pass false,
                                            // so backing out counts as declining.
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

    private final View.OnClickListener m_muteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The Flurry label reflects the action taken, so it is chosen from the mute state
            // before it is toggled.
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

    private final View.OnClickListener m_transferListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkChangeReceiver.IsNetworkReady() && RcRegistrationManager.isSIPStackReady()) {
                // Transfer is started only for a call that is neither FINISHED nor TERMINATED; a
                // tap in those states does nothing and writes no log.
                if (currentTelephonyCall.state() != CallState.FINISHED
                        && currentTelephonyCall.state() != CallState.TERMINATED) {
                    // The source call id is kept here and also passed to the selector, so the
                    // result for request 101 can be tied to the call being transferred.
                    mTransferFrom = currentTelephonyCall.getId();
                    sendIgnoreInCallBroadcast(true);
                    addCallControlClickButtonRelatedFlurry("Transfer");
                    addFlurry("Transfer Start");
                    Intent intent_contacts = new Intent("com.ringcentralapp.android.intent.action.LIST_EXTENSIONS");
                    intent_contacts.putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", 4);
                    intent_contacts.putExtra("call_type", getCurrentCallType());
                    intent_contacts.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", mTransferFrom);
                    intent_contacts.setClass(VoipCallStatusActivity.this, ContactSelectorActivity.class);
                    startActivityForResult(intent_contacts, 101);
                    // The button stays disabled until it is re-enabled elsewhere, so repeated taps
                    // cannot open a second selector.
                    mBtnTransfer.setEnabled(false);
                }
            } else {
                MktLog.d("[RC]VoipCallStatusActivity",
                        "Ignore the Transfer button action. The network or the sip stack is not ready");
            }
        }
    };

    private final View.OnClickListener mCallEndListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialpad is closed before hang-up so the caller info view is back when the call
            // ends.
            if (mDialpadShown) {
                mDialpadShown = false;
                mBtnDialpad.setSelected(mDialpadShown);
                switchCallInfoView();
            }
            mBtnSpeaker.setEnabled(false);
            // The active count is read before hangUp(). With one call left the completion reports
            // a normal end; with none it uses code 12. With two or more no completion is sent,
            // since other calls continue.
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
            // The Complete Call button shares this listener; it is told apart by view id so a flip
            // completion shows the flip toast in place of the End Call event.
            if (v.getId() == R.id.btn_call_completecall) {
                sendIgnoreInCallBroadcast(false);
                // The flip message is loaded on demand when it is still null or empty, so the
                // toast never shows blank text.
                if (mFlipToast == null || mFlipToast.length() == 0) {
                    getFlipMsg(5);
                }
                addFlurry("Flip Completed");
                Toast.makeText(VoipCallStatusActivity.this, mFlipToast, Toast.LENGTH_SHORT).show();
            } else {
                addCallControlClickButtonRelatedFlurry("End Call");
            }
            moveToBack();
        }
    };

    private final DialogInterface.OnCancelListener mOnDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (!isActivityFinishing()) {
                mDialogShowing = false;
                // After the dialog is dismissed, when quality is at level 1 or lower, message 5 is
                // queued on the timeout handler 15 seconds later.
                if (mQualityLevel <= 1) {
                    mTimeoutHandler.sendEmptyMessageDelayed(5, 15000L);
                }
            }
        }
    };

    private boolean flagUpadteCallQuality = false;

    private int start_time = 0;

    private ViewGroup mLeakContentView = null;

	/**
	 * Lazily creates one adapter; synchronized so concurrent first calls cannot create two.
	 */
	private synchronized CallsListAdapter getCallsListAdapter() {
		if (m_callsListAdapter == null) {
			m_callsListAdapter = new CallsListAdapter();
		}
		return m_callsListAdapter;
	}

    /**
     * True once the system is finishing the activity or the activity has set its own flag, which
     * can happen before finish() is called.
     */
    private boolean isActivityFinishing() {
        return isFinishing() || mIsActivityFinishing;
    }

    /**
     * Holds the activity through a SoftReference so pending delayed messages do not keep it alive;
     * a message whose activity was collected is dropped.
     */
    private static class TimeoutHandler extends Handler {

        private final SoftReference<VoipCallStatusActivity> mActivity;

        public TimeoutHandler(VoipCallStatusActivity activity) {
            mActivity = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VoipCallStatusActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 2:
                        // Timeout message 2 finishes the activity only once, skipping it when the
                        // activity is already finishing.
                        if (!activity.isFinishing()) {
                            CallLogPollPolicy.getInstance(activity)
                                    .handleEvent(activity, 2);
                            activity.finish();
                        }

                        break;
                    case 3:
                        // Messages 3 and 4 clear the per-call recording start and end flags; obj
                        // must be the call id as a Long.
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
     * Clears the in-progress flags for unhold, speaker, line change and line switch; it dispatches
     * on arg1, not what, so senders must set arg1. It also holds the activity softly.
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

}
