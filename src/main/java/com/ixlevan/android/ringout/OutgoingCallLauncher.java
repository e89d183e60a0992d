package com.ixlevan.android.ringout;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lorsatec.android.activity.RCMActivity;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.IxleVanMain;

public class OutgoingCallLauncher extends RCMActivity {
	// Outgoing call:
	// - Clear the remembered RingOut number if this call repeats it
	// - Otherwise:
	// - Call with RingOut if the app is running
	// - Open the login screen with the number if not
	private static String mRONumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		String num = PhoneNumberUtils.getNumberFromIntent(i, this);
		if (null != num) {
			num = PhoneNumberUtils.convertKeypadLettersToDigits(num);
			num = PhoneNumberUtils.stripSeparators(num);
		}

		// PhoneNumberUtils.compare also matches numbers that differ only in formatting. After
		// finishing, the method returns, so the number is neither dialled nor sent to login.
		if (PhoneNumberUtils.compare(mRONumber, num)) {
			mRONumber = null;
			finish();
			return;
		}

        boolean isAlive = IxleVanMain.isAlive();
		// if running, make the call; otherwise log in first
		if (!TextUtils.isEmpty(num)) {
            if(isAlive) {
    			RingOutAgent agent = new RingOutAgent(this);
    			agent.call(num, null, null, true);
            } else {
                final Intent intent = new Intent(this, LoginScreen.class);
                intent.putExtra("PhoneNumber", num);
                startActivity(intent);
            }
		}

		finish();
	}

	/**
	 * Called with null, this leaves the stored number unchanged unless it is already null.
	 */
	public static void setROStarted(String number) {
		if (null == mRONumber || !mRONumber.equals(number))
			mRONumber = number;
	}
}
