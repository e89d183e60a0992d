package com.ixlevan.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.host.PhoneContacts;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ringcentralapp.android.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The contact picker that the new-message screen opens: a phone contact with two numbers asks which
 * one, and the one picked becomes the recipient.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerJobTest {

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void aContactWithTwoNumbersIsPickedByTheNumberChosen() throws Exception {
        PhoneContacts phone = PhoneContacts.install();
        long bob = phone.addContact("Bob Stone");
        phone.addPhone(bob, Phone.TYPE_MOBILE, "4155550123");
        phone.addPhone(bob, Phone.TYPE_WORK, "4155550124");
        IxleVanMain main = session.signIn();
        Fragment text = session.openSection(IxleVanMain.MainActivities.Text);
        ExpandableEditText to = text.getView().findViewById(R.id.edit_contact_area);
        for (int i = 0; i < to.getChildCount(); i++) {
            if (to.getChildAt(i) instanceof ImageButton) {
                to.getChildAt(i).performClick();
            }
        }
        ContactSelectorActivity picker = session.waitForStarted(ContactSelectorActivity.class);
        picker.findViewById(R.id.title).performClick();
        picker.mRCTitleBarWithDropDownFilter.onItemPicked(1);
        AppSession.waitUntil("the phone's contacts", () -> ContactsJobTest.rows(picker).equals(Arrays.asList("Bob Stone")));

        ListView list = picker.getListView();
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        AlertDialog numbers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, numbers.getListView().getAdapter().getCount());
        shadowOf(numbers).clickOnItem(1);

        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        List<ExpandableEditTextContact> recipients = to.getContact();
        assertEquals(1, recipients.size());
        assertEquals("Bob Stone", recipients.get(0).name);
        assertEquals("4155550124", recipients.get(0).number);
    }
}
