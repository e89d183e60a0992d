/*
 * Switches the sleep-policy observer on and off around the device's Wi-Fi state. startWatching
 * starts the observer only when Wi-Fi is enabled and the active network is Wi-Fi and connected or
 * connecting. stopWatching stops it again. mWatching, read and written under the instance lock,
 * keeps repeated calls from starting or stopping the observer twice.
 */
package com.lorsatec.android.utils.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lorsatec.android.logging.MktLog;

public class WiFiWatcher {
	private Context mContext;

	private WiFiStatusContentObserver mWiFiStatusContentObserver;
	
	private WifiManager mWiFiManager;
	private ConnectivityManager mConnManager;
	
	private boolean mWatching = false;
	
	public WiFiWatcher(Context context) {
		super();
		mContext = context;
		// One observer is kept for the watcher's lifetime and reused across start/stop cycles.
		mWiFiStatusContentObserver = new WiFiStatusContentObserver();
		mWiFiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mConnManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);		
	}
	
	public synchronized void startWatching() {
		
		boolean wifiEnabled = isWiFiEnabled();
		boolean wifiConnected = isWiFiConnected();
		
		MktLog.d("[RC]WiFiWatcher", "startWatching(), isWatching : " + isWatching() + ", wifiEnabled : " + 
				wifiEnabled + ", wifiConnected : " + wifiConnected); 
		// All three must hold: with Wi-Fi switched on but mobile data as the active network,
		// wifiConnected is false and nothing starts.
		if (!isWatching() 
				&& wifiEnabled 
				&& wifiConnected) {
			mWatching = true;

			mWiFiStatusContentObserver.startWatching();
		}
	}
	
	public synchronized void stopWatching() {
		MktLog.d("[RC]WiFiWatcher", "stopWatching(), isWatching : " + isWatching()); 
		if (isWatching()) {
			mWatching = false;
			mWiFiStatusContentObserver.stopWatching();
		}
	}
	
	private synchronized boolean isWatching() {
		return mWatching;
	}	
		
	/**
	 * A missing WifiManager yields false, which blocks startWatching.
	 */
	private boolean isWiFiEnabled() {
		boolean res = false;
		
		if (mWiFiManager != null) {
			res = mWiFiManager.isWifiEnabled();
		}
		return res;
	}
	
	private boolean isWiFiConnected() {
		boolean res = false;
		
		if (mConnManager != null) {
			// Only the active network is checked, so a Wi-Fi link that is not the current default
			// does not count.
			NetworkInfo wifiNetworkInfo = mConnManager.getActiveNetworkInfo();
			if (wifiNetworkInfo != null 
					&& wifiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI 
					&& wifiNetworkInfo.isConnectedOrConnecting()) {
				res = true;
			}
		}
		return res;
	}
	
}
