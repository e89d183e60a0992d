package getjar.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GetJarTrackingReceiver extends BroadcastReceiver {

	public GetJarTrackingReceiver()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{			
			// Dig the referral value out of the intent
			String rawReferrer = null;
			try {
				rawReferrer = intent.getStringExtra("referrer");
				if(rawReferrer == null) {
					rawReferrer = "null_referrer_found";
				}					
			} catch (Exception e) {
				rawReferrer = "exception_found_retrieving_referrer";
			}

			System.out.println(String.format("[GETJAR] GetJarTrackingReceiver.onReceive() called [referrer:%1$s]", rawReferrer));

			// Save the raw referrer value
		 	Utility.saveReferrer(context, rawReferrer);
	 		
			// Log the install event off the main thread, keeping the broadcast open until it is done
			final String loggingReferrer = rawReferrer;
			final PendingResult pendingResult = goAsync();
			new Thread(new Runnable() {
				public void run() {
					try {
						Utility.logEvent(context, loggingReferrer, Utility.EventTypes.INSTALL);
					} catch (Exception e) {
						System.out.println("[GETJAR] "+Utility.getExceptionText(e));
					} finally {
						pendingResult.finish();
					}
				}
			}, "INSTALLEventLoggingThread").start();
		}
		catch(Exception e)
		{
			System.out.println("[GETJAR] "+Utility.getExceptionText(e));
		}		
	}
}
