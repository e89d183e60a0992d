/*
 * Groups the value types that configure the engine's audio processing: an immutable AGC
 * configuration, plus enums for RTP direction, echo control, AECM, AGC and noise suppression
 * modes.
 */
package com.ixlevan.webrtc;

@SuppressWarnings({"WeakerAccess"})
public class DigitalSoundProcessing {

    // Immutable; MediaEngine.setAgcConfig unpacks its three fields into one engine call.
    public static class AgcConfig {
        final int targetLevelDbOv;
        final int digitalCompressionGaindB;
        final boolean limiterEnable;

        AgcConfig(final int targetLevelDbOv, final int digitalCompressionGaindB, final boolean limiterEnable) {
            this.targetLevelDbOv = targetLevelDbOv;
            this.digitalCompressionGaindB = digitalCompressionGaindB;
            this.limiterEnable = limiterEnable;
        }
    }

    public enum RtpDirections {
        INCOMING,
        OUTGOING
    }

    // MediaEngine sends each constant's ordinal to the engine, so reordering or inserting
    // constants in these mode enums changes the integers the engine receives.
    public enum EcModes {
        CONFERENCE,
        AEC,
        AECM,
        COUNT
    }

    public enum AecmModes {
        QUIET_EARPIECE_OR_HEADSET,
        EARPIECE,
        LOUD_EARPIECE,
        SPEAKERPHONE,
        LOUD_SPEAKERPHONE
    }

    public enum AgcModes {
        ADAPTIVE_DIGITAL,
        FIXED_DIGITAL,
        ADAPTIVE_ANALOG
    }

    public enum NsModes {
        CONFERENCE,
        LOW_SUPPRESSION,
        MODERATE_SUPPRESSION,
        HIGH_SUPPRESSION,
        VERY_HIGH_SUPPRESSION,
        COUNT
    }
}
