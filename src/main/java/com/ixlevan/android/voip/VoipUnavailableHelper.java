/*
 * Maps VoIP settings to a state code, with checks run in order so earlier ones win. It returns 3
 * when VoIP is not fully enabled, 2 for country blocking, and 3 when VoIP is unavailable with SIP
 * HTTP registration on and incoming calls switched off. Other unavailability gives 1, and 0 means
 * none of these apply.
 */
package com.ixlevan.android.voip;

import android.content.Context;

import com.ixlevan.android.provider.RCMProviderHelper;

public class VoipUnavailableHelper {
    public static int getCurrentVoipState(Context context) {
        if (!isVoipEnabled(context)) return 3;
        if (RCMProviderHelper.getVoipCountryBlocking(context))
            return 2;
        if (RCMProviderHelper.getVoipUnavailable(context)) {
            if (RCMProviderHelper.isVoipEnabled_SipFlagHttpReg(context)
                    && !RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(context))
                return 3;
            return 1;
        }

        return 0;
    }

    /**
     * True only when the environment, account, terms and user switch flags are all on.
     */
    public static boolean isVoipEnabled(Context context) {
        return RCMProviderHelper.isVoipEnabled_Env(context) && RCMProviderHelper.isVoipEnabled_Acc(context)
                && RCMProviderHelper.isVoipEnabled_Tos(context) && RCMProviderHelper.isVoipSwitchedOn_UserVoip(context);
    }
}
