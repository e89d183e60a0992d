/*
 * Static helpers that read device and telephony facts from Android platform services and persisted
 * settings. The IMSI check compares the subscriber id from TelephonyManager with the value stored
 * in GeneralSettings, and overwrites the stored value whenever they differ, so each result depends
 * on the previous call. Device number writes go to GeneralSettings and then to PhoneUtils for the
 * station location. Orientation, manufacturer, model and SDK-level checks are stateless reads of
 * Configuration, DisplayMetrics and android.os.Build that callers use to pick device-specific
 * behavior.
 */
package com.ixlevan.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RCMProviderHelper;

import java.lang.reflect.Field;

public class DeviceUtils {

    /**
     * Reads the number the SIM reports through TelephonyManager; it can be null or empty when the
     * carrier does not provide one.
     */
    public static String getLine1Number(final Context ctx) {
        return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    }

    /**
     * Returns false if first invocation or SIM card has changed since last invocation.
     */
    public static boolean checkDeviceIMSI(final Context ctx) {
        // In airplane mode the radio is off, so the subscriber id may not be readable; returning
        // true here keeps a missing reading from counting as a SIM change and leaves the stored
        // IMSI untouched.
        if (NetworkUtils.isAirplaneModeEx(ctx)) {
            MktLog.d("[RC]DeviceUtils", "checkDeviceIMSI(): Air plane mode, don't check IMSI");
            return true;
        }

        String imsi = GeneralSettings.getSettings(ctx).getDeviceIMSI();
        String actual = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
        	MktLog.d("[RC]DeviceUtils", "checkDeviceIMSI(): Stored IMSI: " + imsi + "; current IMSI: " + actual);
        }
        // An absent subscriber id becomes the literal "No SIM", so a missing card is stored and
        // compared like any other IMSI; e.g. stored "No SIM" with still no card gives true on the
        // next call.
        if (TextUtils.isEmpty(actual)) {
        	 MktLog.w("[RC]DeviceUtils", "checkDeviceIMSI(): No SIM card!");
            actual = "No SIM";
        }

        // Only an equal, non-empty stored value counts as unchanged; an empty stored value, as on
        // first launch, falls through and is replaced.
        if (!TextUtils.isEmpty(imsi) && imsi.equals(actual)) {
        	MktLog.d("[RC]DeviceUtils", "checkDeviceIMSI(): return true");
            return true;
        }
        MktLog.d("[RC]DeviceUtils", "checkDeviceIMSI(): First launch or SIM card changed: save new IMSI; return false");
        // The new value is saved before returning false, so a second call with the same SIM
        // returns true and callers see a change only once.
        GeneralSettings.getSettings(ctx).setDeviceIMSI(actual);
        return false;
    }

    /**
     * Saves device number and updates station location.
     */
    public static void setDeviceNumber(Context context, String number) {
    	// The number appears in the log only when logcat tracing is enabled; otherwise nothing is
    	// logged here.
    	if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
    		MktLog.i("[RC]DeviceUtils", "setDeviceNumber(): " + (null == number ? "null" : number));
		}
        // The saved value is what getDeviceNumber later returns; the station location update that
        // follows gets the same number together with the login number read from the provider.
        GeneralSettings.getSettings().setDeviceNumber(number);
        PhoneUtils.setStationLocation(number, RCMProviderHelper.getLoginNumber(context), true, context);
    }

    /**
     * @return device number saved in general settings.
     */
    public static String getDeviceNumber(Context context) {
        // Reads back the value written by setDeviceNumber; no telephony query is made.
        return GeneralSettings.getSettings(context).getDeviceNumber();
    }


    /**
     * Returns current screen orientation, using Android config if available, falling back to manual calculation if not.
     *
     * @param context current context.
     * @return {@link android.content.res.Configuration#ORIENTATION_LANDSCAPE}, {@link android.content.res.Configuration#ORIENTATION_PORTRAIT}
     *         or {@link android.content.res.Configuration#ORIENTATION_SQUARE}
     */
    public static int getDisplayOrientation(Context context) {
        // get screen orientation from device config
        int orientationFromConfig = context.getResources().getConfiguration().orientation;

        // see if orientation is defined in config
        if (orientationFromConfig == Configuration.ORIENTATION_UNDEFINED) {
            // didn't find orientation in config, get it manually
        	 orientationFromConfig = calcDisplayOrientation(context);
        }

        return orientationFromConfig;
    }

    /**
     * Derives orientation from the pixel sizes: taller than wide is portrait, wider than tall is
     * landscape, equal sides is square; e.g. width 480 and height 800 give portrait, 800 by 480
     * gives landscape.
     */
    public static int calcDisplayOrientation(Context context) {
        DisplayMetrics disp_metrics = context.getResources().getDisplayMetrics();
        final int calculatedOrientation;
        if (disp_metrics.heightPixels > disp_metrics.widthPixels) {
            calculatedOrientation = Configuration.ORIENTATION_PORTRAIT;

        } else if (disp_metrics.heightPixels < disp_metrics.widthPixels) {
            calculatedOrientation = Configuration.ORIENTATION_LANDSCAPE;

        } else {
            // square screen
            calculatedOrientation = Configuration.ORIENTATION_SQUARE;
        }
        return calculatedOrientation;
    }

    /** Return whether the current device is HTC */
    public static boolean isHTCDevice(){
        // Reads Build.MANUFACTURER through reflection; any failure is logged and reported as
        // false.
        String manuf = null;
        try {
            final Class<?> execClass = Class.forName("android.os.Build");
            if (null != execClass) {
                final Field manufacturerF = execClass.getField("MANUFACTURER");
                if (null != manufacturerF) {
                    manuf = (String)manufacturerF.get(null);
                }
            }
            // A null or empty manufacturer counts as not HTC; otherwise the whole string is
            // compared ignoring case, so "htc" matches but "HTC Corporation" does not.
            if (TextUtils.isEmpty(manuf)) {
                return false;
            }
            else if (0 == manuf.compareToIgnoreCase("HTC")) {
                return true;
            }
        }
        catch (final Exception e) {
        	MktLog.e("[RC]DeviceUtils", " get deveice information error: " + e.toString());
        }

        return false;
    }
    /**
     * Builds "manufacturer:model" from Build via reflection and returns null only when reflection
     * throws before the concatenation, since every Throwable is caught.
     */
    public static String getDeviceName() {
        String manuf = null;
        String model = null;
        String deviceName = null;
        try {
            final Class<?> execClass = Class.forName("android.os.Build");
            if (null != execClass) {

                final Field manufacturerF = execClass.getField("MANUFACTURER");
                if (null != manufacturerF) {
                    manuf = (String)manufacturerF.get(null);
                }

                final Field modelF = execClass.getField("MODEL");
                if (null != modelF) {
                    model = (String)modelF.get(null);
                }

                // String concatenation turns a null part into the text "null", e.g.
                // "samsung:null", so the result is never null once this line runs.
                deviceName = manuf + ":" + model;
            }
        }
        catch (final Throwable e) {
            // ignored
            ;
        }

        return deviceName;
    }
    /**
     * True only for API 14 and 15, the two 4.0 levels.
     */
    public static boolean isAndroidOS4_0_X() {
        return Build.VERSION.SDK_INT == 15 || Build.VERSION.SDK_INT == 14;
    }

    public static boolean isAndroidOS4_2_1() {
        // API 17 covers several 4.2 releases, so the release string must also equal "4.2.1",
        // ignoring case.
        return Build.VERSION.SDK_INT == 17 && Build.VERSION.RELEASE.equalsIgnoreCase("4.2.1");
    }

    public static boolean isAndroidOS4_2_2() {
        // Same API 17 test as above, but the release string must equal "4.2.2".
        return Build.VERSION.SDK_INT == 17 && Build.VERSION.RELEASE.equalsIgnoreCase("4.2.2");
    }

    public static boolean isAndroidOS4_4() {
        return Build.VERSION.SDK_INT == 19;
    }

    public static boolean isContainOrAboveAndroidOS4_4() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isContainOrAboveAndroidOS5_0() {
        // Uses a strict greater-than, so API 20 already counts; isAndroidOS5_0 instead requires
        // API 21 and release "5.0".
        return Build.VERSION.SDK_INT > 19;
    }

    public static boolean isAndroidOS5_0() {
        // The release text must be exactly "5.0", so a point release such as "5.0.1" on API 21
        // returns false.
        return Build.VERSION.SDK_INT == 21 && Build.VERSION.RELEASE.equalsIgnoreCase("5.0");
    }

    public static boolean isAboveAndroidOS4_3() {
        // True from API 18 (4.3) upward, so 4.3 itself is included.
        return Build.VERSION.SDK_INT >= 18;
    }



    /**
     * Combines the model check with the 4.2.1 release check; within this class only
     * isDeviceBlueToothInValid calls it.
     */
    private static boolean isSamsungNote2OS4_2_1() {
        return isSamsungNote2Device() && isAndroidOS4_2_1();
    }

    /** Return whether the current device is SamsungNote2 */
    public static boolean isSamsungNote2Device(){
        // A null manufacturer or model makes the string calls below throw, and the Throwable catch
        // turns that into false.
        String manuf = null;
        String model = null;
        try {
             final Class<?> execClass = Class.forName("android.os.Build");
            if (null != execClass) {

                final Field manufacturerF = execClass.getField("MANUFACTURER");
                if (null != manufacturerF) {
                    manuf = (String)manufacturerF.get(null);
                }

                final Field modelF = execClass.getField("MODEL");
                if (null != modelF) {
                    model = (String)modelF.get(null);
                }
            }

            // The uppercase codes, plus "i317", count only when the manufacturer is "SAMSUNG" in
            // any case; the four lowercase codes after the closing parenthesis are tested for any
            // manufacturer; e.g. model "sgh-t889" matches through "t889". contains is
            // case-sensitive, hence the paired spellings.
            if(((0 == manuf.compareToIgnoreCase("SAMSUNG")) &&
               (model.contains("N7100") || model.contains("N7102") || model.contains("N719") || model.contains("N7108") || model.contains("T889") || model.contains("L900") || model.contains("I605") || model.contains("R950") || model.contains("I317") || model.contains("i317")))||model.contains("t889") || model.contains("l900") || model.contains("i605") || model.contains("r950")) {
                return true;
            }
        }
        catch (final Throwable e) {
            // ignored
            ;
        }
       return false;
    }
   //add for SAMSUNG
    public static boolean isSamsungMega(){
        // Reads manufacturer and model through reflection; null fields make the checks throw and
        // end as false through the catch.
        String manuf = null;
        String model = null;
        try {
            final Class<?> execClass = Class.forName("android.os.Build");
            if (null != execClass) {

                final Field manufacturerF = execClass.getField("MANUFACTURER");
                if (null != manufacturerF) {
                    manuf = (String)manufacturerF.get(null);
                }

                final Field modelF = execClass.getField("MODEL");
                if (null != modelF) {
                    model = (String)modelF.get(null);
                }
            }

            // The manufacturer must equal "SAMSUNG" ignoring case, and the model must contain I527
            // or I9200 with an upper- or lower-case first letter, e.g. "GT-I9200" or "gt-i9200".
            if((0 == manuf.compareToIgnoreCase("SAMSUNG")) &&
                    (model.contains("I527") || model.contains("i527")|| model.contains("I9200")||model.contains("i9200"))) {
                return true;
            }
        }
        catch (final Throwable e) {
            // ignored
            ;
        }
        return false;
    }

    /**
     * Only the model decides the result, compared as a whole string ignoring case: "Nexus 7"
     * matches, "Nexus 7 (2013)" does not.
     */
    private static boolean isNexus7Device(){
        String manuf = null;
        String model = null;
        try {
            final Class<?> execClass = Class.forName("android.os.Build");
            if (null != execClass) {

                final Field manufacturerF = execClass.getField("MANUFACTURER");
                if (null != manufacturerF) {
                    manuf = (String)manufacturerF.get(null);
                }

                final Field modelF = execClass.getField("MODEL");
                if (null != modelF) {
                    model = (String)modelF.get(null);
                }
            }

            if(0 == model.compareToIgnoreCase("Nexus 7")){
                return true;
            }
        }
        catch (final Throwable e) {
            // ignored
            ;
        }
        return false;
    }
    /**
     * Maps an API level to a display label; levels without a case come back as bare numbers, e.g.
     * 22 gives "22" and 16 gives "Android 4.1.2".
     */
    public static String getAndroidVersion(int version){
        String androidVersion;
        switch (version) {
        case Build.VERSION_CODES.FROYO: androidVersion = "Android 2.2"; break;
        case Build.VERSION_CODES.GINGERBREAD_MR1: androidVersion = "Android 2.3.3"; break;
        case Build.VERSION_CODES.HONEYCOMB: androidVersion = "Android 3.0"; break;
        case Build.VERSION_CODES.HONEYCOMB_MR1: androidVersion = "Android 3.1"; break;
        case Build.VERSION_CODES.HONEYCOMB_MR2: androidVersion = "Android 3.2"; break;
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH: androidVersion = "Android 4.0"; break;
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1: androidVersion = "Android 4.0.3"; break;
        case Build.VERSION_CODES.JELLY_BEAN: androidVersion = "Android 4.1.2"; break;
        case Build.VERSION_CODES.JELLY_BEAN_MR1: androidVersion = "Android 4.2"; break;
        case Build.VERSION_CODES.JELLY_BEAN_MR2: androidVersion = "Android 4.3"; break;
        case Build.VERSION_CODES.KITKAT: androidVersion = "Android 4.4"; break;
        case Build.VERSION_CODES.KITKAT_WATCH:androidVersion = "Android 4.4W"; break;
        case Build.VERSION_CODES.LOLLIPOP: androidVersion = "Android 5.0"; break;
        default: androidVersion = String.valueOf(version); break;
        }
        return androidVersion;
    }
    /**
     * Either device check alone is enough to return true.
     */
    public static boolean isDeviceBlueToothInValid() {
        return isNexus7Device()||DeviceUtils.isSamsungNote2OS4_2_1();
    }

    /**
     * Determine whether the screen is 480x800.
     */
    public static boolean isSmallDevice(Activity activity) {
        boolean ret = false;
        // The metrics come from the activity's default display, which is why an Activity rather
        // than a plain Context is needed.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Only a width of exactly 480 with a height of 800 counts; the reversed 800 by 480 returns
        // false, and each call logs its outcome.
        if(dm.widthPixels==480&&dm.heightPixels==800){
            ret = true;
            MktLog.i("[RC]DeviceUtils", "isSmallDevice:true");
        }
        else{
            ret = false;
            MktLog.i("[RC]DeviceUtils", "isSmallDevice:false");
        }
        return ret;
    }
}
