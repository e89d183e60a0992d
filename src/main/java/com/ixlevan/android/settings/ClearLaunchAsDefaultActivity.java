/*
 * Settings screen that reports whether this package is a preferred handler for call, dial or view
 * intents, and lets the user clear those defaults. It also lets the user toggle whether calls from
 * the system dialer are intercepted. The toggle lives in the "NativeCallInterceptor" preferences
 * under "native_call_interrupt_enable", defaulting to true. settingCallInterceptEnable writes it,
 * clears defaults when disabling, and enables or disables the call and dial agent activities.
 * updateUI recomputes the default-handler state and is rerun after a clear, after a toggle and on
 * every resume.
 */
package com.ixlevan.android.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.voip.VoipCallAgentActivity;
import com.ixlevan.android.voip.VoipCallDialAgentActivity;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class ClearLaunchAsDefaultActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
	private HeaderViewBase mHeader;
	private Button mBtnClearDefault;

	private TextView mContentDisplayTxt;
	private ToggleButton mToggleBtn;
	/**
	 * Results of the last updateUI: call-or-dial default, and view default.
	 */
	private boolean mCallDefault = false;
	private boolean mOtherDefault = false;
	private SharedPreferences mSettingSP = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clear_launch_as_default);
		mSettingSP = this.getSharedPreferences("NativeCallInterceptor",
				Context.MODE_PRIVATE);
		mHeader = (HeaderViewBase) findViewById(R.id.header);
		mHeader.setButtonsClickCallback(this);
		mHeader.setNameText(getResources().getString(R.string.default_app), this);

		mBtnClearDefault = (Button) findViewById(R.id.clear_default_button);
		if (mBtnClearDefault != null) {
			mBtnClearDefault.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears every preferred activity of this package at once (call, dial and
					// view), then refreshes the status text and button.
					getPackageManager().clearPackagePreferredActivities(getPackageName());
					updateUI();
				}
			});
		}
		mContentDisplayTxt = (TextView) findViewById(R.id.clear_default_content);
		View view = findViewById(R.id.call_intercept_permission);
		// On tablets without a local dialer, the interception toggle row is hidden.
		if (ActivityUtils.isTablet() && !NetworkUtils.HasLocalDialer(this)) {
			view.setVisibility(View.GONE);
		}
		if (view != null) {
			((TextView) view.findViewById(R.id.settings_toggle_item_header))
					.setText(getString(R.string.setting_call_from_android_dialer));
			mToggleBtn = (ToggleButton) view.findViewById(R.id.settings_toggle_button);
			// An unset preference counts as enabled.
			mToggleBtn.setChecked(mSettingSP.getBoolean("native_call_interrupt_enable", true));
			mToggleBtn.setEnabled(true);
			mToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The setting is persisted and components switched before updateUI, so the
					// text reflects the new toggle state.
					settingCallInterceptEnable(ClearLaunchAsDefaultActivity.this, isChecked);
					updateUI();
				}
			});
			TextView desription = (TextView) view.findViewById(R.id.settings_toggle_item_description);
			desription.setText(R.string.settings_call_from_android_dialer_label);
			desription.setVisibility(View.VISIBLE);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// State is reread on resume because defaults and the static setter can change outside this
		// screen.
		updateUI();
		if (mToggleBtn != null) {
			mToggleBtn.setChecked(mSettingSP.getBoolean("native_call_interrupt_enable", true));
		}
	}

	/**
	 * Asks the package manager for this package's preferred activities matching an ACTION_CALL
	 * filter; true only if the call agent activity is among them.
	 */
	public static boolean IsSetDefaultCallAction(Context context) {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CALL);
		List<IntentFilter> filter = new ArrayList<IntentFilter>();
		filter.add(intentFilter);
		List<ComponentName> activitys = new ArrayList<ComponentName>();
		context.getPackageManager().getPreferredActivities(filter, activitys, context.getPackageName());
		for (ComponentName activity : activitys) {
			if (activity.getClassName().equals(VoipCallAgentActivity.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same check for ACTION_DIAL against the dial agent activity.
	 */
	public static boolean IsSetDefaultDialCallAction(Context context) {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DIAL);
		List<IntentFilter> filter = new ArrayList<IntentFilter>();
		filter.add(intentFilter);
		List<ComponentName> activitys = new ArrayList<ComponentName>();
		context.getPackageManager().getPreferredActivities(filter, activitys, context.getPackageName());
		for (ComponentName activity : activitys) {
			if (activity.getClassName().equals(VoipCallDialAgentActivity.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same check for ACTION_VIEW with the default category against LoginScreen.
	 */
	private static boolean IsSetDefaultOtherAction(Context context) {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_VIEW);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		List<IntentFilter> filter = new ArrayList<IntentFilter>();
		filter.add(intentFilter);
		List<ComponentName> activitys = new ArrayList<ComponentName>();
		context.getPackageManager().getPreferredActivities(filter, activitys, context.getPackageName());
		for (ComponentName activity : activitys) {
			if (activity.getClassName().equals(LoginScreen.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses one of four states. With interception on, any call, dial or view default enables the
	 * clear button. With it off, only a view default counts. E.g. interception off with only a
	 * call default gives a disabled button and the "not set as default" text.
	 */
	private void updateUI() {
		mCallDefault = IsSetDefaultCallAction(this) || IsSetDefaultDialCallAction(this);
		mOtherDefault = IsSetDefaultOtherAction(this);

		if (mBtnClearDefault != null && mContentDisplayTxt != null) {
			// Preferences are loaded again if the field has not been set.
			if (null == mSettingSP) {
				mSettingSP = this.getSharedPreferences("NativeCallInterceptor",
						Context.MODE_PRIVATE);
			}
			if (mSettingSP.getBoolean("native_call_interrupt_enable", true)) {
				if (mCallDefault || mOtherDefault) {
					mBtnClearDefault.setEnabled(true);
					mContentDisplayTxt.setGravity(android.view.Gravity.LEFT);
					mContentDisplayTxt.setText(getString(R.string.content_have_set_as_default));
				} else {
					mBtnClearDefault.setEnabled(false);
					mContentDisplayTxt.setGravity(android.view.Gravity.LEFT);
					mContentDisplayTxt.setText(getString(R.string.content_have_no_set_as_default));
				}
			} else {
				if (mOtherDefault) {
					mBtnClearDefault.setEnabled(true);
					mContentDisplayTxt.setGravity(android.view.Gravity.LEFT);
					mContentDisplayTxt.setText(getString(R.string.content_have_set_as_default_without_call));
				} else {
					mBtnClearDefault.setEnabled(false);
					mContentDisplayTxt.setGravity(android.view.Gravity.LEFT);
					mContentDisplayTxt.setText(getString(R.string.content_have_no_set_as_default));
				}
			}

		}
	}
	
	 /**
	  * A null context only logs and returns; nothing is saved or changed.
	  */
	 public static void settingCallInterceptEnable(Context context,boolean nativeCallIsEnable){
		 if(context==null){
			 MktLog.i("[RC]ClearLaunchAsDefaultActivity", "settingCallInterceptEnable() context=null");
			 return;
		 }
		 
		 SharedPreferences preference = context.getSharedPreferences(
					"NativeCallInterceptor", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("native_call_interrupt_enable", nativeCallIsEnable);
			// apply() writes asynchronously, but the in-memory value updates at once, so an
			// immediate updateUI sees it.
			editor.apply();
		 
		// Disabling clears preferred activities only when the call agent is a default, and the
		// clear also removes the dial and view defaults.
		if (!nativeCallIsEnable) {
			 if (IsSetDefaultCallAction(context)) {
				context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
			}
		}
		
		// Component changes are guarded, and a failure is only logged; the preference has already
		// been saved by then.
		try {
			PackageManager pm = context.getPackageManager();
			ComponentName componentName = new ComponentName(context, VoipCallAgentActivity.class);
			int status = nativeCallIsEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			pm.setComponentEnabledSetting(componentName, status, PackageManager.DONT_KILL_APP);
			ComponentName dialComponentName = new ComponentName(context, VoipCallDialAgentActivity.class);
			// Below Android 4.4 the dial agent follows the toggle; on 4.4 and above it is always
			// disabled.
			if (!DeviceUtils.isContainOrAboveAndroidOS4_4()) {
				int dialstatus = !nativeCallIsEnable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
						: PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
				pm.setComponentEnabledSetting(dialComponentName, dialstatus, PackageManager.DONT_KILL_APP);
			} else {
				pm.setComponentEnabledSetting(dialComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
		} catch (Throwable e) {
			MktLog.e("[RC]ClearLaunchAsDefaultActivity", "settingCallInterceptEnable:" + e.toString());
		}
	 }

	public void onRightButtonClicked() {		
	}

	/**
	 * The header back button returns RESULT_OK and logs the dismissal as a back action.
	 */
	public void onLeftButtonClicked() {
		setResult(RESULT_OK);
		addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Hardware back behaves the same, logged with its own action type.
		setResult(RESULT_OK);
		addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
		super.onBackPressed();
	}

	@Override
	public void onMenuButtonClicked() {
	}
}
