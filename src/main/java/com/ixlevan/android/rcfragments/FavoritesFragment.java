/*
 * Shows the user's favorites as a list that switches between personal favorites and starred
 * company extensions, and lets the user call, text, fax or view an entry. It also has an edit mode
 * for reordering and deleting entries. Queries run through an AsyncQueryHandler whose result
 * replaces the adapter cursor, and the mode field chooses the provider URI, how cursor columns are
 * read and which actions apply. In edit mode a drag-sort list takes the place of the normal list
 * and selections are tracked by row id; saving writes the new sort order or the removals to the
 * content provider in one batch on a background thread. Company presence comes from a shared store
 * whose listener and refresher follow the fragment lifecycle, and the chosen tab is kept in shared
 * preferences.
 */
package com.ixlevan.android.rcfragments;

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
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.contacts.AddFavoritesActivity;
import com.ixlevan.android.contacts.CompanyFavorites;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.Projections;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.faxout.FaxOutAgentItem;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.presence.FavoritePresencesRefresher;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.ContactsUtils;
import com.ixlevan.android.utils.PresenceIndicatorHelper;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.LinearLayoutEx;
import com.ixlevan.android.utils.ui.widget.RCMDragSortController;
import com.ixlevan.android.utils.ui.widget.RCMListView;
import com.ixlevan.android.utils.ui.widget.RMenuWindow;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * onCreate registers a broadcast receiver and a presence listener that onDestroy removes.
 * onViewCreated must assign both list views before the adapter is set, because setListAdapter is
 * overridden to hand the adapter to both of them.
 */
public class FavoritesFragment extends BaseContactsFragment implements NeedCheckPopUpDialogInterface,
		LorsaTecTitleBar.HeaderClickListener, RCMListView.DelConfirmListener, RCMListView.RemoveListener {
	private final static String TAG = "[RC]FavoritesFragment";
	/**
	 * Dropdown entry ids. showDropMenu adds "add" first and "edit" second, so each id equals the
	 * position that the dropdown click listener receives.
	 */
	private final int type_favorite_top_right_menu_add = 0;
	private final int type_favorite_top_right_menu_edit = 1;

	/**
	 * Public drag-sort settings. buildController and onViewCreated read them only when the
	 * controller and list are set up, so later changes do not reach an existing controller.
	 */
	public int mDragStartMode = 0;
	public boolean mRemoveEnabled = false;
	public int mRemoveMode = -1;
	public boolean mSortEnabled = true;
	public boolean mDragEnabled = true;
	private DragSortController mController;

	private DragSortListView mDragableListView;
	private RCMListView mRCMListView;
	private Button mDeleteButton;
	private Button mSaveOrderButton;
	private View mEditControls;
	/**
	 * Set by onEditFavorites and cleared by cancelEditMode together with the adapter's editable
	 * flag. The presence listener and the tab receiver read it to avoid requerying during an edit,
	 * or to end one.
	 */
	private boolean mIsInEditMode = false;
	/**
	 * True between onPause and onResume; while it is set, queryPersonal, queryExtension and the
	 * presence listener skip their queries.
	 */
	private boolean mIsPause = false;
	/**
	 * Computed in onViewCreated. When true, the saved tab is not restored and saveState writes
	 * nothing.
	 */
	private boolean mShouldDismissSavedState;
	/**
	 * These three stay null when the account does not support presence, which is why every use is
	 * null-checked.
	 */
	private PresenceDataStore mPresenceDataStore;
	private PresenceDataStore.PresenceChangeListener mPresenceChangeListener;
	private FavoritePresencesRefresher mPresenceRefresher;
	
	private RMenuWindow.DropdownMenu mDropdownMenu;
	private ArrayList<RMenuWindow.DropdownMenu.TopMenuItem> mTopMenuList;
	private ChangeMainTabReceiver mChangeMainTabReceiver;
	/**
	 * Recomputed for each query result in onQueryComplete. It is true when no row has presence
	 * info or presence is unsupported, and setPresenceView then hides the indicator.
	 */
	private boolean mHidePresence;

	/**
	 * Called when a dragged row is released. A drop at its own index is ignored, so only real
	 * moves reach the adapter's reorder.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				mAdapter.drop(from, to);
			}
		}
	};

	/**
	 * Attached to the root layout in onViewCreated.
	 */
	InterceptTouchEventListener mInterceptTouchEventListener = new InterceptTouchEventListener();

	/**
	 * Holds the column list for the personal favorites query.
	 */
	public static final class Favorite {

		/**
		 * Column order matters because the code reads personal rows by index, for example 1 for
		 * the name, 2 for the original number and 5 for the contact id.
		 */
		public static final String[] PROJECTION = { "_id", // 0
				"display_name", // 1
				"original_number", // 2
				"normalized_number", // 3
				"type", // 4
				"contact_id", // 5
				"phone_id", // 6
				"photo_id", // 7
				"label", // 8
				"lookup_key" // 9
		};

	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public FavoritesFragment() {

	}

	/**
	 * Creates the drag-sort controller for the drag-able ListView.
	 */
	public RCMDragSortController buildController(DragSortListView dslv) {

		// Grabbing the view with id dragButton starts a drag, and deleteButton is the
		// click-to-remove target. The other settings come from the public fields, so removal stays
		// off unless mRemoveEnabled is changed before this call.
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

	/**
	 * Chooses the starting mode from the launch intent action. It then creates the query handler,
	 * the presence hooks and the tab-change receiver, which onDestroy unregisters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = mActivity.getIntent();
		String action = intent.getAction();
		// An intent with any other action leaves mMode at the value it already had.
		if ("com.ringcentralapp.android.intent.action.LIST_FAVORITES".equals(action)) {
			mMode = 1073741826;
		} else if ("com.ringcentralapp.android.intent.action.LIST_EXTENSIONS_FAV".equals(action)) {
			mMode = -2147483644;
		}

		mQueryHandler = new QueryHandler(mActivity);
		
		// The presence listener requeries only when not editing and not paused. onQueryComplete
		// calls cancelEditMode, so a requery during editing would drop the user's unsaved edit.
		if (UserInfo.isSupportPresence(mActivity)) {
			mPresenceRefresher = new FavoritePresencesRefresher(mActivity);
			mPresenceDataStore = PresenceDataStore.getInstance();
			mPresenceChangeListener = new PresenceDataStore.PresenceChangeListener() {
				@Override
				public void onChanged() {
					if (!mIsInEditMode && !mIsPause && mAdapter != null) {
						startQuery(mMode);
					}
				}
			};
			mPresenceDataStore.addOnChangeListener(mPresenceChangeListener);
		}
		// Registered on the activity here and unregistered in onDestroy, so the two calls must
		// stay paired.
		mChangeMainTabReceiver = new ChangeMainTabReceiver();
		IntentFilter changeMainTabFilter = new IntentFilter("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED");
		mActivity.registerReceiver(mChangeMainTabReceiver, changeMainTabFilter);
	}

	
	/**
	 * attachToRoot is false because the fragment framework adds the returned view to the
	 * container.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = mLayoutInflater.inflate(R.layout.favorites_list_content_fragment, container, false);
		return view;
	}

	/**
	 * Wires the title bar, both list views, the edit buttons and the shared adapter, then restores
	 * the saved tab unless the launch intent asks to skip it.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The dropdown menu has to exist before its click listener is set on the next line.
		mDropdownMenu = new RMenuWindow.DropdownMenu(mActivity);
		setDropdownMenuOnDropdownClickListener();
		mRCTitleBar = (RCMainTitleBar) view.findViewById(R.id.favorites_top_tilte);
		mRCTitleBar.setButtonsClickCallback(this);
		mRCTitleBar.setRightBtnEnabled(false);
		mRCTitleBar.setCurrentScreenName("Favorites");
		mRCTitleBar.setRightVisibility(View.GONE);
		mRCTitleBar.setRightImageBtnEnabled(true);
		mRCTitleBar.setRightImageRes(R.drawable.ic_action_more);
		mRCTitleBar.setRightImageVisibility(View.VISIBLE);
		initCommon(false);
		// The controller serves as both the float-view manager and the touch listener, so drags
		// are started and drawn by the same object.
		mDragableListView = (DragSortListView) view.findViewById(R.id.dragSortListView);
		mController = buildController(mDragableListView);
		mDragableListView.setFloatViewManager(mController);
		mDragableListView.setOnTouchListener(mController);
		mDragableListView.setDragEnabled(mDragEnabled);
		mDragableListView.setDropListener(onDrop);
		Compatibility.setOverscrollFooterToListView(mDragableListView, TAG);

		// Both list views must be assigned before the overridden setListAdapter runs, because it
		// calls setAdapter on each of them.
		mRCMListView = (RCMListView) getListView();
		mRCMListView.setRemoveable(true);
		Compatibility.setOverscrollFooterToListView(mRCMListView, TAG);

		mAdapter = new FavoritesAdapter();
		setListAdapter(mAdapter);
		mDragableListView.setOnScrollListener(mAdapter);
		mRCMListView.setOnScrollListener(mAdapter);
		mRCMListView.setRemoveListener(this);

		// Deletes the checked rows from the adapter first, then applyDeleteChanges compares the
		// cursor against what remains shown and writes the removals to the provider.
		mDeleteButton = (Button) view.findViewById(R.id.delete_checked_documents);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getFavoritesAdapter().deleteSelectedItems();
				applyDeleteChanges();
			}
		});

		mSaveOrderButton = (Button) view.findViewById(R.id.done_checked_documents);
		mSaveOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyOrderChanges();
			}
		});

		mEditControls = view.findViewById(R.id.delete_controls_layout);

		LinearLayoutEx viewGroup = (LinearLayoutEx) view.findViewById(R.id.favoritesMainView);
		viewGroup.setInterceptTouchEvent(mInterceptTouchEventListener);

		// Hides the empty text when the adapter already has rows at this point.
		if (!mRCMListView.getAdapter().isEmpty() && (null != mEmtytext)) {
			mEmtytext.setVisibility(View.GONE);
		}

		// Opening with a caller-id extra marks this as a one-off visit, so the stored tab choice
		// is neither applied nor overwritten.
		mShouldDismissSavedState = (mActivity.getIntent() != null)
				&& mActivity.getIntent().hasExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");

		if (!mShouldDismissSavedState) {
			updateMode();
		}
	}

	/**
	 * Only a landscape or portrait change is passed to the dropdown menu; any other orientation
	 * value is ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mDropdownMenu.orientationChanged();
		}
	}

	@Override
	public void onFragmentSaveInstanceState(Bundle outState) {
		super.onFragmentSaveInstanceState(outState);
		// The tab is saved on both this path and onStop.
		saveState();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Stores whether the company mode is active, so that updateMode reopens the same tab. Nothing
	 * is written during logout or when the caller-id extra was present.
	 */
	private void saveState() {
		if(!mShouldDismissSavedState && !GeneralSettings.getSettings().getIsLogoutStart()) {
			SharedPreferences favoritePreferences = mActivity.getSharedPreferences("com.ringcentralapp.android.contacts.favorites",
					Context.MODE_PRIVATE);
			favoritePreferences.edit().putBoolean("isCompany", mMode == -2147483644).apply();
		}
	}

	/**
	 * The list asks for confirmation before a swipe removal. Cancel, back or dismissal ends remove
	 * mode, and only the positive button passes pos on to the list.
	 */
	public void onDelConfirm(View item, final int pos) {
		RcAlertDialog.getBuilder(mActivity).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mRCMListView.cancelRemoveMode(true);
			}
		}).setTitle(R.string.favorite_del_dialog_title).setMessage(R.string.favorite_del_dialog_message)
				.setIcon(R.drawable.symbol_exclamation).setPositiveButton(R.string.dialog_btn_remove, new DialogInterface.OnClickListener() {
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

	/**
	 * @param which: 0- click from in-line button 1- click from context menu
	 * @return event name
	 */
	private String getEventDetailName(int which) {
		String eventName;

		// The sign bit marks the company mode: -2147483644 has it set and 1073741826 does not, so
		// this branch is the personal case.
		if ((mMode & 0x80000000) != Integer.MIN_VALUE) {
			if(which == 0) {
				eventName = "Favoirtes -> Personal -> Right Arrow Icon";
			} else {
				eventName = "Favoirtes -> Personal -> Context Menu -> View";
			}
		} else {
			if(which == 0) {
				eventName = "Favoirtes -> Company -> Right Arrow Icon";
			} else {
				eventName = "Favoirtes -> Company -> Context Menu -> View";
			}
		}
		return eventName;
	}

	/**
	 * RemoveListener callback. Column 0 of the row holds the record id that deleteFromFavorite
	 * removes for the current mailbox.
	 */
	public void remove(int which) {
		long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
		Cursor cursor = (Cursor) getListAdapter().getItem(which);
		long _id = cursor.getLong(0);
		if (cursor != null) {
			deleteFromFavorite(_id, mailboxId);
		}
	}

	/**
	 * Both the drag-sort list and the normal list get the same adapter, so edit mode and normal
	 * mode show the same cursor and row order.
	 */
	@Override
	public void setListAdapter(ListAdapter adapter) {
		mDragableListView.setAdapter(adapter);
		mRCMListView.setAdapter(adapter);
		super.setListAdapter(adapter);
	}

	/**
	 * Clears the pause flag before anything else so that queries started from here or by listeners
	 * are not skipped. It also resets remove and edit mode and starts the timing event for the tab
	 * shown.
	 */
	@Override
	public void onResume() {
		mIsPause = false;
		super.onResume();

		if (!mRCMListView.isFocused()) {
			mRCMListView.requestFocus();
		}

		// Only the personal mode triggers a sync; a failure is logged and does not stop the
		// resume.
		if (syncService != null && mMode == 1073741826) {
			try {
				syncService.syncPersonalFavorites(CurrentUserSettings.getSettings()
						.getCurrentMailboxId());
			} catch (Throwable tr) {
				QaLog.e(TAG, "onResume() call sync failed: ", tr);
			}
		}
		mJustCreated = true;

		mRCMListView.cancelRemoveMode(false);

		cancelEditMode();
		
		if (mRCTitleBarWithDropDownFilter.getCurrentIndex() == 0) {
			HashMap<String, String> params = new HashMap<>();
			FlurryTypes.onEventUseMapNeedCalculateTimeStart("Personal Favorites List", params);
		} else {
			HashMap<String, String> params = new HashMap<>();
			FlurryTypes.onEventUseMapNeedCalculateTimeStart("Company Favorites List", params);
		}
		// The presence refresher runs only for company extensions.
		if (mMode == -2147483644 && null != mPresenceRefresher) {
			mPresenceRefresher.start();
		}
	}

	/**
	 * Setting the pause flag stops further queries until onResume. The dropdown is hidden so it
	 * does not stay open over another screen.
	 */
	@Override
	public void onPause() {
		mIsPause = true;
		super.onPause();
		if (mDropdownMenu != null) {
			mDropdownMenu.hideMenu();
		}
	}

	/**
	 * Opens the common detail screen for a personal contact. The which argument (0 for the in-line
	 * button, 1 for the context menu) only picks the analytics event name. The method always
	 * returns true so it can be used as a menu result.
	 */
	private boolean viewItemInfo(String personId, boolean rawContractId, String name, String number, int which) {
		QaLog.d(TAG, "User: View Contact");
		FlurryTypes.onEventWithOneParam("View Favorites Details", "Favorites Type",
				"Personal");
		Intent intent = new Intent();
		intent.putExtra("personal_id", personId);
		intent.putExtra("is_raw_content_id", rawContractId);
		intent.putExtra("display_name", name);
		intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name", getEventDetailName(which));
		intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 6);
		intent.putExtra("com.ringcentralapp.android.intent.extra.FAVORITE_PHONE_NUMBER", number);
		intent.setClass(mActivity, CommonEventDetailActivity.class);
		startActivity(intent);
		return true;
	}

	/**
	 * Returns true for an empty cursor or when none of the rows has presence info for the mailbox
	 * id in column 8. The first row that has info returns false straight away.
	 */
	private boolean isHidePresence(Cursor cursor) {
		if (0 == cursor.getCount()) {
			return true;
		}
		if (cursor.moveToFirst()) {
			do {
				long extMailboxId = cursor.getLong(8);
				PresenceInfo presence = PresenceDataStore.getInstance().getPresenceInfo(extMailboxId);
				if (presence != null) {
					return false;
				}
			} while (cursor.moveToNext());
		}
		return true;
	}

	/**
	 * With noCount true the title bar shows the add icon; otherwise it shows the overflow icon,
	 * which opens the add/edit dropdown.
	 */
	private void setRightMenu(boolean noCount) {
		mRCTitleBar.setRightBtnEnabled(false);
		mRCTitleBar.setRightVisibility(View.GONE);
		mRCTitleBar.setRightImageBtnEnabled(true);
		mRCTitleBar.setRightImageVisibility(View.VISIBLE);
		if (noCount) {
			mRCTitleBar.setRightImageRes(R.drawable.ic_action_plus);
		} else {
			mRCTitleBar.setRightImageRes(R.drawable.ic_action_more);
		}
	}

	/**
	 * Row taps do nothing in edit mode. A personal row opens the contact by the contact id in
	 * column 5, and a company row builds an extensions URI from its row id in column 0. Any
	 * exception is logged rather than thrown.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (!getEditable()) {
			try {
				Cursor cursor = (Cursor) getListAdapter().getItem(position);

				if (cursor != null) {
					if ((mMode & 0x80000000) != Integer.MIN_VALUE) {
						long id_user = cursor.getLong(5);
						String name = getString(R.string.contact_no_name);
						boolean rawContractId = false;
						// The contact name may be null.
						if (!cursor.isNull(1)) {
							name = cursor.getString(1);
						}

						String number = cursor.getString(2);
						viewItemInfo(String.valueOf(id_user),rawContractId, name, number, 0);
					} else {
						int id_user = cursor.getInt(0);
						long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
						Uri uri = UriHelper.getUri("extensions", mailboxId, id_user);
						viewCompanyItem(uri, 0);
					}
				}
			} catch (Throwable e) {
				QaLog.e(TAG, " onListItemClick error: " + e.getMessage());
			}
		}
	}

	/**
	 * Long-press menus are suppressed while editing so that they do not compete with checkbox
	 * selection.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!getEditable()) {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	
	/**
	 * Loads the current mailbox's personal favorites ordered by the sort column, which updateData
	 * rewrites after a reorder.
	 */
	protected final void queryPersonal() {
		if (!mIsPause){
			mQueryHandler.startQuery(54, null, UriHelper.getUri("favorites", CurrentUserSettings
					.getSettings().getCurrentMailboxId()), Favorite.PROJECTION, null, null,
					"sort");
		}
	}

	/**
	 * Queries the starred company extensions.
	 */
	protected final void queryExtension() {
		// Only rows with starred equal to 1 are returned; unstarring through updateData or
		// CompanyFavorites drops a row from the next result.
		if (!mIsPause){
			mQueryHandler.startQuery(54, null, UriHelper.getUri("extensions", CurrentUserSettings
					.getSettings().getCurrentMailboxId()), Projections.Extensions.EXTENSION_SUMMARY_PROJECTION,
					"starred = ? ", new String[] { "1" },
					"sort");
		}
	}

	
	/**
	 * Switches between the personal and company lists. Asking for the mode that is already active
	 * returns at once, so nothing is requeried.
	 */
	protected void switchTab(boolean isCompany) {
		mRCMListView.cancelRemoveMode(false);
		// Ends the company timing event and starts the personal one, syncs personal favorites and
		// stops the presence refresher, since personal rows have no presence.
		if (!isCompany && mMode != 1073741826) {
			mMode = 1073741826;
			FlurryTypes.onEventWithOneParam("Favorites Filters", "Filter",
					"Personal");
			FlurryTypes.onEventNeedCalculateTimeEnd("Company Favorites List");
			HashMap<String, String> params = new HashMap<>();
			FlurryTypes.onEventUseMapNeedCalculateTimeStart("Personal Favorites List", params);
			if (syncService != null) {
				try {
					syncService.syncPersonalFavorites(CurrentUserSettings.getSettings().getCurrentMailboxId());
				}
				catch (Throwable error) {
					QaLog.e(TAG, "switchToPersonal() call sync failed: ", error);
				}
			}
			if (null != mPresenceRefresher) {
				mPresenceRefresher.stop();
			}
		} else if (isCompany && mMode != -2147483644) {
			mMode = -2147483644;
			FlurryTypes.onEventWithOneParam("Favorites Filters", "Filter",
					"Company");
			FlurryTypes.onEventNeedCalculateTimeEnd("Personal Favorites List");
			HashMap<String, String> params = new HashMap<>();
			FlurryTypes.onEventUseMapNeedCalculateTimeStart("Company Favorites List", params);
			if (null != mPresenceRefresher) {
				mPresenceRefresher.start();
			}
		} else {
			// Reached when the requested tab is already active.
			return;
		}
		cancelEditMode();
		setEmptyText(mMode);
		// The old cursor is detached from the adapter and closed before the requery.
		if (mAdapter.getCursor() != null) {
			mAdapter.changeCursor(null);
		}
		// The bitmap cache is cleared under its own lock, so images cached for the old list are
		// not reused for rows of the other mode.
		synchronized (mAdapter.mBitmapCache) {
			mAdapter.mBitmapCache.clear();
		}
		startQuery(mMode);
	}

	/**
	 * The mode argument is not used; both tabs show the same empty message.
	 */
	protected void setEmptyText(int mode) {
		mEmtytext.setText(getText(R.string.noFavorites));
	}

	/**
	 * Handles long-press menu choices. Company rows build an extensions URI from the menu row id,
	 * while personal rows take the contact id from column 5, the name from column 1 and the
	 * normalized number from column 3. Item ids match those added in setPersonalContextMenu: 7
	 * remove, 1 view, 2 call, 8 email, 9 text, 10 fax.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		try {
			String name = null;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
			long id_user = 0;
			Uri personUri;
			String number = "";
			Cursor cursor;
			if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
				personUri = UriHelper.getUri("extensions", mailboxId, info.id);
				cursor = (Cursor) getListAdapter().getItem(info.position);
			} else {
				cursor = (Cursor) getListAdapter().getItem(info.position);
				id_user = cursor.getLong(5);
				name = getString(R.string.contact_no_name);
				// The contact name may be null.
				if (!cursor.isNull(1)) {
					name = cursor.getString(1);
				}
				personUri = ContentUris.withAppendedId(ContactsUtils.Uri_People, id_user);
				number = cursor.getString(3);
			}

			if (cursor == null) {
				return false;
			}
			// Any id not handled here falls through and the method returns false, which leaves the
			// menu event to other handlers.
			switch (item.getItemId()) {
				case 7: {
					return deleteFromFavorite(info.id, mailboxId);
				}
				case 1: {
					return (mMode & 0x80000000) == Integer.MIN_VALUE ? viewCompanyItem(personUri, 1) : viewItemInfo(
							id_user + "", false, name, number, 1);
				}
				case 2: {
					return callItem(cursor);
				}
				case 8: {
					QaLog.d(TAG, "User: EMail");
					long personalContactId = cursor.getLong(5);
					return sendEmail(cursor, personalContactId);
				}
				case 9: {
					return sendText(cursor);
				}
				case 10: {
					return sendFax(cursor);
				}
				default:
					break;
			}
		} catch (Throwable tr) {
			QaLog.e(TAG, " onContextItemSelected error: " + tr.getMessage());
		}
		return false;
	}

	/**
	 * Company favorites are unstarred, while personal favorites are deleted by record id. The
	 * method returns true even when neither branch matches the mode.
	 */
	private boolean deleteFromFavorite(long id, long mailboxId) {
		if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
			QaLog.d(TAG, "User: Extension: UnSet as Favorite");
			FlurryTypes.onEvent("Delete Favorite");
			CompanyFavorites.setAsNotFavorite(mActivity, mailboxId, id);
		} else if (mMode == 1073741826) {
			QaLog.d(TAG, "User: Remove Favorite");
			FlurryTypes.onEventWithOneParam("Delete Favorite",
					"Entries",
					"Delete Favorites in Context Menu of Favorites");
			PersonalFavorites.deletePersonalFavoriteByRecordId(mActivity, mailboxId, id);
		}
		return true;
	}

	/**
	 * Acts only in company mode and always returns true. A missing detail activity is logged and
	 * does not crash the fragment.
	 */
	private boolean viewCompanyItem(Uri personUri, int which) {
		if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
			QaLog.d(TAG, "User: View extension");
			FlurryTypes.onEventWithOneParam("View Favorites Details", "Favorites Type",
					"Company");
			Intent intent = new Intent(mActivity, CommonEventDetailActivity.class);
			intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name", getEventDetailName(which));
			intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 6);
			intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_COMPANY_TYPE_FROM"
					, "company_contact_from_favorite_list");
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
			intent.setData(personUri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				QaLog.e(TAG, "viewItem(): " + ex.getMessage());
			}
		}
		return true;
	}

	/**
	 * Calls are made through the ring-out agent, with the context-menu source passed on for
	 * tracking.
	 */
	private boolean callItem(Cursor cursor) {
		if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
			QaLog.d(TAG, "User: Call extension");
			callExtension(cursor, "Select Call in Context Menu of Favorites");
		} else if (mMode == 1073741826) {
			QaLog.d(TAG, "User: Call favorite");
			callFavorite(cursor, "Select Call in Context Menu of Favorites");
		}
		return true;
	}

	/**
	 * Uses the cursor row of the current mode: company rows go through sendTextToExtension,
	 * personal rows read number and name from columns 2 and 1.
	 */
	private boolean sendText(Cursor cursor) {
		if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
			QaLog.d(TAG, "User: send text to extension");
			sendTextToExtension(cursor, "Tap Text Icon in Favorites Screen");
		} else {
			QaLog.d(TAG, "User: send text to person contact");
			sendTextToPersonFavorite(cursor);
		}
		return true;
	}

	/**
	 * Used by the in-line text icon, which already has the number and name captured at bind time.
	 */
	private boolean sendText(String number, String name) {
		if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
			QaLog.d(TAG, "User: send text to extension");
			mNewMsgAgent.createNewMessage(number, name, "Tap Text Icon in Favorites Screen");
		} else {
			QaLog.d(TAG, "User: send text to person contact");
			mNewMsgAgent.createNewMessage(number, name, "Tap Text Icon in Favorites Screen");
		}
		return true;
	}

	/**
	 * The fax-out permission check runs first. Company extensions always get the invalid-recipient
	 * dialog, so only personal favorites reach the fax screen.
	 */
	private boolean sendFax(Cursor cursor) {
		if (!UserInfo.isFaxOutAllowed(mActivity)) {
			FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(mActivity);
		} else if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
			FaxOutAlertDialog.showInvalidRecipientAlertDialog(mActivity);
		} else {
			QaLog.d(TAG, "User: send fax to personal contact");
			sendFaxToPersonFavorite(cursor);
		}
		return true;
	}

	/**
	 * Personal rows keep the dialable original number in column 2 and the name in column 1.
	 */
	protected void callFavorite(Cursor cursor, String callFrom) {
		String number = cursor.getString(2);
		String name = cursor.getString(1);
		mRingOutAgent.setActivityFrom(callFrom);
		mRingOutAgent.call(number, name);
	}

	protected void sendTextToPersonFavorite(Cursor cursor) {
		String number = cursor.getString(2);
		String name = cursor.getString(1);
		mNewMsgAgent.createNewMessage(number, name, "Tap Text Icon in Favorites Screen");
	}

	/**
	 * Fills the fax item from the personal projection: contact id from column 5, lookup key from
	 * 9, phone id from 6, name from 1 and number from 2.
	 */
	protected void sendFaxToPersonFavorite(Cursor cursor) {
		FaxOutAgentItem faxout_item = new FaxOutAgentItem();
		faxout_item.contact_id = cursor.getLong(5);
		faxout_item.lookup_key = cursor.getString(9);
		faxout_item.phone_id = cursor.getLong(6);
		faxout_item.name = cursor.getString(1);
		faxout_item.to_number = cursor.getString(2);
		mFaxOutAgent.faxOutStartActivity(faxout_item, "Select Send Fax in Context Menu of Favorites");
	}

	/**
	 * A contact id of -1 means the favorite has no linked contact, so view and email are left out.
	 * Email is offered only if that contact has at least one address, and text and fax depend on
	 * account permissions.
	 */
	protected void setPersonalContextMenu(ContextMenu menu, Cursor cursor) {
		long contactId = cursor.getLong(5);

		menu.add(0, 2, 0, R.string.menu_call);
		if (TextPermissionControl.getInstance().isSendTextIconShow(mActivity)) {
			menu.add(0, 9, 0, R.string.menu_sendText);
		}
		if (FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(mActivity)) {
			menu.add(0, 10, 0, R.string.send_fax);
		}
		if (contactId != -1) {
			menu.add(0, 1, 0, R.string.menu_viewContact);
		}
		menu.add(0, 7, 0, R.string.menu_removeStar);
		if (contactId != -1) {
			List<Cont.Acts.EmailContact> emails = Cont.acts().getEmailAddresses(mActivity, contactId);
			if (emails.size() > 0) {
				menu.add(0, 8, 0, R.string.menu_sendEmail);
			}
		}
	}

	/**
	 * Reads the title from the view holder that newView stored as the row tag. It returns null
	 * when either the target view or its name view is missing.
	 */
	@Override
	protected CharSequence getMenuTitle(AdapterView.AdapterContextMenuInfo info) {
		if (info.targetView == null) {
			MktLog.e(TAG, "getMenuTitle: info.targetView == null");

		} else {
			ContactListItemCache views = (ContactListItemCache) info.targetView.getTag();
			if (views.nameView == null) {
				MktLog.e(TAG, "getMenuTitle: views.nameView == null");

			} else {

				return views.nameView.getText();
			}
		}
		return null;
	}

	/**
	 * In edit mode this button works as Cancel: it leaves edit mode and reloads from the provider,
	 * so drags and deletions not saved with the edit buttons are replaced by the stored rows.
	 * Otherwise it opens the add/edit dropdown when there are rows, or goes straight to adding
	 * when the list is empty.
	 */
	@Override
	public void onRightButtonClicked() {
		FavoritesAdapter mFavoritesAdapter = getFavoritesAdapter();
		if (mFavoritesAdapter.getEditable()) {
			cancelEditMode();
			mRCTitleBarWithDropDownFilter.setTitleBarEditMode(View.VISIBLE);
			setEmptyText(mMode);
			if (mAdapter.getCursor() != null) {
				mAdapter.changeCursor(null);
			}
			synchronized (mAdapter.mBitmapCache) {
				mAdapter.mBitmapCache.clear();
			}
			startQuery(mMode);
		} else {
			mRCMListView.cancelRemoveMode(false);

			Cursor cursor = mFavoritesAdapter.getCursor();
			if (cursor != null && cursor.getCount() > 0) {
				showDropMenu();
			} else {
				onAddANewFavorites();
			}
		}
	}

	public void onLeftButtonClicked() {

	}
	
	/**
	 * Stops presence polling, ends whichever timing event matches the mode and saves the tab
	 * choice.
	 */
	public void onStop() {
		super.onStop();
		if (null != mPresenceRefresher) {
			mPresenceRefresher.stop();
		}

		if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
			FlurryTypes.onEventNeedCalculateTimeEnd("Company Favorites List");
		} else {
			FlurryTypes.onEventNeedCalculateTimeEnd("Personal Favorites List");
		}
		saveState();
	}

	/**
	 * Undoes what onCreate registered. Fields are nulled so that repeated cleanup is skipped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mChangeMainTabReceiver != null) {
			mActivity.unregisterReceiver(mChangeMainTabReceiver);
			mChangeMainTabReceiver = null;
		}
		if (null != mPresenceRefresher) {
			mPresenceRefresher.destroy();
			mPresenceRefresher = null;
		}
		if (null != mPresenceDataStore) {
			mPresenceDataStore.removeOnChangeListener(mPresenceChangeListener);
			mPresenceDataStore = null;
		}
	}

	
	/**
	 * Receives the favorites and extension query results on the main thread. The token and cookie
	 * are not checked, so any result replaces the current cursor.
	 */
	protected final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		/**
		 * A null cursor or a missing adapter ends the call early. If the activity is finishing,
		 * the new cursor is closed instead of being shown.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			setLoading(false);
			if (cursor == null || mAdapter == null) {
				return;
			}
			if (mActivity.isFinishing()) {
				cursor.close();
			} else {
				mAdapter.setLoading(false);
				if (cursor != null) {
					// The list is rebuilt from the provider here, so any edit in progress is ended
					// first.
					cancelEditMode();
					mHidePresence = isHidePresence(cursor) || !UserInfo.isSupportPresence(mActivity);
					Cursor oldCursor = mAdapter.getCursor();
					// When the new result has more rows than the old one, for example 3 old rows
					// and 4 new ones, presence is refreshed at once so the new extension does not
					// wait for the next cycle.
					if (oldCursor != null && mPresenceRefresher != null) {
						if (oldCursor.getCount() < cursor.getCount()) {
							mPresenceRefresher.startAtOnce();
						}
					}
					mAdapter.changeCursor(cursor); // important to close the cursor when nobody is using it
					// An empty result shows and refreshes the empty text; otherwise the text is
					// made invisible.
					if (cursor.getCount() == 0) {
						mEmtytext.setVisibility(View.VISIBLE);
						setEmptyText(mMode);
					} else {
						mEmtytext.setVisibility(View.INVISIBLE);
					}
					changeLeftButtonStatus(true);
				}
			}
			// Checks emptiness again from the list's own adapter, which also covers the early-exit
			// paths above, and here a non-empty list gets GONE.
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
	 * View holder created once per row in newView and stored as the view tag. bindView and
	 * getMenuTitle read it back instead of calling findViewById again.
	 */
	protected static final class ContactListItemCache {
		public TextView nameView;
		public TextView typeView;
		public TextView moodView;
		public ImageView photoView;
		public ImageView call;
		public ImageView presenceView;
		public ImageView sms;
		public ImageView drag;
		public ImageView delete;

		public Button delBtn;
		public View spaceView;
		public View clickableControlsContainer;
	}



	/**
	 * Cursor adapter shared by both list views. It binds personal and company rows differently and
	 * keeps the edit-mode selection set.
	 */
	protected final class FavoritesAdapter extends BaseContactsAdapter {

		private boolean mEditable = false;
		/**
		 * Row ids (column 0) of the rows checked for deletion. setEditable clears the set, and
		 * deleteSelectedItems keeps only ids it could not remove.
		 */
		ArrayList<Long> mItemsForDelete = new ArrayList<>();

		public FavoritesAdapter() {
			super(mActivity, R.layout.favorites_fragment_list_item_photo);
		}

		/**
		 * Builds the row view and its holder. Company rows hide the photo and spacer; personal
		 * rows hide the presence icon and show the photo.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ContactListItemCache cache = new ContactListItemCache();
			cache.nameView = (TextView) view.findViewById(R.id.name);
			cache.typeView = (TextView) view.findViewById(R.id.type);
			cache.moodView = (TextView) view.findViewById(R.id.mood);
			cache.photoView = (ImageView) view.findViewById(R.id.photo);
			cache.call = (ImageView) view.findViewById(R.id.callButton);
			cache.sms = (ImageView) view.findViewById(R.id.smsButton);
			cache.drag = (ImageView) view.findViewById(R.id.dragButton);
			cache.delete = (ImageView) view.findViewById(R.id.deleteIcon);
			cache.delBtn = (Button) view.findViewById(R.id.deleteButton);
			cache.presenceView = (ImageView) view.findViewById(R.id.presence_imageview);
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

		/**
		 * Bound again on every scroll, so each visibility and click listener is set here for the
		 * current row instead of being kept from a recycled view. The key read from column 0
		 * drives edit-mode selection.
		 */
		public void bindView(View view, Context context, Cursor cursor) {
			ContactListItemCache cache = (ContactListItemCache) view.getTag();
			long contact_id = cursor.getLong(5);
			// A contact id of -1 hides call and delete at first; the edit-mode branch below shows
			// the delete checkbox again.
			cache.call.setVisibility((contact_id == -1) ? View.INVISIBLE : View.VISIBLE);
			cache.delete.setVisibility((contact_id == -1) ? View.INVISIBLE : View.VISIBLE);

			long key = 0;
			// Company columns are read by index: name from 2, extension number from 4, presence
			// mailbox id from 8.
			if ((mMode & 0x80000000) == Integer.MIN_VALUE) {
				final String name = cursor.getString(2);
				final String number = cursor.getString(4);
				String numbershow = getString(R.string.phone_tag_extension) + " " + number;

				long extMailboxId = cursor.getLong(8);
				key = cursor.getLong(0);

				cache.nameView.setText(name);
				cache.typeView.setText(Html.fromHtml(numbershow));
				setPresenceView(cache, extMailboxId);
				// Listeners capture this row's number and name in final locals, so a recycled view
				// always acts on the row it currently shows.
				cache.call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callToExtension(number, name);
					}
				});
				cache.sms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendText(number, name);
					}
				});
			}
			// Personal context
			else {
				// Errors reading one personal row are logged so that a bad row does not stop the
				// list from drawing.
				try {
					final String originalNumber = cursor.getString(2);
					final ContactPhoneNumber cpn = new ContactPhoneNumber(originalNumber);
					key = cursor.getLong(0);

					String name = getString(R.string.contact_no_name);
					// The contact name may be null.
					if (!cursor.isNull(1)) {
						name = cursor.getString(1);
					}
					final long typeInt = cursor.getLong(4);
					String type = Cont.acts().getPhoneNumberTag(context, typeInt);
					// The local canonical form is only displayed; call and text use the original
					// number.
					String number = (cpn != null) ? cpn.getLocalCanonical() : originalNumber;

					// For a custom phone tag, the label in column 8 replaces the generic type name
					// when it is present.
					if(Cont.acts().isCustomTagPhoneNumber(context, typeInt)) {
						String label = cursor.getString(8);
						if(label != null) {
							type = label;
						}
					}

					String showtype = type + " " + number;
					cache.nameView.setText(name);
					cache.typeView.setVisibility(View.VISIBLE);
					cache.typeView.setText(showtype);
					if (mDisplayPhotos) {
						setContactPhoto(cursor, cache.photoView, 7);
					}
					final String name_tmp = name;
					cache.call.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							callToFavorite(originalNumber, name_tmp);
						}
					});

					cache.sms.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendText(originalNumber, name_tmp);
						}
					});
				} catch (Throwable e) {
					QaLog.e(TAG, "favorite reading failed: ", e);
				}
			}

			// In edit mode the delete icon becomes a checkbox and the call, text and delete-button
			// controls are hidden. Tapping the row's controls container toggles the selection.
			if (mEditable) {
				if (cache.delete.getVisibility() != View.VISIBLE) {
					cache.delete.setVisibility(View.VISIBLE);
				}
				if (cache.call.getVisibility() != View.GONE) {
					cache.call.setVisibility(View.GONE);
				}
				if (cache.sms.getVisibility() != View.GONE) {
					cache.sms.setVisibility(View.GONE);
				}
				if (cache.delBtn.getVisibility() != View.GONE) {
					cache.delBtn.setVisibility(View.GONE);
				}

				if (mItemsForDelete.contains(key)) {
					cache.delete.setImageResource(R.drawable.icon_checkbox_checked);
				} else {
					cache.delete.setImageResource(R.drawable.icon_checkbox_unchecked);
				}

				setDelBtnListener(cache.clickableControlsContainer, key);
			} else {
				// Leaving edit mode restores call and text only for rows with a linked contact,
				// and text also needs the send-text permission.
				if (cache.call.getVisibility() != View.VISIBLE && contact_id != -1) {
					cache.call.setVisibility(View.VISIBLE);
				}
				if (cache.sms.getVisibility() != View.VISIBLE && contact_id != -1
						&& TextPermissionControl.getInstance().isSendTextIconShow(mActivity)) {
					cache.sms.setVisibility(View.VISIBLE);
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

		/**
		 * Company rows use view type 1 and personal rows use 0, so recycled views built for one
		 * layout variant are not reused for the other.
		 */
		public int getItemViewType(int positon) {
			int result = -1;

			switch (mMode) {
			case -2147483644:
				result = 1;
				break;
			case 1073741826:
				result = 0;
				break;
			default:
				break;
			}

			return result;
		}

		public int getViewTypeCount() {
			return 3;
		}

		public Object getItem(int position) {
			return super.getItem(position);
		}

		/**
		 * Toggles the row id in the selection set, then refreshes the delete button count and
		 * redraws the rows so the checkbox image follows.
		 */
		private void setDelBtnListener(View clickableControlsContainer, final long key) {

			clickableControlsContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemsForDelete.contains(key)) {
						// key is a long, which cannot narrow to int, so this call resolves to
						// remove(Object) and removes the value, not an index.
						mItemsForDelete.remove(key);
					} else {
						mItemsForDelete.add(key);
					}
					updateDeleteButton();
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * Taps are ignored in edit mode, and a ring-out failure is only logged.
		 */
		private void callToExtension(String number, String name) {
			if (!getEditable()) {

				try {
					mRingOutAgent.setActivityFrom("Tap Call Icon in Favorites Screen");
					mRingOutAgent.call(number, name);
				} catch (Throwable e) {
					QaLog.e(TAG, " onListItemClick error: " + e.getMessage());
				}
			}
		}

		private void callToFavorite(String originalNumber, String name) {
			if (!getEditable()) {

				try {
					mRingOutAgent.setActivityFrom("Tap Call Icon in Favorites Screen");
					mRingOutAgent.call(originalNumber, name);
				} catch (Throwable e) {
					QaLog.e(TAG, " onListItemClick error: " + e.getMessage());
				}
			}
		}

		/**
		 * Changing mode always drops earlier selections and redraws every row with the matching
		 * controls.
		 */
		public void setEditable(boolean editable) {
			mEditable = editable;
			mItemsForDelete.clear();
			updateDeleteButton();
			notifyDataSetChanged();
		}

		public boolean getEditable() {
			return mEditable;
		}

		/**
		 * The label gets the count added: with 3 ids selected it reads as the delete text followed
		 * by " 3" and is enabled; with 0 it is the plain text and disabled.
		 */
		private void updateDeleteButton() {
			mDeleteButton.setText(getResources().getString(R.string.delete)
					+ (mItemsForDelete.size() > 0 ? (" " + mItemsForDelete.size()) : ""));
			mDeleteButton.setEnabled(mItemsForDelete.size() > 0);
		}

		/**
		 * Removes each selected row from the adapter. Removed ids are gathered in a second list
		 * and taken out afterwards, because changing mItemsForDelete while iterating it would
		 * throw ConcurrentModificationException.
		 */
		public void deleteSelectedItems() {
			ArrayList<Long> totalReservedItems = new ArrayList<>();
			for (Long key : mItemsForDelete) {
				if (onDelete(key)) {
					totalReservedItems.add(key);
				}
			}

			for (Long key : totalReservedItems) {
				mItemsForDelete.remove(key);
			}

			updateDeleteButton();
			notifyDataSetChanged();
		}

		/**
		 * Presence is hidden while editing or when no row has presence. Otherwise the icon follows
		 * the store's info, the custom message shows in the mood line, and a missing entry leaves
		 * a blank, invisible icon.
		 */
		private void setPresenceView(ContactListItemCache cache, long extMailboxId) {
			if (!mEditable && !mHidePresence) {
				cache.spaceView.setVisibility(View.GONE);
				PresenceInfo info = PresenceDataStore.getInstance().getPresenceInfo(extMailboxId);
				if (null == info) {
					cache.presenceView.clearAnimation();
					cache.presenceView.setVisibility(View.INVISIBLE);
					cache.moodView.setVisibility(View.GONE);
				} else {
					cache.presenceView.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(info.customMessage)) {
						cache.moodView.setVisibility(View.VISIBLE);
						cache.moodView.setText(info.customMessage);
					} else {
						cache.moodView.setVisibility(View.GONE);
					}
					cache.presenceView.setImageResource(PresenceIndicatorHelper.getPresenceDrawable(info));
					// A ringing, available extension blinks: alpha goes from 1 to 0 in 500 ms and
					// back, so one full blink takes 1000 ms and repeats without end.
					if ("Ringing".equalsIgnoreCase(info.telephonyStatus) && "Available".equalsIgnoreCase(info.presenceStatus)) {
						Animation animation = new AlphaAnimation(1.0f,0.0f);
						animation.setDuration(500);
						animation.setInterpolator(new LinearInterpolator());
						animation.setRepeatCount(Animation.INFINITE);
						animation.setRepeatMode(Animation.REVERSE);
						cache.presenceView.startAnimation(animation);
					} else {
						cache.presenceView.clearAnimation();
					}
				}
			} else {
				cache.presenceView.setVisibility(View.GONE);
				cache.spaceView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns true only when the row id is still shown in the list and was removed from the
	 * adapter.
	 */
	boolean onDelete(long key) {
		int index = getPosition(key);
		boolean removed = false;
		if (index != -1) {
			mAdapter.remove(index);
			removed = true;
		}
		return removed;
	}

	/**
	 * Maps a row id to its list index by walking the adapter's cursor position list in list order.
	 * For example, with positions [2, 0, 1] and the key in cursor row 0, the result is 1. It
	 * returns -1 if the id is not shown, and it moves the cursor.
	 */
	int getPosition(long key) {
		int position = -1;

		long id;
		FavoritesAdapter mFavoritesAdapter = getFavoritesAdapter();
		Cursor cursor = mFavoritesAdapter.getCursor();

		final int colIdx = 0;
		ArrayList<Integer> mCursorPositions = getFavoritesAdapter().getCursorPositions();
		for (int i = 0; i < mCursorPositions.size(); i++) {
			int pos = mCursorPositions.get(i);
			cursor.moveToPosition(pos);
			id = cursor.getLong(colIdx);
			if (key == id) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * The menu is anchored to the banner when the banner is visible, so it opens below the banner
	 * instead of the default spot.
	 */
	private void showDropMenu() {
		mTopMenuList = new ArrayList<>();
		mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(getString(R.string.favorite_top_right_menu_add), type_favorite_top_right_menu_add));
		mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(getString(R.string.favorite_top_right_menu_edit), type_favorite_top_right_menu_edit));
		if (mTopMenuList != null && !mTopMenuList.isEmpty()) {
			mDropdownMenu.setDropdownList(mTopMenuList);
			if (mRCMBanner.getVisibility() == View.VISIBLE) {
				mDropdownMenu.show(mRCMBanner);
			} else {
				mDropdownMenu.show();
			}
		}
	}

	/**
	 * Returning false never intercepts touches, so the lists and buttons inside the layout get
	 * every event.
	 */
	private class InterceptTouchEventListener implements LinearLayoutEx.InterceptTouchEventListener {
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return false;
		}
	}

	/**
	 * The positions compared here match the order in which showDropMenu adds its items.
	 */
	private void setDropdownMenuOnDropdownClickListener() {
		mDropdownMenu.setOnDropdownClickListener(mActivity.getWindow(), new RMenuWindow.DropdownMenu.OnDropdownClickListener() {
			@Override
			public void onDropdownClick(RMenuWindow.DropdownMenu view, int position) {
				switch (position) {
				case type_favorite_top_right_menu_add:
					onAddANewFavorites();
					break;
				case type_favorite_top_right_menu_edit:
					onEditFavorites();
					break;
				default:
					break;
				}
			}
		});
	}

	private boolean getEditable() {
		return getFavoritesAdapter().getEditable();
	}

	/**
	 * Enters edit mode: hides the bottom bar and the normal list, shows the drag-sort list and the
	 * delete/save controls, turns the title button into Cancel and pauses presence polling.
	 */
	private void onEditFavorites() {
		changeBottomBar(View.GONE);
		mIsInEditMode = true;
		getFavoritesAdapter().setEditable(true);
		changeLeftButtonStatus(false);
		mRCMListView.setVisibility(View.GONE);
		mDragableListView.setVisibility(View.VISIBLE);
		mEditControls.setVisibility(View.VISIBLE);
		mRCTitleBarWithDropDownFilter.setTitleBarEditMode(View.GONE);
		if (null != mPresenceRefresher) {
			mPresenceRefresher.stop();
		}
	}
	
	/**
	 * Does nothing unless edit mode is active, so the many callers (resume, query completion, tab
	 * switch) can call it freely. It restores the normal list and restarts presence polling.
	 */
	private void cancelEditMode() {
		if (mIsInEditMode) {
			changeBottomBar(View.VISIBLE);
			mIsInEditMode = false;
			getFavoritesAdapter().setEditable(false);
			changeLeftButtonStatus(true);
			mRCTitleBarWithDropDownFilter.setTitleBarEditMode(View.VISIBLE);
			mEditControls.setVisibility(View.GONE);
			mDragableListView.setVisibility(View.GONE);
			mRCMListView.setVisibility(View.VISIBLE);

			if (null != mPresenceRefresher) {
				mPresenceRefresher.start();
			}
		}
	}

	private FavoritesAdapter getFavoritesAdapter() {
		return (FavoritesAdapter) mAdapter;
	}

	/**
	 * Sets up the right-hand title bar control. noCount true chooses the icon from the current row
	 * count, and false shows a Cancel text button for edit mode.
	 */
	void changeLeftButtonStatus(boolean noCount) {
		if (noCount) {
			FavoritesAdapter mFavoritesAdapter = getFavoritesAdapter();
			Cursor cursor = mFavoritesAdapter.getCursor();
			if (cursor != null && cursor.getCount() > 0) {
				setRightMenu(false);
			} else {
				setRightMenu(true);
			}
		} else {
			// edit mode
			mRCTitleBar.setRightText(R.string.cancel);
			mRCTitleBar.setRightBtnEnabled(true);
			mRCTitleBar.setRightVisibility(View.VISIBLE);
			mRCTitleBar.setRightImageVisibility(View.GONE);
			mRCTitleBar.requestLayout();
		}
	}

	/**
	 * Opens the picker for the current mode: extensions for the company tab, contacts for the
	 * personal one.
	 */
	private void onAddANewFavorites() {
		Intent intent = new Intent(mActivity, AddFavoritesActivity.class);
		FlurryTypes.onEvent("Tap add favorite icon");
		FlurryTypes.onEventWithOneParam("Add Favorites", "Entries",
				"Tap Add Favorites Button in Favorites Screen");
		if((mMode & 0x80000000) == Integer.MIN_VALUE) {
			intent.setAction("com.ringcentralapp.android.intent.action.LIST_EXTENSIONS");
		} else {
			intent.setAction("com.ringcentralapp.android.intent.action.LIST_CONTACTS");
		}
		startActivity(intent);
	}

	/**
	 * Back first leaves edit mode and reloads the rows, then leaves the list's remove mode. Only
	 * when neither is active is it passed to the parent.
	 */
	@Override
	public boolean onBackPressed() {
		boolean val = true;
		if (getFavoritesAdapter().getEditable()) {
			cancelEditMode();
			setEmptyText(mMode);
			if (mAdapter.getCursor() != null) {
				mAdapter.changeCursor(null);
			}
			synchronized (mAdapter.mBitmapCache) {
				mAdapter.mBitmapCache.clear();
			}
			startQuery(mMode);
		} else if (mRCMListView != null) {
			if (mRCMListView.isRemoveMode()) {
				mRCMListView.cancelRemoveMode(true);
			} else {
				val = super.onBackPressed();
			}
		} else {
			val = super.onBackPressed();
		}
		return val;
	}

	/**
	 * Reads the row ids in their current list order, which reflects any drags, and saves that
	 * order. For example, ids shown as [12, 5, 9] get sort values 0, 1 and 2.
	 */
	private void applyOrderChanges() {
		FavoritesAdapter mFavoritesAdapter = getFavoritesAdapter();
		Cursor cursor = mFavoritesAdapter.getCursor();

		ArrayList<Integer> mCursorPositions = getFavoritesAdapter().getCursorPositions();
		ArrayList<Long> remainedArrayIds = new ArrayList<>();

		if (cursor != null && cursor.getCount() != 0) {
			for (int i = 0; i < mCursorPositions.size(); i++) {
				cursor.moveToPosition(mCursorPositions.get(i));
				remainedArrayIds.add(cursor.getLong(0));
			}
		}

		updateData(remainedArrayIds, new ArrayList<Long>());
		cancelEditMode();
	}

	/**
	 * Walks every cursor row and collects the ids the adapter no longer shows, then saves them as
	 * removals.
	 */
	private void applyDeleteChanges() {
		FavoritesAdapter mFavoritesAdapter = getFavoritesAdapter();
		Cursor cursor = mFavoritesAdapter.getCursor();
		ArrayList<Long> removedArrayIds = new ArrayList<>();

		if (cursor != null && cursor.getCount() != 0) {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				int result = mFavoritesAdapter.getListPosition(i);

				// Rows no longer shown in the list were removed.
				if (result == -1) {
					removedArrayIds.add(cursor.getLong(0));
				}
			}
		}

		updateData(new ArrayList<Long>(), removedArrayIds);
		cancelEditMode();
	}

	/**
	 * Runs on a new thread so that the batch write stays off the main thread. The whole list is
	 * applied as one batch to the provider authority, and failures are only printed.
	 */
	private void updateData(final List<Long> remained, final List<Long> removed) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri uri_fav = UriHelper.getUri(
						"favorites", CurrentUserSettings.getSettings().getCurrentMailboxId());
				Uri uri_ext = UriHelper.getUri(
						"extensions", CurrentUserSettings.getSettings().getCurrentMailboxId());

				ArrayList<ContentProviderOperation> operations =
						new ArrayList<>();

				// Removed personal favorites are deleted, while removed company extensions only
				// have starred set to 0, which drops them from queryExtension's filter.
				for (int i = 0; i < removed.size(); i++) {
					if((mMode & 0x80000000) != Integer.MIN_VALUE) {
						operations.add(ContentProviderOperation.newDelete(
								ContentUris.withAppendedId(uri_fav, removed.get(i))).build());
					} else {
						operations.add(ContentProviderOperation.newUpdate(
								ContentUris.withAppendedId(uri_ext, removed.get(i)))
								.withValue("starred", 0)
								.build());
					}
				}

				// Each remaining id gets its list index as its new sort value, which the queries
				// then use for ordering.
				for (int i = 0; i < remained.size(); i++) {
					if((mMode & 0x80000000) != Integer.MIN_VALUE) {
						operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri_fav, remained.get(i)))
								.withValue("sort", i)
								.build());
					} else {
						operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri_ext, remained.get(i)))
								.withValue("sort", i)
								.build());
					}
				}

				try {
					mActivity.getContentResolver().applyBatch(
							"com.ringcentralapp.android.provider.rcmprovider", operations);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Restores the saved tab. With no saved value the default is true, so the company tab is
	 * shown.
	 */
	private void updateMode() {
		SharedPreferences favoritePreferences = mActivity.getSharedPreferences("com.ringcentralapp.android.contacts.favorites",
				Context.MODE_PRIVATE);
		if (favoritePreferences.getBoolean("isCompany", true)) {
			mRCTitleBarWithDropDownFilter.initFavoriteFilterWithState(true);
			switchTab(true);
		} else {
			mRCTitleBarWithDropDownFilter.initFavoriteFilterWithState(false);
			switchTab(false);
		}
	}

	/**
	 * The context menu resolves its row through the list adapter by position.
	 */
	@Override
	protected Cursor getCursorByPosition(AdapterView.AdapterContextMenuInfo info) {
		return (Cursor) getListAdapter().getItem(info.position);
	}

	/**
	 * A URI scheme launch closes the filter dropdown and reapplies the saved tab.
	 */
	@Override
	public void onProcessUriScheme(boolean isHasScheme, Intent schemeIntent) {
		if (isHasScheme) {
			if (mRCTitleBarWithDropDownFilter != null) {
				mRCTitleBarWithDropDownFilter.hideDropDownDialog();
			}
			updateMode();
		}
	}

	@Override
	public void onScreenRotation() {
		super.onScreenRotation();
	}

	/**
	 * Listens for main-tab changes. Presence polling stops when another tab is selected, and edit
	 * mode is cancelled with a reload on any tab change.
	 */
	private class ChangeMainTabReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED".equals(intent.getAction())) {
				String tag = intent.getStringExtra("TAB_TAG");
				if (!IxleVanMain.MainActivities.Favorites.toString().equals(tag)) {
					if (mPresenceRefresher != null) {
						mPresenceRefresher.stop();
					}
				}
				// Cancelling here does not save, so the reload puts back the stored order and
				// rows.
				if (mIsInEditMode) {
					cancelEditMode();
					startQuery(mMode);
				}
			}
		}

	}
}
