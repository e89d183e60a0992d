/*
 * Watches VoIP and SIP register broadcasts and reacts when VoIP becomes blocked, unblocked or
 * unavailable while calls exist. onReceive derives a state from provider flags and compares it
 * with the static sCurrentVoipState, which is kept across broadcasts. Transitions into or out of
 * blocking lead to a call screen or a status-bar notification. While the state is unavailable it
 * schedules one delayed check on mHandler, guarded by mIsInDelay. That check hangs up ringing
 * incoming calls and opens VoipCallStatusActivity for a single connecting outgoing call. Both
 * screens are suppressed while VoipCallStatusActivity.sVoipUnavailableShown is set.
 */
package com.ixlevan.android.wtl.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.voip.VoipUnavailableHelper;
import com.ixlevan.wtl.R;
import com.ixlevan.wtl.client.CallInfo;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

public class VoipUnavailableReceiver extends BroadcastReceiver {

  private final static int STATE_IDLE = 0;
  private final static int STATE_UNAVAILABLE = 1;
  private final static int STATE_BLOCKING = 2;
  private final static int STATE_DISABLED = 3;
  /**
   * Static, so the last state read survives across receiver instances; it starts at STATE_IDLE.
   */
  private static int sCurrentVoipState = STATE_IDLE;

  private Handler mHandler = new Handler();
  /**
   * True while a delayed unavailable check is pending on mHandler, so repeated broadcasts on this
   * instance do not queue more checks.
   */
  private boolean mIsInDelay;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only the two register actions are handled; any other action is logged and dropped.
    if (!"com.ringcentralapp.android.intent.action.ACTION_VOIP_REGISTER".equals(intent.getAction()) &&
        !"com.ringcentralapp.android.intent.action.ACTION_SIP_REGISTER".equals(intent.getAction())) {
      MktLog.w("[RC]VoipUnavailableReceiver",
          "onReceive return, not supported action: " + intent.getAction() + ", return");
      return;
    }

    final int newVoipState = readVoipState(context);
    // Blocking handling runs only when the state changes and receives the previous value, which is
    // why sCurrentVoipState is updated last.
    if (newVoipState != sCurrentVoipState) {
      startCheckVoipBlocking(context, newVoipState, sCurrentVoipState);
    }
    // Unlike blocking, the unavailable check is attempted on every matching broadcast while
    // unavailable, not only on the transition.
    if (newVoipState == STATE_UNAVAILABLE) {
      startDelayCheckVoipUnavailable(context);
    }
    sCurrentVoipState = newVoipState;
  }

  /**
   * New voipState to read
   */
  private int readVoipState(Context context) {
    // Flags are tested in priority order: disabled beats blocking, which beats unavailable. For
    // example, VoIP enabled with both blocking and unavailable set yields STATE_BLOCKING.
    int newVoipState;
    if (!VoipUnavailableHelper.isVoipEnabled(context)) {
      newVoipState = STATE_DISABLED;
    } else if (RCMProviderHelper.getVoipCountryBlocking(context)) {
      newVoipState = STATE_BLOCKING;
    } else if (RCMProviderHelper.getVoipUnavailable(context)) {
      newVoipState = STATE_UNAVAILABLE;
    } else {
      newVoipState = STATE_IDLE;
    }
    return newVoipState;
  }

  private void startDelayCheckVoipUnavailable(final Context context) {
    MktLog.d("[RC]VoipUnavailableReceiver",
        "startDelayCheckVoipUnavailable(): starting..."
            + "mIsInDelay: " + mIsInDelay
            + " VoipUnavailableShown: " + VoipCallStatusActivity.sVoipUnavailableShown);
    // A check is scheduled only when none is pending, no unavailable screen is shown, and at least
    // one call exists.
    if (!mIsInDelay && !VoipCallStatusActivity.sVoipUnavailableShown
        && PhoneManager.calls() != null
        && PhoneManager.calls().size() > 0) {
      mIsInDelay = true;
      // After 5000 ms the check runs and then clears mIsInDelay, so the next broadcast can
      // schedule another.
      mHandler.postDelayed(new Runnable() {
        @Override public void run() {
          checkToShowVoipUnavailable(context);
          mIsInDelay = false;
        }
      }, 5000); // 5 seconds
    }
  }

  private void checkToShowVoipUnavailable(Context context) {
    // The unavailable flag and the call list are read again because either may have changed during
    // the delay.
    boolean voipUnavailable = RCMProviderHelper.getVoipUnavailable(context);
    if (!voipUnavailable || PhoneManager.calls() == null
        || PhoneManager.calls().size() == 0) {
      MktLog.d("[RC]VoipUnavailableReceiver",
          "checkToShowVoipUnavailable(): return. voipUnavailable: " + voipUnavailable);
      return;
    }
    int activeCallCount = 0;
    int connectingCallCount = 0;
    for (TelephonyCall call : PhoneManager.calls()) {
      CallInfo callInfo = call.callInfo();
      CallState callState = call.state();
      // Calls without call info, or already finished or terminated, are left out of both counts.
      if (callInfo == null
          || callState == CallState.FINISHED
          || callState == CallState.TERMINATED) {
        continue;
      }
      MktLog.d("[RC]VoipUnavailableReceiver",
          "checkToShowVoipUnavailable(): is incoming..." + callInfo.isIncoming()
              + ", state: " + callState);
      activeCallCount++;
      if (callState == CallState.INITIAL
          || callState == CallState.IN_PROGRESS) {
        // Ringing incoming calls are hung up but still count toward activeCallCount; connecting
        // outgoing calls also count toward connectingCallCount.
        if (callInfo.isIncoming()) {
          MktLog.d("[RC]VoipUnavailableReceiver",
              "checkToShowVoipUnavailable(), Hang up the call, CallId="
                  + call.getId() + "CallState=" + callState);
          call.hangUp();
        } else {
          connectingCallCount++;
        }
      }
    }
    MktLog.d("[RC]VoipUnavailableReceiver",
        "checkToShowVoipUnavailable(), connectingCallCount: "
            + connectingCallCount + ", activeCallCount: " + activeCallCount);
    // The screen opens only when the one live call is a connecting outgoing call. One outgoing
    // IN_PROGRESS call gives 1 and 1 and shows it. Adding a ringing incoming call makes
    // activeCallCount 2, and nothing is shown.
    if (connectingCallCount == 1 && activeCallCount == 1) {
      notifyCallScreenForVoipUnavailable(context);
    }
  }

  /**
   * Show VOIP unavailable screen - assuming only one active call
   */
  private void notifyCallScreenForVoipUnavailable(Context context) {
    MktLog.d("[RC]VoipUnavailableReceiver",
        "notifyCallScreenForVoipUnavailable(), VoipUnavailableShown: "
            + VoipCallStatusActivity.sVoipUnavailableShown);
    if (VoipCallStatusActivity.sVoipUnavailableShown) {
      return;
    }

    Intent intent = new Intent(context, VoipCallStatusActivity.class);
    // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // call type 1: outgoing call
    intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", 1);
    intent.putExtra("com.ringcentralapp.android.intent.extra.IS_FROM_VOIP_UNAVAILABLE", true);

    // The call id comes from RcmStatusNotification's current call, not from the calls counted
    // earlier.
    long currentCallId = RcmStatusNotification.getInstance().getCurrentCallId();
    intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID", currentCallId);

    context.startActivity(intent);
  }

  private void startCheckVoipBlocking(Context context, int newVoipState, int currentVoipState) {
    MktLog.d("[RC]VoipUnavailableReceiver",
        "startCheckVoipBlocking(), newVoipState=" + newVoipState
            + ", currentVoipState=" + currentVoipState);
    // Entering blocking first tries the call screen and falls back to a notification with
    // isBlocked true; leaving blocking posts the available notification with false.
    if (newVoipState == STATE_BLOCKING) {
      boolean notified = checkToShowVoipBlocking(context, newVoipState);
      if (!notified) {
        // no call screen was shown, notify the user instead
        sendVoipBlockNotification(context, true);
      }
    } else if (currentVoipState == STATE_BLOCKING) {
      sendVoipBlockNotification(context, false);
    }
  }

  /**
   *
   * @return true if user were notified
   */
  private boolean checkToShowVoipBlocking(Context context, int newVoipState) {
    boolean notifyVoipScreen = false;
    // Returns false without looking at calls when the state is not blocking or there are no calls.
    if (newVoipState != STATE_BLOCKING || PhoneManager.calls() == null
        || PhoneManager.calls().size() == 0) {
      MktLog.d("[RC]VoipUnavailableReceiver",
          "checkToShowVoipBlocking(): return. no call or voipState: " + newVoipState);
      return notifyVoipScreen;
    }
    int callCount = 0;
    for (TelephonyCall call : PhoneManager.calls()) {
      CallInfo callInfo = call.callInfo();
      CallState callState = call.state();
      if (callInfo == null
          || callState == CallState.FINISHED
          || callState == CallState.TERMINATED) {
        continue;
      }
      MktLog.d("[RC]VoipUnavailableReceiver",
          "checkToShowVoipBlocking(): is incoming..." + callInfo.isIncoming()
              + ", state: " + callState);

      // Ringing incoming calls (INITIAL or IN_PROGRESS) are hung up and not counted; other
      // incoming states and every live outgoing call are counted.
      if (callInfo.isIncoming()) {
        if (callState == CallState.INITIAL
            || callState == CallState.IN_PROGRESS) {
          MktLog.d("[RC]VoipUnavailableReceiver",
              "checkToShowVoipBlocking(), Hang up the call, CallId="
                  + call.getId() + ", CallState=" + callState);
          call.hangUp();
        } else {
          callCount++;
        }
      } else {
        callCount++;
      }
    }

    // Any counted call makes the result true once notifyCallScreenForVoipBlocking is called,
    // whether or not that method starts the activity, so the caller then posts no notification.
    if (callCount > 0) {
      notifyCallScreenForVoipBlocking(context);
      notifyVoipScreen = true;
    }
    MktLog.d("[RC]VoipUnavailableReceiver",
        "checkToShowVoipBlocking(), end, callCount: " + callCount);

    return notifyVoipScreen;
  }

  /**
   * Show VOIP blocking screen
   */
  private void notifyCallScreenForVoipBlocking(Context context) {
    // The blocking screen is skipped whenever the shared sVoipUnavailableShown flag is set.
    if (VoipCallStatusActivity.sVoipUnavailableShown) {
      MktLog.w("[RC]VoipUnavailableReceiver",
          "notifyCallScreenForVoipBlocking(), A Voip Dialog is already shown");
      return;
    }

    long currentCallId = RcmStatusNotification.getInstance().getCurrentCallId();
    // The screen targets the current call from RcmStatusNotification and is skipped if that id
    // maps to no call or to one without call info.
    TelephonyCall call = PhoneManager.getTelephonyCallById(currentCallId);
    if (call == null) {
      return;
    }
    CallInfo callInfo = call.callInfo();
    if (callInfo == null) {
      return;
    }
    Intent intent = new Intent(context, VoipCallStatusActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // call type 2: incoming call, 1: outgoing call
    if (callInfo.isIncoming()) {
      // Incoming calls pass the id under the incoming-call-info extra with type 2; outgoing calls
      // use type 1 and the outgoing-call-id extra.
      intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", 2);
      intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_INCOMING_CALL_INFO", currentCallId);
    } else {
      intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", 1);
      intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID", currentCallId);
    }
    intent.putExtra("com.ringcentralapp.android.intent.extra.IS_FROM_VOIP_BLOCKING", true);

    context.startActivity(intent);
  }

  private void sendVoipBlockNotification(Context context, boolean isBlocked) {
    MktLog.d("[RC]VoipUnavailableReceiver",
        " sendVoipBlockNotification, isBlocked: " + isBlocked);
    final boolean isVoipEnabled = RCMProviderHelper.
        isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS_UserVoIP(context);
    final boolean isAppOnForeground = !ActivityUtils.isAppOnBackground(context);
    // Posts only when the provider reports VoIP enabled and the app is in the background.
    if (!isVoipEnabled || isAppOnForeground) {
      MktLog.w("[RC]VoipUnavailableReceiver",
          " sendVoipBlockNotification return"
              + ", isVoipEnabled: " + isVoipEnabled
              + ", isAppOnForeground: " + isAppOnForeground);
      return;
    }

    CharSequence notifLine1 = context.getResources().getString(R.string.app_name);
    CharSequence tickerText = context.getResources().getString(
        com.ringcentralapp.android.R.string.messages_notification_ticker);
    // isBlocked chooses between the unavailable and the available message for the second line.
    int notifLine2Id = isBlocked
        ? com.ringcentralapp.android.R.string.voip_unavailable_notification
        : com.ringcentralapp.android.R.string.voip_available_notification;
    CharSequence notifLine2 = context.getResources().getString(notifLine2Id);
    // The fixed id 0 serves as both the PendingIntent request code and the notification id. Each
    // post therefore replaces the previous one, and FLAG_UPDATE_CURRENT refreshes the same pending
    // intent.
    int notificationId = 0;

    Intent notificationIntent = new Intent(context,
        VoipUnavailableLauncher.class);
    PendingIntent contentIntent = PendingIntent.getActivity(context,
        notificationId, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    // Tapping opens VoipUnavailableLauncher, and auto-cancel removes the notification.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setContentTitle(notifLine1)
        .setContentText(notifLine2)
        .setSmallIcon(com.ringcentralapp.android.R.drawable.ic_stat_notify_message)
        .setContentIntent(contentIntent)
        .setTicker(tickerText)
        .setAutoCancel(true);

    builder.setDefaults(Notification.DEFAULT_SOUND
        | Notification.DEFAULT_VIBRATE);

    NotificationManager notificationMgr = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationMgr.notify(notificationId, builder.getNotification());
  }
}
