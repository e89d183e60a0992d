/*
 * Chooses default sound-processing settings depending on whether the device model is recognised as
 * having built-in echo cancellation. The constructor reads the manufacturer and model from Build.
 * It matches Samsung model families or Motorola XT models against a regex and a minimum model
 * number. It then builds a DevicePolicy, records the chosen mode and sets a static flag. Callers
 * read the policy's public fields and the static IsBuiltAEC flag; the flag reflects whichever
 * instance was constructed last.
 */
package com.ixlevan.android.wtl.support;

import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceAudioConfigManager {

    /**
     * Each pattern finds the model token anywhere in the upper-cased model string, a fixed prefix
     * followed by digits.
     */
    private static final Pattern SAMSUNG_GALAXY_PATTERN = Pattern.compile("GT-I\\d+");
    private static final Pattern SAMSUNG_NOTE_PATTERN = Pattern.compile("GT-N\\d+");
    private static final Pattern SAMSUNG_NOTE3_PATTERN = Pattern.compile("SM-N\\d+");
    private static final Pattern MOTOROLA_XT_PATTERN = Pattern.compile("XT\\d+");

    /*
        device Audio Config
     */
    public class DevicePolicy {

        /**
         * Keeps the field initializer values and logs nothing.
         */
        DevicePolicy(){
        }

        /**
         * The two branches differ only in AECM, NS_RX and HIGHPASS_FILTER, which the built-in mode
         * switches off. Both branches turn NS and AGC off and set EC_MODE to 2, overriding the
         * initializers.
         */
        DevicePolicy(DeviceEchoCancellationMode DevAECMode) {
            // Every mode other than DEVICE_BUILT_IN, including the WTL_AEC_* values, takes the
            // software-AECM branch.
            if (DevAECMode == DeviceEchoCancellationMode.DEVICE_BUILT_IN) {
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM = false;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS=false;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC=false;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX=false;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX=true;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER = false;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE = 2;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE = 4;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE = 1;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE = 0;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE = 1;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE = 2;
            } else {
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM = true;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS=false;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC=false;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX=true;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX=true;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER = true;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE = 2;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE = 4;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE = 1;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE = 0;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE = 1;
                EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE = 2;
            }
            dumpAudioConfig();
        }
        /**
         * Field initializers run before the constructor body, so the branch assignments above
         * replace these values.
         */
        public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM = true;
        public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS = true;
        public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC = true;
        public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX = true;
        public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX = true;
        public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER = true;


        // mode values are ordinals of the DigitalSoundProcessing mode enums
        public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE = 1;
        public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE = 4;
        public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE = 1;
        public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE = 0;
        public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE = 1;
        public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE = 2;

        /**
         * Logs every setting, called once the values are final.
         */
        private void dumpAudioConfig(){
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM );
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS);
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC);
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX);
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX);
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER );
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE);
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE);
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE);
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE);
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE);
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE="+EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE);
        }
    }

    /**
     * The constructor only ever selects DEVICE_BUILT_IN or WTL_AECM_VOIP_CALL.
     */
    public enum DeviceEchoCancellationMode {DEVICE_BUILT_IN,WTL_AEC_VOIP_CALL, WTL_AEC_MEDIA, WTL_AECM_VOIP_CALL, WTL_AECM_MEDIA,WTL_DEVICE_AEC_UNKNOWN}
    /**
     * Package-private and read directly by the sound processing helper; always non-null after
     * construction.
     */
    DevicePolicy devicePolicy = null;
    DeviceEchoCancellationMode DeviceAECMode =  DeviceEchoCancellationMode.WTL_AECM_VOIP_CALL;
    /**
     * Static, so it is shared by all instances, false until the first construction, and
     * overwritten by each one.
     */
    private static boolean IsBuiltAEC_ = false;
    private static final String WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG = "DeviceAudioConfManag";


    public DeviceAudioConfigManager(){

        // Samsung is checked first; the Motorola check runs only when the Samsung check returns
        // false.
        if (isSamsungBuiltinAEC() || isMotorolaBuiltinAEC()) {
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "Use built in AEC Policy");
            devicePolicy = new DevicePolicy(DeviceEchoCancellationMode.DEVICE_BUILT_IN);
            DeviceAECMode = DeviceEchoCancellationMode.DEVICE_BUILT_IN;
            IsBuiltAEC_ = true;
        }
        else{
            MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "Use default AEC Policy:WTLAECM ");
            devicePolicy = new DevicePolicy(DeviceEchoCancellationMode.WTL_AECM_VOIP_CALL);
            DeviceAECMode = DeviceEchoCancellationMode.WTL_AECM_VOIP_CALL;
            IsBuiltAEC_ = false;
        }
    }


    private static String getVendorName(){
        String Vendor = Build.MANUFACTURER;
        MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "Vendor= " + Vendor);
        return Vendor;
    }

    private static String getModelName(){
        String model = Build.MODEL;
        MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "model= " + model);
        return model;
    }


    /**
     * Reports the result of the most recent construction; false if none has happened.
     */
    static public boolean IsBuiltAEC(){return IsBuiltAEC_;}


    /**
     * Returns true when the model token's number is at least toModelDigit. For example, pattern
     * GT-I\d+ with "GT-I9505", prefix "GT-I" and "9300" gives 9505 >= 9300, true; "GT-I8190" gives
     * false. toModelStr must have the same length as the pattern's literal prefix, because it is
     * used only to strip that many characters.
     */
    private static boolean isDeviceModelMatch(Pattern pattern, String deviceModel,String toModelStr, String toModelDigit){
        boolean retcode = false;

        if (!TextUtils.isEmpty(deviceModel)) {
            // Upper-casing lets lower-case model strings such as "gt-i9300" match.
            String upperModels = deviceModel.toUpperCase();

            //find the model token, e.g. "GT-I9300"
            String digitStr = getDigitsFromString(pattern, upperModels);
            if (!TextUtils.isEmpty(digitStr) && digitStr.length() > toModelStr.length()){
                //strip the model prefix, leaving the number
                String hardwarevernr = digitStr.substring(toModelStr.length());
                MktLog.d(WTL_DEVICEAUDIOCONFMANAG_DEBUG_TAG, "Hardware digit str="+hardwarevernr);
                int  hardwarever;
                try{
                    hardwarever = Integer.valueOf(hardwarevernr);
                }
                catch(NumberFormatException e){
                    // Digits too large for an int become 0, which fails any positive threshold.
                    hardwarever = 0;
                }

                int modeldigit;
                try{
                    modeldigit = Integer.valueOf(toModelDigit) ;
                }
                catch(NumberFormatException e){
                    // An unparseable threshold becomes 1, so any number of 1 or more matches.
                    modeldigit = 1;
                }
                if (hardwarever >= modeldigit){
                    retcode = true;
                }
            }
        }
        return retcode;
    }

    //Samsung GT-I9300, GT-N7100, SM-N900 or later
    private static boolean isSamsungBuiltinAEC(){

        boolean bDeviceNameMatch = false;
        String samsungInfo = getVendorName();

        if ("samsung".equalsIgnoreCase(samsungInfo)) {
            bDeviceNameMatch = isDeviceModelMatch(SAMSUNG_GALAXY_PATTERN,getModelName(),"GT-I","9300") ||
                    isDeviceModelMatch(SAMSUNG_NOTE_PATTERN,getModelName(),"GT-N","7100") ||
                    isDeviceModelMatch(SAMSUNG_NOTE3_PATTERN,getModelName(),"SM-N","900");
        }
        return bDeviceNameMatch;
    }


    // Motorola XT1049 or later
    private static boolean isMotorolaBuiltinAEC() {
        boolean bDeviceNameMatch = false;

        String motorolaInfo = getVendorName();
        if ("motorola".equalsIgnoreCase(motorolaInfo)) {
           bDeviceNameMatch = isDeviceModelMatch(MOTOROLA_XT_PATTERN,getModelName(),"XT","1049");
        }
        return bDeviceNameMatch;
    }


    /**
     * Returns the first match, or null when there is none; the caller treats null as no match
     * through TextUtils.isEmpty.
     */
    private static String getDigitsFromString(Pattern pattern, String devicemodel) {

        Matcher matcher = pattern.matcher(devicemodel);
        String digit = null;
        if (matcher.find()) {
            digit = matcher.group();
        }
        return digit;
    }

}
