/*
 * Base fragment activity that runs shared app behaviour at each lifecycle step of its subclasses.
 * onCreate checks the database connection and builds the password-invalid receiver. onResume
 * registers that receiver and, for activities that implement NeedCheckPopUpDialogInterface, the
 * force-upgrade and language-conflict helpers; it also clears the leave-app flags and runs the
 * error, migration and temp-file checks. onPause undoes the registrations and sets the flags
 * again. onStart and onNewIntent open a statistics session that onStop closes, and a returned
 * activity result can raise dialog 8888, which onCreateDialog builds.
 */
package com.lorsatec.android.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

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
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.tutorial.TutorialFragmentActivity;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;
import com.ixlevan.android.utils.crittercism.CrittercismUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ringcentralapp.android.R;

public class RCMFragmentActivity extends TutorialFragmentActivity {
	/**
	 * Must be true, together with the shared auto-turn-on flag, for onActivityResult to show
	 * dialog 8888.
	 */
	private boolean mVoIPSettingObserver = false;
	/**
	 * Last orientation given to the statistics helper; onStartFlurry seeds it, and it is replaced
	 * by what onEventScreenRotate returns, so each rotation is compared with the one before.
	 */
	private int mPreOrientation = 0;
	
	
	/**
	 * Created in onCreate on every path, then registered in onResume and unregistered in onPause
	 * without a null check.
	 */
	RCPasswordInvalidReceiver mRCPasswordInvalidHelper = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  MktLog.d("[RC]RCMFragmentActivity", getLocalClassName() + " onCreate");
	  ActivityUtils.disableLandscapeIfPhone(this);
	  super.onCreate(savedInstanceState);
		// Without a database connection the activity finishes and asks the app to restart its UI;
		// the rest of onCreate still runs, so the receiver below is created either way.
		if(!RCMProviderBase.isDatabaseConnected()) {
			MktLog.w(getClass().getName(), "start application from RCMFragmentActivity");
			finish();
			IxleVanApp.restartApplicationUi(false, "", "","", true, true, this);
		}
		mRCPasswordInvalidHelper = new RCPasswordInvalidReceiver(this);

	}

	@Override
	protected void onStart() {
		MktLog.d("[RC]RCMFragmentActivity", getLocalClassName() + " onStart");
		super.onStart();
		onStartFlurry();
	}

	@Override
	public void onNewIntent(Intent intent) {
		MktLog.d("[RC]RCMFragmentActivity", getLocalClassName()
				+ " onNewIntent");
		super.onNewIntent(intent);
		onStartFlurry();
	}

	@Override
	protected void onPause() {
		MktLog.d("[RC]RCMFragmentActivity", getLocalClassName()
				+ " onPause");
		// Uses the same test as onResume, so the force-upgrade and language-conflict helpers are
		// released only by activities that registered them.
		if (this instanceof NeedCheckPopUpDialogInterface && !shouldForceHideLanguageConflictDialog()) {
			ForceUpgradeDialogHelper.getIntance()
					.destroyForceUpgradeHelper(this);
			LanguageConflictResolveLifeCycle.getInstance().unRegister(this);
		}

		// Set on every pause and cleared again in onResume, so both flags stay true only until the
		// next of these activities resumes.
		RCBehaviorHelper.setLeaveApp(true);
		RCMForegroundStatus.setLeaveAppStatuse(true);
		mRCPasswordInvalidHelper.unRegister();
		super.onPause();

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onResume() {
		// setStatusBarColor and the system-bar flag exist from API 21; @TargetApi on the method
		// only silences the lint check, and this guard keeps older devices from calling them.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.bgStatusBar));
		}
		MktLog.d("[RC]RCMFragmentActivity", getLocalClassName()
				+ " onResume");

		//
		// Add breadcrumb to assist in diagnosing Crittercism crash reports.
		//
		CrittercismTransactionUtils.leaveBreadcrumb(getLocalClassName()
				+ " onResume()");

		if (this instanceof NeedCheckPopUpDialogInterface && !shouldForceHideLanguageConflictDialog()) {

			ForceUpgradeDialogHelper.getIntance().initForceUpgradeHelper(
					this);

			 LanguageConflictResolveLifeCycle.getInstance().register(this);

		}

		// May open the error screen and finish this activity; the remaining resume steps still run
		// afterwards.
		checkGeneralError();

		Utils.checkMigrationConditions(this);
		CrittercismUtils.checkSendAppLoadData();
		RCBehaviorHelper.setLeaveApp(false);
		RCMForegroundStatus.setLeaveAppStatuse(false);

		// Temp-file cleanup is posted only when the user settings are encrypted, and never from
		// the PDF preview activity.
		if(CurrentUserSettings.getSettings(this).isEncrypted() && !(this instanceof PDFPreviewActivity))
			TempFilesManager.getInstance().postCleanTempFilesTask(this);
		
		mRCPasswordInvalidHelper.register();
		
		// Same condition as the helper registration above, so a subclass that opts out through
		// shouldForceHideLanguageConflictDialog also gets no force-update dialog.
		if (this instanceof NeedCheckPopUpDialogInterface && !shouldForceHideLanguageConflictDialog()) {
			UKForceUpdateProvider.showDialogIfNeeded(this);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		MktLog.d("[RC]RCMFragmentActivity", getLocalClassName()
				+ " onStop");
		super.onStop();
		// Runs after super.onStop; its result is passed to onEndSession as the leave-app indicator
		// for the session that onStartFlurry opened.
		boolean isLeaveApp = RCBehaviorHelper.onLeaveAppAction(this);
		RCMForegroundStatus.setDNDClosedStatusToNotClosed(this);
		FlurryTypes.onEndSession(this, isLeaveApp);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig != null) {
			// Rotation statistics are kept only on tablets; on phones mPreOrientation keeps the
			// value set by onStartFlurry.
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

		// The shared flag is cleared before showDialog, so one flag setting shows the dialog once;
		// a later result shows it only if the flag is set again.
		if (mVoIPSettingObserver && RCBehaviorHelper.isVoIPAutoTurnOn()) {
			RCBehaviorHelper.setVoIPAutoTurnOn(false);
			showDialog(8888);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// 8888 is the id that onActivityResult passes to showDialog; any other id falls back to
		// the base class.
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
	 * Final, so subclasses keep the same session start; called from onStart and onNewIntent, it
	 * refreshes mPreOrientation so the next rotation is compared with the current screen.
	 */
	protected final void onStartFlurry() {
		FlurryTypes.onStartSession(this);
		mPreOrientation = FlurryTypes.getScreenOrientation(this);
	}

	/**
	 * When the global internal-error flag is set, opens the error activity with header and text
	 * extras read from string resources and finishes this one; otherwise does nothing.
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
	 * Returns false, so by default every activity implementing NeedCheckPopUpDialogInterface gets
	 * the force-upgrade helper, language-conflict registration and the force-update dialog; a
	 * subclass returning true skips all three.
	 */
	protected boolean shouldForceHideLanguageConflictDialog() {
		return false;
	}
}
