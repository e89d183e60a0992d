/*
 * Keeps one process-wide integer audio source type in a lazily created singleton. Any value is
 * stored as given, and reset restores the starting value of zero.
 */
package com.ixlevan.android.utils;

public class AudioSourceSetting {

    private static AudioSourceSetting gInstance = null;

    private int mCurAudioSource = 0;

    private AudioSourceSetting() {
        // do nothing
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static AudioSourceSetting getInstance() {
        if (gInstance == null) {
            gInstance = new AudioSourceSetting();
        }
        return gInstance;
    }

    public void saveAudioSourceType(int type) {
        mCurAudioSource = type;
    }

    public int getAudioSourceType() {
        return mCurAudioSource;
    }

    public void reset() {
        mCurAudioSource = 0;
    }
}
