/*
 * Owns one ToneGenerator for its lifetime: it is created in the constructor, used by playTone and
 * released by destroy. All three share the same lock, so a tone never starts on a released
 * generator.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.lorsatec.android.logging.MktLog;

/**
 * Plays the key and beep tones on a stream, unless the ringer is silent or the tone generator
 * could not be made.
 */
public class ToneGeneratorUtils {
    private static final String TAG = "[RC]ToneGeneratorUtils";
    private final AudioManager mAudioManager;
    private ToneGenerator mToneGenerator;

    public ToneGeneratorUtils(Context context, int streamType, int volume) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // ToneGenerator throws RuntimeException when the native tone generator cannot be made;
            // the object then stays usable but plays nothing.
            mToneGenerator = new ToneGenerator(streamType, volume);
        } catch (RuntimeException e) {
            MktLog.w(TAG, "Exception caught while creating tone generator: " + e);
            mToneGenerator = null;
        }
    }

    /**
     * durationMs is passed through to startTone.
     */
    public synchronized void playTone(int tone, int durationMs) {
        if (mToneGenerator == null) {
            return;
        }
        if (mAudioManager != null) {
            int mode = mAudioManager.getRingerMode();
            // Silent and vibrate both mean no sound, so tones are skipped in both modes; only
            // normal ringer mode plays them.
            if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
                return;
            }
        }
        mToneGenerator.startTone(tone, durationMs);
    }

    public synchronized void destroy() {
        if (mToneGenerator != null) {
            // After release the field is nulled, so later playTone and destroy calls are no-ops.
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }
}
