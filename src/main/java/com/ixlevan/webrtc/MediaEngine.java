/*
 * Configures and drives a voice engine for a call. The public enum-based setters turn modes into
 * ordinals and route them through a single engine.setMode call, keyed by a selector for each
 * setting; the remaining methods forward stream lifecycle, DTMF, mute and quality queries to the
 * engine. setMediaSettings and unsetMediaSettings apply or clear the processing configured in
 * MediaSettings, and the Rx call-settings pair does the same for the Rx AGC and noise suppression.
 * The headset, built-in receiver and speaker methods flip the AEC flag in MediaSettings before
 * re-sending the echo mode.
 */
package com.ixlevan.webrtc;

import android.content.Context;
import android.util.Log;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.media.MediaSettings;
import com.ixlevan.wtl.internal.WtlException;
import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.sdp.SecureInfo;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MediaEngine {
    private static final String TAG = "[RC][WTL]MediaEngine";

    private final Context context;
    private final WtlMediaEngineLib.Engine engine = new WtlMediaEngineLib.Engine(); // stand-in in stubs/ for the native engine
    // Last grade stored by setBuiltinReciverMode; it stays 0 until then and is read back through
    // getCurrentVolGrade.
    int currentVolGrade = 0;

    public MediaEngine(Context context) {
        this.context = context;
    }

    // Each public enum overload forwards the ordinal to a private int overload of the same name,
    // which calls engine.setMode.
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

    // Disposes the media stream before the engine itself; a WtlException is logged and not
    // rethrown, so the completion log line is written either way.
    public void _dispose() {
        try {
            this.disposeMediaStream();
            this.dispose();
        } catch (WtlException e) {
            Logger.e(TAG, "_dispose", e);
        }
        Logger.v("Dispose MediaEngine done");
    }

    // Same as setNearEndDelay; setMediaSettings passes it MediaSettings.getNearEndDelay().
    public void setmsNearEndDelay(int msDelay)
            throws WtlException {
        this.setNearEndDelay(msDelay);
    }

    // The AECM sub-mode is sent after the echo mode, and only when MediaSettings selects AECM as
    // that mode.
    public void setMediaSettings() throws WtlException {
        setAgcMode(MediaSettings.isAgcEnabled(), MediaSettings.getAgcMode());
        setNsMode(MediaSettings.isNsEnabled(), MediaSettings.getNsMode());
        setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
        if (MediaSettings.getEcMode() == DigitalSoundProcessing.EcModes.AECM) {
            setAecmMode(MediaSettings.getAecmMode(), MediaSettings.isComfortNoise());
        }
        setHighpassFilter(MediaSettings.isHighpassFilter());
        setmsNearEndDelay(MediaSettings.getNearEndDelay());
        Log.d(TAG, "Set Near End Echo " + MediaSettings.getNearEndDelay() + " done in Java");
    }

    public void setHeadsetMode(Context context) throws WtlException {
        // Acts only when no built-in AEC is in use and AECM is enabled; it clears the flag through
        // TurnOnOffAEC, then re-sends the echo mode using isAecmEnabled as read after that change.
        if (!MediaSettings.IsBuiltAEC() && MediaSettings.isAecmEnabled()) {
            // Headset mode
            MediaSettings.TurnOnOffAEC(false);
            // Now set turn off the AECM mode
            setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
            Log.d(TAG, "Headset Mode. Set AECM off");
        }
    }

    public void setBuiltinReciverMode(Context context) throws WtlException {
        // For an unrecognized device or a null context the grade is 0, so no branch below matches
        // and the engine settings stay as they were.
        currentVolGrade = VolGrade_Builtin(context);

        // Each grade sets the AEC flag, re-sends the echo mode, then picks an AECM sub-mode: NONE
        // uses QUIET_EARPIECE_OR_HEADSET with the flag off, Low uses LOUD_EARPIECE, MID uses
        // SPEAKERPHONE and HIGH uses LOUD_SPEAKERPHONE. For example, 71% volume on a Nexus 5
        // grades MID and selects SPEAKERPHONE.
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
        // Counterpart of setHeadsetMode: only when no built-in AEC is in use and AECM is off does
        // it set the flag on and re-send the echo mode.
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
        // Keeps the configured Rx modes but sends false, so only the enable state changes.
        setRxAgcMode(false, MediaSettings.getAgcRxMode());
        setRxNsMode(false, MediaSettings.getNsRxMode());
    }

    public void unsetMediaSettings() throws WtlException {
        setAgcMode(false, MediaSettings.getAgcMode());
        setNsMode(false, MediaSettings.getNsMode());
        // Sends the disable flag with the AECM ordinal, whatever EcMode is configured.
        setEcMode(false, DigitalSoundProcessing.EcModes.AECM);
        setHighpassFilter(false);
    }

    // Instance wrapper around the static grader; it does not update currentVolGrade.
    public int VolGrade_Builtin(Context context) {
        return DeviceAECMSettings.VolGrade_Builtin(context);
    }

    public int getCurrentVolGrade() {
        return currentVolGrade;
    }

    // Static pass-through, so no engine instance is needed.
    public static SecureInfo defaultSecure() { return WtlMediaEngineLib.defaultSecure(); }

    public void sendDtmf(String digits) throws WtlException { engine.sendDtmf(digits); }

    public void create() { engine.create(); }

    private void dispose() { engine.dispose(); }

    public void createMediaStream() throws WtlException { engine.createMediaStream(); }

    public void bindMediaStream(MediaInfo local, MediaInfo remote, boolean sendOnly) throws WtlException { engine.bindMediaStream(local, remote, sendOnly); }

    public int isBoundMediaStream() throws WtlException { return engine.isBoundMediaStream(); }

    public void disposeMediaStream() throws WtlException { engine.disposeMediaStream(); }

    public void unbindMediaStream() throws WtlException { engine.unbindMediaStream(); }

    public void startMediaStream() throws WtlException { engine.startMediaStream(); }

    public void stopMediaStream() throws WtlException { engine.stopMediaStream(); }

    // The engine reports through the two caller-supplied arrays rather than through a return
    // value.
    public void getVoiceQuality(int[] remote, boolean[] echo) throws WtlException { engine.getVoiceQuality(remote, echo); }

    public void setNearEndDelay(int delay) throws WtlException { engine.setNearEndDelay(delay); }

    public void setMute(boolean isMuted) throws WtlException { engine.setMute(isMuted); }

    public int canStopMediaStream() { return engine.canStopMediaStream(); }

    public String getSendCodec() { return engine.getSendCodec(); }

    public void setHighpassFilter(boolean enable) throws WtlException { engine.setHighpassFilter(enable); }

    public int GetVoicePlayerRef() throws WtlException { return engine.getVoicePlayerRef(); }

    // The first setMode argument selects the setting: 0 AGC, 1 Rx AGC, 2 NS, 3 Rx NS, 4 echo
    // control, 5 AECM. The second argument is the boolean and the third is the mode ordinal.
    private void setAgcMode(boolean agc, int mode) throws WtlException { engine.setMode(0, agc, mode); }

    private void setAgcConfig(int targetLevelDbOv, int digitalCompressionGaindB, boolean limiterEnable) throws WtlException { engine.setAgcConfig(targetLevelDbOv, digitalCompressionGaindB, limiterEnable); }

    private void setRxAgcMode(boolean agc, int mode) throws WtlException { engine.setMode(1, agc, mode); }

    private void setNsMode(boolean ns, int mode) throws WtlException { engine.setMode(2, ns, mode); }

    private void setRxNsMode(boolean ns, int mode) throws WtlException { engine.setMode(3, ns, mode); }

    private void setEcMode(boolean ec, int mode) throws WtlException { engine.setMode(4, ec, mode); }

    // Here the boolean slot carries comfortNoise rather than an enable flag.
    private void setAecmMode(int mode, boolean comfortNoise) throws WtlException { engine.setMode(5, comfortNoise, mode); }
}
