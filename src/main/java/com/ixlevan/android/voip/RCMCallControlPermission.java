/*
 * Decides whether the current user may use call recording or call park: each check returns false
 * when call control is unsupported, and otherwise asks the provider helper whether that feature is
 * enabled for the current mailbox.
 */
package com.ixlevan.android.voip;

import android.content.Context;

import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.UserInfo;

public class RCMCallControlPermission {

    static public boolean restHasCallRecordingPermission(Context context) {
        if (!UserInfo.isSupportCallControl(context)) {
            return false;
        }

        return RCMProviderHelper.isCallRecordingFeatureEnabled(context,
                CurrentUserSettings.getSettings(context).getCurrentMailboxId());
    }

    static public boolean restHasCallParkPermission(Context context) {
        if (!UserInfo.isSupportCallControl(context)) {
            return false;
        }

        return RCMProviderHelper.isCallParkFeatureEnabled(context,
                CurrentUserSettings.getSettings().getCurrentMailboxId());
    }
}
