/*
 * Reacts to connectivity broadcasts in rounds: first a database reconnect in the background, then,
 * on the main thread, HTTP re-registration and a restart or update of the telephony layer for the
 * new network. onReceive marks a change as pending and starts DoWorkForNetworkChange unless a
 * round is already running. A round clears the pending mark, does the database step in
 * doInBackground, handles the network in onPostExecute, and starts another round if a broadcast
 * arrived in the meantime. The two static flags are shared by all receiver instances and read by
 * IsNetworkReady. On mobile data with the user's VoIP-over-cellular switch off, live calls are
 * hung up and the telephony layer is disposed.
 */
package com.ixlevan.android.wtl.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallInfo;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.utils.NetUtils;

import java.util.Collection;
import java.util.Iterator;

public class NetworkChangeReceiver extends BroadcastReceiver {

	/**
	 * Set by each broadcast that gets through and cleared when a round starts. If it is true when
	 * a round ends, another broadcast came in during that round.
	 */
	private static boolean is_network_changed = false;
	/**
	 * Set from doInBackground and cleared at the end of onPostExecute. While it is true, onReceive
	 * leaves the work to the running round.
	 */
	private static boolean is_doing_for_network_changed = false;

	/**
	 * Context of the latest broadcast, used when a round starts itself again.
	 */
	static Context appcontext = null;

	/**
	 * Only writes to is_network_changed are made under this lock; the other flag and all reads are
	 * not.
	 */
	static Object networkChangeLock = new Object();
	public NetworkChangeReceiver() {

	}

	/**
	 * Decides by network type. On mobile data with VoIP over cellular switched off, it ends calls
	 * and disposes the telephony layer. In every other case it asks for HTTP registration, then
	 * either updates an initialized layer for the new network or initializes and restarts it.
	 */
	private void handleActiveNetwork(Context context, ConnectionInfoManager cim, NetworkInfo ni) {
		final int networkType = cim.getCurrentNetworkType();
		MktLog.d("[RC]NetworkChangeReceiver", "Internet connection ["
				+ NetUtils.getNetworkTypeName(networkType) + "] active, " + ni.toString());
		MktLog.d("[RC]NetworkChangeReceiver", "appcontext=" + appcontext + " context=" +context);

		if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			if (!RCMProviderHelper.isVoipSwitchedOn_User3g4g(context)) {
				MktLog.i("[RC]NetworkChangeReceiver", "Internet connection ["
						+ NetUtils.getNetworkTypeName(networkType)
						+ "] active, but the VoIP over WWAN is disable.");
				try {
					if (WtlInstance.isInitialized() && !WtlInstance.isDisposingState()) {
						boolean needNotify = false;
						// Every call not FINISHED or TERMINATED is hung up, and the call screen is
						// shown only if at least one call was.
						for (TelephonyCall call : PhoneManager.calls()) {
							if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
								needNotify = true;
								call.hangUp();
							}
						}
						if (needNotify) {
							notifyCallScreenForVoIPOverWWANDisable(context);
						}
						// The layer is disposed even when no call was live.
						WtlInstance.dispose();
					}
				} catch (Exception ex) {
					MktLog.e("[RC]NetworkChangeReceiver", "WtlInstance.dispose() error !isVoipSwitchedOn_User3g4g", ex);
				}

			} else {
				HttpRegistrationManager.getInstance().register();
				if (WtlInstance.isInitialized()) {
				    try {
				        CodecHelper.updateCodecList(context);
				        PhoneManager.networkChange(true, networkType);
                        // The cellular time in the status notification is updated only while some
                        // call is still live.
                        if (haveCalls()) {
                            RcmStatusNotification.getInstance().updateCellularTime(ni.getType());
                        }
				    } catch (Exception ex) {
				        MktLog.e("[RC]NetworkChangeReceiver", ex.getMessage());
				        MktLog.e("[RC]NetworkChangeReceiver", "error isVoipSwitchedOn_User3g4g", ex);
				    }
				}
				else {
					// The layer is initialized with the application context rather than the
					// broadcast context.
					WtlInstance.initialize(IxleVanApp.getContextRC(), false);
					WtlInstance.processRestart(IxleVanApp.getContextRC());
                    CodecHelper.updateCodecList(context);
                }
			}
		} else {
			HttpRegistrationManager.getInstance().register();
            if (WtlInstance.isInitialized()) {
                try {
                    CodecHelper.updateCodecList(context);
                    PhoneManager.networkChange(true, networkType);
                    if (haveCalls()) {
                        RcmStatusNotification.getInstance().updateCellularTime(ni.getType());
                    }
                } catch (Exception ex) {
                    MktLog.e("[RC]NetworkChangeReceiver", "error !ConnectivityManager.TYPE_MOBILE", ex);
                }
            }
            else {
                WtlInstance.initialize(IxleVanApp.getContextRC(), false);
                WtlInstance.processRestart(IxleVanApp.getContextRC());
            }
        }
	}

	private void handleInactiveNetwork() {
		MktLog.i("[RC]NetworkChangeReceiver", "Internet connection "
				+ "inactive");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MktLog.d("[RC]NetworkChangeReceiver", "network changed: " + NetworkUtils.getNetworkState(context));

        // Broadcasts are dropped while the current mailbox ID is 0. In that case no change is
        // marked pending and no round runs.
        if (CurrentUserSettings.getSettings(context).getCurrentMailboxId() == 0l) {
            MktLog.d("[RC]NetworkChangeReceiver", "Drop network change event when the mailbox ID is invalid.");
            return;
        }

		if(networkChangeLock != null) {
			synchronized (networkChangeLock) {
				is_network_changed = true;
			}
		}else {
			MktLog.d("[RC]NetworkChangeReceiver", "the network lock is not initiated");
			is_network_changed = true;
		}
		appcontext = context;

		// The running round will see is_network_changed at its end and start another round, so
		// this broadcast still gets handled.
		if (is_doing_for_network_changed) {
			MktLog.d("[RC]NetworkChangeReceiver", "is_network_changed=" + is_network_changed + " is_doing_for_network_changed=" + is_doing_for_network_changed + ". Will try it later...");

			return;
		}

		// With no network at all, calls still being set up are ended at once on the receiving
		// thread, before the round starts.
		if (NetworkUtils.getNetworkState(context) == NetworkUtils.NetworkState.NONE) {
			EndConnectingCalls();
		}

		DoWorkForNetworkChange(appcontext);
	}

	private void DoWorkForNetworkChange(final Context context){
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The network is read once, when the round is scheduled. Both doInBackground and
		// onPostExecute use this snapshot even if the network changes while the task runs.
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				MktLog.i("[RC]NetworkChangeReceiver", "Start to process a new job for the network change... task=" + this.toString());

				if(networkChangeLock != null) {
					synchronized (networkChangeLock) {
						// Cleared at the start of the round, so a change arriving during it is
						// seen in onPostExecute.
						is_network_changed = false;
					}
				}else {
					MktLog.d("[RC]NetworkChangeReceiver", "the network lock is not initiated");
					is_network_changed = false;
				}
				is_doing_for_network_changed = true;
				MktLog.d("[RC]NetworkChangeReceiver", "is_network_changed=" + is_network_changed + " set by doInBackground.  is_doing_for_network_changed=" + is_doing_for_network_changed + ". Doing...");

				if(activeNetwork!= null && activeNetwork.getState() == NetworkInfo.State.CONNECTED)
				{
					// The database reconnect is tried only for an encrypted user setup with no
					// internal application error recorded.
					if (CurrentUserSettings.getSettings(context).isEncrypted()
							&& !GeneralSettings.getSettings().getInternalApplicationError()) {
						//try reconnect database if it is disconnected
						RCMProviderHelper.tryReconnectDatabaseIfNeeded(context);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				MktLog.d("[RC]NetworkChangeReceiver", "executing: " + String.valueOf(activeNetwork));
				ConnectionInfoManager cim = new ConnectionInfoManager(context);
				// This check accepts connecting as well as connected, while the database step
				// needed CONNECTED. A network that is still connecting is therefore handled as
				// active.
				if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
					handleActiveNetwork(context, cim, activeNetwork);
				} else if (RCMProviderHelper.isVoipSwitchedOn_User3g4g(context)
						&& cim.isMobileDataEnable()
						&& cim.isMobileNetworkAvailable()) {
					MktLog.i("[RC]NetworkChangeReceiver", "Internet connection "
							+ "inactive"
							+ ", but "
							+ "the mobile data is enable and mobile network is available.");
				} else {
					handleInactiveNetwork();
				}

				is_doing_for_network_changed = false;
				if(is_network_changed) {
					MktLog.i("[RC]NetworkChangeReceiver", "Network is changed again. Let us do it again.");
					// Restarts with the latest broadcast's context. The new round reads the
					// network again.
					DoWorkForNetworkChange(appcontext);
				}

				MktLog.i("[RC]NetworkChangeReceiver", "Finished one round of doing the job for the network change!!!. task=" + this.toString());

			}
		};

		asyncTask.execute();

	}


	/**
	 * Counts calls that are not FINISHED or TERMINATED, held calls included, and returns true if
	 * there is at least one. holding is counted only among live calls, so holding != 0 already
	 * implies active != 0.
	 */
	private boolean haveCalls() {
		int active = 0;
		int holding = 0;
		final Collection<TelephonyCall> calls = PhoneManager.calls();
		for (TelephonyCall call : calls) {
			if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
				active++;
				if(call.getMedia().isHold()){
					holding++;
				}
			}
		}

		return active != 0 || holding != 0;
	}
	
	/**
	 * True only when no change is pending and no round is running. The flags are read without the
	 * lock.
	 */
	public static boolean IsNetworkReady() {
		if (!is_network_changed && !is_doing_for_network_changed)
			return true;
		
		MktLog.i("[RC]NetworkChangeReceiver", "The network is not ready. is_network_changed=" + is_network_changed + " is_doing_for_network_changed=" + is_doing_for_network_changed);
		return false;
	}

	/**
	 * Hangs up each call in any state other than FINISHED, TERMINATED or TALK. Calls already
	 * talking are kept.
	 */
	public void EndConnectingCalls() {
		Iterator<TelephonyCall> iter = ((PhoneManager.calls()).iterator());
		if (iter != null) {
			while (iter.hasNext()) {
				TelephonyCall call = iter.next();
				if ((call.state() != CallState.FINISHED)
						&& (call.state() != CallState.TERMINATED)
						&& (call.state() != CallState.TALK)) {
					Logger.d("Going to end the call on the Connecting status");
					call.hangUp();
				}
			}
		}
	}

	/**
	 * Opens the call status screen for the current call. It does nothing when
	 * VoipCallStatusActivity.sVoipUnavailableShown is set or when the current call ID matches no
	 * call. The call type extra is 2 with the call ID for an incoming call, and 1 with the call ID
	 * for an outgoing one.
	 */
	private void notifyCallScreenForVoIPOverWWANDisable(Context context) {
		if (!VoipCallStatusActivity.sVoipUnavailableShown) {

			Intent intent = new Intent(context, VoipCallStatusActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			long currentCallId = RcmStatusNotification.getInstance().getCurrentCallId();
			TelephonyCall call = PhoneManager.getTelephonyCallById(currentCallId);
			if( call == null ){
				return;
			}
			final CallInfo callInfo = call.callInfo();
			if (callInfo.isIncoming()) {
				intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE",
						2);
				intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_INCOMING_CALL_INFO",
						currentCallId);

			} else {
				intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE",
						1);
				intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID",
						currentCallId);

			}
			intent.putExtra("com.ringcentralapp.android.intent.extra.IS_FROM_VOIP_OVER_WWAN_DISABLE", true);
			context.startActivity(intent);  
		}
	}
}
