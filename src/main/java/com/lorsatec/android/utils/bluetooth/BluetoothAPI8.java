/*
 * Tracks Bluetooth headset and SCO audio state and switches SCO audio routing through the
 * AudioManager. After init, the headset profile proxy callback and a broadcast receiver for SCO,
 * adapter and ACL events update the shared flags mConnectedEnable and mAudioBluetooth, and pass
 * route and connection changes on to the media manager. The public queries read those flags or ask
 * the headset proxy directly, and each returns early when the device utility reports Bluetooth as
 * invalid. init must run first, because it stores the audio and media managers that the receiver
 * and the SCO helpers use; destroy stops SCO, unregisters the receiver and closes the proxy.
 */
package com.lorsatec.android.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.DeviceUtils;

import java.util.List;
import java.util.Set;

public class BluetoothAPI8 extends BluetoothAPIWrapper {

    private static final String TAG = "[RC]BluetoothAPI8";
    /**
     * Delay in milliseconds (7000, so seven seconds) between an audio ACL connection and the
     * route-change notification sent to the media manager.
     */
    private final int ACL_CONNECT_DELAY = 7000;
    private BluetoothReceiver mBluetoothReceiver = null;
    private BluetoothAdapter mAdapter = null;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper, and the
     * delayed ACL notifications run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Mirrors the last settled SCO state the receiver reported, and is cleared on any adapter
     * state change or audio ACL disconnect.
     */
    protected boolean mAudioBluetooth = false;
    /**
     * True while a headset is believed connected: set by the proxy callback and audio ACL
     * connects, and cleared on proxy loss, adapter state change or audio ACL disconnect;
     * bluetoothHeadsetConnected returns it and isAudioConnected requires it.
     */
    protected boolean mConnectedEnable = false;

    private BluetoothHeadset mBluetoothHeadset = null;
    /**
     * Receives the headset proxy requested in init; it arrives asynchronously, so until then
     * mBluetoothHeadset is null and the audio queries return false.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                // Seeds the flag from devices already connected when the proxy binds, so a headset
                // connected before init still counts.
                mConnectedEnable = checkIsThereAnyBluetoothConnected();
                MktLog.d(TAG, "onServiceConnected:contected device=" + mConnectedEnable);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
                mConnectedEnable = false;
                MktLog.d(TAG, "onServiceDisconnected device=" + mConnectedEnable);
            }
        }
    };

    /**
     * Returns true only when the proxy exists and lists at least one connected device; having no
     * proxy yet, or a null or empty list, gives false.
     */
    private boolean checkIsThereAnyBluetoothConnected() {
        boolean ifConnectedState = false;
        if (mBluetoothHeadset != null) {
            final List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if ((devices == null) || (devices.size() == 0)) {
                return false;
            }
            ifConnectedState = true;
        }
        return ifConnectedState;
    }

    @Override
    public void init(AudioManager audioManager, RCMediaManager mediaManager) {
        MktLog.d(TAG, "init()");
        super.init(audioManager, mediaManager);

        // On devices flagged as invalid, all setup is skipped and mAdapter and the receiver stay
        // null; destroy checks the same flag before tearing them down.
        if (!DeviceUtils.isDeviceBlueToothInValid()) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mAdapter != null) {
                mAdapter.getProfileProxy(IxleVanApp.getContextRC(), mProfileListener,
                        BluetoothProfile.HEADSET);
            }

            // The receiver is registered even when no adapter was found, so SCO broadcasts are
            // still handled.
            mBluetoothReceiver = new BluetoothReceiver();
            IntentFilter receiverFilter = new IntentFilter(
                    AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            receiverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            receiverFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            receiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            IxleVanApp.getContextRC().registerReceiver(mBluetoothReceiver, receiverFilter);
        }
    }

    @Override
    public void destroy() {
        MktLog.d(TAG, "destroy()");

        if (!DeviceUtils.isDeviceBlueToothInValid()) {
            // Stops SCO before super.destroy clears mAudioManager, because stopBluetoothSco needs
            // the audio manager.
            setBluetoothOn(false);

            if (mBluetoothReceiver != null) {
                IxleVanApp.getContextRC().unregisterReceiver(mBluetoothReceiver);
                mBluetoothReceiver = null;
            }
            // The proxy is closed only while the adapter is still held, but the reference is
            // dropped in either case.
            if (mBluetoothHeadset != null) {
                if (mAdapter != null) {
                    mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                }
                mBluetoothHeadset = null;
            }
            mAdapter = null;
        }
        super.destroy();
    }

    @Override
    public boolean bluetoothHeadsetConnected() {
        if (DeviceUtils.isDeviceBlueToothInValid()) {
            return false;
        }

        // mAdapter stays null if init was skipped or found no adapter, or after destroy.
        if (mAdapter == null) {
            MktLog.e(TAG, "bluetoothHeadsetConnected() : Bluetooth adapter is null.");
            return false;
        }

        // Bluetooth adapter is disabled
        if (!mAdapter.isEnabled()) {
            return false;
        }

        // Returns the cached flag instead of querying the proxy, so it reflects the last proxy
        // callback or ACL broadcast.
        return mConnectedEnable;
    }
    
    /**
     * Counts a device as audio when its class advertises the rendering service or is a wearable
     * headset, car audio or hands-free device; a device with no class is never counted as audio
     * here.
     */
    private boolean isAudioDevice(BluetoothDevice bluetoothDevice) {
        boolean isAudioDevice = false;
        final BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
        if (bluetoothClass != null) {
            int deviceClass = bluetoothClass.getDeviceClass();
            MktLog.d(TAG, "isAudioDevice() name : " + bluetoothDevice.getName() + ", deviceClass : " + deviceClass);
            if (bluetoothClass.hasService(BluetoothClass.Service.RENDER)
                    || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
                    || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
                    || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)) {
                isAudioDevice = true;
            }
        }
        return isAudioDevice;
    }
    
    /**
     * True only when the adapter is enabled, at least one bonded device passes isAudioDevice, and
     * the audio manager reports SCO as usable off call; a null adapter gives false.
     */
    private boolean hasPairedDevices() {
        boolean deviceConnected = false;
        boolean result = false;
        if (mAdapter != null) {
            boolean isAdapterEnable = mAdapter.isEnabled();
            if (isAdapterEnable) {
                Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    if(isAudioDevice(bluetoothDevice)) {
                        deviceConnected = true;
                        break;
                    }
                }
            }
            
            if(deviceConnected && mAudioManager.isBluetoothScoAvailableOffCall()) {
                result = true;
            }
            MktLog.d(TAG, "hasPairedDevices(), adapter enabled : " + isAdapterEnable + ", deviceConnected : " + deviceConnected + ", result : " + result);
        }
        return result;
    }

    private boolean isAudioConnected() {
        // Needs both the cached flag and a bound proxy, then returns true as soon as any connected
        // headset has an active audio link.
        if (mConnectedEnable && (mBluetoothHeadset != null)) {
            final List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if ((devices == null) || (devices.size() == 0)) {
                return false;
            }
            for (BluetoothDevice dev : devices) {
                if (mBluetoothHeadset.isAudioConnected(dev)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void startBluetoothSco() {
        if (mAudioManager != null) {
            // Marks SCO as the route before requesting the link; the link comes up asynchronously
            // and is reported through the SCO state broadcast.
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        }
    }

    private void stopBluetoothSco() {
        if (mAudioManager != null) {
            mAudioManager.setBluetoothScoOn(false);
            // The SCO-on flag is always cleared, but stopBluetoothSco is called only while some
            // headset has an audio link.
            if (isAudioConnected()) {
                mAudioManager.stopBluetoothSco();
            }
        }
    }

    @Override
    public void setBluetoothOn(boolean on) {
        if (DeviceUtils.isDeviceBlueToothInValid()) {
            return;
        }

        if (on) {
            startBluetoothSco();
        } else {
            stopBluetoothSco();
        }
    }

    @Override
    public boolean audioConnected() {
        if (DeviceUtils.isDeviceBlueToothInValid()) {
            return false;
        }

        return isAudioConnected();
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        /**
         * Last settled SCO state seen by this receiver; false until a connected broadcast arrives.
         */
        private boolean isScoConnected = false;

        public boolean isSCOConnected() {
            return isScoConnected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                // A missing extra gives -1, which matches no case, so isScoConnected keeps its
                // value and the block below still publishes it.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        mAudioManager.stopBluetoothSco();
                        isScoConnected = false;
                        MktLog.d(TAG, "BluetoothReceiver.onReceive() : "
                                + "SCO_AUDIO_STATE_DISCONNECTED");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        isScoConnected = true;
                        MktLog.d(TAG, "BluetoothReceiver.onReceive() : "
                                + "SCO_AUDIO_STATE_CONNECTED");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        break;
                    case AudioManager.SCO_AUDIO_STATE_ERROR:
                    	   mAudioManager.stopBluetoothSco();
                        isScoConnected = false;
                        MktLog.d(TAG, "BluetoothReceiver.onReceive() : "
                                + "SCO_AUDIO_STATE_ERROR");
                        break;
                }

                // CONNECTING is transient, so only settled states reach the media manager; for
                // example, a disconnected broadcast sends false and also clears mAudioBluetooth.
                if (state != AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                    mAudioBluetooth = isScoConnected;
                    mMediaManager.notifyBluetoothConnectedState(isScoConnected);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Any adapter state change, on or off, resets all three flags and reports the
                // route as lost; a later ACL connect or proxy bind sets mConnectedEnable again.
                isScoConnected = false;
                mAudioBluetooth = false;
                mConnectedEnable = false;
                
                mMediaManager.notifyBluetoothRouteChanged(false);
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	MktLog.d(TAG, "BluetoothReceiver.onReceive() : ACTION_ACL_CONNECTED" 
            	        + " : " + (device == null? "device : null " : device.getName()));
            	// Skips only a device whose class is known and is not audio; a null device, or one
            	// with no class, is treated as audio.
            	if (device != null && device.getBluetoothClass() != null && !isAudioDevice(device)) {
            	    return;
            	}
            	mConnectedEnable = true;
                // The route change is announced only after ACL_CONNECT_DELAY; anything thrown
                // meanwhile, including a null media manager after destroy, is logged and does not
                // escape the Handler callback.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mMediaManager.notifyBluetoothRouteChanged(true);
                        }
                        catch (Throwable tr) {
                            MktLog.e(TAG, "Error notifying media manager", tr);
                        }
                    }
                }, ACL_CONNECT_DELAY);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	// Uses the same audio filter as the connect case; a disconnect clears both flags
            	// and reports the route as lost at once, with no delay.
            	if (device != null && device.getBluetoothClass() != null && !isAudioDevice(device)) {
            	    return;
            	}
            	mConnectedEnable = false;
                mAudioBluetooth = false;
                
                mMediaManager.notifyBluetoothRouteChanged(false);
            }
        }

    }
}
