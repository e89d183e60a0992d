/*
 * Starts a call intent in a phone app picked from the activities that can handle it, optionally
 * first starting the floating service and creating the app's floating view; the two-argument form
 * passes false for that option.
 */
package com.ixlevan.android.voip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.FloatingService;
import com.ixlevan.android.utils.ui.ActivityUtils;

import java.util.List;

public class NativePhoneCallHelper {

    public static void useNativePhoneAppToCall(Context context, Intent intent) {
        useNativePhoneAppToCall(context, intent, false);
    }

    public static void useNativePhoneAppToCall(Context context, Intent intent, boolean showFloatingView) {
        if (context == null) {
            Log.e("[RC]NativePhoneCallHelper", "try to make a native call ,but context is null");
            return;
        }

        if (intent == null) {
            Log.e("[RC]NativePhoneCallHelper", "try to make a native call ,but intent is null");
            return;
        }

        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity could launch.
        List<ResolveInfo> availableSoft = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        Log.e("[RC]NativePhoneCallHelper", "availableSoft  list size=" + availableSoft.size());
        if (showFloatingView) {
            context.startService(new Intent(context, FloatingService.class));
            // The cast requires the context's application object to be an IxleVanApp; any other
            // type throws ClassCastException here.
            IxleVanApp ringCApp = ((IxleVanApp) (context.getApplicationContext()));
            ringCApp.createView();
        }
        if (availableSoft.size() == 1) {// only one solution
            Log.e("[RC]NativePhoneCallHelper", "availableSoft =" + availableSoft.get(0).activityInfo.packageName);
            // Setting the component makes the launch explicit, so no chooser appears for the only
            // handler.
            intent.setComponent(new ComponentName(availableSoft.get(0).activityInfo.packageName,
                    availableSoft.get(0).activityInfo.name));

            // NEW_TASK is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } else {
            // With zero handlers nothing starts; with several, each one whose package
            // isNativePhoneCall accepts is started, and if none match, no call is started.
            for (ResolveInfo soft : availableSoft) {
                Log.e("[RC]NativePhoneCallHelper", "package=" + soft.activityInfo.packageName);
                if (ActivityUtils.isNativePhoneCall(soft.activityInfo.packageName.trim())) {
                    intent.setComponent(new ComponentName(soft.activityInfo.packageName, soft.activityInfo.name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    Log.e("[RC]NativePhoneCallHelper", "startActivity !!!!==============package="
                            + soft.activityInfo.packageName);
                    Log.e("[RC]NativePhoneCallHelper", intent.toString());
                }
            }
        }
    }
}
