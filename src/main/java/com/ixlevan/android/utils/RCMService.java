/*
 * Runs background polling for the current mailbox in an IntentService. The static schedule methods
 * take a shared, reference-counted partial wake lock and start the service with an action extra: 1
 * refreshes messages, 2 refreshes call logs. onHandleIntent runs a chain of checks, and each one
 * fires only when its stored last-poll time is older than its interval or lies in the future, such
 * as after the clock was set back. The finally block then releases the lock. REST polling first
 * makes sure an authorized session exists. The conference interval is a static field that other
 * code can change.
 */
package com.ixlevan.android.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lorsatec.android.activity.ForceUpgradeDialogHelper;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.blockednumber.RestBlockedNumbers;
import com.lorsatec.android.restapi.conference.RestConference;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.CallLogListActivity;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.account.AccountService;
import com.ixlevan.android.service.apiversion.ApiVersionService;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.contact.ExtensionService;
import com.ixlevan.android.service.extensioninfo.ExtensionInfoService;
import com.ixlevan.android.service.phonenumber.PhoneNumberService;
import com.ixlevan.android.service.presence.PresenceService;
import com.ixlevan.android.service.specialnumberservice.SpecialNumberService;
import com.ixlevan.wtl.client.PhoneManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RCMService extends IntentService
{
	/**
	 * Parameter signature used for the reflective lookup of setIntentRedelivery(boolean).
	 */
	private static final Class<?>[]		sf_setIntentRedelivery		= { boolean.class };

	/**
	 * Created lazily once per process by getLock. The static schedule methods and onHandleIntent
	 * share it, and volatile makes the assignment visible across threads.
	 */
	private static volatile PowerManager.WakeLock			systemLock	= null;
	/**
	 * Milliseconds between conference refreshes, 86,400,000 = 24 hours by default.
	 * setConferenceToOneDay and setConferenceToTwentyMin overwrite it for every later
	 * onHandleIntent.
	 */
	private static long CONFERENCE_REFRESH_TIMEOUT = 86400000;
	/**
	 * Milliseconds between client-info refreshes and force-upgrade broadcasts, 86,400,000 = 24
	 * hours.
	 */
	private static long CLIENT_INFO_POLLING_CYCLE = 86400000;

	private Method								m_setIntentRedelivery		= null;
	private final Object[]						f_setIntentRedeliveryArgs	= new Object[1];

	public RCMService()
	{
		super("SyncService");
		// setIntentRedelivery(true) is called through reflection; if it cannot be found or invoked, it is ignored
		try
		{
			// If the lookup returns null, nothing is invoked and the service keeps IntentService's
			// default redelivery behaviour.
			m_setIntentRedelivery = ReflectionHelper.getMethod(getClass(), "setIntentRedelivery",
					sf_setIntentRedelivery);
			if (m_setIntentRedelivery != null)
			{
				f_setIntentRedeliveryArgs[0] = Boolean.TRUE;
				try
				{
					// With redelivery on, Android redelivers the pending intent if the process is
					// killed before onHandleIntent returns. Any reflection failure is silently
					// ignored.
					m_setIntentRedelivery.invoke(RCMService.this, f_setIntentRedeliveryArgs);
				}
				catch (final IllegalArgumentException iae)
				{
				}
				catch (final IllegalAccessException iae2)
				{
				}
				catch (final InvocationTargetException ite)
				{
				}
			}
		}
		catch (final SecurityException se)
		{
            // catch exception, but do nothing
		}
		catch (final NoSuchMethodException e)
		{
            // catch exception, but do nothing
		}
	}

	/**
	 * Synchronized so that two threads can't each create a separate lock. If creation throws, the
	 * error is logged and null is returned. Callers then fail on acquire or release inside their
	 * own Throwable catch.
	 */
	private static synchronized PowerManager.WakeLock getLock(final Context context)
	{
		if (systemLock == null)
		{
			try
			{
				final PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				systemLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IxleVan SyncService");
				// Reference counting means each acquire needs its own release, and the CPU stays
				// awake until the count returns to zero. One scheduleUpdate call is matched by one
				// release in onHandleIntent.
				systemLock.setReferenceCounted(true);
			}
			catch (final Throwable tr)
			{
				MktLog.e("[RC]RCMService", "getLock(), error when obtaining log : "+tr);
			}
		}

		return systemLock;
	}
	
	/**
	 * Acquires the lock before startService so the device can't sleep between scheduling and
	 * onHandleIntent. If startService throws a RuntimeException, that acquisition is released and
	 * the exception is rethrown. The outer catch then logs it, so callers never see an exception.
	 */
	public static void scheduleUpdate(Context ctx, Class<RCMService> cls)
	{
		try
		{
			Context ctxApp = ctx.getApplicationContext();
			PowerManager.WakeLock lock = getLock(ctxApp);
			MktLog.d("[RC]RCMService-poll", "scheduleUpdate() started, acquiring lock : "+lock);
			lock.acquire();
			
			Intent intent = new Intent(ctx,cls);
			// Action value 1 makes onHandleIntent refresh messages.
			intent.putExtra("com.ringcentralapp.android.utils.RCMService.scheduleUpdate", 1);
			try
			{
				ctx.startService(intent);
			}
			catch (final RuntimeException re)
			{
				lock.release();
				throw re;
			}
		}
		catch (final Throwable tr)
		{
			MktLog.d("[RC]RCMService", "scheduleUpdate() error when acquiring lock : "+tr);
		}
	}
	 /**
	  * Same wake-lock and start sequence as scheduleUpdate, but with action 2, which refreshes
	  * call logs of the given type.
	  */
	 public static void scheduleCallLogUpdate(Context ctx, Class<RCMService> cls, int call_log_type)
     {
         try
         {
             Context ctxApp = ctx.getApplicationContext();
             PowerManager.WakeLock lock = getLock(ctxApp);
             MktLog.d("[RC]RCMService-poll", "scheduleUpdate() started, acquiring lock : "+lock);
             lock.acquire();
             
             Intent intent = new Intent(ctx,cls);
             intent.putExtra("com.ringcentralapp.android.utils.RCMService.scheduleUpdate", 2);
             // The handler reads this with a default of -1, and handleUpdateREST then replaces -1
             // with the stored default call log type.
             intent.putExtra("com.ringcentralapp.android.utils.RCMService.scheduleUpdate.callLogType", call_log_type);
             try
             {
                 ctx.startService(intent);
             }
             catch (final RuntimeException re)
             {
                 lock.release();
                 throw re;
             }
         }
         catch (final Throwable tr)
         {
             MktLog.d("[RC]RCMService", "scheduleUpdate() error when acquiring lock : "+tr);
         }
     }
	/**
	 * Steps run in a fixed order: mailbox check, one-minute account gate, daily API version check,
	 * message or call-log refresh, conference check, client-info check and optional-upgrade
	 * reminder. Any exception skips the remaining steps, but the finally block always runs.
	 */
	@Override
	protected final void onHandleIntent(Intent intent)
	{

		try {
			final CurrentUserSettings settings = CurrentUserSettings.getSettings(RCMService.this);
			long mailBoxId = settings.getCurrentMailboxId();

			// Returning here still runs the finally block, so the lock taken by the scheduler is
			// released.
			if (mailBoxId == 0) //No current mailbox, nothing to poll
				return;

			long interval = 0;
			final long mCurTime = System.currentTimeMillis();
			final long mTimeToCompare = RCMProviderHelper.getLastAccountPollTime(RCMService.this);

			interval = mCurTime - mTimeToCompare;
			MktLog.i("[RC]RCMService","onHandleIntent mailBoxId="+mailBoxId+"interval="+interval);
			boolean subCheck = false;

			// skip the account state check if the last poll was less than 1 min ago
			if (interval <= 60 * 1000 && mCurTime >= mTimeToCompare)  {
				MktLog.d("[RC]RCMService-poll", "onHandleIntent(). Check account state omitted.");
			} else { //Else, define that subCheck to be true, and updates last account poll time
				// The timestamp is written before any poll runs, so a failing poll is not retried
				// until another minute has passed.
				RCMProviderHelper.setLastAccountPollTime(RCMService.this, mCurTime);
				subCheck = true;
				MktLog.d("[RC]RCMService-poll", "onHandleIntent(). Check account state : next "
						+ DateUtils.getLabelForEventInTime(60 * 1000));
			}

			if (subCheck) { //If subCheck is true
	            {
	                //log current time
	                final long mCurTimeApi = System.currentTimeMillis();
					final long mTimeToCompareApi = RCMProviderHelper.getLastApiVersionTime(RCMService.this);

	                // Runs only within an account check, at most once per 24 hours, or whenever
	                // the stored time is in the future.
	                if (mCurTimeApi - mTimeToCompareApi > 24 * 60 * 60 * 1000 || mCurTimeApi < mTimeToCompareApi) {
						RCMProviderHelper.setLastApiVersionPollTime(RCMService.this, mCurTimeApi);
						MktLog.d("[RC]RCMService-poll", "onHandleIntent(). Refresh API Version : next "
	                            + DateUtils.getLabelForEventInTime(24 * 60 * 60 * 1000));

						ApiVersionService service = (ApiVersionService) ServiceFactory.getInstance().getService(ApiVersionService.class.getName());

						MktLog.i("[RC]RCMService-poll","polling get api version");
						service.updateData();
	                }
	            }
			}

			// A missing extra gives -1, and the IllegalArgumentException lands in the catch below.
			// The refresh, conference, client-info and upgrade steps are skipped, but the lock is
			// still released.
			int i_action = intent.getIntExtra("com.ringcentralapp.android.utils.RCMService.scheduleUpdate", -1);
			if (i_action != 1 && i_action != 2) {
				throw new IllegalArgumentException();
			}

			if (i_action == 1) {
				MktLog.i("[RC]RCMService-poll", "i_action=INTENT_ACTION_MSG handleUpdateREST");
				handleUpdateREST(mailBoxId, subCheck, 1, -1);
            } else {
                int call_log_type = -1;
				// -1 is passed on when the extra is absent, and handleUpdateREST resolves it to
				// the default type.
				call_log_type = intent.getIntExtra("com.ringcentralapp.android.utils.RCMService.scheduleUpdate.callLogType", -1);
                handleUpdateREST(mailBoxId, subCheck, 2, call_log_type);
            }

            final long mCurTimeConf = System.currentTimeMillis();
            final long mTimeToCompareConf = RCMProviderHelper.getLastConferencePollTime(RCMService.this);
            
            // Example: after setConferenceToTwentyMin the limit is 1,200,000 ms, so a last
            // conference poll 25 minutes ago (1,500,000 ms) triggers a refresh.
            if( (mCurTimeConf - mTimeToCompareConf) > CONFERENCE_REFRESH_TIMEOUT || mCurTimeConf < mTimeToCompareConf)
            {
            	RCMProviderHelper.setLastConferencePollTime(RCMService.this, mCurTimeConf);
            	MktLog.d("[RC]RCMService-poll", "onHandleIntent(). Refresh Conference : next "
                        + DateUtils.getLabelForEventInTime(CONFERENCE_REFRESH_TIMEOUT));
            	
            	// Reads the mailbox id again from the settings rather than using mailBoxId from
            	// the start of the method.
            	RestConference.updateConferenceInfo(CurrentUserSettings.getSettings(RCMService.this).getCurrentMailboxId());
            }
			
			final long mCurTimeClientInfo = System.currentTimeMillis();
			RCMProviderHelper.getExpireTime(RCMService.this);
            final long mTimeToCompareClientInfo = RCMProviderHelper.getLastGetClientPollTime(RCMService.this);
			
            if( (mCurTimeClientInfo - mTimeToCompareClientInfo > CLIENT_INFO_POLLING_CYCLE) || mCurTimeClientInfo < mTimeToCompareClientInfo )
            {
				// As with the other gates, the time is stored before the broadcast and the service
				// call, so a failure waits a full cycle before the next attempt.
				RCMProviderHelper.setLastGetClientPollTime(RCMService.this, mCurTimeClientInfo);

				// Sent once per client-info cycle, and only when there are no active calls.
				sendForceUpgradeBroadcast();

            	MktLog.d("[RC]RCMService-poll", "onHandleIntent(). Refresh ClientInfo : lastClientInfoPollingTime "
                        + DateUtils.getLabelForEventInTime(mTimeToCompareClientInfo));
				
            	ClientInfoService service = (ClientInfoService)ServiceFactory.getInstance().getService(ClientInfoService.class.getName());
            	service.updateClientInfo();
            	
            }

			// Runs on every handled intent that reaches this point, independent of the client-info
			// gate.
			checkIfNeedPopupOptionalDialog();
		}
		catch (final Throwable tr)
		{
			// All throwables are logged and swallowed, so the intent counts as handled and is not
			// retried.
			MktLog.e("[RC]RCMService-poll", "onHandleIntent() Exception when handling update", tr);
		}
		finally
		{
			try
			{
				PowerManager.WakeLock lock = getLock(getApplicationContext());
				MktLog.d("[RC]RCMService-poll", "onHandleIntent() update finished, releasing lock : "+lock);
				// Releasing a reference-counted lock that is not held throws a RuntimeException.
				// The isHeld check prevents that when getLock failed at scheduling time or the
				// count is already zero.
				if (lock.isHeld())
				{
					lock.release();
				}
			}
			catch (final Throwable tr)
			{
				MktLog.e("[RC]RCMService", "onHandleIntent() error when releasing lock : ", tr);
			}
		}
	}
	
	/**
	 * Broadcasts the force-upgrade action only when the application context is non-null and
	 * PhoneManager reports zero calls, so an upgrade prompt can't interrupt a call.
	 */
	private void sendForceUpgradeBroadcast(){
		IxleVanApp ctxApp = (IxleVanApp)IxleVanApp.getContextRC().getApplicationContext();
		if(ctxApp != null && PhoneManager.calls().size() == 0){
			Intent forceUpgradeIntent = new Intent("com.ixlevan.android.intent.action.FORCE_UPGRADE_ACTION");
			sendBroadcast(forceUpgradeIntent);
		}
	}
	
	/**
	 * Re-sends the upgrade broadcast only for an optional upgrade, when the stored remind-me state
	 * equals 1 and more than 604,800,000 ms (7 days) have passed since the stored last pop-up
	 * time. Nothing here updates that time.
	 */
	private void checkIfNeedPopupOptionalDialog(){
		if(ForceUpgradeDialogHelper.getIntance().checkIfNeedUgrade() == ForceUpgradeDialogHelper.UpgradeState.OPTIONAL_UPGRADE){
			boolean isRemindMe = (RCMProviderHelper.getRemindMeState(RCMService.this) == 1 ? true :false);
			long lastTimeRemindMePopUp = RCMProviderHelper.getLastRemindMePopUpTime(RCMService.this);
			long timeDelta = System.currentTimeMillis() - lastTimeRemindMePopUp;
			if(isRemindMe && timeDelta > 7 * 24 * 60 * 60 * 1000L){ //7 days
				MktLog.i("[RC]RCMService", "sendForceUpgradeBroadcast");
				sendForceUpgradeBroadcast();
			}
		}
	}
	
	/**
	 * Guarantees an authorized REST session before polling. A missing or INITIAL session is
	 * created and authorized with the stored login number, extension and password. A session that
	 * failed authorization with the account-level error code stops all polling. In every other
	 * state the existing session is used as is.
	 */
	private void handleUpdateREST(final long mailboxId, final boolean needCheckAccountState, int i_action, int call_log_type)
	{
        RestSession session = RestSession.get(mailboxId);
        MktLog.i("[RC]RCMService-poll", "handleUpdateREST session="+session+"needCheckAccountState="+needCheckAccountState);

        if ( session == null || session.getState() == RestSessionState.INITIAL )
        {
            if ( needCheckAccountState )
            {
                MktLog.w("[RC]RCMService-poll", "handleUpdateREST(): no rest session for mailboxId:"+mailboxId+"; create.");
            }
            // If creation or authorization fails, the method returns and neither messages nor call
            // logs are refreshed on this run.
            session = RestSession.createSession(mailboxId);
            if ( session == null )
            {
                MktLog.e("[RC]RCMService-poll", "handleUpdateREST(): session creation failed for mailboxId:"+mailboxId);
                return;
            }
            else
            {
                String loginNumber = RCMProviderHelper.getLoginNumber(getApplicationContext());
                String loginExt =  RCMProviderHelper.getLoginExt(getApplicationContext());
                PasswordOperator mPasswordOperator = new PasswordOperator(this.getApplicationContext());
                String loginPassword = mPasswordOperator.getLoginPassword();
                boolean authResult = session.authorize(loginNumber, loginExt, loginPassword, false);

                if ( !authResult )
                {
                    MktLog.e("[RC]RCMService-poll", "handleUpdateREST(): authorization failed for mailboxId:"+mailboxId);
                    return;
                }
            }
        }
        else if ( session.getState() == RestSessionState.AUTHORIZATION_FAILED && session.getStatusCode() == RestApiErrorCodes.AUTHORIZATION_FAILED )
        {
            // Neither account polls nor message or call-log refresh run while the session stays in
            // this state.
            MktLog.e("[RC]RCMService-poll", "handleUpdateREST(): session is in un-recoverable authorization failed state (account) for mailboxId:"
                    +mailboxId+"; stop checking account state.");
            return;
        }

        // Runs at most once a minute, following the gate in onHandleIntent. Each poll below then
        // applies its own longer interval.
        if ( needCheckAccountState )
        {
        	MktLog.i("[RC]RCMService", "rcm service service request start");
        	pollPresence();
            pollAccountApiRequest( mailboxId );
            pollServiceInfo( mailboxId );
            pollPhoneNumbers( mailboxId );
            // Special numbers are polled only when UserInfo reports support for them.
            if(UserInfo.isSupportSpecialNumber(IxleVanApp.getContextRC())){
            	pollSpecialNumbers( mailboxId );
            }
            pollBlockedNumbers( mailboxId );
			pollExtensionList( mailboxId );
        }
        
		if(i_action == 1){
			MktLog.d("[RC]RCMService-poll", "handleUpdateREST(): Check Messages");
			refreshMessage();
		}else{
			MktLog.d("[RC]RCMService-poll", "handleUpdateREST(): Check Call Logs");
            // -1 means the caller gave no type, so the stored default call log type is used.
            if(call_log_type==-1) {
                call_log_type = RCMProviderHelper.getDefaultCallLogType(getApplicationContext());
            }
            refreshCallLog(call_log_type);
		}
	}
	
	private void refreshMessage()
	{

		final Context applicationContext = getApplicationContext();
		// Three refreshes, each given a type and a count: 9999 with 50, then 1 and 2 with 20 each.
		MessagesHandler.refreshMessageListByType(applicationContext, 9999, 50);
		MessagesHandler.refreshMessageListByType(applicationContext, 1, 20);
		MessagesHandler.refreshMessageListByType(applicationContext, 2, 20);
		return;
	}
	
	private void refreshCallLog( int call_log_type)
	{		
		
		final Context applicationContext = getApplicationContext();
		
		// The status group comes from the call-log list activity's current selection, and the
		// batch size is 50.
		CallLogAPI.getInstance().refreshNewCallLog(applicationContext, CallLogListActivity.getCurrentStatusGroup(), 50,call_log_type);
	}
	
	
	/**
	 * Calls AccountService.updateAccountData when more than 24 hours have passed since the stored
	 * account-API poll time or that time is in the future. Otherwise it only logs.
	 */
	private void pollAccountApiRequest( long mailboxId )
    {
        long checkInterval = 24*60*60*1000; //24 hours

        long mCurTime = System.currentTimeMillis();
        
        long mTimeToCompare = RCMProviderHelper.getLastAccountAPIPollTime(getApplicationContext());

        long interval = mCurTime - mTimeToCompare;
        MktLog.v("[RC]RCMService-poll", "pollAccountApiRequest(): last check time: "+
                mTimeToCompare+"; delta="+interval+"]");

        if (interval > checkInterval || mCurTime < mTimeToCompare ) {
            MktLog.i("[RC]RCMService-poll",
                    "pollAccountApiRequest(): next " + DateUtils.getLabelForEventInTime(checkInterval));
            AccountService service = (AccountService)ServiceFactory.getInstance().getService(AccountService.class.getName());
            service.updateAccountData();
        } else {
            MktLog.v("[RC]RCMService-poll", "pollAccountApiRequest(): Check state omitted." );
        }
    }

	private void pollPresence() {
		PresenceService service = (PresenceService)ServiceFactory.getInstance().getService(PresenceService.class.getName());
		service.updateData();
	}
	
	private void pollServiceInfo( long mailboxId )
    {
        long checkInterval = 24*60*60*1000; //24 hours

        // With the more-frequent flag set, the interval drops from 86,400,000 ms to 60,000 ms, so
        // extension info can refresh on every account check.
        if ( GeneralSettings.getSettings().isMoreFrequentExtInfoCheck() )
        {
            checkInterval = 60*1000; 
        }

        long mCurTime = System.currentTimeMillis();
        final long mTimeToCompare = RCMProviderHelper.getLastRestServiceInfoPollTime(getApplicationContext(), mailboxId);
        long interval = mCurTime - mTimeToCompare;
        
        MktLog.v("[RC]RCMService-poll", "pollServiceInfo(): last check time: "+
                mTimeToCompare+"; delta="+interval+"]");

        // Example: a stored time 90,000 ms ago refreshes under the one-minute interval but is
        // skipped under the 24-hour one.
        if (interval > checkInterval || mCurTime < mTimeToCompare) {
            MktLog.i("[RC]RCMService-poll",
                    "pollServiceInfo(): next " + DateUtils.getLabelForEventInTime(checkInterval));
            
            ExtensionInfoService service = (ExtensionInfoService)ServiceFactory.getInstance().getService(ExtensionInfoService.class.getName());
            service.updateData();
            
        } else {
            MktLog.v("[RC]RCMService-poll", "pollServiceInfo(): Check state omitted." );
        }
    }
	
	/**
	 * Same 24-hour gate, here on the per-mailbox phone-number poll time.
	 */
	private void pollPhoneNumbers( long mailboxId )
    {
        long checkInterval = 24*60*60*1000; //24 hours

        long mCurTime = System.currentTimeMillis();
        final long mTimeToCompare = RCMProviderHelper.getLastRestPhoneNumbersPollTime(getApplicationContext(), mailboxId);
        long interval = mCurTime - mTimeToCompare;
        MktLog.v("[RC]RCMService-poll", "pollPhoneNumbers(): last check time: "+
                mTimeToCompare+"; delta="+interval+"]");
        
        if (interval > checkInterval || mCurTime < mTimeToCompare) {
            MktLog.i("[RC]RCMService-poll",
                    "pollPhoneNumbers(): next " + DateUtils.getLabelForEventInTime(checkInterval));
            
            PhoneNumberService service = (PhoneNumberService)ServiceFactory.getInstance().getService(PhoneNumberService.class.getName());
			service.updateData();
        } else {
            MktLog.v("[RC]RCMService-poll", "pollPhoneNumbers(): Check state omitted." );
        }
    }
	
	/**
	 * Uses the per-mailbox special-number poll time, and unlike most other polls it stores the new
	 * time before calling the service.
	 */
	private void pollSpecialNumbers( long mailboxId )
    {
        long checkInterval = 24*60*60*1000; //24 hours

        long mCurTime = System.currentTimeMillis();
        final long mTimeToCompare = RCMProviderHelper.getLastRestSpecialNumbersPollTime(getApplicationContext(), mailboxId);
        long interval = mCurTime - mTimeToCompare;
        MktLog.v("[RC]RCMService-poll", "pollSpecialNumbers(): last check time: "+
                mTimeToCompare+"; delta="+interval+"]");
        
        if (interval > checkInterval || mCurTime < mTimeToCompare) {
            MktLog.i("[RC]RCMService-poll",
                    "pollSpecialNumbers(): next " + DateUtils.getLabelForEventInTime(checkInterval));

            // Written before updateData, so a failed update is not retried for another 24 hours.
            RCMProviderHelper.setLastRestSpecialNumbersPollTime(getApplicationContext(),
                    mCurTime, mailboxId );
            
            SpecialNumberService service = (SpecialNumberService) ServiceFactory
					.getInstance().getService(
							SpecialNumberService.class.getName());
			// Passes the application context and false to the special-number service.
			service.updateData(getApplicationContext(), false);
            
        } else {
            MktLog.v("[RC]RCMService-poll", "pollSpecialNumbers(): Check state omitted." );
        }
    }
	
	/**
	 * Refreshes the extension list through ExtensionService when the per-mailbox extension-list
	 * poll time is more than 24 hours old or in the future.
	 */
	private void pollExtensionList( long mailboxId )
	{

		final long checkInterval = 24 * 60 * 60 * 1000; //24 hours
		final long mCurTime = System.currentTimeMillis();
		final long mTimeToCompare = RCMProviderHelper.getLastRestExtensionListPollTime(getApplicationContext(), mailboxId);
		final long interval = mCurTime - mTimeToCompare;
		MktLog.v("[RC]RCMService-poll", "pollExtensionList(): last check time: " + mTimeToCompare + "; delta=" + interval + "]");

		if (interval > checkInterval || mCurTime < mTimeToCompare ) {
			MktLog.i("[RC]RCMService-poll", "pollExtensionList(): next "
					+ DateUtils.getLabelForEventInTime(checkInterval));

			final ExtensionService extensionService = (ExtensionService) ServiceFactory.getInstance().
					getService(ExtensionService.class.getName());
			extensionService.updateExtension(getApplicationContext());

		} else {
			MktLog.v("[RC]RCMService-poll", "pollExtensionList(): Check state omitted.");
		}
	}

	
	
	/**
	 * Refreshes the blocked-numbers list through RestBlockedNumbers directly, using the same
	 * 24-hour per-mailbox gate.
	 */
	private void pollBlockedNumbers( long mailboxId )
    {
        long checkInterval = 24*60*60*1000; //24 hours

        long mCurTime = System.currentTimeMillis();
        final long mTimeToCompare = RCMProviderHelper.getLastRestBlockedNumbersPollTime(getApplicationContext(), mailboxId);
        long interval = mCurTime - mTimeToCompare;
        MktLog.v("[RC]RCMService-poll", "pollBlockedNumbers(): last check time: "+
                mTimeToCompare+"; delta="+interval+"]");
        
        if (interval > checkInterval || mCurTime < mTimeToCompare) {
            MktLog.i("[RC]RCMService-poll",
                    "pollBlockedNumbers(): next " + DateUtils.getLabelForEventInTime(checkInterval));

            RestBlockedNumbers.updateBlockedNumbersList(getApplicationContext(), mailboxId);
        } else {
            MktLog.v("[RC]RCMService-poll", "pollBlockedNumbers(): Check state omitted." );
        }
    }
	
	/**
	 * Restores the 24-hour conference interval. The static field is not synchronized, so the
	 * change applies to the next conference check that reads it.
	 */
	public static void setConferenceToOneDay() {
		CONFERENCE_REFRESH_TIMEOUT = 24 * 60 * 60 * 1000;
	}
    
	/**
	 * Shortens the conference interval to 1,200,000 ms, which is 20 minutes.
	 */
	public static void setConferenceToTwentyMin(){
		CONFERENCE_REFRESH_TIMEOUT = 20 * 60 * 1000;
	}
}
