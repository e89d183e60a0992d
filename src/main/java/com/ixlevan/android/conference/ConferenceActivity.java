/*
 * Shows the current mailbox's conference details (dial-in number, host code, participant code) and
 * lets the user join as host, invite by text or email, pick one of several dial-in numbers, and
 * switch the join-before-host flag. The views are filled from the locally stored conference record
 * by updateControl, which runs on creation and again whenever the observed conference-info content
 * changes. onResume and regained network both start a fetch of conference info. Server calls go
 * through ConferenceRequestsSender, whose single running flag keeps a fetch and a flag update from
 * overlapping by deferring the update. Request results are posted onto the activity's Handler,
 * which is cleared in onDestroy so that late results are dropped.
 */
package com.ixlevan.android.conference;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.lorsatec.android.restapi.conference.RestConference;
import com.lorsatec.android.restapi.conference.SetDefaultFccNumber;
import com.lorsatec.android.restapi.conference.UpdateJoinBeforeHostFlagRequest;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.EmailSender;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.RCMCopyPopupWindow;
import com.ixlevan.android.utils.ui.widget.RCMSlidingDrawer;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ringcentralapp.android.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the click, long-click, header-button and sliding-menu listener for its own views, so
 * onClick and onLongClick must tell the views apart by id.
 */
public class ConferenceActivity extends SwipeBackActivity implements View.OnClickListener, View.OnLongClickListener, HeaderViewBase.HeaderButtons, RCMSlidingDrawer.OnOpenOrCloseMenuListener {

    private final static String TAG = "[RC]ConferenceActivity";

    private TextView dialNumberTextView;
    private TextView hostAccessNumberTextView;
    private TextView participantNumberTextView;

    private View inviteWithTextMessagingButton;
    private View joinAsHostButton;
    private ContentObserver conferenceInfoObserver;
    /**
     * Last value passed to onShowOrHideMenu; starts at 0 and is compared only to detect a change.
     */
    private int mCurrentMenuState;

    private UiTransformer mUiTransformer;
    private SetDefaultFccNumberErrorReceiver mSetDefaultFccNumberErrorReceiver;
    /**
     * Time in milliseconds of the previous tap on the dial-in number icon, used to drop taps
     * closer than 600 ms; it starts at 0, so the first tap passes.
     */
    private long fccIconClickInterval = 0;
    /**
     * Maps a localized city name to the resource id of its label; filled lazily by initLocationMap
     * on first use and shared by the number dialog and the invite texts.
     */
    private HashMap<String, Integer> mLocationMap = new HashMap<String, Integer>();

    /**
     * The copy popup currently shown, or null; at most one exists because handleTapEvent hides the
     * old one before creating a new one.
     */
    private RCMCopyPopupWindow mCopyPopup;

    /**
     * Created in registerReceivers and set to null in unregisterReceivers; postToHandler and the
     * observer use null as the signal that the activity is gone and results must be dropped.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without conference permission the activity closes before any layout is set, so the
        // return is required: initUI would otherwise look up views that do not exist.
        if (!UserInfo.hasConferencePermission(this)) {
            mDismissLog.setActionType(ActivityDismissLog.ActionType.IGNORE);
            finishActivity();
            return;
        }

        setContentView(R.layout.conference);
        onlySwipeTopEdgeFeature();

        // The order matters: initUI finds the views that updateControl writes to,
        // registerReceivers creates the Handler used by later results, and handleFromUri comes
        // last because it clicks joinAsHostButton.
        initUI();
        updateControl();
        registerReceivers();

        // The intent that started the activity may ask for an immediate join as host.
        handleFromUri(getIntent());
    }

    private void initUI() {
        HeaderViewBase topTitle = (HeaderViewBase) findViewById(R.id.conference_top_tilte);
        topTitle.setButtonsClickCallback(this);

        // Wraps the content root, so it must exist before layoutCorrection, which uses it here and
        // again on rotation.
        mUiTransformer = new UiTransformer(getWindow().getDecorView().findViewById(android.R.id.content), this);
        layoutCorrection();

        // The three number views open the copy popup on a tap (through the default branch of
        // onClick) and on a long tap.
        dialNumberTextView = (TextView) findViewById(R.id.conference_dial_in_number);
        dialNumberTextView.setOnLongClickListener(this);
        dialNumberTextView.setOnClickListener(this);
        hostAccessNumberTextView = (TextView) findViewById(R.id.conference_host_access_number);
        hostAccessNumberTextView.setOnLongClickListener(this);
        hostAccessNumberTextView.setOnClickListener(this);
        participantNumberTextView = (TextView) findViewById(R.id.conference_participant_number);
        participantNumberTextView.setOnLongClickListener(this);
        participantNumberTextView.setOnClickListener(this);

        findViewById(R.id.conference_invite_with_email).setOnClickListener(this);

        // The row is shown or hidden by updateControl, depending on whether the record offers the
        // join-before-host feature.
        mJoinBeforeHostRow = findViewById(R.id.tableRow4);
        mAllowJoinBeforeHostToggle = (ToggleButton) findViewById(R.id.toggle_allow_join_before_host);
        // The toggle also gets the click listener, but onClick ignores it; the server update is
        // driven only by the checked-change listener.
        mAllowJoinBeforeHostToggle.setOnCheckedChangeListener(mAllowJoinBeforeHostChangeListener);
        mAllowJoinBeforeHostToggle.setOnClickListener(this);

        joinAsHostButton = findViewById(R.id.conference_join_as_host);
        joinAsHostButton.setOnClickListener(this);

        inviteWithTextMessagingButton = findViewById(R.id.conference_invite_with_text_messaging);
        inviteWithTextMessagingButton.setOnClickListener(this);

        // Opens the dial-in number chooser; updateControl hides it for records with a single
        // number.
        mFccIcon = findViewById(R.id.fcc_phone_number_list_icon);
        mFccIcon.setOnClickListener(this);
    }

    private void registerReceivers() {
    	handler = new Handler();
        // Because the observer is built with the handler, onChange arrives on that handler's
        // thread; the extra post defers the refresh and skips it once unregisterReceivers has
        // cleared the field.
        conferenceInfoObserver = new ContentObserver(handler) {

            @Override
            public void onChange(boolean selfChange) {
            	if (ConferenceActivity.this.handler != null) {
            		ConferenceActivity.this.handler.post(new Runnable() {
            			@Override
            			public void run() {
            				updateControl();
            			}
            		});
            	}
            }
        };
        // The second argument is true, so changes to URIs below this one also trigger the
        // observer; the URI is tied to the mailbox current at registration.
        getContentResolver().registerContentObserver(UriHelper.getUri("conference_info", CurrentUserSettings.getSettings().getCurrentMailboxId()), true,
                conferenceInfoObserver);

        mSetDefaultFccNumberErrorReceiver = new SetDefaultFccNumberErrorReceiver();
        // Failures of setting the default dial-in number arrive as this broadcast and are handled
        // by SetDefaultFccNumberErrorReceiver.
        registerReceiver(mSetDefaultFccNumberErrorReceiver, new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_SET_FCC_DEFAULT_NUMBER_FAILED_BROADCAST"));

        // When connectivity returns, the network receiver starts a new fetch of conference info.
        registerReceiver(mNetworkReceiver, new IntentFilter("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED"));

    }

    private void unregisterReceivers() {
    	// The handler is cleared first, so callbacks already queued are removed, and results
    	// arriving later are dropped by postToHandler and the observer.
    	if (handler != null){
    		try {
    			// Make sure all pending messages are removed.
    			handler.removeCallbacksAndMessages(null);
    		} catch (Throwable t) {
    			MktLog.e(TAG, "handler removeCallbacksAndMessages", t);
    		}
    		
    		handler = null;
    	}
    	
        // Each member is set to null after unregistering, so a second call does nothing for that
        // member.
        if (conferenceInfoObserver != null) {
            getContentResolver().unregisterContentObserver(conferenceInfoObserver);
            conferenceInfoObserver = null;
        }

        if (mSetDefaultFccNumberErrorReceiver != null) {
            unregisterReceiver(mSetDefaultFccNumberErrorReceiver);
            mSetDefaultFccNumberErrorReceiver = null;
        }

        // This field is set by its initializer, not by registerReceivers, so it is non-null even
        // if onCreate returned early for lack of permission; unregistering it then throws
        // IllegalArgumentException, which is caught and logged.
        if (mNetworkReceiver != null) {
            try {
                unregisterReceiver(mNetworkReceiver);
            } catch (IllegalArgumentException e) {
                MktLog.e(TAG, "network receiver was not registered", e);
            }
            mNetworkReceiver = null;
        }
    }

    /**
     * When the scheme extra is true, the join-as-host click is simulated and the screen closes at
     * once, with the dismissal logged as ignored.
     */
    private void handleFromUri(Intent i) {
        if (i == null) {
            return;
        }
        if (i.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_JOIN_FCC_FROM_SCHEME", false)) {
            joinAsHostButton.performClick();
            mDismissLog.setActionType(ActivityDismissLog.ActionType.IGNORE);
            finishActivity();
        }
    }

    /**
     * Undoes the optimistic update made in showConferencePhoneNumberDialog: it shows the stored
     * default number again and then the generic failure dialog.
     */
    private class SetDefaultFccNumberErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            dialNumberTextView.setText(RestConference.getDefaultNumber(ConferenceActivity.this, CurrentUserSettings.getSettings(ConferenceActivity.this)
                    .getCurrentMailboxId(), true));

            showChangeDialInNumberErrorDialog(false);
        }
    }

    /**
     * Splits the code into groups of three characters separated by spaces.
     */
    private static String stringCorvetFunc(String code) {
        // (i + 1) % 3 is 0 after every third character, and no space follows the last one:
        // "12345678" becomes "123 456 78", "123456" becomes "123 456", and an empty code stays
        // empty. code must not be null, because length() is called on it.
        StringBuilder formatStr = new StringBuilder();
        int len = code.length();
        for (int i = 0; i < len; i++) {
            int d = (i + 1) % 3;
            formatStr.append(code.charAt(i));
            if (d == 0 && i != len - 1)
                formatStr.append(" ");
        }
        return formatStr.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on each resume, since text permission can change while the screen is in the
        // background; INVISIBLE keeps the button's space in the layout.
        boolean hasTextPermission = TextPermissionControl.getInstance().isAccountHasTextPermission(this);
        inviteWithTextMessagingButton.setVisibility(hasTextPermission ? View.VISIBLE : View.INVISIBLE);

        // Skipped when a request is already running, through the sender's flag.
        mConferenceRequestsSender.fetchConferenceInfo();
    }

    @Override
    public void onDestroy() {
        // Receivers and the handler are released before the superclass tears the activity down, so
        // no callback posted after this point reaches the views.
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Routed through finishActivity so that the dismissal is logged and the exit is animated
        // instead of using the default back behaviour.
        mDismissLog.setActionType(ActivityDismissLog.ActionType.HARDWARE_BACK);
        finishActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait trigger the margin correction; any other orientation value
        // leaves the layout as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutCorrection();
        }
    }

    /**
     * On tablets, sets the bottom margin of the bottom button panel.
     */
    private void layoutCorrection() {
        if (ActivityUtils.isTablet()) {
            mUiTransformer.setBottomMargin(R.id.conference_bottom_button_panel, R.dimen.default_button_large_margin_top_bottom);
        }
    }

    private void updateControl() {
        // When no record is stored, every view keeps its previous content.
        ConferenceRecord record = RestConference.getConferenceByMailboxId(this, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);

        if (record != null) {
            // With several dial-in numbers the stored default is shown; with one, the chooser icon
            // is hidden and the record's number shown. The icon is only ever hidden here, never
            // made visible again.
            if (record.mIsShowChooseDialInNumberIcon) {
                dialNumberTextView.setText(RestConference.getDefaultNumber(ConferenceActivity.this, CurrentUserSettings.getSettings().getCurrentMailboxId(), true));
            } else {
                mFccIcon.setVisibility(View.GONE);
                dialNumberTextView.setText(record.getFormatPhoneNumber());
            }

            // Codes are shown in groups of three by stringCorvetFunc, for example "1234567" as
            // "123 456 7".
            hostAccessNumberTextView.setText(stringCorvetFunc(record.hostCode));
            participantNumberTextView.setText(stringCorvetFunc(record.participantCode));
            mJoinBeforeHostRow.setVisibility(record.featureAllowJoinBeforeHostAvailable() ? View.VISIBLE : View.GONE);

            // The listener is detached while the stored value is applied, because setChecked fires
            // onCheckedChanged, and with the listener attached each refresh would send the flag
            // back to the server.
            mAllowJoinBeforeHostToggle.setOnCheckedChangeListener(null);
            mAllowJoinBeforeHostToggle.setChecked(record.allowJoinBeforeHost());
            mAllowJoinBeforeHostToggle.setOnCheckedChangeListener(mAllowJoinBeforeHostChangeListener);
        }
    }

    @Override
    public void onShowOrHideMenu(int arg) {
        // The copy popup is closed only when the menu state actually changes, not on a repeated
        // report of the same state.
        if (mCurrentMenuState != arg) {
            hideCopyPopup();
        }

        mCurrentMenuState = arg;
    }

    /**
     * Title and button are shared; only the message differs between a missing network (true) and
     * any other failure (false).
     */
    private void showChangeDialInNumberErrorDialog(boolean isNetWorkError) {
        int content;
        if (isNetWorkError) {
            content = R.string.set_default_number_no_network_dialog_message;
        } else {
            content = R.string.set_default_number_other_reason_unsuccessful;
        }
        RcAlertDialog.getBuilder(this).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.set_default_number_no_network_dialog_title).setMessage(content)
                .setPositiveButton(R.string.set_default_number_no_network_dialog_ok_btn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Pressing OK also calls updateControl, which resets the toggle to the stored value after a
     * change that could not be sent.
     */
    private void showNoNetworkErrorDialog() {
        RcAlertDialog.getBuilder(ConferenceActivity.this).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.sso_no_network_title).setMessage(R.string.sso_no_network_content)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateControl();
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Retry sends the same value with the same callback, so a repeated failure comes back to this
     * dialog. Cancel calls updateControl, which restores the toggle. The dialog cannot be
     * dismissed in any other way.
     */
    private void showJoinBeforeHostErrorDialog(final boolean allowJoinBeforeHost, final UpdateJoinBeforeHostFlagRequest.ResultCallback callback) {
        RcAlertDialog.getBuilder(ConferenceActivity.this).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.conference_enable_join_before_host_error_title)
                .setMessage(R.string.conference_enable_join_before_host_error_content).setPositiveButton(R.string.dialog_btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mConferenceRequestsSender.joinBeforeHostChanged(allowJoinBeforeHost, callback);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateControl();
                        dialog.dismiss();
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * The caller supplies the retry action; cancel restores the views from the stored record.
     */
    private void showUnableToInviteDialog(final DialogInterface.OnClickListener retryListener) {
        RcAlertDialog.getBuilder(ConferenceActivity.this).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.conference_unable_to_invite_title)
                .setMessage(R.string.conference_unable_to_invite_content).setPositiveButton(R.string.dialog_btn_retry, retryListener)
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateControl();
                        dialog.dismiss();
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Only logs failures. The view was already updated by the caller, and a later failure
     * broadcast resets it through SetDefaultFccNumberErrorReceiver.
     */
    private void setDefaultNumberInServer(String number) {

        SetDefaultFccNumber request = new SetDefaultFccNumber(number);
        RestSession session = RestSession.get(CurrentUserSettings.getSettings(this).getCurrentMailboxId());

        if (session == null) {
            MktLog.e(TAG, "DND failed: error -202 Invalid Session State");
        } else {
            if (!session.sendRequest(request)) {
                int error_code = request.getResult();
                MktLog.e(TAG, "DND failed: error " + error_code + ": " + RestApiErrorCodes.getMsg(error_code));
            }
        }
    }

    /**
     * Six fixed cities; keys are the localized names, so the map depends on the locale active when
     * it is first filled.
     */
    private void initLocationMap() {
        mLocationMap.put(getString(R.string.fcc_number_city_toronto), R.string.fcc_number_city_toronto_label);
        mLocationMap.put(getString(R.string.fcc_number_city_montreal), R.string.fcc_number_city_montreal_label);
        mLocationMap.put(getString(R.string.fcc_number_city_saskatoon), R.string.fcc_number_city_saskatoon_label);
        mLocationMap.put(getString(R.string.fcc_number_city_calgary), R.string.fcc_number_city_calgary_label);
        mLocationMap.put(getString(R.string.fcc_number_city_winnipeg), R.string.fcc_number_city_winnipeg_label);
        mLocationMap.put(getString(R.string.fcc_number_city_vancouver), R.string.fcc_number_city_vancouver_label);
    }

    /**
     * The old popup is closed before the new one is created, so only one popup is ever open.
     */
    private void handleTapEvent(View clicked) {
        hideCopyPopup();
        mCopyPopup = new RCMCopyPopupWindow(this);
        mCopyPopup.showPopupWindow(clicked, getResources().getColor(R.color.text_color_main));
    }

    private void hideCopyPopup() {
        if (mCopyPopup != null) {
            mCopyPopup.hidePopupWindow();
            mCopyPopup = null;
        }
    }

    /**
     * Created once and reused. It cannot be cancelled by the user, so every request path must end
     * in hideProgressDialog, and it is not shown while the activity is finishing.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.please_wait_unencryption));
        }
        if (!mProgressDialog.isShowing() && !this.isFinishing()) {
            mProgressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The field is read once into a local, so the null check and the post use the same reference
     * even if unregisterReceivers clears the field in between.
     */
    private void postToHandler(Runnable runnable) {
        Handler h = handler;
        if (h != null) {
            h.post(runnable);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false, so the long click is not reported as consumed.
        handleTapEvent(v);
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Nothing happens on the click itself; the toggle's checked-change listener sends the new
        // value.
        case R.id.toggle_allow_join_before_host:
            break;
        case R.id.fcc_phone_number_list_icon:
            showConferencePhoneNumberDialog();
            break;

        case R.id.conference_invite_with_text_messaging:
            // The toggle's current state is passed so that, when the feature is available, it is
            // sent to the server before the invite is created.
            inviteWithTextMessageOrEmail(true, mAllowJoinBeforeHostToggle.isChecked());
            break;

        case R.id.conference_invite_with_email:
            inviteWithTextMessageOrEmail(false, mAllowJoinBeforeHostToggle.isChecked());
            break;

        case R.id.conference_join_as_host:
            joinAsHost();
            break;

        // Reached by the three number views; any other view with this listener would also open the
        // copy popup.
        default:
            handleTapEvent(v);
            break;
        }
    }

    private void showConferencePhoneNumberDialog() {
        // The record is read before the debounce check, so a missing record returns without
        // updating the tap time.
        final ConferenceRecord conferenceRecord = RestConference.getConferenceByMailboxId(this, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);
        if (conferenceRecord == null) {
            MktLog.d(TAG, "Conference record is empty.");
            return;
        }
        // Ignore repeated taps within a short interval
        long clickTime = System.currentTimeMillis();
        // The tap time is updated even for dropped taps. With taps at 0, 500 and 1000 ms, the
        // second is dropped (500 < 600) and so is the third (1000 - 500 = 500). Math.abs also
        // covers a clock that moves backwards.
        if (Math.abs(clickTime - fccIconClickInterval) < 600) {
            fccIconClickInterval = clickTime;
            return;
        } else {
            fccIconClickInterval = clickTime;
        }
        
        if (mLocationMap.isEmpty()) {
            initLocationMap();
        }
        final ConferencePhoneNumbersDialog dialog = new ConferencePhoneNumbersDialog(this, mLocationMap);
        dialog.setOnDismiss(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Selection index 0 only closes the dialog. Any other index, when offline, shows
                // the network error and changes nothing; when online, it shows the chosen number
                // at once and then sends it to the server.
                if (dialog.getSelectItemIndex() == 0) {
                    dialog.onDismiss(dialogInterface);
                } else {
                    if (!NetworkUtils.isRCAvaliable(ConferenceActivity.this)) {
                        showChangeDialInNumberErrorDialog(true);
                    } else {
                        FlurryTypes.onEvent("Choose FCC Dial-in Number", "Dial-in Number", dialog.getChooseNumber());
                        dialNumberTextView.setText(conferenceRecord.getFormatPhoneNumber(dialog.getChooseNumber()));
                        setDefaultNumberInServer(dialog.getChooseNumber());
                    }
                    dialog.onDismiss(dialogInterface);
                }
            }
        });
        dialog.setCanceledOnTouchOutSide();
        dialog.show();

        FlurryTypes.onEvent("Click Choose Dial-in Number Icon");
    }

    private void joinAsHost() {
        // Without a stored record, no call is placed.
        ConferenceRecord conferenceRecord = RestConference.getConferenceByMailboxId(this, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);
        if (conferenceRecord == null) {
            MktLog.d(TAG, "Conference record is empty.");
            return;
        }

        InMemoryPreferences preferences = new InMemoryPreferences(this);
        // The conference key is set in the in-memory preferences before the call is placed through
        // the call agent.
        preferences.setConferenceKey(true);
        RingOutAgent roAgent = new RingOutAgent(this);
        roAgent.setActivityFrom("Conference");
        // Records with several numbers call the stored default dial-in number; others call the
        // record's single number.
        if (conferenceRecord.mIsShowChooseDialInNumberIcon) {
            String number = RestConference.getDefaultNumber(ConferenceActivity.this, CurrentUserSettings.getSettings().getCurrentMailboxId(), false);
            roAgent.call(number, null, null, true);
        } else {
            roAgent.call(conferenceRecord.phoneNumber, null, null, true);
        }

        // The join-before-host state logged here comes from the stored record, not from the
        // toggle.
        FlurryTypes.onEvent("Click Join As Host", "Join Before Host",
                conferenceRecord.allowJoinBeforeHost() ? "On" : "Off");
    }

    private void inviteWithTextMessageOrEmail(final boolean inviteWithTextMessage, final boolean allowJoinBeforeHost) {
        // Three paths: offline shows the network dialog; with the feature available the flag is
        // sent first and the invite is created only after the server accepts it; otherwise the
        // invite is created at once with the flag false.
        final ConferenceRecord conferenceRecord = RestConference.getConferenceByMailboxId(this, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);
        if (conferenceRecord == null) {
            MktLog.d(TAG, "Conference record is empty.");
            return;
        }

        if (!NetworkUtils.isRCAvaliable(this)) {
            showNoNetworkErrorDialog();
        } else if (conferenceRecord.featureAllowJoinBeforeHostAvailable()) {
            // Retry reruns this whole method with the same arguments, so the network check and the
            // flag update both happen again.
            final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    inviteWithTextMessageOrEmail(inviteWithTextMessage, allowJoinBeforeHost);
                    dialog.dismiss();
                }
            };

            // joinBeforeHostChanged shows the progress dialog; each branch below hides it.
            mConferenceRequestsSender.joinBeforeHostChanged(allowJoinBeforeHost, new UpdateJoinBeforeHostFlagRequest.ResultCallback() {
                @Override
                public void onSuccess(final boolean allowJoinBeforeHost) {
                	// The UI work is posted to the handler, so it runs on that handler's thread
                	// and is dropped once the activity has been destroyed.
                	postToHandler(new Runnable() {
    					public void run() {
    						updateControl();
                    		hideProgressDialog();
    						if (inviteWithTextMessage) {
    							// The invite uses the value confirmed by the server callback,
    							// which may differ from the toggle state passed in.
    							inviteWithTextMessage(conferenceRecord, allowJoinBeforeHost);
    						} else {
    							inviteWithEmail(conferenceRecord, allowJoinBeforeHost);
    						}
    					};
                    });
                }

                @Override
                public void onNetworkError() {
                	postToHandler(new Runnable() {
                		public void run() {
                			hideProgressDialog();
                    		showUnableToInviteDialog(retryListener);
                		};
                	});
                }

                @Override
                public void onError() {
                	postToHandler(new Runnable() {
                		public void run() {
                			hideProgressDialog();
                            showUnableToInviteDialog(retryListener);
                		};
                	});
                }
            });
        } else {
            // Without the feature, the invite never mentions join before host, so false is passed
            // for logging.
            if (inviteWithTextMessage) {
                inviteWithTextMessage(conferenceRecord, false);
            } else {
                inviteWithEmail(conferenceRecord, false);
            }
        }
    }

    private void inviteWithTextMessage(final ConferenceRecord conferenceRecord, boolean allowJoinBeforeHost) {
    	// If the user left the screen while the flag request ran, no message composer is opened.
    	if (!ActivityUtils.isTopActivity(this, ConferenceActivity.class)) {
    		MktLog.d(TAG, "Conference is not top activity. Cancel launch");
    		return;
    	}

    	CreateNewMessageAgent new_msg_agent = new CreateNewMessageAgent(this);
        String message;
        // A single-number record uses one short template; a multi-number record lists every
        // dial-in number with its city label.
        if (!conferenceRecord.mIsShowChooseDialInNumberIcon) {
            message = getString(R.string.conference_text_messaging, conferenceRecord.getFormatPhoneNumber(), stringCorvetFunc(conferenceRecord.participantCode));
        } else {
            if (mLocationMap.isEmpty()) {
                initLocationMap();
            }
            // The numbers are separated by newlines, which lets the loop below drop whole lines
            // from the end.
            String numbers = conferenceRecord.getMutiFormatPhoneNumberForText(this, mLocationMap);
            message = getString(R.string.conference_text_messaging_invite_with_text_for_ca_account, numbers,
                    stringCorvetFunc(conferenceRecord.participantCode));
            // Whole dial-in lines are dropped from the end until the invite fits in one SMS.
            while (message.length() > 160 && numbers.contains("\n")) {
                numbers = numbers.substring(0, numbers.lastIndexOf('\n'));
                message = getString(R.string.conference_text_messaging_invite_with_text_for_ca_account, numbers,
                        stringCorvetFunc(conferenceRecord.participantCode));
            }
        }
        // The text is cut to 160 characters, one standard SMS. An invite that is still longer
        // loses its tail, possibly in the middle of a number or code.
        if (message.length() > 160) {
            message = message.substring(0, 160);
        }
        // The second argument is a fixed label passed with the message to the message agent.
        new_msg_agent.createNewMessage(message, "Send Text Massage for Invitation for Conference");

        FlurryTypes.onEvent("Click Invite With Text Messaging", "Join Before Host",
                allowJoinBeforeHost ? "On" : "Off");
    }

    private void inviteWithEmail(final ConferenceRecord conferenceRecord, boolean allowJoinBeforeHost) {
    	if (!ActivityUtils.isTopActivity(this, ConferenceActivity.class)) {
    		MktLog.d(TAG, "Conference is not top activity. Cancel launch");
    		return;
    	}

    	// Text and email invites share the same top-activity check and the same choice between
    	// single and multi-number templates.
    	EmailSender emailSender = new EmailSender(this);
        String content;
        if (!conferenceRecord.mIsShowChooseDialInNumberIcon) {
            content = getString(R.string.conference_email_content, conferenceRecord.getFormatPhoneNumber(), stringCorvetFunc(conferenceRecord.participantCode));
        } else {
            if (mLocationMap.isEmpty()) {
                initLocationMap();
            }
            content = getString(R.string.conference_email_content_for_muti_fcc_number, conferenceRecord.getMutiFormatPhoneNumberForEmail(this, mLocationMap),
                    stringCorvetFunc(conferenceRecord.participantCode));
        }
        // No recipients are filled in, so the user picks them in the mail app; a false result
        // means the email could not be handed off and leads to the no-mail dialog.
        boolean isAvailableSendEmail = emailSender.sendEmail(new String[] {}, getString(R.string.conference_email_subject), content, null);

        if (!isAvailableSendEmail) {
            // Failures while building or showing the dialog are logged and otherwise ignored.
            try {
                RcAlertDialog.getBuilder(ConferenceActivity.this).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.setting_no_mail_title)
                        .setMessage(R.string.setting_no_mail_installed).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
            } catch (Exception e) {
                MktLog.e(TAG, e.getMessage());
            }
        }

        FlurryTypes.onEvent("Click Invite With Email", "Join Before Host",
                allowJoinBeforeHost ? "On" : "Off");
    }

    @Override
    public void onRightButtonClicked() {

    }

    @Override
    public void onLeftButtonClicked() {
        // Same exit path as hardware back, with a different action type logged.
        mDismissLog.setActionType(ActivityDismissLog.ActionType.BACK);
        finishActivity();
    }

    @Override
    public void onMenuButtonClicked() {
        // The main menu is opened by whatever receives this broadcast, not by this activity.
        sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU"));
    }

    /**
     * Every exit path comes here, so the dismissal is logged before the scroll-out animation
     * finishes the activity.
     */
    private void finishActivity() {
        mDismissLog.onActivityFinish();
        scrollToFinishActivity();
    }

    /**
     * The fields declared here are set in initUI, except the sender and the progress dialog.
     */
    private View mFccIcon;
    private View mJoinBeforeHostRow;
    private ToggleButton mAllowJoinBeforeHostToggle;
    /**
     * Created with the activity, so its running flag and any deferred update last for the
     * activity's whole life.
     */
    private ConferenceRequestsSender mConferenceRequestsSender = new ConferenceRequestsSender();
    private ProgressDialog mProgressDialog;

    /**
     * Every checked change made while the listener is attached sends the new value. Refreshes from
     * updateControl detach it first, so only user changes reach the server.
     */
    private CompoundButton.OnCheckedChangeListener mAllowJoinBeforeHostChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

            mConferenceRequestsSender.joinBeforeHostChanged(isChecked, new UpdateJoinBeforeHostFlagRequest.ResultCallback() {
                @Override
                public void onSuccess(final boolean allowJoinBeforeHost) {
                	// On success the stored record is reloaded into the views, which sets the
                	// toggle to the stored value without re-sending it.
                	postToHandler(new Runnable() {
                		public void run() {
    	                    FlurryTypes.onEvent("Toggle Join Before Host", "Status",
    	                            allowJoinBeforeHost ? "On" : "Off");
	                    	updateControl();
	                    	hideProgressDialog();
                		};
                	});
                }

                @Override
                public void onNetworkError() {
                	// The callback itself is kept, so a retry from the error dialog reports back
                	// to this same object.
                	final UpdateJoinBeforeHostFlagRequest.ResultCallback callback = this;
                	postToHandler(new Runnable() {
    					public void run() {
    						hideProgressDialog();
    						showJoinBeforeHostErrorDialog(isChecked, callback);
    					};
    				});
                }

                @Override
                public void onError() {
                	final UpdateJoinBeforeHostFlagRequest.ResultCallback callback = this;
                	postToHandler(new Runnable() {
    					public void run() {
    						hideProgressDialog();
    						showJoinBeforeHostErrorDialog(isChecked, callback);
    					};
    				});
                }
            });
        }
    };

    /**
     * Serializes server traffic for conference info. A fetch and a join-before-host update never
     * run at the same time; an update requested during a fetch waits until the fetch completes.
     */
    private class ConferenceRequestsSender {

        /**
         * True while a fetch or a flag update is in flight; a fetch started in that state is
         * skipped rather than queued.
         */
        private AtomicBoolean mNetworkRequestRunning = new AtomicBoolean();
        /**
         * Holds only the latest deferred update; a second change during the same fetch replaces
         * the first, so only the last value is sent.
         */
        private Runnable mUpdateRunnable = null;

        /**
         * A no-op while another request runs, so repeated resumes or network changes do not stack
         * fetches.
         */
        public void fetchConferenceInfo() {
            if (mNetworkRequestRunning.get()) {
                return;
            }

            mNetworkRequestRunning.set(true);

            RestConference.ResultCallback callback = new RestConference.ResultCallback() {
                @Override
                public void onCompletionCalled() {
                    mNetworkRequestRunning.set(false);
                    // The deferred update runs on a new thread once the fetch completes, and the
                    // slot is cleared so it runs only once.
                    if (mUpdateRunnable != null) {
                        MktLog.d(TAG, "Run delay update, after fetching.");
                        (new Thread(mUpdateRunnable, "Thread-Delayed-FCC-Update")).start();

                        mUpdateRunnable = null;
                    }
                }
            };
            // When the request could not be started, completion is called directly, so the flag is
            // cleared and any deferred update still runs.
            if (!RestConference.updateConferenceInfo(CurrentUserSettings.getSettings().getCurrentMailboxId(), callback)) {
                callback.onCompletionCalled();
            }
        }

        /**
         * Offline, it shows the network dialog and returns without calling resultCallback, so
         * callers get no result in that case.
         */
        public void joinBeforeHostChanged(final boolean allowJoinBeforeHost, final UpdateJoinBeforeHostFlagRequest.ResultCallback resultCallback) {
            if (!NetworkUtils.isRCAvaliable(ConferenceActivity.this)) {
                showNoNetworkErrorDialog();
                return;
            } else {
                showProgressDialog();
            }

            MktLog.d(TAG, "Update flag on server side. New value: " + allowJoinBeforeHost);

            // While a fetch is running, the update is postponed until it completes
            if (mNetworkRequestRunning.get()) {
                MktLog.d(TAG, "Delay update request");
                mUpdateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MktLog.d(TAG, "Start delayed update request");
                        sendJoinBeforeHostFlag(allowJoinBeforeHost, resultCallback);
                    }
                };
            } else {
                // A deferred update left from an earlier fetch is discarded before sending
                // directly.
                mUpdateRunnable = null;
                sendJoinBeforeHostFlag(allowJoinBeforeHost, resultCallback);
            }
        }

        private void sendJoinBeforeHostFlag(final boolean allowJoinBeforeHost, final UpdateJoinBeforeHostFlagRequest.ResultCallback resultCallback) {
            // Set before sending, so a fetch started during the update returns early instead of
            // overlapping it.
            mNetworkRequestRunning.set(true);

            RestSession restSession = RestSession.get(CurrentUserSettings.getSettings().getCurrentMailboxId());
            UpdateJoinBeforeHostFlagRequest request = new UpdateJoinBeforeHostFlagRequest(allowJoinBeforeHost, new UpdateJoinBeforeHostFlagRequest.ResultCallback() {
                @Override
                public void onSuccess(boolean allowJoinBeforeHost) {
                    MktLog.d(TAG, "sendJoinBeforeHostFlag().onSuccess()");

                    // Each result clears the flag before forwarding to the caller, so the caller's
                    // reaction, such as a retry, can start a new request.
                    mNetworkRequestRunning.set(false);
                    if (resultCallback != null) {
                        resultCallback.onSuccess(allowJoinBeforeHost);
                    }
                }

                @Override
                public void onNetworkError() {
                    MktLog.d(TAG, "sendJoinBeforeHostFlag().onNetworkError()");

                    mNetworkRequestRunning.set(false);
                    if (resultCallback != null) {
                        resultCallback.onNetworkError();
                    }
                }

                @Override
                public void onError() {
                    MktLog.d(TAG, "sendJoinBeforeHostFlag().onError()");

                    mNetworkRequestRunning.set(false);
                    if (resultCallback != null) {
                        resultCallback.onError();
                    }
                }
            });

            // A request that cannot be sent is reported as onError, so the caller's progress
            // dialog is still hidden and the error dialog shown.
            if (!restSession.sendRequest(request)) {
                MktLog.d(TAG, "sendJoinBeforeHostFlag(). Can't send request.");

                mNetworkRequestRunning.set(false);
                if (resultCallback != null) {
                    resultCallback.onError();
                }
            }
        }

    }

    /**
     * Also registered for this action only, so the action check is a guard. A fetch starts only if
     * the network is reachable at the time of the broadcast.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED".equals(action)) {
                if (NetworkUtils.isRCAvaliable(context)) {
                    mConferenceRequestsSender.fetchConferenceInfo();
                }
            }
        }
    };

}
