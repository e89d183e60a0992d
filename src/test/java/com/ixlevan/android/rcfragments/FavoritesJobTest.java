/*
 * Signs in with a missed call already seeded, adds that caller to the favorites from the call
 * log's long-press menu, and adds a department from the add-favorites picker. It then drags the
 * second row above the first in edit mode and checks the stored order, and finally checks one row
 * and deletes it. The helpers menu, pick, center and touch drive the dialogs and the drag gesture,
 * and each idles the main looper so the screen settles before the next step. The same favorites
 * ListView is read throughout because the fragment stays open the whole time.
 */
package com.ixlevan.android.rcfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.AddFavoritesActivity;
import com.ixlevan.android.host.AppSession;
import com.ringcentralapp.android.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The favorites section: a colleague added from the call log's menu and a department added in the
 * section itself are listed, reordered by dragging in its edit mode (the order stored as the rows'
 * sort), and one is removed there.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {

    @Rule
    public final AppSession session = new AppSession();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void favoritesAreListedReorderedByDragAndRemoved() throws Exception {
        AppSession.missedCall("102", "secret102", "+16505550101");
        session.signIn();
        // openSection returns the section's fragment, so the cast gives access to its list; the
        // wait that follows polls until the sync has filled five labelled rows.
        ListView log = ((CallLogsFragment) session.openSection(IxleVanMain.MainActivities.Calllog)).getListView();
        AppSession.waitUntil("the synced call log", () -> AppSession.texts(log, R.id.call_log_list_item_label)
                .size() == 5);
        log.getChildAt(1).performLongClick(); // the newest call, Carl's, below the search bar
        // pick matches the menu item by its title string and throws an AssertionError when no item
        // has that title.
        pick(ShadowDialog.getLatestDialog(), app.getString(R.string.calllog_menu_add_to_faworites));

        FavoritesFragment favorites = (FavoritesFragment) session.openSection(IxleVanMain.MainActivities.Favorites);
        ListView list = favorites.getListView();
        AppSession.waitUntil("Carl in the favorites", () -> AppSession.texts(list, R.id.name)
                .equals(Arrays.asList("Carl Diaz")));
        menu(favorites, R.string.favorite_top_right_menu_add);
        AddFavoritesActivity add = session.waitForStarted(AddFavoritesActivity.class);
        ListView directory = add.getListView();
        AppSession.waitUntil("the directory", () -> AppSession.texts(directory, R.id.name).contains("Sales"));
        // The index among the names counts only data rows, while tapRow takes a list position that
        // includes header rows, so the header count is added.
        AppSession.tapRow(directory, AppSession.texts(directory, R.id.name).indexOf("Sales") + directory.getHeaderViewsCount());
        // Choosing a row finishes the picker at once, before the favorites list has been
        // refreshed.
        assertTrue(add.isFinishing());
        AppSession.waitUntil("Sales in the favorites", () -> AppSession.texts(list, R.id.name)
                .equals(Arrays.asList("Carl Diaz", "Sales")));

        menu(favorites, R.string.favorite_top_right_menu_edit);
        // Edit mode shows a separate drag-sort list inside the fragment's view; the list read
        // above stays the display list that is checked afterwards.
        ListView drag = favorites.getView().findViewById(R.id.dragSortListView);
        AppSession.waitUntil("the edit list", () -> drag.getChildCount() == 2);
        // The handle's centre is computed in the drag list's own coordinates, because touch
        // dispatches events to that list, which reads them in its coordinates.
        float[] handle = center(drag.getChildAt(1).findViewById(R.id.dragButton), drag);
        touch(drag, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        // Moving up by half a row turns the press into a drag before the release; a row 100 pixels
        // high moves the pointer 50 pixels up.
        touch(drag, MotionEvent.ACTION_MOVE, handle[0], handle[1] - drag.getChildAt(1).getHeight() / 2f);
        // Releasing at y 1, at the list's top edge, drops the dragged row into first place.
        touch(drag, MotionEvent.ACTION_UP, handle[0], 1);
        // Done leaves edit mode; the order is only checked once it has reached storage.
        favorites.getView().findViewById(R.id.done_checked_documents).performClick();
        AppSession.waitUntil("the order stored", () -> AppSession.companyFavorites()
                .equals(Arrays.asList("Sales", "Carl Diaz")));
        assertEquals(Arrays.asList("Sales", "Carl Diaz"), AppSession.texts(list, R.id.name));

        menu(favorites, R.string.favorite_top_right_menu_edit);
        AppSession.waitUntil("the edit list", () -> drag.getChildCount() == 2);
        // After the reorder the second edit row is the caller, and tapping its controls marks it
        // for deletion.
        drag.getChildAt(1).findViewById(R.id.clickable_controls_container).performClick();
        favorites.getView().findViewById(R.id.delete_checked_documents).performClick();
        AppSession.waitUntil("Carl removed", () -> AppSession.companyFavorites().equals(Arrays.asList("Sales")));
        AppSession.waitUntil("the list without Carl", () -> AppSession.texts(list, R.id.name)
                .equals(Arrays.asList("Sales")));
    }

    /** Taps the title bar's menu button and the item of the menu it opens. */
    private static void menu(FavoritesFragment favorites, int item) {
        // The idle lets the menu dialog show before tapInDialogs searches the open dialogs for the
        // item's text; assertTrue fails when none matches.
        favorites.getView().findViewById(R.id.btnTopRightImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSession.tapInDialogs(favorites.getString(item)));
    }

    /** Picks the item of a context menu's dialog. */
    private static void pick(Dialog menu, String item) {
        // The context menu's rows are MenuItems; String.valueOf turns the CharSequence title into
        // a comparable string and gives "null" for a missing title instead of throwing.
        ListView items = ((AlertDialog) menu).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                AppSession.tapRow(items, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** The centre of a view in the coordinates of its ancestor. */
    private static float[] center(View view, View ancestor) {
        // Starts from half the view's size, then adds each view's left and top offset while
        // walking up the parents until the ancestor is reached, whose own offset is left out. For
        // example, a 40-wide handle at left 300 in a row at left 0 gives x = 20 + 300 = 320. The
        // ancestor must be on the parent chain, or the walk runs past the root.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        for (View v = view; v != ancestor; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        return new float[] {x, y};
    }

    /**
     * Sends one single-pointer event with its down time and event time both set to now and no meta
     * state, recycles it after dispatch, and idles so work posted by the list runs before the next
     * event.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
