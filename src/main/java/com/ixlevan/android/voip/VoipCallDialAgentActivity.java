/*
 * Call agent variant whose type 0 makes the base class disable VoipCallDialAgentActivity during
 * native dialling.
 */
package com.ixlevan.android.voip;

import android.os.Bundle;

public class VoipCallDialAgentActivity extends VoipCallAgentBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected int getActivityType() {
		return 0;
	}

}
