/*
 * Does nothing for Bluetooth: requests to turn SCO audio on or off are ignored, and both audio and
 * headset queries always return false.
 */
package com.lorsatec.android.utils.bluetooth;

public class BluetoothAPI3 extends BluetoothAPIWrapper {

    @Override
    public void setBluetoothOn(boolean on) {
    }

    @Override
    public boolean audioConnected() {
        return false;
    }

    @Override
    public boolean bluetoothHeadsetConnected() {
        return false;
    }

}
