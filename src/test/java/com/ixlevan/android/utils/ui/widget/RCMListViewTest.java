/*
 * Exercises RCMListView's swipe-to-delete on three rows in a 400-by-600 layout. A gesture is a
 * horizontal swipe from x 50 to 250 across a row's middle, then a tap at x 395 near the right
 * edge. A removal reaches the test only through RemoveListener. When a DelConfirmListener is set,
 * it arrives only after afterDeleteConfirm is called with the same position.
 */
package com.ixlevan.android.utils.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Swipe-to-delete in the documents and favorites lists. */
@RunWith(RobolectricTestRunner.class)
public class RCMListViewTest {

    private RCMListView list;
    /**
     * Positions handed to the remove listener, in call order; the tests check both how many there
     * are and their values.
     */
    private final ArrayList<Integer> removed = new ArrayList<Integer>();
    /**
     * Positions the confirm listener was asked about, in call order.
     */
    private final ArrayList<Integer> confirmAsked = new ArrayList<Integer>();

    @Before
    public void setUp() {
        list = new RCMListView(RuntimeEnvironment.getApplication(), null);
        list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        list.setRemoveListener(new RCMListView.RemoveListener() {
            @Override
            public void remove(int pos) {
                removed.add(pos);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 600);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        // Calls onTouchEvent directly, so interception and the row views never see these events.
        list.onTouchEvent(ev);
        ev.recycle();
    }

    /**
     * Uses the laid-out child's bounds. The child index equals the adapter position here only
     * because all three rows fit with none scrolled off.
     */
    private float rowMiddle(int pos) {
        View row = list.getChildAt(pos);
        return (row.getTop() + row.getBottom()) / 2f;
    }

    /**
     * A 200-pixel move at constant y, with a single MOVE between the DOWN and the UP.
     */
    private void swipe(int pos) {
        float y = rowMiddle(pos);
        touch(MotionEvent.ACTION_DOWN, 50, y);
        touch(MotionEvent.ACTION_MOVE, 250, y);
        touch(MotionEvent.ACTION_UP, 250, y);
    }

    private void tapDelete(int pos) {
        float y = rowMiddle(pos);
        // x 395 is 5 pixels from the right edge of the 400-wide list, on the swiped row's own y.
        touch(MotionEvent.ACTION_DOWN, 395, y);
        touch(MotionEvent.ACTION_UP, 395, y);
    }

    @Test
    public void swipeThenDeleteRemovesThatRow() {
        list.setRemoveable(true);
        swipe(1);
        assertTrue(list.isRemoveMode());
        // The swiped row's position, which the delete tap must then hit.
        assertEquals(1, list.getRemovePosition());
        tapDelete(1);
        assertEquals(1, removed.size());
        assertEquals(Integer.valueOf(1), removed.get(0));
        assertFalse(list.isRemoveMode());
    }

    @Test
    public void withAConfirmListenerTheRowWaitsForTheAnswer() {
        list.setRemoveable(true);
        list.setDelConfirmListener(new RCMListView.DelConfirmListener() {
            @Override
            public void onDelConfirm(View item, int pos) {
                confirmAsked.add(pos);
            }
        });
        swipe(2);
        tapDelete(2);
        assertEquals(Integer.valueOf(2), confirmAsked.get(0));
        assertTrue(removed.isEmpty());
        // Answers yes to the confirmation; only then does the remove listener receive position 2.
        list.afterDeleteConfirm(2);
        assertEquals(Integer.valueOf(2), removed.get(0));
    }

    @Test
    public void aTouchElsewhereLeavesRemoveModeAndAListThatIsNotRemoveableIgnoresSwipes() {
        list.setRemoveable(true);
        swipe(0);
        // A down and up on another row ends remove mode without removing the swiped row.
        touch(MotionEvent.ACTION_DOWN, 50, rowMiddle(2));
        touch(MotionEvent.ACTION_UP, 50, rowMiddle(2));
        assertFalse(list.isRemoveMode());
        assertTrue(removed.isEmpty());

        // With removeable false the same swipe never enters remove mode.
        list.setRemoveable(false);
        swipe(0);
        assertFalse(list.isRemoveMode());
    }
}
