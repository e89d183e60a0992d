/*
 * Activity that reuses VoipCallAgentBaseActivity unchanged except for reporting activity type 1.
 */
package com.ixlevan.android.voip;

import android.os.Bundle;

public class VoipCallAgentActivity extends VoipCallAgentBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getActivityType(){
        return 1;
    }
}
