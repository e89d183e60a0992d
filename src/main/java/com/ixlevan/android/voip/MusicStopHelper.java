/*
 * Takes transient focus on the ring stream so other players pause while a call rings, and abandons
 * it afterwards. If no AudioManager is available, either call does nothing.
 */
package com.ixlevan.android.voip;

import android.content.Context;
import android.media.AudioManager;

/**
 * Pauses other apps' music while an incoming VoIP call rings, by taking transient audio focus on the
 * ring stream, and gives the focus back afterwards. It keeps its own focus listener, apart from the
 * call's AudioFocusWrapper, so releasing the ringer's focus leaves the call's focus alone.
 */
public final class MusicStopHelper {

    /**
     * Both calls share this one listener because the AudioManager releases focus by the listener
     * object that asked for it. Focus changes are ignored, so losing focus while ringing changes
     * nothing here.
     */
    private static final AudioManager.OnAudioFocusChangeListener sListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };

    private MusicStopHelper() {
    }

    /**
     * @param mute true to take the focus (other music pauses), false to give it back
     */
    public static void muteAudioFocus(Context context, boolean mute) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        if (mute) {
            am.requestAudioFocus(sListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            am.abandonAudioFocus(sListener);
        }
    }
}
