/*
 * Sets the read or unread status of several messages in one multipart/mixed PUT, with the ids
 * joined by commas in the path and one JSON part per id. The response is either one JSON object,
 * parsed as MessageInfo, or a multipart body whose first collected part is parsed as
 * MultipartMsgInfoResponse. The Content-Type header decides which. onCompletion updates the local
 * messages table to match. It then always broadcasts an intent with the request id, the result
 * code, a success flag and, on failure, the requested ids.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.restapi.messaging.parsers.MultipartMsgInfoResponse;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class RestRequestBatchUpdateMessages extends RestRequest {
	private static final String TAG = "[RC]RestRequestBatchUpdateMessages";
	
	private static final HttpMethod HTTP_METHOD = HttpMethod.PUT;
	
	private Long[] msgId;
	private String mRequestUrlPath;
	private StringBuilder mRequestBody = new StringBuilder();
	
	private boolean isApplicationJson;
	private MultipartMsgInfoResponse multipartMsgInfoResponse;
	private MessageInfo mResponseMessageInfo;
	
    /**
     * Request to batch update the messages read/unread status.
     * @param msgId ids of the messages
     * @param read read status to set
     */
	RestRequestBatchUpdateMessages(Long[] msgId, boolean read) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        
        // Check parameters
        if (msgId == null || msgId.length == 0) {
            // With no ids the path stays null and the body stays empty.
            mRequestUrlPath = null;
        } else {
        	this.msgId = msgId;
        	//construct the request URL
        	StringBuilder messageIdsList = new StringBuilder();
        	// Every id except the last gets a trailing comma and its own part, with null ids
        	// written as 0. For example, ids {5, 7} with read=true give the path
        	// ".../message-store/5,7" and two {"readStatus":"Read"} parts.
        	for (int i = 0; i < msgId.length-1; i++) {
				messageIdsList.append(
						msgId[i] == null ? 0L : msgId[i].longValue()).append(',');
				mRequestBody.append("--").append("Boundary_1_14413901_1361871080889").append("\r\n")
					.append("Content-Type").append(": ")
					.append("application/json").append("\r\n")
					.append("\r\n")
					.append(read ? "{\"readStatus\":\"Read\"}" : "{\"readStatus\":\"Unread\"}").append("\r\n");
			}
        	// The last id is added without a comma, and its part is followed by the closing
        	// delimiter, which ends in "--".
        	messageIdsList.append(msgId[msgId.length-1]);
        	mRequestBody.append("--").append("Boundary_1_14413901_1361871080889").append("\r\n")
				.append("Content-Type").append(": ")
				.append("application/json").append("\r\n")
				.append("\r\n")
				.append(read ? "{\"readStatus\":\"Read\"}" : "{\"readStatus\":\"Unread\"}")
				.append("\r\n--").append("Boundary_1_14413901_1361871080889").append("--");
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("/restapi/v1.0/account/~/extension/~/message-store/").append(messageIdsList.toString());
            
            mRequestUrlPath = strBuilder.toString();
            
        }
    }
	
	@Override
	public String getPath() {
        return mRequestUrlPath;
	}
	
	@Override
	public String getBody() {
		return mRequestBody.toString();
	}
	
	@Override
    public void onHeaderForming(HttpMessage request) {
        super.onHeaderForming(request);
        // This boundary must match the one written into the body parts.
        request.addHeader("Content-Type", "multipart/mixed; boundary=Boundary_1_14413901_1361871080889");
    }
	
	@Override
	public void onResponse(Reader resp, InputStream stream, String contentType,
			String contentEncoding, long contentLength, Header[] headers)
			throws IOException {
		MktLog.d(TAG, "onResponse()...");
        // A single JSON response and a multipart response come with different Content-Type headers,
        // so the headers decide how the body is parsed.
		
		String boundary = "";
		// A Content-Type containing application/json selects single-object parsing. Any other
		// Content-Type supplies the boundary as the text after "boundary=".
		if(headers != null){
			for (Header header : headers) {
				if("Content-Type".equalsIgnoreCase(header.getName())){
					String contentVal = header.getValue();
					if(!TextUtils.isEmpty(contentVal)){
						if (contentVal.contains("application/json")) {
							isApplicationJson = true;
						} else{
							boundary = StringUtils.substringAfter(contentVal , "boundary=");
						}
					}
				}
			}
		}
		final List<StringBuilder> json_all = new ArrayList<StringBuilder>(50);
		StringBuilder builder = null;
		BufferedReader reader = new BufferedReader(resp);
		try{
			if(isApplicationJson){
				builder = new StringBuilder();
				String line;
				do {
					line = reader.readLine();
					if (line != null) {
						builder.append(line);
					}
				} while (line != null);
			}else{
				String line;
				do {
					line = reader.readLine();
					if (line != null) {
						// A line containing the boundary closes the current part, kept only if
						// non-empty, and opens a new one. Part header lines are dropped, and the
						// other lines are joined without newlines. For example, "--B",
						// "Content-Type: application/json", "", "{...}", "--B--" yields one part
						// "{...}".
						if(line.contains(boundary)){
							if(builder != null){
								int len = builder.length();
								if(len > 0){
									json_all.add(builder);
								}
							}
							builder = new StringBuilder();
						}else if(!line.contains("Content-Type")){
							builder.append((line));
						}
					}
				} while (line != null);	
			}
		}finally{
			try {
				// A failure to close the reader is ignored, so it cannot hide the parsed data.
				reader.close();
			} catch (IOException e) {}
		}
		
		if(isApplicationJson){
			JsonReader jsonReader = new JsonReader(new StringReader(builder.toString()));
			mResponseMessageInfo = new MessageInfo().parse(jsonReader);
		}else{
			JsonReader jsonReader = new JsonReader(new StringReader(json_all.get(0).toString()));
			multipartMsgInfoResponse = new MultipartMsgInfoResponse().parse(jsonReader);
		}	
	}
	
	@Override
	public void onCompletion() {
    	MktLog.d(TAG, "onCompletion()...");
    	
		Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_BATCH_SET_READ_STATUS_DONE");
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
        int errorCode = getResult();
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errorCode);
        
        if (errorCode != 0) {
        	MktLog.e(TAG, "onCompletion(): error code = " + errorCode + ": " + 
        					RestApiErrorCodes.getMsg(errorCode));
        	intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
        	// On failure, receivers get all requested ids as a long array.
        	if (msgId != null) {
                long[] msgIds = ArrayUtils.toPrimitive(msgId);
        		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_UPDATE_MSG", msgIds);
        	}
        } else if(isApplicationJson){
        	ContentValues values = new ContentValues();
        	// A single-object reply sets Status to 1 when readStatus equals "Read" in any letter
        	// case, and 0 otherwise, for the row of the first id only.
        	values.put("Status", "Read".equalsIgnoreCase(mResponseMessageInfo.readStatus) ? 1 : 0);
        	Context context = IxleVanApp.getContextRC();
			ContentResolver contentResolver = context.getContentResolver();
            int updated = contentResolver.update(
                    UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), 
                    values,
                    "MsgID" + "=" + msgId[0], null);
        	MktLog.d(TAG, "onCompletion(): " + updated + " DB records updated");
        	intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
        } else {
        	 // collect ids of the messages whose update failed and mark them unread
        	 ArrayList<String> errorMessageIds = new ArrayList<String>();
		        for(MultipartMsgInfoResponse.MultipartMsgInfoResponseElement response_elem : multipartMsgInfoResponse.response){
		        	int code = response_elem.status;
		        	// A part status outside 200..299 marks a failure. The id is the text after the
		        	// last '/' of href and is kept only if numeric, so ".../message-store/123"
		        	// gives "123".
		        	if(code < 200 || code >=300){
		        		String errorMessageId = StringUtils.substringAfterLast(response_elem.href , "/");
						if(!TextUtils.isEmpty(errorMessageId) &&  StringUtils.isNumeric(errorMessageId)){
							errorMessageIds.add(errorMessageId);
						}
		        	}
		        }
	        StringBuilder query = new StringBuilder();
	        if(errorMessageIds != null && !errorMessageIds.isEmpty()){
		        for (int i = 0; i < errorMessageIds.size()-1; i++) {
		        	// Failed ids are joined with OR, so [12, 34] becomes "MsgID = 12 OR MsgID =
		        	// 34".
		        	query.append("MsgID").append(" = ").append(errorMessageIds.get(i)).append(" OR ");
				}
		        query.append("MsgID").append(" = ").append(errorMessageIds.get(errorMessageIds.size()-1));
		        final ContentValues values = new ContentValues();
		        // Rows whose update failed are set back to Status 0.
		        values.put("Status", 0);
		        IxleVanApp.getContextRC().
		        getContentResolver().
		        update(
		        		UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId()),
		        		values, query.toString(), null);
	        	// The request reports failure if any single part failed.
	        	intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
	        } else{
	        	intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
	        }
        }
        // The broadcast is sent on every path, so listeners always learn the outcome.
        IxleVanApp.getContextRC().sendBroadcast(intent);
        
        MktLog.d(TAG, "onCompletion(): finish");
	}
}
