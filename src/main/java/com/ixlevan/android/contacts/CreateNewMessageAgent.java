/*
 * Opens the new-message screen, passing the recipient, name, prefilled content and origin tag as
 * intent extras. Every overload logs when logcat tracing is enabled. Each one starts the activity
 * only while the stored activity is non-null and not finishing, and otherwise does nothing.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Intent;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.messages.CreateNewMessage;

public class CreateNewMessageAgent {
	private static final String TAG = "[RC]CreateNewMessageAgent";

	private Activity mActivity;
	private IxleVanApp mApp;
	public CreateNewMessageAgent(Activity activity) {
		mActivity = activity;
		// The application is cast to IxleVanApp and used as the context of the intent.
		mApp = (IxleVanApp) activity.getApplication();
	}

	/**
	 * Passes the number unchanged, together with the recipient name and the origin tag.
	 */
	public void createNewMessage(String toNumber, String toName, String activityFrom) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.i(TAG,
                    "Create New Message : number:" + toNumber + " name :"
                            + toName);
        }
        
		if (mActivity != null && !mActivity.isFinishing()) {
			Intent intent = new Intent(mApp, CreateNewMessage.class);

			intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_TO_NUMBER", toNumber);
			intent.putExtra("com.ringcentralapp.android.intent.extra.create_new_message_from", activityFrom);
            intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_TO_NAME", toName);
            
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Normalizes a non-null number to ContactPhoneNumber's raw form, while a null number stays
	 * null in the extras. Also passes prefilled content, mode and the sender number.
	 */
	public void createNewMessage(String toNumber, String toName,
			String sendContent, int mode, String fromNumber, String activityFrom) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.i(TAG,
                    "Create New Message : number:" + toNumber + " name :"
                            + toName);
        }

		if (mActivity != null && !mActivity.isFinishing()) {
			Intent intent = new Intent(mApp, CreateNewMessage.class);
			
			if (toNumber != null) {
				ContactPhoneNumber phoneNumber = new ContactPhoneNumber(toNumber);
				toNumber = phoneNumber.getNumRaw();
			}

			intent.putExtra("com.ringcentralapp.android.intent.extra.create_new_message_from", activityFrom);
			intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_TO_NUMBER", toNumber);
			intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_TO_NAME", toName);
			intent.putExtra("com.ringcentralapp.android.intent.extra.SEND_CONTENT", sendContent);
			intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_MODE", mode);
			intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_FROM_NUMBER", fromNumber);

			mActivity.startActivity(intent);
		}
	}

	/**
	 * Starts a message with only prefilled content and the origin tag, leaving the recipient
	 * unset.
	 */
	public void createNewMessage(String sendContent, String activityFrom) {
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.i(TAG, "Create New Message : content:" + sendContent);
		}
        if (mActivity != null && !mActivity.isFinishing()) {
            Intent intent = new Intent(mApp, CreateNewMessage.class);
        
            intent.putExtra("com.ringcentralapp.android.intent.extra.create_new_message_from", activityFrom);
            intent.putExtra("com.ringcentralapp.android.intent.extra.SEND_CONTENT", sendContent);
            mActivity.startActivity(intent);
        }
	}

}
