package com.ixlevan.android.faxout;

import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ringcentralapp.android.R;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Documents: a file is imported into the app, listed, opened in the PDF preview, sent as a fax and deleted. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final AppSession session = new AppSession();

    /** Taps the entry of the given text in the dialogs that show (menus, confirmations). */
    static void tapInDialogs(String text) {
        assertTrue("no " + text + " showing", AppSession.tapInDialogs(text));
    }

    /** Taps the document's row in the documents list and starts the PDF preview that it asks for. */
    static PDFPreviewActivity openPreview(IxleVanMain main, ListView list) {
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        waitUntil("the preview", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(PDFPreviewActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .setup().get();
    }

    /** Taps "fax out" in the preview's menu and starts the fax-out screen, which gets the document attached. */
    static FaxOutMainActivity faxOut(PDFPreviewActivity preview) {
        preview.findViewById(R.id.btnTopRightImage).performClick();
        tapInDialogs(preview.getString(R.string.faxout_document_context_menu_faxout));
        FaxOutMainActivity faxOut = Robolectric.buildActivity(FaxOutMainActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        ListView attachments = (ListView) faxOut.findViewById(R.id.fax_out_documents_listview);
        waitUntil("the attachment", () -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 1);
        return faxOut;
    }

    @Test
    public void importedPdfIsListedPreviewedSentAsFaxAndDeleted() throws Exception {
        AppSession.mountExternalStorage();
        session.signIn();
        // Another app opens the file with this one: the sign-in screen hands it to the documents.
        ListView list = session.importPdf(tmp.newFile("report.pdf"), 2);
        IxleVanMain main = session.main();
        assertEquals("report.pdf", ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.document_name)).getText().toString());

        PDFPreviewActivity preview = openPreview(main, list);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse("the preview opens the document", latest instanceof AlertDialog && preview.getString(
                R.string.fax_preview_error_alert_title).contentEquals(shadowOf((AlertDialog) latest).getTitle()));
        faxOut(preview);

        preview.findViewById(R.id.btnTopRightImage).performClick();
        tapInDialogs(preview.getString(R.string.fax_preview_menu_delete_fax));
        tapInDialogs(preview.getString(R.string.dialog_btn_delete));
        assertTrue(preview.isFinishing());
        shadowOf(main).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        waitUntil("the deletion", () -> list.getAdapter().getCount() == list.getHeaderViewsCount());
    }
}
