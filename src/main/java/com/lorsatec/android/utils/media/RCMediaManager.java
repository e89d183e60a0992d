/*
 * Drives call audio on Android: it switches the AudioManager mode, picks an output route among
 * internal (0), speaker (1) and bluetooth (2), and calls focus() for media modes 1 to 3.
 * startAudio and stopAudio bracket a session. Route requests, headset plug broadcasts and
 * bluetooth callbacks mostly go through setAudioRoute, which applies the route via
 * onAudioRouteChange, may re-set the audio mode and then tells the callback and broadcast
 * listeners. Shared state is mMode, mAudioRoute and the recovery pair, mostly guarded by the
 * object lock. Focus loss during a native call snapshots the route so a later focus gain can
 * restore it, and a repeating timer re-checks that the audio mode matches the live calls.
 */
package com.lorsatec.android.utils.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.bluetooth.BluetoothAPIWrapper;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.HeadsetStateReceiver;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles audio mode, audio routing (internal, speaker, bluetooth, headset)
 * and audio focus for calls.
 *
 * Media modes: 0 - none, 1 - mic/speaker, 2 - mic/receiver, 3 - in call.
 * Routes: 0 - internal, 1 - speaker, 2 - bluetooth.
 */
public class RCMediaManager extends RCMediaBase {

    private static final String TAG = "[RC]RCMediaManager";

    /**
     * Set in the constructor and nulled in destroy(); route and state methods dereference it, so
     * they need to run before destroy().
     */
    private BluetoothAPIWrapper mBluetoothManager;
    /**
     * Listens for ACTION_HEADSET_PLUG; whether it reports a wired headset decides if speaker
     * requests are honoured and which route follows a bluetooth drop.
     */
    private RCMediaManagerHeadsetStateReceiver mHeadsetReceiver = null;
    /**
     * May be null (no-arg constructor, or after destroy()); notifyRouteChanged() checks it before
     * calling.
     */
    private AudioRouteChangedCallback mAudioRouteChangedCallback = null;

    /**
     * Called from notifyRouteChanged() while this object's lock is held, on whatever thread
     * triggered the route change.
     */
    public interface AudioRouteChangedCallback {
        public void onAudioRouteChanged();
    }


    /**
     * Turns a plug state into a boolean, where 1 counts as connected and any other value as not,
     * then applies the in-call route rules of notifyHeadsetRouteChanged.
     */
    private class RCMediaManagerHeadsetStateReceiver extends HeadsetStateReceiver {
        @Override
        protected void onHeadsetStateChange(int headsetState) {
            mConnected = (1 == headsetState);
            notifyHeadsetRouteChanged(mConnected);
        }
    }

    //flag value for for recover audio route
    private boolean needRecoverAudioRoute = false;
    /**
     * Snapshot taken by markRecoverAudioRoute(); non-null only while a recovery is pending, and
     * always cleared together with needRecoverAudioRoute.
     */
    private AudioState recoverAudioState = null;
    /**
     * One-shot delayed re-check used by recoverAudioRoute on one device family; cancelled in
     * destroy().
     */
    private Timer recoverAudioRouteCheckTimer = null;

    /**
     * constructor
     */
    public RCMediaManager(AudioRouteChangedCallback cb) {
        super(3);
        MktLog.i(TAG, "create()");
        // Starting in mode 0 (none) means the first startAudio with a non-zero mode is logged as a
        // change.
        mMode = 0;

        mPrefs = IxleVanApp.getContextRC()
                .getSharedPreferences("audio", Context.MODE_PRIVATE);
        mTelephonyManager = (TelephonyManager)IxleVanApp.getContextRC().getSystemService(Context.TELEPHONY_SERVICE);

        mAudioManager = (AudioManager) IxleVanApp.getContextRC().getSystemService(Context.AUDIO_SERVICE);
        // A speakerphone left on from earlier use is only logged, not reset, so
        // computeAudioRoute() reports route 1 until a route is applied.
        if (mAudioManager.isSpeakerphoneOn()) {
            MktLog.e(TAG, "Constructor:Speaker is ON");
        }

        mBluetoothManager = BluetoothAPIWrapper.getInstance();
        mBluetoothManager.init(mAudioManager, this);

        mHeadsetReceiver = new RCMediaManagerHeadsetStateReceiver();
        // Registered on the application context; destroy() unregisters it, so each instance needs
        // destroy() to leave no receiver behind.
        IxleVanApp.getContextRC().registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        mAudioRouteChangedCallback = cb;
    }

    /**
     * Leaves the callback null; set one later with setAudioRouteChangedCallback, or only the
     * broadcast in notifyRouteChanged reports changes.
     */
    public RCMediaManager() {
        this(null);
    }

    /**
     * Not synchronized; replaces the listener used by later notifyRouteChanged calls.
     */
    public void setAudioRouteChangedCallback(AudioRouteChangedCallback audioRouteChangedCallback) {
        mAudioRouteChangedCallback = audioRouteChangedCallback;
    }

    /**
     * destructor
     */
    public synchronized void destroy() {
        MktLog.i(TAG, "destroy()");

        // The repeating check is stopped first so its task cannot restart audio through
        // setAudioMode() during teardown.
        stopDoubleCheckCallTimer();

        // Must run before the bluetooth manager is released, because stopAudio routes to internal,
        // which calls into mBluetoothManager.
        stopAudio();

        mBluetoothManager.destroy();
        mBluetoothManager = null;

        if (null != mHeadsetReceiver) {
            IxleVanApp.getContextRC().unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }

        mAudioRouteChangedCallback = null;

        if(recoverAudioRouteCheckTimer != null) {
            recoverAudioRouteCheckTimer.cancel();
            recoverAudioRouteCheckTimer = null;
        }

        mMode = 0;
    }

    /**
     * Regular start
     */
    public synchronized void startAudio(int mode, boolean setDefaultRoute) {

        // A mode of 0 does nothing; any non-zero mode, even the current one, is applied again, so
        // a repeated call re-sets volume, route and focus.
        if (mode != mMode)
            MktLog.d(TAG, "startAudio(), TRY " + getModeTag(mMode) + "->" + getModeTag(mode));

        if(mode != 0) {
            MktLog.i(TAG, "startAudio(): " + getModeTag(mode));

            mMode = mode;

            // Mode 1 forces maximum voice-call volume on the speaker, mode 2 the same volume on
            // the internal receiver; both use the two-argument setAudioRoute, which also sets a
            // call mode on AudioManager.
            if (mMode == 1)
            {
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                setAudioRoute(1, false);
            }
            else if (mMode == 2)
            {
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                setAudioRoute(0, false);
            }
            else if(mMode == 3) {
                // The call mode is set here first, so the three-argument setAudioRoute below
                // passes needSetMode=false to avoid setting it twice.
                setAudioMode(true);
                // The route is only logged; with setDefaultRoute false the current system route is
                // kept as it is.
                int route = computeAudioRoute();
                MktLog.d(TAG, "startAudio(), current route : " + getRouteTag(route) + " setDefaultRoute: " + setDefaultRoute);
                // Default order: bluetooth headset if connected, else speaker on a tablet without
                // a wired headset, else internal. Example: a tablet with a wired headset and no
                // bluetooth gets route 0.
                if (setDefaultRoute) {
                    if (mBluetoothManager.bluetoothHeadsetConnected()) {
                        setAudioRoute(2, false, false);
                    // let user set default route to speaker for tablet
                    }else if (ActivityUtils.isTablet() && !mHeadsetReceiver.isConnected()) {
                        setAudioRoute(1, false, false);
                    }else {
                        setAudioRoute(0, false, false);
                    }
                }

            }

            // Focus is requested for every non-zero mode, after the route is applied; stopAudio
            // removes the listener and releases focus in the reverse order.
            setAudioFocusChangeListener(focusChangedListener);
            focus();

        }

    }

    /**
     * Regular stop
     */
    public synchronized void stopAudio() {

        MktLog.i(TAG , "stopAudio() mode : " + getModeTag(mMode));

        // Teardown runs only if a mode is active, but the recovery flags are cleared on every
        // call.
        if(mMode != 0) {
            MktLog.i(TAG, "stopAudio()");
            // mMode is cleared before rerouting, so bluetooth and headset callbacks arriving
            // during teardown see mode 0 and skip their in-call handling.
            mMode = 0;
            // The two-argument form calls setAudioMode(true) inside, so the explicit
            // setAudioMode(false) has to come after it for the session to end in MODE_NORMAL.
            setAudioRoute(0, true);
            setAudioMode(false);
            setAudioFocusChangeListener(null);
            unFocus();
        }

        resetRecoverAudioRoute();
    }

    /**
     * Uses MODE_IN_CALL while a native call is active and MODE_IN_COMMUNICATION otherwise,
     * skipping the set when that mode is already current; false always returns to MODE_NORMAL.
     */
    private void setAudioMode(boolean inCall) {
        int oldMode = mAudioManager.getMode();
        MktLog.i(TAG, "setAudioMode(" + inCall + "), current AudioManager Mode: " + oldMode);
        if(inCall) {
            if(isNativeCallActive()) {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                MktLog.i(TAG, "setAudioMode(true), set AudioManager Mode: " + oldMode + " -> MODE_IN_CALL");
            }else {
                if((AudioManager.MODE_IN_COMMUNICATION != mAudioManager.getMode())) {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    MktLog.i(TAG, "setAudioMode(true), set AudioManager Mode: " + oldMode + " -> MODE_IN_COMMUNICATION");
                }
            }
        }else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            MktLog.i(TAG, "setAudioMode(false), set AudioManager Mode: " + oldMode + " -> MODE_NORMAL");
        }
    }

    /**
     * Run by DoublechecktimerTask: counts calls neither FINISHED nor TERMINATED as lines and those
     * on hold as room. If some live call is not held, no native call is active and AudioManager is
     * in neither call mode, startAudio(3, false) restores the mode without touching the route.
     * Otherwise the timer stops; e.g. lines=2, room=2 (both held) or lines=0 stops it.
     */
    public void setAudioMode() {
        int lines = 0;
        int room = 0;
        for (TelephonyCall c : PhoneManager.calls()) {
            if (c.state() != CallState.FINISHED && c.state() != CallState.TERMINATED) {
                ++lines;
                if (c.getMedia().isHold()) {
                    ++room;
                }
            }
        }
        if (lines > room && !isNativeCallActive()){
            if ((mAudioManager.getMode() != AudioManager.MODE_IN_CALL) && (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)) {
                MktLog.i("[RC]RCMediaManager", "Audio Mode is not correct. The current mode=" + mAudioManager.getMode() + " activeCalls=" + lines + " callsOnHold=" + room );
                startAudio(3, false);
            }
        }else {
            stopDoubleCheckCallTimer();
        }
    }

    /**
     * Always honoured; the route is stored unless a native call is active (see
     * onAudioRouteChange).
     */
    @Override
    synchronized public void routeInternal() {
        MktLog.d(TAG, "routeInternal(), current : " + getRouteTag(mAudioRoute));
        setAudioRoute(0, false);
    }

    /**
     * Ignored while a wired headset is plugged in, so a speaker request cannot override it.
     */
    @Override
    synchronized public void routeSpeaker() {
        MktLog.d(TAG, "routeSpeaker(), current : " + getRouteTag(mAudioRoute));
        if (!mHeadsetReceiver.isConnected()) {
            setAudioRoute(1, false);
        }else
            MktLog.w(TAG, "routeSpeaker(), route speaker event when headset connecting, aborting request");
    }

    /**
     * Ignored unless a bluetooth headset is connected.
     */
    @Override
    synchronized public void routeBluetooth() {
        MktLog.d(TAG, "routeBluetooth(), current : " + getRouteTag(mAudioRoute));
        if (mBluetoothManager.bluetoothHeadsetConnected()) {
            setAudioRoute(2, false);
        }else {
            MktLog.w(TAG, "routeBluetooth(), route bluetooth, when BT is not connected, ignoring");
        }
    }

    /**
     * Toggles from the route AudioManager actually reports rather than the stored mAudioRoute:
     * speaker goes to internal, internal or bluetooth go to speaker. Nothing changes while a wired
     * headset is plugged in.
     */
    @Override
    synchronized public void toggleSpeaker() {
        MktLog.d(TAG, "before toggleSpeaker(), audio mode=" + mAudioManager.getMode() + ", audio volume=" + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + ", isSpeakerphoneOn=" + mAudioManager.isSpeakerphoneOn() + ", isMusicActivie=" + mAudioManager.isMusicActive());
        //if headset connected, ignore the speaker toggle event
        if (!mHeadsetReceiver.isConnected()) {
            int currentRoute = computeAudioRoute();
            MktLog.d(TAG, "toggleSpeaker(), current : " + getRouteTag(currentRoute));
            setAudioRoute(currentRoute == 1 ? 0 : 1, false);
        }else {
            MktLog.w(TAG, "toggleSpeaker(), toggle speaker event when headset connecting, strange issue");
        }
        MktLog.d(TAG, "after toggleSpeaker(), audio mode=" + mAudioManager.getMode() + ", audio volume=" + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + ", isSpeakerphoneOn=" + mAudioManager.isSpeakerphoneOn() + ", isMusicActivie=" + mAudioManager.isMusicActive());
    }

    /**
     * Bluetooth switches back to internal, or to speaker on a tablet with no wired headset; any
     * other current route switches to bluetooth.
     */
    @Override
    synchronized public void toggleBluetooth() {

        int currentRoute = computeAudioRoute();
        MktLog.d(TAG, "toggleBluetooth(), current : " + getRouteTag(currentRoute));

        // on tablet without headset, toggle between bluetooth and speaker
        if (ActivityUtils.isTablet()) {
            if (mHeadsetReceiver.isConnected()) {
                setAudioRoute(currentRoute == 2 ? 0 : 2, false);
            } else {
                setAudioRoute(currentRoute == 2 ? 1 : 2, false);
            }
        } else {
            setAudioRoute(currentRoute == 2 ? 0 : 2, false);
        }
    }

    /**
     * Acts only in mode 3. On connect it makes sure SCO is on and notifies listeners without
     * changing the route; on disconnect it falls back to internal with a wired headset, to speaker
     * on a tablet or when speaker was the stored route, else to internal. Example: a phone with
     * stored route 2 falls back to 0.
     */
    @Override
    synchronized public void notifyBluetoothConnectedState(boolean state) {


        MktLog.d(TAG, "notifyBluetoothConnectedState(), state=" + state + " current audio route=" + getRouteTag(mAudioRoute));
        if (mMode != 3) {
            MktLog.d(TAG, "notifyBluetoothConnectedState(), mode is not in call, opt=return");

        } else {
            if(state) {
                if(!mAudioManager.isBluetoothScoOn()) {
                    MktLog.d(TAG, "notifyBluetoothConnectedState(), make sure bluetoothSco is ON");
                    // Set only when off, so repeated connect events don't toggle SCO again.
                    mAudioManager.setBluetoothScoOn(true);
                }
                notifyRouteChanged();
            }else {

                int route = 0;

                //choose correct route for this situation
                if(mHeadsetReceiver.isConnected()) {
                    route = 0;
                }else if(ActivityUtils.isTablet()) {
                    route = 1;
                }else if(1 == mAudioRoute) {
                    route = 1;
                }

                if (isNativeCallActive()) {
                    MktLog.d(TAG, "notifyBluetoothConnectedState(), telephony state =" + mTelephonyManager.getCallState());
                    setAudioRoute(route, false);
                } else {
                    setAudioRoute(route, false);
                }
            }
        }
    }

    /**
     * Does nothing during a native call or outside mode 3; the native-call check comes first, so
     * it wins even in mode 3. forceRoute selects bluetooth directly; otherwise the same fallback
     * as a bluetooth disconnect applies.
     */
    @Override
    synchronized public void notifyBluetoothRouteChanged(boolean forceRoute) {
        

        MktLog.d(TAG, "notifyBluetoothRouteChanged(), forceRoute=" + forceRoute + " current audio route=" + getRouteTag(mAudioRoute));
        if (isNativeCallActive()) {
            MktLog.d(TAG, "notifyBluetoothRouteChanged(), telephony state =" + mTelephonyManager.getCallState());
        } else if (mMode != 3) {
            MktLog.d(TAG, "notifyBluetoothRouteChanged(), mode is not in call, opt=return");
        } else if (forceRoute){
            setAudioRoute(2, false);
        } else {
            int route = 0;
            //choose correct route for this situation
            if(mHeadsetReceiver.isConnected()) {
                route = 0;
            }else if(ActivityUtils.isTablet()) {
                route = 1;
            }else if(1 == mAudioRoute) {
                route = 1;
            }
            setAudioRoute(route, false);
        }
    }

    /**
     * Acts only in mode 3. Plugging a wired headset always selects route 0; unplugging prefers a
     * connected bluetooth headset, then speaker on a tablet, else internal.
     */
    @Override
    synchronized public void notifyHeadsetRouteChanged(boolean connected) {

        MktLog.d(TAG, "notifyHeadsetRouteChanged(), current : " + getRouteTag(mAudioRoute) + ", connected : " + connected);
        if ( mMode != 3) {
            MktLog.d(TAG, "notifyHeadsetRouteChanged(), mode is not in call, opt=return");
        }else {
            if(connected)
                setAudioRoute(0, false);
            else {

                int realRoute = 0;

                if (mBluetoothManager.bluetoothHeadsetConnected()) {
                    realRoute = 2;
                }

                if(2 == realRoute) {
                    setAudioRoute(2, false);
                }else {
                    if(ActivityUtils.isTablet())
                        setAudioRoute(1, false);
                    else
                        setAudioRoute(0, false);

                }
            }

            MktLog.d(TAG, "notifyHeadsetRouteChanged(), current : " + getRouteTag(mAudioRoute) + ", connected : " + connected);
        }
    }

    /**
     * Builds a fresh snapshot: bluetooth counts only when a headset is connected and the stored
     * route is 2, speaker is read live from AudioManager, and speaker is offered only with no
     * wired headset. Example: stored route 2 with the headset gone gives bluetooth=false,
     * bluetoothEnabled=false.
     */
    synchronized public AudioState getAudioState() {
        AudioState audioState = new AudioState();

        audioState.setBluetooth(mBluetoothManager.bluetoothHeadsetConnected() && (2 == mAudioRoute));
        audioState.setBluetoothEnabled(mBluetoothManager.bluetoothHeadsetConnected());
        audioState.setSpeaker(mAudioManager.isSpeakerphoneOn());
        audioState.setSpeakerEnabled(!mHeadsetReceiver.isConnected());
        audioState.setHeadset(mHeadsetReceiver.isConnected());
        return audioState;
    }

    /**
     * Re-applies mAudioRoute, first deriving it from the live AudioManager state when it is unset;
     * the two-argument path also re-sets the call mode.
     */
    synchronized public void reSetCurrentAudioRoute() {
        // -1 means the route is unknown
        if (-1 == mAudioRoute) {
            MktLog.e(TAG, "reSetCurrentAudioRoute() current audio-route= ROUTE_UNKONW");
            mAudioRoute = computeAudioRoute();
        }
        MktLog.d(TAG, "reSetCurrentAudioRoute() current audio-route=" + getRouteTag(mAudioRoute));
        setAudioRoute(mAudioRoute, false);
    }

    /**
     * Applies the route, optionally re-sets the call mode, then notifies listeners, except while a
     * native call is active.
     */
    synchronized private void setAudioRoute(int route, boolean stop, boolean needSetMode){
        MktLog.i(TAG, "setAudioRoute(x,y) current route: " + getRouteTag(mAudioRoute) +
                " new : " + getRouteTag(route));

        onAudioRouteChange(route);

        // True for every two-argument call; startAudio mode 3 passes false because it has just set
        // the mode itself.
        if (needSetMode)
            setAudioMode(true);

        //Send notification to UI to update the audio UI.
        if (!isNativeCallActive()) {
            notifyRouteChanged();
        }
    }

    /**
     * Used by most callers; it always re-asserts the call mode, even from stopAudio, which resets
     * to normal afterwards.
     */
    private void setAudioRoute(int route, boolean stop){
        setAudioRoute(route, stop, true);
    }

    /**
     * During a native call the hardware is switched but mAudioRoute keeps its earlier value, so
     * the pre-call choice is what getAudioState and reSetCurrentAudioRoute see later. Each of the
     * three routes unmutes the microphone; other values are stored but change no hardware.
     */
    synchronized private void onAudioRouteChange(int route) {
        //remember the route only when no native call is active
        if(!isNativeCallActive()) {
            mAudioRoute = route;
        }
        switch (route) {
            case 0:
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setMicrophoneMute(false);
                mBluetoothManager.setBluetoothOn(false);
                break;
            case 1:
                mBluetoothManager.setBluetoothOn(false);
                mAudioManager.setSpeakerphoneOn(true);
                mAudioManager.setMicrophoneMute(false);
                break;
            case 2:
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setMicrophoneMute(false);
                mBluetoothManager.setBluetoothOn(true);
                break;
        }
    }

    /**
     * Calls the in-process callback first, then sends an app-wide ACTION_VOIP_AUDIO_ROUTE_CHANGE
     * broadcast with no extras, so receivers have to read the route back, e.g. via
     * getAudioState(). The state built here is only logged.
     */
    @Override
    synchronized public void notifyRouteChanged() {

        AudioState audioState = getAudioState();
        MktLog.d(TAG, "notifyRouteChanged(), audioState : " + audioState);
        //Send Notification to cmd the UI to update
        if(mAudioRouteChangedCallback != null) {
            mAudioRouteChangedCallback.onAudioRouteChanged();
        }

        {
            Intent intent = new Intent();
            intent.setAction(WtlInstance.ACTION_VOIP_AUDIO_ROUTE_CHANGE);
            IxleVanApp.getContextRC().sendBroadcast(intent);
        }
    }


    /**
     * Reads the live route by priority: speakerphone on gives 1, else a connected bluetooth
     * headset with SCO on gives 2, else 0; wired headset and plain internal both give 0. Example:
     * speaker on while SCO is up returns 1.
     */
    synchronized public int computeAudioRoute() {

        int route = 0;
        if (mAudioManager.isSpeakerphoneOn())
            route = 1;
        else if (mBluetoothManager.bluetoothHeadsetConnected() && mAudioManager.isBluetoothScoOn())
            route = 2;
        else if (mHeadsetReceiver.isConnected())
            route = 0;

        return route;
    }

    /**
     * Reports whether the stored route is bluetooth, not whether a device is linked;
     * isBTHeadsetConnected covers the link.
     */
    synchronized public boolean isBluetoothConnected() {
        return (mAudioRoute == 2);
    }

    synchronized public boolean isBTHeadsetConnected() {
        return mBluetoothManager.bluetoothHeadsetConnected();
    }

    /**
     * With a stored bluetooth route, switches the hardware to internal but then writes 2 back, so
     * the stored route still says bluetooth and a later reSetCurrentAudioRoute returns to it.
     */
    synchronized public void intelligentRouteChanged() {
        if(isBluetoothConnected()) {
            setAudioRoute(0, false);
            mAudioRoute = 2;
        }
    }

    /**
     * Reached on focus loss during a native call; a second loss overwrites the earlier snapshot.
     */
    synchronized public void markRecoverAudioRoute() {
        needRecoverAudioRoute = true;
        recoverAudioState = getAudioState();
        MktLog.d(TAG, "markRecoverAudioRoute(), audioState: " + recoverAudioState);
    }

    /**
     * Does nothing unless a snapshot is pending. Leaves MODE_IN_CALL for MODE_NORMAL, then tries
     * speaker, else bluetooth, else internal through the route methods, so speaker is still
     * refused with a wired headset and bluetooth without a connected headset.
     */
    synchronized public void recoverAudioRoute() {
        MktLog.d(TAG, "recoverAudioRoute(), needRecoverAudioRoute: " + needRecoverAudioRoute + ", audioState: " + recoverAudioState);
        if(needRecoverAudioRoute && recoverAudioState != null) {
            //If the audio mode is still MODE_IN_CALL, reset it before recovering the route.
            if(mAudioManager.getMode() == AudioManager.MODE_IN_CALL) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                MktLog.d(TAG, "recoverAudioRoute(), setMode: MODE_IN_CALL -> MODE_NORMAL.");
            }

            if(recoverAudioState.isSpeaker()) {
                routeSpeaker();
            }else if(recoverAudioState.isBluetooth()) {
                routeBluetooth();
            }else {
                routeInternal();
            }

            // On one device family the flags stay set and a one-shot task re-checks after 1000 ms,
            // re-applying only a route that did not stick; elsewhere the flags are cleared at
            // once.
            if(DeviceUtils.isHTCDevice()) {
                //We need add a timer to check the AudioRoute recovery later, because HTC sometimes
                //need this.
                MktLog.i(TAG, "The audio route on HTC device can not be recover at this time, we add a 1 second timer to recover it later.");
                recoverAudioRouteCheckTimer = new Timer();
                recoverAudioRouteCheckTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Re-reads the flags because stopAudio or resetRecoverAudioRoute may clear
                        // them during the delay; runs on the timer thread and takes the lock
                        // through the synchronized route methods.
                        if(needRecoverAudioRoute && recoverAudioState != null) {
                            int route = computeAudioRoute();
                            if(recoverAudioState.isSpeaker()) {
                                if (route != 1) {
                                    routeSpeaker();
                                }
                            }else if(recoverAudioState.isBluetooth()) {
                                if (route != 2) {
                                    routeBluetooth();
                                }
                            }else {
                                if (route != 0) {
                                    routeInternal();
                                }
                            }

                            needRecoverAudioRoute = false;
                            recoverAudioState = null;
                        }
                    }
                }, 1000);
            }else {
                //means the audio route is recovered, so reset some vars here.
                needRecoverAudioRoute = false;
                recoverAudioState = null;
            }
        }

        // The state is rebuilt after the attempt, so on the delayed path it may not yet show the
        // final route.
        MktLog.d(TAG, "recoverAudioRoute(), after recover audioState: " + getAudioState());
    }

    /**
     * stopAudio calls this so a focus gain after the session ends does not reroute; a delayed
     * check already scheduled then finds the flags cleared and does nothing.
     */
    synchronized public void resetRecoverAudioRoute() {
        needRecoverAudioRoute = false;
        recoverAudioState = null;
    }

    /**
     * Runs setAudioMode() on the Timer's own thread to catch a wrong audio mode while calls are
     * live.
     */
    private class DoublechecktimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            setAudioMode();
        }
    }

    /**
     * Non-null while the periodic check is scheduled; both start methods leave an existing timer
     * untouched.
     */
    private Timer doublechecktimer = null;

    /**
     * First check after 1 s, then every 2 s; calling again while running keeps the old timer and
     * its period.
     */
    public void startDoubleCheckCallTimer()
    {
        if(doublechecktimer == null)
        {
            doublechecktimer = new Timer();
            doublechecktimer.schedule(new DoublechecktimerTask(), 1000, 2000);
        }
        MktLog.i("[RC]RCMediaManager", "Start the audio mode check timer");
    }

    /**
     * Same as startDoubleCheckCallTimer but every 3 s; an already running 2 s timer is kept.
     */
    public void startDoubleCheckCallTimerLong()
    {
        if(doublechecktimer == null)
        {
            doublechecktimer = new Timer();
            doublechecktimer.schedule(new DoublechecktimerTask(), 1000, 3000);
        }
        MktLog.i("[RC]RCMediaManager", "Start the audio mode check timer");
    }

    /**
     * Also reached from setAudioMode() on the timer thread once no live unheld call remains;
     * afterwards either start method can create a new timer.
     */
    public void stopDoubleCheckCallTimer()
    {
        if(doublechecktimer != null)
        {
            doublechecktimer.cancel();
            doublechecktimer = null;
        }
        MktLog.i("[RC]RCMediaManager", "Cancel the audio mode check timer");
    }

    /**
     * Installed by startAudio and removed by stopAudio. Losses are recorded only while a native
     * call is active; any of the three gain codes tries to restore the recorded route, and other
     * codes such as ducking are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            MktLog.d("[RC]RCMediaManager", "Focus changed:" + focusChange );
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    MktLog.d(TAG, "Focus changed: AUDIOFOCUS_LOSS");
                    if(isNativeCallActive()) {
                        markRecoverAudioRoute();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    MktLog.d(TAG, "Focus changed: AUDIOFOCUS_LOSS_TRANSIENT");
                    if(isNativeCallActive()) {
                        markRecoverAudioRoute();
                    }
                    break;
                // A gain with nothing recorded is harmless, since recoverAudioRoute checks the
                // flags first.
                case AudioManager.AUDIOFOCUS_GAIN:
                    MktLog.e(TAG, "Focus changed: AUDIOFOCUS_GAIN");

                    recoverAudioRoute();

                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    MktLog.e(TAG, "Focus changed: AUDIOFOCUS_GAIN_TRANSIENT");

                    recoverAudioRoute();
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    MktLog.d(TAG, "Focus changed: AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");

                    recoverAudioRoute();
                    break;

                default:
                    break;
            }

        }
    };
}
