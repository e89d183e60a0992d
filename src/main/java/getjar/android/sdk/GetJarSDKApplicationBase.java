/*
 * Application base class that, at startup, reports a one-time open event once a referrer has been
 * saved. onCreate picks a test context or the application context and hands it to handleOnCreate.
 * That method returns early if the open flag is set or no referrer is stored, and otherwise starts
 * a background thread. The thread calls the synchronized logOpenEvent, which checks the flag again
 * and sets it only after the event call returns status 200, so a failed attempt is retried on a
 * later launch.
 */
package getjar.android.sdk;

import android.app.Application;
import android.content.Context;

public class GetJarSDKApplicationBase extends Application
{
	/**
	 * Context used instead of the application context when supplied for testing.
	 */
	private Context _contextForTesting = null;


	/**
	 * The developer can supply a context for testing.
	 * Note that this constructor *MUST* be called in order to run in testing mode.
	 * Failure to call this constructor will result in the application context
	 * being used during the onCreate() call (which is what normally happens in a
	 * live application scenario.) 
	 */
	public GetJarSDKApplicationBase(Context contextForTesting) {
		super();
		_contextForTesting = contextForTesting;
	}

	public GetJarSDKApplicationBase() {
		super();
	}

	/**
	 * We implement this method to ensure that an open event is recorded.
	 * 
	 */
	@Override
	public void onCreate()
	{
		// Any throwable from the logging setup is caught and printed so it never stops application
		// startup.
		try
		{
			System.out.println("[GETJAR] Application.onCreate() called");

			if(_contextForTesting != null) {
				System.out.println("[GETJAR] Testing Context - " + _contextForTesting.getPackageName());
				handleOnCreate(_contextForTesting);
			} else {
				// We need a handle to the hosting Android context in order to retrieve/edit our preference and persist them
				if(getApplicationContext() != null) {
					System.out.println("[GETJAR] Application Context - "+ getApplicationContext().getPackageName());
					handleOnCreate(getApplicationContext());
				} else {
					System.out.println("[GETJAR] No context for Application.onCreate(), returning");
				}
			}
		}
		catch(Throwable t)
		{
			System.out.println("[GETJAR] "+Utility.getExceptionText(t));
		}
		finally
		{			
			// Placed in finally so the framework's onCreate always runs, whether the setup
			// returned early or threw.
			super.onCreate();
		}
	}

	private void handleOnCreate(Context context) {
		if(Utility.hasOpenEventBeenPushed(context)) {
			System.out.println("[GETJAR] OPEN event already sent, returning");
			return;
		}

		// If we have not been able to dig out a (raw!) referrer value yet, return
		// It is saved once the tracking receiver gets a referrer
		String rawReferrer = Utility.getReferrer(context);
		if(rawReferrer == null || rawReferrer.length() <= 0) {
			System.out.println("[GETJAR] 'referrer' value not yet persisted, returning");
			return;
		}

		// Final variables required as input to the anonymous Thread, hence extra variables
		final Context loggingContext = context;
		final String loggingReferrer = rawReferrer;

		System.out.println("[GETJAR] Starting thread to log OPEN event");

		// The network call runs on its own thread so onCreate does not wait for it.
		Thread eventLoggingThread = new Thread(new Runnable() {
			public void run() {

				logOpenEventStart(loggingContext, loggingReferrer);
			}
		}, "OPENEventLoggingThread");

		eventLoggingThread.start();
	}

	private void logOpenEventStart(Context context, String rawReferrer) {
		try
		{
			logOpenEvent(context, rawReferrer);
		}
		catch(Throwable t)
		{
			// Errors on the background thread, including network failures thrown by logEvent, are
			// only printed, and the flag stays unset.
			System.out.println("[GETJAR] "+Utility.getExceptionText(t));
		}
	}

	/**
	 * synchronized plus the flag recheck inside mean that once one call has set the flag, any
	 * later call on this instance returns without sending again.
	 */
	private synchronized void logOpenEvent(Context context, String rawReferrer) throws Exception {
		// Check to see whether we might have logged the open event concurrently 
		if(Utility.hasOpenEventBeenPushed(context)) {
			System.out.println("[GETJAR] OPEN event already sent, returning");
			return;
		}

		// We should now have a 'referrer' value to log against the OPEN event
		int result = Utility.logEvent(context, rawReferrer, Utility.EventTypes.OPEN);
		if(result == 200) {
			Utility.setOpenEventAsPushed(context);
		} else {
			return;
		}		
	}

}
