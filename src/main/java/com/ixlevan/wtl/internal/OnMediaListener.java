/*
 * Package-private callback given the local and remote media descriptions together.
 */
package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.sdp.MediaInfo;

interface OnMediaListener {

	void onMedia(MediaInfo localMedia, MediaInfo remoteMedia);
}
