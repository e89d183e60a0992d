/*
 * Runs a whole fax out against the server replacement: a PDF is imported, and its preview opens
 * the fax screen. The cover page screen and the contact picker are built by hand from the intents
 * the fax screen records. Their results are fed back with receiveResult, since Robolectric never
 * returns them itself. The send is awaited by polling the outbox status, then the server's
 * messages are searched for the outbound fax and its recipients and cover fields are checked.
 */
package com.ixlevan.android.faxout;

import static com.ixlevan.android.faxout.DocumentsJobTest.faxOut;
import static com.ixlevan.android.faxout.DocumentsJobTest.openPreview;
import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Fax out: a document of the app is sent as a fax to a typed number and a colleague picked from the company directory,
 * with a chosen cover page and its note; the outbox row ends sent and the server holds the fax with its cover page.
 */
@RunWith(RobolectricTestRunner.class)
public class FaxOutJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * As a rule, the session starts the server before the test and stops it after; signIn still
     * has to be called.
     */
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Reads the status of the first outbox row of the current mailbox. It gives -1 when the query
     * yields no cursor or no row, so a wait on it keeps polling until the row exists.
     */
    private static int sendStatus(Context app) {
        try (Cursor c = app.getContentResolver().query(UriHelper.getUri("outbox",
                CurrentUserSettings.getSettings(app).getCurrentMailboxId()), new String[]{"SEND_STATUS"}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void typedRecipientCoverPageAndDocumentAreFaxedThroughTheServer() throws Exception {
        AppSession.mountExternalStorage();
        session.signIn();
        // The document comes into the app from another app, then its preview sends it as a fax.
        ListView list = session.importPdf(tmp.newFile("memo.pdf"), 1);
        FaxOutMainActivity faxOut = faxOut(openPreview(session.main(), list));

        // The cover page: the user picks Confidential and types its note (its first letter is capitalized).
        faxOut.findViewById(R.id.cover_page_layout).performClick();
        Intent coverIntent = shadowOf(faxOut).getNextStartedActivityForResult().intent;
        CoverPageActivity cover = Robolectric.buildActivity(CoverPageActivity.class, coverIntent).setup().get();
        cover.findViewById(R.id.cover_page_panel).performClick();
        // The panel tap posts the dialog of cover pages; idling the looper shows it before it is
        // read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView())
                .clickFirstItemContainingText(cover.getString(R.string.cover_page_confidential));
        ((EditText) cover.findViewById(R.id.edittext_note)).setText("sign and return");
        cover.findViewById(R.id.btnTopRight).performClick();
        // Robolectric does not deliver the cover screen's result, so the result code and intent it
        // set are handed to the fax screen by hand.
        shadowOf(faxOut).receiveResult(coverIntent, shadowOf(cover).getResultCode(), shadowOf(cover).getResultIntent());
        assertEquals(cover.getString(R.string.cover_page_confidential),
                ((TextView) faxOut.findViewById(R.id.select_cover_page)).getText().toString());

        ExpandableEditText to = (ExpandableEditText) faxOut.findViewById(R.id.edit_contact_area);
        to.setText("(650) 555-0123");
        // Enter turns the typed text into a recipient; the wait runs the looper until the field
        // holds exactly one contact.
        faxOut.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("the recipient", () -> to.getContact().size() == 1);
        // A second recipient, a colleague picked from the company directory: his mobile number is the one a fax can go to.
        to.getChildAt(to.getChildCount() - 1).performClick(); // the field's add button, its last child
        ContactSelectorActivity picker = session.waitForStarted(ContactSelectorActivity.class);
        picker.findViewById(R.id.title).performClick();
        picker.mRCTitleBarWithDropDownFilter.onItemPicked(0);
        ListView directory = picker.getListView();
        // The adapter position of the second directory entry, headers counted. With one header
        // view, carl is 2 and the wait below needs a count of 4: the header plus three entries.
        int carl = directory.getHeaderViewsCount() + 1;
        waitUntil("the company directory", () -> directory.getAdapter().getCount() == carl + 2);
        AppSession.tapRow(directory, carl);
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        // Exactly one number must be offered for the colleague; tapping it sets the picker's
        // result.
        assertEquals(1, numbers.getListView().getAdapter().getCount());
        shadowOf(numbers).clickOnItem(0);
        shadowOf(faxOut).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Carl Diaz", to.getContact().get(1).name);
        faxOut.findViewById(R.id.btnTopRight).performClick();

        Context app = RuntimeEnvironment.getApplication();
        // Polls until the outbox row's status reads 7; while no row exists, sendStatus gives -1
        // and the wait goes on.
        waitUntil("the fax sent", () -> sendStatus(app) == 7);
        JsonObject fax = null;
        for (JsonObject m : stubserver.Main.messages(AppSession.EXTENSION)) {
            // Keeps the last outbound fax in the server's list order, so an earlier outbound fax
            // does not win.
            fax = "Fax".equals(m.get("type").getAsString()) && "Outbound".equals(m.get("direction").getAsString()) ? m : fax;
        }
        assertTrue("the server holds the fax", fax != null);
        // The typed "(650) 555-0123" arrives in international form as the first recipient, and the
        // picked colleague comes second.
        assertEquals("+16505550123", fax.getAsJsonArray("to").get(0).getAsJsonObject().get("phoneNumber").getAsString());
        assertEquals("+14155550121", fax.getAsJsonArray("to").get(1).getAsJsonObject().get("phoneNumber").getAsString());
        assertEquals(6, fax.get("coverIndex").getAsInt());
        assertEquals("Sign and return", fax.get("coverPageText").getAsString());
    }
}
