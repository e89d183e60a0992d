/*
 * Sends one message draft, identified by its URI, through MsgAPI, and after a successful send
 * request blocks the running thread until a broadcast reports that this same draft has finished
 * sending. run registers the inner receiver before it calls sendMessage. The receiver releases the
 * waiting thread by counting down the inherited latch under the inherited lock, and only when the
 * broadcast carries this runnable's draft URI. When the send fails because the network is
 * unavailable, the draft is marked as failed instead. In every case the receiver is unregistered
 * in finally.
 */
package com.ixlevan.android.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestApiResult;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.RCMAbsRunnable;

import java.util.concurrent.CountDownLatch;

public class MsgRunnable extends RCMAbsRunnable {
    private Uri msg_uri;

    private Long conversation_id;

    private SendMsgBroadcastReceiver sendMsgCompletion;

    class SendMsgBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getAction())
                    && "com.ringcentralapp.android.intent.action.ACTION_SEND_MESSAGE_DONE".equals(intent.getAction())) {
                lock.lock();
                try {
                    String s_draft_uri = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_DRAFT_URI");
                    // Comparing the draft URI keeps broadcasts about other drafts from releasing
                    // this waiter, and the count check means only the first matching broadcast
                    // counts down.
                    if (!TextUtils.isEmpty(s_draft_uri) && s_draft_uri.equals(msg_uri.toString()) && (latch != null)
                            && (latch.getCount() == 1L)) {
                        latch.countDown();
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    public MsgRunnable(Uri msg_uri, Long conversationId) {
        this.msg_uri = msg_uri;
        this.conversation_id = conversationId;
        this.sendMsgCompletion = new SendMsgBroadcastReceiver();
    }

    @Override
    public void run() {
        if (msg_uri != null) {
            try {
                Context ctx = IxleVanApp.getContextRC();
                // The latch is created before the receiver is registered, so a broadcast handled
                // during sendMessage finds a non-null latch with count 1.
                latch = new CountDownLatch(1);
                // Registration happens before the send call, so a completion broadcast sent while
                // sendMessage is still running is not missed.
                IxleVanApp.getContextRC().registerReceiver(sendMsgCompletion,
                        new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_SEND_MESSAGE_DONE"));
                RestApiResult result = MsgAPI.getInstance().sendMessage(ctx, msg_uri);
                // The wait has no timeout, so the thread stays blocked until a broadcast with a
                // matching draft URI arrives.
                if ((result != null) && result.success) {
                    // wait until the receiver reports that this draft has been sent
                    latch.await();
                } else if ((result != null) && (!result.success) && (result.errorCode == RestApiErrorCodes.NETWORK_NOT_AVAILABLE)) {
                    // Only NETWORK_NOT_AVAILABLE marks the draft as failed; other failures and a
                    // null result leave the draft as this code found it.
                    MessageDraftUtils.getInstance().setTextMessageSendFailed(ctx, msg_uri);
                }
            } catch (Exception e) {
                MktLog.e("[RC]MsgRunnable", e.getMessage());
            } finally {
                // The receiver is unregistered in finally, so it is removed even when sendMessage
                // or await throws.
                if (sendMsgCompletion != null) {
                    IxleVanApp.getContextRC().unregisterReceiver(sendMsgCompletion);
                    sendMsgCompletion = null;
                }
            }
        }
    }
}
