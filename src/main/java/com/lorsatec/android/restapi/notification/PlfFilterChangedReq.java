/*
 * Replaces a subscription's event filters by sending a PUT to the subscription endpoint, then
 * reports the outcome to the shared command handler. The constructor builds the body once; unlike
 * the create request, it holds only the eventFilters array and no deliveryMode block. The base
 * class parses the reply into mResponseStruct. onCompletion tags the struct as a filter change and
 * posts it under the caller's callback id.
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

public class PlfFilterChangedReq extends PlfSubscribeBaseRequest {
	
	private ArrayList<SubscriptionFilter> mEventFilters = new ArrayList<SubscriptionFilter>();
	private StringBuilder mRequestBody = new StringBuilder();
	private int mCallbackId = -1;
	
	public PlfFilterChangedReq(int callbackId, ArrayList<SubscriptionFilter> EventFilters)
	{
		super(RestRequest.HttpMethod.PUT, "PlfFilterChangedReq", LogHttp.ALL, LogHttp.ALL);
		this.mCallbackId = callbackId;
		this.mEventFilters.clear();
		if(EventFilters != null && !EventFilters.isEmpty())
		{
			for(int i = 0; i < EventFilters.size(); i++)
				this.mEventFilters.add(EventFilters.get(i));
		}
		
		//--- Generate json body
		this.mRequestBody.append("{\"eventFilters\": [");
		
		// A comma follows each filter except the one at the last index j; a null or empty filter
		// list leaves j at -1 and gives the body {"eventFilters": []}.
		int j = this.mEventFilters.size() -1;
		for(int i = 0; i <= j; i++)
		{
			this.mRequestBody.append("\"").append(this.mEventFilters.get(i).toString()).append("\"");
			if(i != j)
				this.mRequestBody.append(",");				
		}					
		this.mRequestBody.append("]");//--- end of eventFilters	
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
		PubNubLog.info("[RC]PlfFilterChangedReq", "onCompletion(): result = " + RestApiErrorCodes.getMsg(result));
		
		Handler handler = CommandExecuter.getInstance().getHandler();
		if(handler != null)
		{
			// request type 4: filter change
			this.mResponseStruct.setTracing(4, result, this.getConnectionId());
			Message msg = handler.obtainMessage(this.mCallbackId, this.mResponseStruct);
			handler.sendMessage(msg);
		}
		PubNubLog.info("[RC]PlfFilterChangedReq", "onCompletion(): finish");
		
		super.onCompletion();
	}
	
}
