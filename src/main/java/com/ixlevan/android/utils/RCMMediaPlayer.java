/*
 * Plays local audio files through one shared Android MediaPlayer and reports playback position to
 * a listener from a timer. play() releases any earlier player, builds a new one on the music
 * stream, attaches the given listeners, opens the file by descriptor and prepares it
 * asynchronously. It then schedules a ProgressUpdateTask that every 256 ms reads the shared
 * instance's position. pause(), stopTimer() and resume() cancel or rebuild that timer, while
 * stop() also releases the player and nulls it. The routing overrides set AudioManager speaker and
 * mode flags, and audioRelease() hands back audio focus and state.
 */
package com.ixlevan.android.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.PowerManager;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.media.RCMediaBase;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.ui.ActivityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RCMMediaPlayer extends RCMediaBase {

    private static final String TAG = "[RC] RCMMediaPlayer";

    /**
     * Created lazily by getInstance(); ProgressUpdateTask reads the player through this field
     * rather than holding its own reference.
     */
    private static RCMMediaPlayer gRCMediaPlayer = null;

    private MediaPlayer mediaPlayer;

    private Timer mProReflashTimer = null;
    private TimerTask mProReflashTask = null;
    private Runnable mProReflashRunable = null;

    /**
     * Creates a player at once, so a new instance reports isReady() as true before play() is ever
     * called.
     */
    private RCMMediaPlayer() {
        super(4);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static RCMMediaPlayer getInstance() {
        if (gRCMediaPlayer == null) {
            gRCMediaPlayer = new RCMMediaPlayer();
        }
        return gRCMediaPlayer;
    }

    /**
     * Does nothing after stop(), because the player is then null until the next play().
     */
    public void seekTo(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * Returns 0 when there is no player, or when the call throws, for example in a state where
     * MediaPlayer rejects it; the exception is only logged.
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (mediaPlayer != null) {
            try {
                currentPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                MktLog.w(TAG, "getCurrentPosition:" + e);
            }
        }
        return currentPosition;
    }

    public String getCurrentPositionAtMin() {
        return mediaPlayer != null ? formatDuration(getCurrentPosition()) : formatDuration(0);
    }

    /**
     * Minutes are not wrapped at 60: 125500 ms gives min 2 and sec 5, so "02:05", and 3723000 ms
     * gives min 62 and sec 3, so "62:03".
     */
    public static String formatDuration(int time) {
        int min = time / (1000 * 60);

        int sec = (time - min * (1000 * 60)) / 1000;
        String smin = min < 10 ? "0" + min : "" + min;
        String ssec = sec < 10 ? "0" + sec : "" + sec;

        return smin + ":" + ssec;
    }

    /**
     * Trim a time period from millis to seconds. A period shorter than one
     * second is counted as one second.
     *
     * @param timeTotal
     *            The time period to be adjusted.
     * @return The trimmed time period
     */
    public static int trimToSeconds(int timeTotal) {
        // Integer division drops the remainder: 999 gives 0, which becomes 1, and 2500 gives 2.
        int timeTotalSeconds = timeTotal / 1000;
        if (timeTotalSeconds == 0) timeTotalSeconds=1;
        return (timeTotalSeconds);
    }

    /**
     * True whenever a player object exists, whether or not it has been prepared.
     */
    public boolean isReady() {
        return mediaPlayer != null;
    }

    /**
     * Returns 0 once preparation has been requested and -1 on an IOException; playback is not
     * started here, so the caller's prepared listener is where start-up happens.
     */
    public synchronized int play(final String strFilePath,
            OnCompletionListener completionListener, OnErrorListener errorListener,
            OnPreparedListener preparedListener, ProgressUpdateListener proListener) {
        FileInputStream fis = null;

        try {
            int iRet = 0;
            try {
                // Releases the previous player and cancels its timer first, and also clears the
                // stored progress runnable.
                stop();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setWakeMode(IxleVanApp.getContextRC(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                if (mediaPlayer != null) {

                    if (preparedListener != null) {
                        mediaPlayer.setOnPreparedListener(preparedListener);
                    }
                    if (completionListener != null) {
                        mediaPlayer.setOnCompletionListener(completionListener);
                    }
                    if (errorListener != null) {
                        mediaPlayer.setOnErrorListener(errorListener);
                    }
                    File file = new File(strFilePath);
                    fis = new FileInputStream(file);

                    // With setDataSource(FileDescriptor) the caller must close the descriptor,
                    // which the finally block does after this call returns.
                    mediaPlayer.setDataSource(fis.getFD());

                    // Returns at once; the prepared or error listener reports the outcome later
                    // on.
                    mediaPlayer.prepareAsync();

                    // Kept in a field so resume() can schedule the same progress task again.
                    mProReflashRunable = new ProgressUpdateTask(proListener);

                    mProReflashTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mProReflashRunable != null) {
                                mProReflashRunable.run();
                            }
                        }

                    };
                    mProReflashTimer = new Timer();
                    // First tick after 30 ms, then every 256 ms on the Timer's own background
                    // thread, so the progress listener runs off the main thread.
                    mProReflashTimer.schedule(mProReflashTask, 30, 256);
                } else {
                    iRet = -1;
                }

            } catch (IOException e) {
                if (mediaPlayer != null) {
                    mediaPlayer.setOnErrorListener(null);
                    mediaPlayer.setOnPreparedListener(null);
                }
                if (mProReflashTimer != null) {
                    mProReflashTimer.cancel();
                }

                MktLog.e(TAG, "cannot create mediaplayer. ", e);

                iRet = -1;
            }
            return iRet;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    MktLog.e(TAG, "Can't close FileInputStream. ", ex);
                }

            }
        }
    }

    /**
     * Starts playback when it is not already playing, then restarts progress reporting; if play()
     * has never run, the stored runnable is null and each tick does nothing.
     */
    public void resume() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            try {
                if (mProReflashTimer != null) {
                    mProReflashTimer.cancel();
                }
                if (mProReflashTask != null) {
                    mProReflashTask.cancel();
                }
                // A cancelled Timer cannot schedule again, so a new Timer and TimerTask are built
                // on every resume.
                mProReflashTimer = new Timer();
                mProReflashTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (mProReflashRunable != null) {
                            mProReflashRunable.run();
                        }

                    }

                };
                mProReflashTimer.schedule(mProReflashTask, 30, 256);
            } catch (Throwable err) {
                MktLog.e(TAG, "resume() err=", err);
            }

        }
    }

    public synchronized void pause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            stopTimer();
        }
    }

    /**
     * Cancels the ticks but keeps the stored runnable, so resume() can start reporting again.
     */
    public synchronized void stopTimer() {
        try {
            if (mProReflashTimer != null) {
                mProReflashTimer.cancel();
            }
            if (mProReflashTask != null) {
                mProReflashTask.cancel();
            }

        } catch (Throwable err) {
            MktLog.e(TAG, "pause() err=", err);
        }
    }

    /**
     * After this, isReady() is false and seekTo, pause and resume do nothing until play() makes a
     * new player.
     */
    public synchronized void stop() {
        try {
            if (mediaPlayer != null) {
                if (mProReflashTimer != null) {
                    mProReflashTimer.cancel();
                    mProReflashTimer = null;
                    mProReflashTask = null;
                    mProReflashRunable = null;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                // The released object cannot be used again, so the field is cleared so that later
                // calls see null.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Throwable err) {
            MktLog.e(TAG, "stop() err=", err);
        }
    }

    public synchronized boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    public interface ProgressUpdateListener {
        void progressChanged(int currentTime);
    }

    /**
     * Reports the position only while playing, and reports 0 once the player has been released;
     * any exception is swallowed so that it does not end the Timer thread.
     */
    private static class ProgressUpdateTask implements Runnable {
        private ProgressUpdateListener mListener;

        public ProgressUpdateTask(ProgressUpdateListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            try {
                if (mListener != null && gRCMediaPlayer != null) {
                    if (gRCMediaPlayer.mediaPlayer != null) {
                        if (gRCMediaPlayer.isPlaying()) {
                            mListener.progressChanged(gRCMediaPlayer.getCurrentPosition());
                        }
                    } else {
                        mListener.progressChanged(0);
                    }
                }
            } catch (Exception ex) {

            }
        }

    }

    @Override
    public void routeInternal() {
        if (!ActivityUtils.isTablet()) {
            mAudioManager.setSpeakerphoneOn(false);
            if (DeviceUtils.isSamsungMega()) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else if (DeviceUtils.isContainOrAboveAndroidOS5_0()) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
    }

    @Override
    public void routeSpeaker() {
        // Speaker output uses the normal mode, undoing the call mode set by routeInternal().
        mAudioManager.setSpeakerphoneOn(true);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * This override and the ones that follow have empty bodies, so bluetooth routing, toggles and
     * route notifications change nothing for this player.
     */
    @Override
    public void routeBluetooth() {

    }

    @Override
    public void toggleSpeaker() {

    }

    @Override
    public void toggleBluetooth() {

    }

    @Override
    public void notifyBluetoothConnectedState(boolean connected) {

    }

    @Override
    public void notifyBluetoothRouteChanged(boolean bluetoothConnected) {

    }

    @Override
    public void notifyHeadsetRouteChanged(boolean headsetConnected) {

    }

    @Override
    public void notifyRouteChanged() {

    }

    /**
     * Drops audio focus first; a pending call clears the saved audio state, otherwise that state
     * is restored with false.
     */
    public void audioRelease(boolean hasPendingCall) {
        unFocus();
        if (hasPendingCall) {
            clearAudioState();
        } else {
            restoreAudioState(false);
        }
    }
}
