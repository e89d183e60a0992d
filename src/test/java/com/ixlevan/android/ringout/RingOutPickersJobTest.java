/*
 * Adds a device contact with a mobile number as a personal favorite, signs in, and sets RingOut to
 * ring another phone first. It then opens the RingOut screen and picks a row in its recent-calls
 * picker and then in its favorites picker. ringOutPlaced runs the validator and RingOutCall that
 * each tap starts, and checks the server's list of RingOuts, which grows by one entry for each
 * pick.
 */
package com.ixlevan.android.ringout;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.ixlevan.android.contacts.CallLogSelectorActivity;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.FavoritesSelectorActivity;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.host.PhoneContacts;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ringcentralapp.android.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The RingOut screen's header opens the recent calls and the favorites as pickers: a tap on a row
 * places the RingOut to its number.
 */
@RunWith(RobolectricTestRunner.class)
public class RingOutPickersJobTest {

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void aRecentCallAndAFavoriteArePickedAndRungOut() throws Exception {
        // Installs device contacts for the test, into which the contact and its mobile number are
        // written.
        PhoneContacts phone = PhoneContacts.install();
        // The id of the phone row is what the favorite is keyed by below.
        long mobile = phone.addPhone(phone.addContact("Zoe Park"), Phone.TYPE_MOBILE, "4085550142");
        Dialer dialer = new Dialer(session, AppSession.EXTENSION, AppSession.PASSWORD);
        // VoIP calling off, as RingOutJobTest does; the RingOut rings another phone first.
        RCMProviderHelper.setVoipSwitchedOn_UserVoip(dialer.main, false);
        RCMProviderHelper.setRingoutMode(dialer.main, 1);
        RCMProviderHelper.saveRingoutAnotherPhone(dialer.main, "14155550111");
        // The favorite is added directly to the store before the pickers open, so the favorites
        // picker has a row to show.
        assertEquals(0, Cont.acts().addTabletPersonalFavorites(mobile, "4085550142", "4085550142", dialer.main));
        // As the launch bar's Call does (no screen shows that bar).
        dialer.main.startActivity(new Intent(dialer.main, RingOut.class));
        // waitForStarted waits for the activity that the intent started and gives it back built
        // and running.
        RingOut ringOut = session.waitForStarted(RingOut.class);

        ringOut.findViewById(R.id.btnRecentImage).performClick();
        CallLogSelectorActivity recent = session.waitForStarted(CallLogSelectorActivity.class);
        ListView calls = recent.findViewById(R.id.text_messages_list);
        AppSession.waitUntil("the calls", () -> !AppSession.texts(calls, R.id.call_log_list_item_label).isEmpty());
        // One row per call, so a caller with two calls is listed twice.
        assertEquals(List.of("Bob Stone", "Bob Stone", "Carl Diaz", "Dana Fox"),
                AppSession.texts(calls, R.id.call_log_list_item_label));
        AppSession.tapRow(calls, 4);
        ringOutPlaced("+14155550111 > +12125550177");

        ringOut.findViewById(R.id.btnFavoriteImage).performClick();
        FavoritesSelectorActivity favorites = session.waitForStarted(FavoritesSelectorActivity.class);
        ListView list = favorites.getListView();
        AppSession.waitUntil("the favorite", () -> !AppSession.texts(list, R.id.name).isEmpty());
        assertEquals(List.of("Zoe Park"), AppSession.texts(list, R.id.name));
        assertEquals(List.of("Mobile (408) 555-0142"), AppSession.texts(list, R.id.type));
        AppSession.tapRow(list, 1);
        // The server keeps the earlier RingOut, so the expected list holds both in the order they
        // were placed.
        ringOutPlaced("+14155550111 > +12125550177", "+14155550111 > +14085550142");
    }

    /** Runs the validation and the RingOut screen that a tap starts, until the server holds the RingOuts. */
    private void ringOutPlaced(String... ringOuts) {
        // Each tap starts the validator, which starts RingOutCall; waiting for them in this order
        // lets each run before the next is looked for.
        session.waitForStarted(CallValidator.class);
        session.waitForStarted(RingOutCall.class);
        // Waits on the count first, then compares the whole list so the numbers and their order
        // are checked too.
        AppSession.waitUntil("the RingOut", () -> stubserver.Main.ringOuts(AppSession.EXTENSION).size()
                == ringOuts.length);
        assertEquals(List.of(ringOuts), stubserver.Main.ringOuts(AppSession.EXTENSION));
    }
}
