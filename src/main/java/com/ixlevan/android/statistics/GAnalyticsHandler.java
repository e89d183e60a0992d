/*
 * Stops and releases a shared Google Analytics tracker, logging any failure as a warning instead
 * of throwing it.
 */
package com.ixlevan.android.statistics;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lorsatec.android.logging.QaLog;

public class GAnalyticsHandler {

	private static GoogleAnalyticsTracker tracker;

	public static void initTracker(final Context context) {
	}

	public static void stopTracker() {
		try {
			if (tracker != null) {
				tracker.stop();
				// Clearing the field makes a repeated stop do nothing.
				tracker = null;
			}
		} catch (final Throwable that) {
			QaLog.w("GAHdlr", "stopTracker():exception:" + that.toString());
		}
	}
}
