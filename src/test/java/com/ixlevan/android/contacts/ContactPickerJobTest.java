/*
 * Seeds the phone's contacts with one contact that has two numbers and two addresses, signs in,
 * and walks three pickers over that contact. contextMenu measures and lays out a list,
 * long-presses a row, and clicks the menu item whose text equals a string resource. pick checks
 * how many choices a picker dialog offers, then clicks one. The new-text contact picker's result
 * is handed back to the main screen by hand. The favorite is added through Cont.acts, and the
 * detail screen's rows are read in order: numbers first, then addresses.
 */
package com.ixlevan.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.host.PhoneContacts;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ringcentralapp.android.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pickers that other screens open on a phone contact with two numbers and two addresses: the
 * new-message screen's contact picker asks which number, and the one picked becomes the recipient;
 * among the favorites, "send e-mail" asks which address; "view contact" shows the contact's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerJobTest {

    @Rule
    public final AppSession session = new AppSession();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Long-presses the list's row (its child at that position) and taps the context menu's item of that text. */
    static void contextMenu(ListView list, int row, int item) {
        // The context menu's items are matched against string resources of the application.
        Application app = RuntimeEnvironment.getApplication();
        // The main screen's sliding container leaves its content unmeasured under Robolectric.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // A ListView creates its child rows during layout, so without this step getChildAt would
        // find no row to long-press.
        list.layout(0, 0, 480, 800);
        // row is a child index, so it counts header views and covers only rows laid out within the
        // 800-pixel height.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Matching on text keeps callers independent of the menu's order.
            if (app.getString(item).equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no item matched, so a missing entry fails with the text it looked for.
        throw new AssertionError("no menu item " + app.getString(item));
    }

    /** Picks the item of the last dialog (a picker), which must offer the given number of items. */
    private static void pick(int count, int item) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The count confirms which picker is open before an item is clicked by position.
        assertEquals(count, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(item);
    }

    private static String digits(ViewGroup fields, int i) {
        // Strips formatting so that callers compare digits only.
        return ((TextView) fields.getChildAt(i).findViewById(R.id.value)).getText().toString().replaceAll("\\D", "");
    }

    @Test
    public void aContactsNumberAndAddressArePickedAndItsDetailShown() throws Exception {
        PhoneContacts phone = PhoneContacts.install();
        long bob = phone.addContact("Bob Stone");
        // The mobile number's id is kept, because the personal favorite added below refers to it.
        long mobile = phone.addPhone(bob, Phone.TYPE_MOBILE, "4155550123");
        phone.addPhone(bob, Phone.TYPE_WORK, "4155550124");
        phone.addEmail(bob, Email.TYPE_HOME, "bob@home.example");
        phone.addEmail(bob, Email.TYPE_WORK, "bob@work.example");
        IxleVanMain main = session.signIn();

        Fragment text = session.openSection(IxleVanMain.MainActivities.Text);
        ExpandableEditText to = text.getView().findViewById(R.id.edit_contact_area);
        // Every ImageButton child of the recipient field is clicked; the field's picker button is
        // found by type, not by id.
        for (int i = 0; i < to.getChildCount(); i++) {
            if (to.getChildAt(i) instanceof ImageButton) {
                to.getChildAt(i).performClick();
            }
        }
        ContactSelectorActivity picker = session.waitForStarted(ContactSelectorActivity.class);
        picker.findViewById(R.id.title).performClick();
        // Entry 1 of the title's drop-down switches the picker to the phone's contacts, which then
        // lists only the seeded contact.
        picker.mRCTitleBarWithDropDownFilter.onItemPicked(1);
        AppSession.waitUntil("the phone's contacts", () -> ContactsJobTest.rows(picker).equals(Arrays.asList("Bob Stone")));
        ListView contacts = picker.getListView();
        // Clicking the contact opens a dialog with both numbers. pick(2, 1) takes the second one,
        // the work number, as the recipient assertions confirm.
        contacts.performItemClick(null, 1, contacts.getAdapter().getItemId(1));
        pick(2, 1);
        // The picker's result is passed to the main screen with the picker's own intent, after it
        // has set its result code and intent.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        List<ExpandableEditTextContact> recipients = to.getContact();
        assertEquals(1, recipients.size());
        assertEquals("Bob Stone", recipients.get(0).name);
        assertEquals("4155550124", recipients.get(0).number);

        // The mobile number as a personal favorite, as the favorites' add does.
        assertEquals(0, Cont.acts().addTabletPersonalFavorites(mobile, "4155550123", "4155550123", main));
        Fragment favorites = session.openSection(IxleVanMain.MainActivities.Favorites);
        RCTitleBarWithDropDownFilter title = favorites.getView().findViewById(R.id.favorites_top_tilte);
        title.findViewById(R.id.title).performClick();
        // Entry 1 of the favorites filter lists the personal favorites, where the favorite just
        // added is the only row.
        title.onItemPicked(1);
        ListView list = favorites.getView().findViewById(android.R.id.list);
        AppSession.waitUntil("the personal favorite", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        contextMenu(list, 0, R.string.menu_sendEmail);
        // The address picker offers both addresses. Item 1 is the work address, as the EXTRA_EMAIL
        // check shows.
        pick(2, 1);
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@work.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        contextMenu(list, 0, R.string.menu_viewContact);
        CommonEventDetailActivity detail = session.waitForStarted(CommonEventDetailActivity.class);
        assertEquals("Bob Stone", ((TextView) detail.findViewById(R.id.event_detail_name)).getText().toString());
        ViewGroup fields = detail.findViewById(R.id.event_detail_phone_layout);
        // Four rows: the two numbers, then the two addresses, each in the order they were added.
        assertEquals(4, fields.getChildCount());
        assertTrue(digits(fields, 0).endsWith("4155550123"));
        // The mobile number, now a favorite, shows its favorite mark.
        assertEquals(View.VISIBLE, fields.getChildAt(0).findViewById(R.id.fav_phonenumber).getVisibility());
        assertTrue(digits(fields, 1).endsWith("4155550124"));
        assertEquals("bob@home.example", ((TextView) fields.getChildAt(2).findViewById(R.id.value)).getText().toString());
        assertEquals("bob@work.example", ((TextView) fields.getChildAt(3).findViewById(R.id.value)).getText().toString());
    }
}
