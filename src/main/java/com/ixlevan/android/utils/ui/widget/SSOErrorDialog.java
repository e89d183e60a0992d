/*
 * Error alert with one OK button; both pressing it and the back-key cancel end the hosting
 * activity. The logout variant also clears the SSO login flag and restarts the app UI at the login
 * screen. The context given to each constructor must be an Activity, since it is cast to one on
 * dismissal.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ringcentralapp.android.R;

public class SSOErrorDialog extends RcAlertDialog {
	public SSOErrorDialog(Context context) {
		super(context);
		initDialog(context, null, false);
	}

	public SSOErrorDialog(Context context, String message) {
		super(context);
		initDialog(context, message, false);
	}

	public SSOErrorDialog(Context context, String message, boolean isLogoutDialog) {
		super(context);
		initDialog(context, message, isLogoutDialog);
	}

	/**
	 * A null message becomes an empty string, so setMessage always receives a value.
	 */
	private void initDialog(final Context context, CharSequence message, final boolean isLogoutDialog) {
		setTitle(R.string.error_code_alert_title);
		setIcon(R.drawable.symbol_exclamation);
		setMessage(message == null ? "" : message);
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(R.string.dialog_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dealWithOkButtonOrCancel(context, isLogoutDialog);
					}
				});

		// 点击键盘返回-同点击确定
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dealWithOkButtonOrCancel(context, isLogoutDialog);
			}
		});
	}

	/**
	 * The SSO flag is cleared before the restart so that the restarted UI lands on the login
	 * screen. A null context makes both branches do nothing.
	 */
	private void dealWithOkButtonOrCancel(Context context, boolean isLogoutDialog) {
		if (isLogoutDialog){
			if (context != null) {
				GeneralSettings.getSettings().setIsSSOLogin(false); // 去掉'SSO登录'标志 以便进入登录页面
				((Activity)context).finish();
				IxleVanApp.restartApplicationUiGoToLoginScreen("", "", "", true, true, context);
			}
		} else {
			if (context != null) {
				((Activity)context).finish();
			}
		}
	}
}
