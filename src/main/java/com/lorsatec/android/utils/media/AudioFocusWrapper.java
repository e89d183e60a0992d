/*
 * Picks one implementation by platform level the first time getInstance runs and keeps it for the
 * life of the process. init hands over the AudioManager that the subclass works with, which it
 * keeps in the protected audioManager field. focus and unFocus take and return focus around a
 * call.
 */
package com.lorsatec.android.utils.media;

import android.media.AudioManager;
import android.os.Build;

/**
 * Takes audio focus for a call and gives it back. One shared instance: AudioFocus8 requests focus
 * from the system (API 8 and later), AudioFocus3 pauses the music player by broadcast before that.
 */
public abstract class AudioFocusWrapper
{
    private static AudioFocusWrapper sInstance;

    protected AudioManager audioManager;

    /**
     * Synchronized so that two threads calling at once cannot create two instances; the platform
     * check runs only on the first call.
     */
    public static synchronized AudioFocusWrapper getInstance()
    {
        if (sInstance == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                sInstance = new AudioFocus8();
            }
            else
            {
                sInstance = new AudioFocus3();
            }
        }
        return sInstance;
    }

    public abstract void init(AudioManager audioManager);

    public abstract void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener);

    public abstract void focus();

    public abstract void unFocus();
}
