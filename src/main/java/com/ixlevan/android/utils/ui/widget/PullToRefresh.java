/*
 * Wraps a list in a layout whose top header and bottom footer are pushed off-screen by negative
 * padding, and lets the user drag past either end of the list to reveal them and start a refresh
 * or a load. Touch events from the list and from the no-content area drive a shared state machine
 * through `state`, `startY`, `resetPull`, `isPullUp` and the `lastYs` sample window. Releasing
 * past the header or footer height calls the registered listener and starts a one-second timer
 * that reports an error after 60 ticks. The outcome arrives as a broadcast whose result is routed
 * through `refreshMessagesHandler` to a completion reset or a temporary error display. The
 * receiver is registered in `init`, so callers must call `unregister`, and `onDestroy` clears the
 * list and the listeners.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.LabelsUtils;
import com.ringcentralapp.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class PullToRefresh extends RelativeLayout {

    private static final String TAG = "[RC]PullToRefreshBase";
    /**
     * Serves as the broadcast action and also as the extra key carrying the result, where 0 means
     * completed and -1 means error.
     */
    private static final String MANUAL_REFRESH_CONTROL_UPDATE_RESULT = "MANUAL_REFRESH_CONTROL_UPDATE_RESULT";
    /**
     * Extra key carrying a mode number; the receiver drops broadcasts whose value differs from
     * this view's `mode`.
     */
    private static final String MESSAGES = "MESSAGES";

    private LinearLayout downRefreshLayout;
    private LinearLayout upRefreshLayout;
    private ImageView downHeaderImage;
    private ImageView upHeaderImage;
    private TextView downHeaderText, upHeaderText;
    private TextView downText, upText;
    /**
     * Y coordinate where the current pull was anchored; -1 means no pull has been anchored yet in
     * this gesture.
     */
    private float startY = 0;
    // 0 - idle, 1 - release to load (pull up), 2 - loading,
    // 3 - release to refresh (pull down), 4 - refreshing
    private int state = 0;
    /**
     * 0 is messages, 1 is call log and 2 is admin call log; it selects the footer texts and which
     * last-sync timestamp is shown, and it is compared with the mode sent in each result
     * broadcast.
     */
    private int mode = 0;
    private Animation flipAnimation, reverseAnimation;
    /**
     * Both heights are measured once in `init`; each is used as a negative padding and as the
     * distance a pull must exceed before release triggers an action.
     */
    private int topRefreshLayoutHeight;
    private int bottomRefreshLayoutHeight;

    private Handler handler = new Handler();
    /**
     * Holds the three most recent touch Y values, oldest first; a value of 0 marks an empty slot,
     * and the direction checks reject any window with an empty first or last slot.
     */
    private float[] lastYs = {1, 5, 10};
    private RCMListView listView;
    private LinearLayout mNoContentLayout;
    private TextView emptyView;
    private View.OnTouchListener onTouchListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    private PullToRefreshAdapter adapter;
    private RCRefreshOrLoadListener onRefreshOrLoadListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private RCRefreshOrLoadCompletedListener onRefreshOrLoadCompletedListener;
    private RCRefreshOrLoadErrorListener onRefreshOrLoadErrorListener;

    private boolean canPullDownToRefresh = true;
    private boolean canPullUpToRefresh = true;
    /**
     * When `isCanPull` is false, moves are still tracked and consumed but nothing scrolls;
     * `isPullUp` holds the direction chosen for the current gesture.
     */
    private boolean isCanPull = true,isPullUp;
    /**
     * -1 means the pull direction is not yet chosen for this gesture; it becomes 0 once chosen,
     * which fixes the direction until release.
     */
    private int resetPull = 0;
    /**
     * Set by the receiver when an error result arrives, so a later success message is ignored; it
     * is cleared again by `resetTopOrBottom`.
     */
    private boolean isRefreshError = false;
    private Handler hideErrorHandler = new Handler();
    /**
     * Gap between the list's bottom and the bottom of its last visible row, sampled on each
     * ACTION_DOWN on the list.
     */
    private int mSpaceHeight = 0;

    /**
     * Ticks once per second while a refresh or load is pending; `mCount` counts the ticks toward
     * the 60-tick timeout.
     */
    private Timer mTimer;
    private int mCount;
    private RefreshControlUpdateReceiver m_MessagesUpdateReceiver;

    /**
     * Receives the list's touch events through `setOutSideTouchListener` in `init`.
     */
    private View.OnTouchListener listViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            return onListViewTouch(arg0, arg1);
        }
    };

    /**
     * Attached to the no-content area so a pull also works when there are no list rows to drag.
     */
    private View.OnTouchListener bottomLayoutOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            return onBottomLayoutTouch(arg0, arg1);
        }
    };

    /**
     * Each run of `hideHeader` re-posts this runnable until the header scroll reaches 0, which
     * animates the collapse.
     */
    private Runnable hideTopRunnable = new Runnable() {
        @Override
        public void run() {
            hideHeader();
        }
    };

    private Runnable hideBottomRunnable = new Runnable() {
        @Override
        public void run() {
            hideBottomRefresh();
        }
    };

    /**
     * Bound to the looper of the thread that constructed the view; `msg.what` is the result code
     * from the receiver. State 2 is loading from below and state 4 is refreshing from above, so
     * each result reaches only the action that is pending.
     */
    Handler refreshMessagesHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // An error result shows the error for whichever direction is pending.
                case -1:
                    if (state == 2) {
                        setUpErrorMessage();
                    }
                    if (state == 4) {
                        setDownErrorMessage();
                    }
                    break;
                // A success is applied only if no error was recorded since the last reset, so an
                // error followed by a late success still shows the error for its full two seconds.
                case 0:
                    if (state == 2 && !isRefreshError) {
                        setUpRefreshed();
                    }
                    if (state == 4 && !isRefreshError) {
                        setDownRefreshed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted two seconds after a load error; it clears the error display by resetting through
     * `setUpRefreshed`.
     */
    private Runnable hideUpErrorRunnable = new Runnable() {
        @Override
        public void run() {
            setUpRefreshed();
        }
    };

    /**
     * Posted two seconds after a refresh error; it clears the error display by resetting through
     * `setDownRefreshed`.
     */
    private Runnable hideDownErrorRunnable = new Runnable() {
        @Override
        public void run() {
            setDownRefreshed();
        }
    };

    public PullToRefresh(Context context) {
        this(context, null);
    }

    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * The receiver registered in `init` stays registered until this is called; the field is
     * nulled, so a second call does nothing.
     */
    public void unregister() {
        if (m_MessagesUpdateReceiver != null) {
            getContext().unregisterReceiver(m_MessagesUpdateReceiver);
            m_MessagesUpdateReceiver = null;
        }
    }

    /**
     * An interface for handling refresh/Loading up and down events.
     */
    public interface RCRefreshOrLoadListener {
        /**
         * `onUpRefresh` fires when a pull-up is released in state 1, and `onDownRefresh` fires
         * when a pull-down is released in state 3.
         */
        void onUpRefresh();
        void onDownRefresh();
    }

    /**
     * Called after the view has reset itself at the end of a successful or cleared load or
     * refresh.
     */
    public interface RCRefreshOrLoadCompletedListener {
        void onUpRefreshCompleted();
        void onDownRefreshCompleted();
    }

    /**
     * Called only when an adapter is set, either on an error broadcast or after the 60-second
     * timeout.
     */
    public interface RCRefreshOrLoadErrorListener {
        void onUpRefreshError();
        void onDownRefreshError();
    }

    /**
     * A new wrapper is created on every call, even for null, and the reset afterwards returns the
     * view to idle with the header scrolled back.
     */
    public void setAdapter(ResourceCursorAdapter adapter) {
        this.adapter = new PullToRefreshAdapter(adapter);
        if (adapter == null) {
            listView.setAdapter(null);
        } else {
            listView.setAdapter(this.adapter);
        }
        resetTopOrBottom();
    }

    /**
     * Wraps the cursor adapter and tracks the refreshing/loading state.
     */
    private class PullToRefreshAdapter extends BaseAdapter implements OnClickListener {

        private final int MODE_ERROR = -1;
        private final int MODE_BASE = 0;
        private final int MODE_REFRESHING = 1;
        private final int MODE_LOADING = 2;
        /**
         * Moves from BASE to REFRESHING or LOADING through the setters, and from either of those
         * to ERROR through the error methods.
         */
        private int mode_refresh = MODE_BASE;
        private ResourceCursorAdapter adapter;
        private AdapterSetObserver adapterSetObserver;

        /**
         * Registers an observer so changes in the cursor adapter are re-announced by this wrapper
         * to the list.
         */
        public PullToRefreshAdapter(ResourceCursorAdapter adapter) {
            onDestroy();
            if (adapter != null) {
                adapterSetObserver = new AdapterSetObserver();
                adapter.registerDataSetObserver(adapterSetObserver);
                this.adapter = adapter;
            }
        }

        /**
         * Calls the list's `cancelRemoveMode(false)` before forwarding each change or
         * invalidation, and skips that call once `onDestroy` has cleared the list.
         */
        private class AdapterSetObserver extends DataSetObserver {

            @Override
            public void onChanged() {
                if (getListView() != null) {
                    getListView().cancelRemoveMode(false);
                }
                PullToRefreshAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                if (getListView() != null) {
                    getListView().cancelRemoveMode(false);
                }
                PullToRefreshAdapter.this.notifyDataSetInvalidated();
            }
        }

        /**
         * Notifying makes the list redraw its rows for the new mode; passing false returns to BASE
         * from any mode, including LOADING.
         */
        public void setRefreshing(boolean value) {
            if (value) {
                mode_refresh = MODE_REFRESHING;
            } else {
                mode_refresh = MODE_BASE;
            }
            notifyDataSetChanged();
        }

        public void setLoading(boolean value) {
            if (value) {
                mode_refresh = MODE_LOADING;
            } else {
                mode_refresh = MODE_BASE;
            }
            notifyDataSetChanged();
        }

        public ResourceCursorAdapter getInnerAdapter() {
            return adapter;
        }

        /**
         * Detaches the observer so the cursor adapter no longer calls back into this wrapper.
         */
        public void onDestroy() {
            if (adapter != null) {
                adapter.unregisterDataSetObserver(adapterSetObserver);
                adapter = null;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter == null ? false : adapter.isEnabled(position);
        }

        @Override
        public int getCount() {
            return adapter != null ? adapter.getCount() : 0;
        }

        /**
         * Reserves one view type beyond the inner adapter's own types; with no inner adapter it
         * reports 1, the minimum a list accepts.
         */
        @Override
        public int getViewTypeCount() {
            return adapter != null ? adapter.getViewTypeCount() + 1 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return adapter == null ? 0 : adapter.getItemViewType(position);
        }

        /**
         * Needs an inner adapter, which holds whenever the list asks for rows, because `getCount`
         * returns 0 without one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = adapter.getView(position, convertView, parent);

            return view;
        }

        @Override
        public Object getItem(int position) {
            return adapter == null ? null : adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter == null ? 0 : adapter.getItemId(position);
        }

        /**
         * Acts only while refreshing, so a timeout after a reset does nothing; the error stays for
         * 2000 ms before `hideDownErrorRunnable` resets the view.
         */
        public void setErrorMessage() {
            if (MODE_REFRESHING == mode_refresh) {
                mode_refresh = MODE_ERROR;
                notifyDataSetChanged();
                hideErrorHandler.postDelayed(hideDownErrorRunnable, 2000);
            }
        }

        /**
         * The loading counterpart: it acts only in LOADING, and after 2000 ms
         * `hideUpErrorRunnable` resets through `setUpRefreshed`.
         */
        public void setLoadingErrorMessage() {
            if (MODE_LOADING == mode_refresh) {
                mode_refresh = MODE_ERROR;
                notifyDataSetChanged();
                hideErrorHandler.postDelayed(hideUpErrorRunnable, 2000);
            }
        }

        @Override
        public void onClick(View v) {
            if (v != null && MODE_ERROR == mode) {
                switch (v.getId()) {
                    case R.id.refresh_control_header:
                        setRefreshing(false);
                        v.setOnClickListener(null);
                        state = 0;
                        break;
                    case R.id.refresh_control_up_layout:
                        setLoading(false);
                        v.setOnClickListener(null);
                        state = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns null after `onDestroy`.
     */
    public RCMListView getListView() {
        return listView;
    }

    public void setTranscriptModeDisabled() {
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    }

    public LinearLayout getBottomLayout() {
        return mNoContentLayout;
    }

    public void setSelection(int position) {
        listView.setSelection(position);
    }

    public void setStackToHeader() {
        final ListView lv = getListView();
        if (lv != null) {
            if (!lv.isStackFromBottom()) {
                lv.setStackFromBottom(true);
            }
            lv.setStackFromBottom(false);
        }
    }

    public void setSelectionFromTop(int position, int y) {
        listView.setSelectionFromTop(position, y);
    }

    /**
     * The wrapper reads the field at click time, so clearing the field in `onDestroy` silences
     * clicks without touching the list.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parents, View view, int position, long id) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parents, view, position, id);
                }
            }
        });
    }

    /**
     * Returns false when no listener is set, so the long press is not consumed.
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                return onItemLongClickListener == null ? false : onItemLongClickListener.onItemLongClick(arg0, arg1, arg2, arg3);
            }
        });
    }

    /**
     * Acts only in state 3 or 4. It cancels a pending error-hide and the timeout timer before
     * resetting and notifying. It is reached from a success message, from `hideDownErrorRunnable`,
     * or from the caller.
     */
    public void setDownRefreshed() {
        if (state == 4 || state == 3) {
            if(hideDownErrorRunnable != null && hideErrorHandler != null) {
                hideErrorHandler.removeCallbacks(hideDownErrorRunnable);
            }
            if (mTimer != null) {
                mTimer.cancel();
            }
            resetTopOrBottom();
            if (onRefreshOrLoadCompletedListener != null) {
                onRefreshOrLoadCompletedListener.onDownRefreshCompleted();
            }
        }
    }

    /**
     * Mirror of `setDownRefreshed` for states 1 and 2, the footer side.
     */
    public void setUpRefreshed() {
        if (state == 2 || state == 1) {
            if(hideUpErrorRunnable != null && hideErrorHandler != null) {
                hideErrorHandler.removeCallbacks(hideUpErrorRunnable);
            }
            if (mTimer != null) {
                mTimer.cancel();
            }
            resetTopOrBottom();
            if (onRefreshOrLoadCompletedListener != null) {
                onRefreshOrLoadCompletedListener.onUpRefreshCompleted();
            }
        }
    }

    public void setOnRefreshListener(RCRefreshOrLoadListener listener) {
        onRefreshOrLoadListener = listener;
    }

    public void setOnRefreshErrorListener(RCRefreshOrLoadErrorListener listener) {
        onRefreshOrLoadErrorListener = listener;
    }

    public void setOnRefreshCompletedListener(RCRefreshOrLoadCompletedListener listener) {
        onRefreshOrLoadCompletedListener = listener;
    }

    /**
     * Any later call that uses `listView`, such as touch handling or `setAdapter`, must not happen
     * after this; the receiver is released separately by `unregister`.
     */
    public void onDestroy() {
        listView = null;
        if (adapter != null) {
            adapter.onDestroy();
            adapter = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
        if (refreshMessagesHandler != null) {
            try {
                // Drops queued result messages so none is handled after teardown.
                refreshMessagesHandler.removeCallbacksAndMessages(null);
            }
            catch (Throwable t) {
                MktLog.e(TAG, "UIMessageHandler removeCallbacksAndMessages", t);
            }
            refreshMessagesHandler = null;
        }

        onRefreshOrLoadListener = null;
        onRefreshOrLoadErrorListener = null;
        onRefreshOrLoadCompletedListener = null;
        onItemClickListener = null;
    }

    /**
     * Enters the refreshing state: the header stays visible at its own height while the list shows
     * the refreshing mode, and a 60-second timeout starts.
     */
    public void setDownRefreshing() {
        // Created on the calling thread, so the tick count and the timeout call run there instead
        // of on the timer's thread.
        Handler timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        mCount++;
                        EngLog.i(TAG, "Timer of updating " + mCount);
                        break;
                    default:
                        break;
                }
                // 60 ticks at one per second means about a minute without a result before the
                // refresh is treated as failed.
                if (mCount >= 60) {
                    setDownErrorMessage();
                }
                super.handleMessage(msg);
            }
        };

        TimerTask taskMessage = new TimerTask() {

            public void run() {
                Message message = new Message();
                message.what = 1;
                timeHandler.sendMessage(message);
            }
        };

        mCount = 0;
        // Creates a daemon timer that will not keep the process alive; its first tick comes after
        // 1000 ms and later ticks follow every 1000 ms.
        mTimer = new Timer(true);
        mTimer.schedule(taskMessage, 1000, 1000);
        state = 4;
        // Example: released at a 150 px pull with a 100 px header, this scrolls to 50 px, and the
        // `ensureTopPosition` that follows in the touch handler then collapses it.
        int topMargin = getTopScroll();
        if (topMargin != 0) {
            setTopScroll(topMargin - topRefreshLayoutHeight);
        }
        // Stays hidden while refreshing; `resetTopOrBottom` makes it visible again.
        downRefreshLayout.setVisibility(View.INVISIBLE);
        if (adapter != null) {
            adapter.setRefreshing(true);
        }
    }

    /**
     * Mirror of `setDownRefreshing` for the footer: it sets state 2, applies the same 60-second
     * timeout and puts the adapter in LOADING.
     */
    public void setUpLoading() {
        Handler timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        mCount++;
                        EngLog.i(TAG, "Timer of updating " + mCount);
                        break;
                    default:
                        break;
                }
                if (mCount >= 60) {
                    setUpErrorMessage();
                }
                super.handleMessage(msg);
            }
        };

        TimerTask taskMessage = new TimerTask() {

            public void run() {
                Message message = new Message();
                message.what = 1;
                timeHandler.sendMessage(message);
            }
        };

        mCount = 0;
        mTimer = new Timer(true);
        mTimer.schedule(taskMessage, 1000, 1000);

        state = 2;
        // Example: a 130 px pull-up with an 80 px footer leaves a scroll of 50 px.
        int bottomMargin = getBottomScroll();
        if (bottomMargin != 0) {
            setBottomScroll(bottomMargin - bottomRefreshLayoutHeight);
        }
        upRefreshLayout.setVisibility(View.INVISIBLE);
        if (adapter != null) {
            adapter.setLoading(true);
        }
    }

    /**
     * Makes `isPullingUpToLoad` false, so an upward drag at the end of the list no longer anchors
     * a pull.
     */
    public void setCannotPullUpToRefresh() {
        canPullUpToRefresh = false;
    }

    public void setCannotPull(){
        isCanPull = false;
    }

    public void setCanPull() {
        isCanPull = true;
    }

    public boolean isRefreshError() {
        return isRefreshError;
    }

    /**
     * Same effect as `setCanPull` and `setCannotPull`, chosen by the argument.
     */
    public void setPullAbility(boolean ability) {
        isCanPull = ability;
    }

    /**
     * A timestamp of 0 makes the text INVISIBLE, so it keeps its layout space and the header
     * height does not change.
     */
    public void setLastUpdatedTime(TextView tv) {
        long lastUpdatedTime = getLastUpdatedTimestamp();

        if (0 != lastUpdatedTime) {
            String time = LabelsUtils.getPullToRefreshDateLabel(lastUpdatedTime);
            tv.setVisibility(VISIBLE);
            tv.setText(getContext().getString(R.string.refresh_control_header_last_updated) + " " + time);
        }
        else {
            tv.setVisibility(INVISIBLE);
        }
    }

    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    /**
     * Requires an earlier `setAdapter` call with a non-null adapter.
     */
    public Cursor getCursor() {
        return adapter.getInnerAdapter().getCursor();
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(listener);
    }

    public void setEmptyView(View emptyView) {
        listView.setEmptyView(emptyView);
    }

    /**
     * Instead of attaching to this layout, stores the listener, which then receives the list and
     * bottom-area events that the pull handling did not consume.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        onTouchListener = listener;
    }

    /**
     * Inflates the list layout and fills this view with it, reads the styled attributes and
     * measures the header and footer. It then hides them with padding, registers the result
     * receiver and sets the empty text for the call-log modes.
     */
    private void init(Context context, AttributeSet attrs) {
        final View view = inflate(context, R.layout.text_messages_listview, null);
        setBackgroundResource(R.color.bg_update);

        Drawable drawableId = null;
        Drawable listItemBackground = null;
        Drawable listViewBackground = null;
        String s_mode = null;
        if (attrs != null) {
            // Index 0 is the divider, 2 is the list background, 3 is the row selector and 4 is the
            // mode string; the array is recycled once they are read.
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, com.ixlevan.android.R.styleable.RefreshControlStyle);
            drawableId = attributes.getDrawable(0);
            listItemBackground = attributes.getDrawable(3);
            listViewBackground = attributes.getDrawable(2);
            s_mode = attributes.getString(4);
            attributes.recycle();
        }

        // The attribute is compared with localized resource strings; a missing or unmatched value
        // falls back to messages mode.
        if(getContext().getString(R.string.refresh_control_type_messages).equals(s_mode)) {
            mode = 0;
        } else if(getContext().getString(R.string.refresh_control_type_call_log).equals(s_mode)) {
            mode = 1;
        } else if(getContext().getString(R.string.refresh_control_type_admin_call_log).equals(s_mode)) {
            mode = 2;
        } else {
            // Default case (no or unknown mode attribute)
            mode = 0;
        }

        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.addView(view, lp);

        // data for pull down to refresh
        downRefreshLayout = (LinearLayout) view.findViewById(R.id.pull_down_to_load);
        downHeaderText = (TextView) downRefreshLayout.findViewById(R.id.refresh_control_header_text);
        downText = (TextView) downRefreshLayout.findViewById(R.id.refresh_control_bottom_text);
        downHeaderImage = (ImageView) downRefreshLayout.findViewById(R.id.refresh_control_image);
        // The header has not been laid out yet, so it is measured explicitly to get the height
        // used for padding and thresholds.
        measureView(downRefreshLayout);
        topRefreshLayoutHeight = downRefreshLayout.getMeasuredHeight();
        listView = (RCMListView) view.findViewById(R.id.text_messages_list);
        listView.setOutSideTouchListener(listViewOnTouchListener);
        Compatibility.setOverscrollFooterToListView(listView, TAG);
        listView.setStackFromBottom(false);
        if (drawableId != null) {
            listView.setDivider(drawableId);
        }
        if (listItemBackground != null) {
            listView.setSelector(listItemBackground);
        }

        if (listViewBackground != null) {
            listView.setBackgroundDrawable(listViewBackground);
        }

        //data for refresh control bottom
        mNoContentLayout = (LinearLayout) view.findViewById(R.id.no_content_indicator);
        mNoContentLayout.setOnTouchListener(bottomLayoutOnTouchListener);
        emptyView = (TextView) view.findViewById(R.id.no_messages_indicator);
        upRefreshLayout = (LinearLayout) view.findViewById(R.id.refresh_control_up_layout);
        upHeaderText = (TextView) upRefreshLayout.findViewById(R.id.refresh_control_up_header_text);
        upText = (TextView) upRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text);
        upText.setVisibility(View.GONE);
        upHeaderImage = (ImageView) upRefreshLayout.findViewById(R.id.refresh_control_up_image);
        measureView(upRefreshLayout);
        bottomRefreshLayoutHeight = upRefreshLayout.getMeasuredHeight();

        // Turns the arrow 180 degrees about its center in 250 ms when a pull crosses its
        // threshold; `reverseAnimation` turns it back, and fill-after keeps the final angle.
        flipAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(250);
        flipAnimation.setFillAfter(true);

        reverseAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        reverseAnimation.setInterpolator(new LinearInterpolator());
        reverseAnimation.setDuration(250);
        reverseAnimation.setFillAfter(true);

        //Add padding to make view not show up
        setPadding(getPaddingLeft(), -topRefreshLayoutHeight, getPaddingRight(), -bottomRefreshLayoutHeight);

        m_MessagesUpdateReceiver = new RefreshControlUpdateReceiver();
        // The literal matches `MANUAL_REFRESH_CONTROL_UPDATE_RESULT`, so this view receives the
        // broadcasts sent by the static helpers below.
        getContext().registerReceiver(m_MessagesUpdateReceiver, new IntentFilter("MANUAL_REFRESH_CONTROL_UPDATE_RESULT"));

        emptyView.setVisibility(View.GONE);
        if(mode == 1 || mode ==2) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.recentCalls_empty);
        }

        // A transparent cache color hint keeps the list from drawing a solid fill over the custom
        // background while it scrolls.
        getListView().setCacheColorHint(0);
        getListView().clearDisappearingChildren();
    }

    public void setCallLogMode() {
        mode = 1;
    }

    public void setMessageMode() {
        mode = 0;
    }

    public void setAdminCallLogMode() {
        mode = 2;
    }

    /**
     * Measures without a parent size limit, so the result is the view's natural content height; a
     * positive fixed layout height is used exactly instead.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public int getSpaceHeight() {
        return mSpaceHeight;
    }

    /**
     * Example: with the list bottom at 800 and the last visible row's bottom at 650,
     * `mSpaceHeight` becomes 150. Child indexes are offset by the first visible position.
     */
    private void modifyCurrentSpaceHeight() {
        final ListView lv = getListView();
        if (lv != null) {
            final int lstVisibleEnd = lv.getLastVisiblePosition();
            View lstItem = null;
            if (lstVisibleEnd >= 0 && lstVisibleEnd < lv.getCount()) {
                // child views are indexed relative to the first visible position
                lstItem = lv.getChildAt(lstVisibleEnd - lv.getFirstVisiblePosition());
                if (lstItem != null) {
                    mSpaceHeight = lv.getBottom() - lstItem.getBottom();
                }
            }
        }
    }

    /**
     * Returns true only for moves that belong to a tracked pull; all other events go to the
     * external touch listener, and their result is returned.
     */
    private boolean onListViewTouch(View view, MotionEvent event) {
        boolean consumed = false;
        if (view != null && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A release clears the sample window, the anchor and the direction, so the
                    // next gesture starts fresh. A release past the threshold starts the action,
                    // and the view then scrolls back either way.
                    initializeYsHistory();
                    startY = -1;
                    resetPull = -1;
                    if(isPullUp){
                        if (state == 1) {
                            setUpLoading();

                            if (onRefreshOrLoadListener != null) {
                                onRefreshOrLoadListener.onUpRefresh();
                            }
                        }
                        ensureBottomPosition();
                    }else{
                        if (state == 3) {
                            setDownRefreshing();

                            if (onRefreshOrLoadListener != null) {
                                onRefreshOrLoadListener.onDownRefresh();
                            }
                        }
                        ensureTopPosition();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    modifyCurrentSpaceHeight();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // No pull is tracked while loading or refreshing, and returning false lets the
                    // list scroll normally.
                    if (state != 4 && state != 2) {
                        updateEventStates(event);
                        // Anchors the pull on the first qualifying move and fills the window with
                        // the same Y, so the first computed height is 0. Returning false leaves
                        // this event to the list.
                        if ((isPullingUpToLoad() || isPullingDownToRefresh()) && startY == -1) {
                            // remember where the pull gesture starts
                            startY = event.getY();
                            for (int i = 0; i < 2; i++) {
                                lastYs[i] = startY;
                            }
                            return false;
                        }

                        // Fixes the direction once per gesture: `resetPull` goes from -1 to 0, so
                        // neither check runs again until release.
                        if (isLastVisible()&&isUpIncremental()&&resetPull == -1){
                            isPullUp = true;
                            resetPull ++;
                        }
                        if (isFirstVisible()&& isDownIncremental() && resetPull == -1) {
                            isPullUp = false;
                            resetPull ++;
                        }
                        // Nothing scrolls until both the anchor and the direction are set.
                        if (startY == -1 || resetPull == -1) {
                            break;
                        }

                        if (isCanPull){
                            if(isPullUp){
                                pullUp(event, startY);
                            }else{
                                pullDown(event, startY);
                            }
                        }

                        // Consumed even when pulling is disabled, so the list does not scroll
                        // under a tracked gesture.
                        consumed = true;
                    } else {
                        return false;
                    }
                    break;
            }
            if (!consumed) {
                if (onTouchListener != null) {
                    consumed = onTouchListener.onTouch(view, event);
                }
            }
        }
        return consumed;
    }

    /**
     * Like `onListViewTouch`, but for the no-content area: it returns true on ACTION_DOWN to
     * receive the rest of the gesture, and it picks the direction from finger motion alone,
     * without checking list position.
     */
    private boolean onBottomLayoutTouch(View view, MotionEvent event) {
        boolean consumed = true;
        if (view != null && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    initializeYsHistory();
                    startY = -1;
                    resetPull = -1;
                    if(isPullUp){
                        if (state == 1) {
                            setUpLoading();

                            if (onRefreshOrLoadListener != null) {
                                onRefreshOrLoadListener.onUpRefresh();
                            }
                        }
                        ensureBottomPosition();
                    }else{
                        if (state == 3) {
                            setDownRefreshing();

                            if (onRefreshOrLoadListener != null) {
                                onRefreshOrLoadListener.onDownRefresh();
                            }
                        }
                        ensureTopPosition();
                    }
                    break;
                // The down event is passed to the external listener and cancels the list's remove
                // mode, but its result is ignored and true is always returned.
                case MotionEvent.ACTION_DOWN:
                    if (onTouchListener != null) {
                        onTouchListener.onTouch(view, event);
                    }
                    if (listView != null) {
                        listView.cancelRemoveMode(false);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Samples are recorded here even while loading or refreshing, unlike in
                    // `onListViewTouch`.
                    updateEventStates(event);
                    if (state != 4 && state != 2) {
                        if ((isPullingUpToLoad() || isPullingDownToRefresh()) && startY == -1) {
                            // remember where the pull gesture starts
                            startY = event.getY();
                            for (int i = 0; i < 2; i++) {
                                lastYs[i] = startY;
                            }
                            return false;
                        }

                        // Returns true as soon as the direction is fixed; the pull starts
                        // scrolling on the next move.
                        if (isUpIncremental()&&resetPull == -1) {
                            isPullUp = true;
                            resetPull ++;
                            return true;
                        }
                        if (isDownIncremental() && resetPull == -1) {
                            isPullUp = false;
                            resetPull ++;
                            return true;
                        }
                        if (startY == -1 || resetPull == -1) {
                            break;
                        }

                        if (isCanPull){
                            if(isPullUp){
                                pullUp(event, startY);
                            }else{
                                pullDown(event, startY);
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
            }
            // Reached for releases and for moves that are not yet anchored and directed; these go
            // to the external listener.
            consumed = false;
            if (onTouchListener != null) {
                consumed = onTouchListener.onTouch(view, event);
            }
        } else {
            consumed = false;
        }
        return consumed;
    }


    /**
     * Resets the pull state, the header texts and the scroll position.
     */
    private void resetTopOrBottom() {
        // Clearing the error flag, state and gesture fields here is what lets a new pull or a new
        // result be handled.
        isRefreshError = false;
        state = 0;
        initializeYsHistory();
        startY = -1;
        resetPull = -1;

        downRefreshLayout.setVisibility(View.VISIBLE);
        downHeaderText.setText(R.string.refresh_control_header_pull_down_to_update);
        downHeaderImage.clearAnimation();
        upRefreshLayout.setVisibility(View.VISIBLE);
        // Modes 1 and 2 share the call-log text, and any other mode uses the messages text.
        switch (mode) {
            case 0:
                upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_messages);
                break;
            case 1:
                upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_calllog);
                break;
            case 2:
                upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_calllog);
                break;
            default:
                upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_messages);
        }
        upHeaderImage.clearAnimation();

        // Refreshes the "last updated" label and scrolls the header fully out of view.
        setLastUpdatedTimeText(downText, getLastUpdatedTimestamp());
        setTopScroll(0);

        if (adapter != null) {
            // `setRefreshing(false)` returns the wrapper to BASE, which also ends a LOADING mode;
            // an empty list is scrolled back to the first position.
            adapter.setRefreshing(false);

            if (adapter.getCount() <= 0) {
                listView.smoothScrollToPosition(0);
            }
        }
    }

    /**
     * Example: with `firstY` 200 and samples 380, 400 and 420, the average is 400 and the height
     * is 200. With a 120 px header, 80 > 0 moves the state to 3 and flips the arrow; dropping back
     * to 120 px or less returns to 0 and reverses it.
     */
    private void pullDown(MotionEvent event, float firstY) {
        float averageY = average(lastYs);
        int height = (int) Math.max(averageY - firstY, 0);
        setTopScroll(height);
        // The state checks make the texts and animations change only on a transition, not on every
        // move.
        if ((state != 3 && state != 4) && height - topRefreshLayoutHeight > 0) {
            state = 3;
            downHeaderText.setVisibility(View.VISIBLE);
            downHeaderText.setText(R.string.refresh_control_header_release_to_update);
            downHeaderImage.clearAnimation();
            downHeaderImage.startAnimation(flipAnimation);
        }
        if ((state != 0 && state != 4) && height - topRefreshLayoutHeight <= 0) {
            state = 0;
            downHeaderText.setVisibility(View.VISIBLE);
            downHeaderText.setText(R.string.refresh_control_header_pull_down_to_update);
            downHeaderImage.clearAnimation();
            downHeaderImage.startAnimation(reverseAnimation);
        }
        setLastUpdatedTimeText(downText, getLastUpdatedTimestamp());
    }

    /**
     * Mirror of `pullDown`: the height is the anchor minus the average, because an upward drag
     * lowers Y.
     */
    private void pullUp(MotionEvent event, float firstY) {
        float averageY = average(lastYs);
        int height = (int) Math.max(firstY - averageY, 0);
        setBottomScroll(height);
        if ((state != 1 && state != 2) && height - bottomRefreshLayoutHeight > 0) {
            state = 1;
            upHeaderText.setVisibility(View.VISIBLE);
            switch (mode) {
                case 0:
                    upHeaderText.setText(R.string.refresh_control_header_release_to_load_messages);
                    break;
                case 1:
                    upHeaderText.setText(R.string.refresh_control_header_release_to_load_calllog);
                    break;
                case 2:
                    upHeaderText.setText(R.string.refresh_control_header_release_to_load_calllog);
                    break;
                default:
                    upHeaderText.setText(R.string.refresh_control_header_release_to_load_messages);
            }
            upHeaderImage.clearAnimation();
            upHeaderImage.startAnimation(flipAnimation);
        }
        if ((state != 0 && state != 2) && height - bottomRefreshLayoutHeight <= 0) {
            state = 0;
            upHeaderText.setVisibility(View.VISIBLE);
            switch (mode) {
                case 0:
                    upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_messages);
                    break;
                case 1:
                    upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_calllog);
                    break;
                case 2:
                    upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_calllog);
                    break;
                default:
                    upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_messages);
            }
            upHeaderImage.clearAnimation();
            upHeaderImage.startAnimation(reverseAnimation);
        }
    }

    /**
     * The header sits in the negative top padding, so it is revealed by a negative scroll Y; the
     * footer is revealed by a positive one.
     */
    private void setTopScroll(int y) {
        scrollTo(0, -y);
    }
    private void setBottomScroll(int y) {
        scrollTo(0, y);
    }

    private int getTopScroll() {
        return -getScrollY();
    }
    private int getBottomScroll() {
        return getScrollY();
    }
    /**
     * Always averages exactly three slots, which smooths the scroll against single noisy samples.
     */
    private float average(float[] ysArray) {
        float avg = 0;
        for (int i = 0; i < 3; i++) {
            avg += ysArray[i];
        }
        return avg / 3;
    }

    /**
     * After a reset, three move events are needed before the window is [y1, y2, y3] with no zero
     * slots; note that a real Y of 0 is also treated as empty.
     */
    private void initializeYsHistory() {
        for (int i = 0; i < 3; i++) {
            lastYs[i] = 0f;
        }
    }

    /**
     * Shifts the window left by one and appends the newest Y.
     */
    private void updateEventStates(MotionEvent event) {
        for (int i = 0; i < 2; i++) {
            lastYs[i] = lastYs[i + 1];
        }
        float y = event.getY();
        lastYs[2] = y;
    }

    /**
     * A pull-down means the finger moves downward, so Y rises, while the list is at its top.
     */
    private boolean isPullingDownToRefresh() {
        return canPullDownToRefresh && state != 4 && isDownIncremental() && isFirstVisible();
    }

    private boolean isPullingUpToLoad() {
        return canPullUpToRefresh && state != 2 && isLastVisible() && isUpIncremental();
    }

    /**
     * An empty list counts as being at the top; otherwise the first position must be shown and its
     * row's top must not be above the list's top value.
     */
    private boolean isFirstVisible() {
        boolean result = false;
        if (listView.getCount() == 0) {
            result = true;
        }else if (listView.getFirstVisiblePosition() == 0) {
            final int count = listView.getChildCount();
            if (count >= 1) {
                View itemView = listView.getChildAt(0);
                if (itemView != null) {
                    result = (itemView.getTop() < listView.getTop()) ? false : true;
                }
            }
        }
        return result;
    }

    private boolean isLastVisible() {
        boolean result = false;
        if (listView.getCount() == 2) {
            result = true;
        }else if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
            final int count = listView.getChildCount();
            if (count >= 1) {
                View itemView = listView.getChildAt(count - 1);
                if (itemView != null) {
                    result = (itemView.getBottom() > listView.getBottom()) ? false : true;
                }
            }
        }
        return result;
    }

    private boolean isDownIncremental() {
        // Example: the window [300, 310, 320] differs by 20, which exceeds the 10 px jitter
        // threshold, and it is increasing, so the motion is downward.
        return lastYs[0] != 0 && lastYs[2] != 0 && Math.abs(lastYs[0] - lastYs[2]) > 10 && lastYs[0] < lastYs[2];
    }

    private boolean isUpIncremental() {
        boolean result = false;
        if (lastYs[0] != 0 && lastYs[2] != 0 && Math.abs(lastYs[0] - lastYs[2]) > 10 && lastYs[0] > lastYs[2]) {
            result = true;
        }
        return result;
    }

    /**
     * Posting defers the collapse until after the current touch event has been handled.
     */
    private void ensureTopPosition() {
        handler.post(hideTopRunnable);
    }

    private void ensureBottomPosition() {
        handler.post(hideBottomRunnable);
    }

    /**
     * Halves the remaining offset every 10 ms. Example: 200 becomes 100, 50, 25, 13, 7, 4, 2, 1
     * and then 0, and the repeats stop once the offset reads 0.
     */
    private void hideHeader() {
        int padding = getTopScroll();

        if(padding != 0) {
            padding = padding - padding / 2;
            if(padding < 2) {
                padding = 0;
            }
            setTopScroll(padding);
            handler.postDelayed(hideTopRunnable, 10);
        }
    }

    private void hideBottomRefresh() {
        int padding = getBottomScroll();

        if(padding != 0) {
            padding = padding - padding / 2;
            if(padding < 2) {
                padding = 0;
            }
            setBottomScroll(padding);
            handler.postDelayed(hideBottomRunnable, 10);
        }
    }

    /**
     * Does nothing without an adapter; the adapter shows the error only if it is still refreshing,
     * but the listener is told in every case.
     */
    public void setDownErrorMessage() {
        if (adapter != null) {
            adapter.setErrorMessage();
            if (onRefreshOrLoadErrorListener != null) {
                onRefreshOrLoadErrorListener.onDownRefreshError();
            }
        }
    }

    public void setUpErrorMessage() {
        if (adapter != null) {
            adapter.setLoadingErrorMessage();
            if (onRefreshOrLoadErrorListener != null) {
                onRefreshOrLoadErrorListener.onUpRefreshError();
            }
        }
    }

    /**
     * Works like `setLastUpdatedTime`: a timestamp of 0 hides the label but keeps its space.
     */
    private void setLastUpdatedTimeText(TextView tv, long lastUpdatedTimestamp) {
        if (0 != lastUpdatedTimestamp) {
            String time = LabelsUtils.getPullToRefreshDateLabel(lastUpdatedTimestamp);
            tv.setVisibility(VISIBLE);
            tv.setText(getContext().getString(R.string.refresh_control_header_last_updated) + " " + time);
        }
        else {
            tv.setVisibility(INVISIBLE);
        }
    }

    /**
     * Tags the error with mode 0, so only views in messages mode accept it.
     */
    public static void sendErrorBroadcastMessages(Context context) {
        sendErrorBroadcast(context, 0);
    }

    public static void sendErrorBroadcastMessages(Context context, int type) {
        sendErrorBroadcast(context, 0);
    }

    /**
     * Sends a success result for messages mode, mode 0.
     */
    public static void sendCompletedBroadcastMessages(Context context) {
        sendCompletedBroadcast(context, 0);
    }

    /**
     * Each registered view receives the broadcast, and only those with a matching mode that are
     * loading or refreshing act on it.
     */
    public static void sendErrorBroadcast(Context context, int value) {
        context.sendBroadcast(new Intent(MANUAL_REFRESH_CONTROL_UPDATE_RESULT).
                                putExtra(MANUAL_REFRESH_CONTROL_UPDATE_RESULT, -1).
                                putExtra(MESSAGES, value));
    }

    private static void sendCompletedBroadcast(Context context, int value) {
        context.sendBroadcast(new Intent(MANUAL_REFRESH_CONTROL_UPDATE_RESULT).
                putExtra(MANUAL_REFRESH_CONTROL_UPDATE_RESULT, 0).
                putExtra(MESSAGES, value));
    }

    //Receiving in PullToRefresh
    private class RefreshControlUpdateReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless a refresh or load is pending. Without extras, the result
         * stays -1 and the mode check is skipped, so the broadcast counts as an error. The error
         * flag is set before the handler message so a later success is suppressed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (4 == state || 2 == state) {
                int result = -1;
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    result = extras.getInt(MANUAL_REFRESH_CONTROL_UPDATE_RESULT, -1);
                    int notification_mode = extras.getInt(MESSAGES, -1);
                    if (mode != notification_mode) {
                        return;
                    }
                }

                if (result == -1) {
                    isRefreshError = true;
                }
                refreshMessagesHandler.sendEmptyMessage(result);
            }
        }
    }

    /**
     * Each mode reads its own last-sync value; an unknown mode gives 0, which hides the label.
     */
    protected long getLastUpdatedTimestamp() {
        long time;

        switch (mode) {
            case 0:
                time = RCMProviderHelper.getMessagesLastSync(getContext());
                break;
            case 1:
                time = RCMProviderHelper.getCallLogLastSync(getContext());
                break;
            case 2:
                time = RCMProviderHelper.getAdminCallLogLastSync(getContext());
                break;
            default:
                time = 0;
        }

        // Timestamps in the future are clamped to the current time
        if (time > System.currentTimeMillis()) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    /**
     * Returns the current value of the pull state machine.
     */
    public int getState() {
        return state;
    }
}
