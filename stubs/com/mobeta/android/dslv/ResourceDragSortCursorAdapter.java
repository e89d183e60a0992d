/*
 * Stand-in for the ResourceDragSortCursorAdapter of the DragSortListView library
 * (com.mobeta.android.dslv), which no registry serves: a small working replacement with only what
 * the app calls. It shows the cursor's rows through a list of cursor positions that drop(from, to)
 * reorders and remove(which) shortens; a new cursor starts again in the cursor's own order.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

import java.util.ArrayList;

public abstract class ResourceDragSortCursorAdapter extends ResourceCursorAdapter {

    private final ArrayList<Integer> mCursorPositions = new ArrayList<Integer>();
    private int mCursorCount;

    public ResourceDragSortCursorAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
        resetPositions(c);
    }

    private void resetPositions(Cursor c) {
        mCursorPositions.clear();
        int count = c == null || c.isClosed() ? 0 : c.getCount();
        mCursorCount = count;
        for (int i = 0; i < count; i++) {
            mCursorPositions.add(i);
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        resetPositions(newCursor);
        return old;
    }

    @Override
    public int getCount() {
        if (super.getCount() != mCursorCount) {
            resetPositions(getCursor());
        }
        return mCursorPositions.size();
    }

    /** Takes the row shown at list position {@code which} out of the list; the cursor keeps it. */
    public void remove(int which) {
        if (which >= 0 && which < mCursorPositions.size()) {
            mCursorPositions.remove(which);
            notifyDataSetChanged();
        }
    }

    /** The list position that shows the cursor's row {@code cursorPosition}, or -1 once it is removed. */
    public int getListPosition(int cursorPosition) {
        return mCursorPositions.indexOf(cursorPosition);
    }

    /** Moves the row shown at list position {@code from} to list position {@code to}. */
    public void drop(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= mCursorPositions.size()
                || to >= mCursorPositions.size()) {
            return;
        }
        mCursorPositions.add(to, mCursorPositions.remove(from));
        notifyDataSetChanged();
    }

    /** The cursor position shown at each list position, in list order. */
    public ArrayList<Integer> getCursorPositions() {
        return new ArrayList<Integer>(mCursorPositions);
    }

    private int cursorPosition(int position) {
        return position >= 0 && position < mCursorPositions.size() ? mCursorPositions.get(position) : position;
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(cursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(cursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(cursorPosition(position), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(cursorPosition(position), convertView, parent);
    }
}
