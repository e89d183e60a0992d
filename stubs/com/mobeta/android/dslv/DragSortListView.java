/*
 * Stand-in for the DragSortListView library (com.mobeta.android.dslv), which no registry serves:
 * a small working replacement with only what the app calls. A row is picked up by its controller
 * (startDrag), follows the finger as a floating picture while the row itself is hidden, and on
 * release the DropListener is told the row's old and new list positions.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private DragSortController mFloatViewManager;
    private boolean mDragEnabled = true;

    private int mSrcPos = -1;
    private int mFloatY;
    private int mTouchOffset;
    private View mHiddenRow;
    private Bitmap mFloatBitmap;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setFloatViewManager(DragSortController manager) {
        mFloatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public boolean isDragging() {
        return mSrcPos >= 0;
    }

    /**
     * Picks up the row at list position {@code position}, touched at height {@code y} of this
     * list. Returns false when dragging is off, a drag is running or the row is not on screen.
     */
    public boolean startDrag(int position, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (!mDragEnabled || isDragging() || row == null) {
            return false;
        }
        mSrcPos = position;
        mTouchOffset = y - row.getTop();
        mFloatY = row.getTop();
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mFloatBitmap);
            if (mFloatViewManager != null) {
                canvas.drawColor(mFloatViewManager.getBackgroundColor());
            }
            row.draw(canvas);
        }
        mHiddenRow = row;
        row.setVisibility(View.INVISIBLE);
        invalidate();
        return true;
    }

    /** Moves the floating row so that the finger, at height {@code y}, keeps its hold on it. */
    public void continueDrag(int y) {
        if (isDragging()) {
            mFloatY = y - mTouchOffset;
            invalidate();
        }
    }

    /**
     * Puts the row down where the finger is, at height {@code y}: the list position under it, or
     * the first or last row when the finger is above or below them. Returns that position.
     */
    public int stopDrag(int y) {
        if (!isDragging()) {
            return -1;
        }
        int to = positionAt(y);
        int from = mSrcPos;
        mSrcPos = -1;
        if (mHiddenRow != null) {
            mHiddenRow.setVisibility(View.VISIBLE);
            mHiddenRow = null;
        }
        mFloatBitmap = null;
        invalidate();
        if (mDropListener != null) {
            // from and to are raw list positions here, header rows included; the library subtracts
            // the header count from both before calling drop.
            mDropListener.drop(from, to);
        }
        return to;
    }

    private int positionAt(int y) {
        int pos = pointToPosition(getWidth() / 2, y);
        if (pos != INVALID_POSITION) {
            return pos;
        }
        View first = getChildAt(0);
        if (first != null && y < first.getTop()) {
            return getFirstVisiblePosition();
        }
        int last = getLastVisiblePosition();
        return last >= 0 ? last : mSrcPos;
    }

    /** As the library does: the controller sees a touch first, so a handle inside a clickable row still picks it up. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mFloatViewManager != null && mFloatViewManager.onTouch(this, ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Unlike the library, no rows shift aside and the list doesn't scroll near its
                // edges while dragging. positionAt also falls back to the first or last visible
                // row, so a row can only be dropped on a position already on screen.
                continueDrag((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag((int) ev.getY());
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatBitmap != null) {
            canvas.drawBitmap(mFloatBitmap, 0, mFloatY, null);
        }
    }
}
