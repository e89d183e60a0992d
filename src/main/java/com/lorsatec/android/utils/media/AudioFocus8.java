/*
 * Claims transient audio focus through AudioManager on the stream given by
 * Compatibility.getInCallStream(), and releases it again. focus() and unFocus() are guarded by
 * isFocused, so each request is matched by at most one abandon. Focus changes arrive at the
 * internal focusChangedListener, which logs them. On AUDIOFOCUS_GAIN it broadcasts a stop command
 * if music is playing, then forwards the change code to any listener given to
 * setAudioFocusChangeListener. init must run first, since every path uses the audioManager it
 * stores.
 */
package com.lorsatec.android.utils.media;

import android.content.Intent;
import android.media.AudioManager;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.IxleVanApp;

public class AudioFocus8 extends AudioFocusWrapper
{
    protected static final String TAG = "[RC]AudioFocus8";

    private boolean isFocused = false;

    /**
     * Outside listener, null until set; it is called after the internal handling for each focus
     * change.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = null;

    /**
     * Action name to pause music
     */
    static final String PAUSE_MUSIC_ACTION = "com.android.music.musicservicecommand.pause";

    /**
     * Action name to restart music at the point we paused it
     */
    static final String RESTARTAT_MUSIC_ACTION = "com.android.music.musicservicecommand.togglepause";

    /**
     * On focus gain the broadcast uses this action with CMDNAME as the extra key and CMDSTOP as
     * its value.
     */
    public static final String SERVICECMD = "com.android.music.musicservicecommand";

    public static final String CMDNAME = "command";

    public static final String CMDTOGGLEPAUSE = "togglepause";

    public static final String CMDSTOP = "stop";

    public static final String CMDPAUSE = "pause";

    public static final String CMDPREVIOUS = "previous";

    public static final String CMDNEXT = "next";

    /**
     * The same listener instance has to be passed to requestAudioFocus and abandonAudioFocus,
     * which is why it is kept in a field rather than created per call.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener()
    {
        public void onAudioFocusChange(int focusChange)
        {
            MktLog.d(TAG, "Focus changed:" + focusChange + " isMusicActive:" + audioManager.isMusicActive());
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_LOSS:
                    MktLog.e(TAG, "Focus changed: AUDIOFOCUS_LOSS");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    MktLog.e(TAG, "Focus changed: AUDIOFOCUS_LOSS_TRANSIENT");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    MktLog.e(TAG, "Focus changed: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    MktLog.e(TAG, "Focus changed: AUDIOFOCUS_GAIN");
                    // Only a gain while music is playing sends the stop command; the loss cases
                    // are only logged.
                    if (audioManager.isMusicActive())
                    {
                        Intent intent = new Intent(SERVICECMD);
                        intent.putExtra(CMDNAME, CMDSTOP);
                        IxleVanApp.getContextRC().sendBroadcast(intent);
                    }
                    break;

                default:
                    break;
            }
            // Every change code is forwarded, including those the switch does not match.
            if (null != audioFocusChangeListener)
            {
                audioFocusChangeListener.onAudioFocusChange(focusChange);
            }
        }
    };

    @Override
    public void init(AudioManager audioManager)
    {
        this.audioManager = audioManager;
    }

    @Override
    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener)
    {
        this.audioFocusChangeListener = listener;
    }

    @Override
    public synchronized void focus()
    {
        MktLog.w(TAG, " focus, isFocused " + isFocused + " isMusicActive " + audioManager.isMusicActive());

        if (!isFocused)
        {
            // isFocused becomes true whatever requestAudioFocus returns, so the following
            // unFocus() always abandons focus.
            audioManager.requestAudioFocus(focusChangedListener, Compatibility.getInCallStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            isFocused = true;
        }
    }

    @Override
    public synchronized void unFocus()
    {
        MktLog.i(TAG, " unFocus, isFocused " + isFocused + " isMusicActive " + audioManager.isMusicActive());

        if (isFocused)
        {
            // Passing focusChangedListener releases the request made in focus().
            audioManager.abandonAudioFocus(focusChangedListener);
            isFocused = false;
        }
    }
}
