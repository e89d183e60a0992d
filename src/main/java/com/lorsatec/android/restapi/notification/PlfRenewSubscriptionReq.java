/*
 * Renews one subscription by sending a PUT with an empty JSON object to that subscription's path.
 * The base class parses the returned subscription JSON into mResponseStruct. onCompletion tags it
 * as a renew request and posts it to the shared command handler under the caller's callback id.
 */
package com.lorsatec.android.restapi.notification;

import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.notifications.CommandExecuter;
import com.ixlevan.android.notifications.PubNubLog;

public class PlfRenewSubscriptionReq extends PlfSubscribeBaseRequest {
	
	private int mCallbackId = 0;
	private String mSubscriptionId = null;
	
	public PlfRenewSubscriptionReq(int callbackId, String SubscriptionId)
	{
		super(RestRequest.HttpMethod.PUT, "PlfRenewSubscriptionReq", LogHttp.ALL, LogHttp.ALL);
		
		this.mCallbackId = callbackId;
		this.mSubscriptionId = SubscriptionId;
	}
	
	@Override
	public void onCompletion()
	{
		int result = this.getResult();
		PubNubLog.info("[RC]PlfRenewSubscriptionReq", "onCompletion(): result = " + RestApiErrorCodes.getMsg(result));
		
		Handler handler = CommandExecuter.getInstance().getHandler();
		if(handler != null)
		{
			// request type 1: renew
			this.mResponseStruct.setTracing(1, result, this.getConnectionId());
			Message msg = handler.obtainMessage(this.mCallbackId, this.mResponseStruct);
			handler.sendMessage(msg);
		}
		PubNubLog.info("[RC]PlfRenewSubscriptionReq", "onCompletion(): finish");
	}
	
	@Override
	public String getPath() 
	{
		// A null id is only logged; the path then ends in the text "null".
		if(this.mSubscriptionId == null)
			PubNubLog.error("[RC]PlfRenewSubscriptionReq", "getPath() mSubscriptionId =null");
		return "/restapi/v1.0/subscription/" + this.mSubscriptionId;
	}
	
	@Override
	public String getBody() 
	{
		// The body is a fixed empty object; the subscription id travels only in the path.
		return "{}";
	}
}
