/*
 * Listens for completion broadcasts of message delete and read-status operations and updates
 * matching rows in the current mailbox's messages table. For a delete-done broadcast it sets
 * locally_deleted and REST_availability to 0 for the listed ids. For a read-status-done broadcast
 * that reports failure, it sets Status back to 0. Each update runs on a new single-thread
 * executor, builds its WHERE clause with writeSQL, and then posts code -101 or -102 to the Handler
 * given at construction, so its owner reacts on the handler's thread.
 */
package com.ixlevan.android.messages;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 *	update locally message status in database, such as delete
 *
 */
public class UpdateOrDeleteMessageReceiver extends BroadcastReceiver{

	private static final String TAG = "[RC]UpdateOrDeleteMessageReceiver";

	/**
	 * Receives the -101 and -102 completion messages, so it must be non-null when a matching
	 * broadcast arrives.
	 */
	private Handler handler;
	
	
	public UpdateOrDeleteMessageReceiver(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		if (intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_DELETE_MESSAGE_DONE")) {
			MktLog.e(TAG, "ACTION DELETE MESSAGES DONE...");
			final long[] msgIds = intent.getLongArrayExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_DELETE_MSG");
			
			// Missing or empty id arrays are skipped, which also keeps writeSQL from being called
			// with nothing to join.
			if (msgIds != null && msgIds.length > 0) {

				// The content-provider update runs off the receiver's thread, so onReceive returns
				// before the update finishes.
				ExecutorService exec = Executors.newSingleThreadExecutor();
				exec.execute(new Runnable() {

					@Override
					public void run() {
						
						ContentValues values = new ContentValues();
						values.put("locally_deleted", 0);
						values.put("REST_availability", 0);
						
						StringBuilder sb = writeSQL(msgIds);
						
						updateDB(context, values, sb);

						// The message is posted only after updateDB returns, so the handler sees
						// the table already updated.
						Message localMsg = handler
								.obtainMessage(-101);
						
						handler.sendMessage(localMsg);
					}
				});
			}
		} else if (intent.getAction()
				.equals("com.ringcentralapp.android.intent.action.ACTION_BATCH_SET_READ_STATUS_DONE")
				|| intent.getAction().equals(
						"com.ringcentralapp.android.intent.action.ACTION_SET_READ_STATUS_DONE")) {
			MktLog.e(TAG, "ACTION SET READ STATUS DONE...");
			
			final long[] msgIds = intent
					.getLongArrayExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_UPDATE_MSG");
			// A missing success extra counts as success, and in that case nothing is changed.
			boolean success = intent.getBooleanExtra(
					"com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
			
			if (!success && msgIds != null && msgIds.length > 0) {
				ExecutorService exec = Executors.newSingleThreadExecutor();
				exec.execute(new Runnable() {

					@Override
					public void run() {
						
						ContentValues values = new ContentValues();
						// Status goes back to 0 only for the ids whose read-status change reported
						// failure.
						values.put("Status", 0);
						
						StringBuilder sb = writeSQL(msgIds);
						
						updateDB(context, values, sb);

						Message localMsg = handler
								.obtainMessage(-102);
						
						handler.sendMessage(localMsg);
					}
				});
			}
		
		}
	}
	
	
	/**
	 * Updates rows under the messages URI of the mailbox that is current when the task runs. No
	 * selection arguments are passed because writeSQL puts the ids directly into the clause.
	 */
	private void updateDB(Context context, ContentValues values, StringBuilder whereBuilder) {
		context.getContentResolver().update(
				UriHelper.getUri("messages", CurrentUserSettings.getSettings(context)
						.getCurrentMailboxId()), values, whereBuilder.toString(),
						null);
	}
	
	
	/**
	 * Joins one MsgID equality per id with OR; for example, ids 5 and 9 give MsgID = 5 OR MsgID =
	 * 9, and a single id 5 gives MsgID = 5. The array must hold at least one id, since the last
	 * element is appended outside the loop.
	 */
	private StringBuilder writeSQL(long[] msgIds) {
		
		StringBuilder sb = new StringBuilder(100);
		
		int len = msgIds.length;
		for (int i = 0; i < len - 1; i++) {
			sb.append("MsgID").append(" = ").append(msgIds[i])
					.append(" OR ");
		}
		
		sb.append("MsgID").append(" = ")
				.append(msgIds[len - 1]);
		
		return sb;
	}
}
