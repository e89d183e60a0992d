/*
 * Keeps the system Wi-Fi sleep policy set to "never" while watching. startWatching saves the
 * current value, overwrites it and registers this observer on that setting. onChange forces the
 * setting back whenever it is changed and remembers the new value. stopWatching unregisters the
 * observer and writes the saved value back. The started flag is static and so shared by all
 * instances, while the saved value belongs to each instance.
 */
package com.lorsatec.android.utils.wifi;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.ixlevan.android.IxleVanApp;

class WiFiStatusContentObserver extends ContentObserver {
	
	/**
	 * Set only after a prior value has been read, so a failed first read leaves watching
	 * unstarted.
	 */
	private static boolean mInited = false;
	
	private Integer mWifiStatus;
	
	public WiFiStatusContentObserver() {
		super(new Handler());
	}
	
	public synchronized void startWatching() {
		
		if (!mInited) {
			try {
				// If this read throws, the empty catch swallows it, mWifiStatus stays null and the
				// finally block registers nothing.
				mWifiStatus = Settings.System.getInt(IxleVanApp.getContextRC().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
				Settings.System.putInt(IxleVanApp.getContextRC().getContentResolver(), 
						Settings.System.WIFI_SLEEP_POLICY, 
						Settings.System.WIFI_SLEEP_POLICY_NEVER);
			} catch (Throwable ignored) {
			} finally {
				if (mWifiStatus != null) {
					mInited = true;
					IxleVanApp.getContextRC().getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.WIFI_SLEEP_POLICY), false, this);
				}
			}
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		try {
			Integer status = Settings.System.getInt(IxleVanApp.getContextRC().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
			// Writes only when the value differs from never, so the change notification caused by
			// this observer's own write finds "never" and stops there instead of looping.
			if (status != null && status != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
				Settings.System.putInt(IxleVanApp.getContextRC().getContentResolver(), 
						Settings.System.WIFI_SLEEP_POLICY, 
						Settings.System.WIFI_SLEEP_POLICY_NEVER);
				// Keeps the most recent non-never value, so stopWatching restores that rather than
				// the one saved at start.
				mWifiStatus = status;
			}
		} catch (Throwable ignored) {
		}
	}
	
	public synchronized void stopWatching() {
		
		if (mInited && mWifiStatus != null) {
			try {
				IxleVanApp.getContextRC().getContentResolver().unregisterContentObserver(this);
				Settings.System.putInt(IxleVanApp.getContextRC().getContentResolver(),
										Settings.System.WIFI_SLEEP_POLICY,
										mWifiStatus);
			} catch (Throwable ignored) {
			} finally {
				// Cleared in finally, so even a failed restore lets a later startWatching start
				// afresh.
				mInited = false;
				mWifiStatus = null;
			}
		}
	}
}
