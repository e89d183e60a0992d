/*
 * Builds and maintains a settings screen whose rows (VoIP calling, caller ID, RingOut mode,
 * default launching, cloud storage, message re-sync) are shown, hidden, labelled and wired up from
 * the current user's permissions, service tier and stored settings. Receivers and a content
 * observer are registered in onResume and removed in onPause, and each of them, like the Updatable
 * callback and the caller ID dialog's dismissal, simply calls buildSettingsLayout again to refresh
 * the rows. The re-sync row confirms with the user and then runs restoreAllMessages on a
 * single-thread executor. That method, under a lock, fails pending outgoing faxes and texts, tears
 * down sessions, HTTP clients and notifications, opens a new session, deletes the cached message
 * lists and fetches their first pages again. A RestRequestListener built in onCreate reacts to
 * client-info requests by dismissing the loading dialog on the main thread and then either opening
 * a URL or showing a failure dialog.
 */
package com.ixlevan.android.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.Updatable;
import com.ixlevan.android.UpdateRequestReceiver;
import com.ixlevan.android.api.network.HttpClientFactory;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.messages.Messages;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.messages.MessagesNotification;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.RestRequestListener;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMThreadPoolUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ringcentralapp.android.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class Settings extends SwipeBackActivity implements Updatable, HeaderViewBase.HeaderButtons {

    /**
     * Log tag passed to every MktLog and QaLog call in this activity.
     */
    private static String TAG = "[RC]Settings";

    /**
     * Set to false in onCreate and to true in onDestroy, so it records whether this activity
     * instance has been destroyed.
     */
    private boolean mFinished = false;
    private boolean mLoginCancelledByUser;

    /**
     * Created and registered in onResume, then unregistered and set back to null in onPause, so
     * each one exists only while the activity is in the foreground.
     */
    private DNDCallbackIntentReceiver dndIntentReceiver;
    private UpdateRequestReceiver updateIntentReceiver;
    private VoIPStatusChangedReceiver voipStatusChangeReceiver;
    private CallerIDObserver callerIDObserver;

    /**
     * Chosen each time the re-sync row is clicked, from whether the fax-out and message thread
     * pools still hold work; together with mForceStringId it selects the confirmation message and
     * the label of the positive button.
     */
    private boolean mShowForceButton = false;
    private int mForceStringId;
    /**
     * Read by CallerIDObserver; while true, changes to account info do not rebuild the layout.
     */
    private boolean isLogoutByUser = false;
    private HeaderViewBase mHeader;

    /**
     * Taken from the "action_trans_tab_state" extra in onCreate and written to shared preferences
     * in finish(); it is null when the extra is absent.
     */
    private String mPreTab = "";
    /**
     * The client-info dialogs and the service are all released in onDestroy through the
     * safeDismiss helpers and unRegisterListener.
     */
    private ProgressDialog mClientInfoLoadingDialog = null;
    private Dialog mClientInfoLoadFailureDialog = null;
    private LoginErrorDialog mNetworkErrorDialog;
    private ClientInfoService mClientInfoService = null;
    /**
     * Checked by mListener before it opens a URL or shows the failure dialog, so a cancelled
     * request ends silently once the loading dialog has been dismissed.
     */
    private boolean isCanceled = false;

    
	/**
	 * Held for the whole body of restoreAllMessages, so two re-syncs started from separate
	 * executors run one after the other instead of interleaving their teardown and reload steps.
	 */
	private ReentrantLock mLock = new ReentrantLock();

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        // Undoes each registration made in onResume. Setting every field to null means a later
        // onPause skips it instead of unregistering twice, which would throw
        // IllegalArgumentException.
        super.onPause();
        if (dndIntentReceiver != null) {
            unregisterReceiver(dndIntentReceiver);
            dndIntentReceiver = null;
        }
        if (updateIntentReceiver != null) {
            unregisterReceiver(updateIntentReceiver);
            updateIntentReceiver = null;
        }
        if (voipStatusChangeReceiver != null) {
            unregisterReceiver(voipStatusChangeReceiver);
            voipStatusChangeReceiver = null;
        }
        if (callerIDObserver != null) {
            getContentResolver().unregisterContentObserver(callerIDObserver);
            callerIDObserver = null;
        }
    }

    @Override
    protected void onResume() {
        // Registration order matters only in that buildSettingsLayout runs on every resume, so the
        // rows reflect any change made in a sub-screen (for example VoipSettings) before the user
        // sees this screen again.
        super.onResume();
        dndIntentReceiver = new DNDCallbackIntentReceiver();
        IntentFilter dndIntentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.DND_STATUS_CHANGED");
        registerReceiver(dndIntentReceiver, dndIntentFilter);

        updateIntentReceiver = new UpdateRequestReceiver(this, 50);
        IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.NETWORK_REQUEST_END");
        registerReceiver(updateIntentReceiver, intentFilter);

        buildSettingsLayout();

        voipStatusChangeReceiver = new VoIPStatusChangedReceiver();
        IntentFilter voipIntentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.VOIP_STATE_CHANGED");
        registerReceiver(voipStatusChangeReceiver, voipIntentFilter);

        callerIDObserver = new CallerIDObserver();
        Uri accountInfoUri = UriHelper.getUri("account_info");
        // notifyForDescendants is true, so changes to any URI under account_info also reach
        // CallerIDObserver.
        getContentResolver().registerContentObserver(accountInfoUri, true, callerIDObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Restored to preferences in finish(); the value is stored unchanged even when it is null.
        mPreTab = getIntent().getStringExtra("action_trans_tab_state");

        String intent_from_settings5 = getIntent().getStringExtra(
                "intent_from_settings5");
        
        mHeader = (HeaderViewBase) findViewById(R.id.header);
        
        // When "intent_from_settings5" is non-empty it becomes the header title, and on phones the
        // minimum title width is applied only if it equals the my_mobile_app_settings string; with
        // no extra, phones always get the minimum width.
        if (!TextUtils.isEmpty(intent_from_settings5)) {
            String str = getString(R.string.my_mobile_app_settings);
            if (str.equals(intent_from_settings5) && !ActivityUtils.isTablet()) {
            	mHeader.setTitleMinWidth(this);
            }
            mHeader.setNameText(intent_from_settings5);
        } else {
        	if (!ActivityUtils.isTablet()) {
        		mHeader.setTitleMinWidth(this);
        	}
        }

        mHeader.setButtonsClickCallback(this);

        mFinished = false;
        mLoginCancelledByUser = false;

        // Only builds mListener here; the listener does nothing until a ClientInfoService delivers
        // callbacks to it.
        setRequestListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mFinished = true;

        // Dismissing the dialogs before the window goes away keeps them from outliving the
        // activity; each helper also clears its field.
        safeDismissClientInfoLoadingDialog();
        safeDismissClientInfoLoadFailureDialog();
        safeDismissNetWorkErrorDialog();

        // The listener is unregistered only when a service instance exists.
        if (mClientInfoService != null) {
            mClientInfoService.unRegisterListener();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Handler is created on the main thread, so the broadcast is sent from the main looper
        // 500 ms after every onStart, including returns from sub-screens.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent notificationIntent = new Intent("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
                IxleVanApp.getContextRC().sendBroadcast(notificationIntent);
            }
        }, 500);
    }

    @Override
    public void finish() {
        super.finish();
        // Every way this screen closes (back, the header's back button, a cancelled tablet
        // sub-screen, the re-sync flow) passes through finish(), so the saved menu state is
        // written on all of them.
        SharedPreferences prefs = this.getSharedPreferences(
                "com.ringcentralapp.android.main_menu_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("state", mPreTab).apply();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        // Id 6 is the no-network alert requested through showDialog(6) by the re-sync row, both
        // before and after its confirmation; any other id falls through to the default
        // implementation.
        switch (id) {
            case 6:
                dialog = RcAlertDialog.getBuilder(this)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setTitle(R.string.faxout_no_network_dialog_title)
                        .setMessage(R.string.settings_restore_no_network_msg)
                        .setPositiveButton(R.string.dialog_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called from onResume, both broadcast receivers, CallerIDObserver, onUpdateRequest and the
     * caller ID dialog's dismissal. Each call sets visibility, text and click listener again for
     * every row, so calling it repeatedly only replaces state instead of adding to it.
     */
    private void buildSettingsLayout() {
        int user_type = UserInfo.getUserType(this);
        int tier_type = UserInfo.getTierServiceType(this);

        View item = findViewById(R.id.settings_voip_calling);
        if (UserInfo.hasVoipCallingPermission(this)) {
            // VOIP Settings
            item.setVisibility(View.VISIBLE);
        	((TextView)item.findViewById(R.id.name)).setText(R.string.settings_voip_section_header);
            ((ImageView) item.findViewById(R.id.imgright))
                    .setImageResource(R.drawable.ic_list_link);

            // While the 911 terms have not been accepted, the label shows OFF regardless of the
            // user's VoIP switch; the Wi-Fi and 3G/4G switches are still passed through.
            boolean turnOffVoipByDefault = false;
            if (!GeneralSettings.getSettings(this).isTos911Accepted()) {
                turnOffVoipByDefault = true;
            }
            // voip calling label
            setVoipStatusLabel(
                    RCMProviderHelper.isVoipSwitchedOn_UserVoip(this) && !turnOffVoipByDefault,
                    RCMProviderHelper.isVoipSwitchedOn_UserWiFi(this),
                    RCMProviderHelper.isVoipSwitchedOn_User3g4g(this));

            // Click on VOIP Settings
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MktLog.d(TAG, "User: VOIP Options");
                    FlurryTypes.onEvent("Mobile App Settings", "Option", "VoIP Calling");
                    Intent voipSettingsIntent = new Intent();
                    // Tablet screens are started for result with codes 31 to 34, which
                    // onActivityResult uses to close this screen when the sub-screen is cancelled;
                    // phone screens are started without a result.
                    if (ActivityUtils.isTablet()) {
                        voipSettingsIntent.setClass(Settings.this, VoipSettingsForTablet.class);
                        startActivityForResult(voipSettingsIntent,
                                31);
                    } else {
                        voipSettingsIntent.setClass(Settings.this, VoipSettings.class);
                        startActivity(voipSettingsIntent);
                    }
                }
            });
        } else {
            item.setVisibility(View.GONE);
        }

        item = findViewById(R.id.settings_caller_ids);
        // Shown only when tier_type is not 4, user_type is 1 or 2, and caller IDs are allowed; the
        // RingOut row below uses the same tier and user test with a local-dialer check instead.
        if (tier_type != 4
                && (user_type == 1 || user_type == 2)
                && UserInfo.callerIdsAllowed()) {

            item.setVisibility(View.VISIBLE);
            ((TextView) item.findViewById(R.id.name))
                    .setText(R.string.settings_callerid_item_title);
            ((ImageView) item.findViewById(R.id.imgright))
                    .setImageResource(R.drawable.ic_list_link);

            String callerID = RCMProviderHelper.getCallerID(this);
            String savedPhone;

            // "anonymous" is shown as the blocked caller-ID text; any other value is formatted as
            // a local canonical number, and an empty result hides the label.
            if (TextUtils.equals(callerID, "anonymous")) {
                savedPhone = getResources().getString(R.string.caller_id_blocked_text);
            } else {
                savedPhone = new ContactPhoneNumber(callerID).getLocalCanonical();
            }

            if (!TextUtils.isEmpty(savedPhone)) {
                item.findViewById(R.id.label).setVisibility(View.VISIBLE);
                ((TextView) item.findViewById(R.id.label)).setText(savedPhone);
            } else {
                item.findViewById(R.id.label).setVisibility(View.GONE);
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MktLog.d(TAG, "User: CallerIDs");
                    final CallerIDDialog dialog = new CallerIDDialog(Settings.this, true, true, null);
                   
                    // The custom dismiss listener first runs the dialog's own onDismiss and then
                    // rebuilds the layout, so a newly chosen caller ID shows on the row at once.
                    dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
        	            @Override
        	            public void onDismiss(DialogInterface dialogInterface) {
        	            	dialog.onDismiss(dialogInterface);
        	                buildSettingsLayout();
        	            }
        	        });
                    
                    dialog.setCanceledOnTouchOutSide();
                    dialog.show();
                    FlurryTypes.onEvent("Mobile App Settings", "Option", "Caller ID");
                }
            });
        } else {
            item.setVisibility(View.GONE);
        }

        item = findViewById(R.id.settings_ringout_mode);
        if (tier_type != 4
                && (user_type == 1 || user_type == 2)
                && NetworkUtils.HasLocalDialer(this)) {

            item.setVisibility(View.VISIBLE);
            ((TextView) item.findViewById(R.id.name))
                    .setText(R.string.settings_ringout_mode_item_title);
            ((ImageView) item.findViewById(R.id.imgright))
                    .setImageResource(R.drawable.ic_list_link);
            item.findViewById(R.id.label).setVisibility(View.GONE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MktLog.d(TAG, "User: RingOut Mode");
                    FlurryTypes.onEvent("Configure Forwarding Numbers");
                    FlurryTypes.onEvent("Ringout Mode Settings Opened");
                    FlurryTypes.onEvent("Mobile App Settings", "Option", "RingOut Mode");
                    Intent intent = new Intent();
                    if (ActivityUtils.isTablet()) {
                        // The tablet variant is told not to fill the screen; the phone variant
                        // gets no extra.
                        intent.putExtra("EXTRA_RINGOUT_MODE_FILL_SCREEN", false);
                        intent.setClass(Settings.this, RingOutModeForTablet.class);
                        startActivityForResult(intent,
                                32);
                    } else {
                        intent.setClass(Settings.this, RingOutMode.class);
                        startActivity(intent);
                    }

                }
            });
        } else {
            item.setVisibility(View.GONE);
        }

        // Default launching is always visible and does not depend on user type or permissions.
        item = findViewById(R.id.reset_default);
        ((ImageView) item.findViewById(R.id.imgright))
                .setImageResource(R.drawable.ic_list_link);
        item.findViewById(R.id.label).setVisibility(View.GONE);
        item.setVisibility(View.VISIBLE);
        ((TextView)item.findViewById(R.id.name)).setText(R.string.default_app);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryTypes.onEvent("Mobile App Settings", "Option", "Default Launching");
                Intent intent = new Intent();
                if (ActivityUtils.isTablet()) {
                    intent.setClass(Settings.this, ClearLaunchAsDefaultActivityForTablet.class);
                    startActivityForResult(intent,
                            33);
                } else {
                    intent.setClass(Settings.this, ClearLaunchAsDefaultActivity.class);
                    startActivity(intent);
                }
            }
        });

        item = findViewById(R.id.settings_cloud_storage);
        // Hidden when there are no storages or fax-out is not allowed. Otherwise it is shown only
        // when the manager is also active; when it is not active, the row's visibility is left as
        // the layout or an earlier call set it.
        if (!IxleVanApp.getManager().hasStorages() || !UserInfo.isFaxOutAllowed(this)) {
            item.setVisibility(View.GONE);
        } else {
            CloudStorageManager m = IxleVanApp.getManager();
            if (m.isActive() && m.hasStorages()) {
                item.setVisibility(View.VISIBLE);
                ((TextView) item.findViewById(R.id.name))
                        .setText(R.string.settings_cloud_storage_item_title);
                ((ImageView) item.findViewById(R.id.imgright))
                        .setImageResource(R.drawable.ic_list_link);
                item.findViewById(R.id.label).setVisibility(View.GONE);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MktLog.v(TAG, "Cloud Storage selected");
                        FlurryTypes.onEvent("Mobile App Settings", "Option", "Cloud Storage");
                        // Any Throwable from starting the storage list screen is logged and
                        // swallowed, so a failed launch leaves the user on this screen.
                        try {
                            Intent intent = new Intent();
                            if (ActivityUtils.isTablet()) {
                                intent.setClass(Settings.this,
                                        SettingsCloudStorageListActivityForTablet.class);
                                startActivityForResult(intent,
                                        34);
                            } else {
                                intent.setClass(Settings.this,
                                        SettingsCloudStorageListActivity.class);
                                startActivity(intent);
                            }
                        } catch (Throwable e) {
                            MktLog.e(TAG, "Cloud Storage List activity start failed : "
                                    + e.toString(), e);
                        }
                    }
                });
            }
        }

        item = findViewById(R.id.settings_tell_a_friend);
        // Tell-a-friend is hidden unconditionally on every rebuild.
        item.setVisibility(View.GONE);

        item = findViewById(R.id.settings_restore_all_messages);
        // The re-sync row exists only when the REST API is enabled for this user.
        if (!UserInfo.isRestApiEnabled(this)) {
            item.setVisibility(View.GONE);
        } else {
            item.setVisibility(View.VISIBLE);
            ((TextView) item.findViewById(R.id.name))
                    .setText(R.string.settings_restore_all_msg_title);
            item.findViewById(R.id.label).setVisibility(View.GONE);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked once here, before the confirmation dialog, and again
                    // when the user confirms, since the network may drop while the dialog is open.
                    if (!NetworkUtils.isRCAvaliable(Settings.this)) {
                        showDialog(6);

                    } else {
                        FlurryTypes.onEvent("Mobile App Settings", "Option", "Re-sync Messages Inbox");
                        // Pending work changes the wording: fax and text both pending gives the
                        // fax_and_text message, fax alone gives the fax message, text alone gives
                        // the text message, and both pools empty gives the normal body with the
                        // plain restore button.
                        if (!RCMThreadPoolUtils.isFaxOutPoolEmpty()) {
                            mShowForceButton = true;
                            if (!RCMThreadPoolUtils.isMsgPoolEmpty()) {
                                mForceStringId = R.string.settings_restore_contain_fax_and_text;
                            } else {
                                mForceStringId = R.string.settings_restore_contain_fax;
                            }
                        } else if (!RCMThreadPoolUtils.isMsgPoolEmpty()) {
                            mShowForceButton = true;
                            mForceStringId = R.string.settings_restore_contain_text;
                        } else {
                            mShowForceButton = false;
                        }
                    
                        // A fresh single-thread executor is made for each click, so the restore
                        // work runs off the main thread.
                        final ExecutorService executorService = Executors.newSingleThreadExecutor();
                        final Dialog dialog = RcAlertDialog.getBuilder(Settings.this)
                        .setTitle(R.string.settings_restore_all_msg_title)
                        .setMessage(mShowForceButton ? mForceStringId : R.string.settings_restore_all_msg_body)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setPositiveButton(mShowForceButton ? R.string.settings_force_restore_btn
                                        : R.string.settings_restore_btn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        if (!NetworkUtils.isRCAvaliable(Settings.this)) {
                                            showDialog(6);
                                        } else {
                                            FlurryTypes.onEvent("Re-sync Messages Inbox");
                                            executorService.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Result 11 is set before finish so the calling
                                                    // screen receives it; restoreAllMessages then
                                                    // continues on the executor thread while this screen
                                                    // closes.
                                                    Settings.this.setResult(11);
                                                    finish();
                                                    restoreAllMessages();
                                                }

                                            });
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.asw_btn_calibrate_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                        .setCancelable(true).create();
                        dialog.show();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the four tablet sub-screen request codes are handled. A result code of 0
        // (RESULT_CANCELED) closes this screen as well; any other result, or any other request
        // code, leaves it open.
        if ((requestCode == 31
                || requestCode == 32
                || requestCode == 33 || requestCode == 34)) {

            if (resultCode == 0) {
                finish();
            }
        }

    }

    /**
     * Rebuilds the rows whenever the DND status change broadcast registered in onResume arrives.
     */
    private class DNDCallbackIntentReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            buildSettingsLayout();
        }
    }

    /**
     * Rebuilds the rows, and with them the VoIP label, whenever the VoIP state change broadcast
     * arrives.
     */
    private class VoIPStatusChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            buildSettingsLayout();
        }
    }

    /**
     * Picks the VoIP row label. With voipEnabled true, Wi-Fi and 3G both on gives the WiFi_3G
     * string and Wi-Fi alone gives the WiFi string; every other combination, including voipEnabled
     * false, keeps the OFF string.
     */
    private void setVoipStatusLabel(boolean voipEnabled, boolean voipOverWifi, boolean voipOver3g) {
        int id = R.string.settings_voip_calling_label_OFF;

        if (voipEnabled) {
            if (voipOverWifi && voipOver3g) {
                id = R.string.settings_voip_calling_label_ON_WiFi_3G;
            } else if (voipOverWifi) {
                id = R.string.settings_voip_calling_label_ON_WiFi;
            }
        }

        ((TextView) findViewById(R.id.settings_voip_calling).findViewById(R.id.label))
                .setText(id);
    }

    /**
     * Updatable callback for the UpdateRequestReceiver created in onResume; it refreshes every
     * row.
     */
    @Override
    public void onUpdateRequest() {
        buildSettingsLayout();
    }

    /**
     * The Handler is created in the constructor, which runs on the main thread from onResume, so
     * onChange is delivered on the main looper where touching views is allowed.
     */
    private class CallerIDObserver extends ContentObserver {
        public CallerIDObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!isLogoutByUser) {
                buildSettingsLayout();
        }
    }
    }

    @Override
    public void onBackPressed() {
    	// RESULT_OK is set before super.onBackPressed finishes the activity, so the caller sees
    	// it; the dismissal is logged as a hardware back press.
    	setResult(RESULT_OK);
    	addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }
    
    @Override
    public void onLeftButtonClicked() {
    	// The header's left button behaves like back, but it is logged as a BACK action and calls
    	// finish directly.
    	setResult(RESULT_OK);
    	addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
    	finish();
    }

    /**
     * The header's right button has no action on this screen.
     */
    @Override
    public void onRightButtonClicked() {
    	
    }

    /**
     * Runs on the executor thread started by the re-sync confirmation, after finish() has been
     * called. It navigates to the messages tab, then under mLock resets outgoing work, sessions
     * and cached lists and reloads the first pages.
     */
    private void restoreAllMessages() {
        // This mailbox id is captured once and used for the fax update and for the new session;
        // the content-resolver calls below read the current mailbox id again.
        long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();

        // The main screen is opened on the Messages tab, and the application flag is set so that
        // it switches to the full message list.
        Intent turnToIntent = new Intent(getApplicationContext(), IxleVanMain.class);
        turnToIntent.setAction("com.ringcentralapp.android.intent.action.ACTION_OPEN_FRAGMENT");
        turnToIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FRAGMENT_TAB",
                IxleVanMain.MainActivities.Messages.ordinal());
        startActivity(turnToIntent);
        ((IxleVanApp) getApplication()).setIsForceSwitchToMessageAll(true);
        
        // Broadcasts a loading result of -4000 with IS_NEED_FORCE_SHOW_LOADING set to true before
        // any data is removed.
        Intent msgIntent = new Intent("com.ringcentralapp.android.MESSAGES_LOADING_RESULT");
        msgIntent.putExtra("com.ringcentralapp.android.MESSAGES_LOADING_RESULT", -4000);
        msgIntent.putExtra("IS_NEED_FORCE_SHOW_LOADING", true);

        getApplicationContext().sendBroadcast(msgIntent);
		
        // Everything from here on runs with mLock held; the finally block releases it even when a
        // step throws.
        try {
			mLock.lock();
            // When fax-out tasks are pending, their sending rows are marked failed with
            // INVALID_SESSION_STATE. A notification is sent only when at least one row changed,
            // and the pools are then shut down.
            if (!RCMThreadPoolUtils.isFaxOutPoolEmpty()) {
                 long number_of_rows_updated = FaxOutDAO.updatSendingFaxToFailed(
                		 this, mailboxId,
                         RestApiErrorCodes.INVALID_SESSION_STATE);
                 MktLog.d(TAG, "restoreAllMessages(): RCM_OUTBOX table: "
                         + number_of_rows_updated + " records are updated to failed.");
                 if (number_of_rows_updated > 0) {
                     FaxOutUtils.sendFaxFailedNotifacation();
                 }
            	// Cancel pending tasks 
                RCMThreadPoolUtils.shutdown();        
            }
            
            // When message tasks are pending, rows whose RCM_SEND_STATUS is 2 are set to status 4
            // with REST error code -400, and the pools are shut down.
            if (!RCMThreadPoolUtils.isMsgPoolEmpty()) {
                ContentValues values = new ContentValues();
                values.put("RCM_SEND_STATUS", 4);
                values.put("RCM_REST_ERROR_CODE", -400);
                int updateCount = getContentResolver().update(UriHelper.getUri("messages",CurrentUserSettings.getSettings().getCurrentMailboxId()),
                        values, "RCM_SEND_STATUS = ? ", new String[] {
                            String.valueOf(2)
                        });
                
                RCMThreadPoolUtils.shutdown();
                QaLog.i(TAG, "Update " + updateCount + " to failure");           
            }
            
            // Polling status is 0 while the reset runs and is set back to 1 only after the lists
            // have been reloaded.
            RCMProviderHelper.setCurrentPollingStatus(this,0);
            
            // Body loading, every REST session, notifications and the HTTP client factory are all
            // shut down before the new session is created, so the reload below uses fresh
            // connections.
            MessagesHandler.clearBodyLoaderTask();
            RestSession.destroyAll(true);
            MessagesNotification.cancelAll(this);
            HttpClientFactory.shutdown();
            
            // SSO logins authorize with tokens only; others use the stored login number, extension
            // and password. A null session or a failed authorization is only logged, and the
            // deletes and reloads below still run.
            RestSession session = RestSession.createSession(mailboxId);
            if (session == null) {
                MktLog.e(TAG, "createANewSession(): session creation failed for mailboxId:" + mailboxId);
            } else {
                if (GeneralSettings.getSettings().isSSOLogin()) {
                    session.authorizeTokensOnly();
                } else if (!session.authorize(RCMProviderHelper.getLoginNumber(getApplicationContext()),
                        RCMProviderHelper.getLoginExt(getApplicationContext()), new PasswordOperator(getApplicationContext()).getLoginPassword(), false)) {
                    MktLog.e(TAG, "createANewSession(): authorization failed for mailboxId:" + mailboxId);
                }
            }
            
            // Cached list rows of types 1, 2 and 9999 and all conversation rows for the current
            // mailbox are deleted, so the fetches below repopulate them from scratch.
            long number_of_rows_deleted = getContentResolver().delete(
                    UriHelper.getUri("message_list", CurrentUserSettings.getSettings().getCurrentMailboxId()),
                    "RCM_message_list_type = ? OR " +
                    "RCM_message_list_type = ? OR " +
                    "RCM_message_list_type = ? ", 
                    new String[] {
                        String.valueOf(1), 
                        String.valueOf(2),
                        String.valueOf(9999)
            });
            MktLog.d(TAG, "restoreAllMessages(): MESSAGE_LIST table: "
                    + number_of_rows_deleted + " records deleted.");

            number_of_rows_deleted = getContentResolver().delete(
                    UriHelper.getUri("message_conversations", CurrentUserSettings.getSettings().getCurrentMailboxId()), null, null);
            MktLog.d(TAG, "restoreAllMessages(): MESSAGE_CONVERSATIONS"
                    + " table: " + number_of_rows_deleted + " records deleted.");            
            
            // Types 1 and 2 fetch 10 items each and type 9999 fetches 50, the last only when the
            // tier is not 4. Each successful fetch increments the Messages.latch counter for its
            // type, and a failed fetch leaves that counter unchanged.
            if (MsgAPI.getInstance().getMessageList(this,
                    1, 10).success) {
                Messages.latch.get(1).getAndIncrement();
            }
            
            if (MsgAPI.getInstance().getMessageList(this, 
                    2, 10).success) {
                Messages.latch.get(2).getAndIncrement();
            }
            
            if(4 != UserInfo.getTierServiceType(this)) {
	            if (MsgAPI.getInstance().getMessageList(this,
	                    9999, 50).success) {
	                Messages.latch.get(9999).getAndIncrement();
	            }
            }

            RCMProviderHelper.setCurrentPollingStatus(this, 1);
           
        } catch (Exception e) {
        	// Only the exception message is logged; the finally block then releases the lock and
        	// requests garbage collection.
        	MktLog.e(TAG, "restoreAllMessages(): " + e.getMessage());
        } finally {
			mLock.unlock();
			System.gc();
		}
    }
    
    /**
     * The menu button has no action on this screen.
     */
    @Override
	public void onMenuButtonClicked() {
		
	}
    
    /**
     * Any earlier failure dialog is dismissed first, so at most one is on screen. The OK button
     * and cancellation both go through safeDismissClientInfoLoadFailureDialog, which also clears
     * the field.
     */
    private void showClientInfoLoadFailureDialog() { 
        safeDismissClientInfoLoadFailureDialog();
        
        mClientInfoLoadFailureDialog = RcAlertDialog.getBuilder(this)
            .setTitle(R.string.unable_to_Load_Page)
            .setMessage(R.string.fetch_settings_url_error_message)
            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    safeDismissClientInfoLoadFailureDialog();
                    MktLog.i(TAG, "fetch settings url error");
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    safeDismissClientInfoLoadFailureDialog();
                }
            })
            .create();

            mClientInfoLoadFailureDialog.show();
    }
    
    /**
     * A Throwable from dismiss is logged rather than propagated. The field is cleared only when
     * dismiss returns normally, and a null field makes the call a no-op, so repeated calls are
     * harmless.
     */
    private void safeDismissClientInfoLoadingDialog() {
        try {
            if (mClientInfoLoadingDialog != null) {
                mClientInfoLoadingDialog.dismiss();
                mClientInfoLoadingDialog = null;
                
            }
        } catch (Throwable e) {
            MktLog.e(TAG, "safeDismissWaitingDialog error=" + e.toString());
        }
    }
    
    private void safeDismissClientInfoLoadFailureDialog() {
        try {
            if (mClientInfoLoadFailureDialog != null) {
                mClientInfoLoadFailureDialog.dismiss();
                mClientInfoLoadFailureDialog = null;
            }
        } catch (Throwable e) {
            MktLog.e(TAG, "safeDismissClientInfoLoadFailureDialog error=" + e.toString());
        }
    }
    
    /**
     * Same pattern as the other dismiss helpers, applied to the network error dialog; called from
     * onDestroy.
     */
    private void safeDismissNetWorkErrorDialog() {
        try {
            if (mNetworkErrorDialog != null) {
                mNetworkErrorDialog.dismiss();
                mNetworkErrorDialog = null;
            }
        } catch (Throwable e) {
            MktLog.e(TAG, "safeDismissClientInfoLoadingDialog error=" + e.toString());
        }
    }
    
    /**
     * Built by setRequestListener in onCreate. The callbacks post their dialog work to the main
     * looper because they may arrive on another thread.
     */
    RestRequestListener mListener;
    private void setRequestListener() {
        mListener = new RestRequestListener() {
            @Override
            public void onRequestSuccess() {
                
                // On success the loading dialog is dismissed on the main thread; unless the
                // request was cancelled, mClientInfoService then opens the matching URL with
                // request code 35.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        safeDismissClientInfoLoadingDialog();
                    }
                });
                MktLog.i(TAG, "setRequest onSuccess isCanceled=" + isCanceled);
                if (!isCanceled) {
                    mClientInfoService.openChromeWithAccordingUrl(35, Settings.this);    
                }
            }

            @Override
            public void onRequestFailure(int errorCode) {
                
                // On failure the loading dialog is dismissed first, and the failure dialog is
                // posted after it only when the request was not cancelled; the error code is not
                // used.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        safeDismissClientInfoLoadingDialog();
                    }
                });
                
                if (!isCanceled) {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                                showClientInfoLoadFailureDialog();
                        }
                    });
                }
            }
        };
     
    }
    
}
