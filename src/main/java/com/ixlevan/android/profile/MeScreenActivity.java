/*
 * Shows the current user's profile screen with photo, name, presence status, two call-acceptance
 * toggles, a VoIP calling switch and a list of settings entries ending in logout. Presence and DND
 * changes are applied optimistically: the new value is saved locally, the views are redrawn, a
 * request is sent, and a snapshot of the previous value is restored if the request returns false
 * or a failure broadcast arrives. mSetType records which of the two was changed last, so the
 * single broadcast receiver knows which snapshot to confirm or restore. Some settings entries go
 * through ClientInfoService, which may first fetch a fresh URL behind a cancellable progress
 * dialog and answers through the listener built in setRequestListener. onResume refreshes the
 * name, presence, DND and VoIP views, and onDestroy releases the observer, receivers and service
 * listener registered along the way.
 */
package com.ixlevan.android.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsatec.android.activity.NeedCheckPopUpDialogInterface;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.api.network.NetworkManager;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.presence.MePresencesRefresher;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.RestRequestListener;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.settings.About;
import com.ixlevan.android.settings.AboutForTablet;
import com.ixlevan.android.settings.ReportActivity;
import com.ixlevan.android.settings.Settings;
import com.ixlevan.android.settings.SettingsForTablet;
import com.ixlevan.android.settings.ToS911Dialog;
import com.ixlevan.android.settings.VoipSettings;
import com.ixlevan.android.settings.VoipSettingsForTablet;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DndManager;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PresenceIndicatorHelper;
import com.ixlevan.android.utils.RestartAppIntentReceiver;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ContactPhotoView;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcherPermission;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.PhoneManager;
import com.ringcentralapp.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The settings rows, the presence row, the VoIP row and the presence dialog's buttons share this
 * activity as click listener, so onClick dispatches purely on the view id. The header's left
 * button and hardware back both leave through the same result code.
 */
public class MeScreenActivity extends SwipeBackActivity implements View.OnClickListener, NeedCheckPopUpDialogInterface,
        HeaderViewBase.HeaderButtons {
    private static final String TAG = "[RC]MeScreenActivity";

    public RelativeLayout mRootView;
    private ContactPhotoView mPhotoView;
    private TextView mNameText;
    private TextView mMoodText;

    private ImageView mEditBtn;
    private ImageView mPresenceDotView;
    private View mPresenceStatusView;
    private TextView mPresenceText;
    private View mAcceptCallView;
    private ToggleButton mAcceptCallBtn;
    private View mQueueCallView;
    private ToggleButton mQueueCallBtn;
    private View mVoipCallingView;
    private ToggleButton mVoipCallingBtn;

    //For presence dialog
    private ImageView mAvailableView;
    private ImageView mBusyView;
    private ImageView mInvisibleView;

    /**
     * Listens for the two DND result broadcasts registered in onCreate. It also confirms or undoes
     * presence changes, since mSetType decides which setting a broadcast applies to.
     */
    private DNDChangeFinishReceiver mDndChangeFinishReceiver;
    private int mNewDndStatus;
    /**
     * Value read from DndManager just before a DND change is sent. updateDndViewViaPreDndStatus
     * restores it when the change fails, and updatePreDndStatus refreshes it when the change
     * succeeds.
     */
    private int mPreDndStatus;
    /**
     * Presence picked but not yet applied. The dialog rows, the tablet status screen result or
     * updateDndView set it, and only switchPresenceStatus commits it.
     */
    private String mNewPresenceStatus;
    /**
     * Presence in effect before the last switchPresenceStatus call. It is written back through
     * PresenceIndicatorHelper if that change fails.
     */
    private String mPrePresenceStatus;
    /**
     * Starts at 99, which matches neither constant below. Until a change is made, any broadcast
     * therefore takes the presence branch in DNDChangeFinishReceiver.
     */
    private int mSetType = 99;
    private static final int DND_SETTING_TYPE = 100;
    private static final int PRESENCE_SETTING_TYPE = 101;

    /**
     * Status currently shown on screen, set only by updatePresenceValue. switchPresenceStatus
     * compares against it to skip no-op changes, and updateDndToggleButtonView reads it to lock
     * the accept-calls toggle.
     */
    private String mPresenceStatus;
    private PresenceDataStore.PresenceChangeListener mPresenceChangeListener;
    /**
     * The same key passes the current status to StatusActivityForTablet and reads the chosen one
     * back in onActivityResult.
     */
    private static final String LAUNCH_UI_PRESENCE_STATUS = "presenceStatus";
    private MePresencesRefresher mMePresencesRefresher;

    /**
     * Item type of the last settings click. The asynchronous success callback uses it to open the
     * URL for the row that was tapped, for example 33 after tapping Billing.
     */
    private int mCurrent = 0;
    /**
     * Set when the user cancels the waiting dialog, and reset by each processItemClick. Both
     * request callbacks check it, so a late answer after a cancel neither opens a page nor shows
     * the failure dialog.
     */
    private boolean isCanceled = false;

    private RestartAppIntentReceiver mRestartReceiver;

    private ProgressDialog mProgressBar;
    private ClientInfoService mClientInfoService = null;
    /**
     * Target file for the camera capture. onActivityResult for request 2 builds the crop input
     * from it, so it must survive recreation; it is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private String mPhotoPath = null;
    private RestRequestListener mListener;

    /**
     * True only until the end of the first onResume. The stored queue-calls choice is copied into
     * the toggle once, and later passes keep whatever the user has set since.
     */
    private boolean mIsFirstCreate = true;

    /**
     * Null until the phone presence dialog is first opened. The show* helpers and the presence
     * listener check it before touching the dialog's views.
     */
    private Dialog mPresenceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any view is built, so a camera result delivered right after recreation
        // still finds the path.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("photoPath");
        }
        setContentView(R.layout.me_screen_layout);
        mRootView = (RelativeLayout) this.findViewById(R.id.root_view);
        HeaderViewBase header = (HeaderViewBase) this.findViewById(R.id.header);
        header.setButtonsClickCallback(this);
        initViews();
        // Must run before any settings click. getClientInfoService attaches mListener only when it
        // first creates the service, so a later call here would leave the service without this
        // listener.
        setRequestListener();

        // The returned receiver is destroyed in onDestroy.
        mRestartReceiver = RestartAppIntentReceiver.registerRestartEvent(this);

        mDndChangeFinishReceiver = new DNDChangeFinishReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ringcentralapp.android.intent.action.DND_STATUS_SUCCESS");
        filter.addAction("com.ringcentralapp.android.intent.action.DND_STATUS_CHANG_FAILED");
        // Registered here and unregistered in onDestroy, so DND and presence results are handled
        // for the whole life of the activity, including while it is paused.
        registerReceiver(mDndChangeFinishReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMyName();
        // Runs before mIsFirstCreate is cleared, so the first updateDndView pass can restore the
        // saved queue-calls toggle. isFromServer is false, so no presence switch is started from
        // here.
        updatePresenceView(false);
        mIsFirstCreate = false;
        updateVoipCallingView();
        registerPresenceObserver();
        // Called last because it reads the visibility of the presence and DND rows that the
        // updates above have just set.
        handleFirSecDivider();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persisted so that the next first pass through updateDndView can restore the queue-calls
        // toggle when the DND status is 3.
        GeneralSettings.getSettings().setAcceptQueueCallsOn(mQueueCallBtn.isChecked());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putString("photoPath", mPhotoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the refresher and removes the presence listener added in onResume.
        unregisterPresenceObserver();

        if (mClientInfoService != null) {
            // The service exists only if a settings click created it, so the listener is detached
            // only in that case.
            mClientInfoService.unRegisterListener();
        }

        if (mDndChangeFinishReceiver != null) {
            unregisterReceiver(mDndChangeFinishReceiver);
            mDndChangeFinishReceiver = null;
        }

        if (mRestartReceiver != null) {
            mRestartReceiver.destroy();
            mRestartReceiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10 comes from the settings row. Result 11 closes this screen too, and on tablets
        // so does 0, which is RESULT_CANCELED.
        if (requestCode == 10) {
            if (resultCode == 11) {
                this.finish();
            } else if (ActivityUtils.isTablet() && resultCode == 0) {
                this.finish();
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, CropImageActivity.class);
                this.formatIntent(intent);
                intent.setData(data.getData());
                startActivityForResult(intent, 5);
            }
        } else if (requestCode == 2) {
            // Camera capture result. The crop screen gets the file the camera wrote to, not the
            // returned intent.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, CropImageActivity.class);
                this.formatIntent(intent);
                // mPhotoPath is set just before the capture intent is sent. If the activity is
                // recreated while the camera is open, it is restored from the saved state.
                intent.setData(Uri.fromFile(new File(mPhotoPath)));
                startActivityForResult(intent, 5);
            }
        } else if (requestCode == 3) {
            // Request 3 is the tablet status screen. Its chosen status goes through the same
            // switchPresenceStatus path as the phone dialog's Done button.
            if (resultCode == RESULT_OK) {
                mNewPresenceStatus = data.getStringExtra(LAUNCH_UI_PRESENCE_STATUS);
                FlurryTypes.onEventWithOneParam("Change Presence",
                        "Status",
                        mPresenceStatus);
                switchPresenceStatus();
            }
        } else if (requestCode == 5) {
            // Request 5 is the crop screen. The bitmap is reloaded from FileUtils whatever the
            // result code, and the current photo stays when none is stored.
            Bitmap bitmap = FileUtils.getProfileBitmap();
            ContactPhotoView imageView = (ContactPhotoView) this.findViewById(R.id.top_photo_view);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        } else if (requestCode == 31) {
            // Requests 31 and 32 are the tablet About and VoIP settings screens. RESULT_CANCELED
            // (0) from either also closes this screen.
            if (resultCode == 0) { //finish current activity
                finish();
            }
        } else if (requestCode == 32) {
            if (resultCode == 0) { //finish current activity
                finish();
            }
        }
    }

    /**
     * Sizes the crop output to the screen in pixels. On a 1080 by 1920 display the crop screen
     * receives outputX 1080 and outputY 1920.
     */
    protected void formatIntent(Intent intent) {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        int height = metric.heightPixels;
        intent.setType("image/*");
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
    }

    @Override
    public void onBackPressed() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        // Both exit paths set 205, so the caller sees the same result however the screen is left.
        setResult(205);
        super.onBackPressed();
    }

    @Override
    public void onRightButtonClicked() {
        //do nothing
    }

    @Override
    public void onLeftButtonClicked() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        setResult(205);
        finish();
    }

    @Override
    public void onMenuButtonClicked() {
        //do nothing
    }

    @Override
    public void onClick(View v) {
        // The first two cases open presence or VoIP settings, and the item_* cases are settings
        // rows. The last four cases belong to the phone presence dialog built in
        // showPresenceDialog.
        switch (v.getId()) {
            case R.id.presence_status_layout:
                // Presence can only be changed with a connection. Tablets use a separate screen
                // that returns request 3, and phones use the bottom dialog.
                if (NetworkUtils.isRCAvaliable(this)) {
                    if (ActivityUtils.isTablet()) {
                        Intent intent = new Intent();
                        intent.putExtra(LAUNCH_UI_PRESENCE_STATUS, mPresenceStatus);
                        intent.setClass(this, StatusActivityForTablet.class);
                        startActivityForResult(intent, 3);
                    } else {
                        showPresenceDialog(mPresenceStatus);
                    }
                } else {
                    showNetworkErrorDialog(this);
                }
                break;
            case R.id.voip_calling:
                Intent voipSettingsIntent = new Intent();
                // Tablets wait for a result (request 32), so a cancel from the VoIP screen can
                // close this one too. Phones just open the screen.
                if (ActivityUtils.isTablet()) {
                    voipSettingsIntent.setClass(this, VoipSettingsForTablet.class);
                    startActivityForResult(voipSettingsIntent, 32);
                } else {
                    voipSettingsIntent.setClass(this, VoipSettings.class);
                    startActivity(voipSettingsIntent);
                }
                break;
            case R.id.item_general:
                MktLog.d(TAG, "User: General");
                FlurryTypes.onEventWithOneParam("Select Settings",
                        "Option",
                        "Application Settings");
                Intent i = new Intent();
                // The row's tag holds the label chosen in initSettingsView, which differs for tier
                // type 4, and is passed to the settings screen under this extra.
                i.putExtra("intent_from_settings5", (String) v.getTag());
                if (ActivityUtils.isTablet()) {
                    i.setClass(this, SettingsForTablet.class);
                } else {
                    i.setClass(this, Settings.class);
                }
                this.startActivityForResult(i, 10);
                break;
            case R.id.item_account_info:
                MktLog.d(TAG, "User: RCFax Account info");
                FlurryTypes.onEventWithOneParam("Select Settings",
                        "Option",
                        "Account Info");
                // These rows have no local screen. processItemClick hands the numeric type to
                // ClientInfoService, possibly after fetching a fresh URL first.
                processItemClick(34);
                break;
            case R.id.item_my_extension:
                MktLog.d(TAG, "User: Incoming Calls");
                FlurryTypes.onEventWithOneParam("Select Settings",
                        "Option",
                        "Extension Settings");
                processItemClick(30);
                break;
            case R.id.item_phone_system:
                MktLog.d(TAG, "User: Phone System");
                FlurryTypes.onEventWithOneParam("Select Settings",
                        "Option",
                        "Phone System");
                processItemClick(31);
                break;
            case R.id.item_billing:
                MktLog.d(TAG, "User: Billing");
                FlurryTypes.onEventWithOneParam("Select Settings",
                        "Option",
                        "Billings");
                processItemClick(33);
                break;
            case R.id.item_international_calling:
                MktLog.d(TAG, "User: International Calling");
                FlurryTypes.onEventWithOneParam("Select Settings",
                        "Option",
                        "International Calling");
                processItemClick(32);
                break;
            case R.id.item_reports:
                FlurryTypes.onEventWithOneParam("Select Settings",
                        "Option",
                        "Reports");
                FlurryTypes.onEvent("View Reports");
                Intent reportIntent = new Intent(this,
                        ReportActivity.class);
                startActivity(reportIntent);
                break;
            case R.id.item_about:
                FlurryTypes.onEvent("Click Navigation Menu",
                        "Option",
                        "About");
                Intent aboutIntent = new Intent();
                if (ActivityUtils.isTablet()) {
                    aboutIntent.setClass(this, AboutForTablet.class);
                    startActivityForResult(aboutIntent, 31);
                } else {
                    aboutIntent.setClass(this, About.class);
                    startActivity(aboutIntent);
                }
                break;
            case R.id.item_logout:
                IxleVanApp rcApp = (IxleVanApp) this.getApplication();
                // Logout is refused while PhoneManager reports any call, and the dialog explains
                // why; nothing below runs in that case.
                if (rcApp != null && PhoneManager.calls().size() > 0) { //disable logout if still in VoIP call
                    MktLog.d(TAG, "Cannot logout during VoIP call.");
                    showCannotLogoutDialog();
                    break;
                }
                FlurryTypes.onEvent("Logout");
                HashMap<String, String> map = new HashMap<String, String>();
                FlurryTypes.addAccountRelatedFlurry(map);
                FlurryTypes.onEventUseMap("Logout", map);

                // reset messages last refresh flag
                NetworkManager.sMessagesLastRefresh = 0L;

                // These login-related flags are cleared before the restart call below.
                GeneralSettings.getSettings().setKeyPhoneNumberValue("");
                GeneralSettings.getSettings(this).setIsSSOLogin(false);
                CurrentUserSettings.getSettings(this).setExpressSetupKey(false);
                CurrentUserSettings.getSettings().setSSOTrialUpgradeNow(false);
                CurrentUserSettings.getSettings().setSSOExpressSetupNow(false);


                MktLog.i(TAG, "user logout");

                //set to true for start activity calling.
                GeneralSettings.getSettings().setIsLogoutStart(true);
                // The login number and extension are read from RCMProviderHelper here, before the
                // saved state is cleaned up further down.
                IxleVanApp.restartApplication(
                        RCMProviderHelper.getLoginNumber(this),
                        RCMProviderHelper.getLoginExt(this),
                        "",
                        false, true, true,
                        this);
                // 11 is the same result code this screen itself treats as a reason to close when
                // it comes back from request 10.
                setResult(11);
                this.finish();

                // finish only schedules the activity's end, so this cleanup still runs after it.
                Utils.cleanUpSavedState(this);
                PresenceDataStore.getInstance().clearData();
                break;
            case R.id.btn_done:
                // The dialog is closed first in either case. With no network the pending choice is
                // dropped and a failure dialog is shown instead.
                mPresenceDialog.dismiss();
                NetworkUtils.NetworkState state = NetworkUtils.getNetworkState(this);
                if (state == NetworkUtils.NetworkState.NONE) {
                    showSetFailedDialog(R.string.my_profile_set_presence_failed_message);
                } else {
                    switchPresenceStatus();
                    //Set with mPresenceStatus is right, mNewPresenceStatus maybe have some problem.
                    FlurryTypes.onEventWithOneParam("Change Presence",
                            "Status",
                            getPresenceFlurryValue(mPresenceStatus));
                }
                break;
            case R.id.layout_available:
                // The dialog rows only record the choice and move the check mark. Nothing is sent
                // until Done is pressed.
                mNewPresenceStatus = "Available";
                showAvailable();
                break;
            case R.id.layout_busy:
                mNewPresenceStatus = "Busy";
                showBusy();
                break;
            case R.id.layout_invisible:
                // The invisible row is stored as "Offline", which getPresenceFlurryValue maps back
                // to "Invisible" for the event.
                mNewPresenceStatus = "Offline";
                showInvisible();
                break;
            default:
                break;
        }
    }

    private void initViews() {
        // Order matters: initPresenceView hides mMoodText, which initPersonalInfoView looks up, so
        // presence setup must come second.
        initPersonalInfoView();
        initPresenceView();
        initVoipCallingView();
        initSettingsView();
    }

    private void initPersonalInfoView() {
        mPhotoView = (ContactPhotoView) this.findViewById(R.id.top_photo_view);
        Bitmap bitmap = FileUtils.getProfileBitmap();
        // Without a stored profile bitmap the view is left as inflated.
        if (bitmap != null) {
            mPhotoView.setContactPhoto(bitmap);
        }
        initPhotoViewListener();

        mPresenceDotView = (ImageView) this.findViewById(R.id.presence_imageview);
        mNameText = (TextView) this.findViewById(R.id.name);
        mMoodText = (TextView) this.findViewById(R.id.mood);
        mEditBtn = (ImageView) this.findViewById(R.id.btn_edit);
        mEditBtn.setOnClickListener(this);
    }

    private void initPhotoViewListener() {
        //Onclick event to change profile photo
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Item index 0 captures a new photo and index 1 picks an existing one. Both
                // results come back through onActivityResult and then through CropImageActivity.
                AlertDialog ad = new AlertDialog.Builder(MeScreenActivity.this)
                        .setItems(R.array.select_image_dialog_items,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (which == 0) {
                                            try {
                                                //take photo
                                                //Flurry
                                                FlurryTypes.onEvent("Change Photo", "Action", "Take Photo");
                                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                                                // The file is named after the capture time, down to
                                                // the second, under DCIM/Camera on external storage.
                                                // The path is stored before the intent is sent so
                                                // onActivityResult can find the file.
                                                mPhotoPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + sdf.format(new Date()) + ".jpg";
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
                                                startActivityForResult(intent, 2);
                                            } catch (Exception e) {
                                                // Any failure building the path or starting the
                                                // capture is only logged, and no capture result will
                                                // arrive.
                                                MktLog.d(TAG, e.getMessage());
                                            }
                                        } else if (which == 1) {
                                            // choose existing photo
                                            //Flurry
                                            FlurryTypes.onEvent("Change Photo", "Action", "Choose Existing Photo");
                                            Intent intent = new Intent();
                                            intent.setType("image/*");
                                            intent.setAction(Intent.ACTION_PICK);
                                            startActivityForResult(intent, 1);
                                        }
                                    }
                                }).create();
                ad.setCanceledOnTouchOutside(true);
                ad.show();
            }
        });
    }

    private void initPresenceView() {
        mPresenceStatusView = this.findViewById(R.id.presence_status_layout);
        mPresenceText = (TextView) this.findViewById(R.id.presence_label);
        // With presence support the status row replaces the mood line. Without it only the status
        // row is hidden, and the mood line stays unless updatePresenceView finds no presence info.
        if (UserInfo.isSupportPresence(this)) {
            mPresenceStatusView.setVisibility(View.VISIBLE);
            mMoodText.setVisibility(View.GONE);
            mPresenceStatusView.setOnClickListener(this);
        }else{
            mPresenceStatusView.setVisibility(View.GONE);
        }


        mAcceptCallView = this.findViewById(R.id.accept_calls);
        mAcceptCallBtn = (ToggleButton) mAcceptCallView.findViewById(R.id.calls_toggle_button);
        mAcceptCallView.findViewById(R.id.iv_arrow).setVisibility(View.INVISIBLE);
        // Clicking a ToggleButton flips its checked state before this listener runs, so
        // isChecked() is the state the user asked for. The toggle() call undoes that flip, and the
        // button only changes when switchDndStatus redraws it from the stored status.
        mAcceptCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning accept calls on asks for status 1 when queue calls are on and 2
                // otherwise; turning it off asks for 3.
                if (mAcceptCallBtn.isChecked()) {
                    mAcceptCallBtn.toggle();
                    switchDndStatus(mQueueCallBtn.isChecked() ? 1 : 2);
                } else {
                    mAcceptCallBtn.toggle();
                    switchDndStatus(3);
                }
            }
        });

        mQueueCallView = this.findViewById(R.id.accept_queue_calls);
        TextView mQueueCallText = (TextView) mQueueCallView.findViewById(R.id.item_text);
        mQueueCallText.setText(R.string.my_profile_accept_queue_calls);
        mQueueCallBtn = (ToggleButton) mQueueCallView.findViewById(R.id.calls_toggle_button);
        mQueueCallView.findViewById(R.id.iv_arrow).setVisibility(View.INVISIBLE);
        mQueueCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the accept-calls toggle: turning queue calls on asks for DND
                // status 1, and turning them off asks for 2.
                if (mQueueCallBtn.isChecked()) {
                    mQueueCallBtn.toggle();
                    switchDndStatus(1);
                } else {
                    mQueueCallBtn.toggle();
                    switchDndStatus(2);
                }
            }
        });
    }

    private void initVoipCallingView() {
        mVoipCallingView = this.findViewById(R.id.voip_calling_layout);
        TextView mVoipCallingText = (TextView) mVoipCallingView.findViewById(R.id.item_text);
        mVoipCallingText.setText(R.string.voip_calling);
        // Only the inner voip_calling view opens the VoIP settings through onClick. The toggle
        // inside the row has its own listener.
        View voipCallingView = mVoipCallingView.findViewById(R.id.voip_calling);
        voipCallingView.setBackgroundResource(R.drawable.bg_list_item_selector);
        voipCallingView.setOnClickListener(this);
        mVoipCallingView.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.transparent);
        mVoipCallingBtn = (ToggleButton) mVoipCallingView.findViewById(R.id.calls_toggle_button);
        mVoipCallingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already flipped the toggle, so changeVoipStatus and the event
                // below both see the requested state.
                changeVoipStatus();
                FlurryTypes.onEventWithOneParam("Toggle VoIP Calling", "Status", mVoipCallingBtn.isChecked() ? "On" : "Off");
            }
        });

        TextView tvVersion = (TextView) this.findViewById(R.id.version);
        tvVersion.setText(Utils.getVersionName(this));
        View view = findViewById(R.id.rc_logo);
        int brand = 2;
        if (brand == 3
                || brand == 4
                || brand == 5) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void initSettingsView() {
        // Row visibility depends only on these two numbers and isTELUS. For example, with user
        // type 1 and tier type 2, account info is hidden, phone system and my extension are shown,
        // and billing or international calling is shown depending on isTELUS.
        final int user_type = UserInfo.getUserType(this);
        final int tier_type = UserInfo.getTierServiceType(this);
        View item = this.findViewById(R.id.item_account_info);
        if (tier_type == 4) {
            item.setVisibility(View.VISIBLE);
            ((ImageView) item.findViewById(R.id.image)).setImageResource(
                    R.drawable.ico_extension);
            ((TextView) item.findViewById(R.id.text)).setText(
                    R.string.settings5_item_account_info);
            item.setOnClickListener(this);
        } else {
            item.setVisibility(View.GONE);
        }


        item = this.findViewById(R.id.item_phone_system);


        // Phone system, and billing outside TELUS, are hidden only when the user type is not 1 and
        // the tier type is not 4.
        if (user_type != 1 && tier_type != 4) {
            item.setVisibility(View.GONE);
        } else {
            item.setVisibility(View.VISIBLE);
            ((ImageView) item.findViewById(R.id.image)).setImageResource(
                    R.drawable.ico_phone_system);
            ((TextView) item.findViewById(R.id.text)).setText(
                    R.string.settings5_item_phone_system);
            item.setOnClickListener(this);
        }

        // TELUS accounts swap the billing row for international calling, which needs user type 1.
        // Other accounts never show international calling.
        if (UserInfo.isTELUS(this)) {
            this.findViewById(R.id.item_billing).setVisibility(View.GONE);
            item = this.findViewById(R.id.item_international_calling);
            if (user_type == 1) {
                item.setVisibility(View.VISIBLE);
                ((ImageView) item.findViewById(R.id.image)).setImageResource(
                        R.drawable.ico_international);
                ((TextView) item.findViewById(R.id.text)).setText(
                        R.string.settings5_item_international_calling);
                item.setOnClickListener(this);
            } else {
                item.setVisibility(View.GONE);
            }
        } else {
            this.findViewById(R.id.item_international_calling).setVisibility(View.GONE);
            item = this.findViewById(R.id.item_billing);
            if (user_type != 1 && tier_type != 4) {
                item.setVisibility(View.GONE);
            } else {
                item.setVisibility(View.VISIBLE);
                ((ImageView) item.findViewById(R.id.image)).setImageResource(
                        R.drawable.ico_billing);
                ((TextView) item.findViewById(R.id.text)).setText(
                        R.string.settings5_item_billing);
                item.setOnClickListener(this);
            }
        }

        item = this.findViewById(R.id.item_my_extension);
        // My extension and account info are complementary: tier type 4 shows account info and
        // hides my extension, and any other tier does the reverse.
        if (tier_type != 4) {
            item.setVisibility(View.VISIBLE);
            ((ImageView) item.findViewById(R.id.image)).setImageResource(
                    R.drawable.ico_extension);
            ((TextView) item.findViewById(R.id.text)).setText(
                    R.string.settings5_item_my_extension);
            item.setOnClickListener(this);
        } else {
            item.setVisibility(View.GONE);
        }

        item = this.findViewById(R.id.item_general);
        item.setVisibility(View.VISIBLE);
        ((ImageView) item.findViewById(R.id.image)).setImageResource(
                R.drawable.ico_app_settings);
        // The label is kept in the tag so onClick can forward exactly the text the row shows.
        final String text;
        if (tier_type == 4) {
            text = getString(R.string.settings5_item_general_fax_tier);
            ((TextView) item.findViewById(R.id.text)).setText(text);
        } else {
            text = getString(R.string.my_mobile_app_settings);
            ((TextView) item.findViewById(R.id.text)).setText(text);
        }
        item.setTag(text);
        item.setOnClickListener(this);

        item = this.findViewById(R.id.item_reports);
        boolean isReportSupport = RCMProviderHelper.isReportFeatureEnabled(this,
                CurrentUserSettings.getSettings(this).getCurrentMailboxId());
        // When reports are shown, the reports row clears its own background. When they are hidden,
        // handleOthersDivider clears the background of the first visible row among billing,
        // international calling and my extension.
        if (isReportSupport) {
            item.setVisibility(View.VISIBLE);
            ((ImageView) item.findViewById(R.id.image)).setImageResource(
                    R.drawable.ico_reports);
            ((TextView) item.findViewById(R.id.text)).setText(R.string.menu_list_report);
            item.setOnClickListener(this);
            item.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.transparent);
        } else {
            item.setVisibility(View.GONE);
            handleOthersDivider();
        }

        item = this.findViewById(R.id.item_about);
        ((ImageView) item.findViewById(R.id.image)).setImageResource(R.drawable.ico_about);
        ((TextView) item.findViewById(R.id.text)).setText(R.string.menu_list_about);
        item.setOnClickListener(this);
        item.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.transparent);

        item = this.findViewById(R.id.item_logout);
        item.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
        ((ImageView) item.findViewById(R.id.image)).setImageResource(R.drawable.ico_logout);
        // The label is the logout string, a space, and the account label from UserInfo.
        String logout = this.getString(R.string.logout_string) + " " + UserInfo.getAccountLabel(this);
        ((TextView) item.findViewById(R.id.text)).setText(logout);
        item.setOnClickListener(this);
        item.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.transparent);
    }

    private void updateMyName() {
        String name = RCMProviderHelper.getAccountUserName(
                this, CurrentUserSettings.getSettings().getCurrentMailboxId(), false);
        // Falls back to the account label when the stored user name is null or empty.
        mNameText.setText(TextUtils.isEmpty(name) ? UserInfo.getAccountLabel(this) : name);
    }

    private void showPresenceDialog(String presenceStatus) {
        // Starting the pending choice at the current status lets Done without a new selection
        // return early in switchPresenceStatus.
        mNewPresenceStatus = presenceStatus;
        mPresenceDialog = new Dialog(this, R.style.floatDialogTheme);
        mPresenceDialog.setContentView(R.layout.presence_set_window);

        Display display = this.getWindowManager().getDefaultDisplay();
        Window window = mPresenceDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog is pinned to the bottom of the window and stretched to the display width.
        params.gravity = Gravity.BOTTOM;
        params.width = display.getWidth();
        window.setAttributes(params);
        window.setWindowAnimations(R.style.popupAnimation);

        mPresenceDialog.findViewById(R.id.layout_available).setOnClickListener(this);
        mAvailableView = (ImageView) mPresenceDialog.findViewById(R.id.iv_available_check);
        mPresenceDialog.findViewById(R.id.layout_busy).setOnClickListener(this);
        mBusyView = (ImageView) mPresenceDialog.findViewById(R.id.iv_busy_check);
        mPresenceDialog.findViewById(R.id.layout_invisible).setOnClickListener(this);
        mInvisibleView = (ImageView) mPresenceDialog.findViewById(R.id.iv_invisible_check);
        mPresenceDialog.findViewById(R.id.btn_done).setOnClickListener(this);
        // show() must come before the show* call below, because those helpers do nothing unless
        // the dialog is showing.
        mPresenceDialog.show();

        // Any status other than "Available" or "Busy", including null, marks the invisible row.
        if ("Available".equals(presenceStatus)) {
            showAvailable();
        } else if ("Busy".equals(presenceStatus)) {
            showBusy();
        } else {
            showInvisible();
        }
    }

    /**
     * onResume calls this every time. The change listener is added at most once, and the refresher
     * is created once and afterwards retargeted to the current mailbox id before each start.
     */
    public void registerPresenceObserver() {
        if (UserInfo.isSupportPresence(this)) {
            if (mPresenceChangeListener == null && PresenceDataStore.getInstance() != null) {
                mPresenceChangeListener = new PresenceDataStore.PresenceChangeListener() {
                    @Override
                    public void onChanged() {
                        // Server updates are not drawn while the presence dialog is open, so
                        // updateDndView cannot replace the pending choice while the user is
                        // picking. Otherwise they are drawn with isFromServer true, which may
                        // switch presence to Busy.
                        if(mPresenceDialog == null || !mPresenceDialog.isShowing())
                            updatePresenceView(true);
                    }
                };
                PresenceDataStore.getInstance().addOnChangeListener(mPresenceChangeListener);
            }

            if (mMePresencesRefresher == null) {
                mMePresencesRefresher = new MePresencesRefresher(this,
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
            } else {
                mMePresencesRefresher.changeExtensionId(
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
            }
            mMePresencesRefresher.start();
        } else {
            // Without presence support an existing refresher is stopped but kept, and onDestroy
            // still destroys it.
            if (mMePresencesRefresher != null) {
                mMePresencesRefresher.stop();
            }
        }
    }

    /**
     * Only onDestroy calls this, so the refresher and listener stay active while the activity is
     * paused.
     */
    public void unregisterPresenceObserver() {
        if (mMePresencesRefresher != null) {
            mMePresencesRefresher.destroy();
            mMePresencesRefresher = null;
        }
        if (mPresenceChangeListener != null && PresenceDataStore.getInstance() != null) {
            PresenceDataStore.getInstance().removeOnChangeListener(mPresenceChangeListener);
            mPresenceChangeListener = null;
        }
    }

    private void updatePresenceView(boolean isFromServer) {
        PresenceInfo presenceInfo = PresenceIndicatorHelper.getPresenceInfo(this,
                CurrentUserSettings.getSettings().getCurrentMailboxId());
        // Without presence info the dot, mood line and status row are all hidden. updateDndView
        // still runs afterwards.
        if (presenceInfo == null) {
            mPresenceDotView.clearAnimation();
            mPresenceDotView.setVisibility(View.GONE);
            mMoodText.setVisibility(View.GONE);
            mPresenceStatusView.setVisibility(View.GONE);
        } else {
            mMoodText.setText(presenceInfo.customMessage);
            if (UserInfo.isSupportPresence(this)) {
                // The dot is shown only while NetworkUtils.isRCAvaliable reports true.
                mPresenceDotView.setVisibility(NetworkUtils.isRCAvaliable(this) ?
                        View.VISIBLE : View.GONE);
                mPresenceStatusView.setVisibility(View.VISIBLE);
                mPresenceDotView.setImageResource(
                        PresenceIndicatorHelper.getUserDrawable(
                                presenceInfo.userStatus));
                updatePresenceValue(presenceInfo.userStatus);
            }
        }
        // isFromServer is passed on only here. When true, a DND status of 3 can pull an
        // "Available" presence down to "Busy".
        updateDndView(isFromServer);
    }

    private void updatePresenceValue(String presenceStatus) {
        // Matching is case-insensitive, so "busy" shows as busy. Anything else, including null and
        // "Offline", is shown as invisible with the offline icon.
        mPresenceStatus = presenceStatus;
        if ("Available".equalsIgnoreCase(presenceStatus)) {
            updatePresenceTextView(R.string.my_profile_dnd_available, R.drawable.icon_online);
            mPresenceDotView.setImageResource(R.drawable.icon_online);
        } else if ("Busy".equalsIgnoreCase(presenceStatus)) {
            updatePresenceTextView(R.string.my_profile_dnd_busy, R.drawable.icon_busy);
            mPresenceDotView.setImageResource(R.drawable.icon_busy);
        } else {
            updatePresenceTextView(R.string.my_profile_dnd_invisible, R.drawable.icon_offline);
            mPresenceDotView.setImageResource(R.drawable.icon_offline);
        }
    }

    private void updatePresenceTextView(int textId, int imageId) {
        mPresenceText.setText(textId);
        Drawable drawable = getResources().getDrawable(imageId);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to its
        // minimum size first; otherwise the icon would be drawn with empty bounds.
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        mPresenceText.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Each show* helper shows exactly one of the three check marks. It does nothing while the
     * dialog is closed, since the check views belong to the dialog built last.
     */
    private void showAvailable() {
        if (mPresenceDialog != null && mPresenceDialog.isShowing()) {
            mAvailableView.setVisibility(View.VISIBLE);
            mBusyView.setVisibility(View.GONE);
            mInvisibleView.setVisibility(View.GONE);
        }
    }

    private void showBusy() {
        if (mPresenceDialog != null && mPresenceDialog.isShowing()) {
            mAvailableView.setVisibility(View.GONE);
            mBusyView.setVisibility(View.VISIBLE);
            mInvisibleView.setVisibility(View.GONE);
        }
    }

    private void showInvisible() {
        if (mPresenceDialog != null && mPresenceDialog.isShowing()) {
            mAvailableView.setVisibility(View.GONE);
            mBusyView.setVisibility(View.GONE);
            mInvisibleView.setVisibility(View.VISIBLE);
        }
    }
    private String getPresenceFlurryValue(String presence) {
        // Only "Offline" is renamed, to "Invisible"; "Busy" and "Available" pass through
        // unchanged.
        return presence.equals("Offline") ? "Invisible" : presence;
    }

    private void switchPresenceStatus() {
        // Returns without a request when nothing is pending or the choice equals the status
        // already shown, for example when Done is pressed after reopening the dialog on "Busy" and
        // leaving it there.
        if (TextUtils.isEmpty(mNewPresenceStatus) || (mNewPresenceStatus.equals(mPresenceStatus))) {
            return;
        }

        mSetType = PRESENCE_SETTING_TYPE;
        MktLog.i(TAG, "switchPresenceStatusForTablet mNewPresenceStatus=" + mNewPresenceStatus + "mPresenceStatus=" + mPresenceStatus);
        // The snapshot is taken first, so both the immediate failure below and a later failure
        // broadcast restore the same status.
        mPrePresenceStatus = mPresenceStatus;
        PresenceIndicatorHelper.updatePresenceStatus(this, mNewPresenceStatus);
        // Passing false keeps updateDndView from starting another presence switch from inside this
        // one.
        updatePresenceView(false);
        // The department-call setting is sent along from the queue toggle. For example, "Busy"
        // with queue calls on sends "TakeAllCalls".
        boolean isSuccess = PresenceAPI.updateUserStatus(
                this,
                mNewPresenceStatus,
                mQueueCallBtn.isChecked() ?
                        "TakeAllCalls" :
                        "DoNotAcceptDepartmentCalls");
        // A false return is rolled back at once. A true return still waits for the broadcast
        // handled by DNDChangeFinishReceiver, which confirms or rolls back.
        if (!isSuccess) {
            MktLog.i(TAG, "switchPresenceStatusForTablet request failed mNewPresenceStatus=" + mNewPresenceStatus + "mPresenceStatus=" + mPresenceStatus);
            updatePresenceViewViaPrePresenceStatus();
            showSetFailedDialog(R.string.my_profile_set_presence_failed_message);
        }
    }

    private void switchDndStatus(int dndStatus) {
        // Without a connection nothing is saved or sent, and only the network error dialog
        // appears.
        if (NetworkUtils.isRCAvaliable(this)) {
            mNewDndStatus = dndStatus;
            mSetType = DND_SETTING_TYPE;
            // The previous status is read before the new one is saved locally. Swapping the two
            // lines would make the rollback restore the new value.
            mPreDndStatus = DndManager.getInstance().getExtendedDndStatus(this);
            DndManager.getInstance().saveExtendedDndStatus(this, dndStatus);
            // The toggles are redrawn from the locally saved status before the server has
            // answered.
            updateDndView(false);
            boolean isSuccess = DndManager.getInstance().setExtendedDndStatus(this, dndStatus);
            if (!isSuccess) {
                updateDndViewViaPreDndStatus();
                showSetFailedDialog(R.string.my_profile_set_dnd_failed_message);
            }
        } else {
            showNetworkErrorDialog(this);
        }
    }

    private void updateDndView(boolean isFromServer) {
        // Both DND rows disappear when the feature is off for the current mailbox, and nothing
        // below runs.
        boolean isDNDVisible = RCMProviderHelper.isDNDFeatureEnabled(this,
                CurrentUserSettings.getSettings(this).getCurrentMailboxId());
        mAcceptCallView.setVisibility(isDNDVisible ? View.VISIBLE : View.GONE);
        mQueueCallView.setVisibility(isDNDVisible ? View.VISIBLE : View.GONE);
        if (isDNDVisible) {
            int type = getDndType();
            int dndStatus = DndManager.getInstance().getExtendedDndStatus(this);
            MktLog.i(TAG, "updateDndView dndStatus=" + dndStatus);
            // getDndType returns 1 for non-agents, which hides the queue row right after it was
            // made visible above.
            if (type == 1) {
                mQueueCallView.setVisibility(View.GONE);
            } else {
                mQueueCallView.setVisibility(View.VISIBLE);
            }

            // Status 1 turns both toggles on, and status 2 turns only accept calls on. Values
            // other than 1, 2 and 3 leave the toggles as they were before
            // updateDndToggleButtonView runs.
            if (dndStatus == 1) {
                mAcceptCallBtn.setChecked(true);
                mQueueCallBtn.setChecked(true);
            } else if (dndStatus == 3) {
                mAcceptCallBtn.setChecked(false);
                // Only a server-driven refresh may change presence here. With status 3, an
                // "Available" user is switched to "Busy" through the normal switchPresenceStatus
                // path.
                if (isFromServer && "Available".equals(mPresenceStatus)) {
                    mNewPresenceStatus = "Busy";
                    switchPresenceStatus();
                }

                // On the first pass the queue toggle is restored from the value saved in onPause.
                if (mIsFirstCreate) {
                    mQueueCallBtn.setChecked(GeneralSettings.getSettings().isAcceptQueueCallsOn());
                }
                // Disabled here, but updateDndToggleButtonView runs next and re-enables it
                // whenever accept calls ends up checked.
                mQueueCallBtn.setEnabled(false);
            } else if (dndStatus == 2) {
                mQueueCallBtn.setChecked(false);
                mAcceptCallBtn.setChecked(true);
            }
            // Runs for every status, so the presence-based lock below always has the last word.
            updateDndToggleButtonView();

        }
    }

    private void updateDndToggleButtonView() {
        // While presence is "Available", accept calls is forced on and locked. For example, DND
        // status 3 redrawn locally with "Available" ends with accept calls checked and disabled,
        // and queue calls enabled.
        if ("Available".equals(mPresenceStatus)) {
            mAcceptCallBtn.setChecked(true);
            mAcceptCallBtn.setEnabled(false);
        } else {
            mAcceptCallBtn.setEnabled(true);
        }
        // Queue calls can only be changed while accept calls is checked.
        if (mAcceptCallBtn.isChecked()) {
            mQueueCallBtn.setEnabled(true);
        } else {
            mQueueCallBtn.setEnabled(false);
        }
    }

    private int getDndType() {
        // returns 0 if they are agent, returns 1 if they are non-agent,
        // returns 2 Group Calls for supervisor
        return (DndManager.getInstance().getExtendedDndStatus(this)) ==
                4 ? 2 :
                (RCMProviderHelper.isAgent(this) ? 0 : 1);
    }

    private void updateVoipCallingView() {
        boolean hasVoipCallingPermission = RCMListSwitcherPermission.getInstance().
                getVoipCallingPermission(this);
        // Without permission the whole VoIP row is hidden. Otherwise the switch shows on only when
        // the user VoIP switch is on and isTos911Accepted is true.
        if (hasVoipCallingPermission) {
            mVoipCallingView.setVisibility(View.VISIBLE);
            boolean isOn = RCMProviderHelper.isVoipSwitchedOn_UserVoip(this)
                    && GeneralSettings.getSettings(this).isTos911Accepted();
            mVoipCallingBtn.setChecked(isOn);
        } else {
            mVoipCallingView.setVisibility(View.GONE);
        }
    }

    private void changeVoipStatus() {
        // The toggle is disabled first, so a second tap cannot start another change while this one
        // runs.
        changeToggleButtonStatus();
        if (mVoipCallingBtn.isChecked()) {
            //call setting
            if (!GeneralSettings.getSettings(this).isTos911Accepted()) {
                // Turning VoIP on before the terms are accepted goes through ToS911Dialog. The
                // setting is written only once the dialog closes, depending on whether
                // isTos911Accepted has become true.
                Dialog tos911Dialog = ToS911Dialog.getDialog(MeScreenActivity.this);
                tos911Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        boolean isTOS911Accepted =
                                GeneralSettings.getSettings(MeScreenActivity.this).isTos911Accepted();
                        if (isTOS911Accepted) {
                            RCMProviderHelper.setVoipSwitchedOn_UserVoip(MeScreenActivity.this,
                                    true);
                            RCMProviderHelper.setEnableSipVoIPSetting(MeScreenActivity.this, false);
                        } else {
                            // Turning the toggle back rejects the on-state when the terms were not
                            // accepted. toggle() does not run the click listener, so this does not
                            // loop.
                            mVoipCallingBtn.toggle();
                        }
                    }
                });
                tos911Dialog.show();
            } else if (GeneralSettings.getSettings(this).isTos911Accepted()) {
                MktLog.d(TAG, "onCheckedChanged()... set true");
                RCMProviderHelper.setVoipSwitchedOn_UserVoip(this, true);
                RCMProviderHelper.setVoipSwitchedOn_UserWifi(this, true);
                RCMProviderHelper.setEnableSipVoIPSetting(this, false);
            }
        } else {
            // Turning off reverses the user switch, sets the SIP VoIP setting on and disposes the
            // WtlInstance if it is initialized.
            MktLog.d(TAG, "onCheckedChanged()... set false");
            RCMProviderHelper.setVoipSwitchedOn_UserVoip(this, false);
            RCMProviderHelper.setEnableSipVoIPSetting(this, true);
            if (WtlInstance.isInitialized()) {
                WtlInstance.dispose();
            }
        }
    }

    private void changeToggleButtonStatus() {
        // The Handler is created on the click thread, so the re-enable runs on the same looper 100
        // ms later.
        mVoipCallingBtn.setEnabled(false);
        //delay 100ms for changing status for avoiding quick tapping voip calling button
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mVoipCallingBtn.setEnabled(true);
            }
        }, 100);
    }

    private void setRequestListener() {
        // Built once in onCreate and attached to the service by getClientInfoService. Both
        // callbacks close the waiting dialog first.
        mListener = new RestRequestListener() {
            @Override
            public void onRequestSuccess() {
                if (mProgressBar != null) {
                    mProgressBar.dismiss();
                }
                MktLog.i(TAG, "setRequest onSuccess isCanceled=" + isCanceled);
                // Uses mCurrent rather than a parameter, so the page opened belongs to the row
                // from the last processItemClick.
                if (!isCanceled) {
                    mClientInfoService.openChromeWithAccordingUrl(mCurrent, MeScreenActivity.this);
                }
            }

            @Override
            public void onRequestFailure(int errorCode) {
                if (mProgressBar != null) {
                    mProgressBar.dismiss();
                }
                if (!isCanceled) {
                    MktLog.i(TAG, "rest request onFailure");
                    // The failure dialog is posted to the main looper, so it is shown from the UI
                    // thread whichever thread delivers the failure.
                    new Handler(MeScreenActivity.this.getMainLooper()).
                            post(new Runnable() {
                        @Override
                        public void run() {
                            showFailureDialog();

                        }
                    });
                }
            }
        };
    }

    // Fetch the settings url first if the cached one has expired,
    // otherwise open Chrome to the corresponding url directly
    private void processItemClick(int type) {
        // mCurrent and isCanceled are set before any request, so the callbacks see this click's
        // values.
        mCurrent = type;
        isCanceled = false;
        mClientInfoService = getClientInfoService();
        // An expired hash needs a fresh fetch first. Otherwise the page opens at once with no
        // waiting dialog.
        if (mClientInfoService.isHashExpired(this)) {
            sendFetchSettingsUrlRequest();
        } else {
            mClientInfoService.openChromeWithAccordingUrl(type, this);
        }
    }

    public ClientInfoService getClientInfoService() {
        if (mClientInfoService == null) {
            // Created lazily and given mListener only at creation; later calls return the same
            // instance.
            mClientInfoService = (ClientInfoService) ServiceFactory.getInstance().
                    getService(ClientInfoService.class.getName());
            mClientInfoService.setListener(mListener);
        }
        return mClientInfoService;
    }

    private void sendFetchSettingsUrlRequest() {
        if (NetworkUtils.isRCAvaliable(this)) {
            ClientInfoService clientInfoService = getClientInfoService();
            // The request starts before the waiting dialog appears, which is why the callbacks
            // null-check mProgressBar.
            clientInfoService.updateClientInfo(); //start the request
            showWaitingDialog();
        } else {
            //show network not available
            showNetWorkErrorDialog();
        }
    }

    private void showWaitingDialog() {
        mProgressBar = new ProgressDialog(this);
        // Cancelling marks the click as abandoned. Nothing here cancels the request; its callbacks
        // see isCanceled and skip the follow-up.
        mProgressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MktLog.i(TAG, "progressBar cancels by user");
                isCanceled = true;
            }
        });
        mProgressBar.setMessage(getString(R.string.settings_fetch_url_wait));
        mProgressBar.show();
    }

    private void showFailureDialog() {
        Dialog myDialog = RcAlertDialog.getBuilder(this)
                .setTitle(R.string.unable_to_Load_Page)
                .setMessage(R.string.fetch_settings_url_error_message)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                MktLog.i(TAG, "fetch settings url error");
                            }
                        })
                .create();
        myDialog.show();
    }

    private void showNetWorkErrorDialog() {
        // Shown when a settings-URL fetch is needed with no connection. It differs from
        // showNetworkErrorDialog, which presence and DND changes use.
        LoginErrorDialog loginErrorDialog = new LoginErrorDialog(this,
                this.getString(R.string.network_not_available));
        loginErrorDialog.setTitle(getString(R.string.error_code_alert_no_connection_title));
        loginErrorDialog.setMessage(this.
                getString(R.string.send_message_error_network));
        loginErrorDialog.show();
    }

    private void showCannotLogoutDialog() {
        // Uses the Holo light theme, and the OK button only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setIcon(R.drawable.symbol_exclamation);
        builder.setTitle(R.string.cannot_logout_title);
        builder.setMessage(R.string.cannot_logout_message);
        builder.setPositiveButton(R.string.dialog_btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The OK handler is empty, and the standard AlertDialog button behavior closes the dialog.
     */
    public void showNetworkErrorDialog(Context context) {
        RcAlertDialog.getBuilder(context)
                .setTitle(R.string.sso_no_network_title)
                .setMessage(R.string.sso_no_network_content)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create().show();
    }

    /**
     * Shared by presence and DND failures; the caller picks the message.
     */
    private void showSetFailedDialog(int msgId) {
        RcAlertDialog.getBuilder(this)
                .setTitle(R.string.lang_unable_to_update_title)
                .setMessage(msgId)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }).create().show();
    }

    /**
     * Clears the background of the first visible row in the order queue calls, accept calls,
     * presence status. With none visible, the personal divider is hidden instead.
     */
    private void handleFirSecDivider() {
        if (mQueueCallView.getVisibility() == View.VISIBLE) {
            mQueueCallView.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.transparent);
        } else if (mAcceptCallView.getVisibility() == View.VISIBLE) {
            mAcceptCallView.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.transparent);
        } else if (mPresenceStatusView.getVisibility() == View.VISIBLE) {
            mPresenceStatusView.findViewById(R.id.presence_content_layout).setBackgroundResource(R.drawable.transparent);
        } else {
            this.findViewById(R.id.personal_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Called only from initSettingsView when reports are hidden. It checks billing, then
     * international calling, then my extension, and clears the background of the first visible
     * one.
     */
    private void handleOthersDivider() {
        View item = this.findViewById(R.id.item_billing);
        if (item.getVisibility() == View.VISIBLE) {
            item.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.transparent);
        } else {
            item = this.findViewById(R.id.item_international_calling);
            if (item.getVisibility() == View.VISIBLE) {
                item.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.transparent);
            } else {
                item = this.findViewById(R.id.item_my_extension);
                if (item.getVisibility() == View.VISIBLE) {
                    item.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.transparent);
                }
            }
        }
    }

    /**
     * Success path for DND: the confirmed status becomes the new rollback point, read only when
     * the feature is enabled.
     */
    private void updatePreDndStatus() {
        boolean isDNDVisible = RCMProviderHelper.isDNDFeatureEnabled(this,
                CurrentUserSettings.getSettings(this).getCurrentMailboxId());
        if (isDNDVisible) {
            int dndStatus = DndManager.getInstance().getExtendedDndStatus(this);
            mPreDndStatus = dndStatus;
        }
    }

    /**
     * Success path for presence: the stored status becomes the rollback point. It is left
     * unchanged when no presence info is stored.
     */
    private void updatePrePresenceStatus() {
        PresenceInfo presenceInfo = PresenceIndicatorHelper.getPresenceInfo(this,
                CurrentUserSettings.getSettings().getCurrentMailboxId());
        if (presenceInfo != null) {
            mPrePresenceStatus = presenceInfo.userStatus;
        }
    }

    /**
     * Writes the snapshot back to DndManager and redraws with isFromServer false.
     */
    private void updateDndViewViaPreDndStatus() {
        DndManager.getInstance().saveExtendedDndStatus(this, mPreDndStatus);
        updateDndView(false);
    }

    /**
     * Writes the snapshot back and redraws, which also resets mPresenceStatus through
     * updatePresenceValue.
     */
    private void updatePresenceViewViaPrePresenceStatus() {
        PresenceIndicatorHelper.updatePresenceStatus(this, mPrePresenceStatus);
        updatePresenceView(false);
    }

    /**
     * Only the two actions in onCreate's filter reach this receiver, so any action other than
     * success is the failure one.
     */
    private class DNDChangeFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ringcentralapp.android.intent.action.DND_STATUS_SUCCESS".equals(action)) {
                if (mSetType == DND_SETTING_TYPE) {
                    updatePreDndStatus();
                } else {
                    updatePrePresenceStatus();
                }
            } else {
                // A failure restores the setting named by mSetType and shows that setting's own
                // failure message.
                if (mSetType == DND_SETTING_TYPE) {
                    updateDndViewViaPreDndStatus();
                    showSetFailedDialog(R.string.my_profile_set_dnd_failed_message);
                } else {
                    updatePresenceViewViaPrePresenceStatus();
                    showSetFailedDialog(R.string.my_profile_set_presence_failed_message);
                }
            }
        }
    }
}
