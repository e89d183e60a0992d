/*
 * Wraps a ListView in a vertical layout with a header above it (pull down to load) and a footer
 * below it (pull up to update). Both start hidden by negative padding and are revealed by
 * scrolling this container. List touches feed a three-sample Y window; when the list sits at an
 * edge and the finger moves over 10 px away from it, the pull scrolls the container, and releasing
 * past the header or footer height enters loading (state 4) or refreshing (state 2). A one-second
 * timer, the wrapping adapter's mode and a result broadcast then drive the operation to completion
 * or to an error that resets itself after 2 s.
 */
package com.ixlevan.android.utils.ui.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.LabelsUtils;
import com.ringcentralapp.android.R;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class PullDownUpRefresh extends LinearLayout
{
	private static final String TAG = "[RC]PullDownUpRefresh";
	/**
	 * Number of one-second timer ticks after which a pending refresh or load is reported as an
	 * error.
	 */
	static final int TIMEOUT_INTERVAL = 60; // 60s
	private ListView listView;
	private AdapterView.OnItemClickListener onItemClickListener;
	/**
	 * Created by setAdapter even for a null cursor adapter, and it also holds the
	 * refreshing/loading/error mode that the error methods check.
	 */
	private PullUpToRefreshAdapter mAdapter;
	/**
	 * Registered in init and released only by unregister(), not by onDestroy.
	 */
	private RefreshControlUpdateReceiver m_TextMessagesUpdateReceiver;

	private LinearLayout downRefreshLayout; // Linear layout of pull down to
											// load
	private TextView downHeaderText; // text of pull down to load
	private ImageView downHeaderImage; // image of pull down to load
	private Animation flipAnimation; // Animation when pulled past the threshold
	private Animation reverseAnimation; // Animation when pulled back below the threshold
	private LinearLayout upRefreshLayout; // Linear layout of pull up to update
	private TextView upHeaderText; // Text of pull up to update
	private ImageView upHeaderImage; // Image of pull up to update
	private TextView upText;
	private Handler handler;
	/**
	 * Both heights are measured in init before any layout pass; they are the negative padding that
	 * hides each bar and the pull distance past which release starts an operation.
	 */
	private int topRefreshLayoutHeight; // Height of pull down to load
	private int bottomRefreshLayoutHeight; // Height of pull up to update
	/**
	 * -1 means no pull is anchored for the current gesture; resetTopOrBottom and ACTION_UP restore
	 * it.
	 */
	private float startY = 0;

	/**
	 * While the state is 2 or 4, move events are not turned into pulls, and result broadcasts are
	 * acted on.
	 */
	private int state = 0; // Current state: 0 content, 1 release to update,
							// 2 updating, 3 release to load, 4 loading
	private int mode = 0;

	/**
	 * Replaced by each setLoading/setRefreshing call, and cancelled by the completion methods and
	 * onDestroy.
	 */
	private Timer mTimer; // Timer count for update timeout > TIMEOUT_INTERVAL
							// seconds
	private int mCount;

	/**
	 * Holds the last three move Y values, oldest at index 0; zeros mean the window was cleared and
	 * block direction detection until it refills.
	 */
	private float[] lastYs = new float[] {1.0f, 5.0f, 10.0f};
	private boolean isPullUp; // Pull down to load, or pull up to update
	private boolean canPullUpToRefresh = true; // Pull up to update enabled
	/**
	 * -1 until the gesture's direction is latched; the first edge check that matches sets isPullUp
	 * and bumps this to 0, so later samples can't flip the direction until a reset.
	 */
	private int resetPull = 0;

	/**
	 * Carries the delayed 2 s reset after an error; completion removes that reset if it is still
	 * pending.
	 */
	private Handler hideErrorHandler = new Handler();
	private OnTouchListener onTouchListener;
	/**
	 * When positive, this conversation's sync time also competes for the last-updated label.
	 */
	private long conversationID;

	public PullDownUpRefresh(Context context)
	{
		this(context, null);
	}

	public PullDownUpRefresh(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		handler = new Handler();
		init(context, attrs);
	}

	/**
	 * A second call does nothing, because the field is nulled after the first.
	 */
	public void unregister()
	{
		if (m_TextMessagesUpdateReceiver != null)
		{
			getContext().unregisterReceiver(m_TextMessagesUpdateReceiver);
			m_TextMessagesUpdateReceiver = null;
		}
	}

	/**
	 * The list gets null when no adapter is passed, but the wrapper still exists with a count of
	 * 0, so notifyAdapter keeps working. The trailing reset returns the state to 0 and shows both
	 * bars' default texts.
	 */
	public void setAdapter(ResourceCursorAdapter textAdapter)
	{
		mAdapter = new PullUpToRefreshAdapter(textAdapter);
		if (textAdapter != null)
		{
			listView.setAdapter(mAdapter);
		}
		else
		{
			listView.setAdapter(null);
		}

		resetTopOrBottom();
	}

	/**
	 * Requires setAdapter to have been called first, since mAdapter starts null.
	 */
	public void notifyAdapter()
	{
		mAdapter.notifyDataSetChanged();
	}

	public ListView getListView()
	{
		return listView;
	}

	public void setSelection(int position)
	{
		listView.setSelection(position);
	}

	public void setSelectionFromTop(int position, int y)
	{
		listView.setSelectionFromTop(position, y);
	}

	/**
	 * The wrapper reads the field at click time, so clearing it in onDestroy turns clicks into
	 * no-ops.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		onItemClickListener = listener;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				if (onItemClickListener != null)
					onItemClickListener.onItemClick(arg0, arg1, arg2, arg3);
			}
		});
	}

	/**
	 * Ends a load, whether the owner calls it, a success broadcast triggers it, or the 2 s error
	 * reset runs it. Removing the pending reset first keeps completion from firing twice, and
	 * cancelling the timer stops the 60-tick timeout.
	 */
	public void setDownRefreshed()
	{
		if (null != hideDownErrorRunnable && null != hideErrorHandler)
			hideErrorHandler.removeCallbacks(hideDownErrorRunnable);
		if (mTimer != null)
			mTimer.cancel();

		resetTopOrBottom();

		if (onRefreshOrLoadCompletedListener != null)
			onRefreshOrLoadCompletedListener.onDownRefreshCompleted();
	}

	/**
	 * Same sequence as setDownRefreshed, but for the footer operation.
	 */
	public void setUpRefreshed()
	{
		if (null != hideUpErrorRunnable && null != hideErrorHandler)
			hideErrorHandler.removeCallbacks(hideUpErrorRunnable);
		if (mTimer != null)
			mTimer.cancel();

		resetTopOrBottom();
		if (onRefreshOrLoadCompletedListener != null)
			onRefreshOrLoadCompletedListener.onUpRefreshCompleted();
	}

	private RCRefreshOrLoadListener onRefreshOrLoadListener;
	private RCRefreshOrLoadErrorListener onRefreshOrLoadErrorListener;
	private RCRefreshOrLoadCompletedListener onRefreshOrLoadCompletedListener;

	/**
	 * onUpRefresh fires on release in state 1 (footer), and onDownRefresh on release in state 3
	 * (header).
	 */
	public interface RCRefreshOrLoadListener
	{
		public void onUpRefresh();

		public void onDownRefresh();
	}

	public interface RCRefreshOrLoadErrorListener
	{
		public void onUpRefreshError();

		public void onDownRefreshError();
	}

	/**
	 * Called after the view has been reset to state 0 and both bars are hidden.
	 */
	public interface RCRefreshOrLoadCompletedListener
	{
		public void onUpRefreshCompleted();

		public void onDownRefreshCompleted();
	}

	public void setOnRefreshListener(RCRefreshOrLoadListener listener)
	{
		onRefreshOrLoadListener = listener;
	}

	public void setOnRefreshErrorListener(RCRefreshOrLoadErrorListener listener)
	{
		onRefreshOrLoadErrorListener = listener;
	}

	public void setOnRefreshCompletedListener(RCRefreshOrLoadCompletedListener listener)
	{
		onRefreshOrLoadCompletedListener = listener;
	}

	public void setConversationID(long conversationID)
	{
		this.conversationID = conversationID;
	}

	/**
	 * Empties the queues of all three handlers and cancels the timer, so no tick, slide-back step
	 * or delayed reset runs afterward. The list and adapter are nulled, so methods that use them
	 * can't follow this call.
	 */
	public void onDestroy()
	{
		listView = null;
		if (mAdapter != null)
			mAdapter = null;
		if (mTimer != null)
			mTimer.cancel();
		if (handler != null)
		{
			try
			{
				handler.removeCallbacksAndMessages(null);
			}
			catch (Throwable e)
			{
				MktLog.e(TAG, "handler removeCallbacksAndMessages", e);
			}
			handler = null;
		}
		if (hideErrorHandler != null)
		{
			try
			{
				hideErrorHandler.removeCallbacksAndMessages(null);
			}
			catch (Throwable e)
			{
				MktLog.e(TAG, "hideErrorHandler removeCallbacksAndMessages", e);
			}
			hideErrorHandler = null;
		}
		if (refreshTextMessagesHandler != null)
		{
			try
			{
				refreshTextMessagesHandler.removeCallbacksAndMessages(null);
			}
			catch (Throwable e)
			{
				MktLog.e(TAG, "refreshTextMessagesHandler removeCallbacksAndMessages", e);
			}
			refreshTextMessagesHandler = null;
		}
		onRefreshOrLoadListener = null;
		onRefreshOrLoadErrorListener = null;
		onRefreshOrLoadCompletedListener = null;
		onItemClickListener = null;
	}

	/**
	 * Enters state 4 from a release past the header. A Handler created on the calling thread
	 * counts ticks from the Timer's background thread, and at 60 ticks (about 60 s) it reports a
	 * load error.
	 */
	public void setLoading()
	{
		@SuppressLint("HandlerLeak")
		Handler timeHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 1:
						mCount++;
						EngLog.i(TAG, "Timer of updating " + mCount);
						break;
					case 0:
						break;
				}
				if (mCount >= TIMEOUT_INTERVAL)
				{
					setLoadErrorMessage();
				}
				super.handleMessage(msg);
			}
		};

		TimerTask taskMessage = new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = timeHandler.obtainMessage();
				message.what = 1;
				timeHandler.sendMessage(message);
			}

		};

		// The counter restarts for each operation; ticks begin after 1 s, repeat every 1 s, and
		// run on a daemon timer thread.
		mCount = 0;

		mTimer = new Timer(true);
		mTimer.schedule(taskMessage, 1000, 1000);
		state = 4;
		// Shows the header area with its content hidden; when this runs from ACTION_UP, the
		// ensureTopPosition posted right after slides the container back.
		setTopScroll(topRefreshLayoutHeight);
		downRefreshLayout.setVisibility(View.INVISIBLE);
		setFirstVisible();
		// The adapter must be in loading mode for setLoadErrorMessage to switch it to error.
		if (mAdapter != null)
			mAdapter.setLoading(true);
	}

	/**
	 * Mirror of setLoading for the footer: it sets state 2, a timeout calls setErrorMessage, and
	 * the adapter enters refreshing mode.
	 */
	public void setRefreshing()
	{
		@SuppressLint("HandlerLeak")
		Handler timeHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 1:
						mCount++; // count
						EngLog.i(TAG, "Timer of updating " + mCount);
						break;
					case 0:
						break;
				}
				if (mCount >= TIMEOUT_INTERVAL)
				{
					setErrorMessage();
				}
				super.handleMessage(msg);
			}
		};

		TimerTask taskMessage = new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = timeHandler.obtainMessage();
				message.what = 1;
				timeHandler.sendMessage(message);
			}

		};

		mCount = 0;

		mTimer = new Timer(true);
		mTimer.schedule(taskMessage, 1000, 1000);
		state = 2;
		setBottomScroll(bottomRefreshLayoutHeight);
		upRefreshLayout.setVisibility(View.INVISIBLE);
		setLastVisible();
		if (mAdapter != null)
			mAdapter.setRefreshing(true);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener)
	{
		listView.setOnScrollListener(listener);
	}

	public void setEmptyView(View emptyView)
	{
		listView.setEmptyView(emptyView);
	}

	/**
	 * The listener is stored instead of attached to this layout; onListViewTouch forwards list
	 * events to it unless the pull logic returns first.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener)
	{
		this.onTouchListener = onTouchListener;
	}

	private void init(Context context, AttributeSet attrs)
	{
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.bg_update); // View background color
		Drawable listViewDividerDrawable = null;
		Drawable listViewListItemSelectorDrawable = null;
		Drawable listViewBackgroundDrawable = null;
		if (attrs != null)
		{
			// Indices 0, 3 and 2 are read into the divider, selector and background drawables; any
			// that are missing leave the list's defaults.
			TypedArray a = getContext().obtainStyledAttributes(attrs, com.ixlevan.android.R.styleable.RefreshControlStyle);
			listViewDividerDrawable = a.getDrawable(0);
			listViewListItemSelectorDrawable = a.getDrawable(3);
			listViewBackgroundDrawable = a.getDrawable(2);
			a.recycle();
		}
		RelativeLayout listLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.text_messages_listview, this, false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		addView(listLayout, lp);
		listView = (ListView) listLayout.findViewById(R.id.text_messages_list);
		listView.setOnTouchListener(listViewOnTouchListener);
		// Called through reflection so the code links on levels without setOverscrollFooter; a
		// failure is only logged.
		if (Compatibility.getApiLevel() > 8)
		{
			try
			{
				Class<?> ListViewClass = ListView.class;
				Method m = ListViewClass.getMethod("setOverscrollFooter", Drawable.class);
				m.invoke(listView, (Object) null);
			}
			catch (Exception e)
			{
				MktLog.e(TAG, e);
			}
		}
		if (listViewDividerDrawable != null)
			listView.setDivider(listViewDividerDrawable);
		if (listViewListItemSelectorDrawable != null)
			listView.setSelector(listViewListItemSelectorDrawable);
		if (listViewBackgroundDrawable != null)
			listView.setBackgroundDrawable(listViewBackgroundDrawable);

		downRefreshLayout = (LinearLayout) listLayout.findViewById(R.id.pull_down_to_load); // get
																							// the
																							// layout
																							// for
																							// pull
																							// down
																							// to
																							// load
		downHeaderText = (TextView) listLayout.findViewById(R.id.refresh_control_header_text); // Text
																								// of
																								// pull
																								// down
																								// to
																								// load
		downHeaderImage = (ImageView) listLayout.findViewById(R.id.refresh_control_image); // Image
																							// of
																							// pull
																							// down
																							// to
																							// load
		View downText = downRefreshLayout.findViewById(R.id.refresh_control_bottom_text);
		downText.setVisibility(View.GONE);

		upRefreshLayout = (LinearLayout) listLayout.findViewById(R.id.refresh_control_up_layout);

		upHeaderText = (TextView) listLayout.findViewById(R.id.refresh_control_up_header_text);
		upText = (TextView) listLayout.findViewById(R.id.refresh_control_up_bottom_text);
		upText.setVisibility(View.VISIBLE);
		upHeaderImage = (ImageView) listLayout.findViewById(R.id.refresh_control_up_image);

		// With a header measured at 80 px, for example, the top padding becomes -80, and
		// scrollTo(0, -80) then shows exactly the header.
		measureView(upRefreshLayout);
		bottomRefreshLayoutHeight = upRefreshLayout.getMeasuredHeight();
		measureView(downRefreshLayout);
		topRefreshLayoutHeight = downRefreshLayout.getMeasuredHeight();

		// Animation
		flipAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(250);
		flipAnimation.setFillAfter(true);

		// Reversed animation
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(250);
		reverseAnimation.setFillAfter(true);

		// hide the header and footer with negative top and bottom padding
		setPadding(getPaddingLeft(), -topRefreshLayoutHeight, getPaddingRight(), -bottomRefreshLayoutHeight);

		// Uses the same action as the static broadcast helpers below, so their results reach every
		// registered instance.
		m_TextMessagesUpdateReceiver = new RefreshControlUpdateReceiver();
		getContext().registerReceiver(m_TextMessagesUpdateReceiver, new IntentFilter("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT"));

		// A zero cache color hint lets the list background show while scrolling.
		getListView().setCacheColorHint(0);
		getListView().clearDisappearingChildren();
	}

	/**
	 * Measures a view that hasn't been laid out yet. Missing params default to fill width and wrap
	 * height; a positive fixed height is measured exactly, and any other height is unconstrained,
	 * so the result is the content height.
	 */
	private void measureView(View child)
	{
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null)
		{
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0)
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		}
		else
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	private OnTouchListener listViewOnTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1)
		{
			return onListViewTouch(arg0, arg1);
		}
	};

	/**
	 * Returns true only for moves that scroll the container, which stops the list from also
	 * scrolling.
	 */
	private boolean onListViewTouch(View view, MotionEvent event)
	{
		boolean res = false;
		if (view != null && event != null)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_UP:
					// Clears the window and anchor so the next gesture starts fresh. An operation
					// starts only if the pull had passed the threshold (state 1 or 3), but the
					// slide-back is posted in every case.
					initializeYsHistory();
					startY = -1;
					resetPull = -1;
					if (isPullUp)
					{
						if (state == 1)
						{
							setRefreshing();
							if (onRefreshOrLoadListener != null)
								onRefreshOrLoadListener.onUpRefresh();
						}
						ensureBottomPosition();

					}
					else
					{
						if (state == 3)
						{
							setLoading();
							if (onRefreshOrLoadListener != null)
								onRefreshOrLoadListener.onDownRefresh();
						}
						ensureTopPosition();
					}
					break;
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					updateEventStates(event);
					// While refreshing or loading, moves return false without reaching
					// onTouchListener, so the list still scrolls normally.
					if (state == 2 || state == 4)
					{
						return res;
					}

					if (isPullingUpToRefresh() || isPullingDownToLoad())
					{
						// The first move that shows an edge pull only anchors startY and fills the
						// window with it, so the next average gives a distance near 0 rather than
						// a jump.
						if (startY == -1)
						{
							startY = event.getY();
							for (int i = 0, n = lastYs.length; i < n; i++)
							{
								lastYs[i] = startY;
							}
							return res;
						}
					}
					
					// Empty lists pass both edge checks, so when both directions match, the second
					// check decides.
					if (isLastVisible() && isIncremental() && resetPull == -1)
					{
						isPullUp = true;
						resetPull++;
					}

					if (isFirstVisible() && isDownIncremental() && resetPull == -1)
					{
						isPullUp = false;
						resetPull++;
					}

					// Once anchored, every move scrolls the container and is consumed.
					if (startY != -1)
					{
						if (isPullUp)
						{
							pullUp(event, startY);
						}
						else
						{
							pullDown(event, startY);
						}
						return true;
					}
					break;
			}

			// Reached for ACTION_DOWN, ACTION_UP and moves without an anchor.
			if (onTouchListener != null)
			{
				res = onTouchListener.onTouch(view, event);
			}
		}
		return res;
	}

	/**
	 * scrollTo(0, 0) hides the header and footer at once. The timer is not cancelled here; the
	 * completion methods cancel it before calling this.
	 */
	private void resetTopOrBottom()
	{
		state = 0;
		initializeYsHistory();
		startY = -1;
		resetPull = -1;
		upRefreshLayout.setVisibility(View.VISIBLE);
		downRefreshLayout.setVisibility(View.VISIBLE);
		upHeaderText.setText(R.string.refresh_control_header_pull_up_to_update);
		downHeaderText.setText(R.string.refresh_control_header_pull_down_to_load);
		upHeaderImage.clearAnimation();
		downHeaderImage.clearAnimation();
		upText.setVisibility(View.VISIBLE);
		setLastUpdatedTimeText(upText, getLastUpdatedTimestamp());
		setBottomScroll(0);
		if (mAdapter != null)
			mAdapter.setRefreshing(false);
	}

	/**
	 * Distance is the anchor minus the averaged finger Y. For example, an anchor of 500 and
	 * samples 380, 370 and 360 average to 370, giving a scroll of 130; with a 100 px footer, 130 -
	 * 100 > 0 moves state 0 to 1 and flips the arrow. Dropping back to 100 or less returns to
	 * state 0 with the reverse flip.
	 */
	private void pullUp(MotionEvent event, float firstY)
	{
		float avgY = average(lastYs);
		int newScrollY = (int) Math.max(firstY - avgY, 0);
		setBottomScroll(newScrollY);
		if (state == 0 && newScrollY - bottomRefreshLayoutHeight > 0)
		{
			state = 1;
			upHeaderText.setVisibility(View.VISIBLE);
			upHeaderText.setText(R.string.refresh_control_header_release_to_update);
			upHeaderImage.clearAnimation();
			upHeaderImage.startAnimation(flipAnimation);
		}
		if (state == 1 && newScrollY - bottomRefreshLayoutHeight <= 0)
		{
			state = 0;
			upHeaderText.setVisibility(View.VISIBLE);
			upHeaderText.setText(R.string.refresh_control_header_pull_up_to_update);
			upHeaderImage.clearAnimation();
			upHeaderImage.startAnimation(reverseAnimation);
		}

		setLastUpdatedTimeText(upText, getLastUpdatedTimestamp());
	}

	/**
	 * Mirror of pullUp with the distance taken as averaged Y minus anchor, toggling between states
	 * 0 and 3. Unlike pullUp, it leaves the last-updated text alone.
	 */
	private void pullDown(MotionEvent event, float firstY)
	{
		float avgY = average(lastYs);
		int newScrollY = (int) Math.max(avgY - firstY, 0);
		setTopScroll(newScrollY);
		if (state == 0 && newScrollY - topRefreshLayoutHeight > 0)
		{
			state = 3;
			downHeaderText.setVisibility(View.VISIBLE);
			downHeaderText.setText(R.string.refresh_control_header_release_to_load_messages);
			downHeaderImage.clearAnimation();
			downHeaderImage.startAnimation(flipAnimation);
		}
		if (state == 3 && newScrollY - topRefreshLayoutHeight <= 0)
		{
			state = 0;
			downHeaderText.setVisibility(View.VISIBLE);
			downHeaderText.setText(R.string.refresh_control_header_pull_down_to_load);
			downHeaderImage.clearAnimation();
			downHeaderImage.startAnimation(reverseAnimation);
		}
	}

	/**
	 * A negative scroll moves content down, exposing the header; getTopScroll undoes the sign.
	 */
	private void setTopScroll(int y)
	{
		scrollTo(0, -y);
	}

	private void setBottomScroll(int y)
	{
		scrollTo(0, y);
	}

	private int getTopScroll()
	{
		return -getScrollY();
	}

	private int getBottomScroll()
	{
		return getScrollY();
	}

	/**
	 * Averaging over three samples means one jittery sample moves the container by only a third of
	 * its offset.
	 */
	private float average(float[] ysArray)
	{
		float avgY = 0;
		for (int i = 0, n = ysArray.length; i < n; i++)
		{
			avgY += ysArray[i];
		}
		return avgY / ysArray.length;
	}

	private void initializeYsHistory()
	{
		for (int i = 0, n = lastYs.length; i < n; i++)
		{
			lastYs[i] = 0;
		}
	}

	/**
	 * Shifts the window left and appends the newest Y, so [a, b, c] becomes [b, c, y].
	 */
	private void updateEventStates(MotionEvent event)
	{
		for (int i = 0, n = lastYs.length - 1; i < n; i++)
		{
			lastYs[i] = lastYs[i + 1];
		}

		float y = event.getY();
		lastYs[lastYs.length - 1] = y;
	}

	/**
	 * Requires pulling up to be enabled, no refresh already running, the list at its bottom, and
	 * the finger moving upward.
	 */
	private boolean isPullingUpToRefresh()
	{
		return canPullUpToRefresh && (state != 2) && isLastVisible() && isIncremental();
	}

	private boolean isPullingDownToLoad()
	{
		return (state != 4) && isFirstVisible() && isDownIncremental();
	}

	/**
	 * An empty list counts as being at both edges. Otherwise the last adapter item must be on
	 * screen with its bottom no lower than the list's bottom.
	 */
	private boolean isLastVisible()
	{
		if (listView.getCount() == 0)
		{
			return true;
		}
		else if (listView.getLastVisiblePosition() == (listView.getCount() - 1))
		{
			View lastVisibleChild = listView.getChildAt(listView.getChildCount() - 1);
			return lastVisibleChild.getBottom() <= listView.getBottom();
		}
		return false;
	}

	private boolean isFirstVisible()
	{
		if (listView.getCount() == 0)
		{
			return true;
		}
		else if (listView.getFirstVisiblePosition() == 0)
		{
			View firstVisibleChild = listView.getChildAt(0);
			return firstVisibleChild.getTop() >= 0;
		}
		return false;
	}

	public void setFirstVisible()
	{
		listView.setSelection(0);
	}

	public void setLastVisible()
	{
		listView.setSelection(listView.getBottom());
	}

	/**
	 * lastYs[2] is the newest sample, so a drop of more than 10 px (300 to 285, say) means the
	 * finger moves up. A sample of exactly 0 reads as cleared and makes this false.
	 */
	private boolean isIncremental()
	{

		return lastYs[0] != 0 && lastYs[2] != 0 && (Math.abs(lastYs[0] - lastYs[2]) > 10) && (lastYs[0] > lastYs[2]);
	}

	/**
	 * Same test for a rise of more than 10 px, meaning the finger moves down.
	 */
	private boolean isDownIncremental()
	{
		return lastYs[0] != 0 && lastYs[2] != 0 && (Math.abs(lastYs[0] - lastYs[2]) > 10) && (lastYs[0] < lastYs[2]);
	}

	// Hide the header and footer if necessary by scrolling back to the default
	// position
	private void ensureTopPosition()
	{
		// Posted so the slide starts after the current touch event finishes.
		handler.post(hideTopRunnable);
	}

	private void ensureBottomPosition()
	{
		handler.post(hideBottomRunnable);
	}

	private Runnable hideTopRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			hideTopLoad();
		}
	};

	private Runnable hideBottomRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			hideBottomRefresh();
		}
	};

	/**
	 * Halves the remaining distance each step, rounding in favour of the remainder. 130 runs
	 * through 65, 33, 17, 9, 5, 3, 2 and then 0, since a value below 2 snaps to 0, and the chain
	 * stops once the offset reads 0. A negative offset snaps to 0 in one step.
	 */
	private void hideTopLoad()
	{
		int padding = getTopScroll();
		if (padding != 0)
		{
			// halve the remaining distance every time the Runnable is
			// posted to the handler
			padding -= (padding / 2);
			if (padding < 2)
			{
				padding = 0;
			}
			setTopScroll(padding);
			handler.postDelayed(hideTopRunnable, 30);
		}
	}

	/**
	 * Same halving as hideTopLoad, with 10 ms steps instead of 30.
	 */
	private void hideBottomRefresh()
	{
		int padding = getBottomScroll();
		if (padding != 0)
		{
			// halve the remaining distance every time the Runnable is
			// posted to the handler
			padding -= (padding / 2);
			if (padding < 2)
			{
				padding = 0;
			}
			setBottomScroll(padding);
			handler.postDelayed(hideBottomRunnable, 10);
		}
	}

	/**
	 * Reached from the timeout tick or an error broadcast. The adapter switches to error and
	 * schedules the 2 s reset only in refreshing mode, but the error listener fires whenever an
	 * adapter exists.
	 */
	public void setErrorMessage()
	{
		if (mAdapter != null)
		{
			mAdapter.setErrorMessage();

			if (onRefreshOrLoadErrorListener != null)
				onRefreshOrLoadErrorListener.onUpRefreshError();

		}

	}

	/**
	 * Load-side twin of setErrorMessage, gated on loading mode.
	 */
	public void setLoadErrorMessage()
	{
		if (mAdapter != null)
		{
			mAdapter.setLoadErrorMessage();
			if (onRefreshOrLoadErrorListener != null)
				onRefreshOrLoadErrorListener.onDownRefreshError();

		}
	}

	/**
	 * Runs 2 s after an error is shown, completing the operation as if it had finished.
	 */
	private Runnable hideUpErrorRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			setUpRefreshed();
		}
	};

	private Runnable hideDownErrorRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			setDownRefreshed();
		}
	};

	/**
	 * Forwards rows, counts and ids to the wrapped cursor adapter. It adds a mode that the error
	 * methods check and update before redrawing the list.
	 */
	private class PullUpToRefreshAdapter extends BaseAdapter implements View.OnClickListener
	{
		private AdapterSetObserver adapterSetObserver;

		private final int MODE_ERROR = -1;
		private final int MODE_BASE = 0;
		private final int MODE_REFRESHING = 1;
		private final int MODE_LOADING = 2;
		private int mode_refresh = MODE_BASE;

		private ResourceCursorAdapter adapter;

		/**
		 * The observer relays the cursor adapter's change and invalidation events, so the list
		 * redraws when the wrapped data changes.
		 */
		public PullUpToRefreshAdapter(ResourceCursorAdapter adapter)
		{
			onDestroy();

			if (adapter != null)
			{
				adapterSetObserver = new AdapterSetObserver();
				adapter.registerDataSetObserver(adapterSetObserver);
				this.adapter = adapter;
			}
		}

		public void setRefreshing(boolean value)
		{
			if (value)
			{
				mode_refresh = MODE_REFRESHING;
			}
			else
			{
				mode_refresh = MODE_BASE;
			}

			notifyDataSetChanged();
		}

		public void setLoading(boolean value)
		{
			if (value)
			{
				mode_refresh = MODE_LOADING;
			}
			else
			{
				mode_refresh = MODE_BASE;
			}

			notifyDataSetChanged();
		}

		/**
		 * Detaches the observer; afterward the wrapper reports 0 rows.
		 */
		public void onDestroy()
		{
			if (adapter != null)
			{
				adapter.unregisterDataSetObserver(adapterSetObserver);
				adapter = null;
			}

		}

		@Override
		public boolean isEnabled(int position)
		{
			return adapter == null ? false : adapter.isEnabled(position);
		}

		@Override
		public int getCount()
		{
			// With no wrapped adapter the count is 0, so the list never asks getView for a row.
			return (adapter != null) ? adapter.getCount() : 0;
		}

		@Override
		public int getViewTypeCount()
		{
			// Reports one more view type than the wrapped adapter, or 1 without one.
			return (adapter != null) ? adapter.getViewTypeCount() + 1 : 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			return (adapter == null) ? 0 : adapter.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = adapter.getView(position, convertView, parent);
			return view;
		}

		@Override
		public Object getItem(int position)
		{
			return adapter == null ? null : adapter.getItem(position);
		}

		@Override
		public long getItemId(int position)
		{
			return adapter == null ? 0 : adapter.getItemId(position);
		}

		/**
		 * Acts only in refreshing mode, so repeated timeout ticks after the first switch to error
		 * schedule no further resets.
		 */
		public void setErrorMessage()
		{
			if (MODE_REFRESHING == this.mode_refresh)
			{
				this.mode_refresh = MODE_ERROR;
				notifyDataSetChanged();

				hideErrorHandler.postDelayed(hideUpErrorRunnable, 2000);
			}
		}

		public void setLoadErrorMessage()
		{
			if (MODE_LOADING == this.mode_refresh)
			{
				this.mode_refresh = MODE_ERROR;
				notifyDataSetChanged();
				hideErrorHandler.postDelayed(hideDownErrorRunnable, 2000);
			}
		}

		private class AdapterSetObserver extends DataSetObserver
		{
			@Override
			public void onChanged()
			{
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated()
			{
				notifyDataSetInvalidated();
			}
		}

		/**
		 * In error mode, a click on either bar returns the adapter to base mode, detaches this
		 * listener and sets the outer state to 0.
		 */
		@Override
		public void onClick(View v)
		{
			if (v != null && MODE_ERROR == mode)
			{
				switch (v.getId())
				{
					case R.id.pull_down_to_load:
						setLoading(false);
						v.setOnClickListener(null);
						state = 0;
						break;
					case R.id.refresh_control_up_layout:
						setRefreshing(false);
						v.setOnClickListener(null);
						state = 0;
						break;
				}
			}
		}
	};

	public int getState()
	{
		return state;
	}

	public void setLastUpdatedTime(TextView tv)
	{
		long syncTime = getLastUpdatedTimestamp();
		if (0 != syncTime)
		{
			tv.setVisibility(View.VISIBLE);
			final String _lastUpdated = LabelsUtils.getPullToRefreshDateLabel(syncTime);
			final String lastUpdatedStr = getContext().getString(R.string.refresh_control_header_last_updated) + " " + _lastUpdated;
			tv.setText(lastUpdatedStr);
		}
		else
		{
			tv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * With a timestamp of 0 the label becomes INVISIBLE, which keeps its space in the footer.
	 */
	private void setLastUpdatedTimeText(TextView tv, long lastUpdatedTimestamp)
	{
		if (0 != lastUpdatedTimestamp)
		{
			tv.setVisibility(View.VISIBLE);
			final String _lastUpdated = LabelsUtils.getPullToRefreshDateLabel(lastUpdatedTimestamp);
			final String lastUpdatedStr = getContext().getString(R.string.refresh_control_header_last_updated) + " " + _lastUpdated;
			tv.setText(lastUpdatedStr);
		}
		else
		{
			tv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Any component can end the current operation with these helpers; only instances in state 2 or
	 * 4 react.
	 */
	public static void sendErrorBroadcastTextMessages(Context c)
	{
		sendErrorBroadcast(c);
	}

	public static void sendCompletedBroadcastTextMessages(Context c)
	{
		sendCompletedBroadcast(c);
	}

	// Applies the update result delivered by the broadcast receiver
	@SuppressLint("HandlerLeak")
	Handler refreshTextMessagesHandler = new Handler()
	{
		// Handles messages in dispatchMessage directly: -1 means error and 0 means completion, and
		// each is applied only to the state that is running. Other values are ignored.
		@Override
		public void dispatchMessage(Message msg)
		{
			switch (msg.what)
			{
				case -1:
					if (2 == state)
						setErrorMessage();
					if (4 == state)
						setLoadErrorMessage();
					break;
				case 0:
					if (2 == state)
						setUpRefreshed();
					if (4 == state)
						setDownRefreshed();
					break;
			}
		}
	};

	private class RefreshControlUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Results are ignored unless an operation is running; missing extras count as an
			// error.
			if (2 == state || 4 == state)
			{
				int result = -1;
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					result = extras.getInt("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT", -1);
				}
				refreshTextMessagesHandler.sendEmptyMessage(result);
			}
		}
	}

	private static void sendErrorBroadcast(Context c)
	{
		c.sendBroadcast(new Intent("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT").putExtra("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT", -1));
	}

	private static void sendCompletedBroadcast(Context c)
	{
		c.sendBroadcast(new Intent("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT").putExtra("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT", 0));
	}

	/**
	 * Returns the later of the message list's sync time and, when a conversation is set, that
	 * conversation's sync time. For example, 1000 and 1500 give 1500, and 0 means neither has
	 * synced.
	 */
	protected long getLastUpdatedTimestamp()
	{
		long conversationSyncTime = 0;
		if (conversationID > 0)
		{
			conversationSyncTime = RCMProviderHelper.getConversationLastSync(getContext(), conversationID);
		}

		long listSyncTime = RCMProviderHelper.getMessagesLastSync(getContext());

		return listSyncTime > conversationSyncTime ? listSyncTime : conversationSyncTime;
	}
}
