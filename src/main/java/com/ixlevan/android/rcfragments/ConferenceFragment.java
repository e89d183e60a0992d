/*
 * Shows the current mailbox's conference dial-in number, host code and participant code from a
 * stored ConferenceRecord. It lets the user join as host, invite by text or email, pick a dial-in
 * number and toggle join-before-host. Every screen refresh goes through updateControl, which
 * rereads the record; it runs at view creation, on changes to the conference_info content URI and
 * after flag updates. Server work for the flag goes through the inner ConferenceRequestsSender,
 * which keeps one request in flight and defers a flag change while a conference fetch runs.
 * Results may arrive on a worker thread, so they are posted back through the shared handler, which
 * onDestroy clears to drop any late results.
 */
package com.ixlevan.android.rcfragments;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.lorsatec.android.restapi.conference.RestConference;
import com.lorsatec.android.restapi.conference.SetDefaultFccNumber;
import com.lorsatec.android.restapi.conference.UpdateJoinBeforeHostFlagRequest;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.conference.ConferencePhoneNumbersDialog;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.EmailSender;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.RCMCopyPopupWindow;
import com.ixlevan.android.utils.ui.widget.RCMSlidingDrawer;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ringcentralapp.android.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the click, long-click and sliding-menu listener for its own views, dispatching on view
 * id or menu state rather than keeping separate listener objects.
 */
public class ConferenceFragment extends RCFragment implements View.OnClickListener,
        View.OnLongClickListener,
        RCMSlidingDrawer.OnOpenOrCloseMenuListener {
    private static final String TAG = "[RC]ConferenceActivity";

    private TextView dialNumberTextView;
    private TextView hostAccessNumberTextView;
    private TextView participantNumberTextView;
    private ProgressDialog mProgressDialog;

    // Time of the last FCC icon click, used to ignore rapid repeated clicks.
    private long fccIconClickInterval = 0;

    /**
     * Last menu state reported by onShowOrHideMenu; each new report is compared with it so the
     * copy popup is hidden only when the state actually changes.
     */
    private int mCurrentMenuState;
    /**
     * Holds at most one copy popup: handleTapEvent hides the old one before creating a new one,
     * and hideCopyPopup nulls the field.
     */
    private RCMCopyPopupWindow mCopyPopup;

    /**
     * Maps each localized city name to the resource id of its label string; filled by
     * initLocationMap wherever it is found empty, and passed to the number picker and the
     * multi-number invite formatters.
     */
    private HashMap<String, Integer> mLocationMap = new HashMap<String, Integer>();

    /**
     * Created in registerReceivers and set to null in unregisterReceivers; postToUi and the
     * content observer check it for null, so work posted after onDestroy is dropped.
     */
    private Handler handler;
    private ContentObserver cob;
    private SetDefaultFccNumberErrorReceiver mSetDefaultFccNumberErrorReceiver;
    /**
     * Refetches conference info when the network-state broadcast arrives and the service is
     * reachable; unregisterReceivers unregisters it and sets it to null.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED".equals(action) && NetworkUtils.isRCAvaliable(context)) {
                mConferenceRequestsSender.fetchConferenceInfo();
            }
        }
    };

    private View joinAsHostButton;
    private View inviteWithTextMessagingButton;

    private View mJoinBeforeHostRow;
    private ToggleButton mAllowJoinBeforeHostToggle;
    private UiTransformer mUiTransformer;
    private View mFccIcon;

    private ConferenceRequestsSender mConferenceRequestsSender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created before registerReceivers, because the network receiver registered there
        // calls fetchConferenceInfo on this object as soon as a broadcast arrives.
        mConferenceRequestsSender = new ConferenceRequestsSender();
        registerReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conference_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
        // initUI must run first, since updateControl writes into the views it looks up.
        updateControl();

        // An intent passed in the fragment arguments takes priority; the hosting activity's intent
        // is the fallback when there are no arguments or no such entry.
        Intent intent = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            intent = bundle.getParcelable("FRAGMENT_ARGUMENT_INTENT");
        }
        if (intent == null) {
            intent = mActivity.getIntent();
        }
        handleFromUri(intent);
    }

    private void initUI(View view) {
        mRCTitleBar = (RCMainTitleBar)view.findViewById(R.id.conference_top_tilte);
        mRCTitleBar.setCurrentScreenName("Conferencing");

        // The transformer works on the activity's content root rather than this fragment's view,
        // and it must exist before layoutCorrection runs on the next line.
        mUiTransformer = new UiTransformer(mActivity.getWindow().getDecorView().findViewById(android.R.id.content), mActivity);
        layoutCorrection();
        mFccIcon = view.findViewById(R.id.fcc_phone_number_list_icon);
        dialNumberTextView = (TextView) view.findViewById(R.id.conference_dial_in_number);
        dialNumberTextView.setOnLongClickListener(this);
        dialNumberTextView.setOnClickListener(this);
        hostAccessNumberTextView = (TextView) view.findViewById(R.id.conference_host_access_number);
        hostAccessNumberTextView.setOnLongClickListener(this);
        hostAccessNumberTextView.setOnClickListener(this);
        participantNumberTextView = (TextView) view.findViewById(R.id.conference_participant_number);
        participantNumberTextView.setOnLongClickListener(this);
        participantNumberTextView.setOnClickListener(this);

        // The email invite view is not kept in a field; onClick routes its clicks by id.
        view.findViewById(R.id.conference_invite_with_email).setOnClickListener(this);

        mJoinBeforeHostRow = view.findViewById(R.id.tableRow4);
        mAllowJoinBeforeHostToggle = (ToggleButton) view.findViewById(R.id.toggle_allow_join_before_host);
        // The toggle gets two listeners: the checked-change listener sends the server update, and
        // onClick has an empty case for the toggle so its clicks don't fall into the copy-popup
        // default.
        mAllowJoinBeforeHostToggle.setOnCheckedChangeListener(mAllowJoinBeforeHostChangeListener);
        mAllowJoinBeforeHostToggle.setOnClickListener(this);

        joinAsHostButton = view.findViewById(R.id.conference_join_as_host);
        joinAsHostButton.setOnClickListener(this);

        inviteWithTextMessagingButton = view.findViewById(R.id.conference_invite_with_text_messaging);
        inviteWithTextMessagingButton.setOnClickListener(this);

        mFccIcon.setOnClickListener(this);
    }

    /**
     * Sends each user change of the toggle to the server through ConferenceRequestsSender.
     * updateControl detaches this listener while it sets the stored value, so only user changes
     * reach it. Every outcome is posted to the UI thread because the request can finish on a
     * worker thread.
     */
    private CompoundButton.OnCheckedChangeListener mAllowJoinBeforeHostChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            mConferenceRequestsSender.joinBeforeHostChanged(isChecked, new UpdateJoinBeforeHostFlagRequest.ResultCallback() {
                @Override
                public void onSuccess(final boolean allowJoinBeforeHost) {
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            // Logs the value the server reported, not the isChecked that was
                            // requested.
                            FlurryTypes.onEvent("Toggle Join Before Host", "Status", allowJoinBeforeHost ? "On" : "Off");
                            updateControl();
                            hideProgressDialog();
                        }
                    });
                }

                @Override
                public void onNetworkError() {
                    // The same callback object goes to the error dialog, so a retry resends the
                    // same isChecked value and reports back through this listener again.
                    final UpdateJoinBeforeHostFlagRequest.ResultCallback callback = this;
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showJoinBeforeHostErrorDialog(isChecked, callback);
                        }
                    });
                }

                @Override
                public void onError() {
                    final UpdateJoinBeforeHostFlagRequest.ResultCallback callback = this;
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showJoinBeforeHostErrorDialog(isChecked, callback);
                        }
                    });
                }
            });
        }
    };

    private void registerReceivers() {
        // Created on the thread running onCreate; it is the target of every postToUi call and of
        // the content observer.
        handler = new Handler();
        cob = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateControl();
                        }
                    });
                }
            }
        };
        // Watches the current mailbox's conference_info URI, descendants included, and the mailbox
        // id is read once at registration.
        mActivity.getContentResolver().registerContentObserver(
                UriHelper.getUri("conference_info",
                        CurrentUserSettings.getSettings().getCurrentMailboxId()),
                true, cob);

        mSetDefaultFccNumberErrorReceiver = new SetDefaultFccNumberErrorReceiver();
        mActivity.registerReceiver(mSetDefaultFccNumberErrorReceiver, new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_SET_FCC_DEFAULT_NUMBER_FAILED_BROADCAST"));
        mActivity.registerReceiver(mNetworkReceiver, new IntentFilter("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED"));
    }

    private void unregisterReceivers() {
        // Each resource is released and its field set to null, so a second call releases nothing
        // twice.
        if (handler != null) {
            try {
                // Drops any queued updateControl or result runnables so none of them touches the
                // views after destruction; a failure here is only logged.
                handler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                MktLog.e(TAG, "handler removeCallbacksAndMessages", e);
            }
            handler = null;
        }
        if (cob != null) {
            mActivity.getContentResolver().unregisterContentObserver(cob);
            cob = null;
        }
        if (mSetDefaultFccNumberErrorReceiver != null) {
            mActivity.unregisterReceiver(mSetDefaultFccNumberErrorReceiver);
            mSetDefaultFccNumberErrorReceiver = null;
        }
        if (mNetworkReceiver != null) {
            mActivity.unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }
    private void handleFromUri(Intent intent) {
        // Only an explicit true extra triggers the action, because a missing extra defaults to
        // false. performClick sends it through onClick exactly like a user tap.
        if (intent != null && intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_JOIN_FCC_FROM_SCHEME", false) == true) {
            joinAsHostButton.performClick();
        }
    }

    /**
     * Inserts a space after every third character except the last one, so "123456789" becomes "123
     * 456 789", "1234" becomes "123 4" and an empty string stays empty. str must be non-null,
     * because its length is read directly.
     */
    private static String stringCorvetFunc(String str) {
        StringBuilder strFormat = new StringBuilder();
        int len = str.length();
        int temp;
        for (int i = 0; i < len; i++) {
            temp = (i + 1) % 3;
            strFormat.append(str.charAt(i));
            if (0 == temp && i != len - 1) {
                strFormat.append(" ");
            }
        }

        return strFormat.toString();
    }

    @Override
    public void onProcessUriScheme(boolean isTurnByScheme, Intent intent) {
        if (isTurnByScheme) {
            handleFromUri(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Invite via text messaging is hidden if user has no text permission.
        boolean hasTextPermission = TextPermissionControl.getInstance().isAccountHasTextPermission(mActivity);
        // INVISIBLE rather than GONE keeps the button's space in the layout, and the permission is
        // rechecked on every resume.
        inviteWithTextMessagingButton.setVisibility(hasTextPermission ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy so the handler is cleared and pending posts are removed
        // before the fragment is torn down.
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait or landscape values reapply the margin; any other orientation value, such
        // as undefined, is ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutCorrection();
        }

    }

    private void layoutCorrection() {
        // Only tablets get the large bottom margin on the bottom button panel; otherwise the
        // layout's own margin stays.
        if (ActivityUtils.isTablet()) {
            mUiTransformer.setBottomMargin(R.id.conference_bottom_button_panel, R.dimen.default_button_large_margin_top_bottom);
        }
    }


    private void updateControl() {
        // Rereads the record from storage on every call, so the views show whatever was last
        // saved; with no record, every view keeps its current content.
        ConferenceRecord conferenceRecord
                = RestConference.getConferenceByMailboxId(mActivity, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);
        if (conferenceRecord != null) {
            // When a dial-in number can be chosen, the stored default number is shown; otherwise
            // the picker icon is hidden and the record's own formatted number is shown.
            if (conferenceRecord.mIsShowChooseDialInNumberIcon) {
                dialNumberTextView.setText(RestConference.getDefaultNumber(mActivity,CurrentUserSettings.getSettings().getCurrentMailboxId(),true));
            } else {
                mFccIcon.setVisibility(View.GONE) ;
                dialNumberTextView.setText(conferenceRecord.getFormatPhoneNumber());
            }
            // Both codes are grouped in threes by stringCorvetFunc, the same formatting the
            // invites use.
            hostAccessNumberTextView.setText(stringCorvetFunc(conferenceRecord.hostCode));
            participantNumberTextView.setText(stringCorvetFunc(conferenceRecord.participantCode));

            mJoinBeforeHostRow.setVisibility(conferenceRecord.featureAllowJoinBeforeHostAvailable() ? View.VISIBLE : View.GONE);
            // The listener is detached while the stored value is set, so restoring it here sends
            // no server update, and it is reattached for user changes. The cancel and OK paths of
            // the error dialogs rely on this to revert a toggle that was flipped but never saved.
            mAllowJoinBeforeHostToggle.setOnCheckedChangeListener(null);
            mAllowJoinBeforeHostToggle.setChecked(conferenceRecord.allowJoinBeforeHost());
            mAllowJoinBeforeHostToggle.setOnCheckedChangeListener(mAllowJoinBeforeHostChangeListener);
        }
    }

    @Override
    public void onShowOrHideMenu(int openOrClose) {
        if (mCurrentMenuState != openOrClose) {
            hideCopyPopup();
        }
        mCurrentMenuState = openOrClose;
    }

    private void showChangeDialInNumberErrorDialog(boolean isNetWorkError) {
        // Network errors get their own message and every other failure gets the generic one; both
        // share the same title.
        int errorMessage = R.string.set_default_number_other_reason_unsuccessful;
        if (isNetWorkError) {
            errorMessage = R.string.set_default_number_no_network_dialog_message;
        }

        RcAlertDialog.getBuilder(mActivity)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.set_default_number_no_network_dialog_title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.set_default_number_no_network_dialog_ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void showNoNetworkErrorDialog() {
        RcAlertDialog.getBuilder(mActivity)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.sso_no_network_title)
                .setMessage(R.string.sso_no_network_content)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK calls updateControl, which resets the toggle to the stored value
                        // after a change that could not be sent.
                        updateControl();
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * The dialog is not cancelable, so the user must choose. Retry resends the same value with the
     * same callback; cancel reverts the toggle from the stored record.
     */
    private void showJoinBeforeHostErrorDialog(final boolean allowJoinBeforeHost, final UpdateJoinBeforeHostFlagRequest.ResultCallback callback) {
        RcAlertDialog.getBuilder(mActivity)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.conference_enable_join_before_host_error_title)
                .setMessage(R.string.conference_enable_join_before_host_error_content)
                .setPositiveButton(R.string.dialog_btn_retry, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mConferenceRequestsSender.joinBeforeHostChanged(allowJoinBeforeHost, callback);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        updateControl();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * The caller supplies the retry action, and cancel reverts the toggle from the stored record.
     * Back presses and outside touches do not close the dialog.
     */
    private void showUnableToInviteDialog(final DialogInterface.OnClickListener retryListener) {
        RcAlertDialog.getBuilder(mActivity)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.conference_unable_to_invite_title)
                .setMessage(R.string.conference_unable_to_invite_content)
                .setPositiveButton(R.string.dialog_btn_retry, retryListener)
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateControl();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * With no REST session for the current mailbox, nothing is sent and only an error is logged. A
     * send that fails logs the request's result code and its message from RestApiErrorCodes.
     * Neither case is shown to the user from here.
     */
    private void setDefaultNumberInServer(String dialNumber) {
        SetDefaultFccNumber request = new SetDefaultFccNumber(dialNumber);
        RestSession api = RestSession.get(CurrentUserSettings.getSettings(mActivity).getCurrentMailboxId());
        if (null == api) {
            MktLog.e(TAG, "DND failed: error -202 Invalid Session State");
            return;
        }

        if (!api.sendRequest(request)) {
            int error_code = request.getResult();
            MktLog.e(TAG, "DND failed: error " + error_code + ": " + RestApiErrorCodes.getMsg(error_code));
        }
    }

    /**
     * Keys are the localized city strings, so the map's contents depend on the current locale's
     * text; values are the resource ids of the matching labels.
     */
    private void initLocationMap() {
        mLocationMap.put(getString(R.string.fcc_number_city_toronto),
                R.string.fcc_number_city_toronto_label);

        mLocationMap.put(getString(R.string.fcc_number_city_montreal),
                R.string.fcc_number_city_montreal_label);

        mLocationMap.put(getString(R.string.fcc_number_city_saskatoon),
                R.string.fcc_number_city_saskatoon_label);

        mLocationMap.put(getString(R.string.fcc_number_city_calgary),
                R.string.fcc_number_city_calgary_label);

        mLocationMap.put(getString(R.string.fcc_number_city_winnipeg),
                R.string.fcc_number_city_winnipeg_label);

        mLocationMap.put(getString(R.string.fcc_number_city_vancouver),
                R.string.fcc_number_city_vancouver_label);
    }

    private void handleTapEvent(View view) {
        // Hides any existing popup first so that only one copy popup is ever open, then anchors a
        // new one at the tapped view.
        hideCopyPopup();
        mCopyPopup = new RCMCopyPopupWindow(mActivity);
        mCopyPopup.showPopupWindow(view, getResources().getColor(R.color.text_color_main));
    }

    private void hideCopyPopup() {
        if (mCopyPopup != null) {
            mCopyPopup.hidePopupWindow();
            mCopyPopup = null;
        }
    }

    private void showProgressDialog() {
        // Built once and then reused. The user cannot cancel it, so it stays up until a result
        // callback calls hideProgressDialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.please_wait_unencryption));
        }
        // Skips show when the dialog is already visible, so back-to-back requests don't stack
        // dialogs.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reads the field into a local so that unregisterReceivers nulling it between the check and
     * the post cannot cause a NullPointerException. Once the field is null, the runnable is
     * silently dropped.
     */
    private void postToUi(Runnable runnable) {
        Handler h = handler;
        if (h != null) {
            h.post(runnable);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press shows the copy popup, and returning false leaves the long click unconsumed.
        handleTapEvent(v);
        return false;
    }

    /**
     * Handles the failure broadcast for setting the default dial-in number. It resets the text to
     * the stored default, undoing a number the picker showed before the server answered, and then
     * shows the generic failure dialog.
     */
    private class SetDefaultFccNumberErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dialNumberTextView.setText(RestConference.getDefaultNumber(mActivity,
                    CurrentUserSettings.getSettings(mActivity).getCurrentMailboxId(), true));
            showChangeDialInNumberErrorDialog(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.conference_invite_with_text_messaging:
                // Both invite paths pass the toggle's current state, which is written to the
                // server before the invite goes out.
                inviteWithTextMessageOrEmail(true, mAllowJoinBeforeHostToggle.isChecked());
                break;
            case R.id.conference_invite_with_email:
                inviteWithTextMessageOrEmail(false, mAllowJoinBeforeHostToggle.isChecked());
                break;
            case R.id.conference_join_as_host:
                joinAsHost();
                break;
            case R.id.fcc_phone_number_list_icon:
                showConferencePhoneNumberDialog();
                break;
            case R.id.toggle_allow_join_before_host:
                // Do nothing. Current value is already toggled.
                break;
            default:
                // The remaining clicks come from the three number text views, which show the copy
                // popup just as a long press does.
                handleTapEvent(v);
                break;
        }
    }

    private void showConferencePhoneNumberDialog() {
        final ConferenceRecord conferenceRecord
                = RestConference.getConferenceByMailboxId(mActivity, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);
        if (conferenceRecord == null) {
            MktLog.d(TAG, "Conference record is empty.");
            return;
        }
        // Every click, ignored or not, updates the stored time. Clicks at 0, 400 and 900 ms open
        // the dialog only at 0, because each gap is under 600 ms; a click at 1600 opens it again.
        // Math.abs makes a clock moved backwards also count as a gap.
        long now = System.currentTimeMillis();
        // Ignore a click that follows the previous one too closely.
        if (Math.abs(now - fccIconClickInterval) < 600) {
            fccIconClickInterval = now;
            return;
        } else {
            fccIconClickInterval = now;
            if (mLocationMap.isEmpty()) {
                initLocationMap();
            }


            final ConferencePhoneNumbersDialog dialog = new ConferencePhoneNumbersDialog(mActivity, mLocationMap);

            // On dismiss, index 0 leaves the number as it is and runs only the dialog's own
            // dismiss handling. Any other choice is applied if the service is reachable; otherwise
            // the network error dialog is shown.
            dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    if (dialog.getSelectItemIndex() == 0) {
                        dialog.onDismiss(dialogInterface);
                    } else {

                        if (!NetworkUtils.isRCAvaliable(mActivity)) {
                            showChangeDialInNumberErrorDialog(true);
                        } else {
                            FlurryTypes.onEvent("Choose FCC Dial-in Number", "Dial-in Number", dialog.getChooseNumber());
                            // The text is updated before the server request is sent; a later
                            // failure broadcast resets it through
                            // SetDefaultFccNumberErrorReceiver.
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
    }

    private void joinAsHost() {
        ConferenceRecord conferenceRecord
                = RestConference.getConferenceByMailboxId(mActivity, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);
        if (conferenceRecord == null) {
            MktLog.d(TAG, "Conference record is empty.");
            return;
        }
        // Sets the conference key in in-memory preferences before the call is placed through
        // RingOutAgent, which is tagged as coming from Conference.
        InMemoryPreferences properties = new InMemoryPreferences(mActivity);
        properties.setConferenceKey(true);
        RingOutAgent roAgent = new RingOutAgent(mActivity);
        roAgent.setActivityFrom("Conference");

        // When a number can be chosen, the stored default number is dialed, read here with the
        // flag false where the display paths pass true; otherwise the record's own phoneNumber is
        // dialed.
        if (conferenceRecord.mIsShowChooseDialInNumberIcon) {
            String choosedFccNumber = RestConference.getDefaultNumber(mActivity,
                    CurrentUserSettings.getSettings().getCurrentMailboxId(), false);
            roAgent.call(choosedFccNumber, null, null, true);
        } else {
            roAgent.call(conferenceRecord.phoneNumber, null, null, true);
        }

        FlurryTypes.onEvent("Click Join As Host", "Join Before Host", conferenceRecord.allowJoinBeforeHost() ? "On" : "Off");
    }

    private void inviteWithTextMessageOrEmail(final boolean inviteWithTextMessage, final boolean allowJoinBeforeHost) {
        final ConferenceRecord conferenceRecord =
                RestConference.getConferenceByMailboxId(mActivity, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);
        if (conferenceRecord == null) {
            MktLog.d(TAG, "Conference record is empty.");
            return;
        }

        // Checked before the feature test, so an invite without network reaches neither branch.
        if (!NetworkUtils.isRCAvaliable(mActivity)) {
            showNoNetworkErrorDialog();
            return;
        }

        // When the feature exists, the toggle state is written to the server first and the invite
        // is sent only after that succeeds. On any failure, the dialog's retry reruns this whole
        // method with the same arguments, including the record and network checks.
        if (conferenceRecord.featureAllowJoinBeforeHostAvailable()) {
            final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    inviteWithTextMessageOrEmail(inviteWithTextMessage, allowJoinBeforeHost);
                    dialog.dismiss();
                }
            };
            mConferenceRequestsSender.joinBeforeHostChanged(allowJoinBeforeHost, new UpdateJoinBeforeHostFlagRequest.ResultCallback() {
                @Override
                public void onSuccess(boolean allowJoinBeforeHost) {
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            updateControl();
                            hideProgressDialog();
                            if (inviteWithTextMessage) {
                                inviteWithTextMessage(conferenceRecord, allowJoinBeforeHost);
                            } else {
                                inviteWithEmail(conferenceRecord, allowJoinBeforeHost);
                            }
                        }
                    });
                }

                @Override
                public void onNetworkError() {
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showUnableToInviteDialog(retryListener);
                        }
                    });
                }

                @Override
                public void onError() {
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showUnableToInviteDialog(retryListener);
                        }
                    });
                }
            });
        } else {
            // Without the feature, no server call is made and the invite reports join-before-host
            // as off.
            if (inviteWithTextMessage) {
                inviteWithTextMessage(conferenceRecord, false);
            } else {
                inviteWithEmail(conferenceRecord, false);
            }
        }
    }

    private void inviteWithTextMessage(ConferenceRecord conferenceRecord, boolean allowJoinBeforeHost) {
        CreateNewMessageAgent new_msg_agent = new CreateNewMessageAgent(mActivity);

        String message;
        if (!conferenceRecord.mIsShowChooseDialInNumberIcon) {
            message =
                    getString(R.string.conference_text_messaging,
                            conferenceRecord.getFormatPhoneNumber(),
                            ConferenceFragment.stringCorvetFunc(conferenceRecord.participantCode));
        } else {
            if (mLocationMap.isEmpty()) {
                initLocationMap();
            }

            // Builds a multi-line list of numbers with city labels looked up in mLocationMap.
            String numbers = conferenceRecord.getMutiFormatPhoneNumberForText(mActivity, mLocationMap);
            message = getString(R.string.conference_text_messaging_invite_with_text_for_ca_account,
                    numbers,
                    ConferenceFragment.stringCorvetFunc(conferenceRecord.participantCode));
            // Whole dial-in lines are dropped from the end until the invite fits in one SMS.
            while (message.length() > 160 && numbers.contains("\n")) {
                // Example: with three number lines and a 190-character message, the third line is
                // cut first. If the message is still over 160, the second line goes too, and the
                // loop stops once it fits or a single line is left.
                numbers = numbers.substring(0, numbers.lastIndexOf('\n'));
                message = getString(R.string.conference_text_messaging_invite_with_text_for_ca_account,
                        numbers,
                        ConferenceFragment.stringCorvetFunc(conferenceRecord.participantCode));
            }
        }

        // The text is truncated to 160 characters.
        int maxLength = 160;
        // Final cap for the single-number text and for a message that is still too long with one
        // number line; characters past 160 are cut wherever they fall.
        if (message.length() > maxLength)
            message = message.substring(0, maxLength);

        new_msg_agent.createNewMessage(message, "Send Text Massage for Invitation for Conference");

        FlurryTypes.onEvent("Click Invite With Text Messaging", "Join Before Host", allowJoinBeforeHost ? "On" : "Off");
    }

    private void inviteWithEmail(ConferenceRecord conferenceRecord, boolean allowJoinBeforeHost) {
        EmailSender emailSender = new EmailSender(mActivity);
        String messgeConten = "";
        if (!conferenceRecord.mIsShowChooseDialInNumberIcon) {
            messgeConten =
                    getString(R.string.conference_email_content,
                            conferenceRecord.getFormatPhoneNumber(),
                            ConferenceFragment.stringCorvetFunc(conferenceRecord.participantCode));
        } else {
            if (mLocationMap.isEmpty()) {
                initLocationMap();
            }
            messgeConten =
                    getString(R.string.conference_email_content_for_muti_fcc_number,
                            conferenceRecord.getMutiFormatPhoneNumberForEmail(mActivity, mLocationMap),
                            ConferenceFragment.stringCorvetFunc(conferenceRecord.participantCode));
        }
        // No recipients are preset. A false return is treated as no mail app being available, and
        // the dialog below says so.
        boolean isAvailableSendEmail = emailSender.sendEmail(
                new String[]{},
                getString(R.string.conference_email_subject), messgeConten, null);
        if (!isAvailableSendEmail) {
            // A failure to show the dialog is logged rather than rethrown, so the analytics event
            // below still fires.
            try {
                RcAlertDialog.getBuilder(mActivity)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setTitle(R.string.setting_no_mail_title)
                        .setMessage(R.string.setting_no_mail_installed)
                        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create().
                        show();
            } catch (Exception e) {
                MktLog.e(TAG, e.getMessage());
            }
        }

        FlurryTypes.onEvent("Click Invite With Email", "Join Before Host", allowJoinBeforeHost ? "On" : "Off");
    }

    /**
     * Coordinates the conference fetch and the join-before-host updates through a single running
     * flag. A flag change that arrives while a request runs is stored in mUpdateRunnable instead
     * of being sent, and the fetch's completion starts it. Only the latest stored change is kept,
     * so toggling on and then off during a fetch sends only off.
     */
    private class ConferenceRequestsSender {
        private AtomicBoolean mNetworkRequestRunning;
        private Runnable mUpdateRunnable;

        public ConferenceRequestsSender() {
            mNetworkRequestRunning = new AtomicBoolean();
            mUpdateRunnable = null;
        }

        public void joinBeforeHostChanged(final boolean allowJoinBeforeHost, final UpdateJoinBeforeHostFlagRequest.ResultCallback resultCallback) {
            // Without network, only the no-network dialog is shown: resultCallback is never called
            // and no progress dialog appears.
            if (!NetworkUtils.isRCAvaliable(mActivity)) {
                showNoNetworkErrorDialog();
                return;
            }

            // The progress dialog is shown even when the send is deferred, and it stays until a
            // callback hides it.
            showProgressDialog();
            MktLog.d(TAG, "Update flag on server side. New value: " + allowJoinBeforeHost);
            if (mNetworkRequestRunning.get()) {
                MktLog.d(TAG, "Delay update request");
                // Started later on a new worker thread by fetchConferenceInfo's completion
                // callback, which is why results must be posted to the UI thread.
                mUpdateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MktLog.d(TAG, "Start delayed update request");
                        sendJoinBeforeHostFlag(allowJoinBeforeHost, resultCallback);
                    }
                };
            } else {
                // Clears any stale deferred change before sending this one directly.
                mUpdateRunnable = null;
                sendJoinBeforeHostFlag(allowJoinBeforeHost, resultCallback);
            }
        }

        public void fetchConferenceInfo() {
            // Skips the fetch while any request runs, so overlapping network broadcasts start at
            // most one fetch.
            if (!mNetworkRequestRunning.get()) {
                mNetworkRequestRunning.set(true);
                final RestConference.ResultCallback callback = new RestConference.ResultCallback() {

                    @Override
                    public void onCompletionCalled() {
                        // Clears the running flag before starting a deferred update, which sets it
                        // again in sendJoinBeforeHostFlag.
                        mNetworkRequestRunning.set(false);
                        if (mUpdateRunnable != null) {
                            MktLog.d(TAG, "Run delay update, after fetching.");
                            new Thread(mUpdateRunnable, "Thread-Delayed-FCC-Update").start();
                            mUpdateRunnable = null;
                        }
                    }
                };
                // A false return means no fetch was started and no completion will arrive, so the
                // callback is run here to clear the flag and release any deferred update.
                if (!RestConference.updateConferenceInfo(CurrentUserSettings.getSettings().getCurrentMailboxId(), callback)) {
                    callback.onCompletionCalled();
                }
            }
        }

        private void sendJoinBeforeHostFlag(final boolean allowJoinBeforeHost, final UpdateJoinBeforeHostFlagRequest.ResultCallback resultCallback) {
            // Set before sending. Each wrapped outcome below clears it before forwarding, and a
            // failed send clears it as well.
            mNetworkRequestRunning.set(true);
            RestSession restSession = RestSession.get(CurrentUserSettings.getSettings().getCurrentMailboxId());
            // Wraps the caller's callback so that the running flag is cleared whatever the
            // outcome; a null resultCallback is allowed and simply skips forwarding.
            UpdateJoinBeforeHostFlagRequest request = new UpdateJoinBeforeHostFlagRequest(allowJoinBeforeHost, new UpdateJoinBeforeHostFlagRequest.ResultCallback() {
                @Override
                public void onSuccess(boolean newValue) {
                    MktLog.d(TAG, "sendJoinBeforeHostFlag().onSuccess()");
                    mNetworkRequestRunning.set(false);
                    if (resultCallback != null) {
                        resultCallback.onSuccess(newValue);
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
            // With no session, nothing is sent, and this is handled like a failure to send.
            if (restSession == null || !restSession.sendRequest(request)) {
                MktLog.d(TAG, "sendJoinBeforeHostFlag(). Can't send request.");
                mNetworkRequestRunning.set(false);
                // The caller sees onError, the same path as a server error, so its error dialog
                // and retry still apply.
                if (resultCallback != null) {
                    resultCallback.onError();
                }
            }
        }
    }
}
