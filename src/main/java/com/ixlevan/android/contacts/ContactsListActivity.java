/*
 * Shows either the company extensions or the phone's contacts in one ListView, chosen by the sign
 * of mMode. onCreate picks the starting list from the intent action or the kept preference. List
 * loads run asynchronously through QueryHandler, whose onQueryComplete hands the cursor to
 * ContactsAdapter, while text typed in the search bar runs queryFiltered through the adapter's
 * filter. Taps and the context menu share contactIdOf and detailIntent, which follow isGetGroup
 * because group-member rows carry a raw contact id instead of a contact id. mMode, mAdapter,
 * mQueryHandler and mEmtytext are inherited fields set here.
 */
package com.ixlevan.android.contacts;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.ui.widget.SearchBarView;
import com.ringcentralapp.android.R;

import java.util.List;

/**
 * The contacts section of the main screen, and the list of the contact pickers (AddFavoritesActivity,
 * ContactSelectorActivity): the company directory (extensions of the account) or the phone's personal
 * contacts, picked in the title bar's drop-down, with a search bar above the list. In the section a tap
 * opens the contact's detail and a long press its menu; the pickers say what their taps do.
 */
public class ContactsListActivity extends BaseContactsActivity implements LorsaTecTitleBar.HeaderClickListener {

    private static final String TAG = "[RC]ContactsListActivity";

    /** Company directory; the sign bit marks the company (extension) modes of the contact lists. */
    protected static final int MODE_COMPANY = -2147483645;
    /** Personal contacts of the phone. */
    protected static final int MODE_PERSONAL = 1073741825;

    /** Personal contacts: 0 contact id, 1 name, 2 photo id, 3 has a phone number, 4 lookup key. */
    static final String[] PERSONAL_PROJECTION = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.PHOTO_ID,
        ContactsContract.Contacts.HAS_PHONE_NUMBER,
        ContactsContract.Contacts.LOOKUP_KEY,
    };

    /** Group members: as PERSONAL_PROJECTION, with the raw contact in place of the lookup key. */
    static final String[] GROUP_MEMBER_PROJECTION = new String[] {
        ContactsContract.Data._ID,
        ContactsContract.Data.DISPLAY_NAME,
        ContactsContract.Data.PHOTO_ID,
        ContactsContract.Data.HAS_PHONE_NUMBER,
        ContactsContract.Data.RAW_CONTACT_ID,
    };

    protected SearchBarView mSearchBar;
    /** Set by AddFavoritesActivity: a tap adds a favorite. */
    protected boolean isAddFavorites = false;
    /** Set by ContactSelectorActivity: a tap picks a recipient. */
    protected boolean isCreateNewTextMessage = false;
    /** True when the personal list holds the members of the chosen groups (keyed by raw_contact_id). */
    protected boolean isGetGroup = false;
    /** The contacts section (not a picker): keeps its list in STATE_PREFS. */
    private boolean mKeepsState;
    /**
     * Private preferences file with the single key isCompany, read in onCreate and written by
     * switchTab, both only when mKeepsState is true.
     */
    static final String STATE_PREFS = "com.ringcentralapp.android.contacts.list";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_list_content);

        // A missing intent counts as no action, which opens the section rather than a picker.
        String action = getIntent() == null ? null : getIntent().getAction();
        // The main screen's section starts the list without an action, on the list it kept (or that the
        // app's contacts link stored); a picker's action picks its list.
        mKeepsState = action == null;
        // && binds tighter than ||, so a picker with any other action gets the personal list
        // without reading the preference, and LIST_EXTENSIONS always gives the company list.
        boolean company = "com.ringcentralapp.android.intent.action.LIST_EXTENSIONS".equals(action)
                || mKeepsState && getSharedPreferences(STATE_PREFS, MODE_PRIVATE).getBoolean("isCompany", false);
        mMode = company ? MODE_COMPANY : MODE_PERSONAL;

        mRCTitleBarWithDropDownFilter = (RCTitleBarWithDropDownFilter) findViewById(R.id.contacts_title_bar);
        mRCTitleBarWithDropDownFilter.setButtonsClickCallback(this);
        // The drop-down starts on the same list as mMode, so switchTab only re-queries when the
        // user picks the other list.
        mRCTitleBarWithDropDownFilter.initContactsFilterWithState(company);

        // queryExtension and queryPersonal use mQueryHandler without a null check, so it is
        // created before the inherited setup in initCommon.
        mQueryHandler = new QueryHandler(this);
        initCommon();

        // The adapter must exist before initializeListHeader, which hands it to the search bar.
        // The header is added before setListAdapter because older ListView versions reject headers
        // added after the adapter.
        mAdapter = new ContactsAdapter();
        initializeListHeader();
        setListAdapter(mAdapter);
        // The adapter also receives the list's scroll events.
        getListView().setOnScrollListener(mAdapter);
    }

    /** Puts the search bar over the list; the pickers override it with their own header. */
    protected void initializeListHeader() {
        // Inflated without a parent, since addHeaderView attaches it.
        mSearchBar = (SearchBarView) getLayoutInflater().inflate(R.layout.search_bar_view, null);
        mSearchBar.setAdapter(mAdapter);
        getListView().addHeaderView(mSearchBar);
    }

    /**
     * The list's adapter as the list view holds it, with the search bar as row 0, so that the
     * pickers' list positions (which count the search bar) give their rows.
     */
    @Override
    public ListAdapter getListAdapter() {
        return getListView().getAdapter();
    }

    protected boolean isPersonalContact() {
        // MODE_COMPANY is negative, so the mask keeps the sign bit and equals Integer.MIN_VALUE,
        // giving false. MODE_PERSONAL is positive, so the mask gives 0, giving true.
        return (mMode & 0x80000000) != Integer.MIN_VALUE;
    }

    @Override
    protected void queryExtension() {
        // Every query uses token 54 and no cookie, and onQueryComplete treats them alike, so
        // whichever result arrives last is shown.
        mQueryHandler.startQuery(54, null, extensionsUri(), Projections.Extensions.EXTENSION_SUMMARY_PROJECTION,
                extensionGroupsSelection(), extensionGroupsArgs(), getSortOrder("display_name"));
    }

    /**
     * The company groups that ExtensionGroupsActivity keeps (1 user extensions, 2 departments, 3 both,
     * 0 none), as a selection on the extension's type; null when both are shown.
     */
    String extensionGroupsSelection() {
        switch (RCMProviderHelper.getExtensionGroupsType(this)) {
            // The constant 0 is false as an SQL condition, so no extension is listed; it has no
            // placeholder, which matches the null args below.
            case 0: return "0";
            case 1: return "REST_type IS NOT ?";
            case 2: return "REST_type = ?";
            default: return null;
        }
    }

    String[] extensionGroupsArgs() {
        int type = RCMProviderHelper.getExtensionGroupsType(this);
        // The args must match the placeholders above: only types 1 and 2 have one, and both bind
        // it to Department.
        return type == 1 || type == 2 ? new String[] {"Department"} : null;
    }

    @Override
    protected void queryPersonal() {
        String[] groupArgs = getGroupSelectionArgs();
        // Set on every personal load, so contactIdOf and queryFiltered follow the kind of rows
        // that the latest load asked for.
        isGetGroup = groupArgs != null;
        if (isGetGroup) {
            // groupArgs[0] is the mime type, so length - 1 is the number of pair arguments; Data
            // rows are sorted by display name like the contact list.
            mQueryHandler.startQuery(54, null, ContactsContract.Data.CONTENT_URI, GROUP_MEMBER_PROJECTION,
                    groupSelection(groupArgs.length - 1), groupArgs, getSortOrder(ContactsContract.Data.DISPLAY_NAME));
        } else {
            mQueryHandler.startQuery(54, null, ContactsContract.Contacts.CONTENT_URI, PERSONAL_PROJECTION,
                    null, null, getSortOrder(ContactsContract.Contacts.DISPLAY_NAME));
        }
    }

    /**
     * The arguments of the group-member selection that the group filter (ContactGroupActivity)
     * keeps: the membership mime type, then one "group id|account type" pair a kept row (a row
     * with group id -200 stands for all contacts of its account type). Null when the filter
     * keeps all contacts (state 100).
     */
    String[] getGroupSelectionArgs() {
        int state = RCMProviderHelper.getAllStatus(this);
        // State 100 means no group filter, and the caller then queries plain contacts.
        if (state == 100) {
            return null;
        }
        List<String> args = new java.util.ArrayList<String>();
        args.add(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        // Only state 102 reads kept rows. Any other state leaves just the mime type, so
        // groupSelection gets 0 pairs and the group part becomes (0).
        Cursor c = state == 102 ? RCMProviderHelper.getOtherGroupField(this) : null;
        try {
            while (c != null && c.moveToNext()) {
                // Column 2 is the group id and column 0 the account type. A -200 row adds -1 and
                // its account type; any other row adds its group id and an empty account type.
                boolean wholeAccount = c.getInt(2) == -200;
                args.add(wholeAccount ? "-1" : String.valueOf(c.getInt(2)));
                args.add(wholeAccount ? String.valueOf(c.getString(0)) : "");
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return args.toArray(new String[args.size()]);
    }

    /** The group-member selection for the given number of pair arguments. */
    static String groupSelection(int pairArgs) {
        // The OR chain opens with 0 so that each pair can begin with OR. groupSelection(4) gives
        // MIMETYPE = ? AND (0 OR GROUP_ROW_ID = ? OR ACCOUNT_TYPE = ? OR GROUP_ROW_ID = ? OR
        // ACCOUNT_TYPE = ?), and the args fill it in order.
        StringBuilder members = new StringBuilder(ContactsContract.Data.MIMETYPE + " = ? AND (0");
        for (int i = 0; i < pairArgs / 2; i++) {
            members.append(" OR ").append(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)
                    .append(" = ? OR ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" = ?");
        }
        return members.append(")").toString();
    }

    private Uri extensionsUri() {
        // Extensions belong to the current mailbox, so the URI is built on each call.
        return UriHelper.getUri("extensions", CurrentUserSettings.getSettings(this).getCurrentMailboxId());
    }

    /** The rows whose name starts with the search text, for the search bar's filter. */
    Cursor queryFiltered(CharSequence constraint) {
        // A null constraint gives % and matches every name; jo gives jo%, which matches names that
        // start with jo.
        String like = constraint == null ? "%" : constraint.toString() + "%";
        if (isPersonalContact() && isGetGroup) {
            String[] groupArgs = getGroupSelectionArgs();
            // groupArgs is null when the filter was switched to all contacts since the last load,
            // and the code then falls through to the plain contacts query.
            if (groupArgs != null) {
                // The search pattern goes last because its LIKE placeholder follows all the group
                // placeholders in the selection.
                String[] args = java.util.Arrays.copyOf(groupArgs, groupArgs.length + 1);
                args[groupArgs.length] = like;
                return getContentResolver().query(ContactsContract.Data.CONTENT_URI, GROUP_MEMBER_PROJECTION,
                        groupSelection(groupArgs.length - 1) + " AND " + ContactsContract.Data.DISPLAY_NAME
                                + " LIKE ?", args, getSortOrder(ContactsContract.Data.DISPLAY_NAME));
            }
        }
        if (isPersonalContact()) {
            return getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PERSONAL_PROJECTION,
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[] {like},
                    getSortOrder(ContactsContract.Contacts.DISPLAY_NAME));
        }
        String groups = extensionGroupsSelection();
        String[] groupArgs = extensionGroupsArgs();
        // Placeholders are bound in order: display name, then pin, then the group argument only
        // when the group selection has one. Type 2 with jo gives jo%, jo%, Department.
        String[] args = groupArgs == null ? new String[] {like, like} : new String[] {like, like, groupArgs[0]};
        return getContentResolver().query(extensionsUri(), Projections.Extensions.EXTENSION_SUMMARY_PROJECTION,
                "(display_name LIKE ? OR pin LIKE ?)" + (groups == null ? "" : " AND " + groups), args,
                getSortOrder("display_name"));
    }

    @Override
    protected void switchTab(boolean isCompany) {
        int mode = isCompany ? MODE_COMPANY : MODE_PERSONAL;
        // Picking the list already shown neither writes the preference nor re-queries.
        if (mode == mMode) {
            return;
        }
        mMode = mode;
        if (mKeepsState) {
            // apply writes the flag in the background, and pickers never change the section's kept
            // list.
            getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit().putBoolean("isCompany", isCompany).apply();
        }
        setEmptyText(mMode);
        startQuery(mMode);
    }

    /** The contact id of a raw contact (group lists hold raw contact ids). */
    protected long getPeopleId(int rawContactId) {
        return GetLocalContactData.getContactIdOfRawContact(this, rawContactId);
    }

    /** The contact id of a personal row (group rows hold a raw contact id). */
    long contactIdOf(Cursor cursor) {
        // Group rows hold the raw contact id in the column named raw_contact_id; contact rows hold
        // the contact id in column 0.
        return isGetGroup ? getPeopleId(cursor.getInt(cursor.getColumnIndex("raw_contact_id"))) : cursor.getLong(0);
    }

    /** 1 when the contact has a phone number, else 0. */
    protected int getHasPhoneNumber(long contactId) {
        Cursor c = null;
        try {
            c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts.HAS_PHONE_NUMBER},
                    ContactsContract.Contacts._ID + " = ?", new String[] {String.valueOf(contactId)}, null);
            // A null cursor or no matching contact gives 0.
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Adds the personal contact of the row to the favorites, or removes it when all its numbers
     * are favorites already; a contact with several candidate numbers gets a picker.
     */
    protected void togglePersonalFavorites(Cursor cursor, boolean fromContextMenu) {
        long contactId = contactIdOf(cursor);
        // Index 0 of the result is read as the numbers that are already favorites, and index 1 as
        // the others.
        List<List<Cont.Acts.TaggedContactPhoneNumber>> split =
                PersonalFavorites.getPersonalFavorites(this, contactId);
        List<Cont.Acts.TaggedContactPhoneNumber> favorites = split.get(0);
        List<Cont.Acts.TaggedContactPhoneNumber> notFavorites = split.get(1);
        // Adding wins over removing: a contact with one favorite number and one other number gets
        // the other number added. Removal is offered only once every number is a favorite.
        if (!notFavorites.isEmpty()) {
            if (notFavorites.size() == 1) {
                addToPersonalFavorites(notFavorites);
            } else {
                showAddSelectionDialog(notFavorites);
            }
        } else if (!favorites.isEmpty()) {
            if (favorites.size() == 1) {
                deletePersonalFavorite(favorites);
            } else {
                showRemoveSelectionDialog(favorites);
            }
        } else {
            // With both lists empty the contact has no number to add or remove.
            signalError(mToast, getString(R.string.toast_no_phone_number));
        }
        MktLog.d(TAG, "togglePersonalFavorites() contact " + contactId + " menu " + fromContextMenu);
    }

    /** Adds the (single) number to the personal favorites. */
    protected void addToPersonalFavorites(List<Cont.Acts.TaggedContactPhoneNumber> notFavorites) {
        Cont.Acts.TaggedContactPhoneNumber number = notFavorites.get(0);
        // Adds the number by its id, with its number as originally written and its raw form.
        Cont.acts().addTabletPersonalFavorites(number.id, number.cpn.getOriginalNumber(),
                number.cpn.getNumRaw(), this);
    }

    protected void showAddSelectionDialog(List<Cont.Acts.TaggedContactPhoneNumber> notFavorites) {
        new PhoneSelectionDialog(this, notFavorites, new PhoneSelectionDialog.OnItemClickListener() {
            @Override
            public void onPhoneNumberSelected(android.app.Activity activity,
                    Cont.Acts.TaggedContactPhoneNumber number) {
                // Uses the activity that the dialog passes back rather than this one.
                Cont.acts().addTabletPersonalFavorites(number.id, number.cpn.getOriginalNumber(),
                        number.cpn.getNumRaw(), activity);
            }
        }).show();
    }

    /** Removes the (single) number from the personal favorites. */
    protected void deletePersonalFavorite(List<Cont.Acts.TaggedContactPhoneNumber> favorites) {
        // Removes the number by its id within the current mailbox.
        PersonalFavorites.deletePersonalFavorite(this,
                CurrentUserSettings.getSettings(this).getCurrentMailboxId(), favorites.get(0).id);
    }

    protected void showRemoveSelectionDialog(List<Cont.Acts.TaggedContactPhoneNumber> favorites) {
        new PhoneSelectionDialog(this, favorites, new PhoneSelectionDialog.OnItemClickListener() {
            @Override
            public void onPhoneNumberSelected(android.app.Activity activity,
                    Cont.Acts.TaggedContactPhoneNumber number) {
                PersonalFavorites.deletePersonalFavorite(activity,
                        CurrentUserSettings.getSettings(activity).getCurrentMailboxId(), number.id);
            }
        }).show();
    }

    /** Opens the group filter of the current list. */
    protected void gotoGroupActivity() {
        // The personal list opens the contact groups filter, and the company list the extension
        // groups filter.
        startActivity(new Intent(this, isPersonalContact() ? ContactGroupActivity.class
                : ExtensionGroupsActivity.class));
    }

    /** Brings the title bar's buttons in line with the list. */
    protected void checkToHeadBarStatus() {
    }

    @Override
    protected void setPersonalContextMenu(ContextMenu menu, Cursor cursor) {
        // Item ids match the cases of onContextItemSelected: 2 calls, 7 toggles the favorite.
        menu.add(0, 2, 0, R.string.menu_call);
        menu.add(0, 7, 0, R.string.menu_addStar);
    }

    /** A tap opens the contact's detail (the pickers say what their taps do). */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Position counts the search bar as row 0, and its item is null, so a tap on the search
        // bar opens nothing.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        if (cursor != null) {
            startActivity(detailIntent(cursor, id));
        }
    }

    /** The detail of a colleague (its directory row) or of a personal contact, as the favorites open them. */
    private Intent detailIntent(Cursor cursor, long id) {
        Intent intent = new Intent(this, CommonEventDetailActivity.class)
                .putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 6);
        // Company rows open by URI with the extension's row id. Personal rows pass the contact id
        // as a string and the name from column 1.
        if (!isPersonalContact()) {
            return intent.setData(UriHelper.getUri("extensions",
                    CurrentUserSettings.getSettings(this).getCurrentMailboxId(), id));
        }
        return intent.putExtra("personal_id", String.valueOf(contactIdOf(cursor)))
                .putExtra("display_name", cursor.getString(1));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = getCursorByPosition(info);
        long mailboxId = CurrentUserSettings.getSettings(this).getCurrentMailboxId();
        switch (item.getItemId()) {
            case 1:
                startActivity(detailIntent(cursor, info.id));
                return true;
            case 2:
                // Company rows call the extension directly. Personal rows first load the contact's
                // numbers and stop with a toast when there are none.
                if (!isPersonalContact()) {
                    callExtension(cursor, "Select Call in Context Menu of Contacts");
                } else {
                    List<Cont.Acts.TaggedContactPhoneNumber> phones =
                            Cont.acts().getPersonalContactPhoneNumbers(this, contactIdOf(cursor), false);
                    if (phones.isEmpty()) {
                        signalError(mToast, getString(R.string.toast_no_phone_number));
                    } else {
                        new RingOutContactSelector(this, getIntent()).onPersonalContactClicked(cursor, phones);
                    }
                }
                return true;
            case 7:
                if (isPersonalContact()) {
                    togglePersonalFavorites(cursor, true);
                } else if (cursor.getInt(3) == 0) {
                    CompanyFavorites.setAsFavorite(this, mailboxId, info.id);
                } else {
                    CompanyFavorites.setAsNotFavorite(this, mailboxId, info.id);
                }
                return true;
            case 8:
                return sendEmail(cursor, -1);
            case 9:
                sendTextToExtension(cursor, "Select Send Text in Context Menu of Contacts");
                return true;
            case 10:
                FaxOutAlertDialog.showInvalidRecipientAlertDialog(this);
                return true;
        }
        // Ids not handled here go to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    protected Cursor getCursorByPosition(AdapterView.AdapterContextMenuInfo menuInfo) {
        // list position 0 is the search bar, whose item is null
        return (Cursor) getListAdapter().getItem(menuInfo.position);
    }

    @Override
    protected CharSequence getMenuTitle(AdapterView.AdapterContextMenuInfo menuInfo) {
        // Reads the name from the holder that newView set on the row; without a view or a holder
        // the menu gets no title.
        ItemViews views = menuInfo.targetView == null ? null : (ItemViews) menuInfo.targetView.getTag();
        return views == null ? null : views.name.getText();
    }

    @Override
    public void onLeftButtonClicked() {
        finish();
    }

    @Override
    public void onRightButtonClicked() {
        gotoGroupActivity();
    }

    /**
     * Holds a row's views so that bindView avoids calling findViewById on every bind.
     */
    static final class ItemViews {
        TextView name;
        TextView type;
        ImageView photo;
    }

    protected final class ContactsAdapter extends BaseContactsAdapter {

        ContactsAdapter() {
            super(ContactsListActivity.this, R.layout.contacts_list_item);
            // Search text reaches queryFiltered through the adapter's filter, which runs the query
            // off the UI thread and swaps in the returned cursor.
            setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    return queryFiltered(constraint);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            ItemViews views = new ItemViews();
            views.name = (TextView) view.findViewById(R.id.name);
            views.type = (TextView) view.findViewById(R.id.type);
            views.photo = (ImageView) view.findViewById(R.id.photo);
            view.setTag(views);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ItemViews views = (ItemViews) view.getTag();
            // Columns differ by list. Personal rows give the name in column 1 and the photo id in
            // column 2. Extension rows give the name in column 2, and column 4 is shown after the
            // extension label.
            if (isPersonalContact()) {
                views.name.setText(cursor.getString(1));
                views.type.setVisibility(View.GONE);
                views.photo.setVisibility(View.VISIBLE);
                setContactPhoto(cursor, views.photo, 2);
            } else {
                views.name.setText(cursor.getString(2));
                views.type.setVisibility(View.VISIBLE);
                views.type.setText(getString(R.string.phone_tag_extension) + " " + cursor.getString(4));
                views.photo.setVisibility(View.GONE);
            }
        }
    }

    protected final class QueryHandler extends AsyncQueryHandler {
        QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Loading is cleared before anything else, so the indicator stops even when the result
            // is dropped.
            setLoading(false);
            // With no adapter or a finishing activity, nothing takes the cursor, so it is closed
            // here.
            if (mAdapter == null || isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            mAdapter.setLoading(false);
            // changeCursor closes the previous cursor, so each load releases the one before it.
            mAdapter.changeCursor(cursor);
            // The empty text shows for a null cursor as well as for zero rows.
            mEmtytext.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
