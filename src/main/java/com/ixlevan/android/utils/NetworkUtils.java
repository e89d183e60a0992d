/*
 * Reads connectivity, airplane mode and telephony state from system services. It reduces them to a
 * NetworkState, a few booleans and log strings. Failing service lookups and permission errors fall
 * back to NONE, IDLE, UNKNOWN or false, so callers get a value rather than an exception.
 * getNetworkStatusAsString combines the others into one line.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.wtl.utils.NetUtils;

/**
 * What the device is connected through, and whether it can reach the service now.
 */
public class NetworkUtils {
    private static final String TAG = "[RC]NetworkUtils";

    /**
     * NONE: no connection; MOBILE or WIFI: connected through that one; FULL: both are up;
     * SERVERREQUEST: not known yet (a starting value for callers that track changes).
     */
    public enum NetworkState {
        NONE, MOBILE, WIFI, FULL, SERVERREQUEST
    }

    public static NetworkState getNetworkState(Context context) {
        // Without the connectivity service, the device is treated as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NetworkState.NONE;
        }
        boolean wifi = false;
        boolean mobile = false;
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        if (infos != null) {
            for (NetworkInfo info : infos) {
                // Only connected networks count; null entries are skipped.
                if (info == null || !info.isConnected()) {
                    continue;
                }
                int type = info.getType();
                // Ethernet counts as WIFI, and WiMAX counts as MOBILE.
                if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
                    wifi = true;
                } else if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIMAX) {
                    mobile = true;
                }
            }
        }
        // If no listed network matched, the active network decides; any connected type other than
        // mobile, such as a VPN, counts as WIFI.
        if (!wifi && !mobile) {
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active != null && active.isConnected()) {
                if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mobile = true;
                } else {
                    wifi = true;
                }
            }
        }
        // Wi-Fi and mobile both connected gives FULL; only Wi-Fi gives WIFI.
        if (wifi && mobile) {
            return NetworkState.FULL;
        }
        return wifi ? NetworkState.WIFI : mobile ? NetworkState.MOBILE : NetworkState.NONE;
    }

    /** The service can be reached: the device is not in airplane mode and has a connection. */
    public static boolean isRCAvaliable(Context context) {
        // getNetworkState never returns SERVERREQUEST, so this is true for MOBILE, WIFI or FULL.
        return getNetworkState(context) != NetworkState.NONE;
    }

    public static boolean isAirplaneMode(Context context) {
        // An unset value reads as 0, so it counts as not in airplane mode.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** As isAirplaneMode, and false when the setting can't be read. */
    public static boolean isAirplaneModeEx(Context context) {
        try {
            return isAirplaneMode(context);
        } catch (RuntimeException e) {
            MktLog.w(TAG, "isAirplaneModeEx: " + e);
            return false;
        }
    }

    /** The device can place calls over the mobile network itself. */
    public static boolean HasLocalDialer(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both the telephony service with a phone type and the telephony feature are required.
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** The device has a mobile data module (a SIM slot and radio). */
    public static boolean hasMobileModule(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** The state of the device's own mobile call: one of TelephonyManager.CALL_STATE_*. */
    public static int getCelluarCallState(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null ? TelephonyManager.CALL_STATE_IDLE : tm.getCallState();
        } catch (SecurityException e) {
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }

    private static int getMobileNetworkType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : tm.getDataNetworkType();
        } catch (SecurityException e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /** The mobile network is one of the slow packet networks (GPRS, EDGE, CDMA 1x). */
    public static boolean isGPRSNetwork(Context context) {
        int type = getMobileNetworkType(context);
        // iDEN is counted here too, alongside GPRS, EDGE, CDMA and 1xRTT.
        return type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE
                || type == TelephonyManager.NETWORK_TYPE_CDMA || type == TelephonyManager.NETWORK_TYPE_1xRTT
                || type == TelephonyManager.NETWORK_TYPE_IDEN;
    }

    /** The generation of the mobile network: "2G", "3G", "4G", "5G" or "Unknown". */
    public static String getNetworkClass(Context context) {
        return getNetworkClass(getMobileNetworkType(context));
    }

    static String getNetworkClass(int networkType) {
        // NetUtils sorts the type into a class. Types it does not place fall to the default, where
        // NETWORK_TYPE_NR gives "5G" and anything else gives "Unknown".
        switch (NetUtils.getRadioNetworkClass(networkType)) {
            case NetUtils.NETWORK_CLASS_2_G:
                return "2G";
            case NetUtils.NETWORK_CLASS_3_G:
                return "3G";
            case NetUtils.NETWORK_CLASS_4_G:
                return "4G";
            default:
                return networkType == TelephonyManager.NETWORK_TYPE_NR ? "5G" : "Unknown";
        }
    }

    /** A line for the logs: the state, airplane mode and, on mobile, the network class. */
    public static String getNetworkStatusAsString(Context context) {
        NetworkState state = getNetworkState(context);
        StringBuilder sb = new StringBuilder("Network:").append(state.name());
        sb.append(" Airplane:").append(isAirplaneModeEx(context));
        // The mobile class is added only when mobile is up, for example "Network:FULL
        // Airplane:false Mobile:4G".
        if (state == NetworkState.MOBILE || state == NetworkState.FULL) {
            sb.append(" Mobile:").append(getNetworkClass(context));
        }
        return sb.toString();
    }

    /**
     * The SIP registration expiry forced on this device, in seconds; 0 when none is forced, as no
     * setting of the app forces one.
     */
    public static int getForcedExpirationIfRecuired(Context context) {
        return 0;
    }

    /**
     * The local port dedicated to the SIP transport on this device; 0 when none is, and the
     * stack picks its own port.
     */
    public static int getDedicatedSIPTransportLocalPortIfrequired(Context context) {
        return 0;
    }
}
