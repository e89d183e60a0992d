/*
 * Android activity and task helpers: checking which activity or package is on top, locking phones
 * to portrait, and recognizing the system phone packages. Both top-of-task checks look only at the
 * first entry returned by ActivityManager.getRunningTasks(1).
 */
package com.ixlevan.android.utils.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ringcentralapp.android.R;

import java.lang.reflect.Field;
import java.util.List;

public class ActivityUtils {

	/**
	 * Check is specified activity at top at current moment
	 */
	public static boolean isTopActivity(Context context, Class<? extends Activity> className) {
		// read the top activity's class name through reflection
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> ti = am.getRunningTasks(1);

		if (!ti.isEmpty()) {
			ComponentName top = ti.get(0).topActivity;
			try {
				// The mClass field value is compared with the requested class's canonical name.
				Field mClassField = ComponentName.class.getDeclaredField("mClass");
				mClassField.setAccessible(true);
				return ((String) mClassField.get(top)).equals(className.getCanonicalName());
			} catch (RuntimeException e) {
				// Runtime exceptions propagate to the caller; checked reflection failures, such as
				// a missing field, are swallowed and fall through to false.
				throw e;
			} catch (Exception e) {
			}
		}

		return false;
	}

	/**
	 * Tablets keep whatever orientation they already have; only phones are forced to portrait.
	 */
	public static void disableLandscapeIfPhone(Activity activity) {
		if (isTablet()) {
			return;
		}
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static boolean isTablet() {
		// Reads the isTablet boolean resource through the application context, so the answer
		// follows the resource qualifiers chosen for the device.
		return IxleVanApp.getContextRC().getResources().getBoolean(R.bool.isTablet);
	}
    public static boolean isAppOnBackground(Context context) {

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = context.getApplicationContext().getPackageName();
            List<ActivityManager.RunningTaskInfo> appProcesses = activityManager
                    .getRunningTasks(1);
            // With no task information, the app is treated as being in the foreground.
            if (appProcesses == null || appProcesses.size() == 0) {
                return false;
            }

            // Background means the top activity belongs to another package, or the top task
            // reports no activities. Any Throwable along the way is logged and yields false.
            if (!appProcesses.get(0).topActivity.getPackageName().equals(packageName)) {
                return true;
            }

            if (appProcesses.get(0).numActivities <= 0) {
                return true;
            }

        }
        catch (Throwable ex) {
            MktLog.e("[RC]ActivityUtils", "isAppInBackground() : " + ex.toString());

        }

        return false;
    }

    public static boolean isNativePhoneCall(String packageName) {

        // Case-insensitive match against three system phone and telecom package names.
        return "com.android.phone".equalsIgnoreCase(packageName)
                || "com.android.telecomm".equalsIgnoreCase(packageName)
                || "com.android.server.telecom".equalsIgnoreCase(packageName);
    }

    /**
     * Fills the caller's lists as out-parameters with preferred activities for com.android.phone.
     * It queries com.android.telecomm only if the first query added nothing, and that check
     * assumes phoneActivities starts empty.
     */
    public static void retrieveNativePhoneCallActivities(List<IntentFilter> filters, List<ComponentName> phoneActivities, Context ctx) {

        PackageManager pm = ctx.getPackageManager();
        pm.getPreferredActivities(filters, phoneActivities, "com.android.phone");

        if (phoneActivities.size() == 0) {
            pm.getPreferredActivities(filters, phoneActivities,
                    "com.android.telecomm");
        }
    }
}
