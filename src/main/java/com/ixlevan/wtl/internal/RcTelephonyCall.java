package com.ixlevan.wtl.internal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallInfo;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.CallingMode;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.client.media.MediaControls;
import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.service.RcTelephonyServiceCallbackListener;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.service.command.AnswerActionCommand;
import com.ixlevan.wtl.service.command.CallActionCommand;
import com.ixlevan.wtl.service.command.GetVoiceQuality;
import com.ixlevan.wtl.service.command.HangupActionCommand;
import com.ixlevan.wtl.service.command.RecordActionCommand;
import com.ixlevan.wtl.service.command.TerminateCallActionCommand;
import com.ixlevan.wtl.service.command.TransferActionCommand;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The Class RcTelephonyCall.
 * 
 */
public final class RcTelephonyCall implements TelephonyCall, TelephonyInternalCallbacks {
	/** The Constant TAG. */
	protected final static String TAG = "RcTelephonyCall";
	/** SIP 200 OK response code, reported to callbacks when the call is hung up locally. */
	private final static int SIP_OK = 200;

	/** The next id. */
	private static AtomicLong nextId = new AtomicLong();
	static {
		// The counter starts at 0 and is incremented before use, so the first call gets id 1 and 0
		// is never assigned.
		nextId.set(0);
	}

	/**
	 * Voice quality levels run from LEVEL_FAILED (-1) to LEVEL_PERFECT (3); a new call reports
	 * LEVEL_PERFECT until setVoiceQualityLevel is called.
	 */
	private static final int LEVEL_FAILED = -1;
	private static final int LEVEL_PERFECT = 3;

	
	/**
	 * Async callbacks executor.
	 */
	public static class AsyncCallbacksExecutor extends AsyncTask<Runnable, Void, Void> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Runnable... params) {
			// Only the first Runnable is run; any extra ones passed to execute are ignored, and an
			// empty call does nothing.
			if (params.length != 0) {
				Runnable r = params[0];
				r.run();
			}
			return null;
		}
	}

	/** The account. */
	private AccountAuthority account;

	/** The call state. */
	private CallState callState = CallState.INITIAL;

	/** The media listener. */
	private OnMediaListener mediaListener;

	/** Telephony call callback. */
	private TelephonyCallback telephonyCallback;

	/** The global telephony callback. */
	private TelephonyCallback globalTelephonyCallback;

	/** WTL Services Helper. */
	private RcTelephonyServiceHelper serviceHelper;

	/** Call Id. */
	private long id;

	/** The call info. */
	private RcCallInfo callInfo;

	/** The start time. */
	private long startTime;

	/** The prc header. */
	private String prcHeader;

	/** Media params of the local client. */
	private MediaInfo mediaInfoLocal;

	/** Media params of the remote client. */
	private MediaInfo mediaInfoRemote;

	/** The media controls. */
	private RcCallMediaControls mediaControls;

	/** The voice quality level. */
	private int voiceQualityLevel = LEVEL_PERFECT;

	/** Is this call HD. */
	private boolean is_hd = false;

	/** Handler. */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Instantiates a new rC telephony call.
	 * 
	 * @param account
	 *            the account
	 */
	public RcTelephonyCall(AccountAuthority account) {
		// Outgoing call: the account user is the caller, and the callee is set later by invite().
		this.account = account;
		serviceHelper = WtlInstance.getServiceHelper();
		id = nextId.incrementAndGet();
		mediaControls = new RcCallMediaControls(id);
		callInfo = new RcCallInfo();
		callInfo.setIncoming(false);
		callInfo.setFrom(account.getUsername());
	}

	/**
	 * Instantiates a new telephony call with the given direction; the account is set as the callee.
	 * 
	 * @param account
	 *            the account
	 * @param isIncomingCall
	 *            the is incoming call
	 */
	public RcTelephonyCall(AccountAuthority account, boolean isIncomingCall) {
		// The account user is always recorded as the callee here, even when isIncomingCall is
		// false.
		this.account = account;
		serviceHelper = WtlInstance.getServiceHelper();
		id = nextId.incrementAndGet();
		mediaControls = new RcCallMediaControls(id);
		callInfo = new RcCallInfo();
		callInfo.setIncoming(isIncomingCall);
		callInfo.setTo(account.getUsername());
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#invite(java.lang.String, java.lang.String)
	 */
	@Override
	public void invite(String to, final String callerId) {

		// invite() only starts a call from INITIAL; a repeated invite, or one after answer or
		// hangup, is silently ignored.
		if (state() != CallState.INITIAL) {
			return;
		}

		callInfo.setTo(to);

		int requestId = serviceHelper.createId();
		Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new CallActionCommand(to, callerId, this), requestId); //$NON-NLS-1$
		serviceHelper.runRequest(requestId, i);

		// With no other active call, audio is started with true; when joining existing calls it is
		// started with false. The mode is set before the state changes to IN_PROGRESS.
		if (PhoneManager.activeCalls().size() == 0) {
			// Audio start runs on the serial executor, so it stays in order with the callback
			// tasks queued by later state changes.
			new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
				@Override
				public void run() {
					PhoneManager.startAudio(true);
					mediaControls.setMediaRouteInitialized(true);
				}
			});
		} else {
			new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
				@Override
				public void run() {
					PhoneManager.startAudio(false);
					mediaControls.setMediaRouteInitialized(true);
				}
			});
		}

		// The state is set after the call request is queued, so hangUp() from now on goes through
		// the service instead of the local INITIAL path.
		setCallState(CallState.IN_PROGRESS);
		// enable calling mode
		WtlInstance.mode().enable(new CallingMode.OnCallingModeListener() {
			@Override
			public void onComlete(boolean errorHappened) {
				RcPhoneManager.updateActiveCallsCounter();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#answer()
	 */
	@Override
	public void answer() {
		// answer() has no state check, unlike invite(); calling it twice sends two answer
		// requests.
		int requestId = serviceHelper.createId();
		Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new AnswerActionCommand(this), requestId);
		serviceHelper.runRequest(requestId, i);

		if (PhoneManager.activeCalls().size() == 0) {
			new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
				@Override
				public void run() {
					PhoneManager.startAudio(true);
					mediaControls.setMediaRouteInitialized(true);
				}
			});
		} else {
			new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
				@Override
				public void run() {
					PhoneManager.startAudio(false);
					mediaControls.setMediaRouteInitialized(true);
				}
			});
		}
		setCallState(CallState.IN_PROGRESS);
		// enable calling mode
		WtlInstance.mode().enable(new CallingMode.OnCallingModeListener() {
			@Override
			public void onComlete(boolean errorHappened) {
				// Once calling mode is on, the incoming-call notification is cleared because the
				// call has been taken.
				RcPhoneManager.deleteIncomingCallNotification();
				RcPhoneManager.updateActiveCallsCounter();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#hangUp()
	 */
	@Override
	public void hangUp() {

		// A hangup of a call that is already finished or terminated is a no-op, so repeated
		// hangups send no second request.
		if (state() == CallState.TERMINATED || state() == CallState.FINISHED) {
			return;
		}

		// Audio is stopped only when this is the last active call; the count is checked before
		// this call is removed.
		if (PhoneManager.activeCalls().size() == 1) {
			new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
				@Override
				public void run() {
					PhoneManager.stopAudio();
				}
			});
		}

		// a call still in INITIAL state is removed locally without a service request
		if (state() == CallState.INITIAL) {
			// A call that never left INITIAL has no service-side session, so it is dropped locally
			// and reported finished with SIP_OK.
			PhoneManager.removeCall(this);
			setCallState(CallState.TERMINATED);
			Logger.d("remove call with INITIAL state"); //$NON-NLS-1$
			new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
				@Override
				public void run() {
					if (telephonyCallback != null) {
						telephonyCallback.onFinished(SIP_OK);
					}
					if (globalTelephonyCallback != null) {
						globalTelephonyCallback.onFinished(SIP_OK);
					}
				}
			});
			return;
		}

		// Create hang up ServiceCommand
		int requestId = serviceHelper.createId();
		// The listener is added before runRequest so a fast service reply cannot arrive before
		// anyone is listening.
		Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new HangupActionCommand(this), requestId); //$NON-NLS-1$
		
		// Add listener to handle core hangup API call result 
		serviceHelper.addListener(new RcTelephonyServiceCallbackListener() {
			
			@Override
			public void onServiceCallback(int id, Intent requestIntent, int resultCode, Bundle data) {
				// Ignore callbacks for other requests
				if (requestId != id) {
					return;
				}
				// The listener removes itself after its own reply, so each hangup registers
				// exactly one short-lived listener.
				serviceHelper.removeListener(this);
				// Always check the result of asynchronous hangup operation
				if (resultCode == 1) {
					// remove call only when error happened
					PhoneManager.removeCall(RcTelephonyCall.this);
					setCallState(CallState.TERMINATED);
					Logger.w("remove call cause error with hangup happened, id: #" + getId()); //$NON-NLS-1$
				}
			}
		});
		
		// Execute hang up command
		serviceHelper.runRequest(requestId, i);
		
		// FINISHED marks a local hangup; onTerminated checks for it so that onFinished is not
		// reported a second time.
		setCallState(CallState.FINISHED);
		RcPhoneManager.deleteIncomingCallNotification();
		RcPhoneManager.updateActiveCallsCounter();

		// A terminate command follows the hangup, and it is not tied to this call.
		int requestId2 = serviceHelper.createId();
		i = serviceHelper.createIntent(WtlInstance.getContext(), new TerminateCallActionCommand(), requestId2); //$NON-NLS-1$
		serviceHelper.runRequest(requestId2, i);

		// Callbacks get SIP_OK right away, without waiting for the service to confirm the hangup.
		new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
			public void run() {
				if (telephonyCallback != null) {
					telephonyCallback.onFinished(SIP_OK);
				}
				if (globalTelephonyCallback != null) {
					globalTelephonyCallback.onFinished(SIP_OK);
				}
			}
		});
	}

	/**
	 * Call state accessor.
	 * 
	 * @return current state of the call
	 */
	@Override
	public synchronized CallState state() {
		return callState;
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#subscribe(com.ixlevan.wtl.client.TelephonyCallback)
	 */
	@Override
	public void subscribe(TelephonyCallback callback) {
		telephonyCallback = callback;
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#subscribeGlobal(com.ixlevan.wtl.client.TelephonyCallback)
	 */
	@Override
	public void subscribeGlobal(TelephonyCallback callback) {
		globalTelephonyCallback = callback;
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#getMedia()
	 */
	@Override
	public MediaControls getMedia() {
		return mediaControls;
	}

	/**
	 * Sets the call id.
	 * 
	 * @param callId
	 *            the new call id
	 */
	private void setCallId(String callId) {
		callInfo.setCallId(callId);
	}

	/**
	 * Sets the display name for remote side.
	 * 
	 * @param name
	 *            the new display name
	 */
	private void setDisplayName(String name) {
		callInfo.setDisplayName(name);
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.internal.TelephonyInternalCallbacks#onAccepted(java.lang.String)
	 */
	@Override
	public void onAccepted(String callId) {
		Logger.v(String.format("onAccepted callback start, call #%d", getId())); //$NON-NLS-1$

		// The call id is stored even when the call has already ended, so callInfo still carries
		// it.
		setCallId(callId);
		// A late accept after hangup or termination must not move the call back to TALK.
		if (state() == CallState.FINISHED || state() == CallState.TERMINATED) {
			return;
		}

		setCallState(CallState.TALK);

		// Posting to the main looper first and then to the serial executor keeps callbacks off the
		// main thread while keeping their order with other posted work.
		handler.post(new Runnable() {
			@Override
			public void run() {
				new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
					public void run() {
						if (telephonyCallback != null) {
							telephonyCallback.onConfirmed();
						}
						if (globalTelephonyCallback != null) {
							globalTelephonyCallback.onConfirmed();
						}
					}
				});
			}
		});
		Logger.v(String.format("onAccepted callback stop, call #%d", getId())); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.internal.TelephonyInternalCallbacks#onMedia(com.ixlevan.wtl.sdp.MediaInfo,
	 * com.ixlevan.wtl.sdp.MediaInfo)
	 */
	@Override
	public void onMedia(final MediaInfo local, final MediaInfo remote) {
		Logger.v(String.format("onMedia callback start, call #%d", getId())); //$NON-NLS-1$

		// Media info is kept even for an ended call, so the getters return the last reported
		// values.
		mediaInfoLocal = local;
		mediaInfoRemote = remote;

		if (state() == CallState.FINISHED || state() == CallState.TERMINATED) {
			Logger.v(String.format("onMedia callback stop, call #%d, state: %s", getId(), callState.name())); //$NON-NLS-1$
			return;
		}

		// Only the first media event sets the start time and MEDIA_ROUTED; a later one, such as in
		// TALK, keeps the original start time.
		if (state() == CallState.IN_PROGRESS || state() == CallState.INITIAL) {
			// elapsedRealtime is monotonic and counts deep sleep, so call duration is not affected
			// by wall-clock changes.
			startTime = SystemClock.elapsedRealtime();
			setCallState(CallState.MEDIA_ROUTED);
		}
		// Audio is started with true only for a sole call whose route was not set up yet; every
		// other case restarts it with false.
		if (PhoneManager.activeCalls().size() == 1 && !mediaControls.isMediaRouteInitialized()) {
			new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
				@Override
				public void run() {
					PhoneManager.startAudio(true);
					mediaControls.setMediaRouteInitialized(true);
				}
			});
		} else {
			new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
				@Override
				public void run() {
					PhoneManager.startAudio(false);
					mediaControls.setMediaRouteInitialized(true);
				}
			});
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
					public void run() {
						// The media listener is skipped while the call is on hold, but the routed
						// callbacks still fire.
						if (mediaListener != null && !getMedia().isHold()) {
							// The listener runs under the lock of the shared service helper, which
							// serializes media setup across calls.
							synchronized (WtlInstance.getServiceHelper()) {
								mediaListener.onMedia(local, remote);
							}
						}
						Logger.d("RcTelephonyCall->onMedia() media listener finished"); //$NON-NLS-1$

						if (telephonyCallback != null) {
							telephonyCallback.onMediaRouted();
						}
						if (globalTelephonyCallback != null) {
							globalTelephonyCallback.onMediaRouted();
						}
					}
				});
			}
		});
		Logger.v(String.format("onMedia callback stop, call #%d", getId())); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.internal.TelephonyInternalCallbacks#onTerminated(int, java.lang.String)
	 */
	@Override
	public void onTerminated(final int code, String reason) {
		Logger.v(String.format("onTerminated callback start, call #%d", getId())); //$NON-NLS-1$

		// The call is removed first so the active-call count below no longer includes it; zero
		// means audio can be stopped.
		PhoneManager.removeCall(this);
		Logger.i(String.format("terminate call with rcode = %d and reason: %s", code, reason)); //$NON-NLS-1$

		if (PhoneManager.activeCalls().size() == 0) {
			Logger.i("Stop audio because there is no active call"); //$NON-NLS-1$
			new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
				@Override
				public void run() {
					PhoneManager.stopAudio();
				}
			});
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				// The state is read on the main thread just before it is overwritten, so a hangup
				// already applied there counts as FINISHED.
				final CallState lastState = state();

				// A terminate command is sent only for calls that reached TALK or MEDIA_ROUTED.
				if (lastState == CallState.TALK || lastState == CallState.MEDIA_ROUTED) {
					int requestId = serviceHelper.createId();
					Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new TerminateCallActionCommand(), requestId);
					serviceHelper.runRequest(requestId, i);
				}

				setCallState(CallState.TERMINATED);
				// Kill notification when call terminated
				RcPhoneManager.deleteIncomingCallNotification();
				RcPhoneManager.updateActiveCallsCounter();

				// do not call any callbacks if this is called after hangup call
				if (lastState == CallState.FINISHED) {
					return;
				}

				new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
					public void run() {
						if (telephonyCallback != null) {
							telephonyCallback.onFinished(code);
						}
						if (globalTelephonyCallback != null) {
							globalTelephonyCallback.onFinished(code);
						}
					}
				});
			}
		});
		Logger.v(String.format("onTerminated callback stop, call #%d", getId())); //$NON-NLS-1$
	}

	/**
	 * Sets the on media listener.
	 * 
	 * @param l
	 *            the new on media listener
	 */
	public void setOnMediaListener(OnMediaListener l) {
		mediaListener = l;
	}

	/**
	 * Sets the incoming call.
	 * 
	 * @param isIncomingCall
	 *            the new incoming call
	 */
	public void setIncomingCall(boolean isIncomingCall) {
		callInfo.setIncoming(isIncomingCall);
		// Marking a call as outgoing keeps the existing callee; only the incoming case overwrites
		// it with the account user.
		if (isIncomingCall) {
			callInfo.setTo(account.getUsername());
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality is by id only; hashCode is not overridden to match.
		return o != null && o instanceof RcTelephonyCall && ((RcTelephonyCall) o).id == id;
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#getId()
	 */
	@Override
	public long getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#callInfo()
	 */
	@Override
	public CallInfo callInfo() {
		return callInfo;
	}

	/**
	 * Sets the call state.
	 * 
	 * @param callState
	 *            the new call state
	 */
	public synchronized void setCallState(CallState callState) {
		this.callState = callState;
		// The state change is logged inside the lock, so log order matches the order of state
		// changes.
		Logger.d(String.format("Call state changed on %s, #id=%d, #from=%s, #t=%s", callState.name(), getId(), callInfo.from(), callInfo.to())); //$NON-NLS-1$
	}

	/**
	 * Transfer call to destination.
	 * 
	 * @param to
	 *            the to
	 */
	@Override
	public void transfer(String to) {
		int requestId = serviceHelper.createId();
		Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new TransferActionCommand(to, this), requestId); //$NON-NLS-1$
		serviceHelper.runRequest(requestId, i);
		// The transfer flag is set as soon as the request is queued, before the service reports
		// any result.
		callInfo.setTransfered(true);
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#flip(java.lang.String)
	 */
	@Override
	public void flip(String to) {
		callInfo.setFlipped(true);
		// A flip is sent in-band as DTMF: "*" followed by the target, so "123" is sent as "*123".
		DtmfHelper dtmf = new DtmfHelper();
		dtmf.sendDtmf("*" + to); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#record(boolean)
	 */
	@Override
	public void record(boolean is_start) {
		int requestId = serviceHelper.createId();
		Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new RecordActionCommand(is_start, this), requestId); //$NON-NLS-1$
		serviceHelper.runRequest(requestId, i);
		// The recording flag is set right away, whatever result the service later returns.
		getMedia().setRecording(is_start);
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#getCallStartTime()
	 */
	@Override
	public long getCallStartTime() {
		return startTime;
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#getPrcHeader()
	 */
	@Override
	public String getPrcHeader() {
		return prcHeader;
	}

	/**
	 * Sets the prc header.
	 * 
	 * @param prcHeader
	 *            the new prc header
	 */
	void setPrcHeader(String prcHeader) {
		this.prcHeader = prcHeader;
	}

	/**
	 * Gets the media info local.
	 * 
	 * @return the media info local
	 */
	MediaInfo getMediaInfoLocal() {
		return mediaInfoLocal;
	}

	/**
	 * Gets the media info remote.
	 * 
	 * @return the media info remote
	 */
	MediaInfo getMediaInfoRemote() {
		return mediaInfoRemote;
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#getVoiceQualityLevel()
	 */
	@Override
	public int getVoiceQualityLevel() {
		// This returns the last known level; the new request updates it later through
		// setVoiceQualityLevel, so the first read after a change is one step behind.
		int requestId = serviceHelper.createId();
		Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new GetVoiceQuality(this), requestId); //$NON-NLS-1$
		serviceHelper.runRequest(requestId, i);
		return voiceQualityLevel;
	}

	/**
	 * Sets the voice quality level.
	 * 
	 * @param qosLevel
	 *            the new voice quality level
	 */
	public void setVoiceQualityLevel(int qosLevel) {
		voiceQualityLevel = qosLevel;
	}

	/**
	 * Sets whether this call is HD.
	 * 
	 * @param is_hd
	 *            true for an HD call
	 */
	public void setVoiceQualityIndicator(boolean is_hd) {
		this.is_hd = is_hd;
	}

	/* (non-Javadoc)
	 * @see com.ixlevan.wtl.client.TelephonyCall#getVoiceQualityIndicator()
	 */
	@Override
	public boolean getVoiceQualityIndicator() {
		return is_hd;
	}
}
