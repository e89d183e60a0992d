/*
 * Per-call event listener passed to TelephonyCall.subscribe or subscribeGlobal.
 */
package com.ixlevan.wtl.client;

public interface TelephonyCallback {
	void onMediaRouted();
	void onConfirmed();
	void onFinished(int finishCode);
}
