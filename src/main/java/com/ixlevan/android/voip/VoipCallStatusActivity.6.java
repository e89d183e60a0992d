package com.ixlevan.android.voip;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.sip.client.CompletionInfo;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ringcentralapp.android.R;
import java.util.HashMap;
import java.util.Map;

public class VoipCallStatusActivity extends SwipeBackActivity {

    private int mDisplayOrientation;
    private long mBadSignalStartTime;

    private TimeoutHandler mTimeoutHandler;
    public HashMap<Long, Boolean> mStartRecordingState = new HashMap<Long, Boolean>();
    public HashMap<Long, Boolean> mEndRecordingState = new HashMap<Long, Boolean>();
    private ImageView mQualityImageView;
    private boolean mDialpadShown = false;
    private Button mBtnDialpad;
    private String mFlipToast;
    private ProximityUtils proximity;
    private TelephonyCall currentTelephonyCall;
    private UiTransformer mUiTransformer;
    private int mQualityLevel = 3;
    private Dialog mErrorDialog = null;
    private Dialog mPSTNDialog = null;
    private long mPSTNDialogCallId = -1;
    private boolean mDialogShowing = false;

    /**
     * Posts a delayed message for the given "what" code. Only one such message is pending at a
     * time; a new call replaces the old one and restarts the timer with the new delay.
     */
    private void sendSetRecordingBroadcast(int broadcast, long delay, long obj) {
        // The message is taken before the pending ones of the same kind are removed, and sent
        // after, so only this latest request stays queued.
        Message msg = mTimeoutHandler.obtainMessage(broadcast, obj);
        // Any earlier message of the same kind still waiting is dropped, so repeated calls restart
        // the delay instead of stacking up.
        mTimeoutHandler.removeMessages(broadcast);
        mTimeoutHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * A Wi-Fi network that is still connecting already counts as Wi-Fi for the status text. The
     * four strings cover Wi-Fi or mobile data, each with and without a local dialer.
     */
    private String getDisplayText() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State networkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        boolean isWifi = (networkState == NetworkInfo.State.CONNECTED ||
            networkState == NetworkInfo.State.CONNECTING);

        String status = "";
        if (NetworkUtils.HasLocalDialer(this)) {
            status = isWifi ? getString(R.string.voip_call_text_on_wifi_mode_for_device_with_call_capability)
                : getString(R.string.voip_call_text_on_3g_mode_for_device_with_call_capability);
        } else {
            status = isWifi ? getString(R.string.voip_call_text_on_wifi_mode_for_device_without_call_capability)
                : getString(R.string.voip_call_text_on_3g_mode_for_device_without_call_capability);
        }
        return status;
    }

    // Hangs up the transferred call if it is still present after the transfer delay
    private class TransferCompleteRunnable implements Runnable {
        long mTransferedFrom;

        TransferCompleteRunnable(long from) {
            mTransferedFrom = from;
        }

        @Override
        public void run() {
            // This removal comes before the early returns, so the id is cleared even when nothing
            // else is done.
            mInTransferOperation.remove(mTransferedFrom);
            // If an error dialog is open for this call, the call is left alone and the dialog
            // handles it.
            if (mErrorDialogCallId == mTransferedFrom) {
                return;
            }

            TelephonyCall call = PhoneManager.getTelephonyCallById(mTransferedFrom);
            // If the call has already gone, for example because the transfer completed, there is
            // nothing to hang up.
            if (call == null) {
                return;
            }

            // The count is taken before hangUp(), so a value of 1 means the call just hung up was
            // the only one left.
            int nCalls = PhoneManager.activeCalls().size();
            call.hangUp();

            // check if there is only one call
            if (nCalls == 1) {
                // finish activity
                MktLog.w("[RC]VoipCallStatusActivity", "Transfer failed , End call and Finish activity. No more active calls.");
                // Sent only when no other call remains, so the screen ends with the call instead
                // of staying open with nothing active.
                CompletionInfo info = new CompletionInfo(true, true, 1, 0, 0, null,
                    false);
                sendMessage(info);
            }
        }
    }

    /**
     * Ids 1001 to 1004 map to the park, record, flip and transfer permission errors. Any other id
     * goes to the default handling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1001) {
            return showPermissionErrorMessageDialog(this, getResources().getString(R.string.park));
        } else if (id == 1002) {
            return showPermissionErrorMessageDialog(this, getResources().getString(R.string.record));
        } else if (id == 1003) {
            return showPermissionErrorMessageDialog(this, getResources().getString(R.string.flip));
        } else if (id == 1004) {
            return showPermissionErrorMessageDialog(this, getResources().getString(R.string.transfer));
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * The control name is used as-is in the title and lower-cased in the message text.
     */
    private Dialog showPermissionErrorMessageDialog(Context context, String call_control_type) {
        return RcAlertDialog.getBuilder(context)
            .setTitle(getResources().getString(R.string.call_control_error_messages_title, call_control_type))
            .setMessage(getResources().getString(R.string.call_control_error_messages,
                call_control_type.toLowerCase()))
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mDialogShowing = false;
                        dialog.dismiss();
                    }
                })
            .setOnCancelListener(mOnDialogCancelListener)
            .create();
    }

    /**
     * The created dialog is kept in mErrorDialog until OK is pressed. It is not cleared on cancel
     * here, which mOnDialogCancelListener handles.
     */
    private Dialog showCallControlErrorMessageDialog(Context context, int error_title,
                                                    int error_text) {
        mErrorDialog = RcAlertDialog.getBuilder(context)
            .setTitle(getResources().getString(error_title))
            .setMessage(getResources().getString(error_text))
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mErrorDialog = null;
                        mDialogShowing = false;
                        dialog.dismiss();
                    }
                })
            .setOnCancelListener(mOnDialogCancelListener)
            .create();
        return mErrorDialog;
    }

    /**
     * Builds the dialog that offers moving the call to the carrier network. It shows the device
     * number in local format when that number parses as valid, and the raw number otherwise.
     */
    private Dialog showPSTNDialog(Context context) {

        String deviceNumber = DeviceUtils.getDeviceNumber(context);
        ContactPhoneNumber cpn = new ContactPhoneNumber(deviceNumber);
        if (cpn.isValid) {
            deviceNumber = cpn.getLocalCanonical();
        }

        mPSTNDialog = RcAlertDialog
            .getBuilder(context)
            .setTitle(getResources().getString(R.string.alert_title_for_voip_call_to_pstn))
            .setMessage(
                getResources().getString(R.string.alert_content_for_voip_call_to_pstn,
                    deviceNumber))
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_title_switch,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        addSwitchToCarrierFlurry();

                        switchToCarrier();

                        dialog.dismiss();
                        mPSTNDialog = null;
                        mPSTNDialogCallId = -1;
                    }
                })
            .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // While the activity is finishing, only the dialog state is cleared. The
                    // bad-signal timer is reset to 0 so that measuring starts over after a
                    // refusal.
                    if (!isActivityFinishing()) {
                        mBadSignalStartTime = 0l;
                        mDialogShowing = false;
                    }
                    dialog.dismiss();
                    mPSTNDialog = null;
                    mPSTNDialogCallId = -1;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling, unlike "Cancel", keeps mBadSignalStartTime. If quality is still
                    // at level 1 or below, message 5 is queued again after 15000 ms so the offer
                    // can come back.
                    if (!isActivityFinishing()) {
                        mDialogShowing = false;
                        mPSTNDialog = null;
                        mPSTNDialogCallId = -1;
                        if (mQualityLevel <= 1) {
                            mTimeoutHandler.sendEmptyMessageDelayed(5,
                                15000);
                        }
                    }
                }
            }).create();

        // The dialog is tied to the call that was current when it was built. The id stays -1 if
        // there was no call.
        if (currentTelephonyCall != null) {
            mPSTNDialogCallId = currentTelephonyCall.getId();
        }

        return mPSTNDialog;
    }

    public void setDialogShowing(boolean showing) {
        mDialogShowing = showing;
    }

    /**
     * Returns true only when a transfer was actually requested. Nothing happens once the activity
     * is finishing or the call is already FINISHED or TERMINATED.
     */
    private boolean switchToCarrier() {
        boolean success = false;
        if (!isActivityFinishing()
            && currentTelephonyCall.state() != CallState.FINISHED
            && currentTelephonyCall.state() != CallState.TERMINATED) {
            String deviceNumber = DeviceUtils.getDeviceNumber(this);
            // The device number must pass validation before transferring; otherwise the call stays
            // on VoIP and false is returned.
            if (TransferNumberValidation.validateNumber(this, deviceNumber)) {
                currentTelephonyCall.transfer(deviceNumber);
                success = true;
                // The Handler is bound to the calling thread's looper. The runnable hangs up the
                // original call 2000 ms later if it is still present.
                final Handler handler = new Handler();
                final TransferCompleteRunnable transferCompleteRunnable = new TransferCompleteRunnable(currentTelephonyCall.getId());
                handler.postDelayed(transferCompleteRunnable, 2000);
            }
        }
        return success;
    }

    /**
     * Returns null when there is no current call. The analytics maps below then carry a null "Call
     * Type".
     */
    private String getCurrentCallType() {
        if (currentTelephonyCall == null) {
            return null;
        }
        return currentTelephonyCall.callInfo().isIncoming() ? "Incoming Call" : "Outgoing call";
    }


    /**
     * No-op when the state already matches, so the call-info view is not switched twice.
     */
    private void toggleDialpadBtn(boolean isSelected) {
        if (mDialpadShown != isSelected) {
            mDialpadShown = isSelected;
            mBtnDialpad.setSelected(mDialpadShown);
            switchCallInfoView();
        }
    }

    /**
     * Unknown call ids read as false. The same applies to getEndRecordingState().
     */
    public boolean getStartRecordingState(long callId) {
        boolean mStartRecordBtnState = false;
        if (mStartRecordingState.containsKey(callId)) {
            mStartRecordBtnState = mStartRecordingState.get(callId);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "getStartRecordingState() callId :" + callId + "::start recording state:" + mStartRecordBtnState);
        return mStartRecordBtnState;
    }

    /**
     * Overwrites any earlier value for the id. The old value is read only for the log line.
     */
    public void setStartRecordingState(long callId, boolean b) {
        boolean mStartRecordBtnState = false;
        if (mStartRecordingState.containsKey(callId)) {
            mStartRecordBtnState = mStartRecordingState.get(callId);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "setStartRecordingState() callId :" + callId + "::start recording old state:" +
            mStartRecordBtnState + "::start recording new state:" + b);
        mStartRecordingState.put(callId, b);
    }

    public boolean getEndRecordingState(long callId) {
        boolean mEndRecordBtnState = false;
        if (mEndRecordingState.containsKey(callId)) {
            mEndRecordBtnState = mEndRecordingState.get(callId);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "getEndRecordingState() callId :" + callId + "::end recording state:" + mEndRecordBtnState);
        return mEndRecordBtnState;
    }

    public void setEndRecordingState(long callId, boolean b) {
        boolean mEndRecordBtnState = false;
        if (mEndRecordingState.containsKey(callId)) {
            mEndRecordBtnState = mEndRecordingState.get(callId);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "setEndRecordingState() callId :" + callId + "::end recording old state:" +
            mEndRecordBtnState + "::end recording new state:" + b);
        mEndRecordingState.put(callId, b);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MktLog.i("[RC]VoipCallStatusActivity", "onRestart(): starting...");
        // check for changes in orientation
        int orientation = DeviceUtils.getDisplayOrientation(this);
        // The orientation may have changed while the activity was stopped, so the layout is
        // rebuilt here only on a mismatch.
        if (orientation != mDisplayOrientation) {
            QaLog.i("[RC]VoipCallStatusActivity", "onRestart(): orientation changed: " + orientation);
            buildLayout(orientation);
        }
        MktLog.i("[RC]VoipCallStatusActivity", "onRestart(): finished");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // check for changes in orientation
        int orientation;
        // If the new configuration does not report an orientation, it is calculated from the
        // display instead.
        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            orientation = newConfig.orientation;
        } else {
            orientation = DeviceUtils.calcDisplayOrientation(this);
        }

        // The layout is rebuilt only when orientation really changed, which avoids resetting
        // controls on other configuration changes.
        if (orientation != mDisplayOrientation) {
            QaLog.i("[RC]VoipCallStatusActivity", "configurationChanged(): orientation changed; rebuild");
            buildLayout(orientation);
            updateControls(null, false);
            if (null != proximity)
                proximity.orientationChanged();
        } else {
            QaLog.i("[RC]VoipCallStatusActivity", "configurationChanged(): orientation not changed");
        }

        if (ActivityUtils.isTablet()) {
            // The quality icon is refreshed only for a call in TALK that is not on hold.
            if (currentTelephonyCall != null &&
                mQualityImageView != null &&
                currentTelephonyCall.state() == CallState.TALK && !currentTelephonyCall.getMedia().isHold()) {
                Log.d("[RC]VoipCallStatusActivity", "currentTelephonyCall.getVoiceQualityLevel()=" + currentTelephonyCall.getVoiceQualityLevel());

                int quality = currentTelephonyCall.getVoiceQualityLevel();
                // Levels 1 to 3 are shown as reported. Any other value, or a failed
                // setQualityIndicator(), falls back to the "perfect" icon with HD level 3.
                if (quality >= 1 && quality <= 3) {
                    if (!setQualityIndicator(quality)) {
                        mQualityImageView.setVisibility(View.VISIBLE);
                        mQualityImageView.setImageResource(R.drawable.icon_in_call_quality_perfect);
                        setHDIndicator(3, currentTelephonyCall.getVoiceQualityIndicator());
                    }
                } else {
                    mQualityImageView.setVisibility(View.VISIBLE);
                    mQualityImageView.setImageResource(R.drawable.icon_in_call_quality_perfect);
                    setHDIndicator(3, currentTelephonyCall.getVoiceQualityIndicator());
                }
            }

            // The transformer must get the new configuration before the margins and images are
            // reapplied from dimension resources.
            mUiTransformer.updateConfiguration(newConfig);
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                initPortrait();
            } else {
                initLandscape();
            }
        }
    }

    /**
     * Portrait and landscape currently reapply the same margins and images; the actual values come
     * from orientation-specific resources.
     */
    private void initPortrait() {
        reInitMargins();
        reinitDialpadImages();
    }

    private void initLandscape() {
        reInitMargins();
        reinitDialpadImages();
    }

    private void reInitMargins() {
        //Dialpad
        mUiTransformer.setBottomMargin(R.id.tableRow0, R.dimen.dialpad_row_vertical_margin);
        mUiTransformer.setBottomMargin(R.id.tableRow1, R.dimen.dialpad_row_vertical_margin);
        mUiTransformer.setBottomMargin(R.id.tableRow2, R.dimen.dialpad_row_vertical_margin);

        mUiTransformer.setRightMargin(R.id.one, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.two, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.four, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.five, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.seven, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.eight, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.star, R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.zero, R.dimen.dialpad_row_horizontal_margin);
    }

    private void reinitDialpadImages() {
        mUiTransformer.setImageResource(R.id.one, R.drawable.dial_incall_num_1_selector);
        mUiTransformer.setSize(R.id.one, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.one, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.two, R.drawable.dial_incall_num_2_selector);
        mUiTransformer.setSize(R.id.two, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.two, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.three, R.drawable.dial_incall_num_3_selector);
        mUiTransformer.setSize(R.id.three, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.three, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.four, R.drawable.dial_incall_num_4_selector);
        mUiTransformer.setSize(R.id.four, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.four, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.five, R.drawable.dial_incall_num_5_selector);
        mUiTransformer.setSize(R.id.five, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.five, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.six, R.drawable.dial_incall_num_6_selector);
        mUiTransformer.setSize(R.id.six, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.six, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.seven, R.drawable.dial_incall_num_7_selector);
        mUiTransformer.setSize(R.id.seven, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.seven, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.eight, R.drawable.dial_incall_num_8_selector);
        mUiTransformer.setSize(R.id.eight, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.eight, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.nine, R.drawable.dial_incall_num_9_selector);
        mUiTransformer.setSize(R.id.nine, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.nine, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.zero, R.drawable.dial_incall_num_0_selector);
        mUiTransformer.setSize(R.id.zero, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.zero, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.star, R.drawable.dial_incall_num_star_selector);
        mUiTransformer.setSize(R.id.star, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.star, R.drawable.bg_round_btn_inverted_selector);

        mUiTransformer.setImageResource(R.id.pound, R.drawable.dial_incall_num_pound_selector);
        mUiTransformer.setSize(R.id.pound, R.dimen.dialpad_btn_side, R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.pound, R.drawable.bg_round_btn_inverted_selector);
    }

    @Override
    public void onBackPressed() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the key so the system search does not open over the call
            // screen.
            case KeyEvent.KEYCODE_SEARCH:
                // swallow the search key
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // swallow the search key
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // Flurry Start

    private void addFlurry(final String flurryItem) {
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("Call Type", getCurrentCallType());
        FlurryTypes.onEventUseMap(flurryItem, hashMap);
    }

    private void addCallControlClickButtonRelatedFlurry(final String operation) {
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("Call Type", getCurrentCallType());
        hashMap.put("Operation", operation);
        FlurryTypes.onEventUseMap("Call Control", hashMap);
    }

    private void addSwitchToCarrierFlurry() {
        Map<String, String> hashMap = new HashMap<String, String>();
        String mNetWorkState = "WiFi";
        // Every state other than MOBILE is reported as "WiFi". Mobile connections report their
        // network class instead.
        NetworkUtils.NetworkState state = NetworkUtils.getNetworkState(this);
        if (state == NetworkUtils.NetworkState.MOBILE) {
            mNetWorkState = NetworkUtils.getNetworkClass(this);
        }
        hashMap.put("Network Type", mNetWorkState);
        FlurryTypes.onEventUseMap("Switch to Carrier", hashMap);
    }

    private void addAudioSourceFlurry(final String operation) {
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("Call Type", getCurrentCallType());
        hashMap.put("Option", operation);
        FlurryTypes.onEventUseMap("Call Control Audio Source", hashMap);
    }

    // Flurry End

    private void moveToBack() {
        // The task is sent to the back only while the phone is ringing. Otherwise this does
        // nothing.
        if (PhoneUtils.phoneIsInRing(this)) {
            if (!moveTaskToBack(true)) {
                MktLog.e("[RC]VoipCallStatusActivity", "onBackPressed :moveTaskToBack() false");
            }
        }
    }

    /**
     * Request code 5 builds the flip toast from the stored name and number and also caches it in
     * mFlipToast. Code 6 returns the stored number. Any other code returns null.
     */
    private String getFlipMsg(int requestCode) {
        InMemoryPreferences preferences = new InMemoryPreferences(this);

        String message = null;
        switch (requestCode) {
            case 5:
                String flipNumber = preferences.getCallFlipNumber();
                String flipName = preferences.getCallFlipName();
                mFlipToast = String.format(getString(R.string.voip_call_flip_toast),
                    String.valueOf(flipName + " " + flipNumber));
                message = mFlipToast;
                break;
            case 6:
                message = preferences.getRestFlipNumber();
                break;
        }

        return message;
    }
}
