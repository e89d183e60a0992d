package com.ixlevan.webrtc;

import android.content.Context;
import android.util.Log;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.media.MediaSettings;
import com.ixlevan.wtl.internal.WtlException;
import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.sdp.SecureInfo;

/**
 * Java wrapper over the native media engine; enum arguments are reduced to ordinals before
 * crossing into native code.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MediaEngine {
    private static final String TAG = "[RC][WTL]MediaEngine";

    private final Context context;
    int currentVolGrade = 0;

    public MediaEngine(Context context) {
        this.context = context;
    }

    public void setAgcMode(boolean agc, DigitalSoundProcessing.AgcModes mode) throws WtlException {
        setAgcMode(agc, mode.ordinal());
    }

    public void setRxAgcMode(boolean agc, DigitalSoundProcessing.AgcModes mode) throws WtlException {
        setRxAgcMode(agc, mode.ordinal());
    }

    public void setAgcConfig(DigitalSoundProcessing.AgcConfig conf) throws WtlException {
        setAgcConfig(conf.targetLevelDbOv, conf.digitalCompressionGaindB, conf.limiterEnable);
    }

    public void setNsMode(boolean ns, DigitalSoundProcessing.NsModes mode) throws WtlException {
        setNsMode(ns, mode.ordinal());
    }

    public void setRxNsMode(boolean ns, DigitalSoundProcessing.NsModes mode) throws WtlException {
        setRxNsMode(ns, mode.ordinal());
    }

    public void setEcMode(boolean ec, DigitalSoundProcessing.EcModes mode) throws WtlException {
        setEcMode(ec, mode.ordinal());
    }

    public void setAecmMode(DigitalSoundProcessing.AecmModes mode, boolean comfortNoise) throws WtlException {
        setAecmMode(mode.ordinal(), comfortNoise);
    }

    // The stream is disposed before the engine; a WtlException from either is logged and
    // swallowed, so the engine dispose is skipped if the stream dispose throws.
    public void _dispose() {
        try {
            this.disposeMediaStream();
            this.dispose();
        } catch (WtlException e) {
            Logger.e(TAG, "_dispose", e);
        }
        Logger.v("Dispose MediaEngine done");
    }

    public void setmsNearEndDelay(int msDelay)
            throws WtlException {
        this.setNearEndDelay(msDelay);
    }

    public void setMediaSettings() throws WtlException {
        setAgcMode(MediaSettings.isAgcEnabled(), MediaSettings.getAgcMode());
        setNsMode(MediaSettings.isNsEnabled(), MediaSettings.getNsMode());
        setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
        // The AECM sub-mode is pushed only when the EC mode is AECM; other modes keep whatever
        // AECM mode is already set.
        if (MediaSettings.getEcMode() == DigitalSoundProcessing.EcModes.AECM) {
            setAecmMode(MediaSettings.getAecmMode(), MediaSettings.isComfortNoise());
        }
        setHighpassFilter(MediaSettings.isHighpassFilter());
        setmsNearEndDelay(MediaSettings.getNearEndDelay());
        Log.d(TAG, "Set Near End Echo " + MediaSettings.getNearEndDelay() + " done in Java");
    }

    public void setHeadsetMode(Context context) throws WtlException {
        // Acts only when echo cancellation is software and currently on; the flag is cleared first
        // so setEcMode reads the new value.
        if (!MediaSettings.IsBuiltAEC() && MediaSettings.isAecmEnabled()) {
            // Headset mode
            MediaSettings.TurnOnOffAEC(false);
            // Now set turn off the AECM mode
            setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
            Log.d(TAG, "Headset Mode. Set AECM off");
        }
    }

    public void setBuiltinReciverMode(Context context) throws WtlException {
        // The grade is stored before use so getCurrentVolGrade reports it even if a native call
        // below throws.
        currentVolGrade = VolGrade_Builtin(context);

        // Each branch updates the MediaSettings flag before setEcMode because setEcMode reads
        // isAecmEnabled(); a grade of 0 changes nothing.
        if (currentVolGrade == DeviceAECMSettings.ToSet_AECM_NONE) {
            // Now set turn off the AECM mode
            MediaSettings.TurnOnOffAEC(false);
            setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
            setAecmMode(DigitalSoundProcessing.AecmModes.QUIET_EARPIECE_OR_HEADSET, MediaSettings.isComfortNoise());
            Log.d(TAG, "Built-in receiver mode. Set AECM off");
        } else if (currentVolGrade == DeviceAECMSettings.ToSet_AECM_Low) {
            MediaSettings.TurnOnOffAEC(true);
            setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
            setAecmMode(DigitalSoundProcessing.AecmModes.LOUD_EARPIECE, MediaSettings.isComfortNoise());
            Log.d(TAG, "Built-in receiver mode. AECM mode=LOUD_EARPIECE. Trun AECM On");
        } else if (currentVolGrade == DeviceAECMSettings.ToSet_AECM_MID) {
            MediaSettings.TurnOnOffAEC(true);
            setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
            setAecmMode(DigitalSoundProcessing.AecmModes.SPEAKERPHONE, MediaSettings.isComfortNoise());
            Log.d(TAG, "Built-in receiver mode. AECM mode=SPEAKERPHONE. Trun AECM On");
        } else if (currentVolGrade == DeviceAECMSettings.ToSet_AECM_HIGH) {
            MediaSettings.TurnOnOffAEC(true);
            setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
            setAecmMode(DigitalSoundProcessing.AecmModes.LOUD_SPEAKERPHONE, MediaSettings.isComfortNoise());
            Log.d(TAG, "Built-in receiver mode. AECM mode=SPEAKERPHONE. Turn AECM On");
        }

    }

    public void setSpeakerMode(Context context) throws WtlException {
        // Mirrors setHeadsetMode: turns software AECM on only when it is currently off and
        // built-in AEC is absent.
        if (!MediaSettings.IsBuiltAEC() && !MediaSettings.isAecmEnabled()) {
            // Speaker mode
            MediaSettings.TurnOnOffAEC(true);
            // Now set turn on the AECM mode
            setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
            Log.d(TAG, "Switch the audio mode to LOUD_SPEAKERPHONE mode. AECM on");
        }
    }

    public void setMediaCallSettings() throws WtlException {
        setRxAgcMode(MediaSettings.isAgcRxEnabled(), MediaSettings.getAgcRxMode());
        setRxNsMode(MediaSettings.isNsEnabled(), MediaSettings.getNsRxMode());
    }

    public void unsetMediaCallSettings() throws WtlException {
        // The current Rx modes are still sent with the disable flag, so the native call gets a
        // valid mode value.
        setRxAgcMode(false, MediaSettings.getAgcRxMode());
        setRxNsMode(false, MediaSettings.getNsRxMode());
    }

    public void unsetMediaSettings() throws WtlException {
        setAgcMode(false, MediaSettings.getAgcMode());
        setNsMode(false, MediaSettings.getNsMode());
        // Echo control is disabled with AECM given as the mode, whatever EC mode was configured.
        setEcMode(false, DigitalSoundProcessing.EcModes.AECM);
        setHighpassFilter(false);
    }

    public int VolGrade_Builtin(Context context) {
        return DeviceAECMSettings.VolGrade_Builtin(context);
    }

    public int getCurrentVolGrade() {
        return currentVolGrade;
    }

    public static native SecureInfo defaultSecure();

    public native void sendDtmf(String digits) throws WtlException;

    public native void create();

    private native void dispose();

    public native void createMediaStream() throws WtlException;

    public native void bindMediaStream(MediaInfo local, MediaInfo remote, boolean sendOnly) throws WtlException;

    public native int isBoundMediaStream() throws WtlException;

    public native void disposeMediaStream() throws WtlException;

    public native void unbindMediaStream() throws WtlException;

    public native void startMediaStream() throws WtlException;

    public native void stopMediaStream() throws WtlException;

    // Results come back through the arrays passed in, so the caller must allocate them.
    public native void getVoiceQuality(int[] remote, boolean[] echo) throws WtlException;

    public native void setNearEndDelay(int delay) throws WtlException;

    public native void setMute(boolean isMuted) throws WtlException;

    public native int canStopMediaStream();

    public native String getSendCodec();

    public native void setHighpassFilter(boolean enable) throws WtlException;

    public native int GetVoicePlayerRef() throws WtlException;

    private native void setAgcMode(boolean agc, int mode) throws WtlException;

    private native void setAgcConfig(int targetLevelDbOv, int digitalCompressionGaindB, boolean limiterEnable) throws WtlException;

    private native void setRxAgcMode(boolean agc, int mode) throws WtlException;

    private native void setNsMode(boolean ns, int mode) throws WtlException;

    private native void setRxNsMode(boolean ns, int mode) throws WtlException;

    private native void setEcMode(boolean ec, int mode) throws WtlException;

    private native void setAecmMode(int mode, boolean comfortNoise) throws WtlException;
}
