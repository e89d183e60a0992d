/*
 * Deletes one subscription with a DELETE on its id path and reports the result code to the shared
 * command handler. Its onResponse override only logs, so the reply body is never parsed.
 * mResponseStruct therefore keeps its defaults, apart from the tracing values onCompletion sets
 * before posting it under the caller's callback id.
 */
package com.lorsatec.android.restapi.notification;

import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.ixlevan.android.notifications.CommandExecuter;
import com.ixlevan.android.notifications.PubNubLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class PlfDeletesSubscriptionReq extends PlfSubscribeBaseRequest {
	
	private int mCallbackId = -1;
	private String mSubscriptionId = null;
	
	public PlfDeletesSubscriptionReq(int callbackId, String SubscriptionId)
	{
		super(HttpMethod.DELETE, "PlfDeletesSubscriptionReq", LogHttp.ALL, LogHttp.ALL);
		
		this.mCallbackId = callbackId;
		this.mSubscriptionId = SubscriptionId;
	}
	
	@Override
	public String getPath() 
	{
		// A null id is only logged; string concatenation then makes the path end in the text
		// "null".
		if(this.mSubscriptionId == null)
			MktLog.e("[RC]PlfDeletesSubscriptionReq", "getPath() mSubscriptionId =null");
		return "/restapi/v1.0/subscription/" + this.mSubscriptionId;
	}
	
	@Override
	public void onCompletion()
	{
		int result = this.getResult();
		PubNubLog.info("[RC]PlfDeletesSubscriptionReq", "onCompletion(): result = " + RestApiErrorCodes.getMsg(result));
		
		// Without a handler nothing is delivered to the caller.
		Handler handler = CommandExecuter.getInstance().getHandler();
		if(handler != null)
		{
			// request type 3: delete
			this.mResponseStruct.setTracing(3, result, this.getConnectionId());
			Message msg = handler.obtainMessage(this.mCallbackId, this.mResponseStruct);
			handler.sendMessage(msg);
		}
		PubNubLog.info("[RC]PlfDeletesSubscriptionReq", "onCompletion(): finish");
	}
	
	@Override
	public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long length, Header[] headers) throws IOException 
	{
		MktLog.d("[RC]PlfDeletesSubscriptionReq", "onResponse()");
	}
}
