/*
 * Covers three widgets: SearchBarView's filtering and back handling, NameTextView's fitting of a
 * recipient list into its width, and TopMenuButton's unread dot, which a broadcast drives. The
 * search test uses a bare Filterable whose filter only records each constraint. Filter runs
 * performFiltering on a worker thread, so the recorded list is guarded by its own monitor and the
 * test waits on it instead of idling the looper.
 */
package com.ixlevan.android.utils.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** The search bar over the message and call lists, the recipients line and the menu button's dot. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndNamesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typingFiltersTheListAndBackClearsTheSearchBeforeLeaving() {
        // Shared by the filter's worker thread and the test thread; every access holds its lock.
        final ArrayList<String> constraints = new ArrayList<String>();
        SearchBarView bar = new SearchBarView(context, null);
        bar.setAdapter(new Filterable() {
            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        synchronized (constraints) {
                            // A null constraint is recorded as an empty string, so a cleared
                            // search can be matched against "".
                            constraints.add(constraint == null ? "" : constraint.toString());
                            constraints.notifyAll();
                        }
                        return new FilterResults();
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                    }
                };
            }
        });
        // The cast relies on the bar's first child being its input field.
        EditText input = (EditText) bar.getChildAt(0);
        input.setText("  bob ");
        // The typed text has surrounding spaces, yet the filter receives "bob", so the bar trims
        // before filtering.
        assertEquals("bob", lastConstraint(constraints, "bob"));
        assertFalse(bar.isEmpty());

        // The first back, down then up, is consumed and clears the search, which then filters with
        // an empty constraint.
        assertTrue(bar.processBackEvent(true));
        assertTrue(bar.processBackEvent(false));
        assertTrue(bar.isEmpty());
        assertEquals("", lastConstraint(constraints, ""));

        // With the search already empty, back is no longer consumed, so the screen itself can
        // handle it and leave.
        assertFalse(bar.processBackEvent(true));
        assertFalse(bar.processBackEvent(false));
    }

    /**
     * Waits up to five seconds, in 100 ms waits that notifyAll can end early, for the last
     * recorded constraint to equal the expected one. It then returns the last constraint, or null
     * if none arrived, and the caller's assertEquals reports any timeout.
     */
    private static String lastConstraint(ArrayList<String> constraints, String expected) {
        long end = System.currentTimeMillis() + 5000;
        synchronized (constraints) {
            while (System.currentTimeMillis() < end
                    && (constraints.isEmpty() || !expected.equals(constraints.get(constraints.size() - 1)))) {
                try {
                    constraints.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return constraints.isEmpty() ? null : constraints.get(constraints.size() - 1);
        }
    }

    @Test
    public void namesThatDoNotFitAreCountedAfterThoseThatDo() {
        NameTextView view = new NameTextView(context, null);
        // The width is the measured width of exactly "Ann, Bob +2" plus one pixel, so that text
        // fits but adding ", Cid" would not.
        int width = (int) Math.ceil(view.getPaint().measureText("Ann, Bob +2")) + 1;
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(width, 50));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 50);
        view.setNameList(new ArrayList<String>(Arrays.asList("Ann", "Bob", "Cid", "Dan")));
        // Of four names two fit, and the other two are shown as a count, +2.
        assertEquals("Ann, Bob +2", view.getText().toString());

        view.setNameList(new ArrayList<String>(Arrays.asList("Ann", "Bob")));
        // When every name fits, no count is appended.
        assertEquals("Ann, Bob", view.getText().toString());
    }

    @Test
    public void theMenuButtonShowsTheUnreadDotOnTheBroadcastUntilItIsTapped() {
        TopMenuButton button = new TopMenuButton(context, null);
        final int[] clicks = {0};
        button.setOnClickListener(new TopMenuButton.OnTopMenuButtonClickCallBack() {
            @Override
            public void onClick() {
                clicks[0]++;
            }
        });
        // The dot reacts only while the receiver is registered on this context.
        button.registerUnreadIndicatorReceiver(context);
        context.sendBroadcast(new Intent(TopMenuButton.ACTION_UNREAD_INDICATOR_CHANGED));
        // The broadcast is delivered on the main looper, so the looper is idled before the dot is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(button.isIndicatorShown());

        // Tapping the button's first child both hides the dot and calls the click callback once.
        button.getChildAt(0).performClick();
        assertFalse(button.isIndicatorShown());
        assertEquals(1, clicks[0]);

        button.unregisterUnreadIndicatorReceiver(context);
        // After unregistering, the same broadcast leaves the dot hidden.
        context.sendBroadcast(new Intent(TopMenuButton.ACTION_UNREAD_INDICATOR_CHANGED));
        ShadowLooper.idleMainLooper();
        assertFalse(button.isIndicatorShown());
    }
}
