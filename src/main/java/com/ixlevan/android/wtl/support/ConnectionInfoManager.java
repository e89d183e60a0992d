/*
 * Answers questions about the current connection using the connectivity and telephony system
 * services and the SIP settings. isValidCurrentNetworkForCalls combines the active network, the
 * mobile radio type, the voip-over-3G setting and the presence of a local IPv4 address. The other
 * methods classify the connection as WiFi, 4G or a numbered type for callers such as CodecHelper.
 * With a null service, the validity checks answer true, the type checks answer false, and the
 * numbered type is 5.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.sip.service.ISIPParameters;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.voip.RCSIPParameters;
import com.ixlevan.wtl.utils.NetUtils;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class ConnectionInfoManager
{
    private ConnectivityManager connectivityManager = null;
    private TelephonyManager telephonyManager = null;

    private static final String TAG = "[RC]ConnectionInfoManager";

    /**
     * Supplies the voip-over-3G setting read in isValidNetworkForCalls.
     */
    private ISIPParameters sipParameters;

    ConnectionInfoManager(Context context)
    {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        sipParameters = new RCSIPParameters(IxleVanApp.getContextRC());
    }

    /**
     * Judges the radio type reported by the telephony service, not any NetworkInfo. GPRS is
     * rejected, and EDGE is accepted only when the setting read through RCMProviderHelper allows
     * it. Every other type, or a missing telephony service, counts as valid.
     */
    boolean isValidMobileNetwork()
    {
        if (telephonyManager == null)
            return true;
        int netType = telephonyManager.getNetworkType();
        if(netType == TelephonyManager.NETWORK_TYPE_GPRS){
            MktLog.i(TAG, "isValidMobileNetwork:No:GPRS");
            return false;
        } else if(netType == TelephonyManager.NETWORK_TYPE_EDGE){
            if (RCMProviderHelper.isNeedToIncludeEDGEintoMobVoIP(IxleVanApp.getContextRC())) {
                MktLog.i(TAG, "isValidMobileNetwork:Yes:EDGE included");
                return true;
            } else {
                MktLog.i(TAG, "isValidMobileNetwork:No:EDGE");
                return false;
            }
        }
        return true;
    }

    /**
     * True for the five mobile connectivity types and false for WiFi and all others. netInfo must
     * not be null.
     */
    boolean is3G4GNetwork(NetworkInfo netInfo)
    {
        int activeType = netInfo.getType();
        return ((activeType == ConnectivityManager.TYPE_MOBILE) ||
                (activeType == ConnectivityManager.TYPE_MOBILE_DUN) ||
                (activeType == ConnectivityManager.TYPE_MOBILE_MMS) ||
                (activeType == ConnectivityManager.TYPE_MOBILE_HIPRI) ||
                (activeType == ConnectivityManager.TYPE_MOBILE_SUPL));
    }

    /**
     * A null netInfo passes the first part, so validity then rests on the IPv4 check alone.
     * Otherwise the network must be connected, and a mobile network also needs voip over 3G
     * enabled and an accepted radio type. Example: a connected mobile network on GPRS fails even
     * with the setting on, while connected WiFi with a local IPv4 address passes.
     */
    boolean isValidNetworkForCalls(NetworkInfo netInfo)
    {
        return (((netInfo == null) ||
                ((netInfo.isConnected()) && ((!is3G4GNetwork(netInfo)) || (sipParameters.isVoipOver3GEnabled() && isValidMobileNetwork())))) &&
                (0 != getLocalIpV4Address()));
    }

    /**
     * Without a connectivity service, the network is assumed valid.
     */
    boolean isValidCurrentNetworkForCalls()
    {
        return (connectivityManager != null) ? isValidNetworkForCalls(connectivityManager.getActiveNetworkInfo()) : true;
    }

    int inetAddressToInt(InetAddress inetAddr) throws IllegalArgumentException {
        byte[] addr = inetAddr.getAddress();
        if (4 != addr.length) {
            MktLog.e(TAG, "address len: " + addr.length + "address: " + inetAddr.getHostAddress());
            throw new IllegalArgumentException("Not an IPv4 address");
        }

        return ((addr[3] & 0xff) << 24) | ((addr[2] & 0xff) << 16)
                | ((addr[1] & 0xff) << 8) | (addr[0] & 0xff);
    }

    /**
     * Returns the first address that is neither loopback nor IPv6, in the order the platform
     * enumerates interfaces and their addresses. 0 means none was found or the walk threw, and
     * isValidNetworkForCalls tests for exactly that.
     */
    int getLocalIpV4Address()
    {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !(inetAddress instanceof Inet6Address)) {
                        return inetAddressToInt(inetAddress);
                    }
                }
            }
        } catch (Exception ex) {
            MktLog.e(TAG, ex.toString());
        }
        return 0;
    }

    public boolean isMobileDataEnable() {

        boolean mobileDataEnabled = false;
        // Assume disabled

        try {
            // Looks up getMobileDataEnabled on the connectivity manager's runtime class through
            // reflection. Any failure, including a missing method, is logged and leaves the result
            // false.
            Class cmClass = Class.forName(connectivityManager.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable

            mobileDataEnabled = (Boolean) method.invoke(connectivityManager);
        } catch (Exception e) {
            MktLog.e(TAG, "isMobileDataEnable error", e);
        }

        return mobileDataEnabled;
    }

    /**
     * True when a mobile network exists and reports itself available, whether or not it is the
     * active connection.
     */
    public boolean isMobileNetworkAvailable() {
        NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni != null && ni.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Looks only at the radio type, so it can return true while WiFi is the active connection.
     */
    public boolean isCurrent4GNetwork() {
        if (telephonyManager == null) {
            return false;
        }
        int networkClass = NetUtils.getRadioNetworkClass(telephonyManager.getNetworkType());
        // network class 3 is 4G
        return (networkClass == 3);
    }

    /**
     * Only the active network counts; a null service or no active network gives false.
     */
    public boolean isCurrentWiFiNetwork() {
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null &&
                    activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }

    // network types: 0 - WiFi, 1 - mobile, 2 - mobile 2G, 3 - mobile 3G, 4 - mobile 4G, 5 - other
    public int getCurrentNetworkType(NetworkInfo networkInfo, int radioType) {
        // Example: an active mobile network maps to 4 with an LTE radio, to 3 with HSPA, and to 1
        // with an unlisted radio type. An active network that is neither WiFi nor mobile, or no
        // network at all, maps to 5.
        int networkType;
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = 0;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
               switch (radioType) {
               case TelephonyManager.NETWORK_TYPE_1xRTT:
               case TelephonyManager.NETWORK_TYPE_CDMA:
               case TelephonyManager.NETWORK_TYPE_EDGE:
               case TelephonyManager.NETWORK_TYPE_GPRS:
               case TelephonyManager.NETWORK_TYPE_IDEN:
                   networkType = 2;
                   break;
               case TelephonyManager.NETWORK_TYPE_EHRPD:
               case TelephonyManager.NETWORK_TYPE_EVDO_0:
               case TelephonyManager.NETWORK_TYPE_EVDO_A:
               case TelephonyManager.NETWORK_TYPE_EVDO_B:
               case TelephonyManager.NETWORK_TYPE_HSDPA:
               case TelephonyManager.NETWORK_TYPE_HSPA:
               case TelephonyManager.NETWORK_TYPE_HSPAP:
               case TelephonyManager.NETWORK_TYPE_HSUPA:
               case TelephonyManager.NETWORK_TYPE_UMTS:
                   networkType = 3;
                   break;
               case TelephonyManager.NETWORK_TYPE_LTE:
                   networkType = 4;
                   break;
               default:
                   networkType = 1;
               }
            } else {
                networkType = 5;
            }
        } else {
            networkType = 5;
        }
        return networkType;
    }

    /**
     * If either system service is missing, the type is reported as 5.
     */
    public int getCurrentNetworkType() {
        if (connectivityManager != null && telephonyManager != null) {
            return getCurrentNetworkType(connectivityManager.getActiveNetworkInfo(), telephonyManager.getNetworkType());
        } else {
            return 5;
        }
    }
}
