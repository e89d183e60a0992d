/*
 * Decides when to show an upgrade prompt and builds it, with a 14-day grace period counted in
 * calendar days from the first time the prompt was built. isNeedShowDialog reads the first-seen
 * and latest-seen times stored in GeneralSettings, and createDialog writes them, so the check has
 * to run before the dialog is created. During the grace period the dialog offers download or later
 * and reports day-0 choices to analytics. Afterwards only a download button remains, and it logs a
 * signed-in user out before opening the store page. showDialogIfNeeded runs the check and, when it
 * passes, builds and shows the dialog.
 */
package com.lorsatec.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.api.network.NetworkManager;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ChromeHelper;
import com.ixlevan.wtl.client.PhoneManager;
import com.ringcentralapp.android.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class UKForceUpdateProvider {
    public static void showDialogIfNeeded(Activity activity) {
        if (isNeedShowDialog(activity)) {
            createDialog(activity).show();
        }
    }

    public static boolean isNeedShowDialog(Activity activity) {
        boolean result = false;
        // No prompt is shown during an active call or while the activity is finishing.
        if (PhoneManager.activeCalls().size() > 0 || activity.isFinishing()) {
            MktLog.d(LOGTAG, "Don't show dialog, cos we have active call or activity is finishing");
        } else {
            GeneralSettings settings = GeneralSettings.getSettings();
            long firstSeenTime = settings.getUKForceUpdateFirstSeenTime();
            long latestSeenTime = settings.getUKForceUpdateLatestSeenTime();
            // True when the prompt has never been built (first seen is 0), was last built before
            // today, or the grace period is over. In the optional phase this lets the prompt
            // through once per day; in the forced phase it passes every time. Example: first seen
            // 3 days ago and latest seen today gives false.
            if (firstSeenTime == 0 || !DateUtils.isToday(latestSeenTime) || daysBetween(firstSeenTime, latestSeenTime) >= 14) {
                MktLog.d(LOGTAG, "isNeedShowDialog() => true");
                result = true;
            } else {
                MktLog.d(LOGTAG, "isNeedShowDialog() => false");
            }
        }
        return result;
    }

    public static Dialog createDialog(final Context context) {
        return createDialog(context, null);
    }

    public static Dialog createDialog(final Context context, final DialogInterface.OnShowListener onShowListener) {
        MktLog.d(LOGTAG, "Start create dialog");

        AlertDialog dialog;

        Calendar firstSeenCalendar = Calendar.getInstance();
        Calendar latestSeenCalendar = Calendar.getInstance();

        GeneralSettings settings = GeneralSettings.getSettings();
        // A stored first-seen time of 0 means the prompt has never been built, so this build
        // starts the grace period now. The latest-seen time is always set to now, which makes
        // isNeedShowDialog return false for the rest of today while the grace period lasts.
        if (settings.getUKForceUpdateFirstSeenTime() == 0) {
            settings.setUKForceUpdateFirstSeenTime(firstSeenCalendar.getTimeInMillis());
        } else {
            firstSeenCalendar.setTimeInMillis(settings.getUKForceUpdateFirstSeenTime());
        }
        settings.setUKForceUpdateLatestSeenTime(latestSeenCalendar.getTimeInMillis());

        final long daysBetween = daysBetween(firstSeenCalendar, latestSeenCalendar);

        AlertDialog.Builder builder = RcAlertDialog.getBuilder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.force_update_dialog_title);
        if (daysBetween < 14) {
            // The message is given the number of days left; for example, on day 3 it shows 11.
            builder.setMessage(context.getString(R.string.force_update_dialog_optional_content, String.valueOf(14 - daysBetween)));
            builder.setPositiveButton(R.string.force_update_dialog_btn_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Analytics fire only on the day the prompt was first built: Download reports
                    // Day 0 and Later reports Day -1.
                    if (daysBetween == 0) {
                        Map<String, String> map = new HashMap<>();
                        map.put("Action", "Download");
                        map.put("Day", "0");
                        FlurryTypes.onEventUseMap("Close Upgrade Alert", map);
                    }
                    ChromeHelper.startGoogleStoreOrBrowser(context, "com.ixlevan.android");//Redirect to Google Play
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.force_update_dialog_btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (daysBetween == 0) {
                        Map<String, String> map = new HashMap<>();
                        map.put("Action", "Later");
                        map.put("Day", "-1");
                        FlurryTypes.onEventUseMap("Close Upgrade Alert", map);
                    }
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            if (onShowListener != null) {
                dialog.setOnShowListener(onShowListener);
            }
        } else {
            builder.setMessage(R.string.force_update_dialog_force_content);
            // The empty listener makes the builder add the button; the real click handler is
            // attached in onShow, once the button exists.
            builder.setPositiveButton(R.string.force_update_dialog_btn_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            final AlertDialog d = builder.create();

            d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Replacing the button's View.OnClickListener bypasses AlertDialog's automatic
                    // dismiss, so the non-cancelable dialog stays open after a click. If a user is
                    // signed in, it is dismissed and logout runs; the store page opens either way.
                    Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (GeneralSettings.getSettings().isCurrentUserAvailable()) {
                                    d.dismiss();
                                    logout(context);
                                }
                                ChromeHelper.startGoogleStoreOrBrowser(context, "com.ixlevan.android");//Redirect to Google Play
                            }
                        });
                    // The dialog's single show listener is already taken here, so the caller's
                    // listener is called from it instead of being set directly.
                    if (onShowListener != null) {
                        onShowListener.onShow(dialog);
                    }

                }
            });
            dialog = d;
        }
        return dialog;
    }

    private static void logout(Context context){
        // Logout is refused while any call exists, and a notice is shown instead; the forced
        // dialog has already been dismissed by then.
        if ( PhoneManager.calls().size() > 0 ){
            MktLog.d(LOGTAG, "Cannot logout during VoIP call.");
            showCannotLogoutDialog(context);
            return;
        }

        MktLog.d(LOGTAG, "User: Logout");
        // Reset message cache
        NetworkManager.sMessagesLastRefresh = 0;
        // reset the SSO login
        GeneralSettings.getSettings().setIsSSOLogin(false);
        //reset the SSO express setup
        CurrentUserSettings.getSettings().setExpressSetupKey(false);
        CurrentUserSettings.getSettings().setSSOTrialUpgradeNow(false);
        CurrentUserSettings.getSettings().setSSOExpressSetupNow(false);
        // The SSO and express-setup flags are reset before the restart call; saved state and
        // presence data are cleared after it.
        IxleVanApp.restartApplication(
                RCMProviderHelper.getLoginNumber(context),
                RCMProviderHelper.getLoginExt(context), "",
                false, true, true, context);
        //Clean up all IxleVan saved data
        Utils.cleanUpSavedState(context);
        // Clear all data from single storage
        PresenceDataStore.getInstance().clearData();
    }

    private static void showCannotLogoutDialog(final Context context){
        // Builds with the light Holo theme directly instead of through RcAlertDialog, and shows
        // the dialog immediately.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

        builder.setIcon(R.drawable.symbol_exclamation);
        builder.setTitle(R.string.cannot_logout_title);
        builder.setMessage(R.string.cannot_logout_message);
        builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    private static long daysBetween(long start, long end) {
        // Turns epoch milliseconds into calendars in the default time zone and reuses the calendar
        // overload.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(start);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(end);
        return daysBetween(startCalendar, endCalendar);
    }

    private static long daysBetween(Calendar startCalendar, Calendar endCalendar) {
        // truncate returns copies set to the start of the day, so advancing date leaves the
        // caller's calendar untouched and the count depends only on dates. For example, Monday
        // 23:00 to Tuesday 01:00 gives 1. If the start date is on or after the end date, the loop
        // does not run and the result is 0.
        Calendar date = org.apache.commons.lang.time.DateUtils.truncate(startCalendar, Calendar.DATE);
        Calendar truncatedEndDate = org.apache.commons.lang.time.DateUtils.truncate(endCalendar, Calendar.DATE);

        long daysBetween = 0;
        while (date.before(truncatedEndDate)) {
            date.add(Calendar.DATE, 1);
            daysBetween++;
        }
        MktLog.d(LOGTAG, "daysBetween: " + daysBetween);
        return daysBetween;
    }

    private final static String LOGTAG = "[RC] UKForceUpdateProvider";
}
