package com.ixlevan.android.voip;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.wtl.support.ContactInfo;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ixlevan.wtl.utils.PhoneStateChangedReceiver;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VoipCallStatusActivity extends SwipeBackActivity {

	public static boolean sVoipUnavailableShown = false;

	private IxleVanApp mIxleVanApp;
	private TelephonyManager mTelephonyMng;
	private TimeoutHandler mTimeoutHandler;
	private UiTransformer mUiTransformer;
	private String mOutboundCallerId = null;
	private ChangeQualityHandler mChangeQualityHandler;

	private int mAudioRoute;

	private  UIMessageHandler m_handler;

	private boolean mIsSupportCallControl = true;

	String to_number = null;
	String to_name = null;
	String callerId = null;

	private ImageView mQualityImageView;

	private TextView mCallDurationView;

	private TextView mNumberView;

	/*
	 * The current call.
	 */
	private TelephonyCall currentTelephonyCall;

	Map<Long,ContactInfo> contactInfoMap = new HashMap<Long,ContactInfo>();

	private RCMediaManager mMediaManager = null;


	private PhoneStateChangedReceiver.OnPhoneStateListener phoneStateListener = new PhoneStateChangedReceiver.OnPhoneStateListener() {

		@Override
		public void onPhoneStateChanged(final int state) {
			updateControls(null, false);
		}

	};



	private PowerManager.WakeLock mWakeLock;
	private ScreenLockerLayout screenLocker;
	private ProximityUtils proximity;




	/**
	 * Soft references let the activity be collected while messages are still queued; messages for
	 * a collected activity are dropped.
	 */
	private static class TimeoutHandler extends Handler {

		private final SoftReference<VoipCallStatusActivity> mActivity;

		public TimeoutHandler(final VoipCallStatusActivity activity) {
			mActivity = new SoftReference<VoipCallStatusActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final VoipCallStatusActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {

				// what 2 finishes the screen once, notifying the call-log poll policy first; a
				// repeated message after finishing does nothing.
				case 2:
					if (!activity.isFinishing()) {
                        CallLogPollPolicy.getInstance(activity).handleEvent(activity, 2);

						activity.finish();
						break;
					}
					break;

				case 3:
					// msg.obj must be a Long call id for what 3 and 4, otherwise the cast throws.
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

	private static class ChangeQualityHandler extends Handler {

		private final SoftReference<VoipCallStatusActivity> mActivityRef;

		public ChangeQualityHandler(final VoipCallStatusActivity activity) {
			mActivityRef = new SoftReference<VoipCallStatusActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final VoipCallStatusActivity activity = mActivityRef.get();
			if (activity != null) {
				// Dispatch is on arg1, not what; each code clears one in-progress flag so the
				// matching control can be used again.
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

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MktLog.i("[RC]VoipCallStatusActivity", "onCreate(): starting...");
		if (savedInstanceState != null) {
			MktLog.i("[RC]VoipCallStatusActivity",
					"onCreate(): Activity re-creation forbidden; FINISH");
 			// A restored instance is finished rather than rebuilt, so a call screen is only ever
 			// built from a fresh launch intent that names a live call.
 			finish();
		} else {

			sVoipUnavailableShown = false;
			mIxleVanApp = (IxleVanApp) getApplication();
			mMediaManager = mIxleVanApp.getMediaManager();
			mMediaManager
					.setAudioRouteChangedCallback(audioRouteChangedCallback);

			final int call_type = getIntent().getIntExtra(
					"com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", -1);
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
						if(TextUtils.isEmpty(to_name) && TextUtils.isEmpty(to_number)) {
							to_number = call.callInfo().to();
							to_name = call.callInfo().name();
						}
						if (to_name == null) {
							to_name = to_number;
						}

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
						cinfo.bindContact(id, new ContactInfo.OnBindingFinishListener() {

							@Override
							public void onFinished(long contactId) {
								if(currentTelephonyCall == null) {
									MktLog.e("[RC]VoipCallStatusActivity",
											String.format("bindContact onFinished(): On incorrect status. Why currentTelephonyCall==null  ??"));
								}else {
									// Runs asynchronously after binding; the lookup uses whichever
									// call is current at that moment, which may no longer be the
									// call this listener was bound for.
									final String name = contactInfoMap.get(currentTelephonyCall.getId()).getName();
									if(name != null) {
										to_name = name;
									}
								}
							}
						});
						setCurrentTelephonyCall(call);
						setCallListeners(call,false);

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

							// When the launched call already ended but others remain, the screen
							// switches to the first active call instead of closing.
							setCurrentTelephonyCall((TelephonyCall) PhoneManager
									.activeCalls().get(0));
							MktLog.e("[RC]VoipCallStatusActivity",
									String.format(
											"onCreate(): call #%d finished or terminated but there are any active calls: ",
											call.getId(),
											PhoneManager.activeCalls()
													.size()));
						}
						
						// Every other live call gets listeners and contact info and is put on
						// hold, so only the current call keeps media; INITIAL calls are skipped
						// because they have not started yet.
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
						
						final boolean checked_sip = RCMProviderHelper
								.isVoipSwitchedOn_UserVoip(this);
						final boolean checked_sip_incoming = RCMProviderHelper
								.isVoipSwitchedOn_UserIncomingCalls(this);
						// True only when VoIP is on but incoming VoIP calls are off; in that mode,
						// and while HTTP or SIP registration is not complete, the invite is
						// deferred until registration finishes.
						final boolean isOnlyOutboundCall = (checked_sip && !checked_sip_incoming) ? true
								: false;
						if (isOnlyOutboundCall
								|| HttpRegistrationManager.getInstance().isInProgress()
								|| !PhoneManager.registrationManager().isRegistred()) {
							// place the call once SIP registration completes
							if(!PhoneManager.registrationManager().isRegistred()) {
								Logger.d("WTL is not registred, try to send REGISTER");
							}
							if (!TextUtils.isEmpty(to_number)) {
								call.callInfo().setTo(to_number);
							}
							final AccountAuthority acc = AccountManagment
									.getAccount(IxleVanApp.getContextRC());
							final RegistrationManager.OnRegisterListener registerListener = new RegistrationManager.OnRegisterListener() {
								// Number and caller ID are captured when the listener is built, so
								// a later change to the fields (for example a contact name lookup)
								// does not alter the dialed values.
								final String numberCopy = to_number;
								final String callerIdCopy = callerId;

								@Override
								public void onRegisterComplete() {
									// The registration callback may arrive off the main thread;
									// the invite is posted to the main looper and skipped if the
									// WTL instance has since been torn down.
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
							// Counts calls that are neither FINISHED nor TERMINATED, and how many
							// of those are on hold, then broadcasts both totals. Example: one
							// talking and two held calls send total 3, on hold 2.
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

							// isProcessed guards against a second registration or listener for the
							// same outgoing call, e.g. when the activity is launched again for it;
							// the flag is set on every path that defers the invite.
							if ((call.state() == CallState.INITIAL)
									&& call.callInfo().isProcessed()) {
								Logger.i("Outgoing call has processed already. Do nothing");
							} else {
								// With no stored account, registration cannot be started here, so
								// the code waits on an existing registration through the listener.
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
							// Already registered and not restricted to outbound-only: the invite
							// goes out immediately.
							call.invite(to_number, callerId);
						}
					}
				}
			} else if (call_type == 2) {
				final long id = getIntent().getLongExtra(
						WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1L);
				final TelephonyCall call = PhoneManager
						.getTelephonyCallById(id);
				
				final ContactInfo currentContactInfo = new ContactInfo();
				// The entry is stored before the null check, so an invalid id still leaves an
				// entry under that id until the activity finishes.
				contactInfoMap.put(id, currentContactInfo);
				if (call == null) {
					MktLog.e("[RC]VoipCallStatusActivity",
							String.format("onCreate(): invalid callId: %d", id));
					finish();
					return;
				} else {
					setCurrentTelephonyCall(call);
					setCallListeners(call,false);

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

						setCurrentTelephonyCall((TelephonyCall) PhoneManager.activeCalls()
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
					
					// For incoming calls the remote party is the caller, so the "to" fields hold
					// the "from" side.
					to_number =  call.callInfo().from();
					to_name = call.callInfo().name();
					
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
											// The view may not exist yet if binding finishes
											// before buildLayout runs; to_name is still updated
											// for later display.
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

			mTimeoutHandler = new TimeoutHandler(this);
			m_handler = new UIMessageHandler(this);
			mChangeQualityHandler = new ChangeQualityHandler(
					this);
			mIsSupportCallControl = true;
			final int rotate = DeviceUtils.getDisplayOrientation(this);
			buildLayout(rotate);
			// Keeps the screen on and shows the call over the lock screen for the duration of the
			// call.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
			mTelephonyMng = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mAudioRoute = 0;
			
			mUiTransformer = new UiTransformer(
					getWindow().getDecorView().findViewById(
							android.R.id.content), this);

			sipBinderConnection();


			mMediaManager.startDoubleCheckCallTimer();
			PhoneManager.startCheckAudioDeviceRefShortTimer();

			checkAndShowDialog(getIntent());
		}
	}




	@Override
	protected void onStart() {
		super.onStart();
		// m_handler is null when onCreate finished early, so this guard skips all call UI setup in
		// that case.
		if (m_handler != null) {
			// Duration, quality and secure indicators are hidden until the call is actually
			// connected.
			if (currentTelephonyCall.state() == CallState.INITIAL
					|| currentTelephonyCall.state() == CallState.IN_PROGRESS
					|| currentTelephonyCall.state() == CallState.TERMINATED
					|| currentTelephonyCall.state() == CallState.FINISHED) {
				setCallDurationViewVisibility(View.INVISIBLE);
				setQualityIndicator(-1);
				setSecureIndicatorVisibility(View.INVISIBLE);
			}
			if (currentTelephonyCall.state() != CallState.TERMINATED
					&& currentTelephonyCall.state() != CallState.FINISHED) {
				try {
					// Schedules the first duration update after one second and a second message
					// after 15 seconds; both are removed in onStop, so they only run while the
					// activity is visible.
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
				// Paired with removal in onStop; registering only for unfinished calls keeps ended
				// calls from refreshing controls.
				PhoneStateChangedReceiver.addListener(phoneStateListener);
			} else {
				mQualityImageView.setVisibility(View.INVISIBLE);
				mCallDurationView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removal runs even if the listener was never added, so it must tolerate an unknown
		// listener.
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
	 * Only the first matching flag is handled, in the order unavailable, country blocking, WWAN
	 * disabled.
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

	private void sipBinderConnection() {
		acquireResources();

		MktLog.i("[RC]VoipCallStatusActivity", "onCreate(): finished");
	}

	private void acquireResources() {
		// The wake lock turns the screen on when acquired and keeps it lit briefly after release;
		// it is acquired only if not already held.
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE
						| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"IxleVan VoIP Call");
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			MktLog.i("[RC]VoipCallStatusActivity", "Acquire Wake Lock");
			mWakeLock.acquire();
		}
		// Proximity screen locking is used only on phones, where the device is held to the ear.
		if (!ActivityUtils.isTablet()) {
			proximity = new ProximityUtils(this);
			proximity.setLockerLayout(screenLocker);
			lockScreen(4);
		}
	}

	private void releaseResources() {
		// Release is guarded by isHeld so a second call, or a call after a failed acquire, does
		// not throw.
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

}
