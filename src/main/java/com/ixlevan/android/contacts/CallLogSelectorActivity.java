/*
 * Shows the call log as a list for picking an entry to call, reusing the parent list activity with
 * its shared mode fields switched for this purpose. onCreate flags the RingOut origin and saves
 * the current mode before the parent sets up, then routes each tap to a call, a warning or a
 * permission dialog. The saved state is restored either in onDestroy or, after a failed call from
 * request 100, in onActivityResult, never both.
 */
package com.ixlevan.android.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

public class CallLogSelectorActivity extends CallLogListActivity{
	/**
	 * Set once onActivityResult has already reset the shared state, so onDestroy does not reset it
	 * a second time.
	 */
	private boolean isExcuteActivityResult = false;
	private String mCallerId; 
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both values are set before super.onCreate runs, so they are already in place during the
		// parent's setup; reSetData later restores mMode from mSaveMode.
		isFromRingOut = true;
		mSaveMode = mMode;
	    super.onCreate(savedInstanceState);  
		header.setMenuButtonVisibility(View.GONE);
		header.setLeftImageRes(R.drawable.ic_action_back);
		
		mCallerId = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");
		
		listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> par, View view, int pos, long id)
			{
				try
				{
					CallLogListItemCache itemView = (CallLogListItemCache)view.getTag();
					mRingOutAgent.setActivityFrom("Tap Contact Number in Call Log");
					
					// Entries without a valid number ignore the tap; intercom entries only get a
					// warning, and other entries are called when permission exists, get a
					// no-permission dialog when UserInfo asks for one, or else nothing happens.
					if (itemView.ci_item.isValidNumber) {
						if (itemView.ci_item.isIntercom) {
							RcAlertDialog
									.getBuilder(CallLogSelectorActivity.this)
									.setIcon(R.drawable.symbol_exclamation)
									.setTitle(R.string.intercom_dialog_title)
									.setMessage(R.string.intercom_dialog_text)
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
						} else if (UserInfo.hasCallPermission(CallLogSelectorActivity.this)) {
							mRingOutAgent.call(itemView.ci_item.normalNumber,
									itemView.labelView.getText().toString(), mCallerId);
						} else if (UserInfo
								.IsOtherTypeShouldPopUpNotHasCallPermissionDialog(CallLogSelectorActivity.this)) {
							AlertDialog alertDialog = new AlertDialog.Builder(
									CallLogSelectorActivity.this)
									.setIcon(R.drawable.symbol_exclamation)
									.setTitle(
											getString(R.string.text_message_conference_dialog_no_permission_title))
									.setMessage(
											getString(R.string.text_message_conference_dialog_no_permission))
									.setPositiveButton(R.string.dialog_btn_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}

											}).create();
							alertDialog.show();
						}
					}
				}
				catch(Throwable e)
				{
					// Any failure, including a view tag that is not a CallLogListItemCache, is
					// logged and the tap is dropped.
					QaLog.e("CallLogSelectorActivity", "onListItemClick failed: ", e);
				}
			}
		});
	}	
	@Override
	public void onLeftButtonClicked() {
    	addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);

        finish();
    }
	/**
	 * The empty body means this screen adds no context menu items on long press.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
	}
	protected void switchTab(int tab)
    {
    	if(btnLeft != null && btnRight != null)
    	{
    	    // Only tab 2 changes the toggle buttons here, checking the right one; other tabs leave
    	    // them as they are.
    	    if(tab == 2)
    		{		
    			btnLeft.setChecked(false);
    			btnRight.setChecked(true);
    		}
    	}
    	super.switchTab(tab);
	}	
    @Override
	public void onDestroy()
	{
		if(!isExcuteActivityResult)
			reSetData();		
		super.onDestroy();
	}
	/**
	 * Restores the mode saved in onCreate, clears the selection and the RingOut flag, and leaves 1
	 * in mSaveMode.
	 */
	private void reSetData()
	{
		selectedItem = -1;
		mMode = mSaveMode;
		isFromRingOut = false;
		mSaveMode = 1;
	}
	/**
	 * Nothing is saved, so recreation starts without instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Do nothing
	}
	@Override
	protected void initializeListHeader(LayoutInflater inflater) {
		mHeaderSearchLayout = (LinearLayout) inflater.inflate(R.layout.header_view, null);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MktLog.i("CallLogSelectorActivity", "onActivityResult(requestCode=" + requestCode + ", resultCode="
                + resultCode + ",...)");
        super.onActivityResult(requestCode, resultCode, data);
        // A result from request 100 other than 2 counts as a failed call: result code 4 is
        // returned, state is reset, and the flag is set before finish so onDestroy skips its
        // reset.
        if ((requestCode == 100) && (resultCode != 2)) {
            MktLog.i("CallLogSelectorActivity", "onActivityResult():  Call Failed");
			setResult(4);

			reSetData();
			isExcuteActivityResult = true;
			finish();
        }
	}
}
