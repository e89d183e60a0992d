/*
 * Maps network codes to log labels and TelephonyManager radio types to a 2G, 3G or 4G class. The
 * two methods take different code spaces: getNetworkTypeName expects the 0 to 4 codes described
 * below, and getRadioNetworkClass expects TelephonyManager NETWORK_TYPE constants, so a value
 * meant for one should not be passed to the other.
 */
package com.ixlevan.wtl.utils;

import android.telephony.TelephonyManager;

/**
 * Names and classes of network types, for logs and for the 4G check.
 */
public final class NetUtils {

    /**
     * These are the values getRadioNetworkClass returns. 0 is also the result for any radio type
     * not listed.
     */
    public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final int NETWORK_CLASS_2_G = 1;
    public static final int NETWORK_CLASS_3_G = 2;
    public static final int NETWORK_CLASS_4_G = 3;

    private NetUtils() {
    }

    /**
     * Name of a network type code as ConnectionInfoManager gives it: 0 WiFi, 1 mobile, 2 mobile 2G,
     * 3 mobile 3G, 4 mobile 4G, anything else other.
     */
    public static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case 0:
                return "WiFi";
            case 1:
                return "Mobile";
            case 2:
                return "Mobile 2G";
            case 3:
                return "Mobile 3G";
            case 4:
                return "Mobile 4G";
            // Any code outside 0 to 4, negative ones included, is labelled Other.
            default:
                return "Other";
        }
    }

    /**
     * Class of a TelephonyManager radio type: 2G, 3G or 4G, or unknown.
     */
    public static int getRadioNetworkClass(int radioType) {
        switch (radioType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_CLASS_2_G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORK_CLASS_3_G;
            // LTE is the only type counted as 4G. For example, NETWORK_TYPE_HSPAP returns
            // NETWORK_CLASS_3_G (2), and a type missing from this list returns
            // NETWORK_CLASS_UNKNOWN (0).
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_CLASS_4_G;
            default:
                return NETWORK_CLASS_UNKNOWN;
        }
    }
}
