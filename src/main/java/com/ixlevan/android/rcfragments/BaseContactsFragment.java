/*
 * Base list fragment for contact screens that queries contacts, shows them through a cursor
 * adapter with lazily loaded photos, and offers call, text, fax and email actions from a context
 * menu. Subclasses call initCommon once the view exists, then the first onResume clears the text
 * filter and runs startQuery, which cancels any pending query and hands off to queryExtension or
 * queryPersonal depending on the top bit of mMode. Photos follow one path: setContactPhoto, then a
 * pooled ImageLoader, then the bitmap cache, then ImageLoaderHandler on the UI thread. onDestroy
 * tears down the service binding, observer, caches and cursor in that order.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.ResourceDragSortCursorAdapter;
import com.lorsatec.android.fragment.RCListFragment;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.EmailSelectionDialog;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.RcAlertDialog;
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

public abstract class BaseContactsFragment extends RCListFragment implements
    View.OnCreateContextMenuListener {

  protected final static String TAG = "[RC] BaseContactsActivity";
  protected BaseContactsAdapter mAdapter;
  protected Toast mToast;
  /**
   * Set by initCommon and cleared by the next onResume, so that only the first resume after view
   * setup resets the filter and queries.
   */
  protected boolean mJustCreated;
  protected AsyncQueryHandler mQueryHandler;
  protected LayoutInflater mLayoutInflater;
  protected TextView mEmtytext;
  protected ProgressBar mLoadingBar;
  /**
   * Read by the delayed loading thread started in setLoading; if it has turned false by the time
   * the delay ends, the progress bar is never shown.
   */
  protected boolean mShowLoading = false;
  /**
   * Last scroll state seen by the adapter; setContactPhoto checks it to skip starting fetches
   * while the list is flinging.
   */
  protected int mScrollState;
  protected View mRootView;
  protected RingOutAgent mRingOutAgent;
  protected CreateNewMessageAgent mNewMsgAgent;
  protected FaxOutAgent mFaxOutAgent;

  /**
   * Non-null only between onServiceConnected and either onServiceDisconnected or onDestroy;
   * onDestroy unbinds only when it is set.
   */
  protected LocalSyncService.LocalSyncBinder syncService;
  private ContentChangeObserver mContentChangeObserver;

  /**
   * The sign bit selects the data set: (mMode & Integer.MIN_VALUE) == Integer.MIN_VALUE means
   * extension rows, otherwise personal rows. For example, 0 selects personal.
   */
  protected int mMode = 0;
  private Handler showLoadingHandler;

  /**
   * Shared by every instance of the fragment class; created lazily in sendFetchImageMessage and
   * shut down and nulled in clearImageFetching, both under the activity lock.
   */
  protected static ExecutorService sImageFetchThreadPool;

  public RCTitleBarWithDropDownFilter mRCTitleBarWithDropDownFilter;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLayoutInflater = LayoutInflater.from(mActivity);
    // Binds through the application context, and onDestroy unbinds through the same context, so
    // the binding is not tied to the activity instance.
    mActivity.getApplicationContext().bindService(
        new Intent(mActivity, LocalSyncService.class), syncSvcConn,
        Context.BIND_AUTO_CREATE);
    // One toast is reused for every error so that messages replace each other instead of stacking;
    // see signalError.
    mToast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
    // Built here on the UI thread, so messages from the background loading thread are handled on
    // that thread.
    showLoadingHandler = new ShowLoadingHandler(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Stored before initCommon runs, because initCommon looks up the empty text and loading bar
    // inside this view.
    mRootView = view;
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

  }

  @Override
  public void onProcessUriScheme(boolean isTurnByScheme, Intent intent) {
    super.onProcessUriScheme(isTurnByScheme, intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Bitmaps are dropped on each resume, so visible rows fall back to the placeholder and are
    // fetched again as they are bound.
    if (mAdapter != null && mAdapter.mBitmapCache != null) {
      synchronized (mAdapter.mBitmapCache) {
        mAdapter.mBitmapCache.clear();
      }
    }
    mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    boolean requestLoad = true;

    if (mJustCreated) {
      getListView().clearTextFilter();
    }

    if (mJustCreated && requestLoad) {
      startQuery(mMode);
    }
    mJustCreated = false;
  }

  @Override
  public void onFragmentRestart() {
    super.onFragmentRestart();
    // With no active text filter a full query runs again; otherwise onContentChanged re-applies
    // the current filter to keep the user's typed constraint.
    if (TextUtils.isEmpty(getListView().getTextFilter())) {
      startQuery(mMode);
    } else {
      ((BaseContactsAdapter) getListAdapter()).onContentChanged();
    }
  }

  protected abstract void switchTab(boolean isContactScreen);

  protected abstract void queryExtension();

  protected abstract void queryPersonal();

  protected abstract void setPersonalContextMenu(ContextMenu menu, Cursor cursor);

  static final class PhotoInfo {
    public int position;
    public long photoId;

    public PhotoInfo(int position, long photoId) {
      this.position = position;
      this.photoId = photoId;
    }
  }

  public ArrayList<DropDownItem> getTopMenuListData(boolean isContact) {
    // Always two items, with position 0 for company and position 1 for personal; the drop-down
    // listener in initCommon relies on this order.
    ArrayList<DropDownItem> mTopMenuList = new ArrayList<>();
    if (isContact) {
      mTopMenuList.add(new DropDownItem(
          IxleVanApp.getContextRC().getResources().getString(R.string.filter_name_company),
          0, 0));
      mTopMenuList.add(new DropDownItem(
          IxleVanApp.getContextRC().getResources().getString(R.string.filter_name_personal),
          1, 0));
    } else {
      mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(
          R.string.favorite_filter_name_company), 0, 0));
      mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(
          R.string.favorite_filter_name_personal), 1, 0));
    }
    return mTopMenuList;
  }

  /**
   * Needs mRootView and mRCTitleBar to be set already, so it must run after onViewCreated; it is
   * what arms the first query in onResume.
   */
  protected final void initCommon(final boolean isContactScreen) {
    mEmtytext = (TextView) mRootView.findViewById(R.id.emptyListText);
    mLoadingBar = (ProgressBar) mRootView.findViewById(R.id.loading);
    mRCTitleBarWithDropDownFilter = (RCTitleBarWithDropDownFilter) mRCTitleBar;
    mRCTitleBarWithDropDownFilter.setBanner(mRCMBanner);
    mRCTitleBarWithDropDownFilter.setOnDropDownMenuClick(new DropDownMenuClicked() {
      @Override
      public void onDropDownMenuClicked(int pos) {
        if (isContactScreen) {
          // Position 0 (company) passes true to both the filter state and switchTab; any other
          // position passes false.
          mRCTitleBarWithDropDownFilter.initContactsFilterWithState((pos == 0));
        } else {
          mRCTitleBarWithDropDownFilter.initFavoriteFilterWithState((pos == 0));
        }
        switchTab(pos == 0);
      }
    });


    mRCTitleBarWithDropDownFilter.setDropDownItemList(getTopMenuListData(isContactScreen));

    setEmptyText(mMode);
    mJustCreated = true;
    registerForContextMenu(getListView());
    Uri uri = UriHelper.getUriMailboxCurrent();
    // A null handler means onChange runs on a binder thread; the observer watches the current
    // mailbox URI and all of its descendants.
    mContentChangeObserver = new ContentChangeObserver(null);
    mActivity.getContentResolver().registerContentObserver(uri, true, mContentChangeObserver);

    mRingOutAgent = new RingOutAgent(mActivity);
    mNewMsgAgent = new CreateNewMessageAgent(mActivity);
    mFaxOutAgent = new FaxOutAgent(mActivity);
  }

  class ContentChangeObserver extends ContentObserver {

    public ContentChangeObserver(Handler handler) {
      super(handler);
    }

    @Override
    public boolean deliverSelfNotifications() {
      return false;
    }

    /**
     * Only forwards to the base class, so registration currently triggers no requery.
     */
    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
    }
  }

  /**
   * Marks both the adapter and the fragment as loading before querying, so the list does not flash
   * its empty state. If there is no query handler, nothing is queued.
   */
  protected void startQuery(int mode) {
    if (mAdapter != null) {
      mAdapter.setLoading(true);
    }
    setLoading(true);

    if (mQueryHandler != null) {
      // Drops any still-pending query with token 54 so that an older result cannot overwrite the
      // new one.
      mQueryHandler.cancelOperation(54);
      if ((mMode & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
        queryExtension();
      } else {
        queryPersonal();
      }
    }
  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    // make sure we don't get any callbacks
    if (mRCTitleBarWithDropDownFilter != null) {
      // Listeners and queries are stopped first, so that no callback reaches a fragment whose
      // adapter and agents are being released below.
      mRCTitleBarWithDropDownFilter.hideDropDownDialog();
    }
    if (mQueryHandler != null) {
      mQueryHandler.cancelOperation(54);
      mQueryHandler = null;
    }
    if (syncService != null) {
      mActivity.getApplicationContext().unbindService(syncSvcConn);
      syncService = null;
      syncSvcConn = null;
    }

    if (mAdapter != null && mAdapter.mItemsMissingImages != null) {
      mAdapter.mItemsMissingImages.clear();
      // Pending IMAGE_LOADED messages are removed and the adapter's handler is nulled before the
      // bitmaps are recycled. A running loader checks mHandler for null and will then not post, so
      // no view is handed a recycled bitmap.
      mAdapter.clearMessages();
    }

    if (mAdapter != null && mAdapter.mBitmapCache != null) {
      synchronized (mAdapter.mBitmapCache) {
        for (SoftReference<Bitmap> ref : mAdapter.mBitmapCache.values()) {
          if (ref != null && ref.get() != null) {
            ref.get().recycle();
          }
        }
        mAdapter.mBitmapCache.clear();
      }
    }

    // Unregistering is wrapped because the observer may never have been registered if initCommon
    // did not run; any failure is ignored.
    try {
      mActivity.getContentResolver().unregisterContentObserver(
          mContentChangeObserver);
      mContentChangeObserver = null;
    } catch (Throwable ignored) {
    }

    if (mRingOutAgent != null) {
      mRingOutAgent = null;
    }
    if (mNewMsgAgent != null) {
      mNewMsgAgent = null;
    }
    if (mFaxOutAgent != null) {
      mFaxOutAgent = null;
    }

    if (mAdapter != null) {

      // The adapter's cursor is closed here because nothing else closes it once the adapter
      // reference is dropped.
      Cursor curosr = mAdapter.getCursor();
      if (curosr != null && !curosr.isClosed()) {
        curosr.close();
      }

      mAdapter = null;
    }

    System.gc();
  }


  @Override
  public Dialog onCreateDialog(int id) {
    switch (id) {
      case 1:
        // Dialog id 1 reports a failed contact delete; its OK button has an empty handler, so
        // pressing it just dismisses the dialog.
        return RcAlertDialog.getBuilder(mActivity)
            .setTitle(R.string.dialog_title_error)
            .setMessage(R.string.contacts_del_error)
            .setIcon(R.drawable.symbol_exclamation)
            .setPositiveButton(R.string.dialog_btn_ok,
                new DialogInterface.OnClickListener() {
                  public void onClick( DialogInterface dialog,
                                       int whichButton) {
                  }
                }).create();
    }
    return super.onCreateDialog(id);
  }

  @Override
  public void onFragmentActivityResult(int requestCode,
                                       int resultCode, Intent data) {
    super.onFragmentActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    }
  }


  protected void signalError(Toast toast, String text) {
    // Below API level 14 the shared toast is cancelled first, so that setting new text and calling
    // show displays it again.
    if (Compatibility.getApiLevel() < 14) {
      toast.cancel();
    }
    toast.setText(text);
    toast.show();
  }

  /**
   * Reads column 4 as the number and column 2 as the name from the cursor's current row; the
   * caller must have positioned the cursor.
   */
  public void callExtension(final Cursor cursor, final String mFlurryFrom) {
    final String number = cursor.getString(4);
    final String personName = cursor.getString(2);

    mRingOutAgent.setActivityFrom(mFlurryFrom);
    mRingOutAgent.call(number, personName);
  }

  protected void sendTextToExtension(Cursor cursor, String activityFrom) {
    final String number = cursor.getString(4);
    final String personName = cursor.getString(2);
    mNewMsgAgent.createNewMessage(number, personName, activityFrom);
  }

  protected void makeRingOut(String mNumber, String mName) {
    QaLog.w(TAG, "RingOut");
    // Failures of the agent, including a null agent after onDestroy, are logged and swallowed so
    // that a menu action cannot crash the screen.
    try {
      mRingOutAgent.call(mNumber, mName);
    } catch (Throwable e) {
      QaLog.e(TAG, " makeRingOut error: " + e.getMessage());
    }
  }

  protected void goCreateNewMessage(String mNumber, String mName, String mActivityFrom) {
    QaLog.w(TAG, "CreateNewMessage");
    try {
      mNewMsgAgent.createNewMessage(mNumber, mName, mActivityFrom);
    } catch (Throwable e) {
      QaLog.e(TAG, " go to CreateNewMessage error: " + e.getMessage());
    }
  }

  protected void goFaxOutActivity(Cont.Acts.TaggedContactPhoneNumber cpn, String name) {
    try {
      FaxOutAgentItem faxout_item = new FaxOutAgentItem();
      faxout_item.to_number = cpn.cpn.getOriginalNumber();
      faxout_item.name = name;
      faxout_item.phone_id = cpn.phone_id;
      faxout_item.contact_id = cpn.contact_id;
      faxout_item.lookup_key = cpn.lookup_key;
      mFaxOutAgent.faxOutStartActivity(faxout_item, "Select Send Fax in Context Menu of Contacts");

    } catch (Throwable e) {
      QaLog.e(TAG, " go to FaxOut error: " + e.getMessage());
    }
  }

  /**
   * Builds an ORDER BY clause. For fieldName "name", rows whose first character is A to Z get key
   * 1 and all others get 10, so "Zoe" sorts before "3M" or "#x"; within each group names sort
   * case-insensitively under LOCALIZED collation.
   */
  protected static String getSortOrder(String fieldName) {
    return "CASE WHEN substr(UPPER(" + fieldName +
        "), 1, 1) BETWEEN 'A' AND 'Z' THEN 1 else 10 END, UPPER(" + fieldName +
        ") COLLATE LOCALIZED ASC";
  }


  protected void setEmptyText(int mode) {
    // The mode argument is ignored here; subclasses may override this to vary the message.
    mEmtytext.setText(getText(R.string.noContacts));
    mEmtytext.setGravity(Gravity.CENTER);
  }

  /**
   * Holds the fragment only through a SoftReference, so a queued message does not keep a destroyed
   * fragment reachable.
   */
  private static class ShowLoadingHandler extends Handler {
    private final SoftReference<BaseContactsFragment> mFragmentRef;

    public ShowLoadingHandler(BaseContactsFragment fragment) {
      super();
      mFragmentRef = new SoftReference<BaseContactsFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      final BaseContactsFragment fragment = mFragmentRef.get();
      BaseContactsAdapter adapter;
      if (fragment != null) {
        adapter = fragment.mAdapter;
        // Shows the bar only if loading is still on and the cursor has no rows yet (null, closed
        // or count of 0); if data has already arrived, the bar stays hidden.
        if (adapter != null && fragment.mShowLoading) {
          fragment.mEmtytext.setVisibility(View.GONE);
          if (adapter != null) {
            if ((adapter.getCursor() == null || adapter.getCursor().isClosed() ||
                adapter.getCursor().getCount() <= 0)) {
              fragment.mLoadingBar.setVisibility(View.VISIBLE);
            }
          }
        }
      }
    }
  }

  /**
   * Enabling hides the empty text immediately but shows the bar only after a 300 ms delay. For
   * example, if the data arrives and loading is turned off at 100 ms, mShowLoading is false when
   * the thread wakes and no message is sent.
   */
  protected void setLoading(boolean enable) {
    if (enable) {
      mShowLoading = true;
      mEmtytext.setVisibility(View.GONE);

      // Show the loading screen now, unless the data comes back quickly.
      Thread t = new Thread("ContactsListAct:setLoading") {
        @Override
        public void run() {
          try {
            sleep(300);
          } catch (final InterruptedException e) {
          }

          if (mShowLoading) {
            showLoadingHandler.sendEmptyMessage(0);
          }
        }
      };
      t.start();
    } else {
      mShowLoading = false;
      mEmtytext.setVisibility(View.VISIBLE);
      mLoadingBar.setVisibility(View.GONE);
    }
  }

  protected abstract class BaseContactsAdapter extends ResourceDragSortCursorAdapter
      implements AbsListView.OnScrollListener {

    protected HashMap<Long, SoftReference<Bitmap>> mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
    protected HashSet<ImageView> mItemsMissingImages = new HashSet<ImageView>();
    protected ImageLoader mImageFetcher;
    protected boolean mDisplayPhotos = false;
    protected boolean mLoading = true;
    protected ImageLoaderHandler mHandler = new ImageLoaderHandler();

    public BaseContactsAdapter(Context context, int resourceId) {
      // Starts with no cursor; the subclass query supplies one later.
      super(context, resourceId, null);
      mDisplayPhotos = true;
    }

    /**
     * Set whether or not the list is in a loading state. While loading, there
     * will be no data.
     */
    protected void setLoading(boolean loading) {
      mLoading = loading;
    }

    @Override
    public boolean isEmpty() {
      // While loading, the list reports itself as non-empty so that the empty view is not shown.
      if (mLoading) {
        // We don't want the empty state to show when loading.
        return false;
      } else {
        return super.isEmpty();
      }
    }

    @Override
    protected void onContentChanged() {
      // Called when the cursor's content changes. A typed constraint is re-filtered in place; with
      // no constraint, the whole mode is queried again.
      CharSequence constraint = getListView().getTextFilter();
      if (!TextUtils.isEmpty(constraint)) {
        // Re-run the filter with the current constraint
        Filter filter = getFilter();
        filter.filter(constraint);
      } else {
        startQuery(mMode);
      }
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int maxScrollItem) {
      // nothing to do
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // A touch scroll takes focus away from the focused view, if any.
      if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
        View focusedView = mActivity.getCurrentFocus();
        if (focusedView != null) {
          focusedView.clearFocus();
        }
      }
      mScrollState = scrollState;
      // photos are not displayed in extension mode
      if ((mMode & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
          clearImageFetching();
        } else if (mDisplayPhotos) {
          processMissingImageItems(view);
        }
      }
    }

    /**
     * Walks the whole set of views still showing the placeholder and starts a fetch for each one.
     */
    private void processMissingImageItems(AbsListView view) {
      for (ImageView iv : mItemsMissingImages) {
        sendFetchImageMessage(iv);
      }
    }

    protected void sendFetchImageMessage(ImageView view) {
      // The tag is the PhotoInfo set by setContactPhoto; views without one, or with photo id 0 (no
      // photo), start no fetch.
      PhotoInfo info = (PhotoInfo) view.getTag();
      if (info != null) {
        final long photoId = info.photoId;
        if (photoId != 0) {
          mImageFetcher = new ImageLoader(photoId, view);
          // The pool is created and used under the activity lock, so that it cannot be replaced
          // while clearImageFetching shuts it down.
          synchronized (mActivity) {
            if (sImageFetchThreadPool == null) {
              // At most three photo loads run at once; extra loads wait in the pool's queue.
              sImageFetchThreadPool = Executors.newFixedThreadPool(3);
            }
            sImageFetchThreadPool.execute(mImageFetcher);
          }
        }
      }
    }

    private class ImageLoader implements Runnable {

      long mPhotoId;
      private ImageView mImageView;

      public ImageLoader(long photoId, ImageView imageView) {
        mPhotoId = photoId;
        mImageView = imageView;
      }

      /**
       * Runs on a pool thread. The interrupt checks let shutdownNow from clearImageFetching stop
       * the work before the load and before posting. Note that Thread.interrupted also clears the
       * flag.
       */
      public void run() {
        if (mActivity.isFinishing()) {
          return;
        }

        if (!Thread.interrupted()) {
          if (mPhotoId >= 0) {
            Bitmap photo = Cont
                .acts()
                .getContactPhoto(
                    mActivity.getBaseContext(), mPhotoId,
                    null);

            if (null != photo) {
              synchronized (mBitmapCache) {
                // Cached only as a SoftReference keyed by photo id, so the memory can be
                // reclaimed; readers must handle a null referent.
                mBitmapCache.put(mPhotoId, new SoftReference<>(photo));
              }
              if (!Thread.interrupted()) {
                if (mHandler != null) {
                  Message msg = new Message();
                  msg.what = IMAGE_LOADED;
                  // The view is passed rather than the bitmap; the handler looks up the bitmap in
                  // the cache again on the UI thread.
                  msg.obj = mImageView;
                  mHandler.sendMessage(msg);
                }
              }
            }
          }
        }
      }
    }

    public void clearImageFetching() {
      synchronized (mActivity) {
        if (sImageFetchThreadPool != null) {
          // shutdownNow interrupts running loaders and discards queued ones; a later fetch builds
          // a fresh pool.
          sImageFetchThreadPool.shutdownNow();
          sImageFetchThreadPool = null;
        }
      }
      mHandler.clearImageFecthing();
    }

    public void clearMessages() {
      if (mHandler != null) {
        try {
          mHandler.removeCallbacksAndMessages(null);
        } catch (Throwable connTimeout) {
          MktLog.e(TAG, "ImageLoaderHandler removeCallbacksAndMessages", connTimeout);
        }
        // After this, loaders no longer post results, and any later clearImageFetching call would
        // fail on the null handler.
        mHandler = null;
      }
    }

    private class ImageLoaderHandler extends Handler {
      @Override
      public void handleMessage(Message message) {
        if (mActivity.isFinishing()) {
          return;
        }
        switch (message.what) {
          case IMAGE_LOADED:
            ImageView imageView = (ImageView) message.obj;
            if (null != imageView) {
              PhotoInfo info = (PhotoInfo) imageView.getTag();
              if (info != null) {
                final long photoId = info.photoId;
                if (photoId != 0) {
                  SoftReference<Bitmap> photoRef;
                  synchronized (mBitmapCache) {
                    photoRef = mBitmapCache.get(photoId);
                  }
                  // A missing entry means there is nothing to show. A cleared soft reference is
                  // removed from the cache so that the next bind fetches the photo again.
                  if (null != photoRef) {
                    final Bitmap photo = photoRef.get();
                    if (photo == null) {
                      synchronized (mBitmapCache) {
                        mBitmapCache.remove(photoId);
                      }
                      return;
                    }
                    synchronized (imageView) {
                      // List rows are recycled, so the view may now show another contact. The
                      // bitmap is applied only if the view's current tag still has the same photo
                      // id.
                      PhotoInfo updatedInfo = (PhotoInfo) imageView.getTag();
                      long currentPhotoId = updatedInfo.photoId;
                      if (currentPhotoId == photoId) {
                        imageView.setImageBitmap(photo);
                        // Removing the view from the waiting set stops later idle scrolls from
                        // fetching it again.
                        mItemsMissingImages.remove(imageView);
                      }
                    }
                  }
                }
              }
            }
            break;
        }
      }

      public void clearImageFecthing() {
        // Drops results that are queued but not yet applied; setContactPhoto re-binds those views
        // later.
        removeMessages(IMAGE_LOADED);
      }
    }

    public static final int IMAGE_LOADED = 1;


    /**
     * A null column is treated as photo id 0, which shows the placeholder without a fetch. A cache
     * hit is applied at once. A miss shows the placeholder, records the view as waiting, and
     * fetches unless the list is flinging.
     */
    protected void setContactPhoto(Cursor cursor, ImageView viewToUse, int column) {
      long photoId = 0;
      if (!cursor.isNull(column)) {
        photoId = cursor.getLong(column);
      }
      final int position = cursor.getPosition();

      // The tag must be set before any fetch, since both the loader and the handler match results
      // against it.
      viewToUse.setTag(new PhotoInfo(position, photoId));
      if (photoId == 0) {
        viewToUse.setImageResource(R.drawable.ic_contact_list_picture);
      } else {
        Bitmap photo = null;
        synchronized (mBitmapCache) {
          SoftReference<Bitmap> ref = mBitmapCache.get(photoId);
          if (ref != null) {
            photo = ref.get();
            if (photo == null) {
              mBitmapCache.remove(photoId);
            }
          }
        }
        if (photo != null) {
          viewToUse.setImageBitmap(photo);
        } else {
          viewToUse.setImageResource(R.drawable.ic_contact_list_picture);
          mItemsMissingImages.add(viewToUse);
          if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            sendFetchImageMessage(viewToUse);
          }
        }
      }
    }
  }

  /**
   * On connect, syncs personal favorites for the current mailbox. Any failure, including an
   * unexpected binder type, is logged instead of thrown.
   */
  protected ServiceConnection syncSvcConn = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
                                   IBinder rawBinder) {
      syncService = (LocalSyncService.LocalSyncBinder) rawBinder;
      try {
        syncService.syncPersonalFavorites(CurrentUserSettings
            .getSettings(syncService.getService())
            .getCurrentMailboxId());
      } catch (Throwable ex) {
        QaLog.e(TAG, "onServiceConnected() call sync failed: ", ex);
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      syncService = null;
    }
  };

  protected boolean sendEmail(Cursor cursor, long personContactId) {
    boolean isEmail = true;
    // Extension rows send to the cursor's email column directly; personal rows look up addresses
    // by contact id. Returns false when no email could be started.
    if ((mMode & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
      isEmail = sendExtensionEmail(cursor);
    } else {
      isEmail = sendPersonalEmail(cursor, personContactId);
    }
    return isEmail;
  }

  private boolean sendExtensionEmail(Cursor cursor) {
    final String toEmail = cursor.getString(5);
    EmailSender emailSender = new EmailSender(mActivity);
    // Column 5 is passed as the recipient without any check; the context menu adds this action
    // only when that column holds a real address.
    emailSender.sendEmail(new String[]{toEmail}, "", "", null);
    return true;
  }

  private boolean sendPersonalEmail(Cursor cursor, long id) {
    // An id of -1 means no contact is known, so nothing is shown and false is returned.
    if (id == -1) {
      return false;
    }

    List<Cont.Acts.EmailContact> emailList = Cont.acts().getEmailAddresses(mActivity, id);
    int count = emailList.size();
    if (count == 0) {
      signalError(mToast, "No email address for this record");
      return false;
    }

    // One address opens the email sender directly; two or more open a dialog so the user can pick
    // one.
    if (count == 1) {
      EmailSender emailSender = new EmailSender(mActivity);
      emailSender.sendEmail(new String[]{emailList.get(0).emailAddress}, "", "", null);
    } else {
      EmailSelectionDialog emailDialog = new EmailSelectionDialog(mActivity, emailList);
      emailDialog.show();
    }
    return true;
  }

  @Override  // Context Menu
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    // Any failure while building the menu is logged, so a long-press never crashes the list.
    try {
      AdapterView.AdapterContextMenuInfo info;
      try {
        // Casting menuInfo to an AdapterView.AdapterContextMenuInfo
        // Maybe ClassCastException()
        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      } catch (ClassCastException e) {
        QaLog.e(TAG, "onCreateContextMenu() bad menuInfo: " + e.getMessage());
        return;
      }
      Cursor cursor = getCursorByPosition(info);
      // With no cursor for the pressed row, no header or items are added, so no menu items appear.
      if (cursor != null) {
        menu.setHeaderTitle(getMenuTitle(info));
        if ((mMode & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
          setExtensionContextMenu(menu, cursor);
        } else {
          setPersonalContextMenu(menu, cursor);
        }
      }
    } catch (Throwable t) {
      MktLog.e(TAG, " onCreateContextMenu error: " + t.getMessage());
    }
  }

  protected abstract CharSequence getMenuTitle(AdapterView.AdapterContextMenuInfo info);

  protected abstract Cursor getCursorByPosition(AdapterView.AdapterContextMenuInfo info);

  protected void setExtensionContextMenu(ContextMenu menu, Cursor cursor) {
    // Item ids used here: 2 call, 9 text, 10 fax, 8 email, 1 view, 7 star toggle. Text and fax are
    // added only when the account has permission for them.
    menu.add(0, 2, 0, R.string.menu_call);

    if (TextPermissionControl.getInstance().isSendTextIconShow(mActivity)) {
      menu.add(0, 9, 0, R.string.menu_sendText);
    }

    if (FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(mActivity)) {
      menu.add(0, 10, 0, R.string.send_fax);
    }

    String email = cursor.getString(5);
    // Skips null, empty and the literal text "null" as the address.
    if (email != null && !email.equals("null") && !email.equals("")) {
      menu.add(0, 8, 0, R.string.menu_sendEmail);
    }

    menu.add(0, 1, 0, R.string.menu_viewContact);
    // Column 3 holds the star state: 0 offers add star, and any other value offers remove star,
    // both under the same id 7.
    int starState = cursor.getInt(3);
    if (starState == 0) {
      menu.add(0, 7, 0, R.string.menu_addStar);
    } else {
      menu.add(0, 7, 0, R.string.menu_removeStar);
    }
  }

}
