package com.lorsatec.android.restapi.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

/**
 * PUT request that sets one message's read status on the server and, on success, copies the status
 * the server returned into the local messages table.
 */
public class RestRequestUpdateMessage extends RestRequest {
  private static final String TAG = "[RC]RestRequestUpdateMessage";
  private static final RestRequest.HttpMethod HTTP_METHOD = RestRequest.HttpMethod.PUT;

  private String mRequestUrlPath;
  private String mRequestBody;     // JSON
  private long mMessageId;
  private MessageInfo mResponseMessageInfo;

  RestRequestUpdateMessage(long messageId, boolean isReadStatus) {
    super(HTTP_METHOD, TAG, RestRequest.LogHttp.ALL, RestRequest.LogHttp.ALL);
    mMessageId = messageId;
    // The "~" segments are part of the literal path; the message ID is appended as its decimal
    // value.
    mRequestUrlPath = "/restapi/v1.0/account/~/extension/~/message-store/" + messageId;
    // Only two bodies are possible, so the request always sends either "Read" or "Unread".
    mRequestBody = (isReadStatus) ?
        "{\"readStatus\":\"Read\"}" :
        "{\"readStatus\":\"Unread\"}";
  }

  @Override
  public String getPath() {
    return mRequestUrlPath;
  }

  @Override
  public String getBody() {
    return mRequestBody;
  }

  @Override
  public void onHeaderForming(HttpMessage request) {
    super.onHeaderForming(request);
    // Added after the base headers so the JSON body is sent with its content type.
    request.addHeader("Content-Type", "application/json");
  }

  @Override
  public void onResponse(Reader responseCharStream, InputStream responseStream,
      String contentType, String contentEncoding, long contentLength, Header[] headersList)
      throws IOException {
    MktLog.d(TAG, "onResponse()...");
    JsonReader reader = new JsonReader(responseCharStream);
    // The parsed result is read in onCompletion(), so this must run before the success branch
    // there.
    mResponseMessageInfo = new MessageInfo().parse(reader);
  }

  @Override
  public void onCompletion() {
    MktLog.d(TAG, "onCompletion()...");
    Intent result_intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_SET_READ_STATUS_DONE");
    result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());

    int err_code = getResult();
    result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", err_code);

    // Any non-zero result is a failure; the extras then carry the message ID as a one-element
    // array so receivers can tell which message kept its old status.
    if (err_code != 0) {
      MktLog.e(TAG, "onCompletion(): error code = " + err_code + ": " + RestApiErrorCodes.getMsg(err_code));

      result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
      result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_UPDATE_MSG", new long[] {mMessageId});
    } else {
      // Store the update in the DB

      ContentValues cv = new ContentValues();

      // The local status follows the server's response, not the requested value; a missing or
      // unexpected readStatus is stored as 0.
      boolean isReadStatus =
          "Read".equalsIgnoreCase(mResponseMessageInfo.readStatus);

      // Stored as an int: 1 - Read, 0 - otherwise
      cv.put("Status", isReadStatus ? 1 : 0);

      Context app_context = IxleVanApp.getContextRC();

      // Rows are looked up under the current mailbox, so an update for another mailbox's message
      // changes no rows.
      long mailboxId = CurrentUserSettings.getSettings(app_context).getCurrentMailboxId();

      ContentResolver cr = app_context.getContentResolver();
      Uri uri = UriHelper.getUri("messages", mailboxId);
      // A count of 0 is only logged; the broadcast still reports success.
      int cnt = cr.update(uri, cv, "MsgID = ?", new String[] {String.valueOf(mMessageId)});

      MktLog.d(TAG, "onCompletion(): " + cnt + " DB records updated");

      result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
    }

    // Send result broadcast
    IxleVanApp.getContextRC().sendBroadcast(result_intent);
    MktLog.d(TAG, "onCompletion(): finish");
  }

}
