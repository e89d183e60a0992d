/*
 * Builds the fax screen and the cover page screen directly with Robolectric, not through sign-in,
 * and reads each refusal from the title of the latest dialog. The fax screen checks its recipient
 * before its attachments, so the first tap fails on the recipient and, once one is set, the second
 * fails on the document. A file extra naming no stored document leaves the list with no item rows.
 * The cover screen checks the note for characters beyond ASCII, then for length, and only a
 * passing note sets a result.
 */
package com.ixlevan.android.faxout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ringcentralapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new fax is refused, as the screen says, while it has no recipient or nothing to send; its cover page note
 * while it has a character beyond ASCII or more than 1024.
 */
@RunWith(RobolectricTestRunner.class)
public class FaxOutMainActivityTest {

    /**
     * String.valueOf turns a null title into the text "null" instead of throwing, so a missing
     * title simply fails the comparison.
     */
    private static String latestDialogTitle() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void sendIsRefusedWithoutRecipientThenWithoutDocument() {
        AppSession.mountExternalStorage();
        Context app = RuntimeEnvironment.getApplication();
        // The signed-in account that a recipient's number is checked against.
        CurrentUserSettings.getSettings(app).setCurrentMailboxId(1);
        // Mailbox 1, with account number 16505550100, is the account a recipient's number is
        // compared against.
        ContentValues account = new ContentValues();
        account.put("ACCOUNT_NUMBER", "16505550100");
        app.getContentResolver().insert(UriHelper.getUri("account_info", 1), account);
        // No intent extras, so the screen opens with nothing attached.
        FaxOutMainActivity screen = Robolectric.buildActivity(FaxOutMainActivity.class).setup().get();

        screen.findViewById(R.id.btnTopRight).performClick();
        assertEquals(screen.getString(R.string.faxout_no_recipient), latestDialogTitle());

        ExpandableEditText to = (ExpandableEditText) screen.findViewById(R.id.edit_contact_area);
        // Once a recipient is set, the same tap fails on the missing document instead, which shows
        // the recipient is checked first.
        to.setContact(new ExpandableEditTextContact(screen, "Bob", "16505550123", true));
        screen.findViewById(R.id.btnTopRight).performClick();
        assertEquals(screen.getString(R.string.faxout_send_fax_no_document_title), latestDialogTitle());
    }

    @Test
    public void aDocumentNoLongerStoredIsNotAttached() {
        AppSession.mountExternalStorage();
        Context app = RuntimeEnvironment.getApplication();
        CurrentUserSettings.getSettings(app).setCurrentMailboxId(1);
        FaxOutMainActivity screen = Robolectric.buildActivity(FaxOutMainActivity.class, new Intent(app, FaxOutMainActivity.class)
                .putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_FILE", "deleted-document")).setup().get();
        ListView attachments = (ListView) screen.findViewById(R.id.fax_out_documents_listview);
        // Headers and footers are all the adapter counts, so the missing document added no row.
        assertEquals(attachments.getHeaderViewsCount() + attachments.getFooterViewsCount(), attachments.getAdapter().getCount());
    }

    @Test
    public void coverPageNoteIsRefusedWithACharacterBeyondAsciiOrOver1024Characters() {
        CoverPageActivity cover = Robolectric.buildActivity(CoverPageActivity.class, new Intent()
                .putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", 5)).setup().get();
        EditText note = (EditText) cover.findViewById(R.id.edittext_note);

        note.setText("Caf\u00e9 at noon");
        cover.findViewById(R.id.btnTopRight).performClick();
        assertEquals(cover.getString(R.string.cover_page_invalid_char_title), latestDialogTitle());

        // A new char array is all '\0', so replacing that char yields 1025 letters 'a', one over
        // the limit.
        note.setText(new String(new char[1025]).replace('\0', 'a'));
        cover.findViewById(R.id.btnTopRight).performClick();
        assertEquals(cover.getString(R.string.cover_page_length_limit_title), latestDialogTitle());
        // Neither refusal sets a result, so the code stays at the RESULT_CANCELED an activity
        // starts with.
        assertEquals("nothing handed back yet", Activity.RESULT_CANCELED, shadowOf(cover).getResultCode());

        // Exactly 1024 letters passes, so the limit is inclusive, and the note comes back whole in
        // the result.
        note.setText(new String(new char[1024]).replace('\0', 'a'));
        cover.findViewById(R.id.btnTopRight).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(cover).getResultCode());
        assertEquals(1024, shadowOf(cover).getResultIntent()
                .getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE").length());
    }
}
