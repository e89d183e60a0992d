/*
 * Walks the contacts section from the phone's contacts to the company directory and back. Two
 * phone contacts are seeded, each row is tapped to its detail, and the long-press menu stars one
 * number and calls the other. An app link then reopens the section on the synced directory, where
 * a colleague is starred and the groups screen narrows the list to departments. A second link
 * returns the section to the phone's contacts. rows reads the list as text and detail reads what
 * the tapped row's detail screen shows. The kept controller lets the directory screen be cycled so
 * that it reloads after the groups change.
 */
package com.ixlevan.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.SchemeDispatchActivity;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.host.PhoneContacts;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The contacts section of the main screen: the phone's contacts, each tapped to its detail, and the long-press
 * menu's favorite and call; then the app's link to the company directory opens the section on the directory
 * synced from the server, a colleague is tapped to its detail, and the list is narrowed to its departments on
 * the company groups screen; the app's link to the personal contacts opens it on the phone's contacts again.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    @Rule
    public final AppSession session = new AppSession();

    /** The rows the list shows (below its search bar): name, and the extension for a company contact. */
    static List<String> rows(ContactsListActivity screen) {
        ListView list = screen.getListView();
        List<String> rows = new ArrayList<>();
        // Starts after the header views, so the search bar is never read as a row; i is an adapter
        // position that counts the headers.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView type = row.findViewById(R.id.type);
            // The type text is added only when it is visible, which is how company rows carry
            // their extension.
            rows.add(((TextView) row.findViewById(R.id.name)).getText()
                    + (type.getVisibility() == View.VISIBLE ? " / " + type.getText() : ""));
        }
        return rows;
    }

    @Test
    public void phoneContactsAndColleaguesToTheirDetailsAndTheLinksDirectoryByGroup() throws Exception {
        PhoneContacts phone = PhoneContacts.install();
        phone.addPhone(phone.addContact("Zoe Park"), Phone.TYPE_MOBILE, "4155550150");
        long bobsPhone = phone.addPhone(phone.addContact("Bob Stone"), Phone.TYPE_WORK, "6505550177");
        session.signIn();
        session.openSection(IxleVanMain.MainActivities.Contacts);
        ContactsListActivity contacts = session.waitForStarted(ContactsListActivity.class);
        // The rows follow name order, not insertion order: the second contact added is listed
        // first.
        AppSession.waitUntil("the phone's contacts", () -> rows(contacts).equals(Arrays.asList("Bob Stone", "Zoe Park")));
        // numbers as the app shows them in the user's country
        assertEquals(Arrays.asList("Bob Stone", new ContactPhoneNumber("6505550177").getLocalCanonical()), detail(contacts, 1));
        assertEquals(Arrays.asList("Zoe Park", new ContactPhoneNumber("4155550150").getLocalCanonical()), detail(contacts, 2));
        // The long-press menu: Bob's number to the favorites, a call to Zoe's.
        ContactPickerJobTest.contextMenu(contacts.getListView(), 1, R.string.menu_addStar);
        // isFavorite checks the number by the data id kept when it was inserted.
        assertTrue(PersonalFavorites.isFavorite(bobsPhone, contacts));
        ContactPickerJobTest.contextMenu(contacts.getListView(), 2, R.string.menu_call);
        // The menu's call is started for a result, with the number unformatted.
        assertEquals("4155550150", shadowOf(contacts).getNextStartedActivityForResult().intent
                .getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER"));

        // The app's link to the company directory opens the section on it, through the main screen.
        Robolectric.buildActivity(SchemeDispatchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rcuk://contacts?type=companydir"))).setup();
        // The link passes through the login screen and the main screen before the contacts screen
        // starts, and each is waited for in that order.
        session.waitForStarted(LoginScreen.class);
        session.waitForStarted(IxleVanMain.class);
        // The controller is kept so that the screen can later be run through pause to resume and
        // reload after the groups change.
        ActivityController<ContactsListActivity> controller = session.waitForStartedController(ContactsListActivity.class);
        ContactsListActivity directory = controller.get();
        String ext = directory.getString(R.string.phone_tag_extension);
        // Two colleagues and a department, each tagged with its extension and sorted by name.
        AppSession.waitUntil("the company directory", () -> rows(directory).equals(Arrays.asList(
                "Ann Lee / " + ext + " 101", "Carl Diaz / " + ext + " 102", "Sales / " + ext + " 200")));
        // The second directory row's detail lists the extension, a phone number and an e-mail
        // address.
        assertEquals(Arrays.asList("Carl Diaz", "102", "(415) 555-0121", "carl.diaz@example.com"), detail(directory, 2));
        // Child 1 is the first directory row after the header, so the colleague starred is the one
        // listed first.
        ContactPickerJobTest.contextMenu(directory.getListView(), 1, R.string.menu_addStar);
        assertEquals(Arrays.asList("Ann Lee"), AppSession.companyFavorites());

        View groupsButton = directory.findViewById(R.id.contacts_title_bar).findViewById(R.id.btnTopRight);
        // The groups button must be visible on the directory before it is tapped.
        assertTrue(groupsButton.isShown());
        groupsButton.performClick();
        ExtensionGroupsActivity groups = session.waitForStarted(ExtensionGroupsActivity.class);
        CheckedTextView users = groups.findViewById(R.id.button_user_extensions_group);
        // The users group starts checked, and clicking it unchecks it, which leaves only the
        // departments once the list reloads.
        assertTrue(users.isChecked());
        users.performClick();
        groups.findViewById(R.id.extension_groups_header).findViewById(R.id.btnTopRight).performClick();
        assertTrue(groups.isFinishing());

        // Running the screen through pause, stop, restart and resume makes it reload its list
        // under the new groups choice.
        controller.pause().stop().restart().resume();
        AppSession.waitUntil("the departments", () -> rows(directory).equals(Arrays.asList("Sales / " + ext + " 200")));
        // The saved groups type reads 2 once users are unchecked.
        assertEquals(2, com.ixlevan.android.provider.RCMProviderHelper.getExtensionGroupsType(directory));

        // The app's link to the personal contacts opens the section on the phone's contacts again.
        Robolectric.buildActivity(SchemeDispatchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rcuk://contacts?type=personal"))).setup();
        session.waitForStarted(LoginScreen.class);
        session.waitForStarted(IxleVanMain.class);
        // A plain wait is enough here, because this screen is never cycled.
        ContactsListActivity personal = session.waitForStarted(ContactsListActivity.class);
        AppSession.waitUntil("the phone's contacts", () -> rows(personal).equals(Arrays.asList("Bob Stone", "Zoe Park")));
    }

    /** Taps the row and returns what the contact's detail shows: the name, then each number or address. */
    private List<String> detail(ContactsListActivity list, int row) {
        // Taps by adapter position, so position 1 is the first row after the search bar.
        AppSession.tapRow(list.getListView(), row);
        CommonEventDetailActivity detail = session.waitForStarted(CommonEventDetailActivity.class);
        List<String> shown = new ArrayList<>();
        shown.add(((TextView) detail.findViewById(R.id.event_detail_name)).getText().toString());
        ViewGroup fields = detail.findViewById(R.id.event_detail_phone_layout);
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView value = fields.getChildAt(i).findViewById(R.id.value);
            // Rows without a value view are skipped, so only numbers and addresses are collected.
            if (value != null) {
                shown.add(value.getText().toString());
            }
        }
        return shown;
    }
}
