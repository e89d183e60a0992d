package com.ixlevan.android.voip;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.util.List;

public class VoipCallStatusActivity extends SwipeBackActivity {
  private static final String intentFinishCall = "com.ringcentralapp.android.intent.action.ACTION_CURRENT_CALL_FINISHED";
  private static final String intentFinishFlip = "com.ringcentralapp.android.intent.action.ACTION_CURRENT_FLIP_FINISHED";

  private static final String EXTRA_CALLER_ID = "com.ringcentralapp.android.intent.extra.CALL_CALLER_ID";
  
  private boolean mDialpadShown = false;
  private CallDialpad mCallDialpad;

  private long mTransferFrom;

  private LinearLayout mCallerInfoLayout;
  private ImageButton mHideDialer;
  private boolean isGotoFlip = false;


  public boolean isProcessingVoicemail = false; //flag if voicemail processing
  private Dialog mErrorDialog = null;
  private long mErrorDialogCallId = -1;

  /**
   * Below are for multiple layout
   */
  private ListView m_callsList;
  private TextView mConnectMethodView;
  private TextView mCallDurationView;
  private Chronometer mCallDuration;
  private ImageButton mBtnMuteBelow;

  private ViewGroup mButtonsLayout;


  /**
   * finish current call
   */
  private void processFinishingCall() {
    // A nonzero mTransferFrom is the id of the call a transfer started from. Once that call no
    // longer appears in PhoneManager.calls(), a finish broadcast carrying its id is sent and the
    // field is reset to 0, so the broadcast goes out only once.
    if(mTransferFrom > 0){
      TelephonyCall _call = null;
      List<TelephonyCall> calls = PhoneManager.calls();
      // The loop does not break, so if ids repeat, the last matching call wins.
      for (TelephonyCall call : calls) {
        if (call.getId() == mTransferFrom) {
          _call = call;
        }
      }

      if (_call == null) {
        Intent result_intent = new Intent(intentFinishCall);
        result_intent.putExtra(EXTRA_CALLER_ID, mTransferFrom);
        IxleVanApp.getContextRC().sendBroadcast(result_intent);
        mTransferFrom = 0;
      }
    }
    // The error dialog is tied to one call id. It is dismissed and forgotten only when that call
    // is gone, and -1 means no dialog is tied to a call.
    if(mErrorDialogCallId != -1){
      TelephonyCall call = PhoneManager.getTelephonyCallById(mErrorDialogCallId);
      if(call == null && mErrorDialog != null) {
        if (mErrorDialog.isShowing()) {
          mErrorDialog.dismiss();
        }
        mErrorDialog = null;
        mErrorDialogCallId = -1;
      }
    }
    if(isGotoFlip){
      IxleVanApp.getContextRC().sendBroadcast(new Intent(intentFinishFlip));
    }
  }

  private void setCallDurationViewVisibility(int value){
    mCallDurationView.setVisibility(value);
  }

  /**
   * switch between one call layout and multiple calls layout
   */
  private void switchCallInfoView() {
    // The call list replaces the single-call view only with two or more active calls and no
    // voicemail processing.
    boolean isShowCallList = !isProcessingVoicemail && PhoneManager.activeCalls().size() > 1;

    // An open dialpad hides every call-info view and shows only the hide-dialer button.
    mConnectMethodView.setVisibility((mDialpadShown) ? View.GONE : (isShowCallList) ? View.GONE : View.VISIBLE );
    mButtonsLayout.setVisibility((mDialpadShown) ? View.GONE : View.VISIBLE);
    m_callsList.setVisibility( (mDialpadShown) ? View.GONE : (isShowCallList) ? View.VISIBLE : View.GONE);

    mCallerInfoLayout.setVisibility((mDialpadShown) ? View.GONE : View.VISIBLE);
    mHideDialer.setVisibility((mDialpadShown) ? View.VISIBLE : View.GONE);


    if(!isShowCallList){  // single call
      TextView quality = mCallDurationView;
      // A CENTER gravity on the duration view marks the quality indicator as shown, so it is
      // cleared with -1.
      if(quality.getGravity() == Gravity.CENTER){
        setQualityIndicator(-1);
      }
      mCallDuration.setVisibility(View.GONE);
    }

    if (mDialpadShown) {
      mCallDialpad.showDialpad();
      // This button is optional in the layout, so it may be null.
      if (mBtnMuteBelow != null) {
        mBtnMuteBelow.setVisibility(View.GONE);
      }
    } else {
      mCallDialpad.hideDialpad();
      if (mBtnMuteBelow != null) {
        mBtnMuteBelow.setVisibility(View.VISIBLE);
      }
    }

  }
}
