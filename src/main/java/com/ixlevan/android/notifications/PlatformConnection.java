/*
 * Keeps a subscription to platform event notifications alive. It holds the wanted event filters
 * and the last subscription the server accepted, decides whether to create, renew, fetch, delete
 * or change the filters of that subscription, and posts the decision as a message to the
 * CommandExecuter handler. The handler thread later calls onExecutePlatformConnection, which
 * builds the matching REST request and sends it through the current mailbox's RestSession. The
 * reply comes back through onPlatformConnectionCallback, which stores the subscription, arms a
 * wake-up alarm for renewal and posts follow-up messages. While a request is in flight
 * mRequestState is not -1, and onSessionChanged and onNetworkChanged do nothing until it returns
 * to -1.
 */
package com.ixlevan.android.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.notification.PlfCreateSubscriptionReq;
import com.lorsatec.android.restapi.notification.PlfDeletesSubscriptionReq;
import com.lorsatec.android.restapi.notification.PlfFilterChangedReq;
import com.lorsatec.android.restapi.notification.PlfGetSubscriptionReq;
import com.lorsatec.android.restapi.notification.PlfRenewSubscriptionReq;
import com.lorsatec.android.restapi.notification.PlfSubscribeBaseRequest;
import com.lorsatec.android.restapi.notification.PlfSubscriptionInfo;
import com.ixlevan.android.encryption.CurrentUserSettings;

import java.util.ArrayList;
import java.util.Iterator;

public class PlatformConnection {

    /**
     * Filters the client wants, kept free of duplicates by equals; create and filter-change
     * requests send this whole list.
     */
    private ArrayList<SubscriptionFilter> mSubFilters;
    /**
     * Last subscription the server confirmed as Active; null before the first success, after a
     * failed reply and after disconnection.
     */
    private PlfSubscriptionInfo mSubscription;
    private Context mContext;
    /**
     * elapsedRealtime of the last successful reply; the 15-minute validity window is measured from
     * this value.
     */
    private long mConnTime = 0;
    /**
     * -1 when idle; otherwise the request type set by onExecutePlatformConnection (0 create, 1
     * renew, 2 get, 3 delete, 4 filter change), cleared by the reply callback or by
     * handleErrorCode.
     */
    private int mRequestState = -1;
    /**
     * Count of failed replies in a row; a successful reply, requestRenewSubscription and
     * onNetworkChanged set it back to 0.
     */
    private int mCurrentTries = 0;
    /**
     * With the <= test in onPlatformConnectionTry, a value of 1 retries at counts 0 and 1 and
     * gives up at count 2.
     */
    private int mMaxTries = 1;
    /**
     * Delay in milliseconds before onPlatformConnectionTry's retry of a create request.
     */
    private int mTryInternal = 10000; // 10s
    public PlatformConnection(Context context){
        mContext = context;
        mSubFilters = new ArrayList<SubscriptionFilter>();
    }

    public boolean isSubscribe(){
        return mSubscription != null && mSubscription.isValidate();
    }

    /**
     * With mConnTime = 100000, the limit is 100000 + 900000 - 60000 = 940000, so this turns true
     * from elapsedRealtime 940001 on; after disconnection mConnTime is 0 and the limit is 840000.
     */
    private boolean isConnWithinOneMinuteExpired(){
        long cur = SystemClock.elapsedRealtime();

        // connection is valid for 15 minutes; treat it as expired one minute earlier
        return cur > (mConnTime + 900000L - 60000L);
    }

    /**
     * Reports no change only when both lists have the same size and every filter the server holds
     * is found in mSubFilters by equals. Local {A, B} against server {A, C} counts as changed
     * because C is missing. Callers must first check that mSubscription is non-null.
     */
    private boolean isEventFilterChanged(){
        boolean ret = true;
        ArrayList<SubscriptionFilter> filters = mSubscription.getEventFilters();
        int size = mSubFilters.size();
        if (size == filters.size()){
            ret = false;
            for (SubscriptionFilter src : filters){
                if(!isContainFilter(src)){
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private boolean isContainFilter(SubscriptionFilter src){
        boolean ret = false;
        for (SubscriptionFilter dest : mSubFilters){
            if(src.equals(dest)){
                ret = true;
                break;
            }
        }
        return ret;
    }

    public int getTryInternal(){
        return mTryInternal;
    }
    
    public boolean isEncrypt(){
        return mSubscription.getEncryption();
    }
    
    public String getEncryptionKey(){
        return mSubscription.getEncryptionKey();
    }
    
    public String getEncryptionAlgorithm(){
        return mSubscription.getEncryptionAlgorithm();
    }
    
    public int getFiltersCount(){
        return mSubFilters.size();
    }
    
    /**
     * Each incoming filter is checked against mSubFilters as it grows, so a filter repeated in the
     * argument is added once. A null argument changes nothing. The second loop only logs the
     * resulting list.
     */
    public void addSubscriptionFilter(ArrayList<SubscriptionFilter> filters){
        PubNubLog.info("[RC]PlatformConnection", "addSubscriptionFilter: begin");
        if(filters != null){
            Iterator<SubscriptionFilter> iter;
            SubscriptionFilter s;
            for (iter = filters.iterator(); iter.hasNext();) {
                s = iter.next();
                if (!isContainFilter(s)){
                    PubNubLog.info("[RC]PlatformConnection", "add filter:"+s.toString());
                    mSubFilters.add(s);
                }
            }
            for (iter = mSubFilters.iterator(); iter.hasNext();) {
                s = iter.next();
                PubNubLog.info("[RC]PlatformConnection", "Filters:"+s.toString());
            }
            PubNubLog.info("[RC]PlatformConnection", "addSubscriptionFilter: end");
        }
    }

    public void removeSubscriptionFilter(ArrayList<SubscriptionFilter> filters){
        PubNubLog.info("[RC]PlatformConnection", "removeSubscriptionFilter: begin");
        // Each source filter removes at most one equal entry.
        for (SubscriptionFilter src : filters){
        	for (SubscriptionFilter dest : mSubFilters){
	            if(src.equals(dest)){
	                PubNubLog.info("[RC]PlatformConnection", "remove filter:"+dest.toString());
	                mSubFilters.remove(dest);
	                // Leaving the inner loop right after remove is needed because mSubFilters was
	                // just changed while its iterator was in use.
	                break;
	            }
	        }
        }
    	PubNubLog.info("[RC]PlatformConnection", "removeSubscriptionFilter: end");
    }

    public void removeAllSubscriptionFitlers(){
    	PubNubLog.info("[RC]PlatformConnection", "removeAllSubscriptionFitlers");
        Iterator<SubscriptionFilter> iter;
        SubscriptionFilter s;
        for (iter = mSubFilters.iterator(); iter.hasNext();) {
            s = iter.next();
            PubNubLog.info("[RC]PlatformConnection", "Filters:"+s.toString());
        }
        mSubFilters.clear();
    }

    private void setSubscriptionState(int state){
        mRequestState = state;
    }
    
    private static String printfCurrentState(int state){
        return (0 == state)? "SUBSCRIPTION":
                ((1 == state)? "RENEWSUBSCRIPTION":
                    ((2 == state)?"GETSUBSCRIPTION":
                        ((3 == state)?"DELETESUBSCRIPTION":"UNKNOW")));
    }

    /**
     * Turns a request type into a handler command: 0 create -> 2, 1 renew -> 4, 2 get -> 8, 3
     * delete -> 10, 4 filter change -> 6. The type travels in arg1, where
     * onExecutePlatformConnection reads it.
     */
    private void requestConnection(int requst_type, long delay){
        PubNubLog.info("[RC]PlatformConnection", "requestConnection:requst_type="+requst_type);
        int cmd = -1;
        Handler h = CommandExecuter.getInstance().getHandler();
        if(h == null){
        	PubNubLog.info("[RC]PlatformConnection", "requestConnection:cmd thread occured an exception, handler:null");
        }
        else{
        	switch(requst_type){
            case 0:
                // Create, renew and filter change each replace the subscription's lifetime, so the
                // pending renewal alarm is cancelled first; create and filter change also drop a
                // queued message 1.
                cancelScheduleRenewSubscription();
            	h.removeMessages(1);
                cmd = 2;
                break;
            case 1:
                cancelScheduleRenewSubscription();
                cmd = 4;
                break;
            case 2:
                cmd = 8;
                break;
            case 3:
        	    cmd = 10;
        	    break;
            case 4:
                cancelScheduleRenewSubscription();
                h.removeMessages(1);
                cmd = 6;
                break;
            default:
            	break;
            }
        
            if(-1 == cmd){
        	    PubNubLog.info("[RC]PlatformConnection", "requestConnection: invalidate cmd");
        	    return;
            }else{
        	    // Removing a queued copy of the same command leaves at most one pending; a new
        	    // call with a delay therefore restarts that delay.
        	    h.removeMessages(cmd); // remove old same request
        	    Message msg = h.obtainMessage(cmd);
        	    msg.arg1 = requst_type;
        	    if(delay>0){
        	        h.sendMessageDelayed(msg, delay);
        	    }else{
        	    	h.sendMessage(msg);
        	    }
            }
        }
    }
    
    public void requestCreateSubscription(long delay){
        PubNubLog.info("[RC]PlatformConnection", "requestCreateSubscription");
        requestConnection(0, delay);
    }

    public void requestRenewSubscription(long delay){
        PubNubLog.info("[RC]PlatformConnection", "requestRenewSubscription");
        mCurrentTries = 0;
        requestConnection(1, delay);
    }
    
    public void requestChangeEventFilters(long delay){
        PubNubLog.info("[RC]PlatformConnection", "requestChangeEventFilters");
        requestConnection(4, delay);
    }

    /**
     * Returns 3 when there is no valid subscription, 2 when the filters differ, 1 in the last
     * minute of the 15-minute window, and 0 otherwise. Filter change is checked before expiry, so
     * a subscription that is both gets 2.
     */
    private int getSubscriptionState(){
        int state = 3;
        if(isSubscribe()){
            if(isEventFilterChanged()){
                state = 2;
            }else if(isConnWithinOneMinuteExpired()){
                state = 1;
            }else{
                state = 0;
            }
        }
        PubNubLog.info("[RC]PlatformConnection", "getSubscriptionState() state="+printfSubscriptionState(state));
        return state;
    }

    private static String printfSubscriptionState(int state){
        return (3 == state)? "invalidate":
                        ((2 == state)? "filter changed":
                            ((1 == state)?"expired":
                                ((0 == state)?"available":"UNKNOW")));
    }

    /**
     * Forgets the subscription, the filters and the connection time, and removes queued commands
     * 2, 4, 6, 8, 10 and 20. A failure, including a null handler, is caught and logged, so the
     * earlier steps still take effect.
     */
    public void disconnection(){
        try{
            PubNubLog.info("[RC]PlatformConnection", "disconnection()");
            cancelScheduleRenewSubscription();
            mConnTime = 0;
            mSubFilters.clear();
            mSubscription = null;
            Handler h = CommandExecuter.getInstance().getHandler();
            // remove old requests
            h.removeMessages(2);
            h.removeMessages(4);
            h.removeMessages(6);
            h.removeMessages(8);
            h.removeMessages(10);
            h.removeMessages(20);
        }catch(Throwable ex){
        	PubNubLog.error("[RC]PlatformConnection", "disconnection, error:"+ex.toString());
        }
    }
    
    /**
     * The same decision as onNetworkChanged, except that mCurrentTries is kept and state 0 posts
     * nothing.
     */
    public void onSessionChanged(){
    	PubNubLog.info("[RC]PlatformConnection", "onSessionChanged: begin.");
    	if(-1 != mRequestState){
            PubNubLog.info("[RC]PlatformConnection", "onSessionChanged: ending, due to current " +
                            "pre-request is executing");
            return;
        }
        Handler h = CommandExecuter.getInstance().getHandler();
        if(h == null){
            PubNubLog.info("[RC]PlatformConnection", "onSessionChanged:cmd thread occured an exception, handler:null");
            return;
        }
        int state = getSubscriptionState();
        switch(state){
            case 2:
                requestChangeEventFilters(0);
                break;
            case 1:
            {
                // must to stop polling, then execute renew subscription
                Message msg = h.obtainMessage(22);
                msg.arg1 = 2;
                h.sendMessage(msg);
                requestRenewSubscription(0);
            }
            break;
            case 3:
            	// With no filters there is nothing to subscribe to, so no create request is
            	// posted.
            	if(getFiltersCount()>0){
            	    requestCreateSubscription(0);
                }
                break;
            default:
                break;
            }
    }
    
    public void onNetworkChanged(){
    	PubNubLog.info("[RC]PlatformConnection", "onNetworkChanged: begin.");
        if(-1 != mRequestState){
            PubNubLog.info("[RC]PlatformConnection", "onNetworkChanged: ending, due to current " +
                            "pre-request is executing");
            return;
        }
        Handler h = CommandExecuter.getInstance().getHandler();
        if(h == null){
            PubNubLog.info("[RC]PlatformConnection", "onNetworkChanged:cmd thread occured an exception, handler:null");
            return;
        }
        // A new network gets a full set of tries again.
        mCurrentTries = 0;
        int state = getSubscriptionState();
        switch(state){
        case 2:
            requestChangeEventFilters(0);
            break;
        case 3:
        	if(getFiltersCount()>0){
        	    requestCreateSubscription(0);
            }
        	break;
        case 1:
        {
        	// must to stop polling, then execute renew subscription
            Message msg = h.obtainMessage(22);
            msg.arg1 = 2;
            h.sendMessage(msg);
            requestRenewSubscription(0);
        }
        	break;
        // The subscription is still current, so only message 33 is posted and no request is sent.
        case 0:
            h.sendEmptyMessage(33);
            break;
        default:
        	break;
        }
    }

    /**
     * Handles a request reply. msg.what values 3, 5 and 7 are the numbers createConnection passes
     * to the create or get, renew and filter-change requests; any other value only clears
     * mRequestState. A failed reply clears the subscription, increments mCurrentTries and posts
     * message 12.
     */
    public void onPlatformConnectionCallback(Message msg){
        PubNubLog.info("[RC]PlatformConnection", "onPlatformConnectionCallback: begin");
        if(msg == null){
            PubNubLog.info("[RC]PlatformConnection", "onPlatformConnectionCallback: msg = null");
            return;
        }
        
        Handler h = CommandExecuter.getInstance().getHandler();
        if(h == null){
            PubNubLog.info("[RC]PlatformConnection", "onFinishRenewSubscription thread occured an exception, handler:null");
            return;
        }

        // Marks the connection idle before the reply is examined, so the network and session
        // handlers can start new requests again.
        setSubscriptionState(-1);
        PubNubLog.info("[RC]PlatformConnection", "onPlatformConnectionCallback:callback="+msg.what);
        switch (msg.what){
        case 3:
        case 5:
        case 7:
            if(msg.obj != null && msg.obj instanceof PlfSubscriptionInfo){
                PlfSubscriptionInfo reqResponse = (PlfSubscriptionInfo) msg.obj;
                if(reqResponse.getResultCode() == 0 && reqResponse.isValidate()){
                    String status = reqResponse.getStatus();
                    if(status != null && status.equalsIgnoreCase("Active")){
                        mCurrentTries = 0;
                        // save current time.
                        mConnTime = SystemClock.elapsedRealtime();
                        // A null mode and the "-1" id and address mean there was no earlier
                        // subscription, so the test below always takes the message 32 branch.
                        PlfSubscriptionInfo.DeliveryMode mode = null; // compare with the new mode
                        String preSubscribeId = "-1";
                        String preChannel = "-1";
                        if(mSubscription !=null){
                            mode = mSubscription.getDeliveryMode();
                            preSubscribeId = mSubscription.getId();
                            preChannel = mSubscription.getAddress();
                        }
                        mSubscription = reqResponse;
                        // one minute before connection expires, reconnection
                        scheduleRenewSubscription(840000L);
                        // A new subscription, or one with a different id or address, is announced
                        // by message 32 with the new info. Otherwise message 34 reports that the
                        // delivery mode's encryption settings differ from the reply's, and message
                        // 33 reports that they match.
                        if (mode == null  || !reqResponse.getId().equals(preSubscribeId) || !reqResponse.getAddress().equals(preChannel)){
                            h.sendMessage(h.obtainMessage(32, reqResponse));
                        }
                        else 
                        {
                            if (mode.isEncryptionChange(reqResponse.getEncryption(), reqResponse.getEncryptionKey(), reqResponse.getEncryptionAlgorithm())){
                            	h.sendEmptyMessage(34);
                            }else{
                            	h.sendEmptyMessage(33);
                            }
                        }
                    }else{
                        PubNubLog.info("[RC]PlatformConnection", "status error");
                        mSubscription = null;
                        mCurrentTries++;
                        h.sendEmptyMessage(12);
                        return;
                    }
                }else{
                	PubNubLog.info("[RC]PlatformConnection", "response error code:"+reqResponse.getResultCode());
                	mSubscription = null;
                	mCurrentTries++;
                    h.sendEmptyMessage(12);
                    return;
                }
            }
            break;
            default:
                break;
        }
        PubNubLog.info("[RC]PlatformConnection", "onPlatformConnectionCallback: end");
    }

    /**
     * Takes a delay in milliseconds and adds the current elapsedRealtime, so the alarm fires that
     * long from now and wakes the device. Cancelling the same PendingIntent first leaves a single
     * renewal alarm.
     */
    private void scheduleRenewSubscription(long NPT){
        PubNubLog.info("[RC]PlatformConnection", "scheduleRenewSubscription begin");
        if(mContext != null){
            NPT += SystemClock.elapsedRealtime();
            Intent alarmIntent = new Intent(mContext, PlatformRenewSubscriptionReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
            AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(pendingIntent);
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, NPT, pendingIntent);
        }
    }

    /**
     * Builds the same intent and request code 0 as scheduleRenewSubscription, so cancel matches
     * the alarm set there.
     */
    private void cancelScheduleRenewSubscription(){
        MktLog.d("[RC]PlatformConnection", "cancelRenewSubscription begin");
        if(mContext != null){
            Intent alarmIntent = new Intent(mContext, PlatformRenewSubscriptionReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
            AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(pendingIntent);
        }
    }
    
    /**
     * Codes -1, 1, 2 and 3 end the attempt and mark the connection idle. Code 0 arises when a
     * renew, get, delete or filter change finds no valid subscription; it posts a create request.
     * Any other code, including 4 after a successful send, leaves mRequestState set until the
     * reply callback clears it.
     */
    private void handleErrorCode(int errorCode){
        PubNubLog.info("[RC]PlatformConnection", "handleErrorCode() errorCode:"+errorCode);
        switch(errorCode){
        case -1:
            setSubscriptionState(-1);
            break;
        case 3:
            setSubscriptionState(-1);
            break;
        case 1:
        	setSubscriptionState(-1);
        	break;
        case 2:
            setSubscriptionState(-1);
            break;
        case 0:
        	requestCreateSubscription(0);
        	break;
        default:
            break;
        }
    }
    
    public void onExecutePlatformConnection(Message msg){
       PubNubLog.info("[RC]PlatformConnection", "onExecutePlatformConnection, begin");
       if(msg == null){
           PubNubLog.info("[RC]PlatformConnection", "onExecutePlatformConnection, msg:null");
           return;
       }
       
       int errcode;
       // Computed before the type is checked, so the get, delete and filter-change cases can test
       // for a missing subscription.
       int subscribeState = getSubscriptionState();
       int requestType = msg.arg1;
       switch (requestType){
       case 2:
    	   if (3 == subscribeState){
                // no need to do anything
    		   setSubscriptionState(-1);
                return;
            }
    	   break;
       case 0:
           PubNubLog.info("[RC]PlatformConnection", "current requet type: SUBSCRIPTION");
           break;
       case 1:
           PubNubLog.info("[RC]PlatformConnection", "current requet type: RENEWSUBSCRIPTION");
           break;
       case 4:
            // A filter change needs an existing subscription, so without one it is sent as a
            // create request.
            if (3 == subscribeState){
                requestType = 0;
            }
            break;
       case 3:
    	   if (3 == subscribeState){
                // no need to do anything
    		   setSubscriptionState(-1);
                return;
            }
    	   break;
       default:
           // no need to do anything
    	   setSubscriptionState(-1);
           return;
       }
       PubNubLog.info("[RC]PlatformConnection", "onExecutePlatformConnection, current= "+printfCurrentState(requestType));
       // From here on onSessionChanged and onNetworkChanged return early until the reply or
       // handleErrorCode resets the state.
       setSubscriptionState(requestType);
       
       Connection conn = createConnection(requestType);
       errcode = conn.getErrorCode();
       // Only a connection reporting code 4 is sent. A missing session becomes code 1 and a failed
       // send becomes code 2, and both reach handleErrorCode. Codes set by createConnection (0, 3,
       // -1) skip sending and are passed on as they are.
       if(errcode == 4){
           RestSession session = RestSession.get(CurrentUserSettings.getSettings(mContext).getCurrentMailboxId());
           if (session == null) {
        	   MktLog.e("[RC]PlatformConnection", "onExecutePlatformConnection() failed: error -202 Invalid Session State Request code:" + conn.getRequestType());
        	   errcode = 1;
               conn.setState(2);
           }  else {
               if (!session.sendRequest(conn.getRequest())) {
        		   int error_code = conn.getRequest().getResult();
                   MktLog.e("[RC]PlatformConnection", "onExecutePlatformConnection() failed: error " +
                                   error_code + ": " + RestApiErrorCodes.getMsg(error_code));
                   errcode = 2;
                   conn.setState(4);
               }else{
                   conn.setState(3);
               }
           }
       }else{
           conn.setState(2);
       }
       handleErrorCode(errcode);

       PubNubLog.info("[RC]PlatformConnection", "onExecutePlatformConnection, end");
    }

    /**
     * The switch has a single default branch, so the subscription state is only logged. Below the
     * limit it posts another create request after mTryInternal (10 s). At the limit it posts
     * message 22 with arg1 1 instead. Each failed reply increments mCurrentTries first.
     */
    public void onPlatformConnectionTry(){
        PubNubLog.info("[RC]PlatformConnection", "onPlatformConnectionTry, begin");
        int state = getSubscriptionState();
        switch(state){
        default:
        {
        	if(mCurrentTries <= mMaxTries){
        		PubNubLog.info("[RC]PlatformConnection", "onPlatformConnectionTry, current tries="+mCurrentTries);
        		requestCreateSubscription(getTryInternal());
        	}else{
        		PubNubLog.info("[RC]PlatformConnection", "onPlatformConnectionTry, current tries is max, cmd:stop,start polling");
        		Handler h = CommandExecuter.getInstance().getHandler();
                if(h!=null){
                	Message msg = h.obtainMessage(22);
                    msg.arg1 = 1;
                    h.sendMessage(msg);
                }
        	}
        }
            break;
        }
        PubNubLog.info("[RC]PlatformConnection", "onPlatformConnectionTry, finished");
    }

    /**
     * arg1 1 adds and arg1 2 removes the filters in obj, and both then post a filter-change
     * request. arg1 3 clears all filters and posts nothing, so the server subscription keeps its
     * old filters until a later request.
     */
    public void onPlatformEventFilterChanged(Message cmd){
        PubNubLog.info("[RC]PlatformConnection", "onPlatformEventFilterChanged, begin");
        if(cmd == null){
            PubNubLog.info("[RC]PlatformConnection", "onPlatformEventFilterChanged, cmd=null");
            return;
        }
        switch(cmd.arg1){
        case 1:
            if(cmd.obj != null && cmd.obj instanceof ArrayList<?>){
                ArrayList<SubscriptionFilter> filters = (ArrayList<SubscriptionFilter>) cmd.obj;
                addSubscriptionFilter(filters);
                requestChangeEventFilters(0);
            }
            break;
        case 2:
            if(cmd.obj != null && cmd.obj instanceof ArrayList<?>){
                ArrayList<SubscriptionFilter> filters = (ArrayList<SubscriptionFilter>) cmd.obj;
                removeSubscriptionFilter(filters);
                requestChangeEventFilters(0);
            }
            break;
        case 3:
            removeAllSubscriptionFitlers();
            return;
        default:
            PubNubLog.info("[RC]PlatformConnection", "onPlatformEventFilterChanged, cmd.arg1=unknow");
            return;
        }
        PubNubLog.info("[RC]PlatformConnection", "onPlatformEventFilterChanged, finished");
    }

    /**
     * Wraps the REST request for a type in a Connection. The first argument of each request
     * matches the reply numbers in onPlatformConnectionCallback, and delete uses 30. When the
     * preconditions fail, no request is built and an error code is set instead: 0 with no valid
     * subscription, 3 with no filters, -1 for an unknown type.
     */
    private Connection createConnection(int requestType){
        PubNubLog.info("[RC]PlatformConnection", "createConnection, = requet type:"+requestType);
        Connection conn = new Connection(requestType);
        PlfSubscribeBaseRequest request = null;
        switch(requestType){
            case 2:
            {
                if(isSubscribe())
                    request = new PlfGetSubscriptionReq(3,
                            mSubscription.getId());
                else
                    conn.setErrorCode(0);
            }
                break;
            case 0:
            {
                if(!mSubFilters.isEmpty())
                    request = new PlfCreateSubscriptionReq(3
                            , mSubFilters);
                else
                    conn.setErrorCode(3);
            }
                break;
            case 1:
            {
                if(isSubscribe())
                    request = new PlfRenewSubscriptionReq(
                            5, mSubscription.getId());
                else
                    conn.setErrorCode(0);
            }
                break;
            case 4:
            {
                if(isSubscribe())
                    request = new PlfFilterChangedReq(7, mSubFilters);
                else
                    conn.setErrorCode(0);
            }
                break;
            case 3:
            {
                if(isSubscribe())
                    request = new PlfDeletesSubscriptionReq(30, mSubscription.getId());
                else
                    conn.setErrorCode(0);
            }
                break;
            default:
                conn.setErrorCode(-1);
                break;
        }
        // The request carries the connection's id; when no request was built, null is stored and
        // only the error code matters to the caller.
        if(request != null)
            request.setConnectionId(conn.getId());
        conn.setRequest(request);
        return conn;
    }
}
