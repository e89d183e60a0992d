/*
 * Pushes the sound-processing configuration into MediaSettings and then refreshes the codec list.
 * Each value is read from the default shared preferences by key, with the device policy of a
 * freshly built DeviceAudioConfigManager as the default. Building that manager also sets the
 * static built-in flag that is passed on last.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixlevan.webrtc.DigitalSoundProcessing;
import com.ixlevan.wtl.client.media.MediaSettings;

public class DigitalSoungProcessingHelper {
    /**
     * Applies the Digital Sound Processing settings to the media layer.
     * Stored preferences take precedence; defaults come from DeviceAudioConfigManager.
     */
    public static void initMediaSettings(final Context context) {

        // Get DSP init parameter, if not exist, use default value from DeviceAudioConfigManager
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Construction redoes the device detection and sets the static flag read at the end of
        // this method.
        DeviceAudioConfigManager deviceConfig = new DeviceAudioConfigManager();

        // Positional arguments in the order AECM, NS, AGC.
        MediaSettings.setSettings(sharedPref.getBoolean("wtl_digital_sound_processing_aecm",deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM),
                              sharedPref.getBoolean("wtl_digital_sound_processing_ns",deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS),
                              sharedPref.getBoolean("wtl_digital_sound_processing_agc",deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC));

        // Receive-side settings, in the order NS then AGC.
        MediaSettings.setSettingsRx(sharedPref.getBoolean("wtl_digital_sound_processing_ns_rx",deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX),
                                sharedPref.getBoolean("wtl_digital_sound_processing_agc_rx",deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX));

        // Read under the preference key exactly as written here.
        MediaSettings.setHighpassFilter(sharedPref.getBoolean("wtl_digital_sound_processing_hightpass_filter",deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER));

        // The stored int is used as an index into the enum's values(), so a stored value outside
        // its range throws ArrayIndexOutOfBoundsException. For example, the EC_MODE default of 2
        // selects values()[2], the third constant.
        MediaSettings.setEcMode(DigitalSoundProcessing.EcModes.values()[sharedPref.getInt("wtl_digital_sound_processing_ec_mode", deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE)]);
        MediaSettings.setAecmMode(DigitalSoundProcessing.AecmModes.values()[sharedPref.getInt("wtl_digital_sound_processing_aecm_mode", deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE)]);
        MediaSettings.setAgcMode(DigitalSoundProcessing.AgcModes.values()[sharedPref.getInt("wtl_digital_sound_processing_agc_mode", deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE)]);
        // The receive-side AGC mode indexes AgcModes, and the receive-side NS mode below indexes
        // NsModes, the same enums as the send side.
        MediaSettings.setAgcRxMode(DigitalSoundProcessing.AgcModes.values()[sharedPref.getInt("wtl_digital_sound_processing_agc_rx_mode",deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE)]);
        MediaSettings.setNsMode(DigitalSoundProcessing.NsModes.values()[sharedPref.getInt("wtl_digital_sound_processing_ns_mode",deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE)]);
        MediaSettings.setNsRxMode(DigitalSoundProcessing.NsModes.values()[sharedPref.getInt("wtl_digital_sound_processing_ns_rx_mode",deviceConfig.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE)]);
        // Reads the static flag set by the construction above, so it matches this device's
        // detection.
        MediaSettings.setBuiltAEC(DeviceAudioConfigManager.IsBuiltAEC());
        // update codecs list
        CodecHelper.updateCodecList(context);
    }
}
