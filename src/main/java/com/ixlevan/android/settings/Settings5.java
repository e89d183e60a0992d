/*
 * Builds a settings menu whose rows are shown or hidden by the user type and tier type read from
 * UserInfo. Every row except the general one records a request type and opens its page through
 * ClientInfoService, after first refreshing client info behind a progress dialog when the service
 * reports its hash expired. The listener built in onCreate finishes that refresh: on success it
 * opens the page for the last clicked row unless the user cancelled, and on failure it shows an
 * alert. The general row starts Settings for a result, and finish stores the launching tab name in
 * shared preferences.
 */
package com.ixlevan.android.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.NeedCheckPopUpDialogInterface;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.service.RestRequestListener;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RestartAppIntentReceiver;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ringcentralapp.android.R;

public class Settings5 extends SwipeBackActivity implements
		NeedCheckPopUpDialogInterface, HeaderViewBase.HeaderButtons {
	private static final String CLASSTAG = "[RC]Settings5";

	/* selection range: [30,34] */
	private int mCurrent = 0;
	/**
	 * Header registers this activity as top-menu observer only between onResume and onPause, so
	 * each register is paired with an unregister.
	 */
	private HeaderViewBase mHeader;
	/**
	 * Registered in onCreate and destroyed and cleared in onDestroy.
	 */
	RestartAppIntentReceiver restartReceiver;
	/**
	 * Tab name taken from the launching intent; it is null when the extra is absent, and finish
	 * writes it back as stored.
	 */
	private String mPreTab = "";

	/**
	 * Each dialog field is dismissed before a new dialog replaces it and again in onDestroy, so at
	 * most one of each kind is open.
	 */
	private ProgressDialog mClientInfoLoadingDialog = null;
	private Dialog mClientInfoLoadFailureDialog = null;
	private LoginErrorDialog mNetworkErrorDialog = null;
	/**
	 * Created lazily by getClientInfoService; processItemClick stores it so the success callback
	 * and onDestroy can reach it.
	 */
	private ClientInfoService mClientInfoService = null;
	private RestRequestListener mListener;
	/**
	 * Reset to false on every row click and set true when the progress dialog is cancelled; the
	 * listener checks it before acting on a result.
	 */
	private boolean isCanceled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreTab = getIntent().getStringExtra("action_trans_tab_state");
		buildLayout(DeviceUtils.getDisplayOrientation(this));
		mHeader = (HeaderViewBase) findViewById(R.id.settings5_header);
		mHeader.setButtonsClickCallback(this);
		// Must run before the first getClientInfoService call, because the listener is attached
		// only when the service is first created; a null mListener would be attached otherwise.
		setRequestListener();
		restartReceiver = RestartAppIntentReceiver.registerRestartEvent(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mHeader != null) {
			mHeader.registerTopMenuObserver(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mHeader != null) {
			mHeader.unregisterTopMenuObserver(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mClientInfoService != null) {
			// Detaches this activity's listener so no request result reaches it after destruction.
			mClientInfoService.unRegisterListener();
		}
		// Open dialogs are dismissed so none stays attached to a destroyed window.
		safeDismissClientInfoLoadingDialog();
		safeDismissClientInfoLoadFailureDialog();
		safeDismissNetWorkErrorDialog();
		if (restartReceiver != null) {
			restartReceiver.destroy();
			restartReceiver = null;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The tab name is saved after super.finish(), on every finish, including the one triggered
		// by onActivityResult.
		SharedPreferences activeMainMenuPref = getSharedPreferences(
				"com.ringcentralapp.android.main_menu_state", MODE_PRIVATE);
		activeMainMenuPref.edit()
				.putString("state", mPreTab).apply();
	}

	@Override
	protected void onStart() {
		super.onStart();

		final Handler handler = new Handler();
		// Posts the view-loaded broadcast 500 ms after start; the runnable is never removed, so it
		// still fires if the activity stops within that delay.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Intent notificationIntent = new Intent(
						"com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
				IxleVanApp.getContextRC().sendBroadcast(notificationIntent);
			}
		}, 500);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The layout inflated is the same whatever orientation is passed. Example: user_type 1,
	 * tier_type 2, not TELUS gives visible admin and user dividers, Phone System, Billing,
	 * Extension Settings with the selector background, and General; tier_type 4 instead shows
	 * Account Information, Phone System, Billing or nothing for TELUS non-admins, and General, and
	 * hides Extension Settings.
	 */
	private void buildLayout(int orientation) {
		setContentView(R.layout.settings5_portrait);

		int user_type = UserInfo.getUserType(this);
		int tier_type = UserInfo.getTierServiceType(this);
		int count = 1;
		View item;

		// Account Information for RCFax Tier user
		item = findViewById(R.id.item_account_info);
		// Tier type 4 alone shows this row; its click uses request type 34.
		if (tier_type == 4) {
			count++;
			item.setVisibility(View.VISIBLE);
			((ImageView) item.findViewById(R.id.image))
					.setImageResource(R.drawable.ico_extension);
			((TextView) item.findViewById(R.id.text))
					.setText(R.string.settings5_item_account_info);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MktLog.d(CLASSTAG, "User: RCFax Account info");
					processItemClick(34);
				}
			});

		} else {
			item.setVisibility(View.GONE);
		}

		// Admin Portal
		item = findViewById(R.id.divider_admin);
		// The admin divider needs user_type 1 and any tier except 4; its visibility is later read
		// back to style the extension row.
		if (user_type == 1 && tier_type != 4) {
			item.setVisibility(View.VISIBLE);
		} else {
			item.setVisibility(View.GONE);
		}

		// Phone System
		item = findViewById(R.id.item_phone_system);
		// Either condition shows Phone System, so a tier-4 non-admin still gets it.
		if (user_type == 1 || tier_type == 4) {
			count++;
			item.setVisibility(View.VISIBLE);
			((ImageView) item.findViewById(R.id.image))
					.setImageResource(R.drawable.ico_phone_system);
			((TextView) item.findViewById(R.id.text))
					.setText(R.string.settings5_item_phone_system);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MktLog.d(CLASSTAG, "User: Phone System");
					FlurryTypes.onEventWithOneParam("Select Settings",
							"Option", "Phone System");
					processItemClick(31);
				}
			});
		} else {
			item.setVisibility(View.GONE);
		}

		// User Management, available for Admin user
		item = findViewById(R.id.divider_user);
		if (user_type == 1 && tier_type != 4) {
			item.setVisibility(View.VISIBLE);
		} else {
			item.setVisibility(View.GONE);
		}

		// Billings
		// billing item is GONE while Canadian Telus Numbers Account shows.
		if (UserInfo.isTELUS(this)) {
			View billingList = findViewById(R.id.item_billing);
			billingList.setVisibility(View.GONE);

			// International Calling, available for Admin user
			item = findViewById(R.id.item_international_calling);
			if (user_type == 1) {
				count++;
				item.setVisibility(View.VISIBLE);
				((ImageView) item.findViewById(R.id.image))
						.setImageResource(R.drawable.ico_international);
				((TextView) item.findViewById(R.id.text))
						.setText(R.string.settings5_item_international_calling);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MktLog.d(CLASSTAG, "User: International Calling");
						FlurryTypes.onEventWithOneParam("Select Settings",
								"Option", "International Calling");
						processItemClick(32);
					}
				});
			} else {
				item.setVisibility(View.GONE);
			}
		} else {
			View internationalList = findViewById(R.id.item_international_calling);
			internationalList.setVisibility(View.GONE);

			item = findViewById(R.id.item_billing);
			// Same condition as Phone System: admins or tier type 4.
			if (user_type == 1 || tier_type == 4) {
				count++;
				item.setVisibility(View.VISIBLE);
				((ImageView) item.findViewById(R.id.image))
						.setImageResource(R.drawable.ico_billing);
				((TextView) item.findViewById(R.id.text))
						.setText(R.string.settings5_item_billing);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MktLog.d(CLASSTAG, "User: Billing");
						FlurryTypes.onEventWithOneParam("Select Settings",
								"Option", "Billings");
						processItemClick(33);
					}
				});
			} else {
				item.setVisibility(View.GONE);
			}
		}

		// Extension Settings
		item = findViewById(R.id.item_my_extension);
		View aboveLine = findViewById(R.id.divider_admin);
		// Relies on the admin divider's visibility having been set above; this ordering must be
		// kept if the blocks are rearranged.
		if (aboveLine.getVisibility() == View.VISIBLE) {
			item.setBackgroundResource(R.drawable.bg_list_item_selector);
		}
		// You will not see Extension Settings if you are an RCFax user
		if (tier_type != 4) {
			count++;
			item.setVisibility(View.VISIBLE);
			((ImageView) item.findViewById(R.id.image))
					.setImageResource(R.drawable.ico_extension);
			((TextView) item.findViewById(R.id.text))
					.setText(R.string.settings5_item_my_extension);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MktLog.d(CLASSTAG, "User: Incoming Calls");
					FlurryTypes.onEventWithOneParam("Select Settings",
							"Option", "Extension Settings");
					processItemClick(30);
				}
			});
		} else {
			item.setVisibility(View.GONE);
		}

		// General which is for personal settings
		item = findViewById(R.id.item_general);
		item.setVisibility(View.VISIBLE);

		((ImageView) item.findViewById(R.id.image))
				.setImageResource(R.drawable.ico_app_settings);

		String tag = null;
		// The label differs by tier, and it is also stored as the view tag so the click handler
		// can forward the same text to Settings.
		if (tier_type == 4) {
			tag = this.getString(R.string.settings5_item_general_fax_tier);

		} else {
			tag = this.getString(R.string.my_mobile_app_settings);
		}
		((TextView) item.findViewById(R.id.text)).setText(tag);
		item.setTag(tag);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MktLog.d(CLASSTAG, "User: General");
				FlurryTypes.onEventWithOneParam("Select Settings", "Option",
						"Application Settings");
				Intent intent = new Intent(Settings5.this, Settings.class);
				intent.putExtra("intent_from_settings5",
						(String) v.getTag());
				// Request code 10 pairs with the check in onActivityResult.
				startActivityForResult(intent, 10);
			}
		});
	}

	public void onLeftButtonClicked() {
		// No functionality.
	}

	public void onRightButtonClicked() {
		// No functionality.
	}

	public void onMenuButtonClicked() {
		// No functionality.
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 10 returning result 11 closes this screen; any other result leaves it open.
		if (requestCode == 10 && resultCode == 11) {
			finish();
		}
	}

	/**
	 * Dismisses any previous progress dialog first, then shows a new cancelable one whose cancel
	 * marks the pending request as abandoned.
	 */
	private void showClientInfoWaitingDialog() {
		safeDismissClientInfoLoadingDialog();
		mClientInfoLoadingDialog = new ProgressDialog(this);
		mClientInfoLoadingDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						MktLog.i(CLASSTAG, "progressBar cancels by user");
						safeDismissClientInfoLoadingDialog();
						isCanceled = true;
					}
				});
		mClientInfoLoadingDialog
				.setMessage(getString(R.string.settings_fetch_url_wait));
		mClientInfoLoadingDialog.show();
	}

	/**
	 * Failure alert; both its OK button and cancel path clear the field through the dismiss
	 * helper.
	 */
	private void showClientInfoLoadFailureDialog() {
		safeDismissClientInfoLoadFailureDialog();
		mClientInfoLoadFailureDialog = RcAlertDialog.getBuilder(this)
				.setTitle(R.string.unable_to_Load_Page)
				.setMessage(R.string.fetch_settings_url_error_message)
				.setPositiveButton(R.string.dialog_btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								safeDismissClientInfoLoadFailureDialog();
								MktLog.i(CLASSTAG,
										"fetch settings url error");
							}

						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						safeDismissClientInfoLoadFailureDialog();
					}
				}).create();
		mClientInfoLoadFailureDialog.show();
	}

	/**
	 * Shown instead of sending a request when NetworkUtils reports no connection.
	 */
	private void showNetWorkErrorDialog() {
		safeDismissNetWorkErrorDialog();
		mNetworkErrorDialog = new LoginErrorDialog(this,
				getString(R.string.network_not_available));
		mNetworkErrorDialog.setTitle(getString(R.string.error_code_alert_no_connection_title));
		mNetworkErrorDialog.setMessage(getString(R.string.send_message_error_network));
		mNetworkErrorDialog.show();
	}

	/**
	 * Errors from dismissing are caught and logged, so onDestroy can call all three helpers
	 * without one stopping the others.
	 */
	private void safeDismissClientInfoLoadingDialog() {
		try {
			if (null != mClientInfoLoadingDialog) {
				mClientInfoLoadingDialog.dismiss();
				mClientInfoLoadingDialog = null;
			}
		} catch (Throwable e) {
			MktLog.e(CLASSTAG, "safeDismissClientInfoLoadingDialog error=" + e.toString());
		}
	}

	private void safeDismissClientInfoLoadFailureDialog() {
		try {
			if (null != mClientInfoLoadFailureDialog) {
				mClientInfoLoadFailureDialog.dismiss();
				mClientInfoLoadFailureDialog = null;
			}
		} catch (Throwable e) {
			MktLog.e(CLASSTAG, "safeDismissClientInfoLoadFailureDialog error=" + e.toString());
		}
	}

	private void safeDismissNetWorkErrorDialog() {
		try {
			if (null != mNetworkErrorDialog) {
				mNetworkErrorDialog.dismiss();
				mNetworkErrorDialog = null;
			}
		} catch (Throwable e) {
			MktLog.e(CLASSTAG, "safeDismissClientInfoLoadingDialog error=" + e.toString());
		}
	}

	/**
	 * The callbacks post dialog work to the main looper, so dialogs are touched on the UI thread
	 * whichever thread reports the result.
	 */
	private void setRequestListener() {
		mListener = new RestRequestListener() {
			@Override
			public void onRequestSuccess() {
				new Handler(Settings5.this.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						safeDismissClientInfoLoadingDialog();
					}
				});
				MktLog.i(CLASSTAG, "setRequest onSuccess isCanceled=" + isCanceled);
				// A cancelled request still dismisses the progress dialog but opens no page; the
				// page uses mCurrent, the row clicked last.
				if (!isCanceled) {
					mClientInfoService.openChromeWithAccordingUrl(mCurrent,
							Settings5.this);
				}
			}

			@Override
			public void onRequestFailure(int errorCode) {
				new Handler(Settings5.this.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						safeDismissClientInfoLoadingDialog();
					}
				});
				// On failure the alert appears only if the user had not cancelled the waiting
				// dialog.
				if (!isCanceled) {
					MktLog.i(CLASSTAG, "rest request onFailure");
					new Handler(Settings5.this.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showClientInfoLoadFailureDialog();
						}
					});
				}
			}
		};
	}

	/**
	 * The update is started before the waiting dialog is shown; its result is delivered through
	 * mListener.
	 */
	private void sendFetchSettingsUrlRequest() {
		if (NetworkUtils.isRCAvaliable(this)) {
			ClientInfoService mClientInfoService = getClientInfoService();
			mClientInfoService.updateClientInfo();
			showClientInfoWaitingDialog();
		} else {
			showNetWorkErrorDialog();
		}
	}

	/**
	 * Stores the request type and clears the cancel flag before any request, so the listener acts
	 * for this click. With a valid hash the page opens at once with no dialog; with an expired one
	 * it goes through sendFetchSettingsUrlRequest.
	 */
	private void processItemClick(int requestType) {
		mCurrent = requestType;
		isCanceled = false;
		mClientInfoService = getClientInfoService();
		if (mClientInfoService.isHashExpired(Settings5.this)) {
			sendFetchSettingsUrlRequest();
		} else {
			mClientInfoService.openChromeWithAccordingUrl(requestType,
					Settings5.this);
		}
	}

	/**
	 * Fetches the service from ServiceFactory on first call and attaches mListener then; later
	 * calls return the cached instance without re-attaching.
	 */
	public ClientInfoService getClientInfoService() {
		if (null == mClientInfoService) {
			mClientInfoService = (ClientInfoService) ServiceFactory.getInstance().getService(
					ClientInfoService.class.getName());
			mClientInfoService.setListener(mListener);
		}

		return mClientInfoService;
	}
}
