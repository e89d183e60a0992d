/*
 * Shows the device's contact groups as a checkable list, one section per shown account, and saves
 * the chosen groups per mailbox in the app's own provider. On each resume, getAccounts rebuilds
 * the shared row list: it reads account type labels, queries each shown account's groups, and puts
 * the phone contacts section first. It then applies the stored state, and if the screen is coming
 * back from a pause, the unselected rows saved in onPause. GroupAdapter and the click handlers
 * change the isSelected flags, which also keep the header's select-all label in step. The right
 * header button deletes this mailbox's saved rows, inserts the new selection and closes the
 * screen.
 */
package com.ixlevan.android.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The row list mGroupDatas is shared by reference with GroupAdapter. It always runs phone section
 * first, then one section per shown account. Each section is a title row, then an "all contacts"
 * row (groupId -200, flag 1001, position 1), then its group rows at positions 2 and up.
 */
public class ContactGroupActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
    private ListView mGroupListView;
    private GroupAdapter mGroupAdapter;
    /**
     * Selected rows as returned by GroupAdapter.getSelectGroups, taken in onPause and in
     * onRightButtonClicked. When a section's "all contacts" row is selected, the section's other
     * rows are left out.
     */
    protected List<GroupData> mSelectGroups;
    /**
     * Unselected non-title rows captured in onPause; recoverSelectFlag uses them to restore the
     * selection after the list is rebuilt in onResume.
     */
    protected List<GroupData> mSaveGroups;
    private List<GroupData> mGroupDatas;
    /**
     * Registered only when the screen was opened with selector type 4; it is unregistered in
     * onDestroy.
     */
    private CurrentCallEndedReceiver mCallEndedReceiver;

    /**
     * Starts at 1, which counts the phone section. isNeedDisplay adds one per shown account.
     * changeSelect compares its running count of selected "all contacts" rows against this number.
     */
    private int mShowAccount = 1;
    /**
     * Number of selected non-title rows at the last saveGroups call. Zero makes recoverSelectFlag
     * unselect everything.
     */
    private int mSelNum = 0;

    /**
     * Drives the header's left label and is the value new GroupData rows take for isSelected when
     * they are built. It must therefore be set before getAccounts creates rows.
     */
    private boolean isSelectAll = true;
    /**
     * Cleared once the selection has been written by the right button, so that the onPause that
     * follows finish() does not capture state again.
     */
    private boolean isUpdate = true;

    // record all states in DB.
    protected int mGroupState = 100;
    /**
     * Every account on the device, shown or not; all their names go into the NOT IN list that
     * defines phone contacts.
     */
    protected Account[] mAccounts = null;
    /**
     * Names of the shown accounts only; insertGroupData writes one -300 row for each.
     */
    protected List<String> mNormalAccount = null;
    protected HeaderViewBase mHeader;
    private int mFromSelectorType;
    /**
     * Account types whose groups are listed; an account whose type is not in this array gets no
     * section.
     */
    protected String[] mFilterType = null;
    /**
     * Holds the comma-joined escaped account names while getAccounts runs, then the full WHERE
     * clause built by queryLocalGroup.
     */
    protected String mLocalSelection;
    protected String mOthersSelection;
    protected Map<String, String> mAccountLabelMap;

    /**
     * The cursor loops read columns by index, so this order (id, account name, account type,
     * title) must stay in step with getInt(0) through getString(3).
     */
    private final static String[] PROJECTION = new String[] {
        ContactsContract.Groups._ID, // 0
        ContactsContract.Groups.ACCOUNT_NAME, // 1
        ContactsContract.Groups.ACCOUNT_TYPE, // 2
        ContactsContract.Groups.TITLE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Row list and adapter must exist before onResume, which refills them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_group_layout);
        init();
        initReceiver(getIntent());

        // init state
        mGroupState = RCMProviderHelper.getAllStatus(this);
        // 100 means everything is shown, 101 means nothing is selected and 102 means a partial
        // selection stored row by row. isSelectAll is set here so that rows built on the first
        // resume start with the matching flag.
        if (mGroupState == 100) {
            isSelectAll = true;
        } else if (mGroupState == 101
                || mGroupState == 102) {
            isSelectAll = false;
        }
        updateListHeadView();

        // isNeedDisplay loads this array itself if it is still null, so the order against onResume
        // does not matter.
        mFilterType = getResources().getStringArray(R.array.config_group_filter);
    }

    @Override
    protected void onResume() {
        // Reset before getAccounts, because isNeedDisplay increments it once per shown account on
        // each rebuild.
        mShowAccount = 1;
        // Labels must be loaded before getAccounts, which reads them for section titles and the
        // typeId of every row.
        getAccountLabel(); // get account's label name.
        // Clears and refills the shared list, then applies the stored state through
        // checkSelectItem.
        getAccounts();
        updateListHeadView();

        // when back from other activity , group will return old select states.
        if (null != mSaveGroups && null != mGroupDatas) {
            // Runs after checkSelectItem, so on a return from another screen the in-memory choices
            // replace the stored ones.
            recoverSelectFlag();
        }

        // The adapter already holds the same list; this call mainly triggers notifyDataSetChanged.
        mGroupAdapter.setList(mGroupDatas);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the selection in memory only; nothing is written to the provider here, so leaving
        // by back discards it.
        if (isUpdate) {
            mSelectGroups = mGroupAdapter.getSelectGroups();
            updateGroupState();
            // Must run after getSelectGroups and updateGroupState; it also sets mSelNum, which
            // recoverSelectFlag reads.
            mSaveGroups = mGroupAdapter.saveGroups();
        }
        super.onPause();
    }

    /// Restores the selection states saved in onPause onto the reloaded groups.
    private void recoverSelectFlag() {
        // If mSelNum is nonzero, every non-title row is first marked selected and then unselected
        // if it matches a saved unselected row. Rows that are new since the pause therefore come
        // back selected. Example: the saved list holds only group 7, so after a reload every row
        // except group 7 is checked.
        int groupLen = mGroupDatas.size();
        for (int i = 0; i < groupLen; i++) {
            GroupData oldData = mGroupDatas.get(i);
            if(oldData.isTitle) continue;
            // recover states one by one.
            if (mSelNum == 0) {
                // If no selected item, set all states unselected.
                oldData.isSelected = false;
            } else {
                // Otherwise set all states selected, then traverse all saved items to figure out those unselected.
                oldData.isSelected = true;
                int saveLen = mSaveGroups.size();
                for (int j = 0; j < saveLen; j++) {
                    GroupData newData = mSaveGroups.get(j);
                    // "All contacts" rows share groupId -200, so they are matched by section
                    // instead: phone by the local label, accounts by account name.
                    if (oldData.groupId == -200) {
                        if (newData.groupId == -200) {
                            if (isLocalType(newData.typeId)
                                    && isLocalType(oldData.typeId)) {
                                oldData.isSelected = false;
                            } else if (null != newData.accountName
                                    && null != oldData.accountName
                                    && newData.accountName.equals(oldData.accountName)) {
                                oldData.isSelected = false;
                            }
                        }
                    } else if (oldData.groupId == newData.groupId) {
                        oldData.isSelected = false;
                    }
                }
            }
        }
    }

    private void init() {
        mGroupListView = (ListView) findViewById(R.id.list_group_detail);
        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Position 0 is always the phone section title, because queryLocalGroup inserts
                // that section at the head of the list.
                GroupData groupData = (GroupData) mGroupAdapter.getItem(arg2);
                if (0 == arg2 || null == mGroupAdapter || null == groupData) return;
                // If group type item, do nothing.
                if (groupData.isTitle)
                    return;
                /**
                 *If it is isSelectAll, cancel IsSelectAll then updateListHeadView for UI updating, 
                 */
                if (isSelectAll) {
                    // Any single toggle breaks a full selection, so the header flips first;
                    // changeSelect may set it back to true if every section ends up fully
                    // selected.
                    isSelectAll = false;
                    updateListHeadView();
                }
                // toggle the clicked item.
                mGroupAdapter.changeSelect(arg2);
            }
        });

        mHeader = (HeaderViewBase) findViewById(R.id.groups_header);
        mHeader.setButtonsClickCallback(this);
        mAccountLabelMap = new HashMap<String, String>();
        mGroupDatas = new ArrayList<GroupData>();
        mNormalAccount = new ArrayList<String>();

        // The adapter keeps this same list object, so later clear() and add() calls on mGroupDatas
        // change what it shows.
        mGroupAdapter = new GroupAdapter(this, mGroupDatas);
        mGroupListView.setAdapter(mGroupAdapter);
    }

    private void initReceiver(Intent data) {
        // -1 when the extra is absent; only value 4 ties this screen to the current call.
        mFromSelectorType = data.getIntExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", -1);

        if (mFromSelectorType == 4) {
            mCallEndedReceiver = new CurrentCallEndedReceiver();
            IntentFilter intentFilter = new IntentFilter(
                    "com.ringcentralapp.android.intent.action.ACTION_CURRENT_CALL_FINISHED");
            registerReceiver(mCallEndedReceiver, intentFilter);
        }
    }

    /**
     * Removes the HTC brand text from a group title.
     */
    private String removeSpecialField(String title) {
        // Only the first of the two strings found is removed, and the title is trimmed only when
        // one of them was present.
        String up = getString(R.string.group_htc_brand_up);
        String down = getString(R.string.group_htc_brand_down);

        if (title.contains(up)) {
            title = title.replace(up, "").trim();
        } else if (title.contains(down)) {
            title = title.replace(down, "").trim();
        }

        return title;
    }

    /**
     * Has a side effect: a match increments mShowAccount. Calling it more than once for an account
     * on the same rebuild would overcount the shown sections.
     */
    private boolean isNeedDisplay(String type) {
        if (null == mFilterType) {
            mFilterType = getResources().getStringArray(R.array.config_group_filter);
        }

        int filterLen = mFilterType.length;
        for (int i = 0; i < filterLen; i++) {
            if (type.equals(mFilterType[i])) {
                mShowAccount++; // mShowAccount counts the displayed accounts.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mCallEndedReceiver) {
            unregisterReceiver(mCallEndedReceiver);
            mCallEndedReceiver = null;
        }
    }

    // get all accounts in the device
    private void getAccounts() {
        // Every account feeds the exclusion list for phone contacts, but only accounts whose type
        // passes isNeedDisplay get a section.
        AccountManager accountManager = AccountManager.get(this);
        mAccounts = accountManager.getAccounts();
        if (null != mNormalAccount) {
            mNormalAccount.clear();
        }
        // The phone section is added last by queryLocalGroup, at index 0, so clearing first keeps
        // the sections from repeating across resumes.
        mGroupDatas.clear();

        mLocalSelection = "";
        mOthersSelection = "";
        // Each name goes through sqlEscapeString before it is joined into the NOT IN list, so
        // quotes in a name cannot break the clause.
        StringBuilder selection = new StringBuilder();
        int accountLen = mAccounts.length;
        for (int i = 0; i < accountLen; i++) {
            Account account = mAccounts[i];
            if (selection.length() == 0) {
                selection.append(DatabaseUtils.sqlEscapeString(account.name));
            } else {
                selection.append(", " + DatabaseUtils.sqlEscapeString(account.name));
            }
            // Title rows get an empty typeId and groupId -1. The "all contacts" row gets the
            // account's type label as typeId, or null if that type has no label.
            if (isNeedDisplay(account.type)) {
                // filter different types account groups
                mGroupDatas.add(new GroupData(true, -1, account.name, null,
                        mAccountLabelMap.get(account.type), -1, -1, ""));
                mGroupDatas.add(new GroupData(false, -200, account.name, account.type,
                        getString(R.string.group_all_contacts), 1001, 1,
                        mAccountLabelMap.get(account.type)));
                mNormalAccount.add(account.name);
                // Group rows are appended right after this account's "all contacts" row, which
                // queryGroupOfAccount relies on when no groups come back.
                queryGroupOfAccount(mAccounts[i]);
            }
        }

        mLocalSelection = selection.toString();
        queryLocalGroup();
        // Must come after both queries so that every row exists when the stored selection is
        // matched against it.
        checkSelectItem();
    }

    /** should be put ahead of queryGroupOfAccount, which reads the labels */
    private void getAccountLabel() {
        if (null != mAccountLabelMap) {
            mAccountLabelMap.clear();
        }

        /**
         * Collect the labels of all authenticator types.
         */
        AccountManager am = AccountManager.get(this);
        AuthenticatorDescription[] descriptions = am.getAuthenticatorTypes();
        PackageManager pm = getPackageManager();
        /**
         * <code>mAccountLabelMap</code> indexes the label of an account type by account
         * type.
         */
        for (AuthenticatorDescription ad : descriptions) {
            // Types whose label cannot be read stay absent from the map, so later lookups for them
            // return null.
            CharSequence c = pm.getText(ad.packageName, ad.labelId, null);
            if (c != null) {
                mAccountLabelMap.put(ad.type, c.toString());
            }
        }
    }

    /**
     * Queries the groups not belonging to any listed account as phone contacts.
     */
    private void queryLocalGroup() {
        List<GroupData> localDatas = new ArrayList<GroupData>();
        String phone = getString(R.string.group_phone_contacts);
        // Rebuilds the selection as "(ACCOUNT_NAME IS NULL OR ACCOUNT_NAME NOT IN ('a', 'b')) AND
        // DELETED = ?". Groups of every device account are excluded, so only groups with no listed
        // account are treated as phone contacts.
        mLocalSelection = "(" + ContactsContract.Groups.ACCOUNT_NAME + " IS NULL OR "
                + ContactsContract.Groups.ACCOUNT_NAME + " NOT IN (" + mLocalSelection + ")) "
                + "AND " + ContactsContract.Groups.DELETED + " = ? ";
        // Phone rows carry a null account name and type on the title and "all contacts" rows.
        // changeSelect relies on those nulls to tell the phone "all contacts" row from an
        // account's.
        localDatas.add(new GroupData(true, -1, null, null, phone, -1, -1, ""));
        localDatas.add(new GroupData(false, -200, null, null,
                getString(R.string.group_all_contacts),
                1001, 1, phone));

        // The only argument fills DELETED = ?, so only groups not marked deleted are listed.
        Cursor c = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, PROJECTION, mLocalSelection,
                new String[] {
                        String.valueOf(0)
                }, null);
        if (null != c && c.getCount() > 0) {
            c.moveToFirst();
            do {
                int grouptId = c.getInt(0);
                String accountName = c.getString(1);
                String accountTpye = c.getString(2);
                String groupTitle = c.getString(3);

                groupTitle = removeSpecialField(groupTitle);

                GroupData data = new GroupData();
                data.groupId = grouptId;
                data.accountName = accountName;
                data.accountType = accountTpye;
                data.groupTitle = groupTitle;
                data.typeId = phone;
                // Group rows start at position 2 after the "all contacts" row. The last one also
                // gets total equal to its position, which hides its separator in getView. Example:
                // three groups get positions 2, 3 and 4, and only the row at 4 has total 4.
                data.position = c.getPosition() + 2;
                if (c.isLast()) {
                    data.total = c.getPosition() + 2;
                }
                localDatas.add(data);
            } while (c.moveToNext());
        } else {
            // With no phone groups, total 1 equals the "all contacts" row's position 1, so that
            // row is drawn without a separator.
            localDatas.get(1).total = 1;
        }
        if (null != c) {
            c.close();
        }
        // Inserted at index 0, which puts phone contacts ahead of every account section.
        mGroupDatas.addAll((0), localDatas);
    }

    private void queryGroupOfAccount(Account account) {
        // Limits the query to groups of this exact account name and type that are not deleted.
        String RAW_CONTACTS_WHERE = ContactsContract.Groups.ACCOUNT_NAME + " = ? " + "AND "
                + ContactsContract.Groups.ACCOUNT_TYPE + " = ? " + "AND " + ContactsContract.Groups.DELETED + " = ? ";

        Cursor c = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, PROJECTION, RAW_CONTACTS_WHERE,
                new String[] {
                        account.name, account.type, String.valueOf(0)
                }, null);
        if (null != c && c.getCount() > 0) {
            c.moveToFirst();
            do {
                int grouptId = c.getInt(0);
                String accountName = c.getString(1);
                String accountTpye = c.getString(2);
                String groupTitle = c.getString(3);

                groupTitle = removeSpecialField(groupTitle);

                GroupData data = new GroupData();
                data.groupId = grouptId;
                data.accountName = accountName;
                data.accountType = accountTpye;
                data.groupTitle = groupTitle;
                // typeId is the account type's label, the same value as on the section's "all
                // contacts" row; the selection code matches rows of one section on it.
                data.typeId = mAccountLabelMap.get(accountTpye);
                data.position = c.getPosition() + 2;
                if (c.isLast()) {
                    data.total = c.getPosition() + 2;
                }
                mGroupDatas.add(data);
            } while (c.moveToNext());
        } else {
            // The last row in the list is this account's "all contacts" row when the query finds
            // nothing, so this ends the section without a separator.
            mGroupDatas.get(mGroupDatas.size() - 1).total = 1;
        }
        if (null != c) {
            c.close();
        }
    }

    /**
     * Derives the group state from the selected items.
     */
    private void updateGroupState() {
        // State comes from isSelectAll, not from comparing counts. A non-empty selection with
        // isSelectAll false is stored as partial (102), even if every row is checked.
        if (null == mSelectGroups || mSelectGroups.size() == 0) {
            mGroupState = 101;
        } else {
            if (isSelectAll) {
                mGroupState = 100;
            } else {
                mGroupState = 102;
            }
        }
    }

    /**
     * Rows were built with isSelected equal to isSelectAll, so 100 and 101 only need the flag.
     * Only 102 reads stored rows to check individual groups.
     */
    private void checkSelectItem() {
        if (null == mGroupDatas)
            return;
        switch (mGroupState) {
            case 101:
                isSelectAll = false;
                break;
            case 102:
                // Each stored row gives a type (column 0), an account name (1) and a group id (2),
                // as written by insertGroupData.
                Cursor cursor = RCMProviderHelper.getOtherGroupField(this);
                if (null != cursor && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    do {
                        String groupType = cursor.getString(0);
                        String groupAccount = cursor.getString(1);
                        int groupId = cursor.getInt(2);
                        int groupLen = mGroupDatas.size();
                        for (int j = 0; j < groupLen; j++) {
                            GroupData data = mGroupDatas.get(j);
                            if (data.isTitle || null == data.typeId) continue;
                            // A stored -200 marks a whole section. A phone one checks every row
                            // whose typeId is the phone label; an account one checks every row
                            // with the same account name and type.
                            if (groupId == -200) {
                                // all contacts of one account.
                                if (isLocalType(groupType)) {
                                    if (null != groupType && null != data.typeId
                                            && data.typeId.equals(groupType)) {
                                        data.isSelected = true;
                                    }
                                } else if (null != groupAccount && null != data.accountName
                                        && null != data.typeId && null != groupType
                                        && data.accountName.equals(groupAccount)
                                        && data.accountType.equals(groupType)) {
                                    data.isSelected = true;
                                }
                            } else {
                                // specific group of one account.
                                if (data.groupId == groupId) {
                                    // A specific group is matched by its provider id alone.
                                    data.isSelected = true;
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                    if (null != cursor && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                break;
            case 100:
                isSelectAll = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onRightButtonClicked() {
        // Existing rows for this mailbox are deleted before the insert. If the batch insert then
        // fails, the failure is only logged and the mailbox is left with no rows.
        deleteGroupData();
        mSelectGroups = mGroupAdapter.getSelectGroups();
        updateGroupState();
        insertGroupData();
        // Stops the onPause run by finish() from capturing the selection again.
        isUpdate = false;

        finish();
    }

    @Override
    public void onLeftButtonClicked() {
        // Toggles the whole list: changeSelectFlag sets every row, title rows included, to the new
        // value.
        isSelectAll = !isSelectAll;
        updateListHeadView();
        mGroupAdapter.changeSelectFlag(isSelectAll);
    }

    @Override
    public void onMenuButtonClicked() {
    }

    private void updateListHeadView() {
        // While everything is selected the left button offers to hide all; otherwise it offers to
        // select all.
        if (isSelectAll) {
            mHeader.setLeftText(R.string.group_top_left_hide_all);
        } else {
            mHeader.setLeftText(R.string.group_top_left_select_all);
        }
    }

    private boolean isLocalType(String type) {
        // A type counts as local only when it equals the phone contacts label; null is never
        // local.
        return type != null ? type.equals(getString(R.string.group_phone_contacts)) : false;
    }

    private void deleteGroupData() {
        // Only rows of the current mailbox are removed.
        String where = "mailboxId = ?";
        this.getContentResolver().delete(UriHelper.getUri("contact_personal_group"),
                where,
                new String[] { String.valueOf(CurrentUserSettings.getSettings().getCurrentMailboxId()) });
    }

    private void insertGroupData() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // The first row always holds the overall state in GROUP_STATUS, with GROUP_ID -100;
        // checkSelectItem's state comes back through getAllStatus.
        ops.add(ContentProviderOperation
                .newInsert(UriHelper.getUri("contact_personal_group"))
                .withValue("mailboxId",
                        CurrentUserSettings.getSettings().getCurrentMailboxId())
                .withValue("GROUP_TYPE",
                        getString(R.string.group_all_contact_type))
                .withValue("GROUP_ACCOUNT",
                        getString(R.string.group_all_contact_type))
                .withValue("GROUP_ID", -100)
                .withValue("GROUP_STATUS", mGroupState)
                .build());

        // Per-group rows are written only for a partial selection. Phone rows store the phone
        // label as type and other rows store the account type, which matches the checks in
        // checkSelectItem.
        if (mGroupState == 102) {
            int selectLen = mSelectGroups.size();
            for (int i = 0; i < selectLen; i++) {
                GroupData data = mSelectGroups.get(i);

                ops.add(ContentProviderOperation
                        .newInsert(UriHelper.getUri("contact_personal_group"))
                        .withValue("mailboxId",
                                CurrentUserSettings.getSettings().getCurrentMailboxId())
                        .withValue("GROUP_TYPE",
                                isLocalType(data.typeId) ? data.typeId : data.accountType)
                        .withValue("GROUP_ACCOUNT", data.accountName)
                        .withValue("GROUP_ID", data.groupId)
                        .withValue("GROUP_STATUS", 1)
                        .build());
            }

            // One -300 row is written per shown account name, so the stored data lists which
            // accounts had a section.
            int normalLen = mNormalAccount.size();
            for (int i = 0; i < normalLen; i++) {
                ops.add(ContentProviderOperation
                        .newInsert(UriHelper.getUri("contact_personal_group"))
                        .withValue("mailboxId",
                                CurrentUserSettings.getSettings().getCurrentMailboxId())
                        .withValue("GROUP_TYPE",
                                getString(R.string.group_account_type))
                        .withValue("GROUP_ACCOUNT", mNormalAccount.get(i))
                        .withValue("GROUP_ID", -300)
                        .withValue("GROUP_STATUS", -300)
                        .build());
            }
        }

        // All inserts go in a single applyBatch call; an exception is logged with its message and
        // otherwise ignored.
        try {
            this.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
        } catch (Exception e) {
            MktLog.e("[RC]ContactGroupActivity", "insertGroupData(), " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // The dismiss event is logged before super.onBackPressed() closes the screen.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    /**
     * internal data model for ContactGroup
     * 
     */
    public class GroupData {
        /**
         * A provider group id, or -200 for a section's "all contacts" row and -1 for a title row.
         */
        public int groupId;
        public String accountName;
        public String accountType;
        public String groupTitle;

        /**
         * Title rows are skipped by every selection routine except changeSelectFlag.
         */
        public boolean isTitle = false;
        /**
         * 1001 marks an "all contacts" row; every other row keeps -1.
         */
        public int flag = -1;
        /**
         * Place within its section: 1 for "all contacts" and 2 and up for groups; title rows keep
         * -1.
         */
        public int position = -1;
        /**
         * Set only on a section's last row, to that row's position; getView hides the separator
         * when total equals position.
         */
        public int total = -2;
        /**
         * Reads the outer isSelectAll when the row is built, so rows inherit the current
         * select-all state.
         */
        public boolean isSelected = isSelectAll;
        /**
         * For title rows this is an empty string.
         */
        public String typeId; //Label of group type.

        public GroupData() {}

        /**
         * Used for title and "all contacts" rows; group rows use the empty constructor and have
         * their fields set one by one.
         */
        public GroupData(boolean isTitle, int groupId, String accountName, String accountType,
                String groupTitle, int flag, int position, String typeId) {
            this.isTitle = isTitle;
            this.groupId = groupId;
            this.accountName = accountName;
            this.accountType = accountType;
            this.groupTitle = groupTitle;
            this.flag = flag;
            this.position = position;
            this.typeId = typeId;
        }
    }

    /**
     * Reads and changes the isSelected flags of the shared row list and updates isSelectAll and
     * the header of the outer activity.
     */
    private class GroupAdapter extends BaseAdapter {
        private final int TYPE_TITLE = 0;
        private final int TYPE_CONTENT = 1;

        private List<GroupData> pGroupDatas;
        private LayoutInflater pInflater;

        public GroupAdapter(Context context, List<GroupData> datas) {
            if (null == pGroupDatas) {
                pGroupDatas = new ArrayList<GroupData>();
            }
            // The list passed in replaces the one created just above, so the adapter works on the
            // caller's list itself.
            pGroupDatas = datas;
            pInflater = LayoutInflater.from(context);
        }

        /**
         * Depends on each "all contacts" row coming before its section's groups. Once it is
         * selected, its section key is remembered and later selected groups of that section are
         * skipped. Example: phone "all contacts" and phone group 5 both checked gives only the
         * "all contacts" row.
         */
        private ArrayList<GroupData> getSelectGroups() {
            ArrayList<GroupData> groups = new ArrayList<GroupData>();
            String typeId = null;

            int groupLen = pGroupDatas.size();
            for (int i = 0; i < groupLen; i++) {
                GroupData data = pGroupDatas.get(i);
                if (data.isTitle) continue;
                if (data.isSelected) {
                    // The section key is the phone label for the phone section and the account
                    // name otherwise.
                    if (data.flag == 1001) {
                        if (null != data.typeId && isLocalType(data.typeId)) {
                            typeId = data.typeId;
                        } else if (null != data.accountName) {
                            typeId = data.accountName;
                        }
                        groups.add(data);
                    } else if (null != data.typeId) {
                        // If current local group and local selection have already created, give up storing; otherwise, keep storing.
                        if ((isLocalType(data.typeId) && !data.typeId.equals(typeId))
                                || (!isLocalType(data.typeId) && null != data.accountName && !data.accountName.equals(typeId))) {
                            groups.add(data);
                        }
                    } else {
                        // Rows with a null typeId, such as those of an account type without a
                        // label, are always kept.
                        groups.add(data);
                    }
                }
            }
            return groups;
        }

        /**
         * Collects all unselected items and counts the selected ones into mSelNum.
         * @return ArrayList<GroupData>.
         */
        private ArrayList<GroupData> saveGroups() {
            // Reset here so it matches this snapshot; recoverSelectFlag reads it on the next
            // resume.
            mSelNum = 0;
            ArrayList<GroupData> groups = new ArrayList<GroupData>();
            int groupLen =  pGroupDatas.size();
            for (int i = 0; i < groupLen; i++) {
                GroupData data = pGroupDatas.get(i);
                if (data.isTitle)continue;
                if (data.isSelected) {
                    mSelNum++;
                } else {
                    groups.add(data);
                }
            }
            return groups;
        }

        /**
         * The list may be the same object the adapter already holds; the notify call still redraws
         * the rows.
         */
        private void setList(List<GroupData> datas) {
            this.pGroupDatas = datas;
            notifyDataSetChanged();
        }

        /**
         * Sets title rows too, which no other routine reads, and redraws.
         */
        private void changeSelectFlag(boolean flag) {
            int groupLen = pGroupDatas.size();
            for (int i = 0; i < groupLen; i++) {
                pGroupDatas.get(i).isSelected = flag;
            }
            notifyDataSetChanged();
        }

        /**
         * Clicking "all contacts" selects or clears its whole section. Clicking a group toggles it
         * and always clears its section's "all contacts" row, so a section is either whole or a
         * set of groups.
         */
        private void changeSelect(int position) {
            // Starts at 1 to count the clicked section. Each other selected "all contacts" row
            // adds one, and reaching mShowAccount means every section is whole again.
            int selectAllCount = 1;
            GroupData data = pGroupDatas.get(position);
            if (null != data) {
                if (data.flag == 1001) {
                    // Clearing: the phone section is matched by typeId alone, because its "all
                    // contacts" row has no account name or type; an account section is matched by
                    // account name and typeId.
                    if (data.isSelected) {
                        int groupLen = pGroupDatas.size();
                        for (int i = 0; i < groupLen; i++) {
                            GroupData groupData = pGroupDatas.get(i);
                            if (null == data.accountName && null == data.accountType
                                    && null != data.typeId && null != groupData.typeId
                                    && data.typeId.equals(groupData.typeId)) {
                                groupData.isSelected = false;
                            } else if (null != data.accountName && null != groupData.accountName
                                    && null != data.typeId && null != groupData.typeId
                                    && data.accountName.equals(groupData.accountName)
                                    && data.typeId.equals(groupData.typeId)) {
                                groupData.isSelected = false;
                            } else {
                                if (groupData.flag == 1001 && !groupData.isSelected) {
                                    isSelectAll = false;
                                    updateListHeadView();
                                }
                            }
                        }
                    } else {
                        // Example: phone and two accounts give mShowAccount 3. With phone and
                        // account A already whole, clicking B's "all contacts" counts 1, then 2 at
                        // the phone row and 3 at A's row, so isSelectAll becomes true.
                        int groupLen = pGroupDatas.size();
                        for (int i = 0; i < groupLen; i++) {
                            GroupData groupData = pGroupDatas.get(i);
                            if (null == data.accountName && null == data.accountType
                                    && null != data.typeId && null != groupData.typeId
                                    && data.typeId.equals(groupData.typeId)) {
                                groupData.isSelected = true;
                                // all accounts are selected.
                                if (groupData.flag == 1001 && groupData.isSelected) {
                                    if (selectAllCount == mShowAccount) {
                                        isSelectAll = true;
                                        updateListHeadView();
                                    }
                                }
                            } else if (null != data.accountName && null != groupData.accountName
                                    && null != data.typeId && null != groupData.typeId
                                    && data.accountName.equals(groupData.accountName)
                                    && data.typeId.equals(groupData.typeId)) {
                                groupData.isSelected = true;
                            } else {
                                // Only "all contacts" rows of other sections are counted; rows in
                                // the clicked section fall in the branches above.
                                if (groupData.flag == 1001 && groupData.isSelected) {
                                    selectAllCount++;
                                    if (selectAllCount == mShowAccount) {
                                        isSelectAll = true;
                                        updateListHeadView();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Flips the clicked row, then the loop clears the "all contacts" row of the
                    // same section.
                    data.isSelected = data.isSelected ? false : true;
                    int groupLen = pGroupDatas.size();
                    for (int i = 0; i < groupLen; i++) {
                        GroupData data2 = pGroupDatas.get(i);
                        // Phone rows are matched on the phone label, account rows on account name
                        // and type.
                        if (data2.flag == 1001) {
                            if (null != data.typeId && null != data2.typeId
                                    && isLocalType(data.typeId)
                                    && data2.typeId.equals(data.typeId)) {
                                data2.isSelected = false;
                            } else if (null != data.accountName && null != data2.accountName
                                    && null != data.accountType && null != data2.accountType
                                    && data2.accountName.equals(data.accountName)
                                    && data2.accountType.equals(data.accountType)) {
                                data2.isSelected = false;
                            }
                        }
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return pGroupDatas.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null outside the list, which the click handler checks for.
            return (null != pGroupDatas && position >= 0 && position < pGroupDatas.size()) ? pGroupDatas
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Title and group rows use different layouts; getViewTypeCount returning 2 makes the
            // list recycle views only within the same type.
            return pGroupDatas.get(position).isTitle ? TYPE_TITLE : TYPE_CONTENT;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled view keeps the holder made for its type, so the holder's title or group
            // fields match the row drawn into it.
            if (null == convertView) {
                int type = getItemViewType(position);
                viewHolder = new ViewHolder();

                if (type == TYPE_TITLE) {
                    convertView = pInflater.inflate(R.layout.contact_group_layout_item_title, null);
                    viewHolder.titleTv = (TextView) convertView.findViewById(R.id.tv_title);
                    viewHolder.accountTv = (TextView) convertView.findViewById(R.id.tv_account_name);
                } else {
                    convertView = pInflater
                            .inflate(R.layout.contact_group_layout_item_content, null);
                    viewHolder.groupTv = (CheckedTextView) convertView
                            .findViewById(R.id.tv_group_name);
                    viewHolder.groupSeparator = convertView.findViewById(R.id.iv_group_separator);
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupData data = pGroupDatas.get(position);
            if (null != data) {
                if (data.isTitle) {
                    viewHolder.titleTv.setText(data.groupTitle);
                    if (null != data.accountName) {
                        viewHolder.accountTv.setText(data.accountName);
                    } else {
                        viewHolder.accountTv.setText("");
                    }
                } else {
                    viewHolder.groupTv.setText(data.groupTitle);
                    // Both branches do the same thing: the separator is hidden only on a section's
                    // last row, where total equals position.
                    if (1 == data.position) {
                        if (data.total == data.position) {
                            viewHolder.groupSeparator.setVisibility(View.GONE);
                        } else {
                            viewHolder.groupSeparator.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (data.total == data.position) {
                            viewHolder.groupSeparator.setVisibility(View.GONE);
                        } else {
                            viewHolder.groupSeparator.setVisibility(View.VISIBLE);
                        }
                    }
                    viewHolder.groupTv.setChecked(data.isSelected);
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TextView titleTv;
            TextView accountTv;
            CheckedTextView groupTv;
            View groupSeparator;
        }

    }

    /**
     * Ends this screen when the current call finishes; it exists only for selector type 4.
     */
    private class CurrentCallEndedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context con, Intent intent) {
            // A null intent is ignored; any other delivery closes the screen.
            if (null == intent) return;
            ContactGroupActivity.this.finish();
        }
    }
}
