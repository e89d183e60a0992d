/*
 * Opens the profile screen, picking the tablet or phone activity, passes the requested tab as the
 * "action_trans_tab_state" extra, then records a "Settings Visited" analytics event.
 */
package com.ixlevan.android.settings;

import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.profile.MeScreenActivityForTablet;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ui.ActivityUtils;

public class SettingsLauncher {
    public static void launch(Context context, String tab) {
        Intent i = new Intent();
        if (ActivityUtils.isTablet()) {
            i.setClass(context, MeScreenActivityForTablet.class);
        } else {
            i.setClass(context, MeScreenActivity.class);
        }

        i.putExtra("action_trans_tab_state", tab);
        context.startActivity(i);
        // The event is logged only after startActivity returns without throwing.
        FlurryTypes.onEvent("Settings Visited", "Menu Item", "Main");
    }
}
