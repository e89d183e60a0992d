package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.notifications.NotificationService;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;

public class OnBootReceiver extends BroadcastReceiver {
	
	private static final String TAG = "[RC]OnBootReceiver";

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			MktLog.d(TAG, "onReceive(): System boot event received");
			// Boot handling runs on a separate thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Open the database connection if it is not open yet
					RCMProviderBase.openDatabaseConnectionIfNeeded(true);
					// Reset it to default value
					RCMProviderHelper.setUiLaunchedAfterBoot(context, false);
					// A mailbox ID of 0 means no user is set, so registration, polling and the
					// reboot notification are all skipped.
					if (CurrentUserSettings.getSettings(context)
							.getCurrentMailboxId() == 0) {
						// No current mailbox, nothing to do
						MktLog.d(TAG,
								"onReceive(): No mailbox ID; return");
						return;
					}
					// Perform HTTP registration
					MktLog.d(TAG, "onReceive(): start HTTP registration");
					HttpRegistrationManager. getInstance() . register();
					// Start the poll timer
					MktLog.d(TAG, "onReceive(): starting timer.");
					PollPolicy.getInstance().handleEvent(context, PollPolicy.EVENT_BOOT);

					NotificationService.onCommand(context, "NS.DeviceReboot");
				}
			}, TAG + "-"+"thread").start();
		}
	}
}
