package com.ixlevan.android.voip;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.callflip.RestCallFlip;
import com.lorsatec.android.sip.client.CompletionInfo;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ringcentralapp.android.R;
import java.util.HashSet;

public class VoipCallStatusActivity extends SwipeBackActivity {

    public static boolean sVoipUnavailableShown;
    private TelephonyCall currentTelephonyCall;
    private long mBadSignalStartTime;
    private Button mBtnCompleteCall;
    private ImageButton mBtnEndCall;
    private Button mBtnFlip;
    private Button mBtnTransfer;
    private CallDialpad mCallDialpad;
    private TextView mCallDurationView;
    private ChangeQualityHandler mChangeQualityHandler;
    private TextView mConnectMethodView;
    private String mFlipToast;
    private ImageView mQualityImageView;
    private IxleVanApp mIxleVanApp;
    private TimeoutHandler mTimeoutHandler;
    private long mTransferFrom;
    private UIMessageHandler m_handler;
    private CallsListAdapter m_callsListAdapter = null;
    private AudioState mAudioState = null;
    private boolean mInitComplete = false;
    private HashSet<Long> mInTransferOperation = new HashSet<Long>();
    private boolean mIsSupportCallControl = true;
    private boolean isGotoFlip  = false;
    private boolean isUnholdAuto = false;
    private boolean mIsFinishOnVoipUnavailable = false;
    private RCMediaManager mMediaManager = null;
    private Dialog mPSTNDialog = null;
    private long mPSTNDialogCallId = -1L;
    private boolean mDialogShowing = false;
    private boolean mIsActivityFinishing = false;

    /**
     * Runs two seconds after a transfer request. The transfer call id stays in
     * mInTransferOperation until this runs, and the call is then ended on our side.
     */
    private class TransferCompleteRunnable implements Runnable {
        long mTransferedFrom;

        TransferCompleteRunnable(long transferFrom) {
            this.mTransferedFrom = transferFrom;
        }

        @Override
        public void run() {
            mInTransferOperation.remove(mTransferedFrom);
            // Skips the hang-up when this call already hit an error dialog, so the call is only
            // ended once.
            if (mErrorDialogCallId != mTransferedFrom) {
                // the transferred call is still alive: hang it up
                TelephonyCall transferCall = PhoneManager.getTelephonyCallById(mTransferedFrom);
                if (transferCall != null) {

                    // Counted before hangUp so the count still includes the transferred call; a
                    // value of 1 means it was the only call left, so the screen is closed.
                    int activeCallsNow = PhoneManager.activeCalls().size();


                    transferCall.hangUp();

                    if (activeCallsNow == 1) {

                        MktLog.w("[RC]VoipCallStatusActivity", "Transfer failed , End call and Finish activity. No more active calls.");
                        // Reports a finished call so the activity tears down instead of showing an
                        // empty call list.
                        sendMessage(new CompletionInfo(true, true, 1, 0, 0, null, false));

                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MktLog.i("[RC]VoipCallStatusActivity","onActivityResult(requestCode="+requestCode+", resultCode="+resultCode+",...)");

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            if (resultCode == 102) {
                final String userNumberInitial = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
                final String userNumberLabel = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME");
                if (!TextUtils.isEmpty(userNumberInitial)) {
                    final Handler handler = new Handler();
                    try {
                        currentTelephonyCall.transfer(userNumberInitial);

                        // Refreshes the call list one second later, giving the transfer time to
                        // change the call state first.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage(1000, 0, 0L);
                            }
                        }, 1000);

                    } catch (Exception e) {
                        MktLog.d("[RC]VoipCallStatusActivity", "onActivityResult , transfer erro: ", e);
                    } finally {
                        String strToast = getResources().getText(R.string.voip_call_transfer_toast).toString();

                        Toast.makeText(VoipCallStatusActivity.this, String.format(strToast, userNumberLabel), Toast.LENGTH_SHORT).show();
                        addFlurry("Transfer Completed");

                        // Runs in finally, so the id is tracked and the delayed hang-up is posted
                        // even when transfer() threw.
                        mInTransferOperation.add(mTransferFrom);
                        TransferCompleteRunnable trCompleteRunnable = new TransferCompleteRunnable(mTransferFrom);
                        handler.postDelayed(trCompleteRunnable, 2000);

                    }
                }
            }
            // Cleared on every return from request 101, including cancel or an empty number, so a
            // stale id is never reused.
            mTransferFrom = 0L;
            // Turns the in-call suppression off again whatever the transfer outcome was.
            sendIgnoreInCallBroadcast(false);
        }else if (requestCode == 1 && data != null) {
            sendMessage(1000, 0, 0L);
            isGotoFlip = false;
            mConnectMethodView.setText(getString(R.string.voip_call_flip));
            mBtnEndCall.setVisibility(View.GONE);
            mBtnCompleteCall.setVisibility(View.VISIBLE);

            String strToastFormat = getString(R.string.voip_call_flip_toast);
            String flipNumber = data.getStringExtra("REST_FLIP_NUMBER");
            String flipExtension = data.getStringExtra("REST_LABEL");
            String flipCountry = data.getStringExtra("REST_NUMBER");
            String strFlipTo = flipExtension + " " + flipCountry;
            mFlipToast = String.format(strToastFormat, String.valueOf(strFlipTo));
            // A flip is sent only for a non-empty, all-digit number; otherwise the buttons stay
            // enabled and the screen shows the flip state without a flip.
            if (!TextUtils.isEmpty(flipNumber) && TextUtils.isDigitsOnly(flipNumber)) {
                // Tones sent on a held call would be lost, so the call is unheld first.
                if (currentTelephonyCall.getMedia().isHold()) {
                    MktLog.d("[RC]VoipCallStatusActivity", "Flip pressed , delay dialDTMF: *" + flipNumber + " after unhold the call.");
                    final Handler handler = new Handler();
                    final String finalFlipNumber = flipNumber;
                    AsyncCommandResult result = new AsyncCommandResult() {
                        @Override
                        public void onRemoteResult(int code) {
                            super.onRemoteResult(code);
                            // Only code 200 counts as a successful unhold. Any other code logs the
                            // failure and no flip is sent.
                            if (code == 200 && currentTelephonyCall != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MktLog.d("[RC]VoipCallStatusActivity", "Flip pressed , sending delay dialDTMF: *" + finalFlipNumber);
                                        currentTelephonyCall.flip(finalFlipNumber);
                                    }
                                }, DeviceUtils.isHTCDevice() ? 1500 : 500);
                            } else {
                                MktLog.d("[RC]VoipCallStatusActivity", "Flip fail because can not unhold the call.");
                            }
                        }
                    };
                    // the call is unheld first, the flip is sent once that succeeds
                    currentTelephonyCall.getMedia().setHold(false, result);
                    // Marks that the unhold came from the flip rather than from the user.
                    isUnholdAuto = true;

                } else {
                    MktLog.d("[RC]VoipCallStatusActivity", "Flip pressed , dialDTMF: *" + flipNumber);
                    currentTelephonyCall.flip(flipNumber);
                }
                // Both buttons are disabled once a flip is sent, so neither a transfer nor a
                // second flip can start on the same call.
                mBtnTransfer.setEnabled(false);
                mBtnFlip.setEnabled(false);
            }
        }
    }

    /**
     * delay is in milliseconds. With a delay above 0, finishing goes through mTimeoutHandler
     * message 2; otherwise the call-log poll event fires and the activity finishes at once.
     */
    private void finish(int resultCode, long delay) {
        MktLog.i("[RC]VoipCallStatusActivity", "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
        // While a VoIP-unavailable prompt is showing, every finish request is dropped, not queued.
        if (mIsFinishOnVoipUnavailable) {
            MktLog.w("[RC]VoipCallStatusActivity", "finish: mIsFinishOnVoipUnavailable is true, suspend the finish process");
        } else {
            // Set before the delayed finish is posted, so the activity counts as finishing during
            // the wait.
            mIsActivityFinishing = true;
            setResult(resultCode);
            if (delay > 0) {
                mTimeoutHandler.sendEmptyMessageDelayed(2, delay);
            } else {
                CallLogPollPolicy.getInstance(this).handleEvent(this, 2);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {

        MktLog.d("[RC]VoipCallStatusActivity", "onResume() is starting... ");

        super.onResume();

        // The flip list is refreshed only when call control is supported and call forwarding is
        // enabled for the current mailbox.
        if (mIsSupportCallControl && RCMProviderHelper.isCallForwardingFeatureEnabled(this, CurrentUserSettings.getSettings().getCurrentMailboxId())) {
            MktLog.d("[RC]VoipCallStatusActivity", "onResume() updateCallFlipList... ");
            RestCallFlip.updateCallFlipList(this, CurrentUserSettings.getSettings().getCurrentMailboxId(), true);
        }
        // currentTelephonyCall is read without a null check further down, so a null call here
        // would still fail later in this method.
        if (currentTelephonyCall != null) {
            mAudioState = mMediaManager.getAudioState();
        }

        updateControls(null, false);
        onSwitchView(null);

        // A flipped call keeps suppressing the in-call screen; any other call clears the
        // suppression.
        if (currentTelephonyCall != null) {
            boolean isFlip = currentTelephonyCall!=null&&currentTelephonyCall.callInfo().isFlipped();
            if (isFlip) {
                sendIgnoreInCallBroadcast(true);
            } else {
                sendIgnoreInCallBroadcast(false);
            }
        }
        if (mIxleVanApp != null && mIxleVanApp.mIsImportingFile) {
            RcAlertDialog.getBuilder(VoipCallStatusActivity.this).setTitle(getResources().getString(R.string.importing_error_title))
                    .setIcon(R.drawable.symbol_exclamation)
                    .setMessage(getResources().getString(R.string.importing_failed_in_voip_call))
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mDialogShowing = false;
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(mOnDialogCancelListener).create().show();
            mDialogShowing = true;
            // The flag is cleared after the dialog is shown, so the import error appears only
            // once.
            mIxleVanApp.setIsImportingFile(false);
        }
        isGotoFlip  = false;
        // Runs after updateControls because it compares the dialog's call id with the current
        // call.
        checkHidingPSTNDialog();
        mTimeoutHandler.sendEmptyMessage(5);
        // A terminated or finished call hides the quality icon and the duration.
        if (currentTelephonyCall.state() == CallState.TERMINATED || currentTelephonyCall.state() == CallState.FINISHED) {
            mQualityImageView.setVisibility(View.INVISIBLE);
            mCallDurationView.setVisibility(View.INVISIBLE);
        }
        MktLog.d("[RC]VoipCallStatusActivity", "onResume() finished ");
    }

    /**
     * Dismisses the PSTN dialog and resets its state, including the bad-signal timer, when the
     * dialog belongs to a different call than the current one.
     */
    private void checkHidingPSTNDialog() {
        if (mPSTNDialog != null) {
            long newActiveCallID = currentTelephonyCall.getId();
            if (mPSTNDialogCallId != newActiveCallID) {
                mPSTNDialog.dismiss();
                mPSTNDialog = null;
                mPSTNDialogCallId = -1;
                mDialogShowing = false;
                mBadSignalStartTime= 0;
            }
        }
    }

    /**
     * Shows nothing when a VoIP prompt is already up or the service is unreachable.
     */
    private void checkVoipCountryBlock() {
        MktLog.d("[RC]VoipCallStatusActivity", "checkVoipCountryBlock start");
        if (mIsFinishOnVoipUnavailable) {
            MktLog.w("[RC]VoipCallStatusActivity", "checkVoipCountryBlock: a voip prompt is already shown");
        } else {
            if (NetworkUtils.isRCAvaliable(this))
                onVoipCountryBlocking();
        }
    }

    /**
     * Same guard as checkVoipCountryBlock, so two VoIP prompts never stack up.
     */
    private void checkVoipUnavailable() {
        MktLog.d("[RC]VoipCallStatusActivity", "checkVoipUnavailable start");
        if (mIsFinishOnVoipUnavailable) {
            MktLog.w("[RC]VoipCallStatusActivity", "checkVoipUnavailable: already in voip unavailable state");
        } else {
            if (NetworkUtils.isRCAvaliable(this))
                onVoipUnavailable();
        }
    }

    /**
     * Unlike the other checks, this one does not test whether the service is reachable.
     */
    private void checkVoIPOverWWANDisable() {
        MktLog.d("[RC]VoipCallStatusActivity", "checkVoIPOverWWANDisable start");
        if (mIsFinishOnVoipUnavailable) {
            MktLog.w("[RC]VoipCallStatusActivity", "checkVoIPOverWWANDisable: a voip prompt is already shown");
        } else {
            onVoIPOverWWANDisable();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mInitComplete becomes true only on the first gain of focus and never goes back to false.
        if (!mInitComplete && hasFocus) {
            MktLog.d("[RC]VoipCallStatusActivity", "onWindowFocusChanged(" + hasFocus + "): FIRST START");
            mInitComplete = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MktLog.i("[RC]VoipCallStatusActivity", "onPause is starting... ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MktLog.i("[RC]VoipCallStatusActivity", "onDestroy is starting...");
        if (currentTelephonyCall != null) {
            boolean isFlip = currentTelephonyCall.callInfo().isFlipped();
            // A flipped call keeps suppressing the in-call screen after the activity is gone.
            if (!isFlip) {
                sendIgnoreInCallBroadcast(false);
                MktLog.i("[RC]VoipCallStatusActivity", "onDestroy sendIgnoreInCallBroadcast false...");
            }
            // Unsubscribes so the call stops sending updates to a destroyed activity.
            currentTelephonyCall.subscribe(null);
        } else {
            sendIgnoreInCallBroadcast(false);
            MktLog.i("[RC]VoipCallStatusActivity", "onDestroy sendIgnoreInCallBroadcast true...");
        }
        m_callsListAdapter = null;
        if (mCallDialpad != null) {
            mCallDialpad.clearDialpad();
        }
        // Pending messages are cleared and the handler fields set to null, so queued work cannot
        // reach a destroyed activity.
        if (mChangeQualityHandler != null) {
            try {
                mChangeQualityHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                MktLog.e("[RC]VoipCallStatusActivity", "mChangeQualityHandler removeCallbacksAndMessages ", t);
            }
            mChangeQualityHandler = null;
        }
        if (m_handler != null) {
            try {
                m_handler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                MktLog.e("[RC]VoipCallStatusActivity", "UIMessageHandler removeCallbacksAndMessages ", t);
            }
            m_handler = null;
        }
        if (mTimeoutHandler != null) {
            try {
                mTimeoutHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                MktLog.e("[RC]VoipCallStatusActivity", "mTimeoutHandler removeCallbacksAndMessages ", t);
            }
            mTimeoutHandler = null;
        }
        if (mMediaManager != null) {
            mMediaManager.setAudioRouteChangedCallback(null);

            mMediaManager = null;
        }
        if (mVoipHandler != null) {
            mVoipHandler.removeCallbacksAndMessages(null);
            mVoipHandler = null;
        }
        releaseResources();
        leakCleanUpRootView();

        // Counts only calls that are not finished or terminated, so other screens get current
        // totals.
        int activeCalls = 0;
        int callsOnHold = 0;
        for (TelephonyCall c : PhoneManager.calls()) {
            if (c.state() != CallState.FINISHED && c.state() != CallState.TERMINATED) {
                activeCalls++;
                if (c.getMedia().isHold()) {
                    callsOnHold++;
                }
            }
        }
        Intent iVoipNumberCallsChanged = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
        iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, activeCalls);
        iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, callsOnHold);
        getApplicationContext().sendBroadcast(iVoipNumberCallsChanged);
        // Cleared so the next instance of the activity may show the unavailable prompt again.
        sVoipUnavailableShown = false;
        MktLog.i("[RC]VoipCallStatusActivity", "activeCalls=" + activeCalls + " callsOnHold=" + callsOnHold);
        MktLog.i("[RC]VoipCallStatusActivity", "onDestroy: finished...");
    }
}
