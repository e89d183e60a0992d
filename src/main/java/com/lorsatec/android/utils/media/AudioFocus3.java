/*
 * Pauses other music playback when focus is taken and resumes it when focus is released, by
 * broadcasting music-service command intents instead of using the platform audio-focus API.
 * focus() and unFocus() flip isFocused, so a repeated call of either does nothing until the other
 * has run. pauseMusic records whether music was playing, and restartMusic sends its broadcast only
 * if that record is true. No focus-change events are produced, so a listener passed in is dropped.
 */
package com.lorsatec.android.utils.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;

public class AudioFocus3 extends AudioFocusWrapper
{
    private static final String TAG = "[RC]AudioFocus3";

    /**
     * Action name to pause music
     */
    static final String PAUSE_MUSIC_ACTION = "com.android.music.musicservicecommand.pause";

    /**
     * Action name to restart music at the point we paused it
     */
    static final String RESTARTAT_MUSIC_ACTION = "com.android.music.musicservicecommand.togglepause";

    /**
     * Written only by pauseMusic and read only by restartMusic, so the resume decision always
     * reflects the state seen at the last pause.
     */
    private boolean isMusicActive = false;

    private boolean isFocused = false;

    @Override
    public void init(AudioManager audioManager)
    {
        this.audioManager = audioManager;
    }

    /**
     * Listeners are ignored because this variant never receives focus-change callbacks.
     */
    @Override
    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener)
    {
    }

    @Override
    public synchronized void focus()
    {
        MktLog.w(TAG, " focus, isFocused " + isFocused + " isMusicActive " + audioManager.isMusicActive());

        Context ctxt = IxleVanApp.getContextRC();
        // If no context is available, isFocused stays false, so the next focus() call tries again.
        if (!isFocused && null != ctxt)
        {
            pauseMusic(ctxt);
            isFocused = true;
        }
    }

    @Override
    public synchronized void unFocus()
    {
        MktLog.w(TAG, " focus, isFocused " + isFocused + " isMusicActive " + audioManager.isMusicActive());

        Context ctxt = IxleVanApp.getContextRC();
        // With a null context isFocused stays true, so a later unFocus() can still resume the
        // music.
        if (isFocused && null != ctxt)
        {
            restartMusic(ctxt);
            isFocused = false;
        }
    }

    private synchronized void pauseMusic(Context ctxt)
    {
        // remember whether music is playing, so it is only resumed if it was paused here
        isMusicActive = audioManager.isMusicActive();

        EngLog.e(TAG, " pauseMusic, isMusicActive " + isMusicActive);

        if (isMusicActive)
        {
            if (ctxt != null)
            {
                ctxt.sendBroadcast(new Intent(PAUSE_MUSIC_ACTION));
                EngLog.e(TAG, "pause intent is sent");
            }
        }
    }

    private synchronized void restartMusic(Context ctxt)
    {
        EngLog.e(TAG, "restartMusic, isMusicActive" + isMusicActive);

        // Resuming only when music was active at pause time keeps this from acting on playback it
        // never paused.
        if(isMusicActive)
        {
            if (ctxt != null)
            {
                ctxt.sendBroadcast(new Intent(RESTARTAT_MUSIC_ACTION));
                EngLog.e(TAG, "restart intent is sent");
            }
        }
    }
}
