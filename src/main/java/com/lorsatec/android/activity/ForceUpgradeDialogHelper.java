/*
 * Decides whether the app must or may be upgraded and shows the matching dialog. One shared
 * instance reads the upgrade flags, server version and minimum OS level from the application's
 * ForceUpgradeObject, and the background task fills that object from an HTTP response.
 * initForceUpgradeHelper registers a broadcast receiver and tries a popup at once, and each later
 * broadcast repeats the check; destroyForceUpgradeHelper unregisters the receiver and dismisses
 * the dialog. Optional prompts are held back by skip state, remind-me state and the last server
 * version stored through RCMProviderHelper, and each button choice is sent as an analytics event.
 */
package com.lorsatec.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.utils.AppInfo;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.model.clientInfo.ForceUpgradeObject;
import com.ixlevan.android.model.clientInfo.UpgradeInfo;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ChromeHelper;
import com.ixlevan.wtl.client.PhoneManager;
import com.ringcentralapp.android.R;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class ForceUpgradeDialogHelper
{
    private final String TAG = "[RC]ForceUpgradeDialogHelper";

    /**
     * Result of checkIfNeedUgrade; CAN_NOT_UPGRADE means an upgrade is flagged but this device's
     * SDK level is below the level the new version needs.
     */
    public enum UpgradeState
    {
        NOT_NEED_UPGRADE, CAN_NOT_UPGRADE, FORCE_UPGRADE, OPTIONAL_UPGRADE
    }

    /**
     * Created once and reused across init/destroy cycles; each init registers it again with the
     * context it is given.
     */
    private ForceLogoutIntentReceiver mReceiver;

    private static ForceUpgradeDialogHelper sInstance = null;

    /**
     * Set while the optional dialog is up, so repeated broadcasts or resumes do not stack a second
     * copy; the force dialog does not check it.
     */
    private boolean mDialogIsShow = false;

    /**
     * Last dialog shown, of either kind, so destroyForceUpgradeHelper can dismiss it.
     */
    private Dialog mDialog = null;

    private ForceUpgradeDialogHelper()
    {

    }

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static ForceUpgradeDialogHelper getIntance()
    {
        if (sInstance == null)
        {
            sInstance = new ForceUpgradeDialogHelper();
        }
        return sInstance;
    }

    /**
     * Pair each call with destroyForceUpgradeHelper on the same context, as RCMActivity does in
     * onResume and onPause; the receiver listens for the force-upgrade action, and the popup check
     * runs right after registering.
     */
    public void initForceUpgradeHelper(Context context)
    {

        if (mReceiver == null)
        {
            mReceiver = new ForceLogoutIntentReceiver();
        }

        // Resets the guard so that a dialog dismissed by an earlier destroy does not block the
        // optional prompt now.
        mDialogIsShow = false;

        context.registerReceiver(mReceiver,
                new IntentFilter("com.ixlevan.android.intent.action.FORCE_UPGRADE_ACTION"));

        popUpGradeDialog(context);
    }

    public void destroyForceUpgradeHelper(Context context)
    {
        if (mReceiver != null)
        {
            context.unregisterReceiver(mReceiver);
        }

        if (mDialog != null)
        {
            mDialog.dismiss();
        }
        mDialogIsShow = false;
    }

    /**
     * Maps the stored object to a state, and the force flag wins over the optional flag. When an
     * upgrade is flagged, supportOs decides the result: an empty value gives NOT_NEED_UPGRADE, and
     * an SDK level below it gives CAN_NOT_UPGRADE. Example: force flag, supportOs "21" and SDK_INT
     * 19 give CAN_NOT_UPGRADE, while SDK_INT 23 keeps FORCE_UPGRADE. Returns null when the
     * application object is null.
     */
    public UpgradeState checkIfNeedUgrade()
    {
        UpgradeState state = null;
        IxleVanApp app = (IxleVanApp) IxleVanApp.getContextRC().getApplicationContext();
        if (app != null)
        {
            ForceUpgradeObject forceUpgradeObject = app
                    .getmForceUpgradeObject();
            if (forceUpgradeObject != null)
            {
                if (forceUpgradeObject.isForceUpgrade())
                {
                    state = UpgradeState.FORCE_UPGRADE;
                }
                else if (forceUpgradeObject.isOptionalUpgrade())
                {
                    state = UpgradeState.OPTIONAL_UPGRADE;
                }
                else
                {
                    state = UpgradeState.NOT_NEED_UPGRADE;
                }

                int ver = Build.VERSION.SDK_INT;
                if (state != UpgradeState.NOT_NEED_UPGRADE)
                {
                    if (!TextUtils.isEmpty(app.getmForceUpgradeObject().getSupportOs()))
                    {
                        // supportOs must hold a plain integer API level here, because
                        // Integer.valueOf throws on any other text.
                        int supportOs = Integer.valueOf(app.getmForceUpgradeObject().getSupportOs());
                        if (ver < supportOs)
                        {
                            // can not upgrade on this OS version
                            state = UpgradeState.CAN_NOT_UPGRADE;
                        }
                    }
                    else
                    {
                        state = UpgradeState.NOT_NEED_UPGRADE;
                    }
                }

            }
            else
            {
                state = UpgradeState.NOT_NEED_UPGRADE;
            }
        }

        return state;
    }

    /**
     * Shows nothing while PhoneManager reports any active call or while no upgrade object exists.
     * The force dialog shows on every qualifying call whatever mDialogIsShow holds, and it first
     * clears remind-me so that an optional snooze cannot carry over. CAN_NOT_UPGRADE and
     * NOT_NEED_UPGRADE show nothing.
     */
    public void popUpGradeDialog(Context context)
    {
        IxleVanApp app = (IxleVanApp) IxleVanApp.getContextRC().getApplicationContext();
        ForceUpgradeObject forceUpgradeObject = app
                .getmForceUpgradeObject();

        MktLog.d(TAG, "popupgradeDialog context=" + context);

        if (forceUpgradeObject != null && PhoneManager.calls().size() == 0)
        {
            String downloadUri = forceUpgradeObject.getAppDownloadUri();
            String serverVersion = forceUpgradeObject.getServerVersion();
            String currVersin = AppInfo.getTrunctionVersionName();

            UpgradeState state = checkIfNeedUgrade();
            if (state == UpgradeState.FORCE_UPGRADE)
            {
                clearOptionalUpgradeState(context);
                popUpgradeDialog(context, serverVersion, downloadUri, currVersin);
            }
            else if (state == UpgradeState.OPTIONAL_UPGRADE)
            {
                // The optional dialog needs the stored skip and remind rules to allow it, and no
                // optional dialog may already be up.
                boolean isPopUpOptionalDialog = isNeedPopUpOptionalDialog(context, serverVersion, currVersin);
                if (isPopUpOptionalDialog && !mDialogIsShow)
                {
                    mDialogIsShow = true;
                    popUpOptionalDialog(context, serverVersion, downloadUri, currVersin);
                }
            }
        }
    }

    /**
     * Runs the request off the main thread and applies the result on it. It only updates supportOs
     * and serverVersion on the existing object and shows no dialog, so the next popUpGradeDialog
     * call picks up the new values.
     */
    public class fetchServerVersionAndSupportOsHttpTasker extends AsyncTask<Object, Integer, String>
    {
        @Override
        protected String doInBackground(Object... params)
        {
            MktLog.d(TAG, "getForceupgradeRelatedInfoHttpTasker()");
            return CommonHttpRequest.getForceUpgradeRelatedInfo();
        }

        @Override
        protected void onPostExecute(String result)
        {
            // An empty or null response leaves the object unchanged; JSON that cannot be parsed is
            // logged by the catch below.
            if (!TextUtils.isEmpty(result))
            {
                Reader reader = new StringReader(result);
                try
                {
                    Gson gson = new Gson();
                    UpgradeInfo info = gson.fromJson(reader, UpgradeInfo.class);
                    IxleVanApp app = (IxleVanApp) IxleVanApp.getContextRC().getApplicationContext();
                    ForceUpgradeObject forceUpgradeObject = app
                            .getmForceUpgradeObject();
                    if (forceUpgradeObject != null)
                    {
                        forceUpgradeObject.setSupportOs(info.getSupport_os());
                        forceUpgradeObject.setServerVersion(info.getAppversion());
                        MktLog.i(TAG, "====info.getSupport_os()=" + info.getSupport_os() + "info.getAppversion()="
                                + info.getAppversion());
                    }
                }
                catch (Exception e)
                {
                    MktLog.e(TAG, "parser upgrade info response", e);
                }
            }
        }
    }

    /**
     * Each call starts a new task, because an AsyncTask instance can be executed only once.
     */
    public void sendHttpRequestToGetServerVersionAndSupportOs()
    {
        fetchServerVersionAndSupportOsHttpTasker task = new fetchServerVersionAndSupportOsHttpTasker();
        task.execute();
    }

    /**
     * A server version that differs from the stored one counts as a new version, but an empty
     * stored version never does. Skip state blocks the prompt until a new version appears: stored
     * "5.1" with server "5.2" shows it again. Without skip, remind-me state blocks it for one week
     * after the last remind-me time. With neither flag set, it shows.
     */
    private boolean isNeedPopUpOptionalDialog(Context context, String serverVersion, String currVersin)
    {
        boolean shouldPopUp = true;

        boolean isNextVersionAvail = false;

        String preServerVersion = RCMProviderHelper.getServerVersion(context);
        if (!TextUtils.isEmpty(preServerVersion) && !TextUtils.equals(preServerVersion, serverVersion))
        {
            MktLog.i(TAG, "next version available serverVersion=" + serverVersion + "preServerVersion="
                    + preServerVersion);

            isNextVersionAvail = true;
        }

        // Skip and remind-me are stored as ints, and only 1 counts as set.
        boolean isSkipState = RCMProviderHelper.getSkipState(context) == 1 ? true
                : false;
        if (isSkipState)
        {
            if (!isNextVersionAvail)
            {
                shouldPopUp = false;
            }
        }
        else
        {

            boolean isRemindMeState = RCMProviderHelper.getRemindMeState(context) == 1 ? true
                    : false;

            if (isRemindMeState)
            {
                long now = System.currentTimeMillis();
                long lastReminderPopUpTime = RCMProviderHelper.getLastRemindMePopUpTime(context);
                // one week
                long interval = 604800000L;
                // Example: a remind-me 3 days ago gives 259200000 ms, which is at most 604800000,
                // so the prompt stays hidden; after 8 days it shows.
                if ((now - lastReminderPopUpTime) <= interval)
                {
                    shouldPopUp = false;
                }
            }
        }
        return shouldPopUp;
    }

    /**
     * The force dialog has only an Upgrade button.
     */
    private void popUpgradeDialog(final Context context, final String serverVersion,
            final String downloadUri, final String currVersin)
    {
        MktLog.i(TAG, "pop up force upgrade Dialog serverVersion=" + serverVersion + "currentVersion="
                + currVersin);

        AlertDialog.Builder builder;
        builder = RcAlertDialog.getForceUpgradeDialog(context, serverVersion,
                currVersin);
        builder.setPositiveButton(R.string.upgrade_dialog_button_upgrade_now,
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        goToGoogleMarketDownload(context);
                        mDialogIsShow = false;

                        addForceUpgradeFlurry(currVersin, serverVersion);
                        // Storing the version here lets a later optional prompt for this same
                        // version count as already seen, unless skip or remind-me state says
                        // otherwise.
                        RCMProviderHelper.setServerVersion(context, serverVersion);
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                    }

                });

        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Three choices. Upgrade opens the store and stores the version. Remind me and cancelling both
     * snooze for a week through saveStateForRemindMeOption. Skip stores the version and sets skip
     * state, so the prompt stays hidden until the server reports a different version.
     */
    private void popUpOptionalDialog(final Context context, final String serverVersion,
            final String downloadUri, final String currVersin)
    {
        MktLog.i(TAG,
                "pop up optional Dialog serverVersion=" + serverVersion + "currentVersion=" + currVersin);

        AlertDialog.Builder builder;
        builder = RcAlertDialog.getNeedUpgradeDialog(context,
                serverVersion, currVersin);
        builder.setPositiveButton(R.string.upgrade_dialog_button_upgrade_now,
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MktLog.i(TAG, "click upgrade now");
                        goToGoogleMarketDownload(context);

                        RCMProviderHelper.setServerVersion(context, serverVersion);

                        recordOptionalFlurry("Update", serverVersion, currVersin);

                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }

                    }
                })
                .setNeutralButton(R.string.remind_me,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                MktLog.i(TAG, "remind me");
                                saveStateForRemindMeOption(context, serverVersion);

                                recordOptionalFlurry("Later", serverVersion, currVersin);
                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }
                            }
                        })
                .setNegativeButton(R.string.skip,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                MktLog.i(TAG, "Skip");
                                recordOptionalFlurry("Skip", serverVersion, currVersin);

                                RCMProviderHelper.setServerVersion(context, serverVersion);

                                RCMProviderHelper.setSkipState(context, true);

                                // reset the remind me state so it does not
                                // linger after switching to the skip state
                                RCMProviderHelper.setRemindMeState(context, false);
                            }

                        });

        // Cancelling is handled the same as Remind me, including the analytics label "Later".
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                MktLog.i(TAG, "click other blank to dismiss dialog");
                saveStateForRemindMeOption(context, serverVersion);
                recordOptionalFlurry("Later", serverVersion, currVersin);

                if (dialog != null)
                {
                    dialog.dismiss();
                }
            }

        });
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Blank versions are replaced: the current one by the running app version, the new one by
     * "Unknown".
     */
    private void recordOptionalFlurry(String name, String newVersion, String currentVersion)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Option", name);
        map.put("Current Version",
                TextUtils.isEmpty(currentVersion) ? AppInfo.getTrunctionVersionName() : currentVersion);
        map.put("New Version", TextUtils.isEmpty(newVersion) ? "Unknown"
                : newVersion);
        FlurryTypes.onEventUseMap("Optional Upgrade", map);
    }

    /**
     * Same substitution rules as the optional event, but without an Option key.
     */
    private void addForceUpgradeFlurry(String currServerVersin, String serverVersion)
    {
        Map<String, String> map = new HashMap<String, String>();
        String currVersion = currServerVersin;
        if (TextUtils.isEmpty(currVersion))
        {
            currVersion = AppInfo.getTrunctionVersionName();
        }
        map.put("Current Version", currVersion);
        String version = serverVersion;
        if (TextUtils.isEmpty(version))
        {
            version = "Unknown";
        }
        map.put("New Version", version);
        FlurryTypes.onEventUseMap("Force Upgrade", map);
    }

    /**
     * Turning on remind-me clears skip, so the two states never both hold after this call. It also
     * stamps the time that starts the one-week wait in isNeedPopUpOptionalDialog.
     */
    private void saveStateForRemindMeOption(Context context, String serversion)
    {
        mDialogIsShow = false;
        RCMProviderHelper.setRemindMeState(context, true);
        RCMProviderHelper.setSkipState(context, false);
        RCMProviderHelper.setServerVersion(context, serversion);
        RCMProviderHelper.setLastRemindMePopUpTime(context, System.currentTimeMillis());
    }

    /**
     * Only remind-me is reset; skip state and the stored version are left as they are.
     */
    private void clearOptionalUpgradeState(Context context)
    {
        RCMProviderHelper.setRemindMeState(context, false);
    }

    /**
     * Opens the app's store listing, or a browser as fallback, and clears the guard so a later
     * optional prompt can show.
     */
    private void goToGoogleMarketDownload(Context context)
    {
        ChromeHelper.startGoogleStoreOrBrowser(context, "com.ringcentralapp.android");
        mDialogIsShow = false;
    }

    /**
     * Each broadcast of the force-upgrade action reruns the full popup check with the receiving
     * context.
     */
    private class ForceLogoutIntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            popUpGradeDialog(context);
        }
    }
}
