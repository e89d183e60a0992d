/*
 * Handles a tel: dial intent by either placing the call through RingOutAgent or handing it to the
 * native phone app. It first clears a stored number, then normalises and parses the dialled
 * number. RingOut is used only when the number is not flagged for device dialling, the network
 * check passes and the account may call. On the native path it disables a dial-handling component
 * of this package while the ACTION_CALL intent is sent, then restores that component's prior state
 * after one second. Subclasses pick which component through getActivityType, and any Throwable is
 * logged and swallowed.
 */
package com.ixlevan.android.voip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

public class VoipCallAgentBaseActivity extends SwipeBackActivity {
	private static String LOG = "[RC]VoipCallAgentBaseActivity";
	private PhoneNumberParser parser;

	/**
	 * Chooses the component disabled during native dialling: 1 selects VoipCallAgentActivity, any
	 * other value selects VoipCallDialAgentActivity. Subclasses override this.
	 */
	protected int getActivityType() {
		return 1;
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		closeSwipeFeature();
		try {
			MktLog.i(LOG, "onCreate");
            MktLog.i(LOG,"begin clear phone number from the sp");
            // Runs on every creation, before the intent is examined, so the "phoneNumber" entry is
            // emptied even when nothing is dialled; apply() writes asynchronously.
            SharedPreferences sf = getSharedPreferences("NativeCallInterceptor", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sf.edit();
            editor.putString("phoneNumber", "");
            editor.apply();
            MktLog.i(LOG,"end clear phone number from the sp");

			Uri data = getIntent().getData();
			String scheme = data != null ? data.getScheme() : null;
			// Only tel: URIs are handled; a missing or different scheme ends onCreate without
			// calling finish().
			if ((scheme != null && "tel".equals(scheme))) {

				String number = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);

				if (number != null) {
					if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
						MktLog.i(LOG, "===============================================number=" + number);
					}
					// Letters become keypad digits and separators are removed, e.g.
					// "1-800-FLOWERS" becomes "18003569377", before the number is parsed and
					// checked.
					number = PhoneNumberUtils.convertKeypadLettersToDigits(number);
					number = PhoneNumberUtils.stripSeparators(number);

					parser = (PhoneNumberParserImpl) PhoneUtils.getParser();
					PhoneNumber pNumber = parser.parse(number);
					// True means SpecialNumberCacheList, judging from both the raw and parsed
					// forms, requires the device dialler for this number.
					boolean isDTmpNum = SpecialNumberCacheList.useDeviceForDial(number, pNumber);

					final ComponentName cn;
					boolean isAccountAllowCall = isAccountAllowCalling();
					// RingOut needs all three conditions; failing any one falls through to native
					// dialling.
					if (!isDTmpNum && NetworkUtils.isRCAvaliable(this) && isAccountAllowCall) {
						// With no valid session, the launching intent (still carrying the tel:
						// data) is retargeted to LoginScreen.
						if (RestSession.validateSession(this)) {
							RingOutAgent agent = new RingOutAgent(this);
							agent.call(number, "");
							finish();
						} else {
							Toast.makeText(this, getString(R.string.voip_agent_need_login), Toast.LENGTH_LONG).show();
							Intent starter = getIntent();
							starter.setClass(this, LoginScreen.class);
							startActivity(starter);
							finish();
						}
					} else {
						MktLog.i(LOG, "====================useDeviceForDial(number)" + isDTmpNum + "=============isVoipSwitchedOFF" + !RCMProviderHelper.isVoipSwitchedOn_UserVoip(this));
						final PackageManager pm = getPackageManager();
						cn = new ComponentName(VoipCallAgentBaseActivity.this,
								getActivityType() == 1 ? VoipCallAgentActivity.class : VoipCallDialAgentActivity.class);
					// For numbers that go to the device dialler, this package's preferred
					// activities are cleared when ClearLaunchAsDefaultActivity reports a default
					// call action.
					if (isDTmpNum && ClearLaunchAsDefaultActivity.IsSetDefaultCallAction(this)) {

							pm.clearPackagePreferredActivities(getPackageName());

						}
						// These two toasts tell the user why the call fell back to native
						// dialling: either the account lacks permission or the network check
						// failed.
						if (!isDTmpNum && !isAccountAllowCall) {
							Toast.makeText(this, getString(R.string.voip_agent_is_allow_call), Toast.LENGTH_LONG).show();
						}

						if (!isDTmpNum && isAccountAllowCall && !NetworkUtils.isRCAvaliable(this)) {
							Toast.makeText(this, getString(R.string.voip_agent_network_error), Toast.LENGTH_LONG).show();
						}

						// If the component is already disabled, nothing is dialled and the
						// activity is not finished.
						if (pm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {

							final int originalState = pm.getComponentEnabledSetting(cn);
							// Flag 1 is PackageManager.DONT_KILL_APP, so changing the component
							// state does not kill this process.
							pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);

							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(data);
							NativePhoneCallHelper.useNativePhoneAppToCall(this, intent);

							// After 1000 ms the saved state is restored and the activity finishes.
							// The Handler is created on the thread running onCreate.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									pm.setComponentEnabledSetting(cn, originalState, 1);
									finish();
								}
							}, 1000);

						}

					}

				}

			}
		} catch (Throwable re) {
			MktLog.e(VoipCallAgentBaseActivity.LOG, re.toString());
		}

	}

	/**
	 * Checks permission only when an Application exists and a mailbox id is set (non-zero);
	 * otherwise calling is allowed, so a missing mailbox never blocks.
	 */
	private boolean isAccountAllowCalling() {
		Context app = getApplication();
		if (app != null && CurrentUserSettings.getSettings().getCurrentMailboxId() != 0) {
			return UserInfo.hasCallPermission(app);
		} else {
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		// Records the hardware-back dismissal before the default back handling.
		addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
		super.onBackPressed();
	}
}
