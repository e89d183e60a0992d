/*
 * Runs the login sequence: a REST session is authorized with an authorization code, with saved
 * credentials or with stored tokens, and then a fixed chain of data requests runs one at a time
 * from a stack. makeNextRequest pops and starts each request, and this object, as the services'
 * listener, advances the chain from onRequestSuccess. Success handlers can drop the pending
 * special-number and phone-number requests when that data is already stored, and defer them to
 * background loads instead. The outcome goes out as a broadcast result flag: 0 when the chain
 * finishes, 1 for a failure, 2 for an HTTP error. Flag 0 also triggers completeLoginRequest. A
 * login method must run first, because it rebuilds the stack and arms executeLoginRelatedRequest,
 * which starts the chain once per login.
 */
package com.ixlevan.android;

import com.ixlevan.android.notifications.NotificationService;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.blockednumber.RestBlockedNumbers;
import com.lorsatec.android.restapi.callflip.RestCallFlip;
import com.lorsatec.android.restapi.conference.RestConference;
import com.ixlevan.android.contacts.PhoneNumberHelper;
import com.ixlevan.android.datastore.phonenumber.PhoneNumberDataStore;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.LoginWorkFlowListener;
import com.ixlevan.android.service.RestRequestListener;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.account.AccountService;
import com.ixlevan.android.service.apiversion.ApiVersionService;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.contact.ExtensionService;
import com.ixlevan.android.service.extensioninfo.ExtensionInfoService;
import com.ixlevan.android.service.i18n.LanguageListService;
import com.ixlevan.android.service.phonenumber.PhoneNumberService;
import com.ixlevan.android.service.presence.PresenceService;
import com.ixlevan.android.service.specialnumberservice.SpecialNumberService;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.PollPolicy;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcherPermission;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;

import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

/**
 * Rest Life cycle for Login
 */
public class LoginLifeCycle implements RestRequestListener {

	/**
	 * Pending request types. The top of the stack is the next request to start, and removeRequest
	 * can drop entries before they are reached.
	 */
	Stack<Task> taskStack = new Stack<Task>();
	/**
	 * The request now in flight. onRequestSuccess dispatches on its type, so it must be set by
	 * makeNextRequest before the matching service calls back.
	 */
	private Task mCurrent;
	private Context mContext;
	/**
	 * Set when phone numbers are already stored, so the phone-number request is skipped in the
	 * chain and reloaded by completeLoginRequest instead.
	 */
	private boolean mLoadPhoneNumbersInBackground = false;
    /**
     * Set by restClientInfoSuccess when special numbers need no blocking load;
     * completeLoginRequest loads them later, but only if the user supports special numbers.
     */
    private boolean mLoadSpecialNumbersInBackground = false;
    private Handler mHandler = null;
    private HttpRegistrationManager mHttpRegistrationManager;
    /**
     * Armed by every login method and cleared by executeLoginRelatedRequest, so the chain starts
     * at most once per login call.
     */
    boolean mIsFirstLogin = false;

	/**
	 * Lets each login variant plug its own authorize call into the shared flow in
	 * restAuthorization; it returns true when authorization succeeded.
	 */
	private interface RestSessionAuthorizationAction {
		boolean makeAuthorization(RestSession session);
	}
	// listener
    private LoginWorkFlowListener mWorkFlowListener = null;
    
	public LoginLifeCycle(LoginWorkFlowListener mWorkFlowListener) {
		super();
		mHandler = new UIListener(Looper.getMainLooper());
		this.mWorkFlowListener = mWorkFlowListener;
		mContext = IxleVanApp.getContextRC();
	
	}

	private void initStack() {
		taskStack.clear();
		// tasks are popped in reverse order: API version first, language list last
		taskStack.push(new Task(9, false));
		taskStack.push(new Task(8, false));
		taskStack.push(new Task(7, false));
		taskStack.push(new Task(6, false));
		taskStack.push(new Task(5, false));
		taskStack.push(new Task(4, false));
		taskStack.push(new Task(3, false));
		taskStack.push(new Task(2, false));
		taskStack.push(new Task(1, false));
        // Type 0 matches no case in onRequestSuccess and gets an empty name in getTaskName. A
        // success reported before the first pop therefore only advances the chain.
        mCurrent = new Task(0, false);
	}

    /**
     * OAuth 2.0 login procedure
     * @param code code returned by /authorization request
     */
	public void login(final String code) {
		mIsFirstLogin = true;
        initStack();
		// If session does not exist, then session will be created
		restAuthorization(new RestSessionAuthorizationAction() {
			@Override
			public boolean makeAuthorization(RestSession session) {
				return session.authorize(code);
			}
		});
	}


    /**
     * Stores the login number, extension and password before authorizing. They are saved even if
     * the authorization that follows fails.
     */
    public void login(final String login, final String ext, final String password) {
	   
    	mIsFirstLogin = true;
        initStack();
		saveCredentials(mContext ,login,ext, password);
		// If session does not exist, then session will be created
		restAuthorization(new RestSessionAuthorizationAction() {
			@Override
			public boolean makeAuthorization(RestSession session) {
				return session.authorize(login, ext, password, false);
			}
		});
	}
    
    /**
     * Sends request for OAuth tokens obtaining using saved login procedure credentials
     */
    public void loginWithToken() {
        mIsFirstLogin = true;
        initStack();
        restAuthorization(new RestSessionAuthorizationAction() {
            @Override
            public boolean makeAuthorization(RestSession session) {
                return session.authorizeTokensOnly() == RestSession.AuthorizeRetCodes.OK;
            }
        });
    }

	/**
	 * Reports only failures: a successful authorization broadcasts nothing here, and the request
	 * chain starts only when executeLoginRelatedRequest is called. Any result broadcast uses flag
	 * 1.
	 */
	private void restAuthorization(RestSessionAuthorizationAction action) {
		MktLog.d("[RC]LoginLifeCycle", "restAuthorization");

		long ownerId = GeneralSettings.getSettings().getCurrentUserId();
		// A stored user id of 0 or below means no current user, and it is passed to createSession
		// as Long.MIN_VALUE.
		ownerId = (ownerId > 0L ? ownerId : Long.MIN_VALUE);

		RestSession session = RestSession.createSession(ownerId);
		if (session != null) {
		    RestSessionState sessionState = session.getState();
		    if (sessionState == RestSessionState.AUTHORIZED) {
		        MktLog.d("[RC]LoginLifeCycle", "already authorized. Processing login related requests");
		        // The session is already authorized, so the caller's action is skipped and only
		        // the tokens are refreshed. Because sessionState is AUTHORIZED in this branch,
		        // flag 1 is sent only when the refresh is not OK and the session did not end up in
		        // AUTHORIZATION_FAILED.
		        if (session.authorizeTokensOnly() != RestSession.AuthorizeRetCodes.OK
		                && (sessionState == RestSessionState.AUTHORIZATION_FAILED
		                        || session.getState() != RestSessionState.AUTHORIZATION_FAILED)) {
		            MktLog.d("[RC]LoginLifeCycle", "tokens AUTHORIZATION_FAILED");
		            sendRestRequestResultBroadCast(1);
		        }
		    } else {
    	        boolean isResultOK = action.makeAuthorization(session);
    			RestSessionState afterState = session.getState();
    			MktLog.d("[RC]LoginLifeCycle", "restAuthorization()- sesion state: " + sessionState
    			        + ", afterState:" + afterState);

    			// A failed attempt is broadcast if the session was already AUTHORIZATION_FAILED
    			// before it, or if it did not land in that state afterwards. A session that moves
    			// into AUTHORIZATION_FAILED from another state sends no broadcast here.
    			if (!isResultOK
    			        && (sessionState == RestSessionState.AUTHORIZATION_FAILED
    			                || afterState != RestSessionState.AUTHORIZATION_FAILED)) {
    			    MktLog.d("[RC]LoginLifeCycle", "AUTHORIZATION_FAILED");
    			    sendRestRequestResultBroadCast(1);
    			}
		    }
		} else {
        	MktLog.d("[RC]LoginLifeCycle", "session is null AUTHORIZATION_FAILED");
			sendRestRequestResultBroadCast(1);
		}
	}

	private void saveCredentials(final Context context, String accountNumber, String ext, String password) {
		RCMProviderHelper.saveLoginNumber(context, accountNumber);
		RCMProviderHelper.saveLoginExt(context, ext);
		new PasswordOperator(context).saveLoginPassword(password);
	}

	/**
	 * Empties the pending requests. A later success callback then sees an empty stack and reports
	 * completion through continueWorkFlow.
	 */
	public void destroy() {
		taskStack.clear();
	}
	@Override
	public void onRequestSuccess() {

		MktLog.i("[RC]LoginLifeCycle","onRequestSuccess type=" + getTaskName(mCurrent.getType()));
		// Type 4 has no case because HTTP registration is started synchronously in makeNextRequest
		// and never calls back. The handlers run before continueWorkFlow, so stack entries they
		// remove are skipped by the very next pop.
		switch (mCurrent.getType()) {
		case 1:
			 restGetApiVersionSuccess();
			break;
		case 2:
			restGetAccountSuccess();
			break;
		case 3:
			restGetExtensionInfoSuccess();
			break;
		case 5:
			restPresenceRequestSuccess();
			break;
		case 6:
			restClientInfoSuccess();
			break;
		case 7:
			restSpecialNumberSuccess();
			break;
		case 8:
			restPhoneNumberSuccess();
			break;
		case 9:
		    restLanguageListSuccess();
            break;
		default:
			break;
		}
		// initStack builds every task with isBlock false, so each success advances the chain
		// straight away.
		if (!mCurrent.isBlock) {
			continueWorkFlow();
		}
	}

	@Override
	public void onRequestFailure(int error) {
        int messageCode;
        // Maps the service error to a broadcast flag: HTTP_ERROR gives 2 and any other code gives
        // 1. The stack is left as it was, so the remaining requests stay pending.
        if (error == RestApiErrorCodes.HTTP_ERROR) {
            messageCode = 2;
        } else {
            messageCode = 1;
        }
	    sendRestRequestResultBroadCast(messageCode);
	}

	/**
	 * Pops the next request, or sends flag 0 once the stack is empty; flag 0 in turn runs
	 * completeLoginRequest.
	 */
	public void continueWorkFlow() {
		if (!isRequestFinished()) {
			makeNextRequest();
		} else {
			sendRestRequestResultBroadCast(0);
		}
	}

	private boolean isRequestFinished() {
		return (taskStack.size() > 0) ? false : true;
	}

	/**
	 * Without a fresh login call beforehand, mIsFirstLogin is false and this does nothing, so
	 * repeated calls cannot start the chain twice.
	 */
	public void executeLoginRelatedRequest() {
		if (mIsFirstLogin) {
		    //to reset the flag as soon as possible
		    mIsFirstLogin = false;
    		if (taskStack.size() > 0) {
    			makeNextRequest();
    		} else {
    			MktLog.i("[RC]LoginLifeCycle", "executeLoginRelatedRequest taskStack size = 0");
    		}
		}
	}

	/**
	 * The stack must be non-empty, since Stack.peek and pop throw EmptyStackException when it is
	 * empty.
	 */
	private void makeNextRequest() {
		MktLog.i("[RC]LoginLifeCycle", "makeRequest taskStack peek:" + getTaskName(taskStack.peek().getType()) + "size=" + taskStack.size());
		mCurrent = taskStack.pop();
		switch (mCurrent.getType()) {
		case 1:
			restGetApiVersion();
			break;
		case 2:
			restGetAccount();
			break;
		case 3:
			restGetExtensionInfo();
			break;
		case 4:
		  	startHttpReg(mContext);
		  	// No callback follows registration, so the chain moves on at once. Task 5 always lies
		  	// below task 4, because only types 7 and 8 are ever removed, so this recursive call
		  	// never meets an empty stack.
		  	makeNextRequest();
			break;
		case 5:
			restPresenceRequest();
			break;
		case 6:
			restClientInfo();
			break;
		case 7:
			restSpecialNumber(true);
			break;
		case 8:
			restPhoneNumber(true);
			break;
		case 9:
			restLanguageList();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing if the request was already popped or removed. For example, removing 7 while the
	 * client-info request (6) is current makes 8, or 9 if 8 is also removed, the next request.
	 */
	private void removeRequest(int requestType) {
		MktLog.i("[RC]LoginLifeCycle", "removeRequest requestType:" + getTaskName(requestType));
		Task task = findTaskInStack(requestType);
		if (task != null) {
			taskStack.removeElement(task);
		}
	}

	private Task findTaskInStack(int requestType) {
	    // Searches linearly from the bottom of the stack; each type appears at most once after
	    // initStack.
	    Iterator<Task> iterator = taskStack.iterator(); 
	    while (iterator.hasNext()) {
	        Task taskInStack = iterator.next();
	        if (taskInStack.type == requestType) {
	            return taskInStack;
	        }
        }
		return null;
	}

	/****************************API************************************/
	private void removePresenceData() {
		PresenceDataStore.getInstance().clearData();
	}

	private void restGetApiVersion() {
		// Clears stored presence data before the first request of a login, so presence is rebuilt
		// by the presence request later in the chain.
		removePresenceData();
		ApiVersionService apiVersionService = (ApiVersionService) ServiceFactory
				.getInstance().getService(ApiVersionService.class.getName());
		apiVersionService.setListener(this);
		apiVersionService.updateData();
	}

	private void restGetAccount() {
		AccountService accountService = (AccountService) ServiceFactory
				.getInstance().getService(AccountService.class.getName());
		accountService.setListener(this);
		accountService.updateAccountData();
	}

	private void restGetExtensionInfo() {
		ExtensionInfoService extensionInfoService = (ExtensionInfoService) ServiceFactory
				.getInstance().getService(
						ExtensionInfoService.class.getName());
		extensionInfoService.setListener(this);
		extensionInfoService.updateData();
	}

	/**
	 * 
	 * @param isSetListener
	 *            whether this object is registered as the listener of the special number request
	 */
	public void restSpecialNumber(boolean isSetListener) {
		SpecialNumberService specialNumberService = (SpecialNumberService) ServiceFactory
				.getInstance().getService(
						SpecialNumberService.class.getName());
		if (isSetListener) {
			specialNumberService.setListener(this);
		}
		// When isSetListener is false this object is not registered, so the result does not drive
		// onRequestSuccess. completeLoginRequest uses this for background loads after the chain
		// has finished.
		specialNumberService.updateData(mContext, true);
	}
	/**
	 * 
	 * @param isSetListener
	 *            whether this object is registered as the listener of the phone number request
	 */
	public void restPhoneNumber(boolean isSetListener) {
		PhoneNumberService phoneNumberService = (PhoneNumberService) ServiceFactory
				.getInstance().getService(
						PhoneNumberService.class.getName());
		if (isSetListener) {
			phoneNumberService.setListener(this);
		}
		phoneNumberService.updateData();
	}

	private void restPresenceRequest() {
		PresenceService presenceService = (PresenceService) ServiceFactory
				.getInstance().getService(PresenceService.class.getName());
		presenceService.setListener(this);
		presenceService.updateData();
	}

	// called only after login
	private void restClientInfo() {
		ClientInfoService clientService = (ClientInfoService) ServiceFactory
				.getInstance().getService(ClientInfoService.class.getName());
		clientService.setListener(this);
		clientService.updateClientInfo();
	}

	public void restLanguageList() {
		LanguageListService listService = (LanguageListService) ServiceFactory
				.getInstance().getService(
						LanguageListService.class.getName());
		listService.setListener(this);
		listService.updateData();
	}

	/**
	 * Runs synchronously right after the success broadcast, once the whole chain is done. Each
	 * refresh it starts is fired without waiting for a result.
	 */
	public void completeLoginRequest() {
        // Read once, and used by the blocked-number, conference and call-flip refreshes.
        long mailboxId = CurrentUserSettings.getSettings(mContext).getCurrentMailboxId();

		/* if Phone Numbers received BEFORE login would like it to receive in background. */
        if (mLoadPhoneNumbersInBackground) {
	        mLoadPhoneNumbersInBackground = false;
	        MktLog.d("[RC]LoginLifeCycle", "completeLogin(): Load Phone Numbers in background...");
            // Passes false so that this late reload cannot feed a result back into the finished
            // chain.
            restPhoneNumber(false);
        }

        /* if Speical Numbers received BEFORE login would like it to receive in background. */
        if (mLoadSpecialNumbersInBackground && UserInfo.isSupportSpecialNumber(mContext)) {
            mLoadSpecialNumbersInBackground = false;
            MktLog.d("[RC]LoginLifeCycle", "completeLogin(): Load Speical Numbers in background...");
            restSpecialNumber(false);
        }

        /* Load blocked numbers */
        MktLog.v("[RC]LoginLifeCycle", "LoginLifeCycle(): Update blocked numbers.");
        RestBlockedNumbers.updateBlockedNumbersList(mContext, mailboxId);

        /* Load conference info */
        MktLog.v("[RC]LoginLifeCycle", "LoginLifeCycle(): Update conference info.");
        RestConference.updateConferenceInfo(mailboxId);

        /* Load call flip numbers */
        if (UserInfo.isSupportCallControl(mContext)
                && RCMProviderHelper.isCallForwardingFeatureEnabled(mContext,
                                CurrentUserSettings.getSettings(mContext).getCurrentMailboxId())) {
            MktLog.v("[RC]LoginLifeCycle", "RestLoginScreen: Update call flip numbers.");
            RestCallFlip.updateCallFlipList(mContext, mailboxId, false);
        }
        reloadLoadingMessages();// Reset messages left in Loading state so they are synced again.

        MktLog.w("[RC]RestLoginScreen", "completeLogin(): load messages bodies if required (REST) via getMessageList for INTEGRATION ONLY");
        
        /* check Extensions counters */
        MktLog.d("[RC]LoginLifeCycle", "completeLogin(): check extension counters");
        ExtensionService extensionService = (ExtensionService) ServiceFactory
        		.getInstance().getService(
        				ExtensionService.class.getName());
        MktLog.i("[RC]LoginLifeCycle", "LoginLifeCycle completeLogin():load extensionList");
        extensionService.updateExtension(mContext);

        // Refresh the call log
        MktLog.d("[RC]LoginLifeCycle", "completeLogin(): retrieve CallLog");
        CallLogAPI.getInstance().refreshCallLogAutomatically(IxleVanApp.getContextRC(), 0, 50);

	}
	private void reloadLoadingMessages() {
        // The cursor gives the message id in column 0 and the content URI in column 1.
        final Cursor loadingMessagesCursor = MessagesQuery.getLoadingMessages(mContext);
        try {
	        if (loadingMessagesCursor.moveToFirst()) {
	            do {
	                long messageId = loadingMessagesCursor.getLong(0);
	                String contentUri = loadingMessagesCursor.getString(1);
	                MktLog.d("[RC]LoginLifeCycle","LoginLifeCycle reload unloaded message " + messageId);
	                // Resets sync_status to 0 and, for messages with a content URI, also resets
	                // the transcription status. MessagesHandler.put then queues each message id
	                // with the value 1.
	                MessageUtils.updateMessageField(mContext, messageId, "sync_status", 0);
	                if(!TextUtils.isEmpty(contentUri)) { //set voice mail transcription as unloaded.
	                	MessageUtils.setTranscriptionSyncStatus(mContext, messageId, 0);
	                }
	                MessagesHandler.put(mContext, loadingMessagesCursor.getLong(0), 1);
	            } while (loadingMessagesCursor.moveToNext());
	        }
        } finally {
            // The cursor is closed in finally, so it is released even when an update throws
            // partway through the loop.
            if (loadingMessagesCursor != null && !loadingMessagesCursor.isClosed()) {
                loadingMessagesCursor.close();
            }
        }
	}
	/**
	 * class for task
	 */
	private class Task {
		int type;
		boolean isBlock;

		public Task(int type, boolean isBlock) {
			this.type = type;
			this.isBlock = isBlock;
		}

		public int getType() {
			return type;
		}

		public boolean isBlock() {
			return isBlock;
		}
	}


	/**
	 * Used only for logging; type 0 and any unknown type give an empty string.
	 */
	private String getTaskName (int type) {

		String taskName = "";
		switch (type) {
		case 1:
			taskName = "restGetApiVersion";
			break;
		case 2:
			taskName = "restGetAccount";
			break;
		case 3:
			taskName = "restGetExtensionInfo";
			break;
		case 4:
			taskName = "HttpRegister";
			break;
		case 5:
			taskName = "restPresenceRequest";
			break;
		case 6:
			taskName = "restClientInfo";
			break;
		case 7:
			taskName = "restSpecialNumber";
			break;
		case 8:
			taskName = "restPhoneNumber";
			break;
		case 9:
			taskName = "restLanguageList";
			break;
		default:
			break;
		}
		return taskName;
	}

	/**
	 * Updates the station location from the device number and the saved login number once the API
	 * version request succeeds.
	 */
	private void restGetApiVersionSuccess() {
		// update station location
		PhoneUtils.setStationLocation(DeviceUtils.getDeviceNumber(mContext),
				RCMProviderHelper.getLoginNumber(mContext), true, mContext);
	}

	private void restGetAccountSuccess() {
	}

	/**
	 * Runs for task 3, before task 4, whose HTTP registration checks
	 * RCMProviderHelper.isVoipEnabled_Env_Acc.
	 */
	private void restGetExtensionInfoSuccess() {
        // set VoIP enabled state for the device using the account setting
		RCMProviderHelper.setVoipEnabled_Env_Acc(mContext, true, UserInfo.isVoIPForAccountEnabled(mContext), true);
	}

	private void restPresenceRequestSuccess() {

	}

	/**
	 * Task 7 stays pending only when special numbers are supported and none are stored yet.
	 * Otherwise, whether they are unsupported or already stored, task 7 is removed and the
	 * phone-number check runs now rather than after the special-number request.
	 */
	private void restClientInfoSuccess() {
		if (UserInfo.isSupportSpecialNumber(mContext) && !RCMProviderHelper.hasSpecialNumbers(mContext,
		                        CurrentUserSettings.getSettings(mContext).getCurrentMailboxId())) {
			mLoadSpecialNumbersInBackground = false;
		} else {
			MktLog.d("[RC]LoginLifeCycle", "LoginLifeCycel ClientInfo success Service-Info received, special numbers exist, load in background.");
			mLoadSpecialNumbersInBackground = true;
			removeRequest(7);
			checkPhoneNumberRequest();
		}
	}

	private void restSpecialNumberSuccess() {
		checkPhoneNumberRequest();
	}

	/**
	 * If phone numbers are already stored for the current mailbox, task 8 is dropped and the
	 * numbers are reloaded in the background after login; otherwise task 8 stays and loads them in
	 * the chain.
	 */
	private void checkPhoneNumberRequest() {
		mLoadPhoneNumbersInBackground = PhoneNumberDataStore.hasPhoneNumbers(mContext, CurrentUserSettings
		                        .getSettings(mContext).getCurrentMailboxId());
		MktLog.i("[RC]LoginLifeCycle",
				"LoginLifeCycel checkPhoneNumberRequest mLoadPhoneNumbersInBackground=" + mLoadPhoneNumbersInBackground);
		if (mLoadPhoneNumbersInBackground) {
			removeRequest(8);
		}
	}

	private void restPhoneNumberSuccess() {

	}

	/**
	 * Bound to the main looper, so onActionRequire on the workflow listener runs on the UI thread;
	 * message code 3 is the only code it acts on.
	 */
	private class UIListener extends Handler {

		public UIListener(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				mWorkFlowListener.onActionRequire(
						0, true);
				break;
			default:
				break;
			}
		}
	}



	/**
	 * Flag 0 means the chain finished, 1 means an authorization or request failure, and 2 means an
	 * HTTP error. Receivers read it from the result_flag extra. Only flag 0 goes on to
	 * completeLoginRequest.
	 */
	private void sendRestRequestResultBroadCast(int flag) {
		MktLog.i("[RC]LoginLifeCycle","LoginLifeCycle sendRestRequestResultBroadCast flag=" + flag + "mContext=" + mContext);
		Intent in = new Intent("com.ringcentralapp.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT");
		in.putExtra("result_flag", flag);
		mContext.sendBroadcast(in);
		if (flag == 0) {
			completeLoginRequest();
		}
	}

	private void restLanguageListSuccess() {
		MktLog.d("[RC]LoginLifeCycle", "restLanguageListSuccess");

	}

    /**
     * Runs completeLogin, then marks faxes still sending for the current mailbox as failed with
     * code -102 and shows a notification if any rows changed. It then clears the cached
     * permissions and runs the outbox cleanup on the given executor, off the calling thread.
     */
    public void extendedLogin(final ExecutorService mExecutorService, Intent intent, final Activity activity) {
        
        MktLog.d("[RC]LoginLifeCycle", "extendedLogin()");

        completeLogin(intent, activity);
        
        final long mailboxID = CurrentUserSettings.getSettings().getCurrentMailboxId();
        
        int number_of_rows_updated = FaxOutDAO.updatSendingFaxToFailed(activity, mailboxID, -102);
        if (number_of_rows_updated > 0) {
        	FaxOutUtils.sendFaxFailedNotifacation();
        }
        
        setPermissionToNull();
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                /* Housekeeping outbox table from records that are no longer alive */
            	FaxOutDAO.deleteOutBoxNoAlive(activity, mailboxID);
            }
        });

    }
    
    /**
     * Sets the cached conference, VoIP calling, calling-allowed and fax-out permissions to null,
     * so each is obtained again after login.
     */
    private void setPermissionToNull() {
    	
    	RCMListSwitcherPermission.getInstance().setConferencePermissionToNull();
        RCMListSwitcherPermission.getInstance().setVoipCallingPermissionToNull();
        RCMListSwitcherPermission.getInstance().setCallingAllowedToNull();
        RCMListSwitcherPermission.getInstance().setFaxOutPermissionToNull();
    }
    
    /**
     * The Runnables are posted to the main looper, so they run only after the current main-thread
     * message returns. The launch at the end of this method therefore happens before any of them.
     */
    public void completeLogin(Intent intent, final Activity activity) {
        MktLog.d("[RC]LoginLifeCycle", "completeLogin; dismiss waiting dialog");

        RCMProviderHelper.isVoipEnabled_Env_Acc(activity);

        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Restarts the manager if it is enabled, deactivating it first when already
                // active. Any Throwable is logged so that a failure here does not stop the later
                // posted steps.
                try {
                    if (IxleVanApp.getManager().isEnabled()) {
                        if (IxleVanApp.getManager().isActive()) {
                            IxleVanApp.getManager().deactivate();
                        }
                        IxleVanApp.getManager().activate(activity.getApplicationContext());
                    }
                } catch (Throwable e) {
                    MktLog.e("[RC]LoginLifeCycle", "Error Cloud Manager initialization : " + e.toString(), e);
                }
            }
        });

        /* Extensions: Update ExtensionsProvider to update extensions phoneNumbers. */
        new Handler(activity.getMainLooper()).post(new Runnable() {
        	@Override
        	  public void run() {
    	         ContentResolver resolver =  activity.getContentResolver();
    	        ContentValues cv = new ContentValues();
    	        // Setting phoneNumberRefreshTime to 0 on every extensions row, with no selection,
    	        // makes each row's phone numbers count as due for refresh.
    	        cv.put("phoneNumberRefreshTime", 0);
    	        resolver.update(UriHelper.getUri("extensions"), cv, null, null);
            } });
        
        new Handler(activity.getMainLooper()).post(new Runnable() {
        	@Override
        	  public void run() {
        		// synchronize the extension names
            	PhoneNumberHelper.synExtensionName(IxleVanApp.getContextRC());
            } });
        
        /*
         * Notify the poll policy about the login event
         */
        new Handler(activity.getMainLooper()).postDelayed(
        		new Runnable() {
                    @Override
                    public void run() {
                        PollPolicy.getInstance().handleEvent(IxleVanApp.getContextRC(), PollPolicy.EVENT_LOGIN);
                    }
                }, 1000);

        // Login finished: the notification service's LoginReceiver command, which also starts the service.
        NotificationService.onCommand(activity.getApplicationContext(), "NS.LoginCmd");
        LoginScreen.Launcher.launch(activity, intent);

    }
    
    /**
     * Runs as task 4 and returns without any callback. An existing registration manager is
     * destroyed first, and registration starts only if none is in progress and VoIP is enabled.
     */
    private void startHttpReg(Context context) {
        MktLog.d("[RC]LoginLifeCycle", "startHttpReg");

        // destroy the instance at login
        HttpRegistrationManager.destroy();
        mHttpRegistrationManager = HttpRegistrationManager.getInstance();
        if (!mHttpRegistrationManager.isInProgress()) {
            if (RCMProviderHelper.isVoipEnabled_Env_Acc(context)) {

                // WTL is initialized only if needed, before register is called.
                if (!WtlInstance.isInitialized()) {
                    Logger.d("LoginScreen: Initialize WTLInstance before start HttpRegistrationService");
                    WtlInstance.initialize(IxleVanApp.getContextRC(), false);
                }

                MktLog.d("[RC]LoginLifeCycle", "startHttpReg : HTTP Registration");
                mHttpRegistrationManager.register();
            }
        } else {
            MktLog.i("[RC]LoginLifeCycle", "http registration already in progress");
        }
    }
}
