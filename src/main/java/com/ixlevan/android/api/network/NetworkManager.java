/*
 * Process-wide singleton for network state. It maps request ids to the status keys kept by
 * RCMProviderHelper, stores the session cookie, and fans out broadcasts when a messages refresh
 * finishes. ServerConnector calls setCookie when a response carries a Set-Cookie header. The
 * static notification methods need a non-null context and act only on the messages request type.
 */
package com.ixlevan.android.api.network;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.logging.EngLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.messages.Messages;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class NetworkManager {
	private static NetworkManager sInstance;

	private static long sCalllogLastRefresh = 0;
	private static long sExtensionsListLastRefresh = 0;
	public static long sMessagesLastRefresh = 0;
	
	private String mCookie = "";

	private boolean mLoopCallStatusCheck = false;

	private ExecutorService executorService;
	
	private NetworkManager(){
		// Executors.newSingleThreadExecutor runs queued tasks one at a time, in submission order.
		executorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * The method is synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized NetworkManager getInstance() {

		if (sInstance == null) {

			sInstance = new NetworkManager();
		}
		return sInstance;
	}	
	
	private Object _send0_lock = new Object();

	/**
	 * Several request ids share one status key. For example, 30 through 33 all read
	 * "account_info_status". Any id not listed leaves the result at 0 without touching the
	 * provider.
	 */
	public int getRequestStatus(Context context,int requestID) {
    	
    	int requestStatus = 0;
    	
    	switch (requestID) {

		case 10:
		case 11:
		case 12:
			requestStatus = RCMProviderHelper.getRequestStatus(context,
					"login_status");
			break;
			
		case 30:
		case 31:
		case 32:
		case 33:
			requestStatus = RCMProviderHelper.getRequestStatus(context,
					"account_info_status");
			break;
			
		case 40:
		case 45:
			requestStatus = RCMProviderHelper.getRequestStatus(context,
					"dnd_status");
			break;
			
	
		case 50:
			requestStatus = RCMProviderHelper.getRequestStatus(context,
					"caller_ids_status");
			break;
		case 90:
			requestStatus = RCMProviderHelper.getRequestStatus(context,
					"list_extensions_status");
			break;
		case 140:
			requestStatus = RCMProviderHelper.getRequestStatus(context,
					"all_call_logs_status");
			break;
		case 150:
			requestStatus = RCMProviderHelper.getRequestStatus(context,
					"misses_call_logs_status");
			break;
		case 170:
			requestStatus = RCMProviderHelper.getRequestStatus(context,
					"setup_wizard_state_status");
			break;
		default:
		}	
    	return requestStatus;
    }
    
    /**
     * Only the part before the first ";" is kept, so "SID=abc; Path=/" becomes "SID=abc". A null
     * or empty value is stored unchanged. The value is both persisted through RCMProviderHelper,
     * which is where ServerConnector reads it, and cached in mCookie.
     */
    public void setCookie(String cookie) {
    	if(!TextUtils.isEmpty(cookie)){
    		cookie = StringUtils.substringBefore(cookie, ";");
    	}
    	EngLog.w("[RC]NetworkManager", "setCookie()");
		RCMProviderHelper.setHttpCookie(IxleVanApp.getContextRC(), cookie);
		this.mCookie = cookie;
	}
    
    public static void notificateMessagesRefreshControl(Context context, int requestStatus)
    {
    	// 33 is the request type that notificateManualRefreshControls treats as a messages load.
    	NetworkManager.notificateManualRefreshControls(context, 33, requestStatus);
    }
    
    /**
     * Only request type 33 has any effect. For status 2, the last-sync time is stamped between the
     * messages broadcast and the pull-to-refresh broadcast. Status 3 sends both error broadcasts.
     * Any other status is ignored.
     */
    protected static void notificateManualRefreshControls(Context context, int requestType, int requestStatus){
    	if (context == null){
    		throw new NullPointerException("wrong usage notificateManualRefreshControls with null context!");
    	}
    	// 33: load messages request
    	if (33 == requestType)
    	{
			switch(requestStatus)
			{
				case 2 : // completed
					Messages.sendCompletedBroadcastMessages(context);
					RCMProviderHelper.setMessagesLastSync(context,
							System.currentTimeMillis());
					PullToRefresh.sendCompletedBroadcastMessages(context);
					break;
				case 3: // error
 					Messages.sendErrorBroadcastMessages(context);
 					PullToRefresh.sendErrorBroadcastMessages(context);
					break;
				default:
					break;
			}
    	}
    }
}
