/*
 * Places an outgoing call through a RingoutService and shows its progress until the call is
 * connected, fails or is ended. onCreate reads the numbers from the intent and picks the mode from
 * provider settings. In one-leg mode a service request is followed by a native dial of the login
 * number. In two-leg mode the service connects another phone and the activity polls the call
 * status. Service results come back through onRingoutCompleted and are posted to a Handler that
 * routes them by object_type to the one-leg or two-leg response handler, while a second Handler
 * runs delayed visibility, delayed closing and status polls. Every exit passes through
 * finish(int[, delay]) and finalFinish, which set the result and may save the last called number.
 */
package com.ixlevan.android.ringout;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.PhoneNumbers;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.model.ringout.Status;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.response.RingoutResponse;
import com.ixlevan.android.service.ringout.RingoutService;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.voip.NativePhoneCallHelper;
import com.ixlevan.android.voip.RuntimeAppInstallChecking;
import com.ixlevan.android.voip.VoipEmptyActivity;
import com.ringcentralapp.android.R;

import java.lang.ref.WeakReference;

public class RingOutCall extends SwipeBackActivity implements RingoutService.RcRingoutCompleteListener {

  private static final String TAG = "[RC]ROCall";

  /**
   * Dialog ids passed to showDialog and built in onCreateDialog: FIRST_STATUS reports a connection
   * error, OTHER_STATUS a later two-leg failure, and SINGLE_LEG offers Retry for a one-leg
   * failure.
   */
  private static final int DIALOG_CALL_FAILED_FIRST_STATUS  = 1;
  private static final int DIALOG_CALL_FAILED_OTHER_STATUS  = 2;
  private static final int DIALOG_CALL_FAILED_SINGLE_LEG  = 3;

  /**
   * The what codes for TimeoutHandler, with GPRS_POLLING_STOP below; all three must stay distinct
   * because one handler switches on them and removeMessages targets each one separately.
   */
  private static final int TERMINATE_ACTIVITY               = 1;
  private static final int DISPLAY_NOTIFICATION             = 2;

  /**
   * Delays in milliseconds: how long a hidden one-leg activity waits before it is shown, how long
   * a two-leg success status stays on screen, and how long an error status stays before the
   * activity closes.
   */
  private static final int NOTIFICATION_DELAY_ONE_LEG      = 1500;
  private static final int NOTIFICATION_DELAY              = 5000;
  private static final int NOTIFICATION_DELAY_ERROR        = 10000;

  /**
   * Gap in milliseconds between a two-leg InProgress status and the next status request.
   */
  private static final int POLLING_PERIOD                   = 1000;
  private static final int GPRS_POLLING_STOP                = 3;

  /**
   * Intent extra read only in one-leg mode; when true the activity is visible from the start
   * instead of after NOTIFICATION_DELAY_ONE_LEG.
   */
  private static final String EXTRA_KEY_NO_DELAY = "NO_DELAY";

  private ImageButton mBtnEndCall;
  /**
   * Copy of the button's enabled state so that buildLayout can restore it on the newly inflated
   * button after a rebuild.
   */
  private boolean mBtnEndCallEnabled;

  private TextView mCallStatusLabel;
  /**
   * Cached label state; buildLayout passes mCallStatusText back to setCallStateLabel so the status
   * survives a layout rebuild.
   */
  private int mCallStatusLabelVisibility;
  private String mCallStatusText;

  private ContactPhoneNumber mFromNumber;
  private ContactPhoneNumber mToNumber;
  /**
   * Orientation of the last layout build; onRestart and onConfigurationChanged rebuild only when
   * the current orientation differs from it.
   */
  private int mDisplayOrientation;
  private String mCallerIdName;
  private String mCallerIdValue;
  private boolean mIsOneLeg = false;
  /**
   * Call URI taken from the first InProgress two-leg response; handleTwoLegCall sends it with
   * every status poll (120) and with the end-call request (130).
   */
  private String mTwoLegUri;

  /**
   * Kept in step with the window by the setVisible override; TimeoutHandler and the one-leg error
   * path read it to decide whether to show the window.
   */
  private boolean mIsVisible;
  /**
   * Blocks onBackPressed until a two-leg call reaches Success or an error state.
   */
  private boolean mBackKeyDisabled;
  /**
   * True when the configured other phone equals this device's number; it decides whether a
   * TwoLegPhoneStateListener is started and whether polling may stop on a GPRS connection.
   */
  private boolean mTwoLegCallOnSelf;

  /**
   * Value 1 selects the two-leg path; any other value takes the one-leg path, and the one-leg
   * response handler acts only when the value is 0.
   */
  private int mRingOutMode;
  private RingoutService mRingoutService;

  /**
   * Set by the Retry button and read by the SINGLE_LEG cancel listener, which does not finish the
   * activity while it is true.
   */
  private boolean mTryAgain = false;

  private Message mNotifierMessage;
  private NetworkManagerNotifierHandler mNotifierHandler;

  private TimeoutHandler mTimeoutHandler;

  private TwoLegPhoneStateListener mTwoLegPhoneStateListener;
  /**
   * Static, so one listener is shared across instances; onCreate resets it to null, and the
   * one-leg success path replaces it before the native dial.
   */
  private static OneLegPhoneStateListener sOneLegPhoneStateListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // A saved state means the system recreated the activity; it finishes rather than sending the
    // RingOut request a second time.
    if (savedInstanceState != null) {
      MktLog.i(TAG, "onCreate(): Activity re-creation forbidden; FINISH");
      finalFinish();
    } else {
      Intent i = getIntent();
      // parse extras
      if (i != null) {
        mIsOneLeg = i.getBooleanExtra(".intent.extra.CALL_IS_ONE_LEG", false);
      }
      RingOut.setIsNeedShowBeforeSelected(false);
      String toNumber = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER");
      String fromNumber = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_FROM_NUMBER");
      String callerId = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");
      if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
        MktLog.i(TAG, "onCreate(): TO = " + mToNumber + ", FROM = " + mFromNumber);}
      // Both numbers are required; without either one the activity finishes before any request is
      // sent or layout is built.
      if (TextUtils.isEmpty(toNumber) || TextUtils.isEmpty(fromNumber)) {
        finalFinish();
      } else {
        mToNumber = new ContactPhoneNumber(toNumber);
        mFromNumber = new ContactPhoneNumber(fromNumber);
        // The literal "anonymous" shows the blocked caller-ID text and sends an empty caller ID
        // value with the request.
        if (TextUtils.equals(callerId, "anonymous")) {
          mCallerIdName = getResources().getString(R.string.caller_id_blocked_text);
          mCallerIdValue = "";
        } else {
          final ContactPhoneNumber callerCpn = new ContactPhoneNumber(callerId);
          mCallerIdName = callerCpn.getLocalCanonical();
          mCallerIdValue = callerCpn.getNumRaw();
        }
        mRingOutMode = RCMProviderHelper.getRingoutMode(this);
        // The listener is registered before the request starts further down, so the completion
        // callback reaches this instance.
        mRingoutService = (RingoutService)ServiceFactory.getInstance().getService(RingoutService.class.getName());
        mRingoutService.setOnRingoutCompleteListener(this);
        mBtnEndCallEnabled = false;
        // In one-leg mode the window starts hidden unless NO_DELAY is set; two-leg mode is always
        // visible.
        if (mRingOutMode == 0) {
          mIsVisible = getIntent().getBooleanExtra(EXTRA_KEY_NO_DELAY, false);
        } else {
          mIsVisible = true;
        }
        mCallStatusText = "";
        // Back stays disabled until a two-leg call reaches a final state.
        mBackKeyDisabled = true;
        // Must run before the call methods below, because oneLegRingOutCall enables mBtnEndCall
        // and sets the status label, and both views are found here.
        buildLayout(DeviceUtils.getDisplayOrientation(this));
        setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
        // Both handlers are created before the request is sent, because the completion callback
        // posts to mNotifierHandler and the response handlers schedule messages on
        // mTimeoutHandler.
        mNotifierHandler = new NetworkManagerNotifierHandler(this);
        mTimeoutHandler = new TimeoutHandler(this);
        sOneLegPhoneStateListener = null;
        mTwoLegPhoneStateListener = null;
        // Two-leg mode counts as a call on this device when the stored other phone matches the
        // device number under PhoneUtils.equals.
        if (mRingOutMode == 1
            && PhoneUtils.equals(RCMProviderHelper.getRingoutAnotherPhone(this), DeviceUtils
                .getDeviceNumber(this))) {
          mTwoLegCallOnSelf = true;
        } else {
          mTwoLegCallOnSelf = false;
        }
        if (mRingOutMode == 1) {
          MktLog.i(TAG, "onCreate(): mode - ANOTHER PHONE");
          twoLegRingOutCall(this, mFromNumber, mToNumber);
        } else {
          MktLog.i(TAG, "onCreate(): mode - MY ANDROID");
          oneLegRingOutCall(this, mFromNumber, mToNumber);
        }
        // TERMINATE_ACTIVITY only makes the window visible. For example, a one-leg call without
        // NO_DELAY stays hidden for 1500 ms and is then shown, unless the response handler has
        // removed the message first.
        if (!mIsVisible){
          mTimeoutHandler.sendEmptyMessageDelayed(TERMINATE_ACTIVITY, NOTIFICATION_DELAY_ONE_LEG);
        }
      }
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // The activity may come back from stop in another orientation without a configuration change
    // reaching it, so the current orientation is compared here as well.
    final int orientation = DeviceUtils.getDisplayOrientation(this);
    if (orientation != mDisplayOrientation) {
      MktLog.i(TAG, "onRestart(): orientation changed: " + orientation);
      buildLayout(orientation);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    int orientation = newConfig.orientation;
    // An undefined orientation is worked out from the display, so the comparison below always uses
    // a concrete value.
    if (orientation == Configuration.ORIENTATION_UNDEFINED) {
      orientation = DeviceUtils.calcDisplayOrientation(this);
      MktLog.w(TAG, "onConfigurationChanged(): "
          + "ORIENTATION_UNDEFINED; calculated orientation = " + orientation);
    }
    if (orientation != mDisplayOrientation) {
      MktLog.i(TAG, "configurationChanged(): orientation changed; rebuild");
      buildLayout(orientation);
    } else {
      MktLog.i(TAG, "configurationChanged(): orientation not changed");
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Both plain failure dialogs end the activity with result code 2, whether the user presses
      // OK or cancels.
      case DIALOG_CALL_FAILED_FIRST_STATUS:
        dialog = RcAlertDialog
            .getBuilder(this)
            .setTitle(R.string.ringout_alert_title_call_failed)
            .setMessage(R.string.ringout_alert_msg_connection_error)
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                      public void onClick(DialogInterface dialog, int whichButton) {
                        finish(2);
                      }
                    })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                      public void onCancel(DialogInterface dialog) {
                        finish(2);
                      }
                    }).create();
        break;

      case DIALOG_CALL_FAILED_OTHER_STATUS:
        dialog = RcAlertDialog
            .getBuilder(this)
            .setTitle(R.string.ringout_alert_title_call_failed)
            .setMessage(R.string.ringout_alert_msg_call_fail)
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                      public void onClick(DialogInterface dialog, int whichButton) {
                        finish(2);
                      }
                    })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                      public void onCancel(DialogInterface dialog) {
                        finish(2);
                      }
                    }).create();
        break;
      case DIALOG_CALL_FAILED_SINGLE_LEG:
        // Reset here and before each show (the dialog is cached) so cancelling after a previous
        // retry still finishes the activity.
        mTryAgain = false;
        dialog = RcAlertDialog
            .getBuilder(this)
            .setTitle(R.string.ringout_alert_title_call_failed)
            .setMessage(R.string.ringout_alert_msg_call_fail_try_again)
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_btn_retry,
                new DialogInterface.OnClickListener() {

                  // Marks a retry and sends the same one-leg request again; the new response comes
                  // back through mNotifierHandler to oneLegRingOutResponseHandler as before.
                  public void onClick(DialogInterface dialog, int whichButton) {
                    mTryAgain = true;
                    oneLegRingOutCall(RingOutCall.this, mFromNumber, mToNumber);
                  }
                })
            .setNegativeButton(R.string.dialog_btn_cancel,
                new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int whichButton) {
                    finish(2);
                  }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              // Cancelling with back or an outside touch finishes with code 2 unless a retry is
              // pending.
              public void onCancel(DialogInterface dialog) {
                if (!mTryAgain) {
                  finish(2);
                }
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
   * Every visibility change goes through here, including those from buildLayout and
   * TimeoutHandler, so mIsVisible always matches the last requested state.
   */
  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    mIsVisible = visible;
  }

  @Override
  public void onBackPressed() {
    if (!mBackKeyDisabled) {
      super.onBackPressed();
    }
  }

  /**
   * The search key is consumed by returning true without calling super, so it starts nothing; all
   * other keys use the default handling. onKeyUp does the same.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean res = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_SEARCH:
        break;
      default:
        res = super.onKeyDown(keyCode, event);
        break;
    }
    return res;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean res = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_SEARCH:
        break;
      default:
        res = super.onKeyUp(keyCode, event);
        break;
    }
    return res;
  }

  //===================================================================================================================
  // LOCAL METHODS
  //===================================================================================================================

  private void finish(int resultCode) {
    finish(resultCode, 0);
  }

  /**
   * Result code 1 marks a connected call, 2 a failure and 3 a call ended by the user; codes 1 and
   * 3 store the destination's E.164 form as the last called number. For example, finish(1, 5000)
   * sets the result at once and calls finalFinish 5 s later through DISPLAY_NOTIFICATION.
   */
  private void finish(int resultCode, long delay) {
    MktLog.i(TAG, "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
    if (resultCode == 1 || resultCode == 3) {
      RCMProviderHelper.saveLastCallNumber(RingOutCall.this, mToNumber.getE164());
    }
    setResult(resultCode);
    if (delay > 0) {
      mTimeoutHandler.sendEmptyMessageDelayed(DISPLAY_NOTIFICATION, delay);
    } else {
      finalFinish();
    }
  }

  /**
   * finish() comes first; outside one-leg mode it then starts VoipEmptyActivity from the
   * application context.
   */
  private void finalFinish() {
    finish();
    if (!mIsOneLeg) {
      // NEW_TASK is required because the start uses the application context, not an activity.
      Intent emptyIntent = new Intent(getApplicationContext(), VoipEmptyActivity.class);
      emptyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getApplication().startActivity(emptyIntent);
    }
  }

  /**
   * Call it on create and on rotation
   */
  private void buildLayout(int orientation) {
    mDisplayOrientation = orientation;
    // The portrait layout is used for every orientation; the orientation value is only recorded
    // for later comparisons.
    setContentView(R.layout.ringout_status_portrait);
    // Reapplies the stored visibility so that a hidden one-leg activity stays hidden after a
    // rebuild.
    setVisible(mIsVisible);
    TextView tv = (TextView)findViewById(R.id.ringout_status_top_number);
    tv.setText(mToNumber.getLocalCanonical());
    tv = (TextView)findViewById(R.id.ringout_status_mid_callerID);
    tv.setText(mCallerIdName);
    mCallStatusLabel = (TextView)findViewById(R.id.ringout_status_call_state);
    setCallStateLabel(mCallStatusText);
    mBtnEndCall = (ImageButton) findViewById(R.id.ringout_btn_end_call);
    mBtnEndCall.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // In two-leg mode the pending poll is cancelled and request 130 is sent with the stored
        // call URI; in one-leg mode only the pending show message is removed. Either way the
        // result is 3.
        if (mRingOutMode == 1) {
          mTimeoutHandler.removeMessages(GPRS_POLLING_STOP);
          handleTwoLegCall(130);
        } else {
          mTimeoutHandler.removeMessages(TERMINATE_ACTIVITY);
        }
        finish(3);
      }
    });
    // Applies the tracked state to the new button, which is disabled until a request has been
    // sent.
    mBtnEndCall.setEnabled(mBtnEndCallEnabled);
  }

  /**
   * The one-leg request sends the raw from number, the E.164 to number and type 160, which is the
   * object_type the notifier handler routes to oneLegRingOutResponseHandler; prompt is always
   * false here.
   */
  private void oneLegRingOutCall(Context context, ContactPhoneNumber from, ContactPhoneNumber to) {
    final String paramFrom = from.getNumRaw();
    final String paramTo = to.getE164();
    if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
      MktLog.i(TAG, "Start Direct RingOut call:\n\t\t to: " + paramTo + "\n\t\t from: " + paramFrom
          + "\n\t\t SCallerID: " + mCallerIdValue);
    }
    mRingoutService.updateRingout(context, paramFrom, paramTo, mCallerIdValue, 160, null, false);
    mBtnEndCall.setEnabled(true);
    mBtnEndCallEnabled = true;
    setCallStateLabel((String)getText(R.string.ringout_status_call_initiated));
  }

  private void oneLegRingOutResponseHandler(final Message msg) {
    // Only acts in mode 0; the end button and the pending show message are cleared first, because
    // every outcome below either finishes or opens a dialog.
    if (mRingOutMode == 0) {
      mBtnEndCall.setEnabled(false);
      mBtnEndCallEnabled = false;
      mTimeoutHandler.removeMessages(TERMINATE_ACTIVITY);
      int errorCode = msg.getData().getInt("error_code");
      if (errorCode == 0) {
        String loginNumber = RCMProviderHelper.getLoginNumber(this);
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
          MktLog.i(TAG, "oneLegRingOutResponseHandler(): " + "Start NATIVE CALL to the login number " + loginNumber);
        }
        // The listener is armed with the login number before the native dial, so the off-hook
        // state of that call is not missed.
        sOneLegPhoneStateListener = new OneLegPhoneStateListener(this);
        sOneLegPhoneStateListener.enable(loginNumber);
        final PackageManager pm = getPackageManager();
        final ComponentName componentName = new ComponentName(this, "com.ixlevan.android.voip.VoipCallAgentActivity");
        // The component is disabled only if it is not already disabled; when it already is, the
        // native call is placed without changing it, as when the interrupt is off.
        if (RuntimeAppInstallChecking.IsNativeCallInterruptEnable(this)
            && pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    // The current state is saved before disabling, so the delayed runnable below
                    // can put back whatever was set before.
                    int orignalState = pm.getComponentEnabledSetting(componentName);
        	  //Deactivate VoipCallAgentActivity first.
        	  pm.setComponentEnabledSetting(componentName,
                      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                      PackageManager.DONT_KILL_APP);
        	 //Store the number for the call interceptor
        	    Context mContextRC = IxleVanApp.getContextRC();
        	  // The login number and a flag go into private preferences only when the app context
        	  // is available; the dial still happens without them.
        	  if(mContextRC!=null){
        		  SharedPreferences NativeCallerSP=mContextRC.getSharedPreferences("NativeCallInterceptor", Context.MODE_PRIVATE);
        		  SharedPreferences.Editor editor=NativeCallerSP.edit();
        		  editor.putString("phoneNumber", loginNumber);
        		  editor.putBoolean("isFromRC", true);
        		  if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
        		  Log.e("[RC]ROCall", "set IS_FROM_APP_PHONENUMBER=" + loginNumber);
        		  }
                  // commit writes synchronously, so the values are stored before the native call
                  // is started.
                  editor.commit();
        	  }
        	//Make call
        	Intent nativeCallIntent = new Intent(
      		      Intent.ACTION_CALL,
      		      Uri.fromParts("tel", "+" + loginNumber, null));
        	// The FROM_TEXT_CONFERENCE extra selects the overload that takes an extra true
        	// argument; the else branch below makes the same choice.
        	if (getIntent().getBooleanExtra("FROM_TEXT_CONFERENCE", false)) {
        	    NativePhoneCallHelper.useNativePhoneAppToCall(RingOutCall.this, nativeCallIntent, true);
        	} else {
        		NativePhoneCallHelper.useNativePhoneAppToCall(this, nativeCallIntent);
        	}
                    // Restores the saved component state 1000 ms after the dial, on the looper of
                    // the thread running this handler.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                          //Restore the component state
      			    pm.setComponentEnabledSetting(componentName,
                              orignalState,
                              PackageManager.DONT_KILL_APP);
      		              }
      	            }, 1000); // 1 seconds
          }
        else {
          Intent nativeCallIntent = new Intent(
                  Intent.ACTION_CALL,
                  Uri.fromParts("tel", "+" + loginNumber, null));
          if (getIntent().getBooleanExtra("FROM_TEXT_CONFERENCE", false)) {
              NativePhoneCallHelper.useNativePhoneAppToCall(RingOutCall.this, nativeCallIntent, true);
          } else {
            NativePhoneCallHelper.useNativePhoneAppToCall(this, nativeCallIntent);
          }
        }
        // Success finishes at once with code 1, which also saves the last called number.
        finish(1);
      } else {
        // A hidden one-leg activity has to be shown before a dialog can appear.
        if (!mIsVisible) {
          setVisible(true);
        }
        // Network, airplane-mode and null-response failures get the plain connection dialog; any
        // other error gets the dialog with Retry.
        if (errorCode == RestApiErrorCodes.NETWORK_NOT_AVAILABLE || errorCode == RestApiErrorCodes.AIRPLANE_MODE || msg.obj == null) {
          MktLog.w(TAG, "oneLegRingOutResponseHandler(): Network not available");
          showDialog(DIALOG_CALL_FAILED_FIRST_STATUS);
        } else {
          mTryAgain = false;
          showDialog(DIALOG_CALL_FAILED_SINGLE_LEG);
        }
      }
    }
  }

  /**
   * Both numbers go in E.164 form with request type 110, which the notifier handler routes as the
   * first two-leg status; the prompt flag comes from the confirm-connection setting.
   */
  private void twoLegRingOutCall(Context context, ContactPhoneNumber from, ContactPhoneNumber to) {
    final String paramFrom = from.getE164();
    final String paramTo = to.getE164();
    final boolean paramPrompt = RCMProviderHelper.isConfirmConnection(this);
    if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
      MktLog.i(TAG, "Start two-leg RingOut call:" + "\n\t\t callerId: "
          + mCallerIdValue + "\n\t\t from: " + paramFrom + "\n\t\t"
          + " prompt: " + paramPrompt + "\n\t\t to: " + paramTo + "\n\t\t paramPrompt: "
          + paramPrompt);
    }
    mRingoutService.updateRingout(context, paramFrom, paramTo, mCallerIdValue, 110, null, paramPrompt);
    // A phone state listener is only needed when this device is the leg that will ring.
    if (mTwoLegCallOnSelf) {
      mTwoLegPhoneStateListener = new TwoLegPhoneStateListener(this);
      mTwoLegPhoneStateListener.enable();
    }
  }

  private void twoLegRingOutResponseHandler(final Message msg, final boolean isFirstStatus) {
    if (mRingOutMode == 1) {
      int errorCode = msg.getData().getInt("error_code");
      // Code 403 is kept out of the network-failure test, so an invalid caller ID reaches its own
      // branch even when the response object is null.
      if (errorCode != 403
          && (errorCode == RestApiErrorCodes.NETWORK_NOT_AVAILABLE || errorCode == RestApiErrorCodes.AIRPLANE_MODE || msg.obj == null)) {
        MktLog.w(TAG, "twoLegRingOutResponseHandler(): Network not available");
        // The first status uses the connection-error message; later polls use the general
        // call-failed message.
        if (isFirstStatus) {
          showDialog(DIALOG_CALL_FAILED_FIRST_STATUS);
        } else {
          showDialog(DIALOG_CALL_FAILED_OTHER_STATUS);
        }
      } else {
        if (errorCode == 0) {
          final Status status = ((RingoutResponse)msg.obj).getStatus();
          if (status != null) {
            final String callState = status.getCallStatus();
            final String userStatus = status.getCallerStatus();
            final String partyStatus = status.getCalleeStatus();
            QaLog.i(TAG, "twoLegRingOutResponseHandler():" + "\n\t\t callState = " + callState
                + "\n\t\t userStatus = " + userStatus
                + "\n\t\t partyStatus = " + partyStatus);

            // An empty text from getCallStatusText hides the label instead of showing a blank
            // line.
            String twoLegText = getCallStatusText(callState, userStatus, partyStatus);
            MktLog.e(TAG, "2-leg status text:"+twoLegText);
            setCallStateLabel(twoLegText);
            // On success the end and back controls are turned off and the status stays visible for
            // 5000 ms before the activity closes with code 1.
            if (callState.equals("Success")) {
              MktLog.i(TAG, "twoLegRingOutResponseHandler(): Call success");
              mBtnEndCall.setEnabled(false);
              mBtnEndCallEnabled = false;
              mBackKeyDisabled = false;
              finish(1, NOTIFICATION_DELAY);
            } else if (callState.equals("Error") || callState.equals("CannotReach")) {
              MktLog.w(TAG, "twoLegRingOutResponseHandler(): Call error:"
                  + "\n\t\t callState = " + callState + "\n\t\t userStatus = " + userStatus
                  + "\n\t\t partyStatus = " + partyStatus);
              mBtnEndCall.setEnabled(false);
              mBtnEndCallEnabled = false;
              mBackKeyDisabled = false;
              finish(2, NOTIFICATION_DELAY_ERROR);
            } else if (callState.equals("InProgress")) {
              // Only the first response, type 110, carries the URI that later polls and the end
              // button use.
              if (isFirstStatus) {
                mTwoLegUri =  ((RingoutResponse)msg.obj).getUri();
                mBtnEndCall.setEnabled(true);
                mBtnEndCallEnabled = true;
              }
              // Polling stops only for a call on this device over a mobile GPRS network; the
              // activity then waits for the phone state listener or the end button.
              boolean overGPRS = mTwoLegCallOnSelf
                  && NetworkUtils.getNetworkState(this) == NetworkUtils.NetworkState.MOBILE
                  && NetworkUtils.isGPRSNetwork(this);
              if (overGPRS) {
                MktLog.i(TAG, "GPRS; stop status polling");
              } else {
                // Schedules the next poll: after 1000 ms TimeoutHandler sends request 120, and its
                // response returns with isFirstStatus false, so polling repeats while the state
                // stays InProgress.
                mTimeoutHandler.sendEmptyMessageDelayed(GPRS_POLLING_STOP, POLLING_PERIOD);
              }
            } else {
              MktLog.e(TAG, "twoLegRingOutResponseHandler(): Unexpected call state: " + callState);
              showDialog(DIALOG_CALL_FAILED_OTHER_STATUS);
            }
          }
        } else
        if (errorCode == 403) {
          MktLog.w(TAG, "twoLegRingOutResponseHandler(): Invalid Caller ID");
          setCallStateLabel(getResources().getString(R.string.ringout_userStatus_eCallerIDDisabled));
          PhoneNumbers.refreshPhoneNumbers(this);
          finish(2, NOTIFICATION_DELAY_ERROR);
        } else {
          MktLog.w(TAG, "twoLegRingOutResponseHandler(): Call failed");
          showDialog(DIALOG_CALL_FAILED_OTHER_STATUS);
        }
      }
    }
  }

  /**
   * Request 120 polls the status and 130 is sent by the end button; both reuse the URI saved from
   * the first InProgress response.
   */
  private void handleTwoLegCall(int requestType) {
    MktLog.i(TAG, "requestType:" + requestType + "   Uri: " + mTwoLegUri);
    this.mRingoutService.updateRingout(RingOutCall.this, requestType,  mTwoLegUri);
  }

  /**
   * InProgress and CannotReach use the caller's status string unless the caller status is Success,
   * and then the callee's status string. For example, userStatus "Success" with partyStatus P
   * looks up P in sPartyStatusStrings. Unknown keys and other states return "", which hides the
   * label.
   */
  private String getCallStatusText(String callState, String userStatus, String partyStatus) {
    String status;
    Integer sp;
    if (callState.equals("Success")) {
      status = (String)getText(R.string.ringout_callState_csSuccess);
    } else if (callState.equals("Error")) {
      status = (String)getText(R.string.ringout_callState_csError);
    } else if (callState.equals("InProgress") || callState.equals("CannotReach")) {
      if (!userStatus.equals("Success")) {
        sp = CallStatusStrings.sUserStatusStrings.get(userStatus);
        if (sp == null) {
          return "";
        }
      } else {
        sp = CallStatusStrings.sPartyStatusStrings.get(partyStatus);
        if (sp == null) {
          return "";
        }
      }
      status = (String)getText(sp.intValue());
    } else {
      status = "";
    }
    return status;
  }

  /**
   * The text is cached for buildLayout, and an empty text sets the label to GONE rather than
   * leaving an empty line.
   */
  private void setCallStateLabel(String statusText) {
    mCallStatusText = statusText;
    mCallStatusLabel.setText(statusText);
    mCallStatusLabelVisibility = TextUtils.isEmpty(statusText) ? View.GONE : View.VISIBLE;
    mCallStatusLabel.setVisibility(mCallStatusLabelVisibility);
  }

  //===================================================================================================================
  // EVENT LISTENERS
  //===================================================================================================================

  @Override
  public void onRingoutCompleted(Bundle data, RingoutResponse responseData) {
    // The response is posted to mNotifierHandler, so the response handlers run on the looper of
    // the thread that ran onCreate and touch views there.
    mNotifierMessage = mNotifierHandler.obtainMessage();
    mNotifierMessage.setData(data);
    mNotifierMessage.obj = responseData;
    mNotifierHandler.sendMessage(mNotifierMessage);
  }

  /**
   * The weak reference lets a finished activity be collected while messages are still queued.
   * Messages are dropped once the activity is finishing, and unknown object types are ignored.
   */
  private static class NetworkManagerNotifierHandler extends Handler {

    private final WeakReference<RingOutCall> mActivityRef;

    public NetworkManagerNotifierHandler(RingOutCall activity) {
      mActivityRef = new WeakReference<RingOutCall>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      RingOutCall activity = mActivityRef.get();
      if (activity != null && !activity.isFinishing()) {
        int objType = msg.getData().getInt("object_type");
        switch (objType) {
          case 160:
            activity.oneLegRingOutResponseHandler(msg);
            break;
          case 110:
            activity.twoLegRingOutResponseHandler(msg, true);
            break;
          case 120:
            activity.twoLegRingOutResponseHandler(msg, false);
            break;
        }
      }
    }
  }

  /**
   * Only DISPLAY_NOTIFICATION checks isFinishing, so finalFinish is not run again for an activity
   * that has already finished.
   */
  private static class TimeoutHandler extends Handler {
    private final WeakReference<RingOutCall> mActivityRef;
    public TimeoutHandler(RingOutCall activity) {
      mActivityRef = new WeakReference<RingOutCall>(activity);
    }
    @Override
    public void handleMessage(Message msg) {
      RingOutCall activity = mActivityRef.get();
      if (activity != null) {
        switch (msg.what) {
          case TERMINATE_ACTIVITY:
            if (!activity.mIsVisible) {
              activity.setVisible(true);
            }
            break;
          case DISPLAY_NOTIFICATION:
            if (!activity.isFinishing()) {
              activity.finalFinish();
            }
            break;
          case GPRS_POLLING_STOP:
            activity.handleTwoLegCall(120);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * An inner class, so it reads mToNumber. When the incoming number that rings matches the
   * destination, it disables itself, cancels the pending poll and finishes with code 1.
   */
  private class TwoLegPhoneStateListener extends RingOutPhoneStateListener {
    private TwoLegPhoneStateListener(Context context) {
      super(context);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      MktLog.i(TAG, "TwoLegPhoneStateListener: state = " + stateAsString(state)
          + "; incomingNumber = " + (TextUtils.isEmpty(incomingNumber) ? "NONE" : incomingNumber)
          + " [RO destination number: " + mToNumber + ']');
      if (state == TelephonyManager.CALL_STATE_RINGING
          && PhoneNumberUtils.compare(incomingNumber, mToNumber.getNumRaw())) {
        disable();
        final RingOutCall activity = RingOutCall.this;
        if (activity != null) {
          if (activity.mTimeoutHandler != null) {
            activity.mTimeoutHandler.removeMessages(GPRS_POLLING_STOP);
          }
          if (!activity.isFinishing()) {
            MktLog.d(TAG, "onCallStateChanged(): finish activity");
            activity.finish(1);
          }
        }
      }
    }
  }

  /**
   * Static, so it holds no reference to the activity. It counts the native call as done on the
   * first IDLE after an OFFHOOK and then disables itself.
   */
  private static class OneLegPhoneStateListener extends RingOutPhoneStateListener {
    private boolean mOutgoingCallPerformed = false;

    private OneLegPhoneStateListener(Context context) {
      super(context);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      MktLog.i(TAG, "OneLegPhoneStateListener: state = " + stateAsString(state)
          + "; incomingNumber = " + (TextUtils.isEmpty(incomingNumber) ? "NONE" : incomingNumber));
      if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
        mOutgoingCallPerformed = true;
        // Clears the started marker once the native call goes off-hook.
        OutgoingCallLauncher.setROStarted(null);
      } else if (state == TelephonyManager.CALL_STATE_IDLE && mOutgoingCallPerformed) {
        disable();
        mOutgoingCallPerformed = false;
      }
    }

    @Override
    void enable() {
      // Resets the flag, so an IDLE state before the new call goes off-hook does not disable the
      // listener.
      mOutgoingCallPerformed = false;
      super.enable();
    }

    void enable(String loginNumber) {
      // The marker is set before listening starts and stays set until the OFFHOOK state clears it.
      OutgoingCallLauncher.setROStarted(loginNumber);
      enable();
    }
  }

  /**
   * Returns true only for an account passing either UserInfo check whose login number parses as a
   * US or Canada toll-free number; any throwable during the checks or parsing is logged and gives
   * false.
   */
  public static boolean isForbiddenDirectROtoTollFreeServerNumberCase(Context ctx) {
    try {
      if (UserInfo.isCanadaAccount(ctx) || UserInfo.isTELUS(ctx)) {
        final PhoneNumber phone = PhoneUtils.getParser().parse(RCMProviderHelper.getLoginNumber(ctx));
        if (phone.isUSAOrCanada && phone.isTollFree) {
          return true;
        }
      }
    } catch (Throwable t) {
      MktLog.e(TAG, "isForbiddenDirectROtoTollFreeServerNumberCase : error : " + t.toString(), t);
    }
    return false;
  }

}
