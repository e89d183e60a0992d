/*
 * Keeps track of the Google Drive accounts linked for the current mailbox. It holds them in an
 * in-memory map keyed by email and stores each link as a row (account_email, mailboxId) through a
 * content provider. Activation loads the stored rows into the map and sets the state to ACTIVE;
 * most public calls after that need ACTIVE and first run checkConsistency under mLock to prune
 * stale entries. Linking takes two steps: startAccountLink launches a link activity for a result,
 * and onAccountLink records the email that comes back. Each added, removed or shut-down account is
 * reported through onAccountChangeNotification on the CloudStorageManagerImpl singleton.
 */
package com.lorsatec.android.cloud.storage.googledrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageImpl;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManagerImpl;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.cloud.storage.ui.googledrive.GoogleDriveCloudStorageLinkActivity;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * isMultipleAccountSupported returns false, so both link paths refuse a new email while the map
 * already holds an account.
 */
public class GoogleDriveCloudStorage extends CloudStorageImpl {

    /**
     * Keyed by account email and read or changed only while holding mLock; checkConsistency
     * removes entries that are unlinked, belong to another mailbox, or are no longer device
     * accounts.
     */
    private HashMap<String, GoogleDriveCloudAccount> mAccounts = new HashMap<String, GoogleDriveCloudAccount>();

    @Override
    public CloudStorageResult startAccountLink(Activity activity, int requestID) {
        MktLog.v("[RC]GoogleDriveCloudStorage",
            "startAccountLink ...");

        if (activity == null) {
            throw new IllegalArgumentException("startAccountLink : activity:null");
        }

        synchronized (mLock) {
            ensureOnMainThread();
            if (mState != State.ACTIVE) {
                return CloudStorageResult.INVALID_STATE_ERROR;
            }
            // Pruning runs before the emptiness test, so an account removed from the device or
            // owned by another mailbox does not block a new link.
            checkConsistency();

            if (mAccounts.isEmpty() || isMultipleAccountSupported()) {
                // go ahead
            } else {
                return CloudStorageResult.ALREADY_LINKED_ERROR;
            }
        }

        CloudStorageResult result;
        // The activity is started outside the lock, and any throwable from starting it is turned
        // into INTERNAL_ERROR.
        try {
            Intent intent = new Intent(activity,
                GoogleDriveCloudStorageLinkActivity.class);
            activity.startActivityForResult(intent, requestID);
            result = CloudStorageResult.IN_PROGRESS;
        } catch (Throwable error) {
            MktLog.e("[RC]GoogleDriveCloudStorage", "startAccountLink : error : " + error.toString(), error);
            result = CloudStorageResult.INTERNAL_ERROR;
        }
        return result;
    }

    /**
     * An account leaves the map if it is not linked or its mailbox id differs from the current
     * one. It also leaves if it is linked and current but its email is not a device account, and
     * only in that last case are its database rows deleted. For example, a linked account with
     * mailboxId 5 while the current mailbox is 7 is dropped from memory, but its row stays for
     * when mailbox 5 is current again. If getContext returns null, currentMailboxId stays 0 and
     * the device check is skipped.
     */
    private void checkConsistency() {
        synchronized (mLock) {
            ArrayList<GoogleDriveCloudAccount> removeList = new ArrayList<GoogleDriveCloudAccount>();
            ArrayList<String> removeAccount = new ArrayList<String>();
            Context ctx = this.getContext();

            long currentMailboxId = 0;
            if (ctx != null) {
                currentMailboxId = CurrentUserSettings.getSettings()
                    .getCurrentMailboxId();
            }

            for (GoogleDriveCloudAccount a : mAccounts.values()) {
                String email = a.getEmail();
                if (a.isLinked() &&
                    (a.getMialboxId() == currentMailboxId)) {
                    if (ctx != null && !isAccountRegisteredInDevice(ctx, email)) {
                        removeList.add(a);
                        MktLog.w("[RC]GoogleDriveCloudStorage",
                            "checkConsistency : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(email)
                                + " is not registered : delete record");
                        removeAccount.add(email);
                    }
                } else {
                    removeList.add(a);
                }
            }

            // Removals are gathered first and applied after the loop, because removing from the
            // HashMap while iterating its values would throw ConcurrentModificationException.
            Iterator<GoogleDriveCloudAccount> i = removeList.iterator();
            while (i.hasNext()) {
                GoogleDriveCloudAccount a = i.next();
                mAccounts.remove(a.getEmail());
                // Every caller of checkConsistency holds mLock, so this notification is sent while
                // the lock is held.
                CloudStorageManagerImpl.getInstance().onAccountChangeNotification(a, null);
            }

            Iterator<String> j = removeAccount.iterator();
            while (j.hasNext()) {
                String email = j.next();
                // The delete matches on email only, so rows for that email under every mailbox are
                // removed.
                this.deleteAccountsFromDataBase(email);
            }

        }
    }

    /**
     * Returns OK only when the storage is ACTIVE and the given object is the same instance the map
     * holds for its email. A linked instance whose email is gone from the map, or that was
     * replaced by another object, is destroyed and gets NOT_LINKED. An unlinked instance gets
     * NOT_LINKED without being destroyed.
     */
    CloudStorageResult checkConsistencyForOperation(GoogleDriveCloudAccount account) {
        synchronized (mLock) {
            if (mState != CloudStorage.State.ACTIVE) {
                return CloudStorageResult.INVALID_STATE_ERROR;
            }

            checkConsistency();

            if (account.isLinked()) {
                GoogleDriveCloudAccount a = mAccounts.get(account.getEmail());
                if (a == null) {
                    account.destroy();
                    return CloudStorageResult.NOT_LINKED;
                }

                // This is an identity test, not equals, so an older object for the same email is
                // rejected.
                if (a == account) {
                    // ok
                } else {
                    account.destroy();
                    return CloudStorageResult.NOT_LINKED;
                }

            } else {
                return CloudStorageResult.NOT_LINKED;
            }
        }

        return CloudStorageResult.OK;
    }

    /**
     * A res other than OK, or an empty email, is returned unchanged with a null ID. On OK the call
     * must run on the main thread and the storage must be ACTIVE. A known email returns its
     * existing ID without a notification. A new email is refused with ALREADY_LINKED_ERROR and the
     * present account's ID while another account is linked; otherwise a new account is created for
     * the current mailbox, added to the map and stored.
     */
    public Pair<CloudStorageResult, CloudAccount.ID> onAccountLink(CloudStorageResult res, String email) {
        Pair<CloudStorageResult, CloudAccount.ID> result;
        if (res != null && res == CloudStorageResult.OK &&
            !TextUtils.isEmpty(email)) {
            ensureOnMainThread();
            GoogleDriveCloudAccount accountForNotification = null;
            CloudAccount.ID retAccountID;
            synchronized (mLock) {
                if (mState != State.ACTIVE) {
                    return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.INVALID_STATE_ERROR, null);
                }

                checkConsistency();

                GoogleDriveCloudAccount account = mAccounts.get(email);
                if (account == null) {
                    if (mAccounts.isEmpty() || isMultipleAccountSupported()) {
                        // go ahead
                    } else {
                        return new Pair<CloudStorageResult, CloudAccount.ID>(
                            CloudStorageResult.ALREADY_LINKED_ERROR,
                            getLinkedAccount().getId());
                    }

                    try {
                        account = new GoogleDriveCloudAccount(this, email,
                            CurrentUserSettings.getSettings()
                                .getCurrentMailboxId());
                        mAccounts.put(account.getEmail(), account);
                        // Insert errors are logged inside addAccoutToDataBase and not rethrown, so
                        // the account is still kept in the map and its ID is still returned.
                        addAccoutToDataBase(account);

                        accountForNotification = account;
                    } catch (Throwable error) {
                        MktLog.e("[RC]GoogleDriveCloudStorage",
                            "onAccountLink : adding error : " + error.toString(), error);
                        return new Pair<CloudStorageResult, CloudAccount.ID>(
                            CloudStorageResult.INTERNAL_ERROR, null);
                    }
                }

                retAccountID = account.getId();
            }

            // The notification is sent only for a newly created account, after mLock is released.
            if (accountForNotification != null) {
                CloudStorageManagerImpl.getInstance().onAccountChangeNotification(accountForNotification, null);
            }

            result = new Pair<CloudStorageResult, CloudAccount.ID>(res, retAccountID);
        } else {
            result = new Pair<CloudStorageResult, CloudAccount.ID>(res, null);
        }

        return result;
    }

    /**
     * The ID is fixed to the GoogleDrive type; the manager is passed on to the superclass.
     */
    public GoogleDriveCloudStorage(CloudStorageManagerImpl CloudStorageManager) {
        super(CloudStorageManager);
        mId = new CloudStorageID(Type.GoogleDrive);
    }

    @Override
    public boolean hasLinkedAccounts() {
        // Pruning runs first, so the answer leaves out accounts that checkConsistency would drop.
        synchronized (mLock) {
            checkConsistency();

            if (mAccounts.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public List<CloudAccount> getLinkedAccounts() {
        ArrayList<CloudAccount> ret = new ArrayList<CloudAccount>();

        synchronized (mLock) {
            checkConsistency();

            if (!mAccounts.isEmpty()) {
                for (GoogleDriveCloudAccount a : mAccounts.values()) {
                    ret.add(a);
                }
            }
        }

        return ret;
    }

    @Override
    public CloudAccount getLinkedAccount() {
        synchronized (mLock) {
            checkConsistency();

            Iterator<GoogleDriveCloudAccount> i = mAccounts.values().iterator();
            GoogleDriveCloudAccount a;
            if (i.hasNext()) {
                a = i.next();
            } else {
                a = null;
            }
            return a;
        }
    }

    /**
     * This is a plain map lookup without a state check or pruning, so it can return an entry that
     * checkConsistency would remove.
     */
    GoogleDriveCloudAccount getAccountByEmail(String email) {
        synchronized (mLock) {
            GoogleDriveCloudAccount account;
            if (mAccounts != null) {
                account = mAccounts.get(email);
            } else {
                account = null;
            }
            return account;
        }
    }

    @Override
    public boolean isMultipleAccountSupported() {
        return false;
    }

    @Override
    protected void activate() {
        MktLog.i("[RC]GoogleDriveCloudStorage",
            "  Activating...");

        boolean doActivation = false;
        synchronized (mLock) {
            if (isEnabled()) {
                // ok
            } else {
                return;
            }

            if (mState == State.INIT
                || mState == State.SHUTDOWN) {
                mState = State.ACTIVATING;
                doActivation = true;
            } else {
                return;
            }
        }

        if (!doActivation) {
            return;
        }

        // Activation ...
        synchronized (mLock) {
            mAccounts.clear();
        }

        // The provider query and the AccountManager checks run outside mLock, so other threads are
        // not blocked while they take place.
        List<GoogleDriveCloudAccount> list = loadAccountsFromDataBaseWithConsistencyCheck();

        synchronized (mLock) {
            if (!list.isEmpty()) {
                for (GoogleDriveCloudAccount account : list) {
                    mAccounts.put(account.getEmail(), account);
                }
            }
            mState = State.ACTIVE;
            MktLog.i("[RC]GoogleDriveCloudStorage",
                "  Activated : number of accounts : " + mAccounts.size());
        }
    }

    @Override
    protected void deactivate() {
        ArrayList<GoogleDriveCloudAccount> accounts = new ArrayList<GoogleDriveCloudAccount>();
        synchronized (mLock) {
            if (mState == State.ACTIVE) {
                mState = State.SHUTDOWN;

                if (!mAccounts.isEmpty()) {
                    for (GoogleDriveCloudAccount account : mAccounts.values()) {
                        account.destroy();
                        accounts.add(account);
                    }
                    mAccounts.clear();
                }
            }
        }

        if (!accounts.isEmpty()) {
            for (GoogleDriveCloudAccount account : accounts) {
                CloudStorageManagerImpl.getInstance().onAccountChangeNotification(account, null);
            }
        }
    }

    /**
     * Returns false for a null account or an email not in the map; in the second case the passed
     * instance is destroyed. It returns true otherwise, even when the stored account is not
     * linked, in which case nothing is removed and no notification is sent.
     */
    boolean onAccountUnlinkRequest(GoogleDriveCloudAccount account) {
        boolean result = false;
        if (account != null) {

            boolean notify = false;
            synchronized (mLock) {
                GoogleDriveCloudAccount a = mAccounts.get(account.getEmail());
                if (a == null) {
                    account.destroy();
                    return false;
                }

                if (a.isLinked()) {
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                        MktLog.i("[RC]GoogleDriveCloudStorage",
                            "unlink " + a.toString());
                    }
                    a.destroy();
                    mAccounts.remove(account.getEmail());
                    // Unlike deleteAccountsFromDataBase(String), this delete matches both email
                    // and mailbox id, so rows for the same email under other mailboxes are kept.
                    deleteAccountFromDataBase(a);
                    notify = true;
                }
            }

            if (notify) {
                // The notification carries the caller's object, not the map entry a, and is sent
                // after mLock is released.
                CloudStorageManagerImpl.getInstance().onAccountChangeNotification(account, null);
            }

            result = true;
        }

        return result;
    }

    @Override
    protected void dump(StringBuffer sb) {
        sb.append("  ");
        sb.append("GoogleDriveCloudStorage");
        sb.append(": state:");
        sb.append(mState.name());

        synchronized (mLock) {
            if (!mAccounts.isEmpty()) {
                sb.append("; accounts:").append(mAccounts.size()).append("\n");
                for (GoogleDriveCloudAccount account : mAccounts.values()) {
                    sb.append("    ");
                    sb.append(account.toString());
                    sb.append("\n");
                }
                sb.append("\n");
            } else {
                sb.append("; no accounts\n");
            }
        }
    }

    @Override
    public Type getType() {
        return Type.GoogleDrive;
    }

    @Override
    public int getDisplayPriority() {
        return 10;
    }

    @Override
    public int getDisplayNameId() {
        return R.string.cloud_storage_google_drive_display_name;
    }

    @Override
    public String getLogName() {
        return "GoogleDriveCloudStorage";
    }

    @Override
    public int getDisplayLogoIdForItem() {
        return R.drawable.cloud_storage_google_drive_logo_for_item;
    }

    @Override
    public int getDisplayLogoId() {
        return R.drawable.cloud_storage_google_drive_logo;
    }

    /**
     * Inserts one row with mailboxId and account_email. It does nothing when there is no context,
     * and provider errors are logged, not thrown.
     */
    private void addAccoutToDataBase(GoogleDriveCloudAccount account) {
        if (account != null) {
            Context ctx = this.getContext();
            if (ctx != null) {
                try {
                    ContentResolver resolver = ctx.getContentResolver();
                    ContentValues val = new ContentValues();
                    val.put("mailboxId", account.getMialboxId());
                    putValue(val, "account_email", account.getEmail());

                    resolver.insert(UriHelper.getUri("cloud_storage_google_drive"), val);
                } catch (Throwable error) {
                    MktLog.w("[RC]GoogleDriveCloudStorage",
                        "addAccoutToDataBase: error: " + error.getMessage(), error);
                }
            }
        }
    }

    /**
     * A null value is stored as an explicit NULL through putNull rather than passed to put.
     */
    private void putValue(ContentValues values, String key, String value) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Reads every stored row. Rows with an empty email, or an email that is not a device account,
     * are queued for deletion. Rows for another mailbox are kept in the database but not returned.
     * Each remaining row becomes a new GoogleDriveCloudAccount for the current mailbox. An error
     * partway through is logged; the accounts built so far are still returned and the rows queued
     * so far are still deleted.
     */
    private List<GoogleDriveCloudAccount> loadAccountsFromDataBaseWithConsistencyCheck() {
        List<GoogleDriveCloudAccount> list = new ArrayList<GoogleDriveCloudAccount>();

        Context ctx = this.getContext();
        if (ctx != null) {
            ArrayList<Long> removeList = new ArrayList<Long>();

            try {
                ContentResolver resolver = ctx.getContentResolver();
                final String[] projection = new String[] {
                    "account_email",
                    "_id",
                    "mailboxId"
                };

                Cursor cursor = resolver.query(
                    UriHelper.getUri("cloud_storage_google_drive"),
                    projection, null, null, null);
                // A null cursor or an empty result returns the empty list at once, so no deletions
                // happen.
                if (cursor == null) {
                    return list;
                }

                if (cursor.moveToFirst() == false) {
                    cursor.close();
                    return list;
                }

                // The current mailbox id is read once before the loop and compared against each
                // row's mailboxId.
                long currentMailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();

                do {
                    long databaseId = cursor.getLong(cursor.getColumnIndex("_id"));

                    long mailboxId = cursor.getLong(cursor.getColumnIndex("mailboxId"));

                    String email = cursor.getString(cursor.getColumnIndex("account_email"));

                    if (TextUtils.isEmpty(email)) {
                        MktLog.w("[RC]GoogleDriveCloudStorage",
                            "loadAccountsFromDataBaseWithConsistencyCheck : email is empty : delete record " + databaseId);
                        removeList.add(databaseId);
                    } else {
                        if (!isAccountRegisteredInDevice(ctx, email)) {
                            MktLog.w("[RC]GoogleDriveCloudStorage",
                                "loadAccountsFromDataBaseWithConsistencyCheck : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(email)
                                    + " is not registered : delete record " + databaseId);
                            removeList.add(databaseId);
                        } else {
                            if (mailboxId != currentMailboxId) {
                                // do nothing : the account belongs to another mailbox
                            } else {
                                GoogleDriveCloudAccount account = new GoogleDriveCloudAccount(this, email, currentMailboxId);
                                list.add(account);
                            }
                        }
                    }

                } while (cursor.moveToNext());

                cursor.close();

            } catch (Throwable error) {
                MktLog.e("[RC]GoogleDriveCloudStorage", "loadAccountsFromDataBaseWithConsistencyCheck : " + error.toString(), error);
            }

            // Deletions are done after the cursor has been read, so the rows being scanned are not
            // changed mid-iteration.
            for (Long databaseId : removeList) {
                deleteAccountFromDataBase(databaseId);
            }
        }

        return list;
    }

    /**
     * Deletes a single row by its _id; the id is passed as a string selection argument, and errors
     * are only logged.
     */
    private void deleteAccountFromDataBase(long id) {
        Context ctx = this.getContext();
        if (ctx != null) {
            try {
                int count = ctx.getContentResolver().delete(
                    UriHelper.getUri("cloud_storage_google_drive"),
                    "_id = ? ",
                    new String[] { "" + id });
                MktLog.v("[RC]GoogleDriveCloudStorage",
                    "deleteAccountFromDataBase(" + id + ") : number of deleted items is " + count);
            } catch (Throwable error) {
                MktLog.w("[RC]GoogleDriveCloudStorage",
                    "deleteAccountFromDataBase: error: " + error.getMessage(), error);
            }
        }
    }

    /**
     * Removes every row with this email, whatever its mailbox; the logged count shows how many
     * rows matched.
     */
    private void deleteAccountsFromDataBase(String email) {
        Context ctx = this.getContext();
        if (ctx != null) {
            try {
                int count = ctx.getContentResolver().delete(
                    UriHelper.getUri("cloud_storage_google_drive"),
                    "account_email = ? ",
                    new String[] { email });
                MktLog.v("[RC]GoogleDriveCloudStorage",
                    "deleteAccountsFromDataBase(" + TextFormatUtils.maskSensitiveInfoLeaveLast4(email)
                        + ") : number of deleted items is " + count);
            } catch (Throwable error) {
                MktLog.w("[RC]GoogleDriveCloudStorage",
                    "deleteAccountsFromDataBase: error: " + error.getMessage(), error);
            }
        }
    }

    /**
     * Removes only the row matching this account's email and mailbox id; a null context or account
     * makes it do nothing.
     */
    private void deleteAccountFromDataBase(GoogleDriveCloudAccount account) {
        Context ctx = this.getContext();
        if (ctx != null && account != null) {
            try {
                int count = ctx.getContentResolver().delete(
                    UriHelper.getUri("cloud_storage_google_drive"),
                    "account_email = ? AND mailboxId = ? ",
                    new String[] { account.getEmail(), Long.toString(account.getMialboxId()) });
                MktLog.v("[RC]GoogleDriveCloudStorage",
                    "deleteAccountsFromDataBase(" + TextFormatUtils.maskSensitiveInfoLeaveLast4(account.getEmail())
                        + ") : number of deleted items is " + count);
            } catch (Throwable error) {
                MktLog.w("[RC]GoogleDriveCloudStorage",
                    "deleteAccountsFromDataBase: error: " + error.getMessage(), error);
            }
        }
    }

    /**
     * Returns true only if some AccountManager account, of any type, has a name equal to the
     * email. String.equals is case-sensitive, so "User@x" does not match "user@x". A null context,
     * no accounts, or any error gives false.
     */
    public static final boolean isAccountRegisteredInDevice(Context ctx, String email) {
        boolean result = false;
        if (ctx != null) {
            try {
                AccountManager manager = AccountManager.get(ctx);
                Account[] accounts = manager.getAccounts();
                if (accounts != null && accounts.length > 0) {
                    for (int i = 0; i < accounts.length; i++) {
                        Account acc = accounts[i];
                        if (acc != null) {
                            try {
                                // A failure while comparing one entry is swallowed so the
                                // remaining accounts are still checked.
                                if (acc.name.equals(email)) {
                                    return true;
                                }
                            } catch (Throwable err) {
                                // ignore
                            }
                        }
                    }
                }
            } catch (Throwable error) {
                MktLog.w("[RC]GoogleDriveCloudStorage",
                    "isAccountRegisteredInDevice : error : " + error.toString());
            }
        }
        return result;
    }

    @Override
    public Dialog getAuthRecoveringDialog(Exception e, Activity activity, int requestCode) {
        Dialog result;
        if (e != null && e instanceof GooglePlayServicesAvailabilityException) {
            result = GooglePlayServicesUtil.getErrorDialog(
                ((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode(),
                activity, requestCode);
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public Intent getAuthRecoveringIntent(Exception exception) {
        Intent result;
        if (exception == null) {
            result = null;
        } else {
            try {
                if (exception instanceof UserRecoverableAuthIOException) {
                    result = ((UserRecoverableAuthIOException) exception).getIntent();
                    if (result == null) {
                        UserRecoverableAuthException urae = ((UserRecoverableAuthIOException) exception).getCause();
                        if (urae != null) {
                            result = urae.getIntent();
                        } else {
                            result = null;
                        }
                    }
                } else if (exception instanceof UserRecoverableAuthException) {
                    result = ((UserRecoverableAuthException) exception).getIntent();
                } else {
                    result = null;
                }
            } catch (Throwable error) {
                result = null;
            }
        }

        return result;
    }
}
