package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.sdp.MediaInfo;

/**
 * The Interface TelephonyInternalCallbacks.
 * 
 */
public interface TelephonyInternalCallbacks {

	/**
	 * Call is confitmed and media transfer can be initiated.
	 * 
	 * @param callId
	 *            assigned to this call.
	 */
	void onAccepted(String callId);

	/**
	 * Remote client media info received.
	 * 
	 * @param mediaLocal
	 *            the media local
	 * @param mediaRemote
	 *            the media remote
	 */
	void onMedia(MediaInfo mediaLocal, MediaInfo mediaRemote);

	/**
	 * Call terminated.
	 * 
	 * @param code
	 *            SIP code.
	 * @param reason
	 *            reason.
	 */
	void onTerminated(int code, String reason);
}
