/*
 * Creates a push subscription by POSTing to the subscription endpoint and reports the outcome to
 * the shared command handler. The constructor copies the given filters and builds the whole JSON
 * body once, so getBody returns the same string on every call. The base class parses the reply
 * into mResponseStruct. onCompletion tags that struct as a create request and posts it with the
 * caller's callback id as the message code.
 */
package com.lorsatec.android.restapi.notification;

import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.notifications.CommandExecuter;
import com.ixlevan.android.notifications.PubNubLog;
import com.ixlevan.android.notifications.SubscriptionFilter;

import java.util.ArrayList;

public class PlfCreateSubscriptionReq extends PlfSubscribeBaseRequest {
	
	private ArrayList<SubscriptionFilter> mEventFilters = new ArrayList<SubscriptionFilter>();
	private StringBuilder mRequestBody = new StringBuilder();
	private int mCallbackId = -1;
	
	public PlfCreateSubscriptionReq(int callbackId, ArrayList<SubscriptionFilter> EventFilters)
	{
		super(RestRequest.HttpMethod.POST, "PlfCreateSubscriptionReq", LogHttp.ALL, LogHttp.ALL);
		this.mCallbackId = callbackId;
		this.mEventFilters.clear();
		if(EventFilters != null && !EventFilters.isEmpty())
		{
			for(int i = 0; i < EventFilters.size(); i++)
				this.mEventFilters.add(EventFilters.get(i));
		}
		
		//--- Generate json body
		this.mRequestBody.append("{\"eventFilters\": [");
		
		// j is the last index, so a comma follows every filter but the last; with no filters j is
		// -1, the loop is skipped and the array is empty. Two filters whose toString gives A and B
		// produce {"eventFilters": ["A","B"],"deliveryMode":{...}}.
		int j = this.mEventFilters.size() -1;
		for(int i = 0; i <= j; i++)
		{
			this.mRequestBody.append("\"").append(this.mEventFilters.get(i).toString()).append("\"");
			if(i != j)
				this.mRequestBody.append(",");				
		}					
		this.mRequestBody.append("]");//--- end of eventFilters
		this.mRequestBody.append(",\"deliveryMode\":{\"transportType\": \"PubNub\",\"encryption\":true}");
		this.mRequestBody.append("}");// --- End of Json file
	}
	
	@Override
	public String getPath()
	{
		return "/restapi/v1.0/subscription";
	}
	
	@Override
	public String getBody() 
	{		
		return this.mRequestBody.toString();
	}
	
	@Override
	public void onCompletion()
	{
		int result = this.getResult();		
		PubNubLog.info("[RC]PlfCreateSubscriptionReq", "onCompletion(): result = " + RestApiErrorCodes.getMsg(result));
		
		// Without a handler the result is only logged and the caller gets no message.
		Handler handler = CommandExecuter.getInstance().getHandler();
		if(handler != null)
		{
			// request type 0: create
			this.mResponseStruct.setTracing(0, result, this.getConnectionId());
			Message msg = handler.obtainMessage(this.mCallbackId, this.mResponseStruct);
			handler.sendMessage(msg);
		}
		PubNubLog.info("[RC]PlfCreateSubscriptionReq", "onCompletion(): finish");
		
		super.onCompletion();
	}
}
