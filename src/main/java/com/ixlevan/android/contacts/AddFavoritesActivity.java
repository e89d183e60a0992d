/*
 * Lets the user pick a contact or an extension and add it to favorites. It reuses the contacts
 * list with a blue title bar, a search header and no context menu. The launching intent's action
 * sets the filter's starting state. A row tap either marks a company extension as a favorite
 * directly or passes a personal contact to the inherited toggle. Of the toggle's overridden
 * outcomes, adding closes the screen, while removing only shows an already-added toast. A single
 * toast is created up front, reused for error messages, and cancelled on finish or when a
 * number-selection dialog opens.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.contacts.Cont.Acts.TaggedContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ui.widget.SearchBarView;
import com.ringcentralapp.android.R;

import java.util.List;

public class AddFavoritesActivity extends ContactsListActivity {
    private static final String TAG = "[RC]AddFavoritesActivity";
    private Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String action = this.getIntent().getAction();
        mRCTitleBarWithDropDownFilter.setBackgroundResource(R.drawable.bg_action_bar_blue);
        mRCTitleBarWithDropDownFilter.setPadding(mRCTitleBarWithDropDownFilter.getPaddingLeft(),
                mRCTitleBarWithDropDownFilter.getPaddingTop(), mRCTitleBarWithDropDownFilter.getPaddingRight(),
                (int) mRCTitleBarWithDropDownFilter.getDefaultBottomPadding());
        mRCTitleBarWithDropDownFilter.setTitleBarEditMode(View.GONE);
        mRCTitleBarWithDropDownFilter.setLeftImageVisible();

        // The contacts action starts the filter in the false state and the extensions action in
        // the true state. Any other action leaves the filter and the right-side buttons as the
        // superclass set them.
        if ("com.ringcentralapp.android.intent.action.LIST_CONTACTS".equals(action)) {
            mRCTitleBarWithDropDownFilter.setRightVisibility(View.INVISIBLE);
            mRCTitleBarWithDropDownFilter.setRightImageVisibility(View.GONE);
            mRCTitleBarWithDropDownFilter.initFavoriteFilterWithState(false);
        } else if ("com.ringcentralapp.android.intent.action.LIST_EXTENSIONS".equals(action)) {
            mRCTitleBarWithDropDownFilter.initFavoriteFilterWithState(true);
            mRCTitleBarWithDropDownFilter.setRightVisibility(View.INVISIBLE);
            mRCTitleBarWithDropDownFilter.setRightImageVisibility(View.GONE);
        }
        mRCTitleBarWithDropDownFilter.setEnabled(true);
        mRCTitleBarWithDropDownFilter.setButtonsClickCallback(this);
        isAddFavorites = true;
        // A single toast instance is kept so that finish and the selection dialog can cancel it.
        mToast = Toast.makeText(this, R.string.toast_no_phone_number_add_to_favorite, Toast.LENGTH_LONG);
    }

    @Override
    protected void initializeListHeader() {
        // The search bar is bound to mAdapter and added as a list header.
        mSearchBar = (SearchBarView) (LayoutInflater.from(this).inflate(R.layout.search_bar_view, null));
        mSearchBar.setAdapter(mAdapter);
        getListView().addHeaderView(mSearchBar);
    }

    @Override
    public ListView getListView() {
            return super.getListView();
    }
    
    @Override
    public void finish() {
        // Cancels the toast after finishing so the message does not stay over the next screen.
        super.finish();
        mToast.cancel();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            Cursor cursor = (Cursor) getListAdapter().getItem(position);
            if (cursor != null) {
                // Filter index 0: a zero in column 3 marks the extension as a company favorite for
                // the current mailbox and closes the screen. Any other value shows the
                // already-added toast.
                if (mRCTitleBarWithDropDownFilter.getCurrentIndex() == 0) {
                    if (cursor.getInt(3) == 0) {
                        CompanyFavorites.setAsFavorite(this,
                                CurrentUserSettings.getSettings(this).getCurrentMailboxId(), id);
                        finish();
                    } else {
                        showNumberAlreadyAddToFavoriteToast();
                    }
                } else {
                    long pid;
                    boolean hasPhoneNumber;
                    // Group rows carry a raw contact id, which is resolved to a person id and its
                    // phone flag. Other rows hold the person id in column 0 and the phone flag in
                    // column 3.
                    if (isGetGroup) {
                        int rawId = cursor.getInt(cursor.getColumnIndex("raw_contact_id"));
                        pid = getPeopleId(rawId);
                        hasPhoneNumber = getHasPhoneNumber(pid) != 0;
                    } else {
                        pid = cursor.getLong(0);
                        hasPhoneNumber = cursor.getInt(3) != 0;
                    }
                    if (hasPhoneNumber) {
                        List<TaggedContactPhoneNumber> phone_list = Cont.acts().getPersonalContactPhoneNumbers(this, pid, false);
                        // An empty number list does nothing and shows no toast.
                        if (phone_list.isEmpty() == false) {
                            addToFavorites(cursor);
                        }
                    } else {
                        showNoNumberToast();
                    }
                }
            }

        } catch (Throwable t) {
            // Any failure, such as a missing column, is logged with its message only, and the
            // screen stays open.
            QaLog.e(TAG, " onListItemClick error: " + t.getMessage());
        }
    }

    private void addToFavorites(Cursor cursor) {
        if (cursor != null) {
            super.togglePersonalFavorites(cursor, false);
        }
    }

    @Override
    protected void addToPersonalFavorites(List<TaggedContactPhoneNumber> not_favorites) {
        // Closes the screen once the inherited add has run.
        super.addToPersonalFavorites(not_favorites);
        finish();
    }

    @Override
    protected void showAddSelectionDialog(List<TaggedContactPhoneNumber> not_favorites) {
        // Cancels the toast so it does not stay on top of the dialog.
        mToast.cancel();
        PhoneSelectionDialog.OnItemClickListener listener = new PhoneSelectionDialog.OnItemClickListener() {
            @Override
            public void onPhoneNumberSelected(Activity activity, TaggedContactPhoneNumber tcpn) {
                QaLog.d(TAG, "User: Set as Favorite");
                // Adds only the picked number, using its contact id, original number and raw
                // number, then closes the screen.
                Cont.acts().addTabletPersonalFavorites(tcpn.id, tcpn.cpn.getOriginalNumber(), tcpn.cpn.getNumRaw(),
                        activity);
                finish();
            }
        };
        PhoneSelectionDialog dialog = new PhoneSelectionDialog(this, not_favorites, listener);
        dialog.show();
    }

    @Override
    protected void deletePersonalFavorite(List<TaggedContactPhoneNumber> favorites) {
        // No removal happens here. Contacts that already have favorite numbers only get the
        // already-added toast.
        showNumberAlreadyAddToFavoriteToast();
    }

    @Override
    protected void showRemoveSelectionDialog(List<TaggedContactPhoneNumber> favorites) {
        showNumberAlreadyAddToFavoriteToast();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    private void showNoNumberToast() {
        signalError(mToast, getString(R.string.toast_no_phone_number_add_to_favorite));
    }

    private void showNumberAlreadyAddToFavoriteToast() {
        signalError(mToast ,getString(R.string.toast_phone_number_already_add_to_favorite));
    }

    @Override
    public void onLeftButtonClicked() {
        // Logs the header back action before finishing.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }
}
