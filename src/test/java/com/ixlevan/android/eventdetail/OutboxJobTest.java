/*
 * Plays through a failed fax end to end against the app's REST server. The REST URL is pointed
 * away so that a one-recipient fax fails, and the outbox row reaches the failed status. The URL is
 * then restored, and the outbox list, its detail screen and the retry are driven through the UI.
 * The outbox helper polls the outbox table at each step. The final check reads the messages the
 * server recorded for the test extension to find the outbound fax and its recipient.
 */
package com.ixlevan.android.eventdetail;

import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.faxout.OutBoxViewRecipientsActivity;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The outbox: a fax sent while the server can't be reached fails and is listed in the outbox; its detail tells
 * of the network error, and its retry, once the server is back, sends it and takes it off the list.
 */
@RunWith(RobolectricTestRunner.class)
public class OutboxJobTest {

    @Rule
    public final AppSession session = new AppSession();

    /**
     * The application context, used for the content resolver and for reading and setting the REST
     * URL.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The SEND_STATUS of the fax's outbox row (4 failed, 7 sent), -1 before it has one. */
    private int outbox() {
        try (Cursor c = app.getContentResolver().query(UriHelper.getUri("outbox",
                CurrentUserSettings.getSettings(app).getCurrentMailboxId()), new String[] {"SEND_STATUS"}, null, null, null)) {
            // Only the first row is read, since the test sends a single fax and the outbox holds
            // at most one row.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void faxThatFailedIsListedAndItsRetrySendsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IxleVanMain main = session.signIn();
        // The real URL is saved so it can be put back before the retry.
        String server = RCMConfig.get_REST_URL(app);
        RCMConfig.set_REST_URL(app, "http://127.0.0.1:9"); // the phone loses its way to the server

        // A fax of the cover page alone, to a typed number, from the main screen's new-fax section.
        session.openSection(IxleVanMain.MainActivities.Fax);
        ExpandableEditText to = (ExpandableEditText) main.findViewById(R.id.edit_contact_area);
        to.setText("+16505550123");
        // The Enter key commits the typed number as a recipient; the wait below confirms this by
        // the contact count reaching one.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("the recipient", () -> to.getContact().size() == 1);
        main.findViewById(R.id.btnTopRight).performClick();
        // Idling the main looper lets the send dialog appear before it is fetched as the latest
        // dialog and its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the fax failed", () -> outbox() == 4);

        // The outbox, opened as the fax-failure notification's tap opens it, lists the fax under its recipient.
        RCMConfig.set_REST_URL(app, server);
        // Switches straight to the outbox using the documents section's index, bypassing the
        // notification itself.
        IxleVanMain.fireSwitchTabEventToOutbox(main, IxleVanMain.MainActivities.RCDocuments.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.fax_out_outbox_listview);
        waitUntil("the outbox row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(list.isShown());
        assertEquals(main.getString(R.string.outbox), ((TextView) main.findViewById(R.id.title)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("(650) 555-0123", ((TextView) row.findViewById(R.id.outbox_name)).getText().toString());
        row.findViewById(R.id.outbox_item_icon).performClick();
        // The recipients screen must start first, before the detail screen it hands on to.
        session.waitForStarted(OutBoxViewRecipientsActivity.class); // one recipient: it hands on to the detail
        CommonEventDetailActivity detail = session.waitForStarted(CommonEventDetailActivity.class);
        // The label joins the failure text and the network error text with a single space.
        assertEquals(detail.getString(R.string.outbox_event_detail_failed) + " "
                + detail.getString(R.string.outbox_event_detail_network_error),
                ((TextView) detail.findViewById(R.id.blocked_number_label)).getText().toString());
        View retry = detail.findViewById(R.id.btnTopRightImage);
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        // The retry asks in a dialog; the assertion fails if no entry with the retry text is
        // showing.
        assertTrue(AppSession.tapInDialogs(detail.getString(R.string.messageview_menu_retry)));
        // Both conditions must hold: the row reaches the sent status, and the list, still open
        // behind the detail, empties.
        waitUntil("the fax sent", () -> outbox() == 7 && list.getAdapter().getCount() == 0);
        // The server keeps every message of the extension, so the outbound fax is picked out by
        // type and direction; get() fails the test if there is none.
        JsonObject fax = stubserver.Main.messages(AppSession.EXTENSION).stream()
                .filter(m -> "Fax".equals(m.get("type").getAsString()) && "Outbound".equals(m.get("direction").getAsString()))
                .findFirst().get();
        assertEquals("+16505550123", fax.getAsJsonArray("to").get(0).getAsJsonObject().get("phoneNumber").getAsString());
    }
}
