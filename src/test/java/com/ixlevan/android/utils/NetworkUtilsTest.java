/*
 * Puts Robolectric's connectivity shadow into several states and checks the state NetworkUtils
 * reports and whether isRCAvaliable holds. A second test checks how telephony network types map to
 * a generation label. The states build on each other: each step changes the active or per-type
 * network info that the step before left behind, so the order of the asserts matters.
 */
package com.ixlevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Whether and how the device is connected decides syncs, VoIP and the offline banner. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    /**
     * Builds a NetworkInfo of the given type whose detailed and plain states agree, either
     * connected or disconnected. Its subtype is 0 and it is marked available.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void stateFollowsTheConnectedNetworks() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing every network and the active one gives the empty state, in which
        // getNetworkState must return NONE instead of failing on the null.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkUtils.NetworkState.NONE, NetworkUtils.getNetworkState(context));
        // With no network, isRCAvaliable is false.
        assertFalse(NetworkUtils.isRCAvaliable(context));

        // A connected mobile network as the active one reads as MOBILE.
        shadowOf(cm).setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(NetworkUtils.NetworkState.MOBILE, NetworkUtils.getNetworkState(context));

        // A connected Wi-Fi network as the active one reads as FULL. The next step narrows that to
        // WIFI by marking mobile as down.
        shadowOf(cm).setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(NetworkUtils.NetworkState.FULL, NetworkUtils.getNetworkState(context));

        // With the mobile type now disconnected and Wi-Fi still active, only WIFI remains.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, false));
        assertEquals(NetworkUtils.NetworkState.WIFI, NetworkUtils.getNetworkState(context));
        // Wi-Fi alone is enough for isRCAvaliable.
        assertTrue(NetworkUtils.isRCAvaliable(context));
    }

    @Test
    public void networkClassByGeneration() {
        // EDGE maps to 2G, HSPA+ to 3G and LTE to 4G, and an unknown type gives the literal
        // "Unknown".
        assertEquals("2G", NetworkUtils.getNetworkClass(TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("3G", NetworkUtils.getNetworkClass(TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals("4G", NetworkUtils.getNetworkClass(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("Unknown", NetworkUtils.getNetworkClass(TelephonyManager.NETWORK_TYPE_UNKNOWN));
    }
}
