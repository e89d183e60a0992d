package com.lorsatec.android.utils.bluetooth;

import android.media.AudioManager;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.lorsatec.android.utils.media.RCMediaManager;

public abstract class BluetoothAPIWrapper {
    private final static String TAG = "[RC]BluetoothAPIWrapper";
    /**
     * The platform-level suffix "8" or "3" is appended to this name to pick the implementation
     * class.
     */
    private final static String CLASS_NAME = "com.lorsatec.android.utils.bluetooth.BluetoothAPI";

    private static BluetoothAPIWrapper instance = null;

    /**
     * Returns the shared wrapper, picking the API 8 or API 3 implementation by platform level.
     * 
     * @return BluetoothAPIWrapper, or null if it could not be instantiated
     */
    public static synchronized BluetoothAPIWrapper getInstance() {
        if (instance == null) {
            BluetoothAPIWrapper _instance = null;
            try {
                // Loaded by name so the API 8 class, which uses newer Bluetooth APIs, is never
                // loaded on older platforms.
                String clazzName = CLASS_NAME + (Compatibility.isCompatibleWith(8) ? "8" : "3");
                Class<? extends BluetoothAPIWrapper> clazz = Class.forName(clazzName).asSubclass(
                        BluetoothAPIWrapper.class);
                _instance = clazz.newInstance();
            } catch (Throwable t) {
                MktLog.e(TAG, "getInstance() unable to instaniate BluetoothWrapper ", t);
            }

            // On failure instance stays null, so every later call tries to create it again and
            // callers must handle null.
            instance = _instance;
        }

        return instance;
    }

    protected AudioManager mAudioManager = null;
    protected RCMediaManager mMediaManager = null;

    // default method
    public void init(AudioManager audioManager, RCMediaManager mediaManager) {

        mAudioManager = audioManager;
        mMediaManager = mediaManager;
    }

    // default method
    public void destroy() {
        mAudioManager = null;
        mMediaManager = null;
    }

    // ********************************************
    // parent methods
    // ********************************************

    /**
     * Turns bluetooth SCO audio on or off.
     * 
     * @param on false close
     */
    public abstract void setBluetoothOn(boolean on);

    /**
     * Determines whether bluetooth audio is connected.
     * 
     * @return true: bluetooth connected, false: no connections
     */
    public abstract boolean audioConnected();

    /**
     * Determines whether a bluetooth headset is connected.
     * 
     * @return true: bluetooth A connection, false: not connected
     */
    public abstract boolean bluetoothHeadsetConnected();

}
