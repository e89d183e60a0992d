package com.ixlevan.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.host.PhoneContacts;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The contacts section of the main screen: the phone's contacts, then the company directory synced from
 * the server, narrowed to its departments on the company groups screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    @Rule
    public final AppSession session = new AppSession();

    /** The rows the list shows (below its search bar): name, and the extension for a company contact. */
    static List<String> rows(ContactsListActivity screen) {
        ListView list = screen.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView type = row.findViewById(R.id.type);
            rows.add(((TextView) row.findViewById(R.id.name)).getText()
                    + (type.getVisibility() == View.VISIBLE ? " / " + type.getText() : ""));
        }
        return rows;
    }

    @Test
    public void phoneContactsThenTheCompanyDirectoryByGroup() throws Exception {
        PhoneContacts phone = PhoneContacts.install();
        phone.addPhone(phone.addContact("Zoe Park"), Phone.TYPE_MOBILE, "4155550150");
        phone.addContact("Bob Stone");
        session.signIn();
        session.openSection(IxleVanMain.MainActivities.Contacts);
        ActivityController<ContactSelectorActivity> controller = session.waitForStartedController(ContactSelectorActivity.class);
        ContactSelectorActivity contacts = controller.get();
        AppSession.waitUntil("the phone's contacts", () -> rows(contacts).equals(Arrays.asList("Bob Stone", "Zoe Park")));

        contacts.findViewById(R.id.title).performClick();
        contacts.mRCTitleBarWithDropDownFilter.onItemPicked(0);
        String ext = contacts.getString(R.string.phone_tag_extension);
        AppSession.waitUntil("the company directory", () -> rows(contacts).equals(Arrays.asList(
                "Ann Lee / " + ext + " 101", "Carl Diaz / " + ext + " 102", "Sales / " + ext + " 200")));

        View groupsButton = contacts.findViewById(R.id.contacts_title_bar).findViewById(R.id.btnTopRight);
        assertTrue(groupsButton.isShown());
        groupsButton.performClick();
        ExtensionGroupsActivity groups = session.waitForStarted(ExtensionGroupsActivity.class);
        CheckedTextView users = groups.findViewById(R.id.button_user_extensions_group);
        assertTrue(users.isChecked());
        users.performClick();
        groups.findViewById(R.id.extension_groups_header).findViewById(R.id.btnTopRight).performClick();
        assertTrue(groups.isFinishing());

        controller.pause().stop().restart().resume();
        AppSession.waitUntil("the departments", () -> rows(contacts).equals(Arrays.asList("Sales / " + ext + " 200")));
        assertEquals(2, com.ixlevan.android.provider.RCMProviderHelper.getExtensionGroupsType(contacts));
    }
}
