/*
 * Base lifecycle for the app's screens. onCreate records whether the provider database was
 * connected; when it was not, nearly every later hook only calls the superclass, and any screen
 * except LoginScreen finishes and restarts the application UI. Connected screens start and end
 * analytics sessions, keep the shared leave-app flags in step across pause and resume, and
 * register the password-invalid receiver while resumed. Screens implementing
 * NeedCheckPopUpDialogInterface also get the upgrade and language-conflict checks between onResume
 * and onPause.
 */
package com.lorsatec.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.i18n.I18nHelper;
import com.lorsatec.android.i18n.LanguageConflictResolveLifeCycle;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.RCBehaviorHelper;
import com.lorsatec.android.utils.RCDialogHelper;
import com.lorsatec.android.utils.RCPasswordInvalidReceiver;
import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.TempFilesManager;
import com.ixlevan.android.encryption.Utils;
import com.ixlevan.android.messages.MessageDetailActivity;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.tutorial.TutorialActivity;
import com.ixlevan.android.utils.crittercism.CrittercismUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcher;
import com.ringcentralapp.android.R;

/**
 * The activity class which is the foundation of all the IxleVan mobile activities
 */
public class RCMActivity extends TutorialActivity
{
    /**
     * Set only by registerVoIPSettingObserver; it turns on the dialog check in onActivityResult.
     */
    private boolean mVoIPSettingObserver = false;

    /**
     * Last orientation reported to analytics; each rotation event takes it in and returns the new
     * value.
     */
    private int mPreOrientation = 0;

    RCPasswordInvalidReceiver mRCPasswordInvalidHelper = null;

    /**
     * Fixed in onCreate. True means the database was not connected then, and the hooks below skip
     * all app work.
     */
    private boolean mSkipCallbacks = false;

    protected final void registerVoIPSettingObserver()
    {
        mVoIPSettingObserver = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        MktLog.d("[RC]RCMActivity", getLocalClassName() + " onCreate");
        ActivityUtils.disableLandscapeIfPhone(this);

        super.onCreate(savedInstanceState);

        mSkipCallbacks = !RCMProviderBase.isDatabaseConnected();
        if (mSkipCallbacks)
        {
            MktLog.d("[RC]RCMActivity", "skip callbacks");
        }

        mRCPasswordInvalidHelper = new RCPasswordInvalidReceiver(this);

        // LoginScreen is exempt so it can run without the database; every other screen closes and
        // restarts the UI from scratch.
        if (!(this instanceof LoginScreen) && !RCMProviderBase.isDatabaseConnected())
        {
            MktLog.w(getClass().getName(), "start application from RCMActivity");
            finish();
            IxleVanApp.restartApplicationUi(false, "", "", "", true, true, this);
        }
    }

    @Override
    protected void onStart()
    {
        MktLog.d("[RC]RCMActivity", getLocalClassName() + " onStart");

        super.onStart();
        if (!mSkipCallbacks)
        {
            onStartFlurry();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        MktLog.d("[RC]RCMActivity", getLocalClassName() + " onNewIntent: " + intent);

        super.onNewIntent(intent);
        if (!mSkipCallbacks)
        {
            onStartFlurry();
        }
    }

    @Override
    protected void onPause()
    {
        MktLog.d("[RC]RCMActivity", getLocalClassName() + " onPause");

        if (mSkipCallbacks)
        {
            super.onPause();
        }
        else
        {
            // Must match the condition in onResume, so that each registration made there is undone
            // here.
            if (this instanceof NeedCheckPopUpDialogInterface && !this.shouldForceHideLanguageConflictDialog())
            {
                ForceUpgradeDialogHelper.getIntance().destroyForceUpgradeHelper(this);
                LanguageConflictResolveLifeCycle.getInstance().unRegister(this);
            }
            // Marks the app as left. If another of these activities resumes next, its onResume
            // clears the flag before this activity's onStop runs, so onStop acts only when the app
            // is really left.
            RCBehaviorHelper.setLeaveApp(true);
            RCMForegroundStatus.setLeaveAppStatuse(true);

            mRCPasswordInvalidHelper.unRegister();

            super.onPause();
        }
    }

    @Override
    protected void onResume()
    {

        // From Lollipop on, the window draws the system bar backgrounds, so the status bar color
        // can be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // let the window draw the system bar backgrounds
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // update the statusbar color with this method
            getWindow().setStatusBarColor(getResources().getColor(R.color.bgStatusBar));
        }
        MktLog.d("[RC]RCMActivity", getLocalClassName() + " onResume");
        Configuration cfg = getResources().getConfiguration();
        MktLog.d("[RC]RCMActivity", getLocalClassName() + " Locale: " + cfg.locale.toString());

        Crittercism.leaveBreadcrumb(getLocalClassName() + " onResume()");

        if (mSkipCallbacks)
        {
            super.onResume();
        }
        else
        {
            // The language is applied before the popup checks below, which rely on the current
            // language.
            I18nHelper.changeLanguageOnMWAction(this);
            if (this instanceof NeedCheckPopUpDialogInterface && !this.shouldForceHideLanguageConflictDialog())
            {
                ForceUpgradeDialogHelper.getIntance().initForceUpgradeHelper(this);
                LanguageConflictResolveLifeCycle.getInstance().register(this);

            }
            checkGeneralError();
            Utils.checkMigrationConditions(this);
            CrittercismUtils.checkSendAppLoadData();

            RCBehaviorHelper.setLeaveApp(false);
            RCMForegroundStatus.setLeaveAppStatuse(false);
            updateVOIPStatus(this);

            // check for temp files
            if (GeneralSettings.getSettings().isCurrentUserAvailable()
                    && CurrentUserSettings.getSettings(this).isEncrypted())
            {
                // For encrypted users, temp files are cleaned on resume, except on a message
                // detail screen that shows voicemail details.
                if (this instanceof MessageDetailActivity)
                {
                    MessageDetailActivity messageDetailActivity = (MessageDetailActivity) this;
                    if (!messageDetailActivity.isVoicemailDetails())
                    {
                        TempFilesManager.getInstance().postCleanTempFilesTask(this);
                    }
                }
                else
                {
                    TempFilesManager.getInstance().postCleanTempFilesTask(this);
                }
            }

            // Registered on every connected resume and unregistered in onPause.
            mRCPasswordInvalidHelper.register();

            // UKForceUpdateProvider is gated by the same condition as the upgrade helper above.
            if (this instanceof NeedCheckPopUpDialogInterface && !this.shouldForceHideLanguageConflictDialog())
            {
                UKForceUpdateProvider.showDialogIfNeeded(this);
            }

            super.onResume();
        }
    }

    @Override
    protected void onStop()
    {
        MktLog.d("[RC]RCMActivity", getLocalClassName() + " onStop");
        super.onStop();
        // Also skipped while a migration is in progress.
        if (!mSkipCallbacks && !GeneralSettings.getSettings().getMigrationInProgress())
        {
            // Called on both sides of onLeaveAppAction; each call acts only while the leave-app
            // flag is set, and then clears it.
            RCMForegroundStatus.setDNDClosedStatusToNotClosed(this);

            boolean isLeaveApp = RCBehaviorHelper.onLeaveAppAction(this);

            RCMForegroundStatus.setDNDClosedStatusToNotClosed(this);
            FlurryTypes.onEndSession(this, isLeaveApp);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (!mSkipCallbacks)
        {
            if (newConfig != null)
            {
                // Rotation events are recorded only on tablets.
                if (ActivityUtils.isTablet())
                    mPreOrientation = FlurryTypes.onEventScreenRotate(this, newConfig.orientation, mPreOrientation);
            }
            else
                MktLog.e(this.getClass().getSimpleName(), "onConfigurationChanged:newConfig=null");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (!mSkipCallbacks)
        {
            // Needs registerVoIPSettingObserver. The auto-on flag is cleared before showing, so
            // the notice appears once each time the flag is set.
            if (mVoIPSettingObserver)
            {
                if (RCBehaviorHelper.isVoIPAutoTurnOn())
                {
                    RCBehaviorHelper.setVoIPAutoTurnOn(false);
                    showDialog(8888);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        if (mSkipCallbacks)
        {
            dialog = super.onCreateDialog(id);
        }
        else
        {
            switch (id)
            {
            // Id used by onActivityResult for the VoIP auto-turn-on notice.
            case 8888:
                dialog = RCDialogHelper.createVoIPAutoTurnOnDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Does nothing without a database connection. The starting orientation it stores is the
     * baseline for the first rotation event.
     */
    protected final void onStartFlurry()
    {
        if (RCMProviderBase.isDatabaseConnected())
        {
            FlurryTypes.onStartSession(this);
            mPreOrientation = FlurryTypes.getScreenOrientation(this);
        }
    }

    private static RCMListSwitcher getRCListSwitcher(Activity act)
    {
        RCMListSwitcher switcher = (RCMListSwitcher) act.findViewById(R.id.layout_behind);
        return switcher;
    }

    /**
     * Looks up the list switcher in this activity's layout, and in the parent activity's layout
     * when this one has none.
     */
    public static void updateVOIPStatus(Activity act)
    {

        RCMListSwitcher switcher = getRCListSwitcher(act);

        if (switcher == null)
        {
            if (act.getParent() != null)
            {
                switcher = getRCListSwitcher(act.getParent());
            }
        }
    }

    /**
     * When the internal error flag is set, opens the error screen with the error text and header
     * and closes this one.
     */
    protected void checkGeneralError()
    {
        if (GeneralSettings.getSettings().getInternalApplicationError())
        {
            Intent errorIntent = new Intent(this, GeneralErrorActivity.class);
            errorIntent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_TEXT",
                    getString(R.string.internal_error_msg));
            errorIntent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_HEADER",
                    getString(R.string.internal_error_header));
            startActivity(errorIntent);
            finish();
        }
    }

    /**
     * True when migration failed or the user has not confirmed it.
     */
    protected boolean shouldDismissActivity()
    {
        GeneralSettings settings = GeneralSettings.getSettings();

        return settings.getMigrationError() || !settings.getMigrationConfirmed();
    }

    /**
     * Subclasses return true to skip the upgrade, language-conflict and UK force-update checks in
     * onResume and onPause.
     */
    protected boolean shouldForceHideLanguageConflictDialog()
    {
        return false;
    }
}
