/*
 * Sends analytics events on daily use. addFlurry first reports account info, then calls
 * addVoipRelatedFlurry for the VoIP settings, and finally reports device info and logs it. These
 * run in order on each call, and only the account event depends on a stored user id being present.
 */
package com.lorsatec.android.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DeviceUtils;

import java.util.HashMap;

public class RCFlurryHelper {
	public static void addFlurry(Context context, String TAG) {

        // add account info based on DAU spec
        HashMap<String, String> aMap = new HashMap<String, String>();
        // The user id is stored in the map even when empty, but the account event below is only
        // sent when it is non-empty.
        String userId = RCMProviderHelper.getAccountInfoUserId(context);
        aMap.put("UserID", userId);
        String loginType = "Phone and Extension";
        // SSO logins replace the default login type, so the reported type depends on the general
        // settings at call time.
        if (GeneralSettings.getSettings().isSSOLogin())
        {
            loginType = "";
        }
        aMap.put("Login Type", loginType);

        // With no user id there is no account event, and the analytics user id is not re-set.
        if (!TextUtils.isEmpty(userId))
        {
            FlurryTypes.onEventUseMap("Account Info", aMap);
            FlurryTypes.setUserId(); // set userid for Flurry session again
        }
        // VoIP settings are reported on every call, whether or not an account was found.
        addVoipRelatedFlurry(context);

        // add flurry based on DAU spec
        HashMap<String, String> aMap2 = new HashMap<String, String>();
        // The raw SDK level is mapped to a readable version through DeviceUtils and also logged
        // unmapped.
        int ver = Build.VERSION.SDK_INT;
        aMap2.put("Android Version", DeviceUtils.getAndroidVersion(ver));
        String devicename = DeviceUtils.getDeviceName();
        aMap2.put("Model", devicename);
        FlurryTypes.onEventUseMapNoAccountInfo("DeviceInfo", aMap2);
        MktLog.i(TAG, "Device version=" + DeviceUtils.getAndroidVersion(ver) + "; Device name=" + devicename + " api version=" + ver);
    }

    private static void addVoipRelatedFlurry(Context ctx) {

        boolean tos_911_acepted = GeneralSettings.getSettings(ctx).isTos911Accepted();
        boolean checked_sip = RCMProviderHelper.isVoipSwitchedOn_UserVoip(ctx);
        // VoIP counts as on only when the 911 terms are accepted and the user switch is on; either
        // one false gives "Off".
        boolean isVoipOn = (tos_911_acepted && checked_sip) ? true : false;

        boolean isIncomingCall = RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(ctx);
        boolean is3GOn = RCMProviderHelper.isVoipSwitchedOn_User3g4g(ctx);
        boolean isHdVoiceOn = RCMProviderHelper.isVoipSwitchedOn_HDVoice(ctx);

        MktLog.i("addVoipRelatedFlurry", isVoipOn+"" + "  isIncomingCall=" + isIncomingCall+ is3GOn+ isHdVoiceOn);
        

        HashMap<String, String> aMap3 = new HashMap<String, String>();
        // Each entry is set to "Off" when its setting is off.
        aMap3.put("VoIP Calling", isVoipOn?"" : "Off");
        aMap3.put("Incoming VoIP", isIncomingCall?"":"Off");
        aMap3.put("", is3GOn ? "" : "Off");
        aMap3.put("HD Voice", isHdVoiceOn? "" : "Off");

        FlurryTypes.onEventUseMapNoAccountInfo("VoIP Settings", aMap3);
    }
}
