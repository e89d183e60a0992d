/*
 * Base list activity that applies the same lifecycle wiring as the fragment base to list screens.
 * onCreate checks the database connection and creates the password-invalid receiver. onResume and
 * onPause pair up the receiver, the force-upgrade helper and the language-conflict registration,
 * and they toggle the shared leave-app flags. Each resume also refreshes VoIP status, logs the
 * locale and may post temp-file cleanup. A statistics session runs from onStart or onNewIntent
 * until onStop. Subclasses that call registerVoIPSettingObserver get dialog 8888 after an activity
 * result when auto-turn-on was flagged.
 */
package com.lorsatec.android.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.i18n.LanguageConflictResolveLifeCycle;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.RCBehaviorHelper;
import com.lorsatec.android.utils.RCDialogHelper;
import com.lorsatec.android.utils.RCPasswordInvalidReceiver;
import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.TempFilesManager;
import com.ixlevan.android.encryption.Utils;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.tutorial.TutorialListActivity;
import com.ixlevan.android.utils.crittercism.CrittercismUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ringcentralapp.android.R;

public class RCMListActivity extends TutorialListActivity {
	/**
	 * Becomes true only through registerVoIPSettingObserver; while false, onActivityResult never
	 * raises dialog 8888.
	 */
	private boolean mVoIPSettingObserver = false;
	/**
	 * Orientation last reported to the statistics helper, seeded when a session starts and
	 * replaced on each tablet rotation by the value onEventScreenRotate returns.
	 */
	private int mPreOrientation = 0;
	
	/**
	 * Subclasses call this to opt in to the VoIP auto-turn-on dialog; there is no matching call to
	 * opt out again.
	 */
	protected final void registerVoIPSettingObserver() {
		mVoIPSettingObserver = true;
	}
	
	
	/**
	 * onResume and onPause call this receiver without a null check, so onCreate builds it on both
	 * the connected and the restarting path.
	 */
	RCPasswordInvalidReceiver mRCPasswordInvalidHelper = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MktLog.d("[RC]RCMListActivity", getLocalClassName() + " onCreate");
		ActivityUtils.disableLandscapeIfPhone(this);
		super.onCreate(savedInstanceState);
		// With no database connection the activity finishes and triggers a UI restart, but
		// onCreate still continues to the receiver creation below.
		if(!RCMProviderBase.isDatabaseConnected()) {
			MktLog.w(getClass().getName(), "start application from RCMListActivity");
			finish();
			IxleVanApp.restartApplicationUi(false, "", "","", true, true, this);
		}	
		mRCPasswordInvalidHelper = new RCPasswordInvalidReceiver(this);
	}

	@Override
	protected void onStart() {
		MktLog.d("[RC]RCMListActivity", getLocalClassName() + " onStart");
		super.onStart();
		onStartFlurry();
	}

	@Override
	public void onNewIntent(Intent intent) {
		MktLog.d("[RC]RCMListActivity", getLocalClassName()
				+ " onNewIntent");
		super.onNewIntent(intent);
		onStartFlurry();
	}

	@Override
	protected void onPause() {
		MktLog.d("[RC]RCMListActivity", getLocalClassName() + " onPause");
		// Mirrors the condition in onResume, so helpers are torn down only where they were set up
		// and opting out through shouldForceHideLanguageConflictDialog skips both sides.
		if (this instanceof NeedCheckPopUpDialogInterface && !shouldForceHideLanguageConflictDialog()) {
			ForceUpgradeDialogHelper.getIntance()
					.destroyForceUpgradeHelper(this);

			LanguageConflictResolveLifeCycle.getInstance().unRegister(this);

		}

		// Both leave-app flags are set on each pause and reset on the next resume of one of these
		// activities.
		RCBehaviorHelper.setLeaveApp(true);
		RCMForegroundStatus.setLeaveAppStatuse(true);
		mRCPasswordInvalidHelper.unRegister();
		super.onPause();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onResume() {
		// The status bar colour and system-bar flag need API 21, so older devices skip this block.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.bgStatusBar));
		}
		MktLog.d("[RC]RCMListActivity", getLocalClassName() + " onResume");

		Configuration cfg = getResources().getConfiguration();
		MktLog.d("[RC]RCMListActivity", getLocalClassName()
				+ " Locale: " + cfg.locale.toString());
		//
		// Add breadcrumb to assist in diagnosing Crittercism crash reports.
		//
		Crittercism.leaveBreadcrumb(getLocalClassName() + " onResume()");
		if (this instanceof NeedCheckPopUpDialogInterface && !shouldForceHideLanguageConflictDialog()) {
			ForceUpgradeDialogHelper.getIntance().initForceUpgradeHelper(
					this);

			LanguageConflictResolveLifeCycle.getInstance().register(this);
		}

		// On a set internal-error flag this starts the error screen and finishes, yet the
		// following resume steps still run.
		checkGeneralError();
		Utils.checkMigrationConditions(this);
		CrittercismUtils.checkSendAppLoadData();
		RCBehaviorHelper.setLeaveApp(false);
		RCMForegroundStatus.setLeaveAppStatuse(false);

		// Runs on every resume, after the leave-app flags are cleared.
		RCMActivity.updateVOIPStatus(this);
		
		// Unlike the fragment base, no activity type is excluded here: any encrypted user setting
		// posts the cleanup.
		if (CurrentUserSettings.getSettings(this).isEncrypted()) {
			TempFilesManager.getInstance().postCleanTempFilesTask(this);
		} 
		
		mRCPasswordInvalidHelper.register();
		
		if (this instanceof NeedCheckPopUpDialogInterface && !shouldForceHideLanguageConflictDialog()) {
			UKForceUpdateProvider.showDialogIfNeeded(this);
		}

		super.onResume();
	}

	@Override
	protected void onStop() {
		MktLog.d("[RC]RCMListActivity", getLocalClassName() + " onStop");
		super.onStop();
		// Evaluated after super.onStop, and its result tells onEndSession whether the session ends
		// with the app being left.
		boolean isLeaveApp = RCBehaviorHelper.onLeaveAppAction(this);
		RCMForegroundStatus.setDNDClosedStatusToNotClosed(this);
		FlurryTypes.onEndSession(this, isLeaveApp);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig != null) {
			// Only tablets report rotations; for example, a portrait-to-landscape turn passes both
			// orientations and stores the returned value for the next turn.
			if (ActivityUtils.isTablet()) {
				mPreOrientation = FlurryTypes.onEventScreenRotate(this,
						newConfig.orientation, mPreOrientation);
			}
		} else {
			MktLog.e(getClass().getSimpleName(),
					"onConfigurationChanged:newConfig=null");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Clearing the shared flag before showDialog keeps later results from showing the dialog
		// again until the flag is set anew.
		if (mVoIPSettingObserver && RCBehaviorHelper.isVoIPAutoTurnOn()) {
			RCBehaviorHelper.setVoIPAutoTurnOn(false);
			showDialog(8888);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;


		// 8888 matches the id shown from onActivityResult; other ids go to the base class.
		switch (id) {
		case 8888:
			dialog = RCDialogHelper.createVoIPAutoTurnOnDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Final; starts the statistics session and resets mPreOrientation to the current screen
	 * orientation.
	 */
	protected final void onStartFlurry() {
		FlurryTypes.onStartSession(this);
		mPreOrientation = FlurryTypes.getScreenOrientation(this);
	}

	/**
	 * If the global internal-error flag is set, opens the error activity with text and header
	 * extras from string resources and finishes this activity.
	 */
	private void checkGeneralError() {
		if (GeneralSettings.getSettings().getInternalApplicationError()) {
			Intent intent = new Intent(this, GeneralErrorActivity.class);
			intent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_TEXT",
					getString(R.string.internal_error_msg));
			intent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_HEADER",
					getString(R.string.internal_error_header));
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * False by default; a subclass returning true skips the force-upgrade helper,
	 * language-conflict registration and force-update dialog even when it implements
	 * NeedCheckPopUpDialogInterface.
	 */
	protected boolean shouldForceHideLanguageConflictDialog() {
		return false;
	}
	
}
