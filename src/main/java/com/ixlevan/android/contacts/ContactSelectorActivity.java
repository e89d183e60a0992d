/*
 * Shows a contacts list with a search-bar header and sends row clicks to a ContactSelector chosen
 * from the intent's selector-type extra. Types outside 1 to 4 leave the selector null, so clicks
 * are ignored. In company mode, clicks pass the cursor straight to the selector. Personal clicks
 * first resolve the contact id and its phone numbers, and reach the selector only with a non-empty
 * list. The selector type is forwarded to group screens, and the selector's Activity reference is
 * released in onDestroy.
 */
package com.ixlevan.android.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ui.widget.SearchBarView;
import com.ringcentralapp.android.R;

import java.util.List;

public class ContactSelectorActivity extends ContactsListActivity  {

    /**
     * The raw extra is kept so the group screens opened from here get the same value.
     */
    private int mSelectorType;
    /**
     * Null for unknown types; onListItemClick checks this before it dispatches.
     */
    private ContactSelector mContactSelector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContactSelector(getIntent());
        mRCTitleBarWithDropDownFilter.setLeftImageVisible();
        isCreateNewTextMessage = true;
    }

    @Override
    protected void initializeListHeader() {
        // The header is inflated with no parent and becomes list position 0, which onListItemClick
        // skips.
        mSearchBar = (SearchBarView) LayoutInflater.from(this).inflate(R.layout.search_bar_view, null);
        mSearchBar.setAdapter(mAdapter);
        getListView().addHeaderView(mSearchBar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the selector's Activity reference; the guard covers types that created no
        // selector.
        if(mContactSelector != null){
            mContactSelector.onDestroy();
        }
    }

    private void initContactSelector(Intent intent) {
        // Defaults to 0 when the extra is absent, which hits the default branch and leaves no
        // selector.
        mSelectorType = intent.getIntExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", 0);
        switch (mSelectorType) {
            case 1:
                mContactSelector = new MessageOutContactSelector(this,intent);
                break;
            case 2:
                mContactSelector = new FaxOutContactSelector(this, intent);
                break;
            case 3:
                mContactSelector = new RingOutContactSelector(this,intent);
                break;
            case 4:
                mContactSelector = new TransferContactSelector(this,intent);
                // Only type 4 switches the list to the company tab at startup.
                switchTab(true);
                break;
            default:
                break;
        }
    }


    @Override
    public void onLeftButtonClicked() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }

    @Override
    public void onRightButtonClicked() {
        gotoGroupActivity();
    }

    @Override
    protected void gotoGroupActivity() {
        // Both group screens get mSelectorType under the same extra key this activity reads.
        if (isPersonalContact()) {
            Intent groupIntent = new Intent(this, ContactGroupActivity.class);
            groupIntent.putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", mSelectorType);
            startActivity(groupIntent);
        } else {
            Intent intent = new Intent(this, ExtensionGroupsActivity.class);
            intent.putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", mSelectorType);
            startActivity(intent);
        }
    }

    /**
     * Empty with no super call, so the base behaviour does not run here.
     */
    @Override
    protected void checkToHeadBarStatus() {

    }

    /**
     * Empty, so rows build no context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position 0 is the search bar header
        if (mContactSelector != null && position != 0) {
            try {
                // Adapter items are cursors positioned at the clicked row; any throwable,
                // including a failed cast, is logged and swallowed.
                Cursor c = (Cursor) getListAdapter().getItem(position);
                if (c != null) {
                    // company contacts list mode
                    if (mMode == -2147483645) {
                        onCompanyContactClicked(c);
                    } else {
                        onPersonalContactClicked(c);
                    }
                }
            } catch (Throwable throwable) {
                QaLog.e("ContactSelector", " onListItemClick error: " + throwable.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MktLog.i("ContactSelector", "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ",...)");
        super.onActivityResult(requestCode, resultCode, data);
        // For request 100, any result other than 2 is logged as a failed call and closes this
        // screen with result 4; result 2 keeps it open.
        if (requestCode == 100) {
            if (resultCode != 2) {
                MktLog.i("ContactSelector", "onActivityResult():  Call Failed");
                setResult(4);
                finish();
            }
        }
    }

    @Override
    protected void switchTab(boolean isToCompany) {
        super.switchTab(isToCompany);
    }


    private void onCompanyContactClicked(Cursor cursor) {
        mContactSelector.onCompanyContactClicked(cursor);
    }

    private void onPersonalContactClicked(Cursor cursor) {
        // There are two cursor shapes: group lists carry raw_contact_id, which lookups resolve to
        // a contact id and has-phone flag, while plain lists hold the id in column 0 and the flag
        // in column 3.
        long peopleId;
        int hasPhone;
        if (isGetGroup) {
            int rawContactId = cursor.getInt(cursor.getColumnIndex("raw_contact_id"));
            peopleId = getPeopleId(rawContactId);
            hasPhone = getHasPhoneNumber(peopleId);
        } else {
            peopleId = cursor.getLong(0);
            hasPhone = cursor.getInt(3);
        }
        // A zero flag shows a toast instead of querying numbers.
        if (hasPhone != 0) {
            List<Cont.Acts.TaggedContactPhoneNumber> contactNumberList = Cont.acts().getPersonalContactPhoneNumbers(this, peopleId, false);
            choosePhoneNumber(cursor, contactNumberList);
        } else {
            signalError(mToast, getString(R.string.toast_no_phone_number));
        }
    }

    protected void choosePhoneNumber(Cursor cursor, List<Cont.Acts.TaggedContactPhoneNumber> phoneList) {
        // With a null list, the cursor supplies the id and flag in the plain-list columns 0 and 3,
        // and a null cursor returns silently.
        if (phoneList == null) {
            if (cursor == null) {
                return;
            }
            boolean hasPhone = cursor.getInt(3) != 0;
            if (!hasPhone) {
                MktLog.w("ContactSelector", "Error dialog: no valid phone numbers");
                signalError(mToast, getString(R.string.contacts_no_valid_phone_numbers));
                return;
            }

            long peopleId = cursor.getLong(0);
            phoneList = Cont.acts().getPersonalContactPhoneNumbers(this, peopleId, false);
        }

        // An empty list is reported like a missing flag, so this method hands the selector only
        // non-empty lists.
        if (phoneList.isEmpty()) {
            MktLog.w("ContactSelector", "Error dialog: no valid phone numbers");
            signalError(mToast, getString(R.string.contacts_no_valid_phone_numbers));
        } else {
            mContactSelector.onPersonalContactClicked(cursor,phoneList);
        }
    }

    @Override
    protected boolean shouldForceHideLanguageConflictDialog() {
        return true;
    }

}
