/*
 * Handles outgoing call broadcasts, deciding whether a dialed number goes through the device's own
 * phone app or is cancelled and relaunched as a new ACTION_CALL. It exits early when interception
 * is disabled, the OS check fails, the number is listed for device dialing, or the service or
 * account cannot call while this app is the preferred handler. It then checks whether this app has
 * preferred activities and whether a native phone activity is found. The isFromRC and phoneNumber
 * values in the NativeCallInterceptor preferences carry state between broadcasts, so a call this
 * receiver relaunched passes on its next round instead of being redirected again.
 */
package com.ixlevan.android.voip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.wtl.client.PhoneManager;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class OutgoingCallReceiver extends BroadcastReceiver {

    private static final String TAG = "[RC]OutgoingCallReceiver";

    public static int gEqualMatchTimes = 0;

    private void intelligentAudio() {
        if (PhoneManager.calls().size() > 0) {
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {

        intelligentAudio();
        try {
            // When interception is off this returns without aborting, so other receivers and the
            // call run as usual.
            if (false == RuntimeAppInstallChecking.IsNativeCallInterruptEnable(context))
                return;
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            boolean alerady_call = intent.getBooleanExtra("android.phone.extra.ALREADY_CALLED", false);
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.e(TAG, "====================================number=" + number);
                MktLog.e(TAG, "====================================alerady_call=" + alerady_call);
                MktLog.e(TAG, "====================================intent.getAction();="
                        + intent.getAction());
            }
            SharedPreferences mSettingSP = context.getSharedPreferences("NativeCallInterceptor",
                    Context.MODE_PRIVATE);
            if (null == mSettingSP) {
                MktLog.e(TAG, "sp = null, system err");
                return;
            }

            // android os 4.3 version below
            if (!((DeviceUtils.isAboveAndroidOS4_3() && !DeviceUtils.isAndroidOS5_0()) ||
                    (DeviceUtils.isAndroidOS4_2_2() && DeviceUtils.isSamsungMega()))) {
                MktLog.e(TAG, "The android os is below 4.3");
                // abortBroadcast stops lower-priority receivers but leaves the number in place, so
                // the device still places the call.
                abortBroadcast();
                return;
            }

            boolean isFoundPhonePackage = false;
            boolean isFoundRCPackage = false;
            // get default application list
            IntentFilter intentCall = new IntentFilter(Intent.ACTION_CALL);
            List<IntentFilter> filters = new ArrayList<IntentFilter>();
            filters.add(intentCall);
            List<ComponentName> activities = new ArrayList<ComponentName>();
            PackageManager packagerManager = context.getPackageManager();

            // Fills activities with the preferred activities registered for this package;
            // isFoundRCPackage marks that this app is set as a default handler.
            packagerManager.getPreferredActivities(filters, activities, context.getPackageName());
            for (ComponentName activity : activities) {
                MktLog.e(TAG, "getPreferredActivities(),packageName=" + activity.getPackageName());
                if (activity.getPackageName().equals(context.getPackageName())) {
                    MktLog.e(TAG, "find RCPackage" + activity.getPackageName());
                    isFoundRCPackage = true;
                }
            }
            // Parse phone number
            if (number != null) {
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    Log.i(TAG, "===============================================number=" + number);
                }
                // Letters are mapped to keypad digits and separators removed, e.g.
                // "1-800-ABC-DEFG" becomes "18002223334", before parsing.
                number = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(number));

                // if the number is not avaliable to do the call through RC, we need use
                // device to make the call.
                PhoneNumberParserImpl parser = (PhoneNumberParserImpl) PhoneUtils.getParser();
                PhoneNumber phoneNumber = parser.parse(number);
                // Numbers that SpecialNumberCacheList says must use the device are passed on
                // untouched to the native dialer.
                boolean is_device_call = SpecialNumberCacheList.useDeviceForDial(number, phoneNumber);
                if (is_device_call) {
                    MktLog.e(TAG, "useDeviceForDial= true, this time use native phone call.");
                    abortBroadcast();
                    return;
                } else {
                    MktLog.e(TAG, "useDeviceForDial= false.");
                }

                boolean isAccountAllowCall = isAccountAllowCalling(context);
                // With no service or no call permission, the call is blocked with a message only
                // when this app is the preferred handler; otherwise it falls through to the
                // routing below.
                if (!NetworkUtils.isRCAvaliable(context) || !isAccountAllowCall) {
                    MktLog.e(TAG, "The network is not avaliable or the account do not allow to call.");

                    if (isFoundRCPackage) {
                        MktLog.e(TAG, "Currently,rc is as default dialer.");
                        if (false == isAccountAllowCall) {
                            // The account message takes precedence over the network message when
                            // both conditions hold.
                            Toast.makeText(context, context.getString(R.string.voip_agent_is_allow_call), Toast.LENGTH_LONG)
                                    .show();
                        } else if (false == NetworkUtils.isRCAvaliable(context)) {
                            Toast.makeText(context, context.getString(R.string.voip_agent_network_error), Toast.LENGTH_LONG)
                                    .show();
                        }
                        abortBroadcast();
                        return;
                    } else {
                        MktLog.e(TAG, "Currently,rc is not as default dialer.");
                    }
                }
            } else {
                MktLog.e(TAG, "phone number=null");
            }

            Intent actionIntent = new Intent(Intent.ACTION_CALL);
            actionIntent.setData(Uri.parse("tel:" + number));

            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The resolved activities are only logged; the decision below uses the list from
            // retrieveNativePhoneCallActivities.
            List<ResolveInfo> res = packagerManager.queryIntentActivities(actionIntent, 0);
            if (null != res) {
                for (int i = 0; i < res.size(); i++) {
                    ResolveInfo rf = res.get(i);
                    if (null != rf && null != rf.activityInfo) {
                        MktLog.e(TAG, "rf.activityInfo.packageName=" + rf.activityInfo.packageName);
                    }
                }
            }

            // The list is reused from the preferred-activity query, so it is emptied before the
            // native phone activities are written into it.
            activities.clear();
            ActivityUtils.retrieveNativePhoneCallActivities(filters, activities, context);

            for (ComponentName activity : activities) {
                MktLog.e(TAG, "getPreferredActivities(),packageName=" + activity.getPackageName());
                if (ActivityUtils.isNativePhoneCall(activity.getPackageName())) {
                    MktLog.e(TAG, "find PhonePackage" + activity.getPackageName());
                    isFoundPhonePackage = true;
                }
            }

            // When a native phone activity is found, the broadcast is only aborted and the
            // original call proceeds.
            if (isFoundPhonePackage) {
                abortBroadcast();
            } else {

                if (isFoundRCPackage) {
                    MktLog.e(TAG, "Currently, rc is as default dialer");
                    // rc is default dialer
                    if (mSettingSP.getBoolean("isFromRC", false)) {
                        MktLog.e(TAG, "find the action is from RC");
                        SharedPreferences.Editor spEditor = mSettingSP.edit();
                        spEditor.putBoolean("isFromRC", false);
                        spEditor.apply();
                        abortBroadcast();
                    } else {
                        MktLog.e(TAG, "find the action is not from RC");
                        // Starting a fresh ACTION_CALL and setting the result to null cancels the
                        // original outgoing call in favour of the relaunched one.
                        context.startActivity(actionIntent);
                        abortBroadcast();
                        setResultData(null);
                    }

                } else {
                    // Example trace: the first broadcast for 5551234 finds "" stored, saves
                    // 5551234, relaunches and cancels; the relaunch arrives with the same number,
                    // matches, clears the stored value and is let through, so it does not loop.
                    String spNumber = mSettingSP.getString("phoneNumber", "");
                    if (spNumber.equals(number)) {
                        MktLog.e(TAG, "the phone number is equal the number from sp");

                        SharedPreferences.Editor spEditor = mSettingSP.edit();
                        spEditor.putString("phoneNumber", "");
                        spEditor.apply();
                        abortBroadcast();
                    } else {
                        if (mSettingSP.getBoolean("isFromRC", false)) {
                            MktLog.e(TAG, "find the action is from RC");
                            SharedPreferences.Editor spEditor = mSettingSP.edit();
                            spEditor.putBoolean("isFromRC", false);
                            spEditor.apply();
                            abortBroadcast();
                        } else {
                            MktLog.e(TAG, "the phone number is not equal the number from sp");
                            SharedPreferences.Editor spEditor = mSettingSP.edit();
                            spEditor.putString("phoneNumber", number);
                            spEditor.apply();
                            // This stores the number before relaunching, which is what the
                            // equality check above relies on in the next round.
                            if (null != context) {
                                context.startActivity(actionIntent);
                                abortBroadcast();
                                setResultData(null);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            MktLog.e(TAG, e.toString());
        } finally {
            MktLog.e(TAG, "End OutgoingCallReceiver");
        }
    }

    /**
     * Returns true when the context is null or no mailbox is set (id 0); otherwise it is decided
     * by UserInfo.hasCallPermission.
     */
    private boolean isAccountAllowCalling(Context context) {
        if (context != null) {
            long mbId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            if (mbId != 0)
                return UserInfo.hasCallPermission(context);
        }

        return true;
    }
}
