/*
 * Checks RCMSlidingDrawer's drag-to-open menu inside a real activity laid out at 500 by 800. The
 * host activity implements the drawer's open-or-close listener and records every state it is told,
 * so the last entry shows the latest change. The content view's translationX is the visible
 * result: 0 when closed and 400 when open in this layout. setCurrentItem(1) is both the starting
 * state and the way the tests close the menu.
 */
package com.ixlevan.android.utils.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Opening and closing the main menu by dragging the screen aside. */
@RunWith(RobolectricTestRunner.class)
public class RCMSlidingDrawerTest {

    public static class MenuScreen extends Activity implements RCMSlidingDrawer.OnOpenOrCloseMenuListener {
        /**
         * States reported by the drawer, in order; the tests read the last one, 0 after opening
         * and 1 after closing.
         */
        final ArrayList<Integer> states = new ArrayList<Integer>();

        @Override
        public void onShowOrHideMenu(int openOrClose) {
            states.add(openOrClose);
        }
    }

    private MenuScreen screen;
    private RCMSlidingDrawer drawer;
    private View content;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(MenuScreen.class).setup().get();
        drawer = new RCMSlidingDrawer(screen);
        content = new View(screen);
        drawer.setContent(content);
        // Starts closed before the first drag, using the same call the tests later use to close
        // the menu.
        drawer.setCurrentItem(1);
        screen.setContentView(drawer);
        // Fixed exact sizes give the drawer a 500-pixel width; all drag distances below are pixels
        // of this layout.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 500, 800);
    }

    /**
     * Sends DOWN, one MOVE at the midpoint and UP, all at y 100 with one timestamp, through
     * dispatchTouchEvent so the drawer's interception runs as for a real touch. For example,
     * drag(10, 300) passes through x 155.
     */
    private void drag(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent ev = MotionEvent.obtain(now, now, actions[i], xs[i], 100, 0);
            drawer.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    @Test
    public void aLongDragOpensTheMenuAndAShortOneDoesNot() {
        // A 90-pixel drag leaves the content at 0 and the menu closed, while a 290-pixel drag
        // opens it.
        drag(10, 100);
        assertFalse(drawer.isMenuOpen());
        assertEquals(0f, content.getTranslationX(), 0f);

        drag(10, 300);
        assertTrue(drawer.isMenuOpen());
        assertEquals(400f, content.getTranslationX(), 0f);
        assertEquals(Integer.valueOf(0), screen.states.get(screen.states.size() - 1));

        drawer.setCurrentItem(1);
        assertFalse(drawer.isMenuOpen());
        assertEquals(0f, content.getTranslationX(), 0f);
        assertEquals(Integer.valueOf(1), screen.states.get(screen.states.size() - 1));
    }

    @Test
    public void theMenuShowsBehindWhileTheScreenIsDraggedAndHidesWhenItFallsBack() {
        View menu = new View(screen);
        drawer.setCustomViewBehind(menu);
        drag(10, 300);
        drawer.setCurrentItem(1);
        // Once closed, the view set behind the content is invisible.
        assertEquals(View.INVISIBLE, menu.getVisibility());

        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0);
        drawer.dispatchTouchEvent(down);
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100, 0);
        drawer.dispatchTouchEvent(move);
        // Mid-gesture the content follows the finger one to one: a move from x 10 to 100 shifts it
        // by 90.
        assertEquals(90f, content.getTranslationX(), 0f);
        assertEquals(View.VISIBLE, menu.getVisibility());
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0);
        drawer.dispatchTouchEvent(up);
        // Released after 90 pixels, the content falls back, the menu stays closed and the view
        // behind hides again.
        assertFalse(drawer.isMenuOpen());
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }
}
