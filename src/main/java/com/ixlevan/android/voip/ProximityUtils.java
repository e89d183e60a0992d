/*
 * Blanks the in-call screen when the proximity sensor reports something near. The constructor
 * picks a mode from the sensor and power manager and, in NATIVE mode, registers a listener that
 * shows or hides the ScreenLockerLayout given through setLockerLayout. lockScreen and unlockScreen
 * take a bit mask of modes and act only when it includes the current mode, which lets callers
 * target one mode or all of them. destroy unlocks, unregisters the listener and releases the wake
 * lock if it is held.
 */
package com.ixlevan.android.voip;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.ReflectionHelper;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;

import java.lang.reflect.Method;

public class ProximityUtils {

    private static final String TAG = "[RC]ProximityUtils";

    /**
     * Proximity modes
     */
    private static final int LOCK_SCREEN_MODE_AUTO = 0x01;
    private static final int LOCK_SCREEN_MODE_NATIVE = 0x02;
    private static final int LOCK_SCREEN_MODE_NONE = 0x04;

    /**
     * Modes are distinct bits so several can be OR'ed into one mask; NONE remains when no
     * proximity sensor or power manager is available.
     */
    private int mProximityMode = LOCK_SCREEN_MODE_NONE;
    private PowerManager powerManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock proximityWakeLock;
    private ProximityListener m_proximityListener;
    private ScreenLockerLayout lockerLayout;

    private class ProximityListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            
            // On tablets sensor events are ignored, so the screen is never locked by proximity.
            if (!ActivityUtils.isTablet()) {
                boolean isNear = false;
                float distance = event.values[0];
                // Near means a reading from 0 up to but not including 5 that is also below the
                // sensor's maximum range; e.g. with a maximum range of 5.0, a reading of 0.0 locks
                // and 5.0 unlocks.
                if (distance >= 0.0f && distance < 5.0f && distance < event.sensor.getMaximumRange()) {
                    isNear = true;
                }
                if (isNear) {
                    lockScreen(LOCK_SCREEN_MODE_NATIVE);
                } else {
                    unlockScreen(LOCK_SCREEN_MODE_NATIVE);
                }
            }
        }
    }

    public ProximityUtils(Context context) {
        initProximity(context);

        // initProximity ends in NATIVE whenever a sensor and power manager exist, so in practice
        // the listener is registered whenever a sensor is found.
        if (mProximityMode == LOCK_SCREEN_MODE_NATIVE) {
            m_proximityListener = new ProximityListener();
            sensorManager.registerListener(m_proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        
        // Relocking is enabled only when no proximity mode is available.
        ScreenLockerLayout.setRelock(mProximityMode == LOCK_SCREEN_MODE_NONE);
    }

    private void initProximity(Context context) {

        MktLog.d(TAG, "Initializing proximity");
        try {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Without either service the mode stays NONE and only manual locking through the
            // layout is used.
            if (proximitySensor != null && powerManager != null) {
                // we may want to use the proximity sensor.
                // The default proximity mode is "LOCK_SCREEN_MODE_NATIVE"
                mProximityMode = LOCK_SCREEN_MODE_NATIVE;

                // check if the proximity wake lock is supported
                try {
                    // The supported flags and the PROXIMITY_SCREEN_OFF_WAKE_LOCK constant are read
                    // by reflection; any failure is caught below and leaves the mode at NATIVE
                    // without a wake lock.
                    Method getSupportedWakeLockFlags = ReflectionHelper.getDeclaredMethod(powerManager.getClass(), "getSupportedWakeLockFlags");
                    int supportedFlags = (Integer) getSupportedWakeLockFlags.invoke(powerManager);

                    int PROXIMITY_SCREEN_OFF_WAKE_LOCK = (Integer) PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);
                    // The wake lock is created only when the power manager reports that flag bit
                    // as supported.
                    if ((supportedFlags & PROXIMITY_SCREEN_OFF_WAKE_LOCK) != 0) {
                        proximityWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "IxleVan Proximity Lock");
                        // Without reference counting, one release undoes any number of acquires.
                        proximityWakeLock.setReferenceCounted(false);
                        
                        mProximityMode = LOCK_SCREEN_MODE_AUTO;
                        // The last assignment leaves the mode at NATIVE, so lockScreen and
                        // unlockScreen use the locker layout even when this wake lock exists.
                        mProximityMode = LOCK_SCREEN_MODE_NATIVE;
                    }
                }
                catch (Exception e) {
                    MktLog.i(TAG, "Impossible to get power manager supported wake lock flags: " + e.toString());
                }
            }
        }
        catch (Throwable e) {
            MktLog.w(TAG, "Error when evaluating proximity options: " + e.toString());
        }
    }

    public void destroy() {

        // Passing every mode bit makes the unlock apply whatever the current mode is.
        unlockScreen(LOCK_SCREEN_MODE_AUTO | LOCK_SCREEN_MODE_NONE | LOCK_SCREEN_MODE_NATIVE);
        
        try {
            if (mProximityMode == LOCK_SCREEN_MODE_NATIVE) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(m_proximityListener);
                    m_proximityListener = null;
                }
            }
        }
        catch (Throwable e) {
            MktLog.e(TAG, "proximity.destroy(1):", e);
        }
        powerManager = null;
        sensorManager = null;
        proximitySensor = null;
        try {
            // The wake lock is released only when it is currently held.
            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
                proximityWakeLock = null;
            }
        }
        catch (Throwable e) {
            MktLog.e(TAG, "proximity.destroy(2):", e);
        }
    }

    public void setLockerLayout(ScreenLockerLayout layout) {
        lockerLayout = layout;
    }

    public void orientationChanged() {

        if (!ActivityUtils.isTablet()) {
            // If the layout was locked before the rotation and the mode is not AUTO, it is shown
            // again; AUTO re-acquires the wake lock; otherwise the screen is unlocked.
            if (mProximityMode != LOCK_SCREEN_MODE_AUTO && lockerLayout != null && lockerLayout.isLocked()) {
                lockScreen(LOCK_SCREEN_MODE_AUTO | LOCK_SCREEN_MODE_NONE | LOCK_SCREEN_MODE_NATIVE);
            }
            else if (mProximityMode == LOCK_SCREEN_MODE_AUTO) {
                lockScreen(LOCK_SCREEN_MODE_AUTO);
            } else {
                unlockScreen(LOCK_SCREEN_MODE_AUTO | LOCK_SCREEN_MODE_NONE | LOCK_SCREEN_MODE_NATIVE);
            }
        }
    }

    public void lockScreen(int prMode) {

        // Proceeds only when the mask contains the current mode's bit; e.g. mode NATIVE (0x02)
        // with mask 0x07 gives 0x02 and proceeds, while mask AUTO (0x01) gives 0 and returns.
        if ((mProximityMode & prMode) != mProximityMode) return;

        try {
            if (mProximityMode == LOCK_SCREEN_MODE_AUTO) {
                if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                    proximityWakeLock.acquire();
                }
            } else if (mProximityMode == LOCK_SCREEN_MODE_NATIVE) {
                if (lockerLayout != null) {
                    lockerLayout.show();
                }
            } else if (mProximityMode == LOCK_SCREEN_MODE_NONE) {
                if (lockerLayout != null) {
                    if (lockerLayout.isLocked()) {
                        lockerLayout.show();
                    } else {
                        // A layout that is not already locked is shown only for 6000 units before
                        // it unlocks itself.
                        lockerLayout.show(6000); // auto unlock
                    }
                }
            }
        }
        catch (Throwable e) {
            MktLog.e(TAG, "lockScreen:", e);
        }
    }

    public void unlockScreen(int prMode) {

        // Same mask test as lockScreen; there is no NONE branch, so in NONE mode this call does
        // nothing.
        if ((mProximityMode & prMode) != mProximityMode) return;
        
        try {
            if (mProximityMode == LOCK_SCREEN_MODE_AUTO) {
                if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                    proximityWakeLock.release();
                }
            } else if (mProximityMode == LOCK_SCREEN_MODE_NATIVE) {
                if (lockerLayout != null) lockerLayout.hide();
            }
        }
        catch (Throwable e) {
            MktLog.e(TAG, "unlockScreen:error:", e);
        }
    }
}
