/*
 * Wraps a vertical PDF page view in an Android View. It forwards drawing, scroll computation,
 * resizing and touch to that view and passes its callbacks on to an IPDFViewerEvents listener.
 * Nothing draws or reacts to touch until open creates mView, and close returns the viewer to that
 * state. For documents of two or more pages, touches go through a fast-scroll handle on the right
 * edge. The handle slides in on touch and slides out two seconds after the latest touch, through a
 * scheduled task posted back to the UI thread.
 */
package com.ixlevan.android.pdfviewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewVert;
import com.ringcentralapp.android.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PDFViewer extends View implements GestureDetector.OnDoubleTapListener,
                                               GestureDetector.OnGestureListener,
                                               PDFView.PDFViewListener {

	public interface IPDFViewerEvents {
		void onLongPressed(int pageno, float x, float y);

		void onSingleTap(MotionEvent event);

		void onPageChanged(int pageNumber, int pagesCount);

		void onScrollStarted();
	}

	/**
	 * Millisecond timestamps that drawScrollBar compares with the current time to animate the
	 * handle in and out.
	 */
	private long mStartOpenAnimationTime;
	private long mStartCloseAnimationTime;
	private IPDFViewerEvents mListener;
	private GestureDetector mGestureDetector;
	private PDFView.PDFPos mOrientationTmpPosition;
	private boolean mShowScroll;
	private int mPagesCount;
	private Bitmap mScrollBtm;
	private PDFView mView;
	/**
	 * True only from a down event that lands on the handle until the next up or cancel; while it
	 * is set, move events drive fastScroll instead of the page view.
	 */
	private boolean mScrollEnabled;
	/**
	 * Top y of the handle while it is being dragged, set by fastScroll.
	 */
	private float fastScrollPosition;
	private PDFView.PDFPos mCurrentPosition;
	private Paint mPaint = new Paint();
	private Handler mHandler = new Handler();
	/**
	 * This executor only times the hide delay; the state change itself is posted to mHandler so it
	 * runs on the UI thread.
	 */
	private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture mScrollScheduledFuture;

	public PDFViewer(Context context) {
		super(context);
	}

	public PDFViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mView != null) {
			mView.vDraw(canvas);
			drawScrollBar(canvas);
		}
	}

	/**
	 * The handle sits two bitmap widths in from the right edge. While opening, the shift falls
	 * from scrollWidth to 0 over 150 ms; for a bitmap 20 wide, 75 ms in gives 0.5 * 40 = 20. If
	 * both animations are active, the closing shift wins, and invalidate keeps frames coming until
	 * both end.
	 */
	private void drawScrollBar(Canvas canvas) {
		int scrollWidth = mScrollBtm.getWidth() * 2;
		float openTimeDelay = System.currentTimeMillis() - mStartOpenAnimationTime;
		float closeTimerDelay = System.currentTimeMillis() - mStartCloseAnimationTime;

		if (mShowScroll || closeTimerDelay < 200) {
			boolean inv = false;
			float btmShift = 0;
			if (openTimeDelay < 150) {
				float progress = (150 - openTimeDelay) / 150;
				btmShift = progress * scrollWidth;
				inv = true;
			}

			if (closeTimerDelay < 200) {
				float progress = closeTimerDelay / 200;
				btmShift = progress * scrollWidth;
				inv = true;
			}

			if (mScrollEnabled) {
				canvas.drawBitmap(mScrollBtm, getWidth() - scrollWidth + btmShift, fastScrollPosition, mPaint);
			} else {
				canvas.drawBitmap(mScrollBtm, getWidth() - scrollWidth + btmShift, getScrollCurrentPosition(), mPaint);
			}

			if (inv) {
				invalidate();
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mView != null) {
			// Saves the last known position so that onSizeChanged can restore it after a rotation.
			mOrientationTmpPosition = mCurrentPosition;
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mView != null) {
			boolean widthChangeDirection = mView.vGetWinW() > w;
			boolean heightChangeDirection = mView.vGetWinH() > h;

			boolean bothSizesChanged = mView.vGetWinW() != w && mView.vGetWinH() != h;
			mView.vResize(w, h);
			// Restores only when both sides changed and one grew while the other shrank, as in
			// 1080x1920 to 1920x1080, where the width test is false and the height test is true.
			// The scale is reset to the minimum before the saved position is applied.
			if (bothSizesChanged && (widthChangeDirection ^ heightChangeDirection)) {
				mView.vSetScale(mView.vGetMinScale(), 0, 0);
				mView.vSetPos(mOrientationTmpPosition, 0, 0);
			}
		}
	}

	private float getScrollCurrentPosition() {
		// Maps the document scroll offset to the handle top; with a view height of 1000, a bitmap
		// 100 tall, vGetY 500 and a scrollable height of 2000, the result is 900 * 0.25 = 225.
		return (getHeight() - mScrollBtm.getHeight()) * (mView.vGetY() / getDocHeight());
	}

	private float getDocHeight() {
		PDFVPage lastPage = mView.vGetPage(mPagesCount - 1);
		// Scrollable height is the bottom of the last page minus the view height.
		return lastPage.GetY() + lastPage.GetHeight() - getHeight();
	}

	public void open(Document doc, IPDFViewerEvents listener) {
		mListener = listener;

		// The bitmap must be loaded here, because drawScrollBar and the touch code read its size.
		mScrollBtm = BitmapFactory.decodeResource(getResources(), R.drawable.scroller);

		mView = new PDFViewVert(getContext());
		mView.vOpen(doc, 4, getResources().getColor(R.color.pdf_background), this);
		mGestureDetector = new GestureDetector(getContext(), this);
		mPagesCount = doc.GetPageCount();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		if (mView != null && !mGestureDetector.onTouchEvent(event)) {
			// Single-page documents skip the handle entirely.
			if (mPagesCount < 2) {
				result = mView.vTouchEvent(event);
			} else {
				if (!mShowScroll) {
					mStartOpenAnimationTime = System.currentTimeMillis();
					invalidate();
				}

				mShowScroll = true;
				mListener.onScrollStarted();
				// Cancelling and rescheduling restarts the two-second hide timer on every touch.
				if (mScrollScheduledFuture != null) {
					mScrollScheduledFuture.cancel(true);
				}
				/// todo move duration to settings
				mScrollScheduledFuture = mExecutor.schedule(new Runnable() {
					@Override
					public void run() {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mShowScroll = false;
								mStartCloseAnimationTime = System.currentTimeMillis();
								invalidate();
							}
						});
					}
				}, 2, TimeUnit.SECONDS);
				float x = event.getX();
				float y = event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN && mScrollEnabled) {
					throw new RuntimeException("invalid state. Scroll enabled on down event");
				}
				// Up or cancel ends any drag; the event itself still reaches the page view through
				// the else branch below.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					mScrollEnabled = false;
				}
				// The touch zone is ten bitmap widths wide, wider than the drawn handle, and the
				// vertical test allows 10 pixels of slack on each side; a down event that hits it
				// is consumed and not passed to the page view.
				int scrollWidth = mScrollBtm.getWidth() * 10;
				if (event.getAction() == MotionEvent.ACTION_DOWN && y < getHeight() && getWidth() - x < scrollWidth) {
					float scrollCurrentPosition = getScrollCurrentPosition();
					if (y > scrollCurrentPosition - 10 && y < (scrollCurrentPosition + mScrollBtm.getHeight() + 10)) {
						mScrollEnabled = true;
						return result;
					}
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE && mScrollEnabled) {
					fastScroll(event.getY());
				} else {
					result = mView.vTouchEvent(event);
				}
			}
		}

		return result;
	}

	private void fastScroll(float y) {
		// Centres the handle on the finger, then inverts getScrollCurrentPosition to get a
		// document offset; with the numbers above, a finger at 275 gives scrollY 225 and posInDoc
		// 500.
		float scrollY = y - (mScrollBtm.getHeight() / 2);
		fastScrollPosition = scrollY;

		float posInDoc = (getDocHeight() * scrollY) / (getHeight() - mScrollBtm.getHeight());
		PDFVPage page = null;

		// todo find a better way of finding page by y position in document
		for (int i = 0; i < mPagesCount; i++) {
			page = mView.vGetPage(i);
			// Finds the last page starting at or above posInDoc. If the first page already starts
			// below it, the first page is used. If no page starts below it, page stays on the final
			// loop page.
			if (page.GetY() > posInDoc) {
				page = mView.vGetPage(Math.max(i - 1, 0));
				break;
			}
		}
		// Page can only still be null here when mPagesCount is zero.
		if (page == null) {
			page = mView.vGetPage(mPagesCount - 1);
		}

		PDFView.PDFPos currentPos = mView.vGetPos(0, (int) scrollY);
		currentPos.pageno = page.GetPageNo();
		currentPos.y = page.GetHeight() - (posInDoc - page.GetY());
		mView.vSetPos(currentPos, 0, 0);
	}

	public void close() {
		if (mView != null) {
			mView.vClose();
		}
		mView = null;
	}

	@Override
	public void OnPDFPosChanged(PDFView.PDFPos pdfPos) {
		// The argument is ignored; the position at the window origin is kept for long presses and
		// for orientation restore.
		mCurrentPosition = mView.vGetPos(0, 0);
		checkPageChanged();
	}

	private void checkPageChanged() {
		// The page reported is the one under the centre of the window.
		PDFView.PDFPos pos = mView.vGetPos(mView.vGetWinW() / 2, mView.vGetWinH() / 2);
		mListener.onPageChanged(pos.pageno, mPagesCount);
	}

	@Override
	public boolean OnPDFDoubleTapped(float process_x, float process_y) {
		float newScale;
		float minScale = mView.vGetMinScale();
		// Toggles between the minimum scale and twice that scale around the tap point; any scale
		// other than exactly the minimum goes back to the minimum.
		if (mView.vGetScale() == minScale) {
			newScale = minScale * 2.0f;
		} else {
			newScale = minScale;
		}
		mView.vSetScale(newScale, process_x, process_y);
		return true;
	}

	@Override
	public boolean OnPDFSingleTapped(float x, float y) {
		return false;
	}

	@Override
	public void OnPDFLongPressed(float x, float y) {
		mListener.onLongPressed(mCurrentPosition.pageno, x, y);
	}

	@Override
	public void OnPDFShowPressed(float v, float v2) {

	}

	@Override
	public void OnPDFSelectEnd() {

	}

	@Override
	public void OnPDFFound(boolean search_ok) {

	}

	@Override
	public void OnPDFInvalidate(boolean bPost) {
		// bPost selects postInvalidate, which can be called from a thread other than the UI
		// thread.
		if (bPost) {
			postInvalidate();
		} else {
			invalidate();
		}
	}

	@Override
	public void OnPDFPageDisplayed(Canvas canvas, PDFVPage pdfvPage) {

	}

	@Override
	public void computeScroll() {
		if (mView != null) {
			// Lets the page view advance its scroll animation on each frame.
			mView.vComputeScroll();
		}
	}

	@Override
	public void OnPDFSelecting(Canvas canvas, int[] ints, int[] ints2) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
		// Returns false after notifying the listener, so the detector reports the tap as
		// unhandled.
		mListener.onSingleTap(motionEvent);
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}

	/**
	 * Requires open to have been called, since mView is dereferenced directly.
	 */
	public void setPos(PDFView.PDFPos pos) {
		mView.vSetPos(pos, 0, 0);
	}
}
