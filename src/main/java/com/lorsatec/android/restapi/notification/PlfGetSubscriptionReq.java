/*
 * Fetches one subscription with a GET on its id path. The base class parses the returned
 * subscription JSON into mResponseStruct. onCompletion tags it as a get request and posts it to
 * the shared command handler under the caller's callback id.
 */
package com.lorsatec.android.restapi.notification;

import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.notifications.CommandExecuter;
import com.ixlevan.android.notifications.PubNubLog;

public class PlfGetSubscriptionReq extends PlfSubscribeBaseRequest {

	private int mCallbackId = -1;
	private String mSubscriptionId = null;
	
	public PlfGetSubscriptionReq(int callbackId, String SubscriptionId)
	{
		super(RestRequest.HttpMethod.GET, "PlfGetSubscriptionReq", LogHttp.ALL, LogHttp.ALL);
		
		this.mCallbackId = callbackId;
		this.mSubscriptionId = SubscriptionId;
	}
	
	@Override
	public void onCompletion()
	{
		int result = this.getResult();		
		PubNubLog.info("[RC]PlfGetSubscriptionReq", "onCompletion(): result = " + RestApiErrorCodes.getMsg(result));
		
		Handler handler = CommandExecuter.getInstance().getHandler();
		if(handler != null)
		{
			// request type 2: get
			this.mResponseStruct.setTracing(2, result, this.getConnectionId());
			Message msg = handler.obtainMessage(this.mCallbackId, this.mResponseStruct);
			handler.sendMessage(msg);
		}
		PubNubLog.info("[RC]PlfGetSubscriptionReq", "onCompletion(): finish");
	}
	
	@Override
	public String getPath()
	{
		// A null id is logged as an error, but the request still goes out with the text "null" at
		// the end of the path.
		if(this.mSubscriptionId == null)
			PubNubLog.error("[RC]PlfGetSubscriptionReq", "getPath() mSubscriptionId =null");
		return "/restapi/v1.0/subscription/" + this.mSubscriptionId;
	}
}
