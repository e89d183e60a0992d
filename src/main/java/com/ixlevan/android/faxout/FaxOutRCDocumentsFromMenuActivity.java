/*
 * Opens the file chooser directly on the documents list and closes itself when a
 * send-fax-to-finish broadcast arrives. The receiver is registered in onCreate and unregistered in
 * onDestroy, where the field is also cleared so the receiver is unregistered at most once.
 */
package com.ixlevan.android.faxout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Fax chooser activity that opens on the documents list
 */
public class FaxOutRCDocumentsFromMenuActivity extends FaxOutChooseFilesActivity {
    
    private SendFaxToFinishReceiver mSendFaxToFinishReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(false);
        switchToDocuments();
        
        mSendFaxToFinishReceiver = new SendFaxToFinishReceiver();
        IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_TO_FINISH");
        registerReceiver(mSendFaxToFinishReceiver, intentFilter);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSendFaxToFinishReceiver != null) {
            unregisterReceiver(mSendFaxToFinishReceiver);
            mSendFaxToFinishReceiver = null;
        }
    }
    
    private class SendFaxToFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again here, so only the finish action closes the screen.
            if ("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_TO_FINISH".equals(action)) {
                finish();
            }
        }
    }
    
}
