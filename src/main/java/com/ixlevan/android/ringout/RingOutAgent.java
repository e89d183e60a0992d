/*
 * Starts a RingOut call by opening CallValidator for a result from the given activity, passing the
 * number, name, caller ID, origin label and two flags as intent extras. The shorter call overloads
 * fill in a null caller ID and false flags and all end in the five-argument version. A one-second
 * guard, cleared through the agent's own Handler, drops repeated calls. destroy nulls the
 * activity, app and handler that call relies on, so calls belong before it.
 */
package com.ixlevan.android.ringout;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;

public class RingOutAgent {
	private Activity mActivity;
	private Handler mHandler;
	private IxleVanApp mApp;
	private String mActivityFrom = "Tap Call Button in Dial Pad";
	/**
	 * true during the one-second window after an accepted call.
	 */
	private boolean mHasOccupied;

	public RingOutAgent(Activity activity) {
		mActivity = activity;
		mApp = (IxleVanApp) mActivity.getApplication();
		// created on the constructing thread's Looper, which also runs the runnable that clears
		// the guard.
		mHandler = new Handler();
		mHasOccupied = false;
	}
	
	public void destroy()
	{
		mHandler = null;
		mActivity = null;
		mApp = null;
	}

	// label of the place the call is started from, passed on to CallValidator
	public void setActivityFrom(String _activityfrom)
	{
		mActivityFrom = _activityfrom;
	}

	public boolean call(String toNumber, String toName) {
		return call(toNumber, toName, null, false);
	}

	public boolean call(String toNumber, String toName, String callerID) {
		return call(toNumber, toName, callerID, false);
	}

	public boolean call(String toNumber, String toName, String callerID,
			boolean nodelay) {
		return call(toNumber, toName, callerID, nodelay, false);	
	}
	
	public boolean call(String toNumber, String toName, String callerID,
			boolean nodelay,boolean call_from_text_conference) {
		CrittercismTransactionUtils.leaveBreadcrumb("RingOutAgent call; isConference: "+call_from_text_conference);
    if (BUILD.TRACES_TO_LOGCAT_ENABLED) MktLog.i("[RC]RingOutAgent", "Calling :" + toNumber + " name :" + toName + " callerID :" + callerID + " nodelay :" + nodelay);
        boolean result = false;
		// a second tap 300 ms after the first finds the flag still set and returns false without
		// launching anything; after 1000 ms the posted runnable clears it.
		if (!mHasOccupied) {
			// ignore further calls for one second
			mHasOccupied = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHasOccupied = false;
				}
			}, 1000);

			String caller = callerID;
			// a null or empty caller ID falls back to the one stored for the app.
			if (TextUtils.isEmpty(caller)) {
				caller = RCMProviderHelper.getCallerID(mApp);
			}

			// nothing is launched for a missing or finishing activity, and call then returns
			// false, yet the one-second guard has already started.
			if (null != mActivity && !mActivity.isFinishing()) {
				Intent intent = new Intent(mApp, CallValidator.class);
				intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER", toNumber);
				intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_FROM", mActivityFrom);
				intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NAME", toName);
				intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", caller);
				intent.putExtra("NO_DELAY", nodelay);
				intent.putExtra("FROM_TEXT_CONFERENCE", call_from_text_conference);
				// request code 100 is how the calling activity recognises the validator's reply in
				// onActivityResult.
				mActivity.startActivityForResult(intent, 100);
				result = true;
			}
		}
        
        return result;
	}
}
