/*
 * Runs background synchronization jobs for one mailbox at a time: personal favorites, call log,
 * messages, outbox, and REST loading of message bodies. Jobs are started through LocalSyncBinder,
 * or through command intents that onStart handles on a single-thread executor. Each job gets a
 * LocalSyncControl that uses the service lock. Starting a job of the same kind cancels the
 * previous control, and onDestroy cancels all of them and blocks new starts. The body loader
 * queries pending messages and requests each attachment through MsgAPI, then waits on a monitor
 * until a broadcast receiver reports completion for that message id or a timeout passes. Repeated
 * body-loading requests for the same mailbox are folded into the running loader by takeRequest and
 * continueOrStop.
 */
package com.ixlevan.android.contacts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestApiResult;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.calllog.CallLogSync;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.faxout.OutboxSync;
import com.ixlevan.android.messages.MessageItem;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.provider.RCMDataStore;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.UriHelper;

import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class LocalSyncService extends Service {

  /**
   * Intent extra key and command codes read by onStart; the static syncCallLog and
   * loadMsgBodiesViaRest helpers put them into the start intent, and any other command value is
   * ignored.
   */
  private static final String EXTRA_MSG_BODIES_MAILBOXID = "rc_sync_msg_bodies_mailboxid_tag";
  private static final String RC_SYNC_COMMAND = "rc_sync_command";
  private static final int CALL_LOG_COMMAND = 23;
  private static final int MSG_BODIES_LOAD_VIA_REST_COMMAND = 24;

  /**
   * Broadcast actions and extras used with the REST message API: LOGOUT stops the service and the
   * body loader, and ATTACHMENT_DONE reports one finished attachment download with its id, error
   * code and success flag.
   */
  private static final String ACTION_LOGOUT = "com.ringcentralapp.android.intent.action.ACTION_LOGOUT";
  private static final String ACTION_GET_MESSAGE_ATTACHMENT_DONE = "com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_ATTACHMENT_DONE";
  private static final String EXTRA_MESSAGE_ID = "com.ringcentralapp.android.intent.extra.EXTRA_MESSAGE_ID";
  private static final String EXTRA_MSGAPI_ERROR_CODE = "com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE";
  private static final String EXTRA_MSGAPI_SUCCESS = "com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS";
  /**
   * The body-loader receiver is registered with this permission, so only senders holding it can
   * reach that receiver.
   */
  private static final String INTERNAL_PERMISSION = "com.ringcentralapp.android.INTERNAL_PERMISSION";

  private final LocalSyncBinder mBinder = new LocalSyncBinder();
  /**
   * Guards mActive and the five control slots, and is handed to each LocalSyncControl so their
   * cancel flags are read and written under the same monitor as the slots.
   */
  private final Object mLock = new Object();
  /**
   * Set to false once, in onDestroy; after that every binder start method does nothing.
   */
  private boolean mActive = true;
  /**
   * Runs onStart commands one at a time, in arrival order, off the main thread.
   */
  private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

  public class LocalSyncBinder extends Binder {

    /**
     * Returns the service object itself, which works only for clients bound in the same process.
     */
    public LocalSyncService getService() {
      return LocalSyncService.this;
    }

    /**
     * Start new personal favorites sync with higher pribority. If other sync started, then will be
     * cancelled.
     *
     * @param mailboxId
     */
    public void syncPersonalFavorites(long mailboxId) {
      // The old favorites control is only flagged as cancelled and its task is not waited for, so
      // the new task is started immediately.
      synchronized (mLock) {
        if (mActive) {
          if (mSync != null) {
            mSync.cancel();
          }

          mSync = new LocalSyncControl(mLock, mailboxId, LocalSyncService.this, getNextSyncId());
          new PersonalFavoritesSyncTask().execute(mSync);
        }
      }
    }

    /**
     * Start new call log sync with higher priority. If other sync started, then will be cancelled.
     *
     * @param mailboxId
     */
    public void syncCallLog(long mailboxId) {
      synchronized (mLock) {
        if (mActive) {
          if (mCallLogSync != null) {
            mCallLogSync.cancel();
          }

          mCallLogSync = new LocalSyncControl(mLock, mailboxId, LocalSyncService.this, getNextSyncId());
          // Call log and messages run on AsyncTask's shared thread pool, so they can run alongside
          // each other; favorites and outbox use execute() and its default executor.
          new CallLogSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCallLogSync);
        }
      }
    }

    /**
     * Start new messages sync with higher priority. If other sync started, then will be cancelled.
     *
     * @param mailboxId
     */
    public void syncMessages(long mailboxId) {
      synchronized (mLock) {
        if (mActive) {
          if (mMessagesSync != null) {
            mMessagesSync.cancel();
          }

          mMessagesSync = new LocalSyncControl(mLock, mailboxId, LocalSyncService.this, getNextSyncId());
          new MessagesSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMessagesSync);
        }
      }
    }

    /**
     * Start loading of message bodies
     *
     * @param mailboxId
     */
    public void loadMsgBodiesViaRest(long mailboxId) {
      MktLog.d(REST_LOG, "binder.loadMsgBodiesViaRest for mailboxId : " + mailboxId);
      
      // Non-positive ids are rejected before any state changes, so an invalid request never
      // cancels a running loader.
      if (mailboxId <= 0L) {
        MktLog.e(REST_LOG, "binder.loadMsgBodiesViaRest invalid mailboxId : " + mailboxId);
        return;
      }
      
      boolean start = false;
      
      synchronized (mLock) {
        if (mActive) {
          // The slot is read into a local variable so that every check below sees the same
          // control.
          final LocalSyncControl msync = mMsgBodiesLoading;
          if (msync != null && !msync.isTerminated()) {
            // If a loader for mailbox 7 is running and a request for 7 arrives, takeRequest
            // records a newer request time and returns, and the running loader does one more round
            // after its current one. A request for mailbox 8 instead cancels it and falls through
            // to start a new loader, as does a terminated or absent loader.
            if (msync.getMailboxId() != mailboxId) {
              msync.cancel();
            } else if (msync.takeRequest()) {
              MktLog.d(REST_LOG, "binder.loadMsgBodiesViaRest.takeRequest for mailboxId : " + mailboxId);
              return;
            }
          }
          
          // The new control shares mLock, so its cancel flag is changed under the same monitor
          // that guards the slot.
          mMsgBodiesLoading = new LocalSyncControl(mLock, mailboxId, LocalSyncService.this, getNextSyncId());
          start = true;
        }
      }
      
      // The task is started after the lock is released, on a new cached thread pool created for
      // each start rather than on AsyncTask's shared executors.
      if (start) {
        new MsgBodiesLoadingTask().executeOnExecutor(Executors.newCachedThreadPool(), mMsgBodiesLoading);
      }
    }

    /**
     * Start new outbox sync with higher priority. If other outbox sync started, then will be cancelled.
     *
     * @param mailboxId
     */
    public void syncOutbox(long mailboxId) {
      synchronized (mLock) {
        if (mActive) {
          if (mOutboxSync != null) {
            mOutboxSync.cancel();
          }

          mOutboxSync = new LocalSyncControl(mLock, mailboxId, LocalSyncService.this, getNextSyncId());
          new OutboxSyncTask().execute(mOutboxSync);
        }
      }
    }

  }

  @Override
  public void onCreate() {
    // The logout receiver lives as long as the service and is unregistered in onDestroy.
    MktLog.v(LOG, "onCreate()");

    mLogoutReceiver = new LogoutReceiver();
    registerReceiver(mLogoutReceiver, new IntentFilter(ACTION_LOGOUT));

    super.onCreate();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    MktLog.v(LOG, "onDestroy");

    if (mLogoutReceiver != null) {
      unregisterReceiver(mLogoutReceiver);
      mLogoutReceiver = null;
    }

    // mActive is cleared and every control is cancelled under the lock. A binder call racing with
    // destruction therefore either starts first and is cancelled here, or sees mActive false and
    // starts nothing.
    synchronized (mLock) {
      mActive = false;

      if (mSync != null) {
        mSync.cancel();
        mSync = null;
      }
      if (mCallLogSync != null) {
        mCallLogSync.cancel();
        mCallLogSync = null;
      }
      if (mMessagesSync != null) {
        mMessagesSync.cancel();
        mMessagesSync = null;
      }
      if (mMsgBodiesLoading != null) {
        mMsgBodiesLoading.cancel();
        mMsgBodiesLoading = null;
      }
      if (mOutboxSync != null) {
        mOutboxSync.cancel();
        mOutboxSync = null;
      }
    }
  }

  @Override
  public void onStart(final Intent intent, int startId) {
    MktLog.v(LOG, "onStart()");

    // A null intent arrives when the system recreates this START_STICKY service; it is ignored.
    if (intent != null) {
      mExecutor.execute(new Runnable() {

        @Override
        public void run() {
          // Exceptions, including a missing extras bundle, are caught so the executor thread
          // survives; the command is then dropped without being logged.
          try {
            // Called before dispatching, so it runs on the executor thread rather than the main
            // thread.
            RCMProviderBase.openDatabaseConnectionIfNeeded();
            final int command = intent.getExtras().getInt(RC_SYNC_COMMAND);
            if (command == CALL_LOG_COMMAND) {
              // The call log command carries no mailbox; the current mailbox is read from user
              // settings at the time the command runs.
              mBinder.syncCallLog(CurrentUserSettings.getSettings(LocalSyncService.this).getCurrentMailboxId());
            } else if (command == MSG_BODIES_LOAD_VIA_REST_COMMAND) {
             MktLog.v(REST_LOG, "MSG_BODIES_LOAD_VIA_REST_COMMAND");
             mBinder.loadMsgBodiesViaRest(intent.getExtras().getLong(EXTRA_MSG_BODIES_MAILBOXID));
          }
        } catch (Exception e) {
        }
        }
      });
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    onStart(intent, startId);
    // START_STICKY asks the system to recreate the service after it is killed, and the new start
    // comes with a null intent.
    return START_STICKY;
  }

  /**
   * Entry point for other components: it starts the service, or reaches the running one, with a
   * command intent instead of binding to it.
   */
  public static final void syncCallLog(final Context context) {
    Intent i = new Intent(context, LocalSyncService.class);
    i.putExtra(RC_SYNC_COMMAND, CALL_LOG_COMMAND);
    context.startService(i);
  }

  /**
   * The mailbox id travels in the intent and is validated only when the binder method runs on the
   * executor.
   */
  public static final void loadMsgBodiesViaRest(Context context, long mailboxId) {
    MktLog.d(REST_LOG, "Async loading of messages bodies requested for mailboxId : " + mailboxId);
    final Intent i = new Intent(context, LocalSyncService.class);
    i.putExtra(RC_SYNC_COMMAND, MSG_BODIES_LOAD_VIA_REST_COMMAND);
    i.putExtra(EXTRA_MSG_BODIES_MAILBOXID, mailboxId);
    context.startService(i);
  }

  /**
   * Runs one favorites sync pass and logs its start, result and elapsed time. Any Throwable from
   * the sync is logged and not rethrown, so the task always completes.
   */
  private class PersonalFavoritesSyncTask extends AsyncTask<LocalSyncControl, Void, Void> {

    @Override
    protected Void doInBackground(LocalSyncControl... params) {
      final LocalSyncControl sync = params[0];
      // Elapsed realtime is monotonic, so the logged duration is not affected by wall-clock
      // changes.
      final long time = SystemClock.elapsedRealtime();

      try {
        // Logging is wrapped in its own try block, so a failure in toString or in the logger
        // cannot skip the sync.
        QaLog.d(LOG, "Personal favorites sync started " + sync.toString());
      } catch (Exception ex) {
      }

      try {
        // Only a true result is reported; a false result is not logged.
        if (PersonalFavorites.sync(sync)) {
          QaLog.i(LOG, "Personal favorites updated.");
        }
      } catch (Throwable t) {
        MktLog.e(LOG, "Exception in PersonalFavoritesSyncTask sync " + sync.toString());
        MktLog.e(LOG, "Exception in PersonalFavoritesSyncTask:", t);
      }

      try {
        MktLog.d(LOG, "Personal favorites sync finished [time=" + (SystemClock.elapsedRealtime() - time) + "] " + sync.toString());
      } catch (Exception ex) {
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Void result) {
    }
  }

  /**
   * Same pattern as the favorites task, calling CallLogSync.sync with the call-log control.
   */
  private class CallLogSyncTask extends AsyncTask<LocalSyncControl, Void, Void> {

    @Override
    protected Void doInBackground(LocalSyncControl... params) {
      final LocalSyncControl sync = params[0];
      final long time = SystemClock.elapsedRealtime();

      try {
        QaLog.d(LOG, "Call log sync started " + sync.toString());
      } catch (Exception ex) {
      }

      try {
        if (CallLogSync.sync(sync)) {
          QaLog.i(LOG, "Call log updated.");
        }
      } catch (Throwable t) {
        MktLog.e(LOG, "Exception in CallLogSyncTask sync " + sync.toString());
        MktLog.e(LOG, "Exception in CallLogSyncTask:", t);
      }

      try {
        MktLog.d(LOG, "Call log sync finished [time=" + (SystemClock.elapsedRealtime() - time) + "] " + sync.toString());
      } catch (Exception ex) {
      }

      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Void result) {
    }
  }

  /**
   * Same pattern for the outbox, calling OutboxSync.sync; it is started with execute().
   */
  private class OutboxSyncTask extends AsyncTask<LocalSyncControl, Void, Void> {

    @Override
    protected Void doInBackground(LocalSyncControl... params) {
      final LocalSyncControl sync = params[0];
      final long time = SystemClock.elapsedRealtime();

      try {
        QaLog.d(LOG, "Outbox sync started " + sync.toString());
      } catch (Exception ex) {
      }

      try {
        if (OutboxSync.sync(sync)) {
          QaLog.i(LOG, "Outbox updated.");
        }
      } catch (Throwable t) {
        MktLog.e(LOG, "Exception in OutboxSyncTask sync " + sync.toString());
        MktLog.e(LOG, "Exception in OutboxSyncTask:", t);
      }

      try {
        MktLog.d(LOG, "Outbox sync finished [time=" + (SystemClock.elapsedRealtime() - time) + "] " + sync.toString());
      } catch (Exception ex) {
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Void result) {
    }
  }

  // ///////////////////////////////////////
  // Messages sync section
  // ///////////////////////////////////////
  private class MessagesSyncTask extends AsyncTask<LocalSyncControl, Void, Void> {

    @Override
    protected Void doInBackground(LocalSyncControl... params) {
      final LocalSyncControl sync = params[0];
      final long time = SystemClock.elapsedRealtime();

      try {
        QaLog.d(LOG, "Messages sync started " + sync.toString());
      } catch (Exception ex) {
      }

      try {
        if (MessagesSync.sync(sync)) {
          QaLog.i(LOG, "Messages updated.");
        }
      } catch (Throwable t) {
        MktLog.e(LOG, "Exception in MessagesSyncTask sync " + sync.toString());
        MktLog.e(LOG, "Exception in MessagesSyncTask:", t);
      }

      try {
        MktLog.d(LOG, "Messages sync finished [time=" + (SystemClock.elapsedRealtime() - time) + "] " + sync.toString());
      } catch (Exception ex) {
      }

      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Void result) {
    }

  }

  // ///////////////////////////////////////////////
  /* Message bodies loading based on REST API */
  // ///////////////////////////////////////////////
  private static final class MsgBodyCtx {

    /**
     * One queued message. status is the row's sync_status, kept for logging; mapId is its queue
     * key; processed and success are set by the receiver when the attachment broadcast for
     * messageId arrives.
     */
    int status;
    long messageId;
    long mapId;
    boolean processed;
    boolean success;
  }

  private class MsgBodiesLoadingTask extends AsyncTask<LocalSyncControl, Void, Void> {

    /**
     * The receiver exists only while doInBackground runs.
     */
    private RestMsgBodiesNotificationReceiver mRestNotificationReceiver = null;
    /**
     * Read by the receiver to check the loader's state; cleared when the task finishes.
     */
    LocalSyncControl mSync = null;
    /**
     * The message currently awaiting its attachment broadcast, or null between requests; the
     * receiver marks it only when the message ids match.
     */
    private MsgBodyCtx processedItem;
    /**
     * Monitor that the task waits on and that the receiver notifies.
     */
    private Object mWaiting = new Object();
    /**
     * Queue keys that keep increasing across all rounds run by this task.
     */
    private AtomicLong nextId = new AtomicLong(1);

    @Override
    protected Void doInBackground(LocalSyncControl... params) {
      final LocalSyncControl sync = params[0];
      final long time = SystemClock.elapsedRealtime();

      mSync = sync;
      // Resets the application-wide logout flag. The receiver sets it on logout, and the end of
      // this method stops the service if it is set.
      IxleVanApp.setLogout(false);
      
      mRestNotificationReceiver = new RestMsgBodiesNotificationReceiver();
      IntentFilter restIntentFilterPhoneState = new IntentFilter();
      // Priority 1000 places this receiver ahead of default-priority receivers in an ordered
      // broadcast, so its logout handling runs before LogoutReceiver's.
      restIntentFilterPhoneState.setPriority(1000);
      restIntentFilterPhoneState.addAction(ACTION_GET_MESSAGE_ATTACHMENT_DONE);
      restIntentFilterPhoneState.addAction(ACTION_LOGOUT);
      
      LocalSyncService.this.registerReceiver(mRestNotificationReceiver, restIntentFilterPhoneState, INTERNAL_PERMISSION, null);

      MktLog.d(REST_LOG, "MsgBodiesLoadingTask started " + sync.toString());

      try {
        // One round per loop. continueOrStop repeats the loop only if another request for this
        // mailbox arrived during the round; otherwise it marks the control cancelled, so the next
        // request starts a new loader.
        do {
          loadMsgBodies(sync);
        } while (sync.continueOrStop());

      } catch (Throwable t) {
        MktLog.e(REST_LOG, "Exception in MsgBodiesLoadingTask : " + sync.toString(), t);
      }

      try {
        // Errors from unregistering are ignored so that cleanup always proceeds.
        if (mRestNotificationReceiver != null) {
          LocalSyncService.this.unregisterReceiver(mRestNotificationReceiver);
        }
      } catch (Throwable t) {
        // just ignore
      }
      
      mRestNotificationReceiver = null;
      mSync = null;

      MktLog.d(REST_LOG, "MsgBodiesLoadingTask finished [time=" + (SystemClock.elapsedRealtime() - time) + "] sync:" + sync.toString());
      // On logout the service is stopped here, because the receiver aborts the logout broadcast,
      // which can keep LogoutReceiver from ever seeing it.
      if(IxleVanApp.isLogout){
        stopSelf();
        MktLog.e(REST_LOG, "Stop Service");
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Void result) {
    }

    private void loadMsgBodies(LocalSyncControl sync) {
      MktLog.d(REST_LOG, ".loadMsgBodies started for sync:" + sync.toString());

      // Newest messages are handled first: loadJobs inserts rows in ascending CreateDate order
      // with increasing keys, and each step takes lastKey. With three rows keyed 4, 5 and 6
      // (oldest first), the messages are requested in the order 6, 5, 4.
      final TreeMap<Long, MsgBodyCtx> map = loadJobs(sync);

      if (sync.isTerminated()) {
        MktLog.w(REST_LOG, ".loadMsgBodies: Terminated sync:" + sync.toString());
        return;
      }

      if (map == null || map.isEmpty()) {
        MktLog.d(REST_LOG, ".loadMsgBodies: No messages for loading bodies; sync:" + sync.toString());
        return;
      }

      MktLog.i(REST_LOG, ".loadMsgBodies: Number of messages to load bodies : " + map.size() + "; sync:" + sync.toString());

      do {
        // lastKey throws on an empty map; the isEmpty checks before the loop and in its condition
        // prevent that.
        final Long lastKey = map.lastKey();
        MsgBodyCtx pItem = map.get(lastKey);
        map.remove(lastKey);
        // A null entry cancels the control, which ends both this loop and the round loop in
        // doInBackground.
        if (pItem == null) {
          sync.cancel();
          MktLog.e(LOG, ".loadMsgBodies: item is null; sync:" + sync.toString());
          continue;
        }

        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
          MktLog.v(REST_LOG, ".loadMsgBodies: Request body for messageId:" + pItem.messageId + "; sync:" + sync.toString());
        }

        // Set before the request is sent, so a broadcast that arrives while the request is still
        // in progress can still be matched.
        processedItem = pItem;

        RestApiResult result = null;
        try {
          result = MsgAPI.getInstance().getMessageAttachment(sync.getContext(), pItem.messageId);
        } catch (Throwable thMsgApi) {
          MktLog.e(REST_LOG, ".loadMsgBodies: getMessageAttachment exception :" + thMsgApi.toString(), thMsgApi);
        }
        // An exception or a null result skips to the next message without waiting.
        if (result == null) {
          processedItem = null;
          MktLog.e(REST_LOG, ".loadMsgBodies: sync sending unsuccess, result is null; sync:" + sync.toString());
          continue;
        }

        // A request that the API reports as unsuccessful also skips the wait.
        if (!result.success) {
          processedItem = null;
          MktLog.e(REST_LOG, ".loadMsgBodies: sync sending unsuccess; status:" + RestApiErrorCodes.getMsg(result.errorCode) + "; sync:" + sync.toString());
          continue;
        }

        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
          MktLog.v(REST_LOG, ".loadMsgBodies: Waiting body for messageId:" + pItem.messageId + "; sync:" + sync.toString());
        }
        final long requestTime = SystemClock.elapsedRealtime();

        // Waits at most once per message, for up to 120000 ms (two minutes). notifyWaiter wakes it
        // early when the receiver marks the item, or on logout.
        synchronized (mWaiting) {
          do {
            if (SystemClock.elapsedRealtime() - requestTime > 3600000L) { // 60 minutes expired
              sync.cancel();
              MktLog.e(REST_LOG, ".loadMsgBodies: timeout expiration sync:" + sync.toString());
              processedItem = null;
              continue;
            }
            try {
              mWaiting.wait(120000L);
            } catch (Throwable thTimeout) {
            }

            // The outcome is only logged; a failed or unfinished item is not retried in this
            // round.
            pItem = processedItem;
            if (pItem == null) {
              MktLog.e(REST_LOG, ".loadMsgBodies: pItem == null; sync:" + sync.toString());
            } else if (!pItem.processed) {
              if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.v(REST_LOG, ".loadMsgBodies: " + pItem.messageId + " still loading; sync:" + sync.toString());
              }
            } else if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
              MktLog.v(REST_LOG, ".loadMsgBodies: " + pItem.messageId + " body loading request completed with status:" + pItem.success + "; sync:" + sync.toString());
            }
            // a single wait per message, then move on
            break;
          } while (!sync.isTerminated());
        }
        // Clearing the item makes the receiver ignore any later broadcast for that message.
        processedItem = null; // End of processing
      } while (!sync.isTerminated() && !map.isEmpty());

      processedItem = null;
      MktLog.d(LOG, ".loadMsgBodies finished for sync:" + sync.toString());
    }
    
    /**
     * Wakes loadMsgBodies from its wait; called by the receiver on completion and on logout.
     */
    private void notifyWaiter() {
      try {
        synchronized (mWaiting) {
          try {
            mWaiting.notifyAll();
          } catch (Throwable thNotify) {/*just ignore*/}
        }
      } catch (Throwable thSync) {/*just ignore*/}
    }

    private class RestMsgBodiesNotificationReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context cntx, Intent intent) {
        if (cntx == null || intent == null) {
          return;
        }

        final String action = intent.getAction();
        final LocalSyncControl sync = mSync;
        long messageId;
        // A missing id reads as 0, a missing error code as PROCESSING_ERROR and a missing success
        // flag as false, so an incomplete broadcast counts as a failure for message 0.
        if (action.equals(ACTION_GET_MESSAGE_ATTACHMENT_DONE)) {
          messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, 0);
          int result_code = intent.getIntExtra(EXTRA_MSGAPI_ERROR_CODE, RestApiErrorCodes.PROCESSING_ERROR);
          boolean success = intent.getBooleanExtra(EXTRA_MSGAPI_SUCCESS, false);

          if (sync == null) {
            MktLog.e(REST_LOG, ".loadMsgBodies.onReceive: sync is null");
            return;
          }

          if (sync.isTerminated()) {
            MktLog.e(REST_LOG, ".loadMsgBodies.onReceive: sync is not in valid state :" + sync.toString());
            return;
          }

          final MsgBodyCtx item = processedItem;
          if (item == null) {
            MktLog.e(REST_LOG, ".loadMsgBodies.onReceive: item not valid sync:" + sync.toString());
            return;
          }

          // A broadcast for a message other than the one awaited, such as a late one that arrives
          // after its wait timed out, is ignored.
          if (item.messageId != messageId) {
            MktLog.w(REST_LOG, ".loadMsgBodies.onReceive: another messageId sync:" + sync.toString());
            return;
          }

          // These fields are set before notifyWaiter takes the monitor, so the task that wakes up
          // reads the updated values.
          item.processed = true;
          item.success = success;
          if (!success) {
            MktLog.w(REST_LOG, ".loadMsgBodies.onReceive: error loading body for messageId : " + messageId + "; result:" + RestApiErrorCodes.getMsg(result_code) + "; sync:" + sync.toString());
          } else {
            MktLog.d(REST_LOG, ".loadMsgBodies.onReceive: body loaded for messageId : " + messageId + "; sync:" + sync.toString());
          }

          notifyWaiter();
          return;
          
        } else if (action.equals(ACTION_LOGOUT)) {
          MktLog.w(REST_LOG, "RestMsgBodiesNotificationReceiver action:" + action);
          // Logout sets the application flag so that doInBackground stops the service, cancels the
          // control so both loops end, and wakes the waiting task.
          IxleVanApp.setLogout(true);
          if (sync == null) {
            MktLog.e(REST_LOG, ".loadMsgBodies.onReceive: ACTION_LOGOUT sync is null");
          } else {
            sync.cancel();
            notifyWaiter();
          }

          // For an ordered broadcast, this keeps lower-priority receivers from receiving the
          // logout.
          abortBroadcast();
        }
      }
    }

    /**
     * Builds one round's queue from the messages table of the control's mailbox. The SQL selects
     * type 1 messages with REST_availability 0 and RCM_REST_API 1 whose sync_status is not 2, or
     * whose transcription sync status is not 2 with a non-empty content URI and a Completed or
     * CompletedPartially server status. The loop then keeps only rows that need a voicemail or a
     * transcription load.
     */
    private TreeMap<Long, MsgBodyCtx> loadJobs(LocalSyncControl sync) {
      ContentResolver resolver = sync.getContext().getContentResolver();
      TreeMap<Long, MsgBodyCtx> map = new TreeMap<Long, MsgBodyCtx>();

      final Cursor cursor = resolver.query(UriHelper.getUri("messages", sync.getMailboxId()),
                                new String[] { "_id", "mailboxId", // 0, 1
                                    "MsgID", "MsgType", // 2, 3
                                    "CreateDate", "Status", // 4, 5
                                    "sync_status", // 6
                                    "REST_transcription_sync_status", "REST_transcription_content_uri", "REST_transcription_status" }, // 7, 8, 9

                                "MsgType=1 AND (sync_status<>2 OR (REST_transcription_sync_status<>2 AND COALESCE (REST_transcription_content_uri, '') <> '' AND (REST_transcription_status='"
                                + RCMDataStore.TranscriptionStatusEnum.Completed + "' OR REST_transcription_status='"
                                + RCMDataStore.TranscriptionStatusEnum.CompletedPartially
                                + "'))) AND REST_availability=0 AND RCM_REST_API = 1",
                                null, "CreateDate ASC ");
      // A null cursor yields an empty map, which loadMsgBodies treats as nothing to load.
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            final int status = cursor.getInt(cursor.getColumnIndex("sync_status"));
            final int transcriptionStatus = cursor.getInt(cursor.getColumnIndex("REST_transcription_sync_status"));
            final String transcriptionUri = cursor.getString(cursor.getColumnIndex("REST_transcription_content_uri"));
            RCMDataStore.TranscriptionStatusEnum serverTranscriptionStatus;
            try {
                // A null or unknown server value throws. A null or unknown name falls
                // back to NotAvailable, which keeps the transcription from being loaded.
                serverTranscriptionStatus = RCMDataStore.TranscriptionStatusEnum.valueOf(cursor.getString(cursor.getColumnIndex("REST_transcription_status")));
            } catch (IllegalArgumentException e) {
                serverTranscriptionStatus = RCMDataStore.TranscriptionStatusEnum.NotAvailable;
            } catch (NullPointerException e) {
                serverTranscriptionStatus = RCMDataStore.TranscriptionStatusEnum.NotAvailable;
            }

            final long msgId = cursor.getLong(cursor.getColumnIndex("MsgID"));
            // A row with sync_status 4 and transcription sync status 2 passes the SQL, since 4 is
            // not 2, but both flags here are false, so it is skipped. A row with sync_status 3 is
            // queued whatever its transcription state.
            final boolean needLoadVoicemail = ( status == 0 || status == 3 || status == 1 );
            final boolean needLoadTranscription = (!TextUtils.isEmpty(transcriptionUri) && (transcriptionStatus == 0 ||
                                                                                                                 transcriptionStatus == 3 ||
                                                                                                                 transcriptionStatus == 1) &&
                                                                                                                 MessageItem.isStatusComplete(serverTranscriptionStatus));
            if (!needLoadVoicemail && !needLoadTranscription) {
              if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.w(REST_LOG, ".loadMsgBodies.loadJobs: Invalid sync-state for messageId : " + msgId + "; messages status:" + status + "; sync:" + sync.toString());
              }
              continue;
            }

            // Only messageId drives the request; status is kept for logging.
            final MsgBodyCtx item = new MsgBodyCtx();
            item.messageId = msgId;
            item.status = status;
            item.processed = false;
            item.success = false;
            
            // Keys come from the task-wide counter, so they stay unique and increasing across
            // rounds, and insertion order follows the query's CreateDate order.
            item.mapId = nextId.getAndIncrement();
            map.put(item.mapId, item);

            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.d(REST_LOG, ".loadMsgBodies.loadJobs: Need load body for messageId : " + item.messageId + "; messages status:" + item.status + "; sync:" + sync.toString());
            }
          } while (cursor.moveToNext());
        }
        cursor.close();
      }

      return map;
    }

  }

  private static final String LOG = "[RC]LocalSyncService";
  private static final String REST_LOG = "[RC]RestLocalSyncService";

  private LocalSyncControl mSync;
  private LocalSyncControl mCallLogSync;
  private LocalSyncControl mMessagesSync;
  private LocalSyncControl mMsgBodiesLoading;
  private LocalSyncControl mOutboxSync;
  private LogoutReceiver mLogoutReceiver;

  /**
   * Stops the service when a logout broadcast arrives; onDestroy then cancels every running
   * control.
   */
  private class LogoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      MktLog.e(LOG, "LogoutReceiver");
      LocalSyncService.this.stopSelf();
    }

  }

  /**
   * Cancellation and request-merging token for one job. Every read and change happens under the
   * lock passed in, which the service supplies as its own mLock, so slot updates and flag changes
   * are made under one monitor. Once cancelled, a control never becomes active again.
   */
  public static final class LocalSyncControl {

    private volatile boolean mCancel = false;
    private volatile long mRequestTime, mNewRequestTime;
    private volatile Object mLock;
    private volatile long mMailboxId;
    private volatile int mId;
    private volatile Context mContext;

    public LocalSyncControl(Object lock, long mailboxId, Context context, int id) {
      mLock = lock;
      mMailboxId = mailboxId;
      mContext = context;
      mId = id;
      // Both times start equal. Created at 1000 ms, a control gets a takeRequest at 1500 that
      // raises the new time to 1500. The next continueOrStop copies 1500 and returns true, and the
      // one after finds the times equal, cancels and returns false.
      mRequestTime = SystemClock.elapsedRealtime();
      mNewRequestTime = mRequestTime;
    }

    public long getMailboxId() {
      return mMailboxId;
    }

    public void cancel() {
      synchronized (mLock) {
        mCancel = true;
      }
    }

    public boolean takeRequest() { // Method for processing parallel requests of the same mailboxId
      boolean ret;
      synchronized (mLock) {
        if (mCancel) {
          ret = false; // inactive sync - start of new
        } else {
          // Only the latest time is kept, so several requests during one round cause a single
          // extra round.
          mNewRequestTime = SystemClock.elapsedRealtime();
          ret = true; // This request will be performed by currently active sync
        }
      }
      return ret;
    }

    /**
     * Called by the loader after each round; if the control is already cancelled, it returns false
     * and changes nothing.
     */
    public boolean continueOrStop() {
      boolean ret = false;
      synchronized (mLock) {
        if (!mCancel) {
          if (mNewRequestTime > mRequestTime) { // There was new request and can not be a lost because of caller code:
                                                // bodies collecting performed immediately before return here during same synchronized section
            mRequestTime = mNewRequestTime;
            ret = true;
          } else { // No new request then stopping and ACTIVE SSYNC STATE CLEAN will be performed by caller code
            mCancel = true;
          }
        }
      }
      return ret;
    }

    public boolean isTerminated() {
      boolean ret;
      synchronized (mLock) {
        ret = mCancel;
      }
      return ret;
    }

    public Context getContext() {
      return mContext;
    }

    @Override
    public String toString() {
      // Gives a result such as (id:3; mailbox:42; cancel:false); the fallback text is returned
      // only if building the string fails.
      String ret = "sync(null)";
      try {
        final StringBuffer buffer = new StringBuffer("(id:");
        buffer.append(mId);
        buffer.append("; mailbox:");
        buffer.append(mMailboxId);
        buffer.append("; cancel:");
        buffer.append(mCancel);
        buffer.append(")");
        ret = buffer.toString();
      } catch (Throwable th) {
        /* just ignore */}
      return ret;
    }

  }

  /**
   * Shared counter for control ids. Every caller of the private getNextSyncId is a binder method
   * that holds mLock.
   */
  private static int mNextSyncId = 1;
  private static int MAX_SYNC_ID = 32767; // Max. positive short integer

  /**
   * Returns the current id and then advances the counter, wrapping before MAX_SYNC_ID. At 32766 it
   * returns 32766 and resets the counter to 1, so ids run from 1 to 32766.
   */
  private static int getNextSyncId() {
    final int next = mNextSyncId;
    if ((++mNextSyncId) >= MAX_SYNC_ID) {
      mNextSyncId = 1;
    }
    return next;
  }
}
