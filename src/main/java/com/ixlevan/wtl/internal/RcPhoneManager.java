/*
 * Connects SIP signalling, through the static RcSipWrapper calls, to a single shared MediaEngine
 * that carries call audio. init must run first: it registers the context, creates the engine and
 * its stream, and starts listening for audio-route broadcasts and system-setting changes; dispose
 * undoes this and clears the engine. Outgoing calls also need initUac. call and answer attach a
 * media listener that rebinds the stream whenever media info arrives, and terminateCall releases
 * the audio once no call is still live. Static helpers count calls and send notification
 * broadcasts as serial AsyncTask work.
 */
package com.ixlevan.wtl.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.ixlevan.webrtc.MediaEngine;
import com.ixlevan.webrtc.NativeWebRtcContextRegistry;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.CallingMode;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.AccountManagment;

import java.util.concurrent.atomic.AtomicInteger;

public class RcPhoneManager {
	private static final String TAG = "RcPhoneManager";
	/**
	 * Set true only when RcSipWrapper.initUac returns a positive value; disposeUac and a failed
	 * init clear it, and call refuses to run while it is false.
	 */
	private boolean isInitedUac;
	/**
	 * Incremented for each hold request, so every request passed to RcSipWrapper.hold gets a new
	 * id, starting at 1.
	 */
	AtomicInteger internalId = new AtomicInteger();	

	private static final int LEVEL_FAILED = -1;
	
	
	private Context context = null;

	//audio control
	private NativeWebRtcContextRegistry contextRegistry = null;
	/**
	 * Null before init and after dispose; most public methods throw IllegalStateException while it
	 * is null, and the deferred callbacks check it again before use.
	 */
	private MediaEngine mediaEngine = null;
	private AudioManager audioManager = null;
	private AudioRouterChangeBroadcastReciever audioRouterChangeBroadcastReciever = null;
	/**
	 * Main-thread handler shared by all instances, used to post mute and calling-mode work onto
	 * the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	 Handler mHandler;	
	private ContentObserver mVolumeObserver = new ContentObserver(mHandler) {        
	    @Override
	    public void onChange(boolean selfChange) {
	        super.onChange(selfChange);
	        Log.d(TAG, "Volume is changed");
	        // Re-routes audio only when the engine's current volume grade differs from the
	        // built-in receiver grade; other setting changes only produce the log line.
	        if (mediaEngine!=null && context != null  && mediaEngine.getCurrentVolGrade() != mediaEngine.VolGrade_Builtin(context)) {
				updateAudioSettings();
	        }
	    }
	};
	/**
	 * The media listener is attached before the INVITE is sent, so media info negotiated for this
	 * call reaches the engine. SIP failures are logged and not rethrown.
	 */
	public void call(String number, final String realm, int rtpport, final RcTelephonyCall call) {
		if (isInitedUac == false) {
			throw new IllegalStateException("UAC must be initialized first");
		}
		
		if (mediaEngine == null) {
			throw new IllegalStateException("MediaEngine must be inited first");
		}
		
		Logger.d(String.format("Start call, #port: %d", rtpport));
		setMediaListener(call);
		try {
			RcSipWrapper.invite(number, realm, rtpport, call, call.getId());
		} catch (WtlException e) {
			Logger.w(TAG, "CALL, #error", e);
		}
	}

	/**
	 * Unlike call, this does not check isInitedUac, only that the engine exists.
	 */
	public void answer(int rtpport, final RcTelephonyCall call) {		
		if (mediaEngine == null) {
			throw new IllegalStateException("MediaEngine must be inited first");
		}
		
		Logger.d(String.format("Start listen audio, #port: %d", rtpport));
		setMediaListener(call);
		try {
			RcSipWrapper.answer(call.getId(), rtpport);
		} catch (WtlException e) {
			Logger.w(TAG, "ANSWER, #error", e);
		}
	}
	
	/**
	 * On each media update the listener stops any running stream, applies media settings, unbinds
	 * a bound stream, binds the new local and remote endpoints, restores mute, applies call
	 * settings and the audio route, then starts the stream unless the call is on hold.
	 */
	private void setMediaListener(final RcTelephonyCall call) {
		call.setOnMediaListener(new OnMediaListener() {			
			@Override
			public void onMedia(MediaInfo local, MediaInfo remote) {
				if (mediaEngine == null) {
					Logger.w("onMedia(); Media engine not initialized.");
					return;
				}
				
				Logger.v("start onMediaListener()->onMedia(), call #" + call.getId());
				
				try {
					// A return of 0 from canStopMediaStream means a stream can be stopped. If
					// stopping fails, the error is logged and the rebind below still runs.
					if (0 == mediaEngine.canStopMediaStream()) {
						mediaEngine.stopMediaStream();
					}
					Logger.d("stopMediaStream() invoked");
				} catch (WtlException e) {
					Logger.e(TAG, "stopMediaStream error", e);
				}
				
				try {
					
					mediaEngine.setMediaSettings();
					Logger.d("setMediaSettings() invoked");
				

					int isBound = mediaEngine.isBoundMediaStream();
					if (0 == isBound) {
						mediaEngine.unbindMediaStream();
						Logger.d("unbindMediaStream() invoked");
					}
					
					// The last argument is true only when the account's media mode is SECURE,
					// which asks for a secure stream.
					mediaEngine.bindMediaStream(local, remote, AccountManagment.getAccount(
                        WtlInstance.getContext()).getMediaMode().equals(AccountAuthority.MediaMode.SECURE));
					// After the rebind, a muted call has its mute state applied again on the main
					// thread. Unmuted calls are left as they are.
					handler.post(new Runnable() {public void run() {
						if (call.getMedia().isMute()) {
							call.getMedia().setMute(
								call.getMedia().isMute());
						}
					}});
					
					mediaEngine.setMediaCallSettings();
					updateAudioSettings();					
					// A held call stays bound but silent; hold(false) starts the stream later.
					if (!call.getMedia().isHold()) {
						mediaEngine.startMediaStream();
					}
					Logger.d(String.format("Start send audio, #remote: %s", remote));
					Logger.v("stop onMediaListener()->onMedia(), call #" + call.getId());		
				} catch (WtlException e) {
					Logger.e(TAG, "error setup mediaEngine", e);
				} catch (Exception e) {
                            	    // Any other exception is logged together with the current
                            	    // context, so a failure here never leaves the listener.
                            	    Logger.e(TAG, "error onMedia: context=" + WtlInstance.getContext(), e);
	        	        }
			}
		});
		
	}
	
	/**
	 * Calls in the INITIAL, FINISHED or TERMINATED state are ignored. Otherwise the engine
	 * switches to this call's stored media: stop, unbind if bound, bind, start. The switch runs on
	 * SERIAL_EXECUTOR, so switches finish in the order they were requested.
	 */
	public void setActiveCall(final RcTelephonyCall call) {
		if((call.state() != CallState.INITIAL)
			&& (call.state() != CallState.FINISHED)
			&& (call.state() != CallState.TERMINATED)){
			Logger.i("start setActiveCall on thread + " + Thread.currentThread().getName() );
			RcTelephonyCall.AsyncCallbacksExecutor exec = new RcTelephonyCall.AsyncCallbacksExecutor();
			exec.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,new Runnable(){
				@Override
				public void run(){
					// The local copy ensures the null check and every call below use the same
					// engine, even if dispose clears the field meanwhile.
					final MediaEngine engine = mediaEngine;
					if (engine == null) {
						Logger.w("setActiveCall(); Media engine not initialized.");
						return;
					}
					try{
						engine.stopMediaStream();
						Logger.d("Stop current media stream");
						int isbound = engine.isBoundMediaStream();
						if (0 == isbound) {
							engine.unbindMediaStream();
							Logger.d("unbindMediaStream() invoked");
						}

						engine.bindMediaStream(call.getMediaInfoLocal(), call.getMediaInfoRemote(), AccountManagment.getAccount(WtlInstance.getContext()).getMediaMode().equals(AccountAuthority.MediaMode.SECURE));
						Logger.d("Bind media stream");

						engine.startMediaStream();
						Logger.d("Start media stream");
					} catch (WtlException e) {
						Logger.e(TAG,  "mediaEngine start media stream error", e);
					}
				}});
		}
	}

	/**
	 * The context is stored and the registry is created before the null check, so a null context
	 * throws WtlException and leaves those fields set. The registry is registered before the
	 * MediaEngine is created.
	 */
	public void init(Context context) throws WtlException {
		this.context = context;
		//audio control
		contextRegistry = new NativeWebRtcContextRegistry();
		
		if (context == null) {
			Logger.w("Context must be not null!");
			throw new WtlException("Context must be not null!");
		}
		contextRegistry.register(context);
		
		mediaEngine = new MediaEngine(context);
		mediaEngine.create();
		mediaEngine.createMediaStream();
		Logger.v( "Init MediaEngine");
		
		audioManager = (android.media.AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		audioRouterChangeBroadcastReciever = new AudioRouterChangeBroadcastReciever();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WtlInstance.ACTION_VOIP_AUDIO_ROUTE_CHANGE);
		// The receiver calls updateAudioSettings whenever
		// WtlInstance.ACTION_VOIP_AUDIO_ROUTE_CHANGE is broadcast.
		context.registerReceiver(audioRouterChangeBroadcastReciever, intentFilter);

		context.getContentResolver().
				registerContentObserver(Settings.System.CONTENT_URI, true, mVolumeObserver);
		Log.d(TAG, "start the volume observer");        
    }
	
	public void sendDtmf(String key) {
		if (mediaEngine == null) {
			throw new IllegalStateException("MediaEngine must be inited first");
		}
		// A null key is silently ignored; engine errors are logged, not thrown.
		if (key != null) {
			try {
				mediaEngine.sendDtmf(key);
			} catch (WtlException e) {
				Logger.e(TAG,  "mediaEngine sendDtmf error", e);
			}
		}
	}
	
	public void sendSipMessage(String phoneNumber, String message) {
		try {
			RcSipWrapper.sendSipMessage(phoneNumber, message);
		} catch (WtlException e) {
			Logger.w(TAG, "SEND SIP MESSAGE, #error: ", e);
		}
	}
	
	public void mediaControls(boolean isMuted) {
		if (mediaEngine == null) {
			throw new IllegalStateException("MediaEngine must be inited first");
		}
		try {
			mediaEngine.setMute(isMuted);
		} catch (WtlException e) {
			Logger.e(TAG,  "mediaEngine.setMute error", e);
		}
	}
	
	
	/**
	 * The UAC is torn down first, then the engine and the registry. The receiver and the observer
	 * are unregistered together, only while the receiver is still set. A second call throws,
	 * because the engine is cleared here.
	 */
	public void dispose() {
		if (mediaEngine == null) {
			throw new IllegalStateException("MediaEngine must be inited first");
		}
		disposeUac();
		mediaEngine._dispose();
		contextRegistry.unRegister();
		Logger.v("Dispose context from MediaEngine");
		
		if (context != null) {
			if (audioRouterChangeBroadcastReciever != null) {
				context.unregisterReceiver(audioRouterChangeBroadcastReciever);
				audioRouterChangeBroadcastReciever = null;
                context.getContentResolver().
						unregisterContentObserver(mVolumeObserver);
			}
		}
		mediaEngine = null;
		WtlInstance.setPhoneManageDisposed(true);

		Logger.v("PhoneManager.dispose() success.");
	}
	
	public void register() {
		try {
			RcSipWrapper.register();
		} catch (WtlException e) {
			Logger.w(TAG, "REGISTER, #error", e);
		}
	}
	
	public void unregister() {
		try {
			RcSipWrapper.unregister();
		} catch (WtlException e) {
			Logger.w(TAG, "UNREGISTER, #error", e);
		}
	}
	
	/**
	 * Returns 0 on success and 1 when the wrapper throws.
	 */
	public int hangup(TelephonyCall call) {
		int result = 0;
		try {
			RcSipWrapper.hangup(call.getId());
		} catch (WtlException e) {
			Logger.w(TAG, "HANGUP, #error", e);
			result = 1;
		}
		return result;
	}
	
	/**
	 * The stream is stopped or started right after the request is sent, without waiting for
	 * asyncResult. If the wrapper throws, the stream is not touched.
	 */
	public void hold(final long callId, final boolean hold, AsyncCommandResult asyncResult) {
		try {
			RcSipWrapper.hold(callId, hold, asyncResult, internalId.incrementAndGet());
			if(hold) {
				Logger.i("StopMediaStream due to hold=" + hold);
				mediaEngine.stopMediaStream();
			} else {
				Logger.i("StartMediaStream due to hold=" + hold);
				mediaEngine.startMediaStream();
			}
		} catch (WtlException e) {
			Logger.w(TAG, "hold on call " + callId + "failed", e);
		}
	}
	
	public void record(final long callId, final boolean record, AsyncCommandResult asyncResult){
		try {
			RcSipWrapper.record(callId, record, asyncResult);
		} catch (WtlException e) {
			Logger.w(TAG, "record on call " + callId + "failed", e);
		}
	}
	
	/**
	 * Does nothing if already initialised. A non-positive result from the wrapper leaves the flag
	 * false with no error report. An exception reports a port conflict through ErrorHandler.
	 */
	public void initUac(final AccountAuthority acc) {
		if(isInitedUac) {
			Logger.d("UAC already inited");
		} else {
			try {
				if (RcSipWrapper.initUac(acc.getUsername(),
						acc.getPassword(), 
						acc.getAuthorizationId(), 
						acc.getHost(), 
						acc.getProxy(), 
						acc.getTransport()) > 0) {
					isInitedUac = true;
				}
			} catch (WtlException e) {
				isInitedUac = false;
				ErrorHandler.error("TCP port 5060 has already used by another app");
				Logger.w(TAG, "Init UAC, #error", e);
			}
		}
	}
	
	public void disposeUac() {
		// The flag is cleared before the wrapper call, so it stays false even if the teardown
		// fails.
		isInitedUac = false;
		try {
			RcSipWrapper.disposeUac();
		} catch (WtlException e) {
			Logger.w(TAG, "DISPOSE UAC, #error", e);
		}
	}
	
	/**
	 * Audio is released only when every call in PhoneManager.calls() is FINISHED or TERMINATED.
	 * For example, one terminated call plus one held call keeps the media alive. An empty list
	 * counts as no live calls.
	 */
	public void terminateCall() {
		if (mediaEngine == null) {
			throw new IllegalStateException("MediaEngine must be inited first");
		}
		
		//if we have no more active calls in adapter, we need to free audio 
		boolean needStopMedia = true;
		for (TelephonyCall call : PhoneManager.calls()) {
			if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) { 
				needStopMedia = false;
			}
		}
		if (needStopMedia) {
			Logger.d("we need to stop media");
			try {
				mediaEngine.unsetMediaCallSettings();
				mediaEngine.stopMediaStream();
				mediaEngine.unbindMediaStream();

				// unsetMediaSettings runs 350 ms later on the main thread, after the stream has
				// been unbound. It checks the field again because dispose may have cleared the
				// engine by then.
				new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
						new Runnable() {
							@Override
							public void run() {
								try {
									if (mediaEngine != null) {
										mediaEngine.unsetMediaSettings();
									}
								} catch (WtlException e) {
									Logger.e(TAG,  "mediaEngine.unsetMediaSettings error", e);
								}
							}
						}
						, 350);
			} catch (WtlException e) {
				Logger.e(TAG, "mediaEngine stop error", e);
			}
		}
	}
	
	public void transfer(long callId, String transferTo) {
		try {
			RcSipWrapper.transfer(callId, transferTo);
		} catch (WtlException e) {
			Logger.w(TAG, "TRANSFER, #error", e);
		}
	}
		
	/**
	 * Passes connectivity and IP version to the SIP stack; failures are only logged.
	 */
	public void networkChage(boolean isConnected, int ipVersion) {
		try {
			RcSipWrapper.networkChange(isConnected, ipVersion);
		} catch (WtlException e) {
			Logger.w(TAG, "NETWORK CHANGE, #error", e);
		}
	}
	public void networkTypeChange(int ipVersion) {
		try {
			RcSipWrapper.networkTypeChange(ipVersion);
		} catch (WtlException e) {
			Logger.w("NETWORK TYPE CHANGE, #error", e);
		}
	}

	/**
	 * Update calls UI.
	 */
	static void updateActiveCallsCounter() {
		// Counts the calls that are neither FINISHED nor TERMINATED, and the held calls among
		// them. With none live, it disables the calling mode on the main thread and broadcasts
		// zero counts once that completes. Otherwise it broadcasts the counts at once.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... v) {
				int activeCallsCounter = 0;
				int onHoldCallsCounter = 0;

				for (TelephonyCall call : PhoneManager.calls()) {
					if (call.state() != CallState.FINISHED
							&& call.state() != CallState.TERMINATED) { // skip
																		// notification
																		// for
																		// canceled
																		// or
																		// terminated
						activeCallsCounter++;
						if(call.getMedia().isHold()){
							onHoldCallsCounter++;
						}
					}
				}

				// Held calls are counted only among live ones, so this branch is taken exactly
				// when no call is live.
				if (activeCallsCounter == 0 && onHoldCallsCounter == 0) {
                	handler.post(new Runnable(){
						@Override public void run() {
							WtlInstance.mode().disable(new CallingMode.OnCallingModeListener() {
								@Override
								public void onComlete(boolean result) {						
									Intent iVoipNumberCallsChanged = new Intent(
											WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
									iVoipNumberCallsChanged
											.putExtra(
													WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL,
													0);
									iVoipNumberCallsChanged
									.putExtra(
											WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD,
											0);
									WtlInstance.getContext().sendBroadcast(
											iVoipNumberCallsChanged);
								}
							});
						} });
				} else {
					Intent iVoipNumberCallsChanged = new Intent(
							WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
					iVoipNumberCallsChanged
							.putExtra(
									WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL,
									activeCallsCounter);
					iVoipNumberCallsChanged
							.putExtra(
									WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD,
									onHoldCallsCounter);
					WtlInstance.getContext().sendBroadcast(
							iVoipNumberCallsChanged);
				}

				// Separate from the counts: a list that still holds finished calls gets the
				// zero-count broadcast but not this one. This broadcast is sent only when the list
				// is empty.
				if (PhoneManager.calls().size() == 0) {
					Intent iDestroyNotification = new Intent(
							WtlInstance.ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED);
					WtlInstance.getContext().sendBroadcast(iDestroyNotification);
				}

				return null;
			}

		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Null calls and calls that are FINISHED or TERMINATED get no notification. Otherwise the
	 * broadcast, carrying the call id and the current elapsedRealtime as start time, is queued on
	 * the serial executor.
	 */
	public static void setIncomingCallNotification(final TelephonyCall call, final int activeCalls) {
		if (call == null) {
			return;
		}
		if (call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				Intent notification_intent = new Intent(
						WtlInstance.ACTION_VOIP_NOTIFY_INCOMING_CALL);
				notification_intent.putExtra(
						WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
				notification_intent
						.putExtra(
								WtlInstance.EXTRA_VOIP_INCOMING_CALL_START_TIME,
								SystemClock.elapsedRealtime());
				WtlInstance.getContext().sendBroadcast(notification_intent);
				return null;
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	public static void deleteIncomingCallNotification() {
		Intent destroy_intent = new Intent(
				WtlInstance.ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL);
		// Sent at once on the calling thread, without the executor used above.
		WtlInstance.getContext().sendBroadcast(destroy_intent);
	}

	/**
	 * The arrays are filled by the engine; without an engine they are left untouched.
	 */
	public void getVoiceQuality(int[] voiceQuality,boolean[] isHd) throws WtlException {
		if(mediaEngine != null){
			mediaEngine.getVoiceQuality(voiceQuality, isHd);
		}
	}
	
	/**
	 * Route priority: speakerphone first, then an A2DP or wired headset, else the built-in
	 * receiver. Nothing happens before init or after dispose; engine errors are logged.
	 */
	public void updateAudioSettings() {
		if ((audioManager != null) && (mediaEngine != null)) {
			try {
		    if (audioManager.isSpeakerphoneOn()) {
		    		Logger.d("AUDIO ROUTER CHANGE: setSpeakerMode");
		        mediaEngine.setSpeakerMode(context);
		    }
		    else {
					if (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn()) {
						Logger.d("AUDIO ROUTER CHANGE: setHeadsetMode");
						mediaEngine.setHeadsetMode(context);
					} else {
					    Logger.d("AUDIO ROUTER CHANGE: setBuiltinReciverMode");
		    			mediaEngine.setBuiltinReciverMode(context);

					}
				}
			} catch (WtlException e) {
				Logger.e(TAG, "NETWORK CHANGE, #error", e);
			}
		}
	}
	
	public int GetAudioDeviceRef() {
	    // Always returns 0.
	    return 0;
	}
	
	/**
	 * Inner class, so updateAudioSettings runs against the outer manager's engine and audio
	 * manager.
	 */
	private class AudioRouterChangeBroadcastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (WtlInstance.ACTION_VOIP_AUDIO_ROUTE_CHANGE.equals(action)) {
                updateAudioSettings();
            }
        }
	}

}
