/*
 * Notified when audio should start, with a default-route flag, or stop.
 */
package com.ixlevan.wtl.client.media;

public interface MediaManagerCallback {
    void onAudioStart(boolean setDefaultRoute);
    void onAudioStop();
}
