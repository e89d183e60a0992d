/*
 * Runs when the device is unlocked and, if a VoIP call is still live, brings its screen back to
 * the front. The current call id from the status notification is looked up through PhoneManager.
 * Calls that are finished, terminated or already-handled incoming calls are ignored. An unanswered
 * incoming call opens the incoming-call screen. Any other live call opens the call status screen,
 * but only while no cellular call is active.
 */
package com.ixlevan.android.wtl.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

public class UserPresentsReciever  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("UserActionReceiver ACTION_USER_PRESENT is received.");

        // Checks if there is any active call.
        long callId = RcmStatusNotification.getInstance().getCurrentCallId();
        // -1 from the status notification means there is no current call.
        if (callId == -1) {
            return;
        }

        TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
        // Incoming calls already processed are excluded here, so an incoming call that reaches the
        // else branch below is unprocessed but past INITIAL.
        if (call == null || call.state() == CallState.FINISHED
                || call.state() == CallState.TERMINATED ||
                (call.callInfo().isIncoming() && call.callInfo().isProcessed())) {
            Logger.w("UserActionReceiver: RC Call ID " + callId + " is not active. Invalidate.");
            return;
        }

        // An incoming call still in INITIAL that has not been processed has not been answered yet,
        // so the answer screen is shown instead of the status screen.
        if (call.state() == CallState.INITIAL && call.callInfo().isIncoming() &&
                !call.callInfo().isProcessed()) {
            // Opens the incoming call screen directly.
            Intent i_calls = getIncomingCallIntent(context, call);
            if (i_calls != null) {
                Logger.d("UserActionReceiver Start activity.");
                context.startActivity(i_calls);
            }
        } else {
            // Ensure GSM call is not in progress.
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only CALL_STATE_IDLE lets the status screen open, so it does not cover an active
            // cellular call.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                Logger.d("User unlocked, has active calls, not GSM, launching VoipStatusActivity");

                // Opens the active call screen directly.
                Intent activeCallsIntent = new Intent(context, VoipCallStatusActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                // receiver's context rather than from an activity.
                activeCallsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_FROM_BACKGROUND);

                // call type: 2 - incoming, 1 - outgoing
                if (call.callInfo().isIncoming()) {
                    // The status screen reads the call id from a different extra depending on
                    // direction, and type 2 marks incoming.
                    activeCallsIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO,
                            call.getId());
                    activeCallsIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE",
                            2);
                } else {
                    activeCallsIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE",
                            1);
                    activeCallsIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID",
                            call.getId());
                }

                context.startActivity(activeCallsIntent);
            }
        }
    }

    private Intent getIncomingCallIntent(Context context, TelephonyCall call) {
        Intent intent = new Intent(context, VoipInCall.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_FROM_BACKGROUND);

        intent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
        // Passes the current number of calls as well, taken from PhoneManager.calls() when the
        // intent is built.
        intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_INCOMING_CALL_INFO_CALL_COUNT",
                PhoneManager.calls().size());
        return intent;
    }
}
