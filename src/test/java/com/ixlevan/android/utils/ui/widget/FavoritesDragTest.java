/*
 * Builds a three-row DragSortListView over a MatrixCursor and drives it with synthetic touches to
 * check drag-to-reorder. RCMDragSortController serves as both the float-view manager and the touch
 * listener, with the row's dragButton as the handle. The list must be laid out before any touch,
 * because the controller can only hit-test rows that have positions. The drop listener forwards
 * each move to the adapter's drop. The tests then read the new order back through getItemId and
 * getCursorPositions; the cursor's own rows never change.
 */
package com.ixlevan.android.utils.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ResourceDragSortCursorAdapter;
import com.ringcentralapp.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Reordering favorites by dragging a row's handle, as FavoritesFragment wires it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesDragTest {

    private DragSortListView list;
    private Adapter adapter;

    /**
     * Rows are built in code: a TextView 300 pixels wide, then an 80-by-80 handle. In the 400-wide
     * list the handle therefore spans x 300 to 380, and rows sit at y 0, 80 and 160.
     */
    static class Adapter extends ResourceDragSortCursorAdapter {
        /**
         * Read on every bind. Setting it false and rebinding makes the handle GONE, which is how
         * the second test leaves a row with no handle to grab.
         */
        boolean handleShown = true;

        Adapter(Context c, Cursor cursor) {
            super(c, android.R.layout.simple_list_item_1, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LinearLayout row = new LinearLayout(context);
            row.addView(new TextView(context), new LinearLayout.LayoutParams(300, 80));
            ImageView handle = new ImageView(context);
            handle.setId(R.id.dragButton);
            row.addView(handle, new LinearLayout.LayoutParams(80, 80));
            return row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) ((ViewGroup) view).getChildAt(0)).setText(cursor.getString(1));
            view.findViewById(R.id.dragButton).setVisibility(handleShown ? View.VISIBLE : View.GONE);
        }
    }

    @Before
    public void setUp() {
        Context c = RuntimeEnvironment.getApplication();
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        cursor.addRow(new Object[] {10, "Ann"});
        cursor.addRow(new Object[] {20, "Bob"});
        cursor.addRow(new Object[] {30, "Cid"});
        list = new DragSortListView(c, null);
        adapter = new Adapter(c, cursor);
        list.setAdapter(adapter);
        // One controller fills both roles, so the same object that sees the down event decides
        // whether it landed on the handle and starts the drag.
        RCMDragSortController controller = new RCMDragSortController(list);
        controller.setDragHandleId(R.id.dragButton);
        list.setFloatViewManager(controller);
        list.setOnTouchListener(controller);
        // The list only reports from and to; the adapter's drop records the move in its position
        // map, which getItemId and getCursorPositions then follow.
        list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                adapter.drop(from, to);
            }
        });
        layout();
    }

    /**
     * Measures and lays out the list at exactly 400 by 600, enough for all three rows. It is
     * called again after a rebind so that the rows reflect the new handle visibility.
     */
    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 600);
    }

    /**
     * Goes through dispatchTouchEvent, so the controller, as the OnTouchListener, sees each event
     * before the list does. The event is recycled after dispatch.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /**
     * Ids in display order, which follow the adapter's remapped positions, not the cursor's row
     * order.
     */
    private long[] order() {
        long[] ids = new long[adapter.getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = adapter.getItemId(i);
        }
        return ids;
    }

    @Test
    public void draggingTheFirstRowByItsHandleOntoTheLastMovesIt() {
        // (340, 40) lies inside the first row's handle (x 300 to 380, y 0 to 80), so the down
        // alone starts the drag.
        touch(MotionEvent.ACTION_DOWN, 340, 40);
        assertTrue(list.isDragging());
        touch(MotionEvent.ACTION_MOVE, 340, 120);
        // y 200 is the middle of the third row, so row 0 is dropped at position 2.
        touch(MotionEvent.ACTION_UP, 340, 200);

        assertFalse(list.isDragging());
        // Display position 0 now shows cursor row 1 (Bob) and position 2 shows cursor row 0 (Ann),
        // so the ids read 20, 30, 10.
        assertEquals(new ArrayList<Integer>(Arrays.asList(1, 2, 0)), adapter.getCursorPositions());
        assertTrue(Arrays.equals(new long[] {20, 30, 10}, order()));
    }

    @Test
    public void rowsAreNotPickedUpOutsideTheHandleOrWhileTheHandleIsHidden() {
        // x 100 falls on the text, not the handle. The up ends this gesture before the next one
        // starts.
        touch(MotionEvent.ACTION_DOWN, 100, 40);
        assertFalse(list.isDragging());
        touch(MotionEvent.ACTION_UP, 100, 40);

        adapter.handleShown = false;
        adapter.notifyDataSetChanged();
        // The rows are laid out again so the rebound rows, now without a visible handle, are in
        // place before the down at the old handle point.
        layout();
        touch(MotionEvent.ACTION_DOWN, 340, 40);
        assertFalse(list.isDragging());
        assertTrue(Arrays.equals(new long[] {10, 20, 30}, order()));
    }
}
