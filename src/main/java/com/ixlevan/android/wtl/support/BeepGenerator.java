/*
 * Plays an end-of-call tone once no unfinished call remains. The call table and settings are read
 * in a background task. A static flag allows only one pending check at a time, and further
 * requests are dropped until the task clears that flag. The tone sounds only when both voip
 * settings checked below are on.
 */
package com.ixlevan.android.wtl.support;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

/**
 * This class will produce sound info (beep) on call end/hangup event.
 */
public class BeepGenerator {

    private static final String TAG = "BeepGenerator";
    /**
     * Set before the task is queued and cleared at the end of doInBackground. While it is true,
     * endCallBeep returns without doing anything.
     */
    private static boolean endCallBeepInjected;

    /**
     * Tone generator reused for every beep, created on first use.
     */
    private static ToneGenerator endCallToneGenerator;

    /**
     * callEnded beep function is invoked on a call ended event. Beeps only when no active calls remain
     * and a beep is not already being processed.
     */
    public static void endCallBeep() {
        if (!endCallBeepInjected) {
            endCallBeepInjected = true;
            // SERIAL_EXECUTOR runs queued tasks one after another, so this check never runs
            // concurrently with other tasks on that executor.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    int httpRequestProgress = 0;
                    // Counts calls in any state other than FINISHED or TERMINATED; a beep happens
                    // only when the count is zero.
                    for (TelephonyCall call : PhoneManager.calls()) {
                        if ((call.state() != CallState.FINISHED) &&
                                (call.state() != CallState.TERMINATED)) {
                            httpRequestProgress++;
                        }
                    }
                    if (0 == httpRequestProgress) {
                        MktLog.i(TAG, "ChangeAudioRoute Start TONE");
                        // Both settings must be on. With either one off, the task still clears the
                        // flag without sounding.
                        if (RCMProviderHelper.isVoipSwitchedOn_UserVoip(IxleVanApp.getContextRC())) {
                            if (RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(IxleVanApp.getContextRC())) {
                                MktLog.w(TAG, "start beep");
                                // Created lazily on the first beep and reused afterwards, playing
                                // on the voice-call stream at volume 50.
                                if (endCallToneGenerator == null) {
                                    endCallToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50);
                                }
                                endCallToneGenerator.startTone(88);
                            }
                        }
                        MktLog.i(TAG, "ChangeAudioRoute Stop TONE");
                    }
                    endCallBeepInjected = false;
                    return null;
                }

            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }
}
