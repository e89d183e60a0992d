/*
 * Holds process-wide audio processing and codec settings in static fields, so every caller reads
 * and writes one shared configuration. The static initializer sets the defaults: comfort noise on,
 * fixed-digital AGC and moderate noise suppression for both directions, speakerphone AECM, AECM
 * echo-control mode, the default near-end delay, and all four standard codecs listed and selected.
 * Fields it leaves alone keep Java defaults, so the aecm, agc, ns, limiter and highpass flags
 * start false and the dsg and target levels start at 0.
 */
package com.ixlevan.wtl.client.media;

import com.ixlevan.webrtc.DigitalSoundProcessing.AecmModes;
import com.ixlevan.webrtc.DigitalSoundProcessing.AgcModes;
import com.ixlevan.webrtc.DigitalSoundProcessing.EcModes;
import com.ixlevan.webrtc.DigitalSoundProcessing.NsModes;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages media features such as echo canceller, audio codecs and so on.
 *
 *
 */
public class MediaSettings {

    private static boolean aecm;
    private static boolean agc;
    private static boolean ns;

    private static boolean agcRx;
    private static boolean nsRx;

    /**
     * The full codec list. getCodecs returns this live list, so changes made by callers alter it
     * directly.
     */
    private static List<Codec> codecs;
    /**
     * Codecs chosen for use; setSelectedCodecs replaces the whole list.
     */
    private static List<Codec> selectedCodecs;
    private static boolean comfortNoise;

    private static boolean limiter;
    private static boolean limiterRx;
    private static int dsg;
    private static int dsgRx;
    private static int targetLevel;
    private static int targetLevelRx;
    private static boolean highpassFilter;

    private static AgcModes agcMode;
    private static AgcModes agcRxMode;

    private static NsModes nsMode;
    private static NsModes nsRxMode;

    private static AecmModes aecmMode;
    
    private static EcModes ecMode;

    private static int msNearEndDelay;

    /**
     * Initial value of msNearEndDelay. setNearEndDelay accepts any int without range checks.
     */
    public static final int DEFAULT_NEAR_END_ECHO_DELAY = 120;

    /**
     * Starts false and is read and written only through IsBuiltAEC and setBuiltAEC, with no link
     * to the aecm flag.
     */
    private static boolean IsBuiltinAEC_;

    static {

    codecs = new ArrayList<Codec>();
	selectedCodecs = new ArrayList<Codec>();

	comfortNoise = true;

	agcMode = AgcModes.FIXED_DIGITAL;
	agcRxMode = AgcModes.FIXED_DIGITAL;
	nsMode = NsModes.MODERATE_SUPPRESSION;
	nsRxMode = NsModes.MODERATE_SUPPRESSION;
	aecmMode = AecmModes.SPEAKERPHONE;
	ecMode = EcModes.AECM;
	msNearEndDelay = DEFAULT_NEAR_END_ECHO_DELAY;
	IsBuiltinAEC_ = false;

	codecs.add(Codec.PCMU);
	codecs.add(Codec.PCMA);
	codecs.add(Codec.iLBC);
	codecs.add(Codec.OPUS);

	// A separate list holding the same Codec instances. Removing an entry from the selection
	// leaves codecs intact, while a priority change on a Codec shows in both lists.
	selectedCodecs = new ArrayList<Codec>(codecs);

	}

    /**
     * Sets the aecm, ns and agc flags in one call. aecm can also be changed on its own through
     * TurnOnOffAEC.
     */
    public static void setSettings(boolean aecm, boolean ns, boolean agc) {

	MediaSettings.aecm = aecm;
	MediaSettings.ns = ns;
	MediaSettings.agc = agc;
    }

    /**
     * Rx counterpart of setSettings; there is no Rx echo-control flag.
     */
    public static void setSettingsRx(boolean ns, boolean agc) {

	MediaSettings.nsRx = ns;
	MediaSettings.agcRx = agc;
    }

    public static List<Codec> getCodecs() {

	return codecs;
    }

    public static List<Codec> getSelectedCodecs() {

	return selectedCodecs;
    }
    
    public static Codec[] getSelectedCodecAsArray() {
          
        // Copies the current selection into a new array sized to it, so the caller can reorder the
        // result without touching the list. An empty selection yields an empty array.
        return selectedCodecs.toArray(new Codec[selectedCodecs.size()]);
    }

    public static void setSelectedCodecs(List<Codec> codecs) {

	// Stores the caller's list itself rather than a copy, so later changes to that list show
	// through getSelectedCodecs. A null list makes getSelectedCodecAsArray throw
	// NullPointerException.
	MediaSettings.selectedCodecs = codecs;
    }

    public static boolean isAgcEnabled() {

	return agc;
    }

    public static boolean isNsEnabled() {
	return ns;
    }

    public static boolean isAecmEnabled() {
	return aecm;
    }

    public static boolean isAgcRxEnabled() {
	return agcRx;
    }

    public static boolean isNsRxEnabled() {
	return nsRx;
    }

    public static AgcModes getAgcMode() {
	return agcMode;
    }

    public static void setAgcMode(AgcModes agcMode) {
	MediaSettings.agcMode = agcMode;
    }

    public static AgcModes getAgcRxMode() {
	return agcRxMode;
    }

    public static void setAgcRxMode(AgcModes agcRxMode) {
	MediaSettings.agcRxMode = agcRxMode;
    }

    public static NsModes getNsMode() {
	return nsMode;
    }

    public static void setNsMode(NsModes nsMode) {
	MediaSettings.nsMode = nsMode;
    }

    public static NsModes getNsRxMode() {
	return nsRxMode;
    }

    public static void setNsRxMode(NsModes nsRxMode) {
	MediaSettings.nsRxMode = nsRxMode;
    }

    public static AecmModes getAecmMode() {
	return aecmMode;
    }

    public static void setAecmMode(AecmModes aecmMode) {
	MediaSettings.aecmMode = aecmMode;
    }

    public static boolean isComfortNoise() {
	return comfortNoise;
    }

    public static void setComfortNoise(boolean comfortNoise) {
	MediaSettings.comfortNoise = comfortNoise;
    }

    public static boolean isLimiter() {
	return limiter;
    }

    public static void setLimiter(boolean limiter) {
	MediaSettings.limiter = limiter;
    }

    public static boolean isLimiterRx() {
	return limiterRx;
    }

    public static void setLimiterRx(boolean limiterRx) {
	MediaSettings.limiterRx = limiterRx;
    }

    public static int getDsg() {
	return dsg;
    }

    public static void setDsg(int dsg) {
	MediaSettings.dsg = dsg;
    }

    public static int getDsgRx() {
	return dsgRx;
    }

    public static void setDsgRx(int dsgRx) {
	MediaSettings.dsgRx = dsgRx;
    }

    public static int getTargetLevel() {
	return targetLevel;
    }

    public static void setTargetLevel(int targetLevel) {
	MediaSettings.targetLevel = targetLevel;
    }

    public static int getTargetLevelRx() {
	return targetLevelRx;
    }

    public static void setTargetLevelRx(int targetLevelRx) {
	MediaSettings.targetLevelRx = targetLevelRx;
    }

    public static boolean isHighpassFilter() {
	return highpassFilter;
    }

    public static void setHighpassFilter(boolean highpassFilter) {
	MediaSettings.highpassFilter = highpassFilter;
    }
    
    public static EcModes  getEcMode() { 
    return ecMode;
    }

    public static void setEcMode(EcModes  ecMode) {
    MediaSettings.ecMode = ecMode;
    }
    
    /**
     * Writes the same aecm flag that setSettings sets, so whichever of the two runs last wins.
     */
    public static void TurnOnOffAEC(boolean enableaec)
    {
    MediaSettings.aecm = enableaec;
    }
    
    public static void setNearEndDelay(int msdelay) {
        MediaSettings.msNearEndDelay = msdelay;
    }
    
    public static int getNearEndDelay() {
        return MediaSettings.msNearEndDelay;
    }
   
    
    public static boolean IsBuiltAEC() {
        return IsBuiltinAEC_;
    }
    
    public static void setBuiltAEC(boolean isbuiltinaec) {
        MediaSettings.IsBuiltinAEC_ = isbuiltinaec;
    }
}
