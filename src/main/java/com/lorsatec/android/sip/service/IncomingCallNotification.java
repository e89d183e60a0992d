/*
 * Coordinates ringtone, vibration and second-call beep for incoming calls as a lazily created
 * singleton. startRingtone opens a notification period, bounded by a 60-second guard timer. It
 * picks the beep when other calls exist, and otherwise ring and vibration by ringer mode.
 * stopRingtone ends the period once no other call is INITIAL. RingerModeReceiver re-applies mode
 * changes during a period. stopNotifying tears everything down, from stopRingtone or the timer.
 * All state changes happen under mLock, which each helper takes again through Java's reentrant
 * monitors.
 */
package com.lorsatec.android.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallNotification
{
    /**
     * Created on the first getInstance call; the constructor registers the ringer-mode receiver at
     * that point.
     */
    private static IncomingCallNotification instance;

    public static synchronized IncomingCallNotification getInstance()
    {
        if (instance == null)
        {
            instance = new IncomingCallNotification();
        }
        return instance;
    }

    private boolean mNotifying;
    private RingThread mRingThread;
    private boolean mVibrating;
    private final Object mLock = new Object();
    /**
     * System services are fetched at creation, so IxleVanApp.getContextRC() must already return a
     * context when getInstance is first called.
     */
    private AudioManager mAudioManager = (AudioManager) IxleVanApp.getContextRC().getSystemService(Context.AUDIO_SERVICE);
    private Vibrator mVibratorService = (Vibrator) IxleVanApp.getContextRC().getSystemService(Context.VIBRATOR_SERVICE);

    /**
     * Non-null only during a notification period; each period gets its own Timer thread.
     */
    private Timer mGuardTimer;
    private BeepCallNotification mSecondCallNotifier = new BeepCallNotification(IxleVanApp.getContextRC());
    private RingerModeReceiver mRingerModeReceiver = new RingerModeReceiver();

    Map<TelephonyCall, Integer> ringCalls = new HashMap<TelephonyCall, Integer>();

    /**
     * Fires 60 s after a period starts and stops everything even if calls are still INITIAL, so no
     * notification outlasts that limit.
     */
    private class GuardTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            MktLog.e("[RC]IncomingCallNotification", "GuardTimerTask.run(), notification timer exceeded, shutting down all notification");
            // Shuts down all notification regardless of calls still in INITIAL state.
            synchronized (mLock)
            {
                stopNotifying();
            }
        }
    };

    private class RingThread extends Thread
    {
        /**
         * Set from another thread by stopRing, which also interrupts this thread so a pending
         * sleep ends at once.
         */
        private boolean stopped;
        private final Ringtone ringtone;

        public RingThread(Ringtone ringtone)
        {
            super("[RC]IncomingCallNotification:RingThread");
            this.ringtone = ringtone;
        }

        public void setStopped()
        {
            MktLog.d("[RC]IncomingCallNotification", "RingThread.setStopped()");
            stopped = true;
        }

        @Override
        public void run()
        {
            MktLog.d("[RC]IncomingCallNotification", "Starting ringer thread, ringtone : " + (ringtone == null ? "null" : ringtone.getTitle(IxleVanApp.getContextRC())));
            try
            {
                // Restarts the ringtone each time it finishes, polling once a second until
                // stopped. A null ringtone exits at once. The finally stops playback on every
                // exit, including interrupts and unexpected errors.
                while (ringtone != null && !stopped)
                {
                    ringtone.play();
                    while (ringtone.isPlaying() && !stopped)
                        Thread.sleep(1000);
                }
            }
            catch (InterruptedException e)
            {
                MktLog.d("[RC]IncomingCallNotification", "Thread interrupted, stop ringing");
            }
            catch (Throwable t)
            {
                MktLog.e("[RC]IncomingCallNotification", "General error, aborting rings", t);
            }
            finally
            {
                if (ringtone != null)
                    ringtone.stop();
            }
            MktLog.d("[RC]IncomingCallNotification", "Ringer thread stopped.");
        }
    };

    private IncomingCallNotification()
    {
        IxleVanApp.getContextRC().registerReceiver(mRingerModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    /**
     * Only the first call in a period arms the guard timer, so a second incoming call does not
     * restart the 60 s count. With multipleCalls the beep starts and the SILENT path stops ring
     * and vibration. Otherwise the beep stops and the device's current ringer mode decides.
     */
    public void startRingtone(boolean multipleCalls, TelephonyCall call)
    {
        synchronized (mLock)
        {
            if (!mNotifying)
            {
                MktLog.i("[RC]IncomingCallNotification", "startRingtone(), mNotifying : " + mNotifying + ", multipleCalls : " + multipleCalls);
                mNotifying = true;
                mGuardTimer = new Timer("[RC]IncomingCallNotification:mGuardTimer");
                mGuardTimer.schedule(new GuardTimerTask(), 60000); // important feature - 60 sec to ring, timeout 
            }

            if (multipleCalls)
            {
                MktLog.d("[RC]IncomingCallNotification", "startRingtone(), multiple calls, switching to in-call beeps ");
                startSeconCallBeep();
                updateRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            else
            {
                stopSeconCallBeep();
                int ringerMode = mAudioManager.getRingerMode();
                updateRingerMode(ringerMode);
            }
        }
    }

    /**
     * Counts, by reference, the calls other than the given one that are still INITIAL. If A and B
     * both ring and A is passed, the count is 1 and notification continues. Once B is passed with
     * A no longer INITIAL, the count is 0 and everything stops.
     */
    public void stopRingtone(TelephonyCall call)
    {
        synchronized (mLock)
        {
            int incomingCalls = 0;
            for (TelephonyCall c : PhoneManager.calls())
            {
                if (c != call && c.state() == CallState.INITIAL)
                    ++incomingCalls;
            }
            MktLog.i("[RC]IncomingCallNotification", "stopRingtone(), incomingCalls: " + incomingCalls);
            if (incomingCalls == 0)
            {
                stopNotifying();
            }
        }
    }

    /**
     * Stops the guard timer, the second-call beep, the vibration and the ring; the caller holds
     * mLock.
     */
    private void stopNotifying()
    {
        // The timer is cancelled only during an active period. Beep, vibration and ring are
        // stopped in every case, and each helper does nothing when already off.
        if (mNotifying)
        {
            MktLog.i("[RC]IncomingCallNotification", "stopNotifying(), mNotifying : " + mNotifying);
            mNotifying = false;
            if (mGuardTimer != null)
            {
                mGuardTimer.cancel();
                mGuardTimer = null;
            }
        }

        stopSeconCallBeep();
        stopVibration();
        stopRing();
    }

    /**
     * SILENT stops both ring and vibration, and VIBRATE vibrates without ringing. Any other value,
     * NORMAL included, both vibrates and rings.
     */
    private void updateRingerMode(int ringMode)
    {
        if (ringMode == AudioManager.RINGER_MODE_SILENT)
        {
            MktLog.d("[RC]IncomingCallNotification", "updateRingerMode(), AudioManager.RINGER_MODE_SILENT");
            stopVibration();
            stopRing();
        }
        else if (ringMode == AudioManager.RINGER_MODE_VIBRATE)
        {
            MktLog.d("[RC]IncomingCallNotification", "updateRingerMode(), AudioManager.RINGER_MODE_VIBRATE");
            startVibration();
            stopRing();
        }
        else
        {
            MktLog.d("[RC]IncomingCallNotification", "updateRingerMode(), AudioManager.RINGER_MODE_NORMAL or some undefined or carrier specific constant");
            startVibration();
            startRing();
        }
    }

    private void startRing()
    {
        synchronized (mLock)
        {
            // A non-null mRingThread means a ring is already running, so at most one ring thread
            // exists at a time.
            boolean alreadyStarted = mRingThread != null ? true : false;                    
            if (!alreadyStarted)
            {
                MktLog.d("[RC]IncomingCallNotification", "startRing()");
                mRingThread = new RingThread( getRingtone() );
                mRingThread.start();
            }
        }
    }

    private void stopRing()
    {
        synchronized (mLock)
        {
            // Flags, interrupts and waits up to 100 ms for the thread. It then drops the reference
            // even if the thread has not ended, so startRing can create a new one. mLock is held
            // during the wait, so other callers block for up to that time.
            boolean hasStarted = mRingThread != null ? true : false; 
            if (hasStarted)
            {
                MktLog.d("[RC]IncomingCallNotification", "stopRing()");
                try
                {
                    if (mRingThread != null)
                    {
                        mRingThread.setStopped();
                        mRingThread.interrupt();
                        mRingThread.join(100);
                        mRingThread = null;
                    }
                }
                catch (Throwable t)
                {
                    // catch everything namely IllegalMonitor etc.
                    MktLog.e("[RC]IncomingCallNotification", "stopRing(), exception : " + t);
                }
            }
        }
    }

    /**
     * Returns null when no default ringtone URI is set, and RingThread then ends without sound.
     */
    private Ringtone getRingtone()
    {
        Ringtone ringtone;
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = (ringtoneUri != null) ? RingtoneManager.getRingtone(IxleVanApp.getContextRC(), ringtoneUri) : null;
        return ringtone;
    }

    private class RingerModeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction()))
            {
                // A missing extra is treated as NORMAL, which turns both ring and vibration on.
                int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
                MktLog.d("[RC]IncomingCallNotification", "RingerModeReceiver.onReceive() : AudioManager.RINGER_MODE_CHANGED_ACTION, new mode : " + ringerMode);
                synchronized (mLock)
                {
                    // Ignored outside a period and while the second-call beep runs, so a mode
                    // change cannot start ringing during a multi-call alert.
                    if (mNotifying && !mSecondCallNotifier.isBeeping())
                    {
                        updateRingerMode(ringerMode);
                    }
                }
            }
        }
    }    

    /**
     * Vibration pattern: no delay, 400 ms on, 2500 ms off, repeated.
     */
    private static final long[] VIBRATE_PATTERN = {0, 400, 2500};

    private void startVibration()
    {
        synchronized (mLock)
        {
            if (mVibratorService != null && !mVibrating)
            {
                MktLog.d("[RC]IncomingCallNotification", "startVibration()");
                // Repeat index 0 loops the whole pattern until cancel. The mVibrating flag keeps
                // repeated starts from restarting it.
                mVibratorService.vibrate(VIBRATE_PATTERN, 0);
                mVibrating = true;
            }
        }
    }

    private void stopVibration()
    {
        synchronized (mLock)
        {
            if (mVibratorService != null && mVibrating)
            {
                MktLog.d("[RC]IncomingCallNotification", "stopVibration()");
                mVibratorService.cancel();
                mVibrating = false;
            }
        }
    }

    private void startSeconCallBeep()
    {
        // Both beep helpers check isBeeping first, so calling them twice in a row has no extra
        // effect.
        synchronized (mLock)
        {
            if (!mSecondCallNotifier.isBeeping())
            {
                MktLog.d("[RC]IncomingCallNotification", "startSeconCallBeep()");
                mSecondCallNotifier.startBeep();
            }
        }
    }

    private void stopSeconCallBeep()
    {
        synchronized (mLock)
        {
            if (mSecondCallNotifier.isBeeping())
            {
                MktLog.d("[RC]IncomingCallNotification", "stopSeconCallBeep()");
                mSecondCallNotifier.stopBeep();
            }
        }
    }
}
