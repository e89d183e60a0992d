/*
 * Forwards audio start and stop requests to a MediaManagerCallback. When none is set, it logs a
 * warning and does nothing else.
 */
package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.media.MediaManagerCallback;

public class RcMediaManager {

    /**
     * Static, so a callback set through any instance is used by every instance, and passing null
     * clears it.
     */
    private static MediaManagerCallback mediaManagerCallback = null;

    public void RcMediaManager() {

    }

    public void setMediaManagerCallback(MediaManagerCallback callback) {
        mediaManagerCallback = callback;
    }

    public void startAudio(boolean setDefaultRoute) {
        if (null != mediaManagerCallback) {
            // Passes the flag through unchanged.
            mediaManagerCallback.onAudioStart(setDefaultRoute);
        } else {
            Logger.w("RcMediaManager: want to startAudio but mediaManagerCallback is nill");
        }
    }

    public void stopAudio() {
        if (null != mediaManagerCallback) {
            mediaManagerCallback.onAudioStop();
        } else {
            Logger.w("RcMediaManager: want to stopAudio but mediaManagerCallback is nill");
        }
    }
}
