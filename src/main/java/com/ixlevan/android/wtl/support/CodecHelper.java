/*
 * Picks the codec list for the current connection. Once the telephony layer is initialized, it
 * also reports the network type using the same numbering as
 * ConnectionInfoManager.getCurrentNetworkType. WiFi is checked first, so a WiFi connection gets
 * the wide-band list even when the radio reports 4G.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.media.MediaSettings;

import java.util.Arrays;

public class CodecHelper {
    private static final String TAG = "[RC]CodecHelper";
    public static void updateCodecList(Context context) {
        ConnectionInfoManager cim = new ConnectionInfoManager(context);
        if (cim.isCurrentWiFiNetwork()) {
            MktLog.i(TAG, "Set wide band codec list for WiFi.");
            // getCodec with true gives the wide-band list used for WiFi and 4G; false gives the
            // narrow-band list for every other case, including no connection. The codec list is
            // set even when the instance is not initialized.
            MediaSettings.setSelectedCodecs(Arrays.asList(RCMProviderHelper.getCodec(context, true)));
            if (WtlInstance.isInitialized()) {
                // network type: WiFi
                PhoneManager.networkTypeChange(0);
            }
        } else if (cim.isCurrent4GNetwork()) {
            MktLog.i(TAG, "Set wide band codec list for 4G.");
            MediaSettings.setSelectedCodecs(Arrays.asList(RCMProviderHelper.getCodec(context, true)));
            if (WtlInstance.isInitialized()) {
                // network type: mobile 4G
                PhoneManager.networkTypeChange(4);
            }
        } else {
            MktLog.i(TAG, "Set narrow band codec list for 3G or others.");
            MediaSettings.setSelectedCodecs(Arrays.asList(RCMProviderHelper.getCodec(context, false)));
            if (WtlInstance.isInitialized()) {
                // network type: other
                PhoneManager.networkTypeChange(5);
            }
        }
    }
}
