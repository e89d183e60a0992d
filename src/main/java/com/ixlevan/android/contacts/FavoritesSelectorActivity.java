/*
 * Reuses the favorites list as a picker for placing a call: tapping a favorite starts a call
 * through mRingOutAgent, passing the caller id taken from the launching intent. The header keeps
 * only a back control. A blank list header shifts list positions by one. A result for request 100
 * that is not 2 ends the screen with result 4.
 */
package com.ixlevan.android.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ringcentralapp.android.R;

public class FavoritesSelectorActivity extends FavoritesListActivity{
    private String mCallerId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the parent sets itself up.
        isFromRingOut= true;
    	super.onCreate(savedInstanceState);
        header.setRightVisibility(View.GONE);
        header.setRightImageVisibility(View.GONE);
    	header.setMenuButtonVisibility(View.GONE);
    	header.setLeftImageRes(R.drawable.ic_action_back);
        
    	// Stored so that every call placed from this screen carries this caller id.
    	mCallerId = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");
    }  
    
    @Override
    protected void initializeListHeader() {
        // empty placeholder header; list positions are offset by one
        RelativeLayout view = new RelativeLayout(this);
        getListView().addHeaderView(view);
    }
    
    @Override
    public void onLeftButtonClicked() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // do nothing
    }


    @Override
    public void onRightButtonClicked() {
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Subtracts one to skip the blank header row added in initializeListHeader.
            Cursor cursor = (Cursor) getListAdapter().getItem(position - 1);
            if (cursor != null) {
                // Checks whether bit 31 of mMode is set; if it is, the number and name come from
                // cursor columns 4 and 2, otherwise from columns 2 and 1.
                if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
                    call(cursor, "Tap a Contact in Favorites Screen", 4, 2);
                } else {
                    call(cursor, "Tap a Contact in Favorites Screen", 2, 1);
                }
            }
        } catch (Throwable e) {
            QaLog.e("ContactSelector", " onListItemClick error: "+e.getMessage());
        }
    }   
  
    /**
     * Reads the number and name from the given column indexes and tags the call with its origin
     * label before dialing.
     */
    public void call(Cursor cursor, String mFlurryFrom,int numberIndex,int nameIndex) {
        String number = cursor.getString(numberIndex);
        String name = cursor.getString(nameIndex);
        mRingOutAgent.setActivityFrom(mFlurryFrom);
        mRingOutAgent.call(number, name, mCallerId);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MktLog.i("ContactSelector", "onActivityResult(requestCode="+requestCode+", resultCode="+resultCode+",...)");
        super.onActivityResult(requestCode, resultCode, data);
        
        // For request 100, any result other than 2 counts as a failed call: the screen reports 4
        // to its caller and closes.
        if (requestCode == 100 && resultCode != 2) {
            MktLog.i("ContactSelector", "onActivityResult():  Call Failed");
            setResult(4);
            finish();
        }
    }
    
    @Override
    protected void switchTab(boolean isCompanyTab) {
        super.switchTab(isCompanyTab);
        // Re-enables the right header button after each tab switch.
        header.setRightEnabled(true);
    }
}
