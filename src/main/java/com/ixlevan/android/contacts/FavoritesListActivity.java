/*
 * Shows the user's favorites in two modes held in mMode: personal contacts and company extensions.
 * From this list the user can call, text, fax, e-mail, view, remove and reorder entries. Rows come
 * from an AsyncQueryHandler whose onQueryComplete swaps the cursor into one FavoritesAdapter, and
 * that adapter is shared by a plain RCMListView and a DragSortListView. Edit mode hides the plain
 * list and shows the drag list, and edits stay in the adapter until the save or delete button
 * turns them into a ContentProvider batch run on a background thread. The chosen mode is kept in
 * shared preferences. A presence refresher and a presence change listener keep status icons
 * current while the screen is resumed and not being edited.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.lorsatec.android.activity.NeedCheckPopUpDialogInterface;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.IxleVan;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.faxout.FaxOutAgentItem;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.presence.FavoritePresencesRefresher;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.ContactsUtils;
import com.ixlevan.android.utils.PresenceIndicatorHelper;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.ActivityManager;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.LinearLayoutEx;
import com.ixlevan.android.utils.ui.widget.RCMDragSortController;
import com.ixlevan.android.utils.ui.widget.RCMListView;
import com.ixlevan.android.utils.ui.widget.RMenuWindow;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoritesListActivity extends BaseContactsActivity implements NeedCheckPopUpDialogInterface,
    HeaderViewBase.HeaderButtons, RCMListView.DelConfirmListener,
    RCMListView.RemoveListener {
    
    /**
     * Creates the drag-sort controller from the public fields below. Their values are copied in
     * once during onCreate, so changing those fields afterwards does not reconfigure the
     * controller. With the initial values, removal is off, sorting is on, dragging starts on
     * touch-down and remove mode is -1. The drag handle and remove button are found in each row by
     * the dragButton and deleteButton ids, which FavoritesAdapter.newView also looks up.
     */
    public RCMDragSortController buildController(DragSortListView dslv) {
        RCMDragSortController controller = new RCMDragSortController(dslv);
        controller.setDragHandleId(R.id.dragButton);
        controller.setClickRemoveId(R.id.deleteButton);
        controller.setRemoveEnabled(mRemoveEnabled);
        controller.setSortEnabled(mSortEnabled);
        controller.setDragInitMode(mDragStartMode);
        controller.setRemoveMode(mRemoveMode);
        controller.setBackgroundColor(Color.WHITE);
        return controller;
    }

    private final static String CLZ_NAME = "[RC]FavoritesListActivity"; 
    /**
     * Menu item ids passed to TopMenuItem in showDropMenu and matched in the dropdown click
     * listener. They must stay distinct constants because they are used as switch case labels.
     */
    private final int type_favorite_top_right_menu_add = 0;
    private final int type_favorite_top_right_menu_edit = 1;

    public int mDragStartMode = DragSortController.ON_DOWN;
    public boolean mRemoveEnabled = false;
    public int mRemoveMode = -1;
    public boolean mSortEnabled = true;
    public boolean mDragEnabled = true;
    /**
     * When true, onCreate does not make the plain list removable, edit mode cannot be entered and
     * changeLeftButtonStatus leaves the header alone.
     */
    public boolean isFromRingOut = false;
    /**
     * mIsInEditMode gates cancelEditMode and the presence listener. mIsPause blocks queries and
     * presence-triggered reloads between onPause and onResume.
     */
    private boolean mIsInEditMode = false;
    private boolean mIsPause = false;

    private ChangeMainTabReceiver mChangeMainTabReceiver;
    private DragSortListView mDragableListView;
    private RCMListView mRCMListView;
    private Button mDeleteButton;
    private Button mSaveOrderButton;
    private View mEditControls;
    private DragSortController mController;
    private PresenceDataStore mPresenceDataStore;
    private PresenceDataStore.PresenceChangeListener mPresenceChangeListener;
    private FavoritePresencesRefresher mPresenceRefresher;
    /**
     * Recomputed for each query result; when set, setPresenceView hides the status column on every
     * row.
     */
    private boolean mHidePresence;

    // top header
    protected HeaderViewBase header;

    // top right popdown menu of add a new favorite and edit
    private RMenuWindow.DropdownMenu mDropdownMenu;
    private ArrayList<RMenuWindow.DropdownMenu.TopMenuItem> mTopMenuList;
    
	/**
	 * Set once in onCreate. When true, the saved company/personal choice is neither restored nor
	 * overwritten.
	 */
	private boolean mShouldDismissSavedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_list_content);
        // The dropdown must exist before its click listener is attached and before
        // onConfigurationChanged or onPause touch it.
        mDropdownMenu = new RMenuWindow.DropdownMenu(this);
        setDropdownMenuOnDropdownClickListener();

        Intent intent = getIntent();
        String action = intent.getAction();
        // The launching action picks the starting mode; any other action leaves mMode as it was.
        if ("com.ringcentralapp.android.intent.action.LIST_FAVORITES".equals(action)) {
            mMode = 1073741826;
        } else if ("com.ringcentralapp.android.intent.action.LIST_EXTENSIONS_FAV".equals(action)) {
            mMode = -2147483644;
        }
        mRCTitleBarWithDropDownFilter = (RCTitleBarWithDropDownFilter) findViewById(R.id.favorites_title_bar);
        // The title bar filter starts in its company state only when the action chose the company
        // mode.
        mRCTitleBarWithDropDownFilter.initFavoriteFilterWithState(mMode == -2147483644);
        initCommon();

        header = (HeaderViewBase)findViewById(R.id.favorites_top_tilte);
        header.setButtonsClickCallback(this);
        // The right text button starts hidden and the "more" image button shown;
        // changeLeftButtonStatus later switches between them by row count.
        header.setRightEnabled(false);
        header.setRightVisibility(View.GONE);

        header.setRightImageBtnEnabled(true);
        header.setRightImageRes(R.drawable.ic_action_more);
        header.setRightImageVisibility(View.VISIBLE);


        // All queries started by this screen go through this handler, so results arrive in
        // onQueryComplete.
        mQueryHandler = new QueryHandler(this);

        // init the dragListView
        mDragableListView = (DragSortListView) findViewById(R.id.dragSortListView);
        // The controller is both float view manager and touch listener, so drags in edit mode
        // start from a row's drag handle.
        mController = buildController(mDragableListView);
        mDragableListView.setFloatViewManager(mController);
        mDragableListView.setOnTouchListener(mController);
        mDragableListView.setDragEnabled(mDragEnabled);
        mDragableListView.setDropListener(onDrop);
        Compatibility.setOverscrollFooterToListView(mDragableListView, CLZ_NAME);

        mRCMListView = (RCMListView) getListView();
        if (!isFromRingOut) {
            mRCMListView.setRemoveable(true);
        }
        // The banner header must be added before setListAdapter below. It shifts every data row
        // down by one, which is why click and context-menu handlers subtract 1 from the position.
        initializeListHeader();
        Compatibility.setOverscrollFooterToListView(mRCMListView, CLZ_NAME);

        mAdapter = new FavoritesAdapter();
        setListAdapter(mAdapter);
        mDragableListView.setOnScrollListener(mAdapter);
        mRCMListView.setOnScrollListener(mAdapter);
        // Swipe removals on the plain list are routed to remove(int).
        mRCMListView.setRemoveListener(this);

        mDeleteButton = (Button)findViewById(R.id.delete_checked_documents);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FavoritesAdapter)mAdapter).deleteSelectedItems();
                applyDeleteChanges();
            }
        });

        mSaveOrderButton = (Button)findViewById(R.id.done_checked_documents);
        mSaveOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the current on-screen order as sort values and leaves edit mode.
                applyOrderChanges();
            }
        });

        mEditControls = findViewById(R.id.delete_controls_layout);

        LinearLayoutEx viewGroup = (LinearLayoutEx)findViewById(R.id.favoritesMainView);
        // This listener never intercepts, so touches reach the lists and buttons as usual.
        viewGroup.setInterceptTouchEvent(mInterceptTouchEventListener);

        mChangeMainTabReceiver = new ChangeMainTabReceiver();
        IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED");
        // Unregistered in onDestroy. The receiver stops presence polling and leaves edit mode when
        // the main tab changes.
        registerReceiver(mChangeMainTabReceiver, intentFilter);


        if (!mRCMListView.getAdapter().isEmpty()) {
            if (mEmtytext != null) {
                mEmtytext.setVisibility(View.GONE);
            }
        }

        // The saved tab state is ignored when the intent carries a caller id extra.
        mShouldDismissSavedState = getIntent() != null
            && getIntent().hasExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");
        
        // switchTab(false) returns without work when the mode is already personal.
        if (mShouldDismissSavedState) {
            // Show Personal Favorites instead of restoring the saved tab.
            switchTab(false);  
        } else {
            // The preference is written in onSaveInstanceState; a missing value means personal, so
            // nothing needs switching.
            SharedPreferences prefs = getSharedPreferences("com.ringcentralapp.android.contacts.favorites", Context.MODE_PRIVATE);
            boolean isCompany = prefs.getBoolean("isCompany", false);
            if (isCompany) {
                switchTab(true);
            }
        }
        
        
        // Presence is only wired up for accounts that support it, and every later use checks the
        // refresher or store for null.
        if (UserInfo.isSupportPresence(this)) {
            mPresenceRefresher = new FavoritePresencesRefresher(this);
            mPresenceDataStore = PresenceDataStore.getInstance();
            mPresenceChangeListener = new PresenceDataStore.PresenceChangeListener() {
                @Override
                public void onChanged() {
                    // Reloading is skipped while editing because onQueryComplete calls
                    // cancelEditMode, which would leave edit mode and drop the checked rows. No
                    // reload is started while paused.
                    if (!mIsInEditMode && !mIsPause && mAdapter != null) {
                        startQuery(mMode);
                    }
                }
            };
            mPresenceDataStore.addOnChangeListener(mPresenceChangeListener);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the dropdown menu adjust its placement after a portrait or landscape change.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDropdownMenu.orientationChanged();
        }
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The tab state is not saved when the intent carried a caller id extra.
        if (!mShouldDismissSavedState) {
			SharedPreferences prefs = getSharedPreferences("com.ringcentralapp.android.contacts.favorites", Context.MODE_PRIVATE);
			// Stored in shared preferences rather than outState, so the choice also applies to a
			// fresh launch and is read back in onCreate.
			prefs.edit().putBoolean("isCompany", mMode == -2147483644).apply();		
        }
		
		super.onSaveInstanceState(outState);
	}

    protected void initializeListHeader() {
        // The banner is a non-selectable header at list position 0.
        getListView().addHeaderView(new RCMBanner(this), null, false);
    }

    @Override
    public void onDelConfirm(View item, final int pos) {
        // Cancelling the dialog and pressing its cancel button both end remove mode. Only the
        // positive button hands the position on to afterDeleteConfirm.
        RcAlertDialog.getBuilder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mRCMListView.cancelRemoveMode(true);
            }
        }).setTitle(R.string.favorite_del_dialog_title).setMessage(R.string.favorite_del_dialog_message).setIcon(
                R.drawable.symbol_exclamation).setPositiveButton(R.string.dialog_btn_remove,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mRCMListView.afterDeleteConfirm(pos);
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                mRCMListView.cancelRemoveMode(true);                
            }
        }).show();

    }

    private String getEventDetailName(int pos) {
        String eventDeail = null;
        // The sign bit of mMode selects the branch: -2147483644 has it set (company) and
        // 1073741826 does not (personal). pos 0 is passed by a row's arrow button and 1 by the
        // context menu View item, so the analytics name tells these entry points apart.
        if ((mMode & 0x80000000) != Integer.MIN_VALUE) {
            // personal favorite
            if (pos == 0) {
                eventDeail = "Favoirtes -> Personal -> Right Arrow Icon";
            } else {
                eventDeail = "Favoirtes -> Personal -> Context Menu -> View";
            }

        } else {
            // company favorite
            if (pos == 0) {
                eventDeail = "Favoirtes -> Company -> Right Arrow Icon";
            } else {
                eventDeail = "Favoirtes -> Company -> Context Menu -> View";
            }
        }
        return eventDeail;
    }

    @Override
    public void remove(int which) {
        // Callback from RCMListView when a row is removed. The adapter item at which gives its
        // column 0 record id, and deleteFromFavorite chooses personal deletion or company
        // un-starring by mode. A null item does nothing.
        long mailboxID = CurrentUserSettings.getSettings().getCurrentMailboxId();
        Cursor cursor = (Cursor) getListAdapter().getItem(which);
        if (cursor != null) {
            long _id = cursor.getLong(0);
            deleteFromFavorite(_id, mailboxID);
        }
    }

    /**
     * Sets the adapter on both the drag-sort list and the regular list.
     * List headers have to be added before this call.
     */
    public void setListAdapter(ListAdapter adapter) {
        mDragableListView.setAdapter(adapter);
        mRCMListView.setAdapter(adapter);
        super.setListAdapter(adapter);
    }

    protected void onResume() {
        if (!mRCMListView.isFocused()) {
            mRCMListView.requestFocus();
        }

        // Cleared before anything else so the pause checks in the query methods and the presence
        // listener stop blocking reloads.
        mIsPause = false;

        if (syncService != null) {
            // Only personal favorites are synced on resume. A sync failure is logged and does not
            // stop the resume.
            if (mMode == 1073741826) {
                try {
                    syncService.syncPersonalFavorites(CurrentUserSettings.getSettings().getCurrentMailboxId());
                } catch (Throwable error) {
                    QaLog.e(CLZ_NAME, "onResume() call sync failed: ", error);
                }
            }
        }

        mJustCreated = true;
        header.invalidate();
        super.onResume();
        // Remove or edit state left from before the pause is dropped; cancelEditMode does nothing
        // when not editing.
        mRCMListView.cancelRemoveMode(false);
        cancelEditMode();

        if (null != header) {
            header.registerTopMenuObserver(this);
        }

        // Title bar index 0 is treated as the personal list for the timed analytics event, which
        // onStop or switchTab later ends.
        if (mRCTitleBarWithDropDownFilter.getCurrentIndex() == 0) {
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            FlurryTypes.onEventUseMapNeedCalculateTimeStart("Personal Favorites List", paramsMap);
        } else {
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            FlurryTypes.onEventUseMapNeedCalculateTimeStart("Company Favorites List", paramsMap);
        }
        // Only company rows show presence, so only that mode restarts the refresher here; onStop
        // stops it again.
        if (mMode == -2147483644) {
            if(mPresenceRefresher != null) {
                mPresenceRefresher.start();
            }
        }
    }

    @Override
    protected void onPause() {
        // Set first so queries and presence reloads are refused from here on.
        mIsPause = true;
        super.onPause();
        if (mDropdownMenu != null) {
            mDropdownMenu.hideMenu();
        }
        if(null != header){
            header.unregisterTopMenuObserver(this);
        }
    }

    /**
     * Opens the detail screen for a personal favorite. The contact id is passed as a string, and
     * pos only picks the analytics name through getEventDetailName. Always returns true so the
     * context menu counts the item as handled.
     */
    private boolean viewItemInfo(String _id, boolean isRawContentID, String displayName, String phone, int pos) {
        QaLog.d(CLZ_NAME, "User: View Contact");
        FlurryTypes.onEventWithOneParam("View Favorites Details", "Favorites Type", "Personal");
        Intent intent = new Intent();
        intent.putExtra("personal_id", _id);
        intent.putExtra("is_raw_content_id", isRawContentID);
        intent.putExtra("display_name", displayName);
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name", getEventDetailName(pos));

        intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 6);
        intent.putExtra("com.ringcentralapp.android.intent.extra.FAVORITE_PHONE_NUMBER", phone);
        intent.setClass(this, CommonEventDetailActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * Returns true when the cursor is empty or when no row's column 8 value has presence info in
     * the store. Returns false at the first row that does. For example, with three rows where only
     * the second has presence, the loop stops after two rows and returns false. The cursor is left
     * where the loop stopped.
     */
    private boolean isHidePresence(Cursor param) {
        if (param.getCount() == 0) {
            return true;
        }
        if (param.moveToFirst()) {
            do {
                long extMailboxId = param.getLong(8);
                PresenceInfo presence = PresenceDataStore.getInstance().getPresenceInfo(extMailboxId);
                if (presence != null) {
                    return false;
                }
            } while (param.moveToNext());
        }
        return true;
    }

    /**
     * With showPlus, the right slot shows the add text button and hides the more image button;
     * otherwise the reverse. requestLayout re-measures the header for the swapped buttons.
     */
    private void setRightMenu(boolean showPlus) {
        if (showPlus) {
            header.setRightEnabled(true);
            header.setRightVisibility(View.VISIBLE);
            header.setRightText(R.string.toprightadd);
            header.setRightImageBtnEnabled(false);
            header.setRightImageVisibility(View.GONE);
        } else {
            header.setRightEnabled(false);
            header.setRightVisibility(View.GONE);

            header.setRightImageBtnEnabled(true);
            header.setRightImageVisibility(View.VISIBLE);
        }
        header.requestLayout();
    }

    /**
     * Ignored in edit mode. The position is reduced by one for the banner header, and the mode's
     * sign bit picks extension calling or personal calling. Errors are only logged.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (!getEditable()) {
            try {
                Cursor c = (Cursor)getListAdapter().getItem(position - 1);
                if (c != null) {
                    if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
                        callExtension(c, "Tap a Contact in Favorites Screen");
                    } else {
                        callFavorite(c, "Tap a Contact in Favorites Screen");
                    }
                }
            } catch (Throwable error) {
                QaLog.e(CLZ_NAME, " onListItemClick error: " + error.getMessage());
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Skipping the super call means no context menu is built while editing.
        if (!getEditable()) {
            super.onCreateContextMenu(menu, v, menuInfo);
        }

    }

    /**
     * Loads personal favorites for the current mailbox, ordered by the sort column that updateData
     * rewrites; nothing is queried while paused. Both query methods use token 54, which
     * onQueryComplete does not check.
     */
    protected final void queryPersonal() {
        if (!mIsPause) {
            mQueryHandler.startQuery(54, null,
                UriHelper.getUri("favorites", CurrentUserSettings.getSettings().getCurrentMailboxId()),
                Favorite.PROJECTION, null, null, "sort");
        }
    }

    protected final void queryExtension() {
        if (!mIsPause) {
            // Only extensions whose starred value is 1 are listed, so updateData setting starred
            // to 0 drops an extension from this list.
            mQueryHandler.startQuery(54, null,
                UriHelper.getUri("extensions", CurrentUserSettings.getSettings().getCurrentMailboxId()),
                Projections.Extensions.EXTENSION_SUMMARY_PROJECTION, "starred = ? ",
                new String[]{"1"}, "sort");
        }
    }

    /**
     * true selects company and false personal. If that mode is already active the method returns
     * before any work, so repeated calls do not requery or restart analytics events.
     */
    protected void switchTab(boolean checkedId) {
    	if (!isFromRingOut) {
    		mRCMListView.cancelRemoveMode(false);
    	}

        // Switching to personal ends the company timed event and starts the personal one. It also
        // asks the sync service to refresh personal favorites and stops the presence refresher,
        // since newView hides presence on personal rows.
        if (!checkedId && mMode != 1073741826) {
            //change to Favorite
            mMode = 1073741826;

            FlurryTypes.onEventNeedCalculateTimeEnd("Company Favorites List");
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            FlurryTypes.onEventUseMapNeedCalculateTimeStart("Personal Favorites List", paramsMap);

            if (syncService != null) {
                try {
                    syncService.syncPersonalFavorites(CurrentUserSettings.getSettings().getCurrentMailboxId());
                } catch (Throwable error) {
                    QaLog.e(CLZ_NAME, "switchToPersonal() call sync failed: ", error);
                }
            }
            
            if (mPresenceRefresher != null) {
                mPresenceRefresher.stop();
            }
        } else if (checkedId && mMode != -2147483644) {
            //change to Company
            mMode = -2147483644;

            FlurryTypes.onEventNeedCalculateTimeEnd("Personal Favorites List");
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            FlurryTypes.onEventUseMapNeedCalculateTimeStart("Company Favorites List", paramsMap);
            
            if(mPresenceRefresher != null){
                mPresenceRefresher.start();
            }
        } else {
            return;
        }

        // Edit mode is left and the old cursor dropped before requerying, so old-mode rows are not
        // shown under the new mode. The bitmap cache is emptied while holding its lock so photos
        // from the old mode are not reused.
        cancelEditMode();
        setEmptyText(mMode);

        // The old cursor is detached from the adapter and closed before requery; onQueryComplete
        // swaps in the new one.
        if (mAdapter.getCursor() != null) {
            mAdapter.changeCursor(null);
        }
        synchronized (((FavoritesAdapter)mAdapter).mBitmapCache) {
            ((FavoritesAdapter)mAdapter).mBitmapCache.clear();
        }

        startQuery(mMode);
    }

    protected void setEmptyText(int mode) {
        // The mode argument does not change the result; both modes show the noFavorites text.
        mEmtytext.setText(getText(R.string.noFavorites));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        try {
            // The menu position is reduced by one for the banner. In company mode the uri points
            // at extension record menuInfo.id. In personal mode the row's contact id (column 5),
            // its name (column 1, or the no-name string) and its number (column 3) are read, and
            // the uri points at the contact.
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            final long mailboxID = CurrentUserSettings.getSettings().getCurrentMailboxId();
            Uri uri = null;
            long personContactId = 0;
            String displayName = null;
            String phoneNumber = "";
            Cursor favoriteCursor = null;
            if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
                uri = UriHelper.getUri("extensions", mailboxID, menuInfo.id);
                favoriteCursor = (Cursor)getListAdapter().getItem(menuInfo.position - 1);
            } else {
                favoriteCursor = (Cursor)getListAdapter().getItem(menuInfo.position - 1);
                personContactId = favoriteCursor.getLong(5);
                String noDataString = getString(R.string.contact_no_name);
                if (!favoriteCursor.isNull(1)) {
                    displayName = favoriteCursor.getString(1);
                } else {
                    displayName = noDataString;
                }
                uri = ContentUris.withAppendedId(ContactsUtils.Uri_People, personContactId);

                phoneNumber = favoriteCursor.getString(3);
            }

            if (favoriteCursor == null) {
                return false;
            }
            // Item ids match setPersonalContextMenu: 1 view, 2 call, 7 remove, 8 e-mail, 9 text,
            // 10 fax. Any other id, and any exception, ends in false.
            switch (item.getItemId()) {

                case 1: {
                    if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
                        return viewCompanyItem(uri, 1);
                    } else {
                        return viewItemInfo("" + personContactId, false, displayName, phoneNumber, 1);
                    }
                }

                case 7:
                    // For a cursor adapter menuInfo.id is the row's _id, which is used as the
                    // record id to remove.
                    return deleteFromFavorite(menuInfo.id, mailboxID);

                case 2: {
                    return callItem(favoriteCursor);
                }
                case 8: {
                    QaLog.d(CLZ_NAME, "User: EMail");
                    final long contactId = favoriteCursor.getLong(5);
                    return sendEmail(favoriteCursor, contactId);
                }
                case 9: {
                    return sendText(favoriteCursor);
                }
                case 10: {
                    return sendFax(favoriteCursor);
                }
            }
        } catch (Throwable error) {
            QaLog.e(CLZ_NAME, " onContextItemSelected error: " + error.getMessage());
        }
        return false;
    }

    private boolean deleteFromFavorite(long menuId, long mailboxID) {
        // Company favorites are un-starred and personal ones deleted by record id. A mode that is
        // neither does nothing but still returns true.
        if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
            QaLog.d(CLZ_NAME, "User: Extension: UnSet as Favorite");
            FlurryTypes.onEvent("Delete Favorite");
            CompanyFavorites.setAsNotFavorite(this, mailboxID, menuId);
        } else if (mMode == 1073741826) {
            QaLog.d(CLZ_NAME, "User: Remove Favorite");
            FlurryTypes.onEventWithOneParam("Delete Favorite", "Entries",
                    "Delete Favorites in Context Menu of Favorites");
            PersonalFavorites.deletePersonalFavoriteByRecordId(this, mailboxID, menuId);
        }

        return true;
    }

    private boolean viewCompanyItem(Uri uri, int pos) {
        // Does nothing outside company mode. A missing detail activity is logged instead of
        // propagating. Always returns true.
        if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
            QaLog.d(CLZ_NAME, "User: View extension");
            FlurryTypes.onEventWithOneParam("View Favorites Details", "Favorites Type", "Company");
            Intent intent = new Intent(this, CommonEventDetailActivity.class);
            intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name", getEventDetailName(pos));
            intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 6);
            intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_COMPANY_TYPE_FROM",
                "company_contact_from_favorite_list");
            intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
            intent.setData(uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException activityNotFound) {
                QaLog.e(CLZ_NAME, "viewItem(): " + activityNotFound.getMessage());
            }
        }

        return true;
    }

    private boolean callItem(Cursor favoriteCursor) {
        // The mode picks extension or personal calling, each tagged with the context-menu source
        // string.
        if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
            QaLog.d(CLZ_NAME, "User: Call extension");
            callExtension(favoriteCursor, "Select Call in Context Menu of Favorites");
        } else if (mMode == 1073741826) {
            QaLog.d(CLZ_NAME, "User: Call favorite");
            callFavorite(favoriteCursor, "Select Call in Context Menu of Favorites");
        }

        return true;
    }

    private boolean sendText(Cursor favoriteCursor) {
        if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
            QaLog.d(CLZ_NAME, "User: send text to extension");
            sendTextToExtension(favoriteCursor, "Tap Text Icon in Favorites Screen");
        } else {
            QaLog.d(CLZ_NAME, "User: send text to person contact");
            sendTextToPersonFavorite(favoriteCursor);
        }
        return true;
    }

    private boolean sendFax(Cursor favoriteCursor) {
        // Fax permission is checked first, so an account without fax-out sees that alert even on
        // the company tab. Extensions are refused as recipients, and only personal favorites reach
        // the fax screen.
        if (!UserInfo.isFaxOutAllowed(this)) {
            FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(this);
        } else if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
            FaxOutAlertDialog.showInvalidRecipientAlertDialog(this);
        } else {
            QaLog.d(CLZ_NAME, "User: send fax to personal contact");
            sendFaxToPersonFavorite(favoriteCursor);
        }
        return true;
    }

    protected void callFavorite(Cursor favoriteCursor, String fromString) {
        // In Favorite.PROJECTION column 2 is original_number and column 1 display_name, so the
        // number dialed is the one originally stored.
        String number = favoriteCursor.getString(2);
        String name = favoriteCursor.getString(1);
        mRingOutAgent.setActivityFrom(fromString);
        mRingOutAgent.call(number, name);

    }

    protected void sendTextToPersonFavorite(Cursor favoriteCursor) {
        String number = favoriteCursor.getString(2);
        String name = favoriteCursor.getString(1);
        mNewMsgAgent.createNewMessage(number, name, "Select Send Fax in Context Menu of Favorites");
    }

    protected void sendFaxToPersonFavorite(Cursor favoriteCursor) {
        // Each field is read from the personal projection: contact_id 5, lookup_key 9, phone_id 6,
        // display_name 1 and original_number 2.
        FaxOutAgentItem faxout_item = new FaxOutAgentItem();
        faxout_item.contact_id = favoriteCursor.getLong(5);
        faxout_item.lookup_key = favoriteCursor.getString(9);
        faxout_item.phone_id = favoriteCursor.getLong(6);
        faxout_item.name = favoriteCursor.getString(1);
        faxout_item.to_number = favoriteCursor.getString(2);
        mFaxOutAgent.faxOutStartActivity(faxout_item, "Select Send Fax in Context Menu of Favorites");
    }

    protected void setPersonalContextMenu(ContextMenu menu, Cursor cursor) {
        // A contact id of -1 leaves out View and Send Email. Send Email also needs at least one
        // e-mail address on the contact. Text and fax items depend on account permissions.
        final long rawContactId = cursor.getLong(5);
        menu.add(0, 2, 0, R.string.menu_call);
        if (TextPermissionControl.getInstance().isSendTextIconShow(this)) {
            menu.add(0, 9, 0, R.string.menu_sendText);
        }
        if (FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(this)) {
            menu.add(0, 10, 0, R.string.send_fax);
        }
        if (rawContactId != -1) {
            menu.add(0, 1, 0, R.string.menu_viewContact);
        }
        menu.add(0, 7, 0, R.string.menu_removeStar);
        if(rawContactId!=-1) {
            List<Cont.Acts.EmailContact> emails = Cont.acts().getEmailAddresses(this, rawContactId);
            if (emails.size()>0) {
                menu.add(0, 8, 0, R.string.menu_sendEmail);
            }
        }
    }

    @Override
    protected CharSequence getMenuTitle(AdapterView.AdapterContextMenuInfo info) {
        // The title comes from the pressed row's name view, reached through the
        // ContactListItemCache tag set in newView. If the row or its name view is missing, null is
        // returned and the case is logged.
        CharSequence title = null;
        if (info.targetView == null) {
            MktLog.e(CLZ_NAME, "getMenuTitle: info.targetView == null");
        } else {
            ContactListItemCache views = (ContactListItemCache)info.targetView.getTag();
            if (views.nameView == null) {
                MktLog.e(CLZ_NAME, "getMenuTitle: views.nameView == null");
            } else {
                title = views.nameView.getText();
            }
        }
        return title;
    }

    public void onRightButtonClicked() {
        // In edit mode the right button shows cancel (see changeLeftButtonStatus), so pressing it
        // leaves edit mode and reloads from the provider without calling updateData. Outside edit
        // mode it opens the add/edit dropdown, or goes straight to adding when there are no rows
        // to edit.
        FavoritesAdapter cAdapter = (FavoritesAdapter)mAdapter;
        if (cAdapter.getEditable() == true) {
            //done button on edit mode
            cancelEditMode();
            setEmptyText(mMode);

            if (mAdapter.getCursor() != null) {
                mAdapter.changeCursor(null);
            }
            synchronized (((FavoritesAdapter)mAdapter).mBitmapCache) {
                ((FavoritesAdapter)mAdapter).mBitmapCache.clear();
            }
            startQuery(mMode);
        } else {
            //on more menu
            mRCMListView.cancelRemoveMode(false);
            Cursor c = cAdapter.getCursor();
            if (c != null && c.getCount() > 0) {
                showDropMenu();
            } else {
                onAddANewFavorites();
            }
        }
    }

    @Override
    public void onLeftButtonClicked() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mPresenceRefresher != null){
            mPresenceRefresher.stop();
        }
        if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
            FlurryTypes.onEventNeedCalculateTimeEnd("Company Favorites List");
        } else {
            FlurryTypes.onEventNeedCalculateTimeEnd("Personal Favorites List");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mChangeMainTabReceiver != null) {
            unregisterReceiver(mChangeMainTabReceiver);
        }
        if (mPresenceRefresher != null) {
            mPresenceRefresher.destroy();
            mPresenceRefresher = null;
        }
        if (mPresenceDataStore != null) {
            mPresenceDataStore.removeOnChangeListener(mPresenceChangeListener);
            mPresenceDataStore = null;
        }
    }

    private void onAddANewFavorites() {
        Intent intent = new Intent(this, AddFavoritesActivity.class);
        FlurryTypes.onEvent("Tap add favorite icon");
        FlurryTypes.onEventWithOneParam("Add Favorites", "Entries",
                "Tap Add Favorites Button in Favorites Screen");
        if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
            intent.setAction("com.ringcentralapp.android.intent.action.LIST_EXTENSIONS");
        } else {
            intent.setAction("com.ringcentralapp.android.intent.action.LIST_CONTACTS") ;
        }
        startActivity(intent);
    }

    @Override
    public void onMenuButtonClicked() {
        // Open remove mode is closed before the main menu is requested by broadcast.
        if (mRCMListView != null && mRCMListView.isRemoveMode()) {
            mRCMListView.cancelRemoveMode(false);
        }
        sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU"));
    }

    @Override
    public void onBackPressed() {
        // In edit mode back behaves like the cancel button. Otherwise it first closes remove mode.
        // Next it hands back to the IxleVan parent when hosted there. Only without such a parent
        // does it log an analytics event and finish this activity.
        if (getFavoritesAdapter().getEditable() == true) {
            //done button on edit mode
            cancelEditMode();
            setEmptyText(mMode);

            if (mAdapter.getCursor() != null) {
                mAdapter.changeCursor(null);
            }
            synchronized (((FavoritesAdapter)mAdapter).mBitmapCache) {
                ((FavoritesAdapter)mAdapter).mBitmapCache.clear();
            }
            startQuery(mMode);
        } else {
            if (mRCMListView != null && mRCMListView.isRemoveMode()) {
                mRCMListView.cancelRemoveMode(true);
            } else {
        		Activity parent = getParent();
        		if (parent != null && parent instanceof IxleVan) {
        			((IxleVan)getParent()).onBackPressed();
        		} else {
        			addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        			super.onBackPressed();
        		}
            }
        }
    }

    /**
     * Runs on a new thread and builds one batch. Each removed id is deleted in personal mode or
     * gets starred 0 in company mode. Each remaining id gets sort equal to its index, so remained
     * [42, 7, 13] gives sort 0, 1 and 2. Failures are only logged, and mMode is read when the
     * thread runs.
     */
    private void updateData(final List<Long> remained, final List<Long> removed) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                Uri psUri = UriHelper.getUri("favorites",
                    CurrentUserSettings.getSettings().getCurrentMailboxId());
                Uri extUri = UriHelper.getUri("extensions",
                    CurrentUserSettings.getSettings().getCurrentMailboxId());

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                for (int i = 0; i < removed.size(); i++) {
                    if ((mMode & 0x80000000) != Integer.MIN_VALUE) {
                        ops.add(ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(psUri, removed.get(i).longValue())).build());
                    } else {
                        ops.add(ContentProviderOperation
                            .newUpdate(ContentUris.withAppendedId(extUri, removed.get(i).longValue()))
                            .withValue("starred", 0).build());
                    }
                }
                for (int j = 0; j < remained.size(); j++) {
                    if ((mMode & 0x80000000) != Integer.MIN_VALUE) {
                        ops.add(ContentProviderOperation
                            .newUpdate(ContentUris.withAppendedId(psUri, remained.get(j).longValue()))
                            .withValue("sort", j).build());
                    } else {
                        ops.add(ContentProviderOperation
                            .newUpdate(ContentUris.withAppendedId(extUri, remained.get(j).longValue()))
                            .withValue("sort", j).build());
                    }
                }
                try {
                    // All operations go to this one authority in a single applyBatch call.
                    getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
                } catch (RemoteException e) {
                    MktLog.e(CLZ_NAME, "update data error", e);
                } catch (OperationApplicationException e) {
                    MktLog.e(CLZ_NAME, "update data error", e);
                }

            }

        }).start();
    }

    /**
     * Shows the top right menu with the add and edit items.
     */
    private void showDropMenu() {
        // The list is rebuilt on every call, and each item's id is one of the two constants the
        // dropdown listener switches on.
        mTopMenuList = new ArrayList<RMenuWindow.DropdownMenu.TopMenuItem>();
        mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(getString(R.string.favorite_top_right_menu_add), type_favorite_top_right_menu_add));
        mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(getString(R.string.favorite_top_right_menu_edit), type_favorite_top_right_menu_edit));

        if (mTopMenuList != null && !mTopMenuList.isEmpty()) {
            mDropdownMenu.setDropdownList(mTopMenuList);
            mDropdownMenu.show();
        }
    }

    /**
     * Handles the item the user selects in the top right menu.
     */
    private void setDropdownMenuOnDropdownClickListener() {
        mDropdownMenu.setOnDropdownClickListener(getWindow(), new RMenuWindow.DropdownMenu.OnDropdownClickListener() {
            @Override
            public void onDropdownClick(RMenuWindow.DropdownMenu view, int which) {
                // Ids other than the two constants are ignored.
                switch (which) {
                case type_favorite_top_right_menu_add:
                    onAddANewFavorites();
                    break;
                case type_favorite_top_right_menu_edit:
                    onEditFavorites();
                    break;
                }
            }
        });
    }

    private boolean getEditable() {
         return getFavoritesAdapter().getEditable();
    }
    
    /**
     * Ignored when opened for RingOut. Setting the adapter editable clears the checked set. The
     * header switches to cancel, the drag-sort list replaces the plain list and the save/delete
     * bar appears. Presence refreshing stops while editing, and the parent's tab bar is hidden
     * through its tab_manager view; if that view cannot be found the case is only logged.
     */
    private void onEditFavorites() {
        if (!isFromRingOut) {
            mIsInEditMode = true;
            getFavoritesAdapter().setEditable(true);
            changeLeftButtonStatus(false);
            mRCMListView.setVisibility(View.GONE);
            mDragableListView.setVisibility(View.VISIBLE);
            mEditControls.setVisibility(View.VISIBLE);
            if(mPresenceRefresher != null){
                mPresenceRefresher.stop();
            }
            Activity parent = getParent();
            if (parent == null) {
                MktLog.e(CLZ_NAME, " favorites.getParent() = null ");
            } else {
                ActivityManager activityManager = (ActivityManager) parent.findViewById(R.id.tab_manager);
                if (activityManager == null) {
                    MktLog.e(CLZ_NAME, " favorites.ActivityManager = null ");
                } else {
                    activityManager.hideMenuBar();
                }
            }
        }
    }
    
    private void cancelEditMode() {
        // Undoes onEditFavorites only while edit mode is active. This lets resume, every query
        // result, tab switches, save and delete all call it freely. It restarts the presence
        // refresher when one exists.
        if (!isFromRingOut && mIsInEditMode) {
            mIsInEditMode = false;
            getFavoritesAdapter().setEditable(false);
            changeLeftButtonStatus(true);
            mEditControls.setVisibility(View.GONE);
            mDragableListView.setVisibility(View.GONE);
            mRCMListView.setVisibility(View.VISIBLE);
            if (mPresenceRefresher != null) {
                mPresenceRefresher.start();
            }
            Activity parent = getParent();
            if (parent == null) {
                MktLog.e(CLZ_NAME, " favorites.getParent() = null ");
            } else {
                ActivityManager activityManager = (ActivityManager) parent.findViewById(R.id.tab_manager);
                if (activityManager == null) {
                    MktLog.e(CLZ_NAME, " favorites.ActivityManager = null ");
                } else {
                    activityManager.showMenuBarImmediately();
                }
            }
        }
    }
    
    private FavoritesAdapter getFavoritesAdapter() {
        return (FavoritesAdapter)mAdapter;
    }

    /**
     * true restores the normal header: left button hidden, menu button shown, and the right slot
     * chosen by row count through setRightMenu (zero rows shows the add text). false is the
     * edit-mode header: the menu button becomes invisible and the right text button shows cancel.
     */
    void changeLeftButtonStatus(boolean menu) {
        if (!isFromRingOut) {
            if (menu) {
                header.setLeftVisibility(View.GONE);
                header.setMenuButtonVisibility(View.VISIBLE);
                Cursor c = ((FavoritesAdapter)mAdapter).getCursor();
                if (c != null && c.getCount() > 0) {
                    setRightMenu(false);
                } else {
                    setRightMenu(true);
                }
            } else {
                header.setMenuButtonVisibility(View.INVISIBLE);
                header.setRightText(R.string.cancel);
                header.setRightEnabled(true);
                header.setRightVisibility(View.VISIBLE);
                header.setRightImageVisibility(View.GONE);
                header.requestLayout();
            }
        }
    }
    private class InterceptTouchEventListener implements LinearLayoutEx.InterceptTouchEventListener {

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Returning false lets every touch pass on to the child views.
            return false;
        }
    }

    InterceptTouchEventListener mInterceptTouchEventListener = new InterceptTouchEventListener();

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            // Drops onto the same position are ignored. Otherwise the adapter moves the row, and
            // the new order is only written when the save button calls applyOrderChanges.
            if (from != to) {
                ((FavoritesAdapter)mAdapter).drop(from, to);
            }
        }
    };

    /**
     * Made in onCreate, so query results are delivered back on the main thread.
     */
    protected final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // Loading is turned off before the null checks so a null result still ends the loading
            // state.
            setLoading(false);
            
            if (cursor == null || mAdapter == null ) {
                return;
            }
                
            // If the activity is finishing, the cursor is closed here because no adapter will take
            // it.
            if (!isFinishing()) {
                mAdapter.setLoading(false);
                // Any query result ends edit mode, which is why the presence listener avoids
                // requerying while editing.
                cancelEditMode();
                mHidePresence = isHidePresence(cursor);
                
                // refresh presences right away when favorites were added
                Cursor oldCursor = mAdapter.getCursor();
                // A result with more rows than the current cursor means favorites were added. For
                // example, 3 rows before and 4 now triggers an immediate presence refresh.
                if (oldCursor != null && mPresenceRefresher != null) {
                    if (oldCursor.getCount() < cursor.getCount()) {
                        mPresenceRefresher.startAtOnce();
                    }
                }
                
                // changeCursor closes the previous cursor, so it must come after the count
                // comparison that still reads it.
                mAdapter.changeCursor(cursor);

				if (cursor.getCount() == 0) {
					mEmtytext.setVisibility(View.VISIBLE);
					setEmptyText(mMode);
				} else {
					mEmtytext.setVisibility(View.INVISIBLE);
				}
				
				if (!isFromRingOut) {
					 changeLeftButtonStatus(true);
				}
            } else {
                cursor.close();
            }
            // Runs on both paths and checks the list's adapter, so when rows exist the INVISIBLE
            // set above is replaced by GONE.
            if (mEmtytext != null) {
                if (mRCMListView.getAdapter().isEmpty()) {
                    mEmtytext.setVisibility(View.VISIBLE);
                } else {
                    mEmtytext.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Row adapter shared by both lists. It holds the edit flag and mItemsForDelete, the column 0
     * record ids the user has checked.
     */
    protected final class FavoritesAdapter extends BaseContactsActivity.BaseContactsAdapter {

        public FavoritesAdapter() {
            super(FavoritesListActivity.this, R.layout.favorites_list_item_photo);
        }

        private boolean mEditable = false;

        ArrayList<Long> mItemsForDelete = new ArrayList<Long>();

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each new row gets a ContactListItemCache tag, read by bindView and getMenuTitle.
            // Company rows hide photo and spacer; personal rows hide presence and show the photo.
            // Because this depends on mMode, getItemViewType keys recycling on the mode.
            final View view = super.newView(context, cursor, parent);

            final ContactListItemCache cache = new ContactListItemCache();
            cache.nameView = (TextView)view.findViewById(R.id.name);
            cache.typeView = (TextView)view.findViewById(R.id.type);
            cache.photoView = (ImageView)view.findViewById(R.id.photo);
            cache.arrow = (ImageView)view.findViewById(R.id.arrow);
            cache.drag = (ImageView)view.findViewById(R.id.dragButton);
            cache.delete = (ImageView)view.findViewById(R.id.deleteIcon);
            cache.delBtn = (Button)view.findViewById(R.id.deleteButton);
            cache.presenceView = (ImageView)view.findViewById(R.id.presence_imageview);

            cache.spaceView = view.findViewById(R.id.place_without_divider);
            cache.clickableControlsContainer = view.findViewById(R.id.clickable_controls_container);

            view.setTag(cache);

            if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
                cache.spaceView.setVisibility(View.GONE);
                cache.photoView.setVisibility(View.GONE);
            } else if (mMode == 1073741826) {
                cache.presenceView.setVisibility(View.GONE);
                cache.spaceView.setVisibility(View.VISIBLE);
                cache.photoView.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ContactListItemCache cache = (ContactListItemCache)view.getTag();
            // A column 5 value of -1 hides the arrow and the checkbox image, though edit mode
            // shows the checkbox again below. RingOut screens never show the arrow.
            final long contactId = cursor.getLong(5);
            if (isFromRingOut) {
                cache.arrow.setVisibility(View.GONE);
            } else {
                cache.arrow.setVisibility(contactId == -1 ? View.INVISIBLE : View.VISIBLE);
            }
            cache.delete.setVisibility(contactId == -1 ? View.INVISIBLE : View.VISIBLE);

            long key = 0;
            if ((mMode & 0x80000000) == Integer.MIN_VALUE) {

                // Company rows take the name from column 2 and the extension number from column 4,
                // shown after the extension label through Html.fromHtml. The arrow opens the
                // extension record with the row's column 0 id.
                final String displayName = cursor.getString(2);
                final String phoneNumber = cursor.getString(4);

                String showtype = getString(R.string.phone_tag_extension) + " " + phoneNumber;

                cache.nameView.setText(displayName);
                cache.typeView.setText(Html.fromHtml(showtype));
                setPresenceView(cache, cursor);

                key = cursor.getLong(0);
                final long position = key;
                cache.arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        viewCompanyItem(UriHelper.getUri("extensions",
                            CurrentUserSettings.getSettings().getCurrentMailboxId(), position), 0);
                    }
                });

            } else {
                String displayName = null;
                String phoneNumber = null;
                ContactPhoneNumber ph = null;
                String showtype = null;
                String typeTag = null;
                try {
                    // Personal rows show original_number in local canonical form after the phone
                    // type label. For a custom type with a non-null label column, the label
                    // replaces the type tag, so a label "Boat" shows "Boat" before the number. A
                    // null name shows the no-name string. A read failure is logged and leaves the
                    // row partly bound.
                    phoneNumber = cursor.getString(2);
                    ph = new ContactPhoneNumber(phoneNumber);
                    key = cursor.getLong(0);
                    String noDataString = getString(R.string.contact_no_name);
                    if (!cursor.isNull(1)) {
                        displayName = cursor.getString(1);
                    } else {
                        displayName = noDataString;
                    }

                    long type = cursor.getLong(4);
                    typeTag = Cont.acts().getPhoneNumberTag(context, type);

                    String phoneNumberInfo = ph != null ? ph.getLocalCanonical() : phoneNumber;
                    if (Cont.acts().isCustomTagPhoneNumber(context, type)) {
                        String customLabel = cursor.getString(8);
                        if (customLabel != null) {
                            typeTag = customLabel;
                        }
                    }
                    showtype = typeTag + " " + phoneNumberInfo;

                    final String name = displayName;
                    final String number = phoneNumber;
                    cache.nameView.setText(name);
                    cache.typeView.setVisibility(View.VISIBLE);
                    cache.typeView.setText(showtype);

                    if (mDisplayPhotos) {
                        // Column 7 is photo_id in the personal projection.
                        setContactPhoto(cursor, cache.photoView, 7);
                    }
                    cache.arrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View paramView) {
                            viewItemInfo("" + contactId, false, name, number, 0);
                        }
                    });

                } catch (Throwable error) {
                    QaLog.e(CLZ_NAME, "favorite reading failed: ", error);
                }
            }

            // In edit mode the checkbox image shows whether this row's key is checked, and the
            // arrow and per-row delete button are hidden. Listeners are rebound to this row's key
            // on every bind because row views are recycled.
            if (mEditable == true) {

                if (cache.delete.getVisibility() != View.VISIBLE) {
                    cache.delete.setVisibility(View.VISIBLE);
                }
                if (cache.arrow.getVisibility() != View.GONE) {
                    cache.arrow.setVisibility(View.GONE);
                }
                if (cache.delBtn.getVisibility() != View.GONE) {
                    cache.delBtn.setVisibility(View.GONE);
                }

                if (mItemsForDelete.contains(key)) {
                    cache.delete.setImageResource(R.drawable.icon_checkbox_checked);
                } else {
                    cache.delete.setImageResource(R.drawable.icon_checkbox_unchecked);
                }

                setDelBtnListener(cache.clickableControlsContainer, cache.delBtn, key);
            } else {
                // Outside edit mode the arrow returns only for rows with a contact id and not for
                // RingOut, and the drag, checkbox and delete controls are hidden.
                if (cache.arrow.getVisibility() != View.VISIBLE && contactId != -1 && !isFromRingOut) {
                    cache.arrow.setVisibility(View.VISIBLE);
                }

                if (cache.drag.getVisibility() != View.GONE) {
                    cache.drag.setVisibility(View.GONE);
                }
                if (cache.delete.getVisibility() != View.GONE) {
                    cache.delete.setVisibility(View.GONE);
                }
                if (cache.delBtn.getVisibility() != View.GONE) {
                    cache.delBtn.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // View types follow the mode, so a view built for one mode is not recycled into the
            // other. -1 matches AdapterView's ignore type, whose views are not recycled.
            switch (mMode) {
            case 1073741826:
                return 0;
            case -2147483644:
                return 1;
            default:
                return -1;

            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        private void setDelBtnListener(final View clickableControlsContainer, final Button delBtn, final long key) {
            clickableControlsContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the row area toggles the key's checked state. Because key is a long,
                    // remove(key) boxes it and calls remove(Object), not removal by index. The
                    // label and list are refreshed so the checkbox redraws.
                    if (mItemsForDelete.contains(key)) {
                        mItemsForDelete.remove(key);
                    } else {
                        mItemsForDelete.add(key);
                    }
                    updateDeleteButton();
                    mAdapter.notifyDataSetChanged();
                }
            });
            delBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The per-row delete button acts only on a checked key: it removes the row
                    // from the adapter, then unchecks the key.
                    if (mItemsForDelete.contains(key)) {
                        if (onDelete(key)) {
                            mItemsForDelete.remove(key);
                        }
                    }
                    updateDeleteButton();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        public void setEditable(boolean value) {

            // Every change of editing state clears the checked set and refreshes the delete label
            // and rows.
            mEditable = value;
            mItemsForDelete.clear();
            updateDeleteButton();
            notifyDataSetChanged();
        }

        public boolean getEditable() {
            return mEditable;
        }


        private void updateDeleteButton() {
            // When something is checked the count is appended, so three checked keys give the
            // delete text followed by " 3". The button is disabled while the set is empty.
            mDeleteButton.setText(getResources().getString(R.string.delete)
                + (mItemsForDelete.size() > 0 ? " " + mItemsForDelete.size() : ""));
            mDeleteButton.setEnabled(mItemsForDelete.size() > 0);
        }

        public void deleteSelectedItems() {
            // Removals are collected first and applied after the loop, since removing from
            // mItemsForDelete while iterating it would throw ConcurrentModificationException. Keys
            // whose row is not found stay checked.
            ArrayList<Long> deletedItems = new ArrayList<Long>();
            for (Long key: mItemsForDelete) {
                if (onDelete(key)) {
                    deletedItems.add(key);
                }
            }
            for (Long deletedItemKey: deletedItems) {
                mItemsForDelete.remove(deletedItemKey);
            }

            updateDeleteButton();
            notifyDataSetChanged();
        }
        
        private void setPresenceView(ContactListItemCache cache, Cursor cursor){
            // Presence is hidden, with the spacer shown instead, when presence is unsupported,
            // while editing, or when no row of the last result had presence. A row without
            // presence keeps its column INVISIBLE so names stay aligned.
            if (!UserInfo.isSupportPresence(FavoritesListActivity.this) || mEditable == true || mHidePresence) {
                cache.presenceView.setVisibility(View.GONE);
                cache.spaceView.setVisibility(View.VISIBLE);
            } else {
                cache.presenceView.setVisibility(View.VISIBLE);
                cache.spaceView.setVisibility(View.GONE);
                long extMailboxId = cursor.getLong(8);
                PresenceInfo presence = PresenceDataStore.getInstance().getPresenceInfo(extMailboxId);
                if(presence == null){
                    cache.presenceView.clearAnimation();
                    cache.presenceView.setVisibility(View.INVISIBLE);
                } else {
                    cache.presenceView.setVisibility(View.VISIBLE);
                    cache.presenceView.setImageResource(PresenceIndicatorHelper.getPresenceDrawable(presence));
                    // Ringing while available makes the icon blink: alpha fades from 1 to 0 over
                    // 500 ms and back, forever. Other states clear the animation so a recycled
                    // view does not keep blinking.
                    if("Ringing".equalsIgnoreCase(presence.telephonyStatus)
                        &&"Available".equalsIgnoreCase(presence.presenceStatus)){
                        Animation animation = new AlphaAnimation(1.0f, 0f);
                        animation.setDuration(500);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setRepeatMode(Animation.REVERSE);
                        cache.presenceView.startAnimation(animation);
                    }else{
                        cache.presenceView.clearAnimation();
                    }
                }
            }
        }
    }

    /**
     * Finds the list index of the record id and removes it from the adapter; false means the id is
     * not in the current list.
     */
    boolean onDelete(long key) {
        int position = getPosition(key);
        if (position != -1) {
            mAdapter.remove(position);
            return true;
        }
        return false;
    }

    /**
     * Walks getCursorPositions, where element i is the cursor row shown at list index i, comparing
     * column 0 with the key. For positions [2, 0, 1] and a key equal to row 0's id the result is
     * 1; the result is -1 when the key is absent. The cursor is left on the last row checked.
     */
    int getPosition(long key) {
        int position = -1;
        FavoritesAdapter adapter = getFavoritesAdapter();
        Cursor cursor = adapter.getCursor();
        int columName = 0;

        ArrayList<Integer> listPos = getFavoritesAdapter().getCursorPositions();
        for (int i = 0; i < listPos.size(); i++) {
            int curPos = listPos.get(i);
            cursor.moveToPosition(curPos);
            if (key == cursor.getLong(columName)) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Record ids are collected in on-screen order by following the list-to-row positions, so
     * updateData gives the top row sort 0. Nothing is removed here. A null or empty cursor writes
     * nothing but still leaves edit mode.
     */
    private void applyOrderChanges() {
        FavoritesAdapter adapter = getFavoritesAdapter();
        Cursor cursor = adapter.getCursor();
        ArrayList<Integer> listPos = getFavoritesAdapter().getCursorPositions();
        ArrayList<Long> remained = new ArrayList<Long>();

        if (cursor != null && cursor.getCount() != 0) {
            for (int i = 0; i < listPos.size(); i++) {
                cursor.moveToPosition(listPos.get(i));
                remained.add(cursor.getLong(0));
            }
        }
        updateData(remained, new ArrayList<Long>());

        cancelEditMode();
    }

    /**
     * Runs after deleteSelectedItems has removed rows from the adapter. Every cursor row whose
     * getListPosition is -1 is no longer listed, and its id goes to updateData as removed. For
     * example, with four rows and row 2 removed, only row 2's id is deleted or un-starred.
     */
    private void applyDeleteChanges() {
        FavoritesAdapter adapter = getFavoritesAdapter();
        Cursor cursor = adapter.getCursor();
        ArrayList<Long> deleted = new ArrayList<Long>();

        if (cursor != null && cursor.getCount() != 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                if (-1 == adapter.getListPosition(i)) {
                    deleted.add(cursor.getLong(0));
                }
            }
        }
        updateData(new ArrayList<Long>(), deleted);
        cancelEditMode();
    }

    public static final class Favorite {
        /**
         * This column order defines the numeric cursor indexes used in personal mode: 0 _id, 1
         * display_name, 2 original_number, 3 normalized_number, 4 type, 5 contact_id, 6 phone_id,
         * 7 photo_id, 8 label, 9 lookup_key.
         */
        public static final String[] PROJECTION = { "_id", "display_name",
                "original_number", "normalized_number",
                "type", "contact_id", "phone_id",
                "photo_id", "label",
                "lookup_key" };
    }

    /**
     * View holder that newView stores as each row's tag.
     */
    protected static final class ContactListItemCache {
        public TextView nameView;
        public TextView typeView;
        public ImageView photoView;
        public ImageView arrow;
        public ImageView drag;
        public ImageView presenceView;
        public ImageView delete;
        public Button delBtn;
        public View spaceView;
        public View clickableControlsContainer;
    }
    
    @Override
    protected Cursor getCursorByPosition(AdapterView.AdapterContextMenuInfo menuInfo) {
        // Subtracts one for the banner header, like the click and context-menu handlers.
        Cursor cursor = (Cursor)getListAdapter().getItem(menuInfo.position - 1);
        return cursor;
    }
    
    private class ChangeMainTabReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED".equals(action)) {
                String tabTag = intent.getStringExtra("TAB_TAG");
                // Leaving the favorites tab stops presence polling; onResume or a switch to
                // company starts it again. Any tab change while editing ends edit mode and
                // reloads, so unsaved edits are not kept.
                if (!IxleVan.MainActivities.Favorites.toString().equals(tabTag)) {
                    if (mPresenceRefresher != null) {
                        mPresenceRefresher.stop();
                    }
                }
                
                if (mIsInEditMode) {
                    cancelEditMode();
                    startQuery(mMode);
                }
            }
        }
    }
}
