/*
 * Base class for presence refreshers: its two inner receivers turn network-state and alarm
 * broadcasts into calls on the subclass's three hooks. Subclasses create and register the
 * receivers themselves.
 */
package com.ixlevan.android.presence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.utils.NetworkUtils;

public abstract class PresenceRefresher {

	protected abstract void onNetworkOn();

	protected abstract void onNetworkOff();

	protected abstract void onTimer();

	public class StateChangeReceiver extends BroadcastReceiver {
		/**
		 * Starts as null, so the first broadcast with no network calls onNetworkOff(), while the
		 * first broadcast with a network calls nothing.
		 */
		NetworkUtils.NetworkState mLastNetwork;

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkUtils.NetworkState state = NetworkUtils.getNetworkState(context);

			switch (state) {
			case NONE:
				if (mLastNetwork != NetworkUtils.NetworkState.NONE) {
					onNetworkOff();
				}
				break;
			default:
				if (mLastNetwork == NetworkUtils.NetworkState.NONE) {
					onNetworkOn();
				}
				break;
			}
			mLastNetwork = state;
		}
	}

	public class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast this receiver gets calls onTimer(), whatever the intent holds.
			onTimer();
		}
	}
}
