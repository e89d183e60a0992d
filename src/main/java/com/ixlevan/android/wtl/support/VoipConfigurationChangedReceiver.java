/*
 * Listens for broadcasts that change VoIP settings and starts, restarts or stops the SIP stack to
 * match. onReceive picks one of three paths by action. A DSCP change disposes and reinitializes
 * the stack. A restart-stack action triggers HTTP registration. Any other action is treated as a
 * configuration change whose long extra is a bit mask. handleVoIPConfigurationChanged reads the
 * current SIP parameters and network validity, then calls stackRun or stackStop: stackRun with
 * true goes through HttpRegistrationManager registration, while false initializes WtlInstance
 * directly. Live calls are hung up before the stack is stopped for disabled VoIP or an unusable
 * network.
 */
package com.ixlevan.android.wtl.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.sip.service.ISIPParameters;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.voip.RCSIPParameters;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

public class VoipConfigurationChangedReceiver extends BroadcastReceiver {

  private static final String TAG = "[RC]VoIPCfgChngRcv";

  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      MktLog.i(TAG, "onReceive: " + intent.toString());
      // A DSCP change goes through restartStack with false, so the stack is disposed and then
      // initialized directly rather than through HTTP registration; any exception is caught and
      // printed in handleDSCPStateChanged.
      if ("com.ringcentralapp.android.intent.action.VOIP_DSCP_STATE_CHANGED".equals(intent.getAction())) {
        MktLog.w(TAG, "DSCP state changed. Restart stack.");
        handleDSCPStateChanged(context);
      } else if (WtlInstance.ACTION_VOIP_RESTART_STACK.equals(intent.getAction())) {
        Logger.w("get intent " + intent.getAction());
        // Registration is requested only when HttpRegistrationManager reports none in progress;
        // otherwise this broadcast does nothing.
        if (!HttpRegistrationManager.getInstance().isInProgress()) {
          stackRun(IxleVanApp.getContextRC(), true);
        }
      } else {
        // A missing extra reads as 0, and 0 carries no change bits, so such intents are ignored.
        long voipConfigurationStateChanged = intent
            .getLongExtra("com.ringcentralapp.android.intent.extra.VOIP_CONF_STATE_CHANGED", 0);
        if (voipConfigurationStateChanged != 0) {
          MktLog.i(TAG, "VoIPConfigurationStateChanged: " + voipConfigurationStateChanged);
          handleVoIPConfigurationChanged(context, voipConfigurationStateChanged);
        }
      }
    }
  }

  private void restartStack(Context context, boolean httpRegistrationInParrallel) {
    stackStop(context, httpRegistrationInParrallel);
    stackRun(context, httpRegistrationInParrallel);
  }

  /**
   * With true the stack is brought up through HttpRegistrationManager.register(); with false
   * WtlInstance is initialized directly with the app context, and the passed context is not used.
   */
  private void stackRun(Context context, boolean httpRegistrationInParrallel) {
    if (httpRegistrationInParrallel) {
      MktLog.e(TAG, "stackRun");
      HttpRegistrationManager.getInstance().register();
    } else {
      WtlInstance.initialize(IxleVanApp.getContextRC(), true);
    }
  }

  private void stackStop(Context context, boolean httpRegistrationInParrallel) {
    if (httpRegistrationInParrallel) {
      MktLog.e(TAG, "stackStop");
      HttpRegistrationManager.getInstance().register();
    }
    // Dispose runs only on an initialized stack that is not already disposing, so a stop request
    // during disposal does not dispose again.
    if (WtlInstance.isInitialized() && !WtlInstance.isDisposingState()) {
      WtlInstance.dispose();
    }
  }

  boolean isSipStackStarted() {
    return WtlInstance.isInitialized();
  }

  private void handleDSCPStateChanged(Context context) {
    try {
      restartStack(context, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void handleVoIPConfigurationChanged(Context context, long voipConfigurationStateChanged) {
    ConnectionInfoManager connectionInfoManager = new ConnectionInfoManager(context);
    ISIPParameters sipParameters = new RCSIPParameters(IxleVanApp.getContextRC());

    final boolean isOutboundOnly = sipParameters.isOutboundCallsOnly();
    final boolean isVoIPEnabled = sipParameters.isVoipEnabled();
    boolean isVoIPOverMobileDataEnabled = sipParameters.isVoipOver3GEnabled();
    MktLog.i(TAG, "VoIPEnabled:" + isVoIPEnabled
        + " OutboundOnly:" + isOutboundOnly
        + " VoIPOverMobileDataEnabled: " + isVoIPOverMobileDataEnabled);

    // Bits 0x1, 0x20 and 0x40 mark a general VoIP configuration change
    if ((voipConfigurationStateChanged & 0x1L) != 0 ||
        (voipConfigurationStateChanged & 0x20L) != 0 ||
        (voipConfigurationStateChanged & 0x40L) != 0) {

      // The general bits take precedence: with mask 0x24 this branch runs and the 0x4 network bit
      // is never examined.
      MktLog.w(TAG, "VoIP configuration has been changed.");
      if (isVoIPEnabled) {
        // Enabled VoIP starts the stack only when incoming calls are allowed and the network is
        // valid; otherwise this branch leaves the stack as it is.
        if (!isOutboundOnly && connectionInfoManager.isValidCurrentNetworkForCalls()) {
          MktLog.i(TAG, "VoIP enable && valid network: start VoIP stack");
          stackRun(context, true);
        }
      } else {
        MktLog.i(TAG, "VoIP disable: shutdown VoIP stack");
        // Calls not already terminated or finished are hung up before the stack is disposed.
        for (TelephonyCall call : PhoneManager.calls()) {
          if (call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED) {
            call.hangUp();
          }
        }
        stackStop(context, false);
      }

    } else {

      // For the network and incoming-call bits, disabled VoIP ends handling at once.
      if (!isVoIPEnabled) {
        MktLog.i(TAG,
            "VoIP Network configuration has been changed, ignore it because the VoIP is disable.");
        return;
      }

      // Bit 0x4: network configuration changed
      if ((voipConfigurationStateChanged & 0x4L) != 0) {
        MktLog.d("[RC]VoIPCfgChngRcv", "VoIP Network configuration has been changed.");

        // Check is the current network is valid for VoIP
        if (!connectionInfoManager.isValidCurrentNetworkForCalls() || isOutboundOnly) {

          //Network is not valid for VoIP
          MktLog.i("[RC]VoIPCfgChngRcv", "No valid network. stop VoIP stack");

          // Hang-ups and dispose happen only when WtlInstance is initialized; the return below
          // means a 0x8 bit in the same mask, for example 0xC, is then skipped.
          if (isSipStackStarted()) {
            for (TelephonyCall call : PhoneManager.calls()) {
              if (call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED) {
                call.hangUp();
              }
            }
            stackStop(context, false);
          }
          return;
        }

        MktLog.e("[RC]VoIPCfgChngRcv", "VoIP over mobile data enable && network valid: start VoIP stack");
        stackRun(context, true);
      }

      // Bit 0x8: incoming calls setting changed
      if ((voipConfigurationStateChanged & 0x8L) != 0) {
        EngLog.i("[RC]VoIPCfgChngRcv", "Configuration of Incoming calls was changed.");
        if (isOutboundOnly) {
          if (isSipStackStarted()) {
            // While calls remain in the list, the stack stays up and only the registration is
            // dropped, so those calls are not cut off; with no calls, the stack is disposed.
            if (PhoneManager.calls().size() > 0) {
              MktLog.e("[RC]VoIPCfgChngRcv", "Incoming call disable: There are active calls stays here");
              // just unregister
              PhoneManager.registrationManager().unregister();
            } else {
              MktLog.e("[RC]VoIPCfgChngRcv", "Incoming call disable: stop VoIP stack.");
              stackStop(context, false);
            }
          }
          MktLog.i(TAG, "Update VoIP Configuration STATE because incoming calls was DISABLED");
        } else {
          MktLog.i(TAG, "Update VoIP Configuration STATE because incoming calls was ENABLED");
          // Re-enabled incoming calls restart registration only on a valid network.
          if (connectionInfoManager.isValidCurrentNetworkForCalls()) {
            MktLog.e("[RC]VoIPCfgChngRcv", "Incoming call enable && valid network: start VoIP stack");
            stackRun(context, true);
          }
        }
      }
    }
  }
}
