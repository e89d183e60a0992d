/*
 * Watches REST session state broadcasts and, on a refresh-token grant failure, logs analytics and
 * shows a blocking dialog whose OK button restarts the app for login. register and unRegister skip
 * login screens and must be called as a pair with the same context. register also shows the dialog
 * at once if the current session is already not authorised. mDialog is shared by register,
 * onReceive and the dialog's button, so at most one dialog from onReceive is shown at a time.
 */
package com.lorsatec.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.settings.SSOLoginActivity;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DateUtils;
import com.ringcentralapp.android.R;

public class RCPasswordInvalidReceiver extends BroadcastReceiver {

	/**
	 * Used for registering, unregistering and building the dialog; the context passed to onReceive
	 * is not used.
	 */
	private Context mContext;
	/**
	 * Non-null while a dialog is showing; cleared by the OK button or by unRegister so a later
	 * failure can show a new one.
	 */
	private Dialog mDialog;

	public RCPasswordInvalidReceiver(Context context) {
		super();
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MktLog.w("[RC]RCPasswordInvalidHelper", "InvalidGrantIntentReceiver...");
		// Only the session-state action is handled; any other action leaves the method without
		// doing anything.
		final boolean PasswordInvalid = intent.getAction().equals("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
		try {
			if (PasswordInvalid) {
				// A missing extra makes the calls below throw, which the catch logs.
				RestSessionStateChange stateChange = intent.getParcelableExtra("com.ringcentralapp.android.restapi.REST_SESSION_STATE_TAG");
				MktLog.e("[RC]RCPasswordInvalidHelper", "stateChange:" + stateChange.toString() + "-->error type:"
						+ stateChange.getError_type());
				String type = stateChange.getOriginalErrorType();
				// The dialog path needs both an authorisation failure and an original error type
				// of exactly "invalid_grant".
				if (RestSessionState.AUTHORIZATION_FAILED == stateChange.getState()
						&& !TextUtils.isEmpty(type) && "invalid_grant".equals(type)) {
					MktLog.e("[RC]RCPasswordInvalidHelper", "InvalidGrantIntentReceiver: onReceive : show dialog");
					// add flurry
					FlurryTypes.onEvent("Refresh Token Invalid", "Duration", String.valueOf(DateUtils.getExpireTime()));
					// The logout cause is chosen in order: encrypted user settings first, then SSO
					// login, else "Others".
					if (CurrentUserSettings.getSettings().isEncrypted())
					{
						FlurryTypes.onEvent("Refresh Token Invalid and Logout", "Cause", "E@R enabled");
					}
					else if (GeneralSettings.getSettings().isSSOLogin())
					{
						FlurryTypes.onEvent("Refresh Token Invalid and Logout", "Cause", "SSO Login");
					}
					else
					{
						FlurryTypes.onEvent("Refresh Token Invalid and Logout", "Cause", "Others");
					}
					// Sets the stored refresh token creation time to zero before the dialog is
					// shown.
					CurrentUserSettings.getSettings().setRefreshTokenCreateTime(0);
					// Repeated broadcasts while a dialog is open do not stack another dialog.
					if(mDialog == null)
					{					
						mDialog = createAuthErrorDialog(mContext);
						mDialog.show();
					}
					
				}
			}
		} catch (Throwable err) {
			MktLog.w("[RC]RCPasswordInvalidHelper", "InvalidGrantIntentReceiver: onReceive : err:" + err.toString());
		}
	}

	public void register() {
		// Login and SSO login activities are excluded, and unRegister uses the same test. This
		// keeps Android's unregisterReceiver from being called on a receiver that was never
		// registered, which would throw.
		if (!(mContext instanceof LoginScreen))
		{
			if (!(mContext instanceof SSOLoginActivity))
			{
				mContext.registerReceiver(this, new IntentFilter("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION"));
				// Registers first, then checks the current mailbox's session so a failure that
				// happened before registration still shows the dialog.
				RestSession restSession = RestSession.get(CurrentUserSettings.getSettings().getCurrentMailboxId());
				if (restSession != null && !restSession.isAuthValid())
				{
					mDialog = createAuthErrorDialog(mContext);
					mDialog.show();
				}
			}

		}
	}

	public void unRegister() {
		if (!(mContext instanceof LoginScreen))
		{
			if (!(mContext instanceof SSOLoginActivity))
			{
				// Removes the receiver, then dismisses and forgets any open dialog so it does not
				// outlive the context.
				mContext.unregisterReceiver(this);
				if(mDialog!=null)
					{
									
						mDialog.dismiss();
						mDialog = null;
					}
			}

		}
	}

	/**
	 * Builds a non-cancelable alert whose title and message switch to the token texts for SSO
	 * logins.
	 */
	public Dialog createAuthErrorDialog(final Context context) {
		boolean isSSOLogin = GeneralSettings.getSettings().isSSOLogin();
		
		String title = context.getString(R.string.invalid_password_title);
		String message = context.getString(R.string.invalid_password_msg);
		MktLog.i("[RC]RCPasswordInvalidHelper", "createAuthErrorDialog isSSOLogin ="+isSSOLogin);		
		if(isSSOLogin)
		{
			title = context.getString(R.string.error_code_alert_invalid_token);
			message = context.getString(R.string.invalid_token);		
			
		}			

		// With no cancel path, the only way out of the dialog is the OK button, which clears the
		// SSO flag and restarts the app with the stored login number and extension.
		return new AlertDialog.Builder(context).setCancelable(false).setTitle(title)
		.setMessage(message).setIcon(R.drawable.symbol_exclamation).setPositiveButton(context.getString(R.string.dialog_btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						GeneralSettings.getSettings(IxleVanApp.getContextRC()).setIsSSOLogin(false);
						IxleVanApp.restartApplication(
								RCMProviderHelper.getLoginNumber(context),
								RCMProviderHelper.getLoginExt(context), "", false, true, true,
								context);
						// Clearing the field lets a later invalid_grant broadcast show a fresh
						// dialog.
						mDialog = null;
					}
				}).create();
	}
}
