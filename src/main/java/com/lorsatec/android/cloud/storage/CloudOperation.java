/*
 * Handle to a running cloud task that callers can poll and cancel.
 */
package com.lorsatec.android.cloud.storage;

public interface CloudOperation { 
	public boolean isInProgress();
	public void cancel();
}
