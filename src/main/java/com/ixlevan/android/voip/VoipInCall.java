/*
 * Shows the screen for one ringing VoIP call and lets the user answer it, answer while holding or
 * hanging up the other calls, send it to voicemail, or reply with a message. onCreate checks the
 * call id in the intent against the live call list, subscribes to that call's finish callback,
 * registers broadcast receivers, wakes the screen if needed and builds the layout. Clicks and
 * receivers do not drive the call directly; they post codes to UIMessageHandler, which calls back
 * into the activity on the main looper, and a processed flag stops a second answer. Every exit
 * goes through finish(), which stops the ringtone, and onDestroy releases receivers, the wake lock
 * and view drawables, then broadcasts how many calls remain.
 */
package com.ixlevan.android.voip;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.sip.client.RCSIP;
import com.lorsatec.android.sip.service.IUserConfigurationInfo;
import com.lorsatec.android.sip.service.IncomingCallNotification;
import com.lorsatec.parsers.sipmessage.SipMessage;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.lorsatec.parsers.sipmessage.SipMessageOutputReply;
import com.lorsatec.parsers.sipmessage.SipMessageOutputSimple;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ReflectionHelper;
import com.ixlevan.android.wtl.support.ContactInfo;
import com.ixlevan.android.wtl.support.RcSipMessageParcer;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ringcentralapp.android.R;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen for a single incoming call; it refuses to be re-created from saved state, so it never
 * restores fields from a Bundle.
 */
public class VoipInCall extends SwipeBackActivity
{

	/**
	 * The call this screen represents, looked up once in onCreate from the intent's id; it stays
	 * null only when onCreate finished early.
	 */
	private TelephonyCall incomingTelephonyCall = null;
    /**
     * Binds the caller's contact asynchronously from buildLayout; the binding is cancelled in
     * onDestroy.
     */
    ContactInfo contactInfo = new ContactInfo();
    
    /**
     * Set by sendVoiceMailOfCall; onDestroy checks it to broadcast that incoming calls should no
     * longer be ignored.
     */
    private boolean isSendingToVoicemail;
    /**
     * Orientation the current layout was built for; onConfigurationChanged and onRestart compare
     * against it so the layout is rebuilt only on a real change.
     */
    private int mDisplayOrientation;
    
    private ContactPhotoCache mPhotoCache;

    private TelephonyManager m_telefMng = null;
    private ImageView mPhotoView;
    private PhoneStateChangedReceiver m_phstateReceiver = null;
    private ReplyWithMessageReceiver mReplyReceiver = null;
    private DismissCallReceiver mDismissReceiver = null;
    
    // The button is reply with custom message button.
    private Button mBtnReplyMsg;
    // The button is sending to voice message button.
    private View m_btnSendVoicemail;
    // The button is answer call button.
    private View m_btnAnswer;
    // The button is answer call and hold call button.
    private View m_btnAnswer_and_hold;
    // The button is answer call and hangup call button.
    private View m_btnAnswer_and_hangup;
    
    /**
     * Computed once in onCreate; false means the screen was off or locked and a wake lock was
     * taken.
     */
    private boolean mIsScreenOnOrUnlock = true;
    /**
     * Set when the back key finishes the screen with no active calls; while true, the finish paths
     * skip the end-of-call broadcasts.
     */
    private boolean mIsFinishByBackButton = false;
    private TextView m_fromNameOrNumber;
    /**
     * Held only when the call arrived with the screen off or locked; released in onDestroy.
     */
    private PowerManager.WakeLock mNativeWakeLock;
    private PowerManager mPowerManager;
    
    /**
     * Created only for the multiple-call layout, to wait until all three buttons have been
     * measured.
     */
    private ReadyDrawButtonCounter mReadyButtonCounter;
    
	/**
	 * False while the device's own telephony reports an off-hook call; read and written only
	 * through the synchronized accessors below.
	 */
	boolean m_anwserEnabled = true;

	/**
	 * Time of the last onResume; onStop uses it to decide whether to silence the ringtone.
	 */
	private long mResumeTime;

	/**
	 * Custom reply text the reply screen returned without sending; passed back the next time it
	 * opens so typed text is kept.
	 */
	private String mSavedCustomMessage = null;

	protected synchronized boolean isAnwserEnabled(){
    	return m_anwserEnabled;
    }
    
    protected synchronized void setAnwserEnabled(boolean anwserEnabled){
    	m_anwserEnabled = anwserEnabled;
    }
	
	/**
	 * Counts calls whose state is neither FINISHED nor TERMINATED and needs more than one such
	 * call plus at least one active call. Example: this ringing call and one active call give a
	 * count of 2 and one active call, so true and the interrupt layout is used; the ringing call
	 * alone gives 1, so false.
	 */
	protected boolean isOtherCalls(){
    	int callsCount = 0;
    	for (TelephonyCall call : PhoneManager.calls())
    	{
    		if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED)
    		{
        		callsCount++;
    		}
    	}
    	return (callsCount > 1 && PhoneManager.activeCalls().size() > 0);
    }

    protected boolean isActiveCalls() {
        return PhoneManager.activeCalls().size() > 0;
    }
	
	/**
	 * Set by an answer click before the answer message is posted; once true, every answer listener
	 * ignores clicks and updateControlsButtons disables all action buttons.
	 */
	boolean m_processed = false;
	protected boolean isProcessed() {
		return m_processed;
	}

	protected void setProcessed(boolean processed) {
		m_processed = processed;
	}
	
	private UIMessageHandler m_handler = null;

	/**
	 * Runs when the activity is reused for a new intent. It subscribes to the call named there,
	 * but its finish callback only acts when that call equals incomingTelephonyCall, which is not
	 * reassigned here.
	 */
	@Override
	public void onNewIntent(final Intent newIntent) {
		MktLog.w("[RC]VoipInCall", "onNewIntent(): **** Started");

		// The id defaults to -1 when the extra is missing; the null check below covers an unknown
		// id.
		final long id = newIntent.getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
		final TelephonyCall call = PhoneManager.getTelephonyCallById(id);
		if(call != null){
			call.subscribe(new TelephonyCallback() {
				
				@Override
				public void onMediaRouted() {
					Logger.d("VoipInCall Call onMediaRouted");
				}
				
				@Override
				public void onFinished(int reason) {
					if (call.equals(incomingTelephonyCall)) {
						if (!mIsFinishByBackButton) {
							sendBroadcast();
						}
						moveToBack();
						finish();
					}
				}
				
				@Override
				public void onConfirmed() {
					Logger.d("VoipInCall Call onConfirmed");
				}
			});
		}

		// Stores the new intent so later getIntent reads, such as the file-import check in
		// sendVoiceMailOfCall, see it instead of the launch intent.
		setIntent(newIntent);
	}
	
	/**
	 * Everything below depends on incomingTelephonyCall, so each check that fails finishes the
	 * activity and returns before any receiver or wake lock is set up.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes ahead of
		// super.onCreate and buildLayout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		MktLog.w("[RC]VoipInCall", "onCreate(): Started");

		m_handler = new UIMessageHandler(this);

		// A non-null bundle means the system re-created the activity; it is finished instead of
		// restoring a screen for a call that may no longer exist.
		if (null != savedInstanceState) {
			MktLog.w("[RC]VoipInCall", "onCreate(): Activity re-creation forbidden; FINISH");
			finish();
			return;
		}

		// Counts calls still live; zero means nothing is ringing and the screen would show
		// nothing.
		int callsCount = 0;
		for (TelephonyCall call : PhoneManager.calls())
		{
			if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED)
			{
				callsCount++;
			}
		}

		if (callsCount < 1) {
			MktLog.e("[RC]VoipInCall", "onCreate(): Invalid calls count: " + callsCount + "; FINISH");
			finish();
			return;
		}

		long id = getIntent().getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
		incomingTelephonyCall = PhoneManager.getTelephonyCallById(id);
		if (incomingTelephonyCall == null) {
			MktLog.e("[RC]VoipInCall", "onCreate(): Invalid CallInfo; FINISH");
			finish();
			return;
		}

		// Only an incoming call may drive this screen; any other call finishes it at once.
		if (!incomingTelephonyCall.callInfo().isIncoming()) {
			MktLog.e("[RC]VoipInCall", "onCreate(): Invalid call state: " + RCSIP.getCallStateForLog(2) + "; FINISH");
			finish();
			return;
		}
		
		// When the ringing call ends remotely, the ringtone stops, the end-of-call broadcasts go
		// out unless back already finished the screen, and the activity leaves.
		incomingTelephonyCall.subscribe(new TelephonyCallback() {
			
			@Override
			public void onMediaRouted() {
				Logger.d("VoipInCall Call onMediaRouted");
			}
			
			@Override
			public void onFinished(int reason) {
				IncomingCallNotification.getInstance().stopRingtone(incomingTelephonyCall);
				
				if (!mIsFinishByBackButton) {
					sendBroadcast();
				}
				moveToBack();
    			finish();
			}
			
			@Override
			public void onConfirmed() {
				Logger.d("VoipInCall Call onConfirmed");
			}
		});

		// Created before buildLayout, whose contact-binding callback loads the caller photo
		// through it.
		mPhotoCache = new ContactPhotoCache();

		if (null == m_telefMng) {
			m_telefMng =
					(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		}

		if (null != m_telefMng) {
			// Answering starts disabled when the device's own phone is off-hook; the receiver
			// registered next keeps this flag current.
			setAnwserEnabled(TelephonyManager.CALL_STATE_OFFHOOK != m_telefMng.getCallState());
			m_phstateReceiver = new PhoneStateChangedReceiver();
			IntentFilter iphstate = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			// New outgoing calls on the device also trigger a recheck of the off-hook state.
			iphstate.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			registerReceiver(m_phstateReceiver, iphstate);
		}
		
		mPowerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on for a call that arrives
		// while the device is off or locked.
		mIsScreenOnOrUnlock = isScreenOnOrUnLock();
		if (!mIsScreenOnOrUnlock) {
			mNativeWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"[RC]VoipInCall");
			mNativeWakeLock.acquire();
		}

		buildLayout(DeviceUtils.getDisplayOrientation(this));

		final Window window = getWindow();
        // These window flags keep the screen on and let this screen show over and dismiss the
        // keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		m_handler.sendEmptyMessageDelayed(13, 200);
		
		// Pause active music before ringing
		MusicStopHelper.muteAudioFocus(VoipInCall.this, true);

		mReplyReceiver = new ReplyWithMessageReceiver();
		IntentFilter replyIntentFilter = new IntentFilter("com.android.action.ACTION_SEND_REPLY_MESSAGE");
		// On API 33 and later the reply receiver is registered as not exported, so only broadcasts
		// from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReplyReceiver, replyIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReplyReceiver, replyIntentFilter);
		}
		
		mDismissReceiver = new DismissCallReceiver();
		IntentFilter dismissIntentFilter = new IntentFilter(WtlInstance.ACTION_VOIP_DISMISS_INCOMING_CALL);
		registerReceiver(mDismissReceiver, dismissIntentFilter);
	}

	/**
	 * Runs activity actions on the main looper after the posting code returns. It holds the
	 * activity through a SoftReference and drops messages once the activity is gone or finishing,
	 * so a late message never acts on a closed screen.
	 */
	private static final class UIMessageHandler extends Handler {
		private static final int FINISH = 1;
		private static final int UPDATE_CONTROLS  = 2;
		private static final int UPDATE_CONTROLS_BUTTONS  = 3;
		private static final int UPDATE_PHOTOS  = 4;
		private static final int HANDLE_CALL_END  = 5;
		private static final int HANDLE_CALL_REMOVED  = 6;
		private static final int CALL_ANSWER = 7;
		private static final int CALL_ANSWER_AND_HOLD = 8;
		private static final int CALL_ANSWER_AND_HANGUP = 9;
		private static final int SYNC = 10;
		
		private static final int SEND_REPLY_MESSAGE = 12;
		
		/**
		 * Created on the main thread in onCreate, so it binds to the main looper.
		 */
		private final SoftReference<VoipInCall> mActivityRef;

		public UIMessageHandler(final VoipInCall activity) {
			mActivityRef = new SoftReference<VoipInCall>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final VoipInCall activity = mActivityRef.get();
			if (null == activity || activity.isFinishing()) {
				return;
			}

			// FINISH silences the ring, optionally sends the end-of-call broadcasts, tells the
			// call log poll policy a call ended, then leaves.
			if (msg.what == FINISH) {
				MktLog.w("[RC]VoipInCall", "Activity is finished:mIsFinishByBackButton=" + activity.mIsFinishByBackButton);
				activity.ringtoneOff();
				if (!activity.mIsFinishByBackButton) {
					activity.sendBroadcast();
				}
				CallLogPollPolicy.getInstance(activity).handleEvent(
					activity, CallLogPollPolicy.EVENT_END_CALL);
				activity.moveToBack();
				activity.finish();
			} else if (msg.what == UPDATE_CONTROLS) {
				activity.updateControls();
			} else if (msg.what == UPDATE_CONTROLS_BUTTONS) {
				activity.updateControlsButtons();
			} else if (msg.what == UPDATE_PHOTOS) {
				activity.updatePhotos();
			} else if (msg.what == HANDLE_CALL_END) {
				activity.sendVoiceMailOfCall();
			} else if (msg.what == HANDLE_CALL_REMOVED) {
				activity.sendVoiceMailOfCall();
			} else if (msg.what == CALL_ANSWER) {
				activity.answer();
			} else if (msg.what == CALL_ANSWER_AND_HOLD) {
				activity.answerAndHold();
			} else if (msg.what == CALL_ANSWER_AND_HANGUP) {
				activity.answerAndHangup();
			} else if (msg.what == SYNC) {
				activity.syncCallInfo();
			} else if (msg.what == SEND_REPLY_MESSAGE) {
				activity.startReplyMessage();
			}
		}
	}

	/**
	 * Closes the screen only if the dismiss names this call and the call is still INITIAL.
	 * Example: a dismiss for id 7 while this call has id 7 and is still ringing finishes the
	 * screen; the same dismiss after the call was answered is ignored.
	 */
	private class DismissCallReceiver extends BroadcastReceiver
	{
		/**
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			MktLog.w("[RC]VoipInCall", "DismissCallReceiver onReceive()");
			
			if (WtlInstance.ACTION_VOIP_DISMISS_INCOMING_CALL.equals(intent.getAction())) {
				long callId = intent.getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
				if (null != incomingTelephonyCall 
						&& incomingTelephonyCall.getId() == callId 
						&& incomingTelephonyCall.state() == CallState.INITIAL) {
					sendBroadcast();
					sendMessage(UIMessageHandler.FINISH);
				}
			}
		}
	}
	
	/**
	 * Receives the text picked in the reply flow and sends it to the caller; a missing extra
	 * passes null content to endReplyMessage.
	 */
	private class ReplyWithMessageReceiver extends BroadcastReceiver
	{
		/**
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			MktLog.w("[RC]VoipInCall", "ReplyWithMessageReceiver onReceive()");
			
			String message = intent.getStringExtra("voip_reply_message_content");
			endReplyMessage(message);
		}
	}

	/**
	 * Recomputes whether answering is allowed from the device's call state and posts a button
	 * refresh instead of touching views here.
	 */
	private class PhoneStateChangedReceiver extends BroadcastReceiver
	{
		/**
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			if (null != m_telefMng) {
				setAnwserEnabled(TelephonyManager.CALL_STATE_OFFHOOK != m_telefMng.getCallState());
				sendMessage(UIMessageHandler.UPDATE_CONTROLS_BUTTONS);
			}
		}
	}
	
    /**
     * Rebuilds the layout only when the orientation really changed; an undefined orientation is
     * first computed from the display.
     */
    @Override
	public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(this.isFinishing()) {
        	MktLog.e("[RC]VoipInCall", "onConfiguration changed invoked when activity isFinishing");
        	return;
        }
        int newOrientation = newConfig.orientation;
        if(newOrientation == Configuration.ORIENTATION_UNDEFINED) {
        	newOrientation = DeviceUtils.calcDisplayOrientation(this);
        	QaLog.w("[RC]VoipInCall", "onConfigurationChanged(): ORIENTATION_UNDEFINED; calculated orientation = " + newOrientation);
        } 
        if (newOrientation != mDisplayOrientation) {
        	QaLog.i("[RC]VoipInCall", "configurationChanged(): orientation changed; rebuild");
        	// incomingTelephonyCall is null when onCreate finished early, and buildLayout needs it
        	// for contact binding.
        	if ( !this.isFinishing() && null != incomingTelephonyCall ) {
        		this.buildLayout(newOrientation);
        	}
        } else {
        	QaLog.i("[RC]VoipInCall", "configurationChanged(): orientation not changed");
        }
    }

    /**
     * Broadcasts whether incoming calls are to be ignored; finish and onDestroy always send false.
     */
    private void sendIgnoreInCallBroadcast(boolean ignoreInCall) {
		final Intent result_intent = new Intent(WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
		result_intent.putExtra(WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE, ignoreInCall);
		sendBroadcast(result_intent);
    }

	/**
	 * Releases everything onCreate set up, then reports what calls remain so other screens can
	 * take over.
	 */
	@Override
	public void onDestroy() {

		MktLog.w("[RC]VoipInCall", "onDestroy is starting...");

		if (isSendingToVoicemail) {
			sendIgnoreInCallBroadcast(false);
		}

		if (null != contactInfo) {
			contactInfo.cancelBindContact();
		}
		
        // The lock exists only when the screen was off or locked at creation, so both null and
        // held are checked before release.
        if (null != mNativeWakeLock && mNativeWakeLock.isHeld()) {
        	mNativeWakeLock.release();
        }

		if (null != m_telefMng) {
			m_telefMng = null;
		}

		if (null != m_phstateReceiver) {
			unregisterReceiver(m_phstateReceiver);
			m_phstateReceiver = null;
		}
		
		if (null != mReplyReceiver) {
			unregisterReceiver(mReplyReceiver);
			mReplyReceiver = null;
		}
		
		if (null != mDismissReceiver) {
			unregisterReceiver(mDismissReceiver);
			mDismissReceiver = null;
		}

		if (null != mPhotoCache) {
			mPhotoCache.destroy();
			mPhotoCache = null;
		}
		
        // Pending messages are removed before the handler is nulled, so queued answer or finish
        // actions cannot run after destruction; sendMessage then does nothing.
        if (null != m_handler) {
            try {
                m_handler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                MktLog.e("[RC]VoipInCall", "UIMessageHandler removeCallbacksAndMessages", e);
            }
            m_handler = null;
        }

		// Reduce memory leaks risk
		leakCleanUpRootView();
		
		// release audio focus
		MusicStopHelper.muteAudioFocus(VoipInCall.this, false);

		MktLog.i("[RC]VoipInCall", "onDestroy: finished...");

		// Counts live calls and how many of them are on hold for the broadcast below.
		int activeCalls = 0;
		int callsOnHold = 0;
		for (final TelephonyCall c : PhoneManager.calls()) {
			if (c.state() != CallState.FINISHED && c.state() != CallState.TERMINATED)
			{
				activeCalls++;
				if (c.getMedia().isHold()) {
					callsOnHold++;
				}
			}
		}
		
		
		// If this call is still ringing, a notify-incoming broadcast carries the counts so the
		// call can be shown again; otherwise a calls-changed broadcast also carries this call's
		// id. Example: one held call plus this unanswered call gives total 2, on hold 1, via the
		// notify-incoming broadcast.
		if (incomingTelephonyCall != null && incomingTelephonyCall.state() == CallState.INITIAL && incomingTelephonyCall.callInfo().isIncoming()) {

			final Intent iVoipNumberCallsChanged = new Intent(WtlInstance.ACTION_VOIP_NOTIFY_INCOMING_CALL);
			iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, activeCalls);
			iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, callsOnHold);

			getApplicationContext().sendBroadcast(iVoipNumberCallsChanged);
		} else if (incomingTelephonyCall != null) {
			final Intent iVoipNumberCallsChanged = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
			iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, incomingTelephonyCall.getId());
			iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, activeCalls);
			iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, callsOnHold);

			getApplicationContext().sendBroadcast(iVoipNumberCallsChanged);
		}

		MktLog.i("[RC]VoipInCall", "onDestroy: activeCalls=" + activeCalls + " callsOnHold=" + callsOnHold);
		MktLog.i("[RC]VoipInCall", "onDestroy: finished...");
		super.onDestroy();
	}
	
    /**
     * Every exit path ends here, so the ringtone always stops and the ignore state is cleared
     * before the activity closes.
     */
    @Override
	public void finish() {
    	ringtoneOff();
    	sendIgnoreInCallBroadcast(false);
    	super.finish();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

	/**
	 * A stop that comes within 512 ms of the last resume keeps the ringtone playing; a later stop
	 * silences it. Example: resume at 1000 ms and stop at 1300 ms gives 300, so it keeps ringing;
	 * stop at 1600 ms gives 600, so it stops. Without a resume, mResumeTime is 0 and the ring
	 * always stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		boolean shouldStopRing = false;
		if (System.currentTimeMillis() - mResumeTime > 512)
		{
			shouldStopRing = true;
		}
		
		MktLog.i("[RC]VoipInCall", "onStop is starting... ");
		if (shouldStopRing)
		{
			MktLog.w("[RC]VoipInCall", "onStop(), Ringtone off. ");
        	ringtoneOff();
		}
		else
		{
			MktLog.w("[RC]VoipInCall", "onStop(), sikp ringtone off. ");
		}
	}
	
	/**
	 * The orientation may have changed while stopped without a configuration callback, so it is
	 * rechecked and the layout rebuilt if needed.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		
		MktLog.w("[RC]VoipInCall", "onRestart(): Started");
		
		final int newOrientation = DeviceUtils.getDisplayOrientation(this);
		if(newOrientation != mDisplayOrientation) {
			QaLog.i("[RC]VoipInCall", "onRestart(): orientation changed: " + newOrientation);
			this.buildLayout(newOrientation);
        }
		
		MktLog.w("[RC]VoipInCall", "onRestart(): Finished");
	}

	/**
	 * Shows the import-failed alert once if the application flag is set, then clears the flag so
	 * it does not repeat.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MktLog.i("[RC]VoipInCall", "onResume is starting... ");
		IxleVanApp mApplication = (IxleVanApp) getApplication();
		    if (mApplication != null
                    && mApplication.mIsImportingFile) {
    			FaxOutAlertDialog.showImportingFailedInVoipAlertDialog(this);
                mApplication.setIsImportingFile(false);
            }
		    
		mResumeTime = System.currentTimeMillis();

		MktLog.i("[RC]VoipInCall", "onResume: finished...");
	}
	
	/**
	 * Returning false keeps the search UI from opening over the call screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    
	}

	/**
	 * Returns false when the screen is off or the keyguard is restricting input, true otherwise.
	 * isScreenOn is called through reflection; if that call fails, the screen counts as on and
	 * only the keyguard check decides.
	 */
	public boolean isScreenOnOrUnLock() {
		KeyguardManager mKeyguardManager;
		boolean result = true;
		if (mPowerManager != null) {
			try {
				Method m_isScreenOn = ReflectionHelper.getMethod(
						mPowerManager.getClass(), "isScreenOn");
				result = (Boolean) m_isScreenOn.invoke(mPowerManager,
						(Object[]) null);
				MktLog.d("[RC]VoipInCall",
						" VoipInCall Method isScreenOn is present result: " + result);
			} catch (Exception e) {
				MktLog.e("[RC]VoipInCall", "isScreenOnOrUnLock error", e);
			}
		}
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
		    // locked
		    MktLog.d("[RC]VoipInCall", " VoipInCall keyguardManager, locked");
		    result = false;
		}
		return result;
	}
	
	/**
	 * Private overload with no argument; sends two fixed broadcasts when this screen ends a call.
	 * It is separate from Context.sendBroadcast(Intent), which other code here also calls.
	 */
	private void sendBroadcast() {
		MktLog.e("[RC]VoipInCall", "sendBroadcast");
		Intent intentSync = new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE");
		sendBroadcast(intentSync);

		intentSync = new Intent("com.android.action.ACTION_CALL_BE_END");
		sendBroadcast(intentSync);
	}

	/**
	 * Builds the whole screen for the given orientation. It always uses the portrait layout, picks
	 * the button stub by whether other calls exist, wires listeners, starts contact binding and
	 * fills the caller text.
	 */
	private void buildLayout(final int newOrientation) {
		mDisplayOrientation = newOrientation;
		int content_view_id = R.layout.voip_incoming_call_screen_portrait;

		closeSwipeFeature();
		// This goes through the overridden setContentView, which clears drawables from the
		// previous root, so each rebuild starts from a fresh view tree.
		setContentView(content_view_id);
		
		View stubView;
		ViewStub stub;
		//check multiple calls
		boolean isOtherCalls = isOtherCalls();
		if (isOtherCalls) {
			stub = (ViewStub)findViewById(R.id.voip_incoming_call_buttons_interrupt);
		} else {
			stub = (ViewStub)findViewById(R.id.voip_incoming_call_buttons_no_interrupt);
		}
		// A fresh tree holds an uninflated stub, so exactly one of the two button sets is inflated
		// per build.
		stubView = stub.inflate();
		
		m_btnSendVoicemail = stubView.findViewById(R.id.btn_call_send_to_voicemail);
		m_btnSendVoicemail.setEnabled(true);
		m_btnSendVoicemail.setOnClickListener(mSendVoicemailListener);
		
		// With other calls, answer-and-hold and answer-and-hangup replace the single answer
		// button, and their heights are equalized once all buttons are drawn.
		if (isOtherCalls) {
			m_btnAnswer_and_hold = stubView.findViewById(R.id.btn_call_answer_and_hold);
			m_btnAnswer_and_hold.setEnabled(isAnwserEnabled());
			m_btnAnswer_and_hold.setOnClickListener(m_answerAndHoldListener);
			
			m_btnAnswer_and_hangup = stubView.findViewById(R.id.btn_call_answer_and_hangup);
			m_btnAnswer_and_hangup.setEnabled(isAnwserEnabled());
			m_btnAnswer_and_hangup.setOnClickListener(m_answerAndHangupListener);
			
			setViewTreeObservers();
		} else {
			m_btnAnswer = stubView.findViewById(R.id.btn_call_answer);
			m_btnAnswer.setEnabled(isAnwserEnabled());
			m_btnAnswer.setOnClickListener(m_answerListener);
		}
		
		mBtnReplyMsg = (Button)findViewById(R.id.voip_call_info_option_msg);
		mBtnReplyMsg.setOnClickListener(mReplyMessageListener);

		m_fromNameOrNumber = (TextView) findViewById(R.id.voip_call_info_caller_name_or_phone_number);

		TextView callStatus = (TextView)findViewById(R.id.voip_call_info_call_status);
		callStatus.setText(R.string.voip_call_incoming);
		callStatus.setVisibility(View.VISIBLE);

		mPhotoView = (ImageView)findViewById(R.id.voip_call_info_caller_photo);
		// Binding finishes later; the callback rechecks every field because onDestroy may already
		// have nulled the photo cache or the call.
		contactInfo.bindContact(incomingTelephonyCall.getId(), 
				new ContactInfo.OnBindingFinishListener() {

					@Override
					public void onFinished(final long sessionId) {
						
				        if (null != incomingTelephonyCall && null != contactInfo && null != mPhotoCache && null != mPhotoView) {
				        	SipMessageInput sipMessage = RcSipMessageParcer.parseRCMessage(incomingTelephonyCall.getPrcHeader());
				        	// Assigns the fromName field, not the local in updateControls, which
				        	// reads the name again itself.
				        	fromName = contactInfo.getFromName(incomingTelephonyCall.callInfo(), sipMessage, null, null);

    						mPhotoCache.getPhoto(contactInfo.getContactId(), 
    								mPhotoView);
                        }
					}
		});

		// Fills the caller text and button states right away without waiting for the contact
		// binding.
		updateControls(); // Update controls
	}

	/**
	 * Each listener marks its button ready on its first pre-draw; when the third is ready, heights
	 * are adjusted once. Later pre-draws see isAllReady and do nothing, and returning true lets
	 * every frame draw.
	 */
	private void setViewTreeObservers() {
		mReadyButtonCounter = new ReadyDrawButtonCounter();
		ViewTreeObserver vtoAnswerAndHangup = m_btnAnswer_and_hangup.getViewTreeObserver();
		vtoAnswerAndHangup.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		    public boolean onPreDraw() {
		    	if(!mReadyButtonCounter.isAllReady()) {
		    		mReadyButtonCounter.isAnswerAndHangupReady = true;
		    		if(mReadyButtonCounter.isAllReady()) {
		    			adjustMultipleCallsButtonHeight();
		    		}
		    	}
		        return true;
		    }
		});
		
		ViewTreeObserver vtoAnswerAndHold = m_btnAnswer_and_hold.getViewTreeObserver();
		vtoAnswerAndHold.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		    public boolean onPreDraw() {
		    	if(!mReadyButtonCounter.isAllReady()) {
		    		mReadyButtonCounter.isAnswerAndHoldReady = true;
		    		if(mReadyButtonCounter.isAllReady()) {
		    			adjustMultipleCallsButtonHeight();
		    		}
		    	}
		        return true;
		    }
		});
		
		ViewTreeObserver vtoSendVoicemail = m_btnSendVoicemail.getViewTreeObserver();
		vtoSendVoicemail.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		    public boolean onPreDraw() {
		    	if(!mReadyButtonCounter.isAllReady()) {
		    		mReadyButtonCounter.isSendVoicemailReady = true;
		    		if(mReadyButtonCounter.isAllReady()) {
		    			adjustMultipleCallsButtonHeight();
		    		}
		    	}
		        return true;
		    }
		});
	}
	
	/**
	 * Tracks which of the three multiple-call buttons have reached a pre-draw pass.
	 */
	private class ReadyDrawButtonCounter {
		boolean isAnswerAndHangupReady;
		boolean isAnswerAndHoldReady;
		boolean isSendVoicemailReady;
		boolean isAllReady() {
			return isAnswerAndHangupReady && isAnswerAndHoldReady && isSendVoicemailReady;
		}
	}
	
	
	/**
	 * The tallest button keeps WRAP_CONTENT and the other two take MATCH_PARENT so they stretch to
	 * its height. Example: heights 120, 90, 90 make answer-and-hangup wrap and the others match;
	 * with a tie such as 120, 120, 90 no branch runs and the params are reapplied unchanged.
	 */
	private void adjustMultipleCallsButtonHeight() {
		ViewGroup.LayoutParams answerAndHangupParam = m_btnAnswer_and_hangup.getLayoutParams();
		ViewGroup.LayoutParams answerAndHoldParam = m_btnAnswer_and_hold.getLayoutParams();
		ViewGroup.LayoutParams sendVoiceMailParam = m_btnSendVoicemail.getLayoutParams();
		int answerAndHangupHeight = m_btnAnswer_and_hangup.getHeight();
		int answerAndHoldHeight = m_btnAnswer_and_hold.getHeight();
		int sendVoiceMailHeight = m_btnSendVoicemail.getHeight();
		if (answerAndHangupHeight > answerAndHoldHeight && answerAndHangupHeight > sendVoiceMailHeight) {
			answerAndHangupParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			answerAndHoldParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
			sendVoiceMailParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (answerAndHoldHeight > answerAndHangupHeight && answerAndHoldHeight > sendVoiceMailHeight) {
			answerAndHangupParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
			answerAndHoldParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			sendVoiceMailParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (sendVoiceMailHeight > answerAndHangupHeight && sendVoiceMailHeight > answerAndHoldHeight) {
			answerAndHangupParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
			answerAndHoldParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
			sendVoiceMailParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		m_btnAnswer_and_hangup.setLayoutParams(answerAndHangupParam);
		m_btnAnswer_and_hold.setLayoutParams(answerAndHoldParam);
		m_btnSendVoicemail.setLayoutParams(sendVoiceMailParam);
	}

	/**
	 * Once processed, all action buttons are disabled; before that, answer buttons follow the
	 * off-hook flag. Null checks are needed because only one layout's answer buttons are inflated.
	 */
	private void updateControlsButtons() {
	    if (isProcessed()) {
	    	if (null != m_btnAnswer) {
		    	m_btnAnswer.setEnabled(false);
	    	}
	    	if (null != m_btnAnswer_and_hold) {
	    		m_btnAnswer_and_hold.setEnabled(false);
	    	}
	    	if (null != m_btnAnswer_and_hangup) {
	    		m_btnAnswer_and_hangup.setEnabled(false);
	    	}
			// Voicemail is disabled only in the processed state; the else branch leaves it as it
			// is.
			m_btnSendVoicemail.setEnabled(false);
		    MktLog.i("[RC]VoipInCall", "updateControls(): answering buttons is disabled");
	    } else {
		    if (null != m_btnAnswer) {
		        m_btnAnswer.setEnabled(isAnwserEnabled());
		    }
		    if (null != m_btnAnswer_and_hold) {
		    	m_btnAnswer_and_hold.setEnabled(isAnwserEnabled());
		    }
		    
		    if (null != m_btnAnswer_and_hangup) {
		    	m_btnAnswer_and_hangup.setEnabled(isAnwserEnabled());
		    }
	    }
	}

	// Update the layout according to call information
	private void updateControls() {
		MktLog.i("[RC]VoipInCall", "updateControls(): started");

		updateControlsButtons();

	    //setting from who call me
        String fromNumber = null;
        if (incomingTelephonyCall != null) {

        	SipMessageInput sipMessage = RcSipMessageParcer.parseRCMessage(incomingTelephonyCall.getPrcHeader());

        	String fromName = contactInfo.getFromName(incomingTelephonyCall.callInfo(), sipMessage, null, null);
        	fromNumber = incomingTelephonyCall.callInfo().from();

        	// An unknown name is emptied so the number branch below is shown.
        	if (incomingTelephonyCall.callInfo().isUnknown(fromName))
        	{
        		fromName = "";
        	}        

        	if (incomingTelephonyCall.callInfo().isUnknown(fromNumber)) {
        		fromNumber = getApplicationContext().getString(R.string.calllog_display_name_unknown);
        	} else {
        		fromNumber = new ContactPhoneNumber(fromNumber).getLocalCanonical();
        	}

            if (!TextUtils.isEmpty(fromName)) {
            	m_fromNameOrNumber.setText(fromName);
            } else {
            	m_fromNameOrNumber.setText(fromNumber);
            }
        } else {
        	m_fromNameOrNumber.setText("");
        }

        // For a call returned from park, the text is replaced by the bound contact's display name,
        // its canonical number, or fromNumber. The isUnknown check here sees fromNumber as already
        // rewritten above.
        if (PhoneUtils.isReturnByPark(incomingTelephonyCall.callInfo().name())) {
    		String toName;
			if (incomingTelephonyCall.callInfo().isUnknown(fromNumber)) {
				toName = fromNumber;
    		} else {
        		Cont.Acts.ContactBinding cb = Cont.Acts.bindContactByNumber(getApplicationContext(), 
        				CurrentUserSettings.getSettings().getCurrentMailboxId(),
        				incomingTelephonyCall.callInfo().from());
        		if(null != cb && cb.isValid) {
        			if(cb.hasContact) {
        				toName = cb.displayName;
        			} else {
        				toName = cb.cpn.getLocalCanonical();
        			}
        		} else {
        			toName = fromNumber;
        		}
        	}
			m_fromNameOrNumber.setText(toName);
        }
	}


	/**
	 * Loads the photo for whatever contact id the binding has resolved so far.
	 */
	private void updatePhotos() {
		mPhotoCache.getPhoto(contactInfo.getContactId(), 
		        mPhotoView);
	}
	
	/**
	 * Written by the contact-binding callback in buildLayout.
	 */
	String fromName;
	/**
	 * Back with a repeat count of 0, so a held key acts once: with no active calls every ringing
	 * incoming call is marked processed and the screen closes; otherwise this call goes to
	 * voicemail. Other keys keep default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyProcessed = true;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (PhoneManager.activeCalls().size() == 0) {
				mIsFinishByBackButton = true;
				
				for (TelephonyCall c : PhoneManager.calls()) {
					if (c.state() == CallState.INITIAL  && c.callInfo().isIncoming())	{
						c.callInfo().setProcessed(true);
					}
				}
				
				sendMessage(UIMessageHandler.FINISH);
			} else {
				sendVoiceMailOfCall();
			}
		} else {
			keyProcessed = super.onKeyDown(keyCode, event);
		}

		return keyProcessed;
	}

	/**
	 * Sends this call to voicemail when its SIP header parses, otherwise hangs it up. It then
	 * stops the ring, brings up the status screen for another active call if there is one, removes
	 * this call from the call list and closes.
	 */
	private void sendVoiceMailOfCall() {

		MktLog.w("[RC]VoipInCall", "reject listener(): started");

		if (null != incomingTelephonyCall) {
			IUserConfigurationInfo userInfo = new RCUserConfigurationInfo(IxleVanApp.getContextRC());

			SipMessageInput sipMessage = RcSipMessageParcer.parseRCMessage(incomingTelephonyCall.getPrcHeader());

			if (null != sipMessage && null != sipMessage.getHdr()) {

				addInComingCallFlurry("Send To Voicemail");
				SipMessageOutputSimple message = (SipMessageOutputSimple)SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_ClientVoiceMail, userInfo.getInstanceId(),sipMessage);

				if (null != message) {

					String to = SipMessage.prepareToAddress(sipMessage.getHdr().getFrom());

					// Only the user part is sent as the destination. Example: a prepared address
					// of "sip:1001@host" yields "1001"; without both markers nothing is sent.
					if (to.contains("sip:") && to.contains("@")) {
						to = to.substring(to.indexOf("sip:") + "sip:".length(),to.indexOf("@"));

						PhoneManager.sendSipMessage(to, message.toString());
					}
				}

			}
			else
			{
				try	{
					incomingTelephonyCall.hangUp();
				} catch (Exception e) {
					MktLog.e("[RC]VoipInCall", "RejectListener call_hangup Failed", e);
				}
			}
		}

		isSendingToVoicemail = true;
		ringtoneOff();
		
		if (isActiveCalls()) {
			IxleVanApp mApplication = (IxleVanApp) getApplication();
			MktLog.d("[RC]VoipInCall", "Resuming VoipCallStatusActivity...");

	        // Prefers the call the status notification last had active, falling back to the first
	        // active call.
	        long callId = RcmStatusNotification.getInstance().getPreActiveCallId();
	        TelephonyCall call = null;
			for (final TelephonyCall c : PhoneManager.activeCalls()) {
	            if (callId == c.getId()) {
	                call = c;
	            }
	        }
			if (call == null) {
				call = PhoneManager.activeCalls().get(0);
			}
			// The status screen is not opened for a call that is itself still an unanswered
			// incoming call.
			if (!call.callInfo().isIncoming() || call.state() != CallState.INITIAL) {
				Intent voipCallIntent = new Intent(VoipInCall.this, VoipCallStatusActivity.class);
				if (call.callInfo().isIncoming()) {
					// Incoming calls pass type 2 with the incoming-call id extra; outgoing calls
					// pass type 1 with the outgoing-call id extra.
					voipCallIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", 2);
					voipCallIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
				} else {
					voipCallIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", 1);
					voipCallIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID", call.getId());
				}
				voipCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(voipCallIntent);
			}

			//Filter intent to filter out import fax intent
            final Intent intent = getIntent();
            // A VIEW intent for a file or content URI that was not relaunched from history sets
            // the application's importing flag, which onResume turns into the import-failed alert.
            if (intent != null) {
                final int flags = intent.getFlags();
                if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
                        && intent.getAction() != null
                        && Intent.ACTION_VIEW.equals(intent.getAction())
                        && ("file".equals(intent.getScheme()) || "content".equals(intent.getScheme()))) {
                    //mark_importing_file_flag
                    mApplication.setIsImportingFile(true);
                }
            }
        }

		// The call is removed from the call list before the screen closes.
		PhoneManager.removeCall(incomingTelephonyCall);

		moveToBack();
		finish();
	}
	
	/**
	 * Sends the task to the back only while the device reports it is ringing; a failed move is
	 * just logged.
	 */
	private void moveToBack() {
		// make sure there is any phone is ringing otherwise return non to home
        if (PhoneUtils.phoneIsInRing(this) && !moveTaskToBack(true)) {
        	MktLog.e("[RC]VoipInCall", "onBackPressed :moveTaskToBack() false");
        }
	}
	
	/**
	 * Stops this call's ringtone; finish, onStop, FINISH handling and every action path call this.
	 */
	private void ringtoneOff() {
		IncomingCallNotification.getInstance().stopRingtone(incomingTelephonyCall);
	}
	
	/**
	 * The status screen opens first with action 1, then the call is answered, then this screen
	 * closes, so the status screen is already starting when this one goes.
	 */
	protected void answer() {
		MktLog.i("[RC]VoipInCall", "Answer(): started");
        // start VoipCallStatusActivity, then close the current activity
        startActivity(1);
		callAnswer();
		// close self Activity
		this.finish();
		MktLog.i("[RC]VoipInCall", "Answer(): finished");
    }
	/**
	 * Same sequence as answer with action 2, using the answer-and-hold call path.
	 */
	protected void answerAndHold() {
		MktLog.i("[RC]VoipInCall", "AnswerAndHold(): started");
        // start VoipCallStatusActivity, then close the current activity
        startActivity(2);
		callAnswerAndHold();
		// close self Activity
		this.finish();
		MktLog.i("[RC]VoipInCall", "AnswerAndHold(): finished");
    }
    /**
     * Same sequence as answer with action 3, which hangs up the other calls before answering.
     */
    protected void answerAndHangup() {
		MktLog.i("[RC]VoipInCall", "AnswerAndHangup(): started");
        // start VoipCallStatusActivity, then close the current activity
        startActivity(3);
		callAnswerAndHangup();
		// close self Activity
		this.finish();
		MktLog.i("[RC]VoipInCall", "AnswerAndHangup(): finished");
    }
    
    /**
     * Sends the start-reply control command to the caller's user part when the call has a header;
     * without one the call is hung up. The ringtone stops either way.
     */
    protected void startReplyMessage() {
		MktLog.i("[RC]VoipInCall", "StartReplyMessage(): started");
		if (null != incomingTelephonyCall) {
			if (null != incomingTelephonyCall.getPrcHeader()) {
				IUserConfigurationInfo userInfo = 
					new RCUserConfigurationInfo(IxleVanApp.getContextRC());

				SipMessageInput sipMessage = RcSipMessageParcer.parseRCMessage(
						incomingTelephonyCall.getPrcHeader());
				
				if (null != sipMessage && null != sipMessage.getHdr()) {
					SipMessageOutputSimple message =
						(SipMessageOutputSimple)SipMessage.prepareControlCallCommand(
								SipMessage.sf_CMD_ClientStartReply,
								userInfo.getInstanceId(),
								sipMessage);

					if (null != message) {

						String to = SipMessage.
							prepareToAddress(sipMessage.getHdr().getFrom());

						if (to.contains("sip:") && to.contains("@")) {
							to = to.substring(to.indexOf("sip:") +
								"sip:".length(), to.indexOf("@"));

							PhoneManager.sendSipMessage(to, message.toString());
						}
					}

				}//end of if
			}
			else
			{
				try	{
					incomingTelephonyCall.hangUp();
				} catch (Exception e) {
					MktLog.e("[RC]VoipInCall", "StartReplyMessage call_hangup Failed", e);
				}
			}
		}
		ringtoneOff();
		MktLog.i("[RC]VoipInCall", "startReplyMessage(): finished");
    }

    /**
     * Sends the chosen reply text as a reply control command, built the same way as the start
     * command; without a header the call is hung up. The ringtone stops either way.
     */
    protected void endReplyMessage(final String content) {
		MktLog.i("[RC]VoipInCall", "EndReplyMessage(): started");
		if (null != incomingTelephonyCall)
        {
        	if (null != incomingTelephonyCall.getPrcHeader())
            {
        		IUserConfigurationInfo userInfo = new RCUserConfigurationInfo(IxleVanApp.getContextRC());

        		SipMessageInput sipMessage = RcSipMessageParcer.parseRCMessage(incomingTelephonyCall.getPrcHeader());

        		if (null != sipMessage && null != sipMessage.getHdr())
                {
        			SipMessageOutputReply message = 
        				(SipMessageOutputReply) SipMessage.prepareControlCallCommand(
        				        SipMessage.sf_CMD_ClientReply, 
        				        userInfo.getInstanceId(), 
        				        sipMessage, 
        				        content);
                    if (null != message) {

                    	String to = SipMessage.prepareToAddress(sipMessage.getHdr().getFrom());

                    	if (to.contains("sip:") && to.contains("@")) {
                    		to = to.substring(to.indexOf("sip:") + "sip:".length(), to.indexOf("@"));
                    		PhoneManager.sendSipMessage(to, message.toString());
                    	}
                    }
                }//end of if
            }
        	else
        	{
    			try	{
        			incomingTelephonyCall.hangUp();
    			} catch (Exception e) {
    				MktLog.e("[RC]VoipInCall", "endReplyMessage call_hangup Failed", e);
    			}
        	}
        }
		ringtoneOff();
		MktLog.i("[RC]VoipInCall", "endReplyMessage(): finished");
    }



	/**
	 * The update and start-reply messages run after this click returns; meanwhile the call is
	 * marked processed and the reply screen opens with any saved custom text under request code
	 * 1000.
	 */
	private OnClickListener mReplyMessageListener = new OnClickListener(){
		public void onClick(final View v) {
			sendMessage(UIMessageHandler.UPDATE_CONTROLS);
			sendMessage(UIMessageHandler.SEND_REPLY_MESSAGE);
			addInComingCallFlurry("Reply With Message");
			Intent intent = new Intent();
			incomingTelephonyCall.callInfo().setProcessed(true);
	        intent.setClass(VoipInCall.this, VoipReplyMessageActivity.class);
	        intent.putExtra("voip_reply_custom_message_saved_content", mSavedCustomMessage);
	        IncomingCallNotification.getInstance().stopRingtone(incomingTelephonyCall);
	        startActivityForResult(intent, 1000);
		}
	};
	
	/**
	 * Only result code 100 is handled, and the request code is not checked. An empty sent message
	 * means nothing went out, so the unsent custom text is kept for the next open; any other
	 * result leaves the saved text as it was.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 100) {
			if (data != null) {
				String message = data.getStringExtra("voip_reply_message_content");
				// no message was sent: keep the unsent custom text
				if (TextUtils.isEmpty(message)) { 
					mSavedCustomMessage = data
							.getStringExtra(
									"voip_reply_custom_message_saved_content");
				}
			}
		}
	}

	/**
	 * Sends the call to voicemail, then the end-of-call broadcasts.
	 */
	private OnClickListener mSendVoicemailListener = new OnClickListener(){
		 public void onClick(final View v) {
			 sendVoiceMailOfCall();
			 sendBroadcast();
		 }
	};

	/**
	 * processed is set before the messages are posted, so a second tap is ignored. UPDATE_CONTROLS
	 * is queued ahead of CALL_ANSWER, so buttons are disabled before the answer runs.
	 */
	private OnClickListener m_answerListener = new OnClickListener(){
		 public void onClick(final View v) {
			if (isProcessed()) {
		    	MktLog.i("[RC]VoipInCall", "answering Listener : Processed already");
		    } else {
		    	sendBroadcast(new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE"));
		    	MktLog.i("[RC]VoipInCall", "answering Listener : started");
				addInComingCallFlurry("Answer Call");
				setProcessed(true);
				sendMessage(UIMessageHandler.UPDATE_CONTROLS);
				sendMessage(UIMessageHandler.CALL_ANSWER);
				MktLog.i("[RC]VoipInCall", "answering Listener : started");
		    }
		 }
	};
	
	/**
	 * Same guard and message order as the answer listener, posting the answer-and-hold action.
	 */
	private OnClickListener m_answerAndHoldListener = new OnClickListener(){
		public void onClick(final View v) {
			if (isProcessed()) {
				MktLog.i("[RC]VoipInCall", "answer And Hold Listener : Processed already");
			} else {
				sendBroadcast(new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE"));
				MktLog.w("[RC]VoipInCall", "answer And Hold Listener : started");
				addInComingCallFlurry("Hold Call And Answer");
				setProcessed(true);
				sendMessage(UIMessageHandler.UPDATE_CONTROLS);
				sendMessage(UIMessageHandler.CALL_ANSWER_AND_HOLD);
			}
		}
	};
	
	/**
	 * Same guard and message order as the answer listener, posting the answer-and-hangup action.
	 */
	private OnClickListener m_answerAndHangupListener = new OnClickListener(){
		public void onClick(final View v) {
			if (isProcessed()) {
				MktLog.i("[RC]VoipInCall", "answer And Hangup Listener : Processed already");
			} else {
				sendBroadcast(new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE"));
				MktLog.i("[RC]VoipInCall", "answer And Hangup Listener : started");
				addInComingCallFlurry("End Call And Answer");
				setProcessed(true);
				sendMessage(UIMessageHandler.UPDATE_CONTROLS);
				sendMessage(UIMessageHandler.CALL_ANSWER_AND_HANGUP);
			}
		}
	};

	/**
	 * Records an analytics event with the call type and the operation the user chose.
	 */
	private void addInComingCallFlurry(final String flurrySrc) {
		final Map<String, String> map = new HashMap<String, String>();
		final String incomingType = getInComingCallType();
		map.put("Type", incomingType);
		map.put("Operations", flurrySrc);
		FlurryTypes.onEventUseMap("Incoming Call", map);
		MktLog.w("[RC]VoipInCall", "incoming call type=" + incomingType + "operations=" + flurrySrc);
	}
	
	/**
	 * "Single" only when the call list holds exactly one call, counting finished ones too.
	 */
	private String getInComingCallType() {
		return PhoneManager.calls().size() == 1 ? "Single"
				: "Multiple";
	}

	/**
	 * Opens the call status screen for this call with the given action code. Starting from the
	 * application context needs FLAG_ACTIVITY_NEW_TASK, which is added here.
	 */
	private void startActivity(int action) {
		MktLog.i("[RC]VoipInCall", "startActivity(): action = " + action);
		Intent intent = new Intent(getApplicationContext(), 
                VoipCallStatusActivity.class);
        
        intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", 
        		2);
        
        intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_ACTION",action);
        
        intent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, incomingTelephonyCall.getId());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        getApplication().startActivity(intent);
        MktLog.i("[RC]VoipInCall", "startActivity(): " +
			"activity VoipCallStatusActivity started");
	}
	
	/**
	 * Answers, stops the ring, then marks later incoming calls that are still ringing as not
	 * processed so they can be handled again.
	 */
	private void callAnswer() {
		MktLog.i("[RC]VoipInCall", "callAnswer(): Starting");
		try	{
            incomingTelephonyCall.answer();
            ringtoneOff();
            
            //Mark later incoming calls, still ringing, as not processed
            for (final TelephonyCall c : PhoneManager.calls()) {

            	// Only calls with a larger id count as later. Example: answering id 5 while id 6
            	// rings marks 6 not processed and leaves 4 alone.
            	if (c.callInfo().isIncoming() && 
            			c.state() == CallState.INITIAL &&
            			c.getId() > incomingTelephonyCall.getId()) {
            		c.callInfo().setProcessed(false);
            	}
            }

            MktLog.i("[RC]VoipInCall", "callAnswer(): sent call_answer()");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Works on a local copy of the field, then answers and resets later ringing calls just as
	 * callAnswer does.
	 */
	private void callAnswerAndHold() {
		MktLog.i("[RC]VoipInCall", "callAnswerAndHold(): Starting");

    	final TelephonyCall incomingTelephonyCall = this.incomingTelephonyCall;

		try {
			if (null != incomingTelephonyCall) {
	            incomingTelephonyCall.answer();
	            ringtoneOff();
	            
	            //Mark later incoming calls, still ringing, as not processed
	            for (final TelephonyCall c : PhoneManager.calls()) {

	            	if (c.callInfo().isIncoming() && 
	            			c.state() == CallState.INITIAL &&
	            			c.getId() > this.incomingTelephonyCall.getId()) {
	            		c.callInfo().setProcessed(false);
	            	}
	            }
	
	            MktLog.i("[RC]VoipInCall", "callAnswerAndHold(): sent call_answer_and_hold()");
			}
		} catch (Exception e) {
		}
	}
	
	private void callAnswerAndHangup() {
		MktLog.i("[RC]VoipInCall", "callAnswerAndHangup(): Starting");

		final TelephonyCall incomingTelephonyCall = this.incomingTelephonyCall;
		try {
			if (null != incomingTelephonyCall) {

	            // Every other live call is hung up before this one is answered, so only this call
	            // stays up.
	            for (final TelephonyCall call : PhoneManager.calls()) {

	            	if (!call.equals(incomingTelephonyCall) && 
	            			call.state() != CallState.FINISHED &&
	            			call.state() != CallState.TERMINATED) {

	            		call.hangUp();
	            	}
	            }

	            incomingTelephonyCall.answer();
	            ringtoneOff();

	            MktLog.i("[RC]VoipInCall", "callAnswerAndHangup(): sent call_answer_and_hangup()");

			}
		} catch (Exception e) {
		}
	}

	
	/**
	 * Queues a refresh of the caller text and photo when there is a call to show.
	 */
	private void syncCallInfo() {
		if(null != incomingTelephonyCall) {

            sendMessage(UIMessageHandler.UPDATE_CONTROLS);
            sendMessage(UIMessageHandler.UPDATE_PHOTOS);
			
		}
	}
	
	/**
	 * Reads the handler field once; after onDestroy nulls it, posts are dropped without error.
	 */
	private void sendMessage(final int what) {
        final Handler h = m_handler;
        if (null != h) {
            final Message msg = Message.obtain(h, what);
            msg.sendToTarget();
        }		
	}
	
    /**
     * Inflates with no parent and passes the root to the View overload, so the root is tracked for
     * drawable cleanup.
     */
    @Override
    public void setContentView(final int layoutResID) {

		final ViewGroup rootRoot = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);

		this.setContentView(rootRoot);
    }
    
	/**
	 * Root of the current content, kept so its drawables can be released when it is replaced or
	 * the activity is destroyed.
	 */
	private ViewGroup mLeakContentView = null;
	/**
	 * Current recursion depth of the drawable cleanup walk.
	 */
	private int mStackRecursions;
    
    @Override
    public void setContentView(final View view) {

        super.setContentView(view);
        
        // The previous root is cleaned only after the new one is set, and then the new root
        // becomes the tracked one.
        leakCleanUpRootView();
		mLeakContentView = (ViewGroup)view;
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
    	
        super.setContentView(view, params);
        
        leakCleanUpRootView();
		mLeakContentView = (ViewGroup)view;
    }
    
    /**
     * Detaches and cleans the tracked root once; clearing the field first makes a second call do
     * nothing.
     */
    private void leakCleanUpRootView() {
		if(null != mLeakContentView) {
			final ViewGroup v = mLeakContentView;
			mLeakContentView = null;
			mStackRecursions = 0;
			leakCleanUpChildsDrawables(v);
			System.gc(); // try it in order to drop residual leaks
		}
    }
    
    /**
     * Cleans children before the view itself. Casting a leaf to ViewGroup throws and is caught, so
     * leaves go straight to drawable cleanup.
     */
    private void leakCleanUpChildsDrawables(final View v) {
        
    	if(null != v) {
	        
	    	// recursion depth is limited by mStackRecursions
			try {
				final ViewGroup group = (ViewGroup)v;
				final int childs = group.getChildCount();
				// The counter rises on each descent and falls on return, so nesting deeper than
				// 256 is not walked, while the view at the cap is still cleaned.
				for(int i = 0; i < childs && 256 > mStackRecursions; i++) {
					mStackRecursions++;
					leakCleanUpChildsDrawables(group.getChildAt(i));
					mStackRecursions--;
				}
			} catch (final Throwable e) {
				// just ignore any casting or any stack overflow
			}
	
	       	leakCleanUpDrawables(v);
    	}
    }
    
    /**
     * Clears the background callback and drops background and image drawables so they no longer
     * point back at views; each step fails on its own without stopping the others.
     */
    private void leakCleanUpDrawables(final View v) {
    	
    	if(null != v) {
	    	try {
		    	if(null != v.getBackground()) {
	                v.getBackground().setCallback(null);
		    	}
	    	} catch (final Throwable e) {
	    		// just ignore any root or any stack overflow
	    	}
	    	try {
				v.setBackgroundDrawable(null);
	    	} catch (final Throwable e) {
	    		// just ignore any root or any stack overflow
	    	}
    		try {
				final ImageView imageView = (ImageView)v;
				imageView.setImageDrawable(null);
				imageView.setBackgroundDrawable(null);
			} catch (final Throwable e) {
				// just ignore any casting or any stack overflow
			}
    	}
	}
    
    /**
     * Logs a hardware-back dismiss event before the default back handling runs.
     */
    @Override
	public void onBackPressed() {
    	// Add "hardware_back" flurry event for dismiss analysis
		addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
    	super.onBackPressed();
	}
}
