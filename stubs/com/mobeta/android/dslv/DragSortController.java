/*
 * Stand-in for the DragSortController of the DragSortListView library (com.mobeta.android.dslv),
 * which no registry serves: a small working replacement with only what the app calls. Set as the
 * list's touch listener, it picks a row up by its drag handle, either at once (ON_DOWN) or once
 * the finger has moved (ON_DRAG), and hands the move and the release to the list.
 */
package com.mobeta.android.dslv;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DragSortController implements View.OnTouchListener {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView mDslv;
    private final int mTouchSlop;
    private int mDragHandleId;
    private int mClickRemoveId;
    private boolean mRemoveEnabled;
    private int mRemoveMode = CLICK_REMOVE;
    private boolean mSortEnabled = true;
    private int mDragInitMode = ON_DOWN;
    private int mBackgroundColor = Color.BLACK;

    private int mDownPosition = -1;
    private int mDownY;

    public DragSortController(DragSortListView dslv) {
        mDslv = dslv;
        mTouchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    /** Kept for the callers; rows are never removed by this replacement. */
    public void setClickRemoveId(int id) {
        mClickRemoveId = id;
    }

    /** Kept for the callers; rows are never removed by this replacement. */
    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    /** Kept for the callers; rows are never removed by this replacement. */
    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * The list position of the row whose drag handle is under (x, y), or -1. A row without a
     * handle view is picked up anywhere.
     */
    public int startDragPosition(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = mDslv.pointToPosition(x, y);
        if (position == DragSortListView.INVALID_POSITION) {
            return -1;
        }
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        if (row == null) {
            return -1;
        }
        View handle = mDragHandleId == 0 ? null : row.findViewById(mDragHandleId);
        // Here a row that lacks the handle view is picked up anywhere. The library's controller
        // returns a miss in that case, and it also misses header and footer rows, which this code
        // doesn't skip.
        if (handle == null) {
            return position;
        }
        Rect hit = new Rect();
        handle.getHitRect(hit);
        View parent = (View) handle.getParent();
        while (parent != null && parent != row) {
            hit.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        hit.offset(row.getLeft(), row.getTop());
        return hit.contains(x, y) ? position : -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!mSortEnabled || !mDslv.isDragEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPosition = startDragPosition(ev);
                mDownY = (int) ev.getY();
                if (mDownPosition >= 0 && mDragInitMode == ON_DOWN) {
                    return mDslv.startDrag(mDownPosition, mDownY);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDslv.isDragging()) {
                    return false;
                }
                if (mDownPosition >= 0 && mDragInitMode == ON_DRAG
                        && Math.abs((int) ev.getY() - mDownY) > mTouchSlop) {
                    return mDslv.startDrag(mDownPosition, mDownY);
                }
                return false;
            default:
                mDownPosition = -1;
                return false;
        }
    }
}
