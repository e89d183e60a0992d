package com.lorsatec.android.restapi.messaging.legacy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestApiResult;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.network.NetworkManager;
import com.ixlevan.android.api.parsers.MessageResponseHandler;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;

/**
 * Implements the "message synchronization" mode for the MsgAPI.
 */
public class MsgApiMsgSync extends MsgAPI {
  private static final String TAG = "[RC]MsgApiMsgSync";
  /**
   * Cached pool: every request gets its own worker, so several operations can run and finish in
   * any order.
   */
  private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();
  /**
   * IDs start at 1, so receivers can match each broadcast to the call that returned its request
   * ID.
   */
  private static final AtomicLong sRequestCounter = new AtomicLong(1);
  private static final MsgApiMsgSync sInstance = new MsgApiMsgSync();

  /**
   * Default Constructor.
   */
  private MsgApiMsgSync() {
  }

  /**
   * Returns a singleton instance of this class.
   *
   * @return A singular instance of this class.
   */
  public static MsgApiMsgSync getInstance() {
    return sInstance;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult sendMessage(final Context context, final Uri msgDraft) {
    throw new UnsupportedOperationException("Unsupported operation: sendMessage()");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult getMessageList(final Context context, int type, int recordCount) {
    // The ID is taken even when the call fails at once, so numbering can skip values.
    final long requestId = getNextRequestId();
    final RestApiResult result;

    // Airplane mode is checked first, so it reports -2 even when the service is also unreachable
    // (-1).
    if (NetworkUtils.isAirplaneMode(context)) {
      result = new RestApiResult(RestApiErrorCodes.AIRPLANE_MODE, true);
    } else if (!NetworkUtils.isRCAvaliable(context)) {
      result = new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE, true);
    } else {
      // Call the worker in the background thread
      MktLog.d(TAG, "getMessageList() requestId : " + requestId);
      sExecutorService.submit(new Runnable() {
        @Override
        public void run() {
          // Runs off the caller's thread; its result arrives only through the
          // ACTION_GET_MESSAGE_LIST_DONE broadcast.
          updateMessageListInternal(context, requestId,
              "com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_LIST_DONE", type);
        }
      });

      // The broadcast will come later - after the API call completion.
      result = new RestApiResult(true, requestId, 0, true);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult syncMessageList(final Context context, int type) {
    final long requestId = getNextRequestId();
    final RestApiResult result;

    if (NetworkUtils.isAirplaneMode(context)) {
      result = new RestApiResult(RestApiErrorCodes.AIRPLANE_MODE, true);
    } else if (!NetworkUtils.isRCAvaliable(context)) {
      result = new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE, true);
    } else {
      // Call the worker in the background thread
      MktLog.d(TAG, "syncMessageList() requestId : " + requestId);
      sExecutorService.submit(new Runnable() {
        @Override
        public void run() {
          // Shares the same worker as getMessageList(); only the broadcast action differs.
          updateMessageListInternal(context, requestId,
              "com.ringcentralapp.android.intent.action.ACTION_SYNC_MESSAGE_LIST_DONE", type);
        }
      });

      // The broadcast will come later - after the API call completion.
      result = new RestApiResult(true, requestId, 0, true);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult expandMessageList(final Context context, int type,
      int recordCount) {
    final long requestId = getNextRequestId();
    final RestApiResult result;

    if (NetworkUtils.isAirplaneMode(context)) {
      result = new RestApiResult(RestApiErrorCodes.AIRPLANE_MODE, true);
    } else if (!NetworkUtils.isRCAvaliable(context)) {
      result = new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE, true);
    } else {
      // Call the worker in the background thread
      MktLog.d(TAG, "expandMessageList() requestId : " + requestId);
      sExecutorService.submit(new Runnable() {
        @Override
        public void run() {
          // recordCount is not used; the full list is reloaded as for the other list calls.
          updateMessageListInternal(context, requestId,
              "com.ringcentralapp.android.intent.action.ACTION_EXPAND_MESSAGE_LIST_DONE", type);
        }
      });

      // The broadcast will come later - after the API call completion.
      result = new RestApiResult(true, requestId, 0, true);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult deleteMessage(final Context context, final long messageId) {
    final long requestId = getNextRequestId();
    final RestApiResult result;

    if (NetworkUtils.isAirplaneMode(context)) {
      // Unlike the list calls, the delete and read-status results are built without the fourth
      // constructor argument.
      result = new RestApiResult(RestApiErrorCodes.AIRPLANE_MODE);
    } else if (!NetworkUtils.isRCAvaliable(context)) {
      result = new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
    } else {
      // Call the worker in the background thread
      MktLog.d(TAG, "deleteMessage()");
      sExecutorService.submit(new Runnable() {
        @Override
        public void run() {
          MktLog.d(TAG, "started thread for message deletion");
          int error_code = deleteMessageInternal(context, messageId);
          fireBroadcast(context, "com.ringcentralapp.android.intent.action.ACTION_DELETE_MESSAGE_DONE",
              (error_code == 0), requestId, error_code);
        }
      });

      // The broadcast will come later - after the API call completion.
      result = new RestApiResult(true, requestId, 0);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult deleteMessage(final Context context, final Collection<Long> messageIds) {
    final long requestId = getNextRequestId();
    final RestApiResult result;

    if (NetworkUtils.isAirplaneMode(context)) {
      result = new RestApiResult(RestApiErrorCodes.AIRPLANE_MODE);
    } else if (!NetworkUtils.isRCAvaliable(context)) {
      result = new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
    } else {
      // Call the worker in the background thread
      MktLog.d(TAG, "deleteMessage()");

      sExecutorService.submit(new Runnable() {
        @Override
        public void run() {
          // Each message is sent as a separate request; one failure does not stop the loop.
          MktLog.d(TAG, "Stareted thread for message list deletion");
          // Holds the first failure code, or 0 when every message was deleted
          int error_code = 0;

          for (Long messageId : messageIds) {
            InputStream is = null;
            HttpResponse http_response = null;
            try {
              String sessionID = MsgSyncHelper.getSessionId(context);
              String body = MsgSyncHelper.buildRequestBody(context,
                  MsgSyncHelper.MessagesAction.DELETE, messageId, sessionID);
              MessageResponseHandler response = new MessageResponseHandler(null);
              http_response = MsgSyncHelper.executeHttpRequest(body);
              is = http_response.getEntity().getContent();

              if (is != null) {
                response.parseResponse(is);
                if (!response.isFailed()) {
                  int ret_code = response.getResult().getCode();

                  // Logging failures must not abort the deletion
                  try {
                    MktLog.i(TAG, "deleteMessage() message ID: " +
                        TextFormatUtils.maskSensitiveInfoLeave4(messageId) +
                        " result: " + ret_code);
                  } catch (Throwable e) {
                    // do nothing
                  }

                  // The first failing code is kept, so any failed message makes the whole
                  // deletion fail.
                  if (error_code == 0) {
                    error_code = ret_code;
                  }
                  // Codes 0, 4 and 9 are the ones that trigger the modification counter check.
                  if (ret_code == 0 || ret_code == 4 || ret_code == 9) {
                    long mod_counter = response.getModificationCounterMsg();
                    MsgSyncHelper.checkMessageModificationCounter(context, mod_counter);
                  }
                } else {
                  error_code = 10;
                }
              } else {
                error_code = 10;
              }
            } catch (Exception e) {
              MktLog.e(TAG, "deleteMessage(): " + e.getMessage());
              // Exceptions map to error code 10, the same code used for other local failures.
              error_code = 10;
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (Throwable e) {
                  // do nothing
                }
              }
              if (http_response != null) {
                try {
                  http_response.getEntity().consumeContent();
                } catch (Throwable e) {
                  // do nothing
                }
              }
            }
          }

          // Local copies are removed only after all server calls, and for the whole collection at
          // once, when the final code is 0.
          if (error_code == 0) {
            MsgSyncHelper.deleteMessagesFromSDCard(context, messageIds);
            MsgSyncHelper.deleteMessagesFromDb(context, messageIds);
          }

          fireBroadcast(context, "com.ringcentralapp.android.intent.action.ACTION_DELETE_MESSAGE_DONE",
              (error_code == 0), requestId, error_code);
        }
      });

      // The broadcast will come later - after the API call completion.
      result = new RestApiResult(true, requestId, 0);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult batchSetReadStatus(final Context context, final Long[] messageIds,
      final boolean isRead) {
    // Batch update always returns -1 here with no broadcast.
    return new RestApiResult(-1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult setReadStatus(final Context context, final long messageId,
      final boolean isRead) {
    final long requestId = getNextRequestId();
    final RestApiResult result;

    if (NetworkUtils.isAirplaneMode(context)) {
      result = new RestApiResult(RestApiErrorCodes.AIRPLANE_MODE);
    } else if (!NetworkUtils.isRCAvaliable(context)) {
      result = new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
    } else {
      // Call the worker in the background thread
      MktLog.d(TAG, "setReadStatus(), messageId : " +
          TextFormatUtils.maskSensitiveInfoLeave4(messageId));
      sExecutorService.submit(new Runnable() {
        @Override
        public void run() {
          InputStream is = null;
          HttpResponse http_response = null;
          try {
            // The session ID comes from MessagesHandler here, while the delete paths use
            // MsgSyncHelper.
            String sessionID = MessagesHandler.getSessionId(context);
            MsgSyncHelper.MessagesAction action;
            if (isRead) {
              action = MsgSyncHelper.MessagesAction.MARK_READ;
            } else {
              action = MsgSyncHelper.MessagesAction.MARK_UNREAD;
            }
            String body = MsgSyncHelper.buildRequestBody(context, action, messageId, sessionID);

            MessageResponseHandler response = new MessageResponseHandler(null);
            http_response = MsgSyncHelper.executeHttpRequest(body);
            is = http_response.getEntity().getContent();
            if (is != null) {
              response.parseResponse(is);
              if (!response.isFailed()) {
                int ret_code = response.getResult().getCode();

                // The counter check runs for codes 4 and 9 as well, even though the broadcast
                // reports success only for 0.
                if (ret_code == 0 || ret_code == 4 || ret_code == 9) {
                  long mod_counter = response.getModificationCounterMsg();
                  MsgSyncHelper.checkMessageModificationCounter(context, mod_counter);
                }

                fireBroadcast(context, "com.ringcentralapp.android.intent.action.ACTION_SET_READ_STATUS_DONE",
                    (ret_code == 0), requestId, ret_code);
              } else {
                // A response that parsed but failed and an empty response both report code 10.
                fireBroadcast(context, "com.ringcentralapp.android.intent.action.ACTION_SET_READ_STATUS_DONE",
                    false, requestId, 10);
              }
            } else {
              fireBroadcast(context, "com.ringcentralapp.android.intent.action.ACTION_SET_READ_STATUS_DONE",
                  false, requestId, 10);
            }
          } catch (Exception e) {
            MktLog.e(TAG, "setReadStatus() failed", e);
            fireBroadcast(context, "com.ringcentralapp.android.intent.action.ACTION_SET_READ_STATUS_DONE",
                false, requestId, 10);
          } finally {
            if (is != null) {
              try {
                is.close();
              } catch (Throwable e) {
                // do nothing
              }
            }
            if (http_response != null) {
              try {
                http_response.getEntity().consumeContent();
              } catch (Throwable e) {
                // do nothing
              }
            }
          }
        }
      });

      // The broadcast will come later - after the API call completion.
      result = new RestApiResult(true, requestId, 0);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult getMessageAttachment(final Context context, final long messageId) {
    final long requestId = getNextRequestId();
    final RestApiResult result;

    if (NetworkUtils.isAirplaneMode(context)) {
      result = new RestApiResult(RestApiErrorCodes.AIRPLANE_MODE);
    } else if (!NetworkUtils.isRCAvaliable(context)) {
      result = new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
    } else {
      // Call the worker in the background thread
      MktLog.d(TAG, "getMessageAttachment()");
      sExecutorService.submit(new Runnable() {
        @Override
        public void run() {
          MktLog.d(TAG, "Started thread for message attachement retireval");
          // Code 10 is passed every time, but fireBroadcast() adds it only when isSuccess is
          // false.
          boolean isSuccess = MsgSyncHelper.loadMessage(context, messageId);
          fireBroadcast(context, "com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_ATTACHMENT_DONE", isSuccess,
              requestId, 10);
        }
      });

      result = new RestApiResult(true, requestId, 0);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult getConversationList(final Context context, long conversationId,
      int recordCount) {
    throw new UnsupportedOperationException("Unsupported operation: getConversationList()");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult expandConversationList(final Context context, long conversationId,
      int recordCount) {
    throw new UnsupportedOperationException("Unsupported operation: expandConversationList()");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RestApiResult syncConversationList(final Context context, long conversationId) {
    throw new UnsupportedOperationException("Unsupported operation: syncConversationList()");
  }

  /**
   * Loads the message list from the server and stores it locally.
   *
   * @param context
   *          The application context.
   * @param requestId
   *          The request ID to be included into the operation completion broadcast intent.
   * @param actionIntent
   *          The intent action string to be used to sent the operation completion broadcast.
   * @param type
   *          Passed on to MsgSyncHelper.storeMessages().
   */
  private void updateMessageListInternal(final Context context, final long requestId,
      String actionIntent, int type) {
    boolean isError = false;
    try {
      Map<Long, MessagePOJO> messagesList =
          MsgSyncHelper.loadMessagesListFromServer(IxleVanApp.getContextRC());
      // A null list is not an error: nothing is stored, yet success is broadcast.
      if (null != messagesList) {
        MsgSyncHelper.storeMessages(IxleVanApp.getContextRC(), messagesList, type);
        MsgSyncHelper.loadAllMessages(IxleVanApp.getContextRC());
      }
    } catch (Exception e) {
      isError = true;
      MktLog.e(TAG, "updateMessageListInternal", e);
    } finally {
      if (isError) {
        // Sent only on failure and before the failure broadcast.
        NetworkManager.notificateMessagesRefreshControl(context, 3);
        fireBroadcast(context, actionIntent, false,
            requestId, 10);
      } else {
        fireBroadcast(context, actionIntent, true, requestId, 0);
      }
    }
  }

  /**
   * Performs message deletion on the server and local DB.
   *
   * @param context
   *          The application context.
   * @param messageId
   *          Message ID to be deleted.
   * @return The operation result - error code (0 for success).
   */
  private int deleteMessageInternal(final Context context, final long messageId) {
    MktLog.d(TAG, "deleteMessageInternal (msgId = " +
        TextFormatUtils.maskSensitiveInfoLeave4(messageId) + ")...");
    // Stays 10 unless a parsed, non-failed response supplies its own code.
    int error_code = 10;

    // The local file and DB row are removed before the server call, so a failed server delete
    // leaves the message missing locally; if the SD card delete fails, no server call is made and
    // 10 is returned.
    if (MsgSyncHelper.deleteMessageFromSDCard(context, messageId)) {
      MsgSyncHelper.deleteMessageFromDb(context, messageId);

      InputStream is = null;
      HttpResponse http_response = null;
      try {
        String sessionID = MsgSyncHelper.getSessionId(context);
        String body = MsgSyncHelper.buildRequestBody(context,
            MsgSyncHelper.MessagesAction.DELETE, messageId, sessionID);
        MessageResponseHandler response = new MessageResponseHandler(null);
        http_response = MsgSyncHelper.executeHttpRequest(body);
        is = http_response.getEntity().getContent();
        if (is != null) {
          response.parseResponse(is);
          if (!response.isFailed()) {
            int ret_code = response.getResult().getCode();

            // Logging failures must not abort the deletion
            try {
              MktLog.i(TAG, "deleteMessage() message ID: " +
                  TextFormatUtils.maskSensitiveInfoLeave4(messageId) +
                  " result: " + ret_code);
            } catch (Throwable e) {
              // do nothing
            }

            error_code = ret_code;
            if (ret_code == 0 || ret_code == 4 || ret_code == 9) {
              long mod_counter = response.getModificationCounterMsg();
              MsgSyncHelper.checkMessageModificationCounter(context, mod_counter);
            }
          }
        }
      } catch (Exception e) {
        // Exceptions are logged only; the result keeps its previous value, 10 if no code was read.
        MktLog.e(TAG, "deleteMessage(): " + e.getMessage());
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (Throwable e) {
            // do nothing
          }
        }

        if (http_response != null) {
          try {
            http_response.getEntity().consumeContent();
          } catch (Throwable e) {
            // do nothing
          }
        }
      }
    }

    return error_code;
  }

  /**
   * Returns the next request ID.
   *
   * @return The next request ID for this API operation.
   */
  private static synchronized long getNextRequestId() {
    return sRequestCounter.getAndIncrement();
  }

  /**
   * Sends the message API operation completion broadcast.
   *
   * @param context
   *          The application context.
   * @param action
   *          The intent action to construct.
   * @param success
   *          Operation result, success (true) / failure (false).
   * @param requestId
   *          Request ID to be included to the broadcast intent.
   * @param errorCode
   *          Error code to be included to the broadcast intent.
   */
  private static void fireBroadcast(final Context context, String action,
      boolean success, long requestId, int errorCode) {
    // Receivers get the error code extra only on failure; on success it is absent.
    Intent intent = new Intent(action);
    intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", success);
    intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", requestId);

    if (!success) {
      intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errorCode);
    }

    context.sendBroadcast(intent);
  }
}
