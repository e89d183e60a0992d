/*
 * Base list screen for contacts that works in two modes, chosen by the high bit of mMode:
 * extension (company) rows or personal rows, with subclasses supplying the queries, the personal
 * context menu and the row lookup. onCreate binds the local sync service and prepares the toast
 * and loading handler; initCommon, which needs the views and the title bar to exist already, wires
 * the empty text, tab switcher, context menu, mailbox observer and call/message/fax agents and
 * marks the screen as just created, so the next onResume runs the first query. startQuery drives a
 * delayed loading indicator and dispatches to the mode's query. The nested adapter loads personal
 * contact photos lazily on a shared thread pool, caches them as soft references keyed by photo id
 * and hands them back to the UI through a handler. onDestroy cancels queries, unbinds, recycles
 * cached bitmaps and closes the cursor.
 */
package com.ixlevan.android.contacts;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.ResourceDragSortCursorAdapter;
import com.lorsatec.android.activity.SwipeBackListActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.faxout.FaxOutAgent;
import com.ixlevan.android.faxout.FaxOutAgentItem;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.titlebar.DropDownItem;
import com.ixlevan.android.titlebar.DropDownMenuClicked;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.EmailSender;
import com.ringcentralapp.android.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseContactsActivity extends SwipeBackListActivity implements
        View.OnCreateContextMenuListener {

    /**
     * Shared by every instance and created lazily with three threads; it is shut down and set to
     * null when a fling starts, then rebuilt on the next fetch.
     */
    protected static ExecutorService sImageFetchThreadPool;

    /**
     * Bit 31 set means extension contacts, for example 0x80000001 & 0x80000000 equals
     * Integer.MIN_VALUE; clear, as in 5, means personal contacts.
     */
    protected int mMode;
    /**
     * Written on the UI thread and read by the delay thread started in setLoading and by
     * ShowLoadingHandler, so a late message does nothing once loading has ended.
     */
    protected boolean mShowLoading = false;
    /**
     * Last AbsListView scroll state; 0 is the idle state, and a fling value makes setContactPhoto
     * defer photo fetches.
     */
    protected int mScrollState;
    private ContentChangeObserver mContentChangeObserver;
    protected AsyncQueryHandler mQueryHandler;
    protected LocalSyncService.LocalSyncBinder syncService;
    protected BaseContactsAdapter mAdapter;
    protected Toast mToast;
    protected ProgressBar mLoadingBar;

    /**
     * Set by initCommon and cleared by the first onResume, so only the first resume after setup
     * clears the filter and queries.
     */
    protected boolean mJustCreated;
    protected RingOutAgent mRingOutAgent;
    protected CreateNewMessageAgent mNewMsgAgent;
    protected FaxOutAgent mFaxOutAgent;

    protected ServiceConnection syncSvcConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Only set here, so onDestroy unbinds only when the connection was actually made.
            syncService = (LocalSyncService.LocalSyncBinder) rawBinder;
            // A sync failure is logged instead of thrown, so the binding stays usable.
            try {
                syncService
                        .syncPersonalFavorites(CurrentUserSettings.getSettings(
                                syncService.getService()).getCurrentMailboxId());
            }
            catch (Throwable e) {
                QaLog.e("[RC] BaseContactsActivity", "onServiceConnected() call sync failed: ", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the binder lets onDestroy skip unbinding after the service has gone away.
            syncService = null;
        }
    };

    protected TextView mEmtytext;

    public RCTitleBarWithDropDownFilter mRCTitleBarWithDropDownFilter;

    /**
     * Holds the activity only softly so that a pending message does not keep a destroyed activity
     * reachable.
     */
    private static class ShowLoadingHandler extends Handler {
        private final SoftReference<BaseContactsActivity> mActivityRef;

        public ShowLoadingHandler(BaseContactsActivity activity) {
            mActivityRef = new SoftReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference means the activity is gone, so the message is dropped.
            BaseContactsActivity activity = mActivityRef.get();
            if (activity != null) {
                BaseContactsAdapter adapter = activity.mAdapter;
                // Rechecks mShowLoading because setLoading(false) may have run during the 300 ms
                // delay.
                if (adapter != null && activity.mShowLoading) {
                    activity.mEmtytext.setVisibility(View.GONE);
                    // The bar is shown only when the adapter has no usable rows, i.e. a null,
                    // closed or zero-count cursor; rows already on screen keep the bar hidden.
                    if (adapter != null && (adapter.getCursor() == null||adapter.getCursor().isClosed() || adapter.getCursor().getCount() <= 0)) {
                        activity.mLoadingBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private Handler showLoadingHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before the service binding and before the toast and handler exist.
        registerVoIPSettingObserver();

        // Bind the local sync service
        getApplicationContext().bindService(new Intent(this, LocalSyncService.class),
                syncSvcConn, Context.BIND_AUTO_CREATE);

        // One toast is reused by signalError so repeated errors replace its text rather than
        // stacking up.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // Created in onCreate, so it handles messages on the thread that runs onCreate; setLoading
        // must not be called before this.
        showLoadingHandler = new ShowLoadingHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops all cached photos on each resume, under the same lock the loader threads use, so
        // rows refetch fresh images.
        if (mAdapter != null && mAdapter.mBitmapCache != null) {
            synchronized (mAdapter.mBitmapCache) {
                mAdapter.mBitmapCache.clear();
            }
        }

        /* Reset scroll state */
        mScrollState = 0;

        /*
         * Clear the filter text when first created
         */
        if (mJustCreated) {
            // Runs only on the first resume after initCommon, so a filter typed later survives
            // returning to the screen.
            getListView().clearTextFilter();
        }
        boolean startQuery = true;
        if (mJustCreated && startQuery) {
            // startQuery reads mMode, so the mode must be set before the first resume.
            startQuery(mMode);
        }

        mJustCreated = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // With no filter text the list is fully requeried; otherwise onContentChanged reapplies
        // the filter to the current text.
        if (TextUtils.isEmpty(getListView().getTextFilter())) {
            startQuery(mMode);
        }
        else {
            ((BaseContactsAdapter) getListAdapter()).onContentChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The call key is reported as not handled and is never passed to the superclass.
            case KeyEvent.KEYCODE_CALL:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must run after the layout is set and after mRCTitleBarWithDropDownFilter is assigned,
     * because initSabTabs dereferences it.
     */
    protected final void initCommon() {
        mEmtytext = (TextView) findViewById(R.id.emptyListText);
        mLoadingBar = (ProgressBar) findViewById(R.id.loading);

        // Initialize the sub-activity switcher
        initSabTabs();

        // Uses mMode, so the mode should be chosen before this call.
        setEmptyText(mMode);

        mJustCreated = true;

        registerForContextMenu(getListView());

        Uri uri = UriHelper.getUriMailboxCurrent();
        // A null handler means change callbacks arrive on a binder thread rather than the UI
        // thread.
        mContentChangeObserver = new ContentChangeObserver(null);
        // Passing true also reports changes to URIs below the current mailbox URI.
        getContentResolver().registerContentObserver(uri, true, mContentChangeObserver);

        mRingOutAgent = new RingOutAgent(this);
        mNewMsgAgent = new CreateNewMessageAgent(this);
        mFaxOutAgent = new FaxOutAgent(this);
    }

    protected abstract void queryExtension();

    protected abstract void queryPersonal();

    /**
     * Marks adapter and screen as loading first, so isEmpty stays false and the indicator timer
     * starts even when no query handler exists yet.
     */
    protected void startQuery(int mode) {
        if (mAdapter != null) {
            mAdapter.setLoading(true);
        }
        setLoading(true);

        if (mQueryHandler != null) {
            // Token 54 is the one cancelled here and in onDestroy, so a pending query of the
            // previous mode is dropped before the new one starts.
            mQueryHandler.cancelOperation(54);
            // The high bit of the mode marks company (extension) contacts
            if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
                queryExtension();
            }
            else {
                queryPersonal();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: cancel queries, unbind sync, stop image messages, recycle bitmaps,
        // unregister the observer, drop agents, close the cursor.
        super.onDestroy();

        if (null != mQueryHandler) {
            mQueryHandler.cancelOperation(54);
            mQueryHandler = null;
        }

        // unbinding sync service if needed
        if (null != syncService) {
            getApplicationContext().unbindService(syncSvcConn);
            syncService = null;
            // With the connection nulled, a later onServiceConnected callback cannot arrive
            // through this object.
            syncSvcConn = null;
        }

        if (mAdapter != null && mAdapter.mItemsMissingImages != null) {
            mAdapter.mItemsMissingImages.clear();
            // Removes pending photo messages and nulls the adapter's handler, so loader threads
            // that are still running stop posting results.
            mAdapter.clearMessages();
        }

        if (mAdapter != null && mAdapter.mBitmapCache != null) {
            synchronized (mAdapter.mBitmapCache) {
                for (SoftReference<Bitmap> value : mAdapter.mBitmapCache.values()) {
                    if (value != null && value.get() != null) {
                        // Recycling frees bitmap memory at once; it happens under the cache lock
                        // so no loader thread is adding entries meanwhile.
                        value.get().recycle();
                    }
                }
                mAdapter.mBitmapCache.clear();
            }
        }

        try {
            // Any Throwable here is swallowed so the remaining teardown still runs.
            getContentResolver().unregisterContentObserver(mContentChangeObserver);
            mContentChangeObserver = null;
        }
        catch (Throwable e) {
        }

        mRingOutAgent = null;
        mNewMsgAgent = null;
        mFaxOutAgent = null;

        if (mAdapter != null) {
            Cursor old=mAdapter.getCursor();
            // The adapter's cursor is closed only when still open, then the adapter is dropped.
            if(old!=null && !old.isClosed()){
                old.close();
            }
            mAdapter = null;
        }


        System.gc();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 1 reports a failed contact deletion; the builder is given the parent
            // activity, and the OK button only dismisses.
            case 1:
                return RcAlertDialog.getBuilder(this.getParent())
                        .setTitle(R.string.dialog_title_error).setMessage(R.string.contacts_del_error)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            default:
                break;
        }
    }

    protected abstract void switchTab(boolean isCompany);

    /**
     * Initializes switcher tabs (Company / Personal contacts).
     */
    protected void initSabTabs() {

        // Index 0 selects the company list and any other index the personal list, matching the
        // order built by getTopMenuListData.
        mRCTitleBarWithDropDownFilter.setOnDropDownMenuClick(new DropDownMenuClicked() {
            @Override
            public void onDropDownMenuClicked(int index) {
                mRCTitleBarWithDropDownFilter.initContactsFilterWithState(
                        index == 0 ? true : false);
                switchTab(index == 0 ? true : false);
            }
        });

        mRCTitleBarWithDropDownFilter.setDropDownItemList(getTopMenuListData());

    }

    public ArrayList<DropDownItem> getTopMenuListData() {
        ArrayList<DropDownItem> mTopMenuList = new ArrayList<DropDownItem>();
        // Company goes first so its index is 0, which the click listener treats as the company
        // tab.
        mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources()
                .getString(R.string.filter_name_company), 0, 0));
        mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources()
                .getString(R.string.filter_name_personal), 1, 0));
        return mTopMenuList;
    }

    protected void signalError(Toast toast, String error) {
        // Below API level 14 the shown toast is cancelled before its text is replaced and it is
        // shown again.
        if (Compatibility.getApiLevel() < 14) toast.cancel();
        toast.setText(error);
        toast.show();
    }

    /**
     * Expects an extension row: column 4 holds the number and column 2 the name, the same layout
     * used by sendTextToExtension and setExtensionContextMenu.
     */
    public void callExtension(Cursor cursor, String from) {
        String number = cursor.getString(4);
        String name = cursor.getString(2);

        // The origin tag is set before calling, so the call carries where it was started from.
        mRingOutAgent.setActivityFrom(from);
        mRingOutAgent.call(number, name);
    }

    protected void sendTextToExtension(Cursor cursor, String from) {
        String number = cursor.getString(4);
        String name = cursor.getString(2);

        mNewMsgAgent.createNewMessage(number, name, from);
    }

    protected void makeRingOut(String number, String name) {
        QaLog.w("[RC] BaseContactsActivity", "RingOut");
        // Failures are logged and swallowed, so a failed RingOut never crashes the list.
        try {
            mRingOutAgent.call(number, name);
        }
        catch (Throwable e) {
            QaLog.e("[RC] BaseContactsActivity", " makeRingOut error: " + e.getMessage());
        }
    }

    protected void goCreateNewMessage(String number, String name, String mActivityFrom) {
        QaLog.w("[RC] BaseContactsActivity", "CreateNewMessage");
        try {
            mNewMsgAgent.createNewMessage(number, name, mActivityFrom);
        }
        catch (Throwable e) {
            QaLog.e("[RC] BaseContactsActivity", " go to CreateNewMessage error: "
                    + e.getMessage());
        }
    }

    protected void goFaxOutActivity(Cont.Acts.TaggedContactPhoneNumber taggedContactPhoneNumber, String name) {
        try {
            // Copies the tagged number's original text and its phone, contact and lookup
            // identifiers into the fax item before starting the fax screen.
            FaxOutAgentItem faxout_item = new FaxOutAgentItem();
            faxout_item.to_number = taggedContactPhoneNumber.cpn.getOriginalNumber();
            faxout_item.name = name;
            faxout_item.phone_id = taggedContactPhoneNumber.phone_id;
            faxout_item.contact_id = taggedContactPhoneNumber.contact_id;
            faxout_item.lookup_key = taggedContactPhoneNumber.lookup_key;
            mFaxOutAgent.faxOutStartActivity(faxout_item,
                    "Select Send Fax in Context Menu of Contacts");
        }
        catch (Throwable e) {
            QaLog.e("[RC] BaseContactsActivity", " go to FaxOut error: " + e.getMessage());
        }
    }

    /**
     * Builds an SQL ORDER BY: rows whose name starts with A to Z get key 1 and all others key 10,
     * then names sort case-insensitively with localized collation. For name "display_name", "bob"
     * (first letter B) sorts before "1st line" (key 10) even though digits come first
     * alphabetically.
     */
    protected static String getSortOrder(String name) {
        return "CASE WHEN substr(UPPER(" + name + "), 1, 1) BETWEEN 'A' AND 'Z' THEN 1 else 10 END, " + "UPPER(" + name + ") COLLATE LOCALIZED ASC";
    }

    /**
     * Sets "No contacts" string presence.
     *
     * @param mode - Mode id
     */
    protected void setEmptyText(int mode) {
        mEmtytext.setText(getText(R.string.noContacts));
        mEmtytext.setGravity(Gravity.CENTER);
    }

    /**
     * Shows or hides the loading indicator in place of the empty text.
     *
     * @param enable true to show loading
     */
    protected void setLoading(boolean enable) {
        // Showing is delayed 300 ms on a separate thread, so loads that finish sooner never flash
        // the progress bar; the empty text is hidden at once.
        if (enable) {
            mShowLoading = true;
            mEmtytext.setVisibility(View.GONE);

            new Thread("ContactsListAct:setLoading") {

                @Override
                public void run() {
                    try {
                        // An interrupt just ends the wait early; the flag check still decides
                        // whether to post.
                        sleep(300);
                    }
                    catch (InterruptedException e) {

                    }
                    if (mShowLoading) {
                        showLoadingHandler.sendEmptyMessage(0);
                    }
                }

            }.start();
        }
        else {
            // Ending the load shows the empty text again and hides the bar; the adapter's own
            // isEmpty decides whether the empty view appears.
            mShowLoading = false;
            mEmtytext.setVisibility(View.VISIBLE);
            mLoadingBar.setVisibility(View.GONE);
        }
    }

    protected void setExtensionContextMenu(ContextMenu menu, Cursor cursor) {
        // Item ids used here: 2 call, 9 send text, 10 send fax, 8 send email, 1 view contact, 7
        // star toggle.
        menu.add(0, 2, 0, R.string.menu_call);
        // Text and fax entries appear only when the account permissions allow them.
        if (TextPermissionControl.getInstance().isSendTextIconShow(this)) {
            menu.add(0, 9, 0, R.string.menu_sendText);
        }

        if (FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(this)) {
            menu.add(0, 10, 0, R.string.send_fax);
        }

        String email = cursor.getString(5);
        // An email value of null, the literal string "null" or an empty string hides the email
        // entry.
        if (email != null && !email.equals("null") && !email.equals("")) {
            menu.add(0, 8, 0, R.string.menu_sendEmail);
        }

        menu.add(0, 1, 0, R.string.menu_viewContact);

        // Column 3 is the favorite flag; 0 offers adding a star, any other value offers removing
        // it, both under id 7.
        int favFlag = cursor.getInt(3);
        if (favFlag == 0) {
            menu.add(0, 7, 0, R.string.menu_addStar);
        }
        else {
            menu.add(0, 7, 0, R.string.menu_removeStar);
        }
    }

    protected abstract void setPersonalContextMenu(ContextMenu menu, Cursor cursor);

    protected abstract Cursor getCursorByPosition(AdapterView.AdapterContextMenuInfo menuInfo);

    protected abstract CharSequence getMenuTitle(AdapterView.AdapterContextMenuInfo menuInfo);

    /**
     * Send email.
     *
     * @param cursor
     * @param contactId
     * @return false if no email could be sent for a personal contact
     */
    protected boolean sendEmail(Cursor cursor, long contactId) {
        // Dispatches on the mode bit: extension rows use the cursor's email column, personal rows
        // look up the contact's addresses.
        return (mMode & 0x80000000) == Integer.MIN_VALUE ?
                sendExtensionEmail(cursor) : sendPersonalEmail(cursor, contactId);
    }

    private boolean sendExtensionEmail(Cursor cursor) {
        // No check is made on the column value, so the email is sent to whatever column 5 holds.
        String email = cursor.getString(5);
        EmailSender emailSender = new EmailSender(this);
        String[] to = {email};
        emailSender.sendEmail(to, "", "", null);
        return true;
    }

    private boolean sendPersonalEmail(Cursor cursor, long contactId) {
        boolean result = true;

        // A contact id of -1 fails without a toast; an empty address list fails with one.
        if (contactId == -1) {
            result = false;
        }
        else {
            List<Cont.Acts.EmailContact> emails = Cont.acts().getEmailAddresses(this, contactId);
            if (emails.size() == 0) {
                signalError(mToast, "No email address for this record");
                result = false;
            }
            else if (emails.size() == 1) {
                EmailSender emailSender = new EmailSender(this);
                String[] to = {emails.get(0).emailAddress};
                emailSender.sendEmail(to, "", "", null);
            }
            else {
                EmailSelectionDialog emailDialog = new EmailSelectionDialog(this, emails);
                emailDialog.show();
            }
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            AdapterView.AdapterContextMenuInfo info;
            try {
                // A menuInfo of another type is logged and no menu is built.
                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            }
            catch (ClassCastException e) {
                QaLog.e("[RC] BaseContactsActivity", "onCreateContextMenu() bad menuInfo: " + e.getMessage());
                return;
            }

            Cursor cursor = getCursorByPosition(info);

            // A null cursor from the subclass means no row matched the position, so no menu is
            // built.
            if (cursor == null) {
                return;
            }

            menu.setHeaderTitle(getMenuTitle(info));

            // Extension rows get the shared menu; personal rows get the subclass menu.
            if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
                setExtensionContextMenu(menu, cursor);
            }
            else {
                setPersonalContextMenu(menu, cursor);
            }
        }
        catch (Throwable e) {
            MktLog.e("[RC] BaseContactsActivity", " onCreateContextMenu error: " + e.getMessage());
        }

    }

    /**
     * Stored as the ImageView tag so that asynchronous photo results can be checked against the
     * photo the view currently shows; position is the cursor row at bind time.
     */
    static final class PhotoInfo {
        public int position;
        public long photoId;

        public PhotoInfo(int position, long photoId) {
            this.position = position;
            this.photoId = photoId;
        }
    }

    protected abstract class BaseContactsAdapter extends ResourceDragSortCursorAdapter
            implements AbsListView.OnScrollListener {
        protected ImageLoader mImageFetcher;
        /**
         * Keyed by photo id; every access synchronizes on the map itself because loader threads
         * write it while the UI thread reads and clears it.
         */
        protected HashMap<Long, SoftReference<Bitmap>> mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
        /**
         * Views currently showing the placeholder whose photo still needs loading; it is filled by
         * setContactPhoto and drained by the handler once the photo is set.
         */
        protected HashSet<ImageView> mItemsMissingImages = new HashSet<ImageView>();
        protected boolean mDisplayPhotos = false;
        /**
         * Starts true, so a new adapter reports non-empty until setLoading(false) is called on it.
         */
        protected boolean mLoading = true;

        protected ImageLoaderHandler mHandler = new ImageLoaderHandler();

        public BaseContactsAdapter(Context context, int layout) {
            super(context, layout, null);
            mDisplayPhotos = true;
        }

        protected void setLoading(boolean loading) {
            mLoading = loading;
        }

        /**
         * While loading the list reports non-empty, so the empty view does not appear before the
         * first result arrives.
         */
        @Override
        public boolean isEmpty() {
            if (mLoading) {
                // We don't want the empty state to show when loading.
                return false;
            }
            else {
                return super.isEmpty();
            }
        }

        @Override
        protected void onContentChanged() {
            // With filter text present the filter is rerun on that text; with none, the whole mode
            // is queried again.
            CharSequence constraint = BaseContactsActivity.this.getListView().getTextFilter();
            if (!TextUtils.isEmpty(constraint)) {
                Filter filter = getFilter();
                filter.filter(constraint);
            }
            else {
                startQuery(mMode);
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Starting a touch scroll removes focus from the focused view, such as the filter
            // text.
            if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                View v = getCurrentFocus();
                if (v != null) {
                    v.clearFocus();
                }
            }

            mScrollState = scrollState;
            // Photo handling applies only to personal mode; extension lists skip it.
            if ((mMode & 0x80000000) != Integer.MIN_VALUE) {
                if (scrollState == SCROLL_STATE_FLING) {
                    // A fling cancels all photo loading; when scrolling slows or stops,
                    // placeholder views are fetched again.
                    clearImageFetching();
                }
                else if (mDisplayPhotos) {
                    processMissingImageItems(view);
                }
            }
        }

        private void processMissingImageItems(AbsListView view) {
            // Each placeholder view gets a new fetch; a view's entry is removed only when its
            // photo is applied by the handler.
            for (ImageView iv : mItemsMissingImages) {
                sendFetchImageMessage(iv);
            }
        }

        protected void sendFetchImageMessage(ImageView view) {
            PhotoInfo photoInfo = (PhotoInfo) view.getTag();
            if (photoInfo != null) {
                long photoId = photoInfo.photoId;
                // Create the image loader object
                if (photoId != 0) {
                    mImageFetcher = new ImageLoader(photoId, view);
                    // Creating and using the pool happens under the activity's monitor, the same
                    // lock clearImageFetching holds while shutting it down.
                    synchronized (BaseContactsActivity.this) {
                        if (sImageFetchThreadPool == null) {
                            sImageFetchThreadPool = Executors.newFixedThreadPool(3);
                        }

                        // Execute the block
                        sImageFetchThreadPool.execute(mImageFetcher);
                    }
                }
            }
        }

        public void clearImageFetching() {
            synchronized (BaseContactsActivity.this) {
                if (sImageFetchThreadPool != null) {
                    // shutdownNow interrupts running loaders and drops queued ones; nulling the
                    // field makes the next fetch build a new pool.
                    sImageFetchThreadPool.shutdownNow();
                    sImageFetchThreadPool = null;
                }
            }
            // Also drops results already posted but not yet handled.
            mHandler.clearImageFecthing();
        }

        public void clearMessages() {

            if (mHandler != null) {
                try {
                    mHandler.removeCallbacksAndMessages(null);
                }
                catch (Throwable e) {
                    MktLog.e("[RC] BaseContactsActivity", "ImageLoaderHandler removeCallbacksAndMessages", e);
                }
                // After this, loader threads see a null handler and skip posting their result.
                mHandler = null;
            }
        }

        private class ImageLoader implements Runnable {
            private ImageView mImageView;
            long mPhotoId;

            /**
             * Constructor
             *
             * @param photoId     The contact photo Id.
             * @param imageView   The ImageView to update.
             */
            public ImageLoader(long photoId, ImageView imageView) {
                mPhotoId = photoId;
                mImageView = imageView;
            }

            @Override
            public void run() {
                /*
                 * Only load the image data if this activity is still alive and an interrupt has not
                 * been requested
                 */
                if (!isFinishing() && !Thread.interrupted() && mPhotoId >= 0) {
                    Bitmap photo = Cont.acts().getContactPhoto(getBaseContext(), mPhotoId, null);
                    if (photo != null) {
                        // inserting bitmap to cache so we can get to it even after
                        // closing the list
                        synchronized (mBitmapCache) {
                            // The photo is cached before the message is sent, so the handler reads
                            // it from the cache by id rather than from the message.
                            mBitmapCache.put(mPhotoId, new SoftReference<Bitmap>(photo));
                        }
                        // Check for interrupt again
                        if (!Thread.interrupted() && mHandler != null) {
                            // Sends the contact image to the UI thread
                            Message message = new Message();
                            // what 1 is the only message the handler acts on and the one
                            // clearImageFecthing removes.
                            message.what = 1;
                            message.obj = mImageView;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }

        } /* End ImageLoader */

        /**
         * Built with the adapter, so it runs on the looper of the thread that created the adapter
         * and may touch views there.
         */
        private class ImageLoaderHandler extends Handler {
            @Override
            public void handleMessage(Message message) {
                // If finishing do not handle the message
                if (!isFinishing()) {
                    switch (message.what) {
                        case 1: {
                            // Populates the image view
                            ImageView imageView = (ImageView) message.obj;
                            if (imageView != null) {
                                // The tag is read again at delivery time because the view may have
                                // been rebound to another row since the fetch started.
                                PhotoInfo photoInfo = (PhotoInfo) imageView.getTag();
                                if (photoInfo != null) {
                                    long photoId = photoInfo.photoId;
                                    if (photoId != 0L) {
                                        SoftReference<Bitmap> bitmapRef;
                                        synchronized (mBitmapCache) {
                                            bitmapRef = mBitmapCache.get(photoId);
                                        }
                                        if (bitmapRef != null) {
                                            Bitmap photo = bitmapRef.get();
                                            if (photo != null) {
                                                synchronized (imageView) {
                                                    PhotoInfo tag = (PhotoInfo) imageView.getTag();
                                                    long photoId2 = tag.photoId;
                                                    // The bitmap is applied only when the view still
                                                    // shows the same photo id; otherwise the result is
                                                    // discarded while the cache keeps it for reuse.
                                                    if (photoId2 == photoId) {
                                                        imageView.setImageBitmap(photo);
                                                        mItemsMissingImages.remove(imageView);
                                                    }
                                                }
                                            }
                                            else {
                                                // A cleared soft reference leaves a dead entry,
                                                // which is removed so a later bind fetches again.
                                                synchronized (mBitmapCache) {
                                                    mBitmapCache.remove(photoId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }

            public void clearImageFecthing() {
                removeMessages(1);
            }
        }

        protected void setContactPhoto(Cursor cursor, ImageView viewToUse, int dataCol) {
            long photoId = 0;
            // A null photo column is treated as photo id 0 and shows the default picture.
            if (!cursor.isNull(dataCol)) {
                photoId = cursor.getLong(dataCol);
            }
            SoftReference<Bitmap> bitmapRef = null;

            int position = cursor.getPosition();

            // The tag is set before any image so later async results can be matched against this
            // bind.
            viewToUse.setTag(new PhotoInfo(position, photoId));

            if (photoId == 0) {
                viewToUse.setImageResource(R.drawable.ic_contact_list_picture);
            }
            else {
                Bitmap photo = null;
                synchronized (mBitmapCache) {
                    bitmapRef = mBitmapCache.get(photoId);
                    if (bitmapRef != null) {
                        photo = bitmapRef.get();
                        // A cleared reference is removed while still holding the lock, so the miss
                        // path below refetches.
                        if (photo == null) {
                            mBitmapCache.remove(photoId);
                        }
                    }
                }

                if (photo != null) {
                    viewToUse.setImageBitmap(photo);
                }
                else {
                    viewToUse.setImageResource(R.drawable.ic_contact_list_picture);
                    // The view is recorded as missing so a later scroll-state change can retry it.
                    mItemsMissingImages.add(viewToUse);
                    // Defer load of photo art until scrolling completes
                    if (mScrollState != SCROLL_STATE_FLING) {
                        sendFetchImageMessage(viewToUse);
                    }
                }
            }
        }
    }

    /**
     * Class listening MailboxID changes in provider.
     */
    class ContentChangeObserver extends ContentObserver {
        /**
         * Creates content observer.
         *
         * @param handler - Handler for observer. Maybe null.
         */
        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false means changes this observer's own process announces with itself as
            // the observer are not reported to it.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
    }
}
