/*
 * Narrows DragSortController's choice of where a drag starts. The library finds the touched row,
 * then this class allows the drag only if that row's handle view is visible. The handle id is kept
 * here because it is looked up again on every touch.
 */
package com.ixlevan.android.utils.ui.widget;

import android.view.MotionEvent;
import android.view.View;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Drag controller of the favorites list: a row is picked up only by its drag handle, and only
 * while that handle is shown (the list is in edit mode); outside edit mode touches go to the rows.
 */
public class RCMDragSortController extends DragSortController {

    private final DragSortListView mListView;
    private int mHandleId;

    public RCMDragSortController(DragSortListView dslv) {
        super(dslv);
        mListView = dslv;
    }

    @Override
    public void setDragHandleId(int id) {
        super.setDragHandleId(id);
        mHandleId = id;
    }

    @Override
    public int startDragPosition(MotionEvent ev) {
        // The list position of the row under the touch, or a negative value when there is none.
        int position = super.startDragPosition(ev);
        if (position < 0) {
            return position;
        }
        // getChildAt takes a visible child index, so the first visible position is subtracted. For
        // example, position 12 with 10 first visible is child 2.
        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(mHandleId);
        // A hidden, missing or GONE handle gives -1, so no drag starts and the touch stays with
        // the row.
        return handle != null && handle.getVisibility() == View.VISIBLE ? position : -1;
    }
}
