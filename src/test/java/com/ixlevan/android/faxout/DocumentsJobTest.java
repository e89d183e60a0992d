package com.ixlevan.android.faxout;

import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ringcentralapp.android.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Documents: a file is imported into the app, listed, opened in the PDF preview, sent as a fax and deleted. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppSession session;

    @After
    public void tearDown() {
        session.stop();
    }

    /** Taps the entry of the given text in the dialogs that show (menus, confirmations). */
    static void tapInDialogs(String text) {
        assertTrue("no " + text + " showing", AppSession.tapInDialogs(text));
    }

    @Test
    public void importedPdfIsListedPreviewedSentAsFaxAndDeleted() throws Exception {
        File pdf = tmp.newFile("report.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        session = AppSession.start();
        session.signIn();
        // Another app opens the file with this one: the sign-in screen hands it to the documents.
        Robolectric.buildActivity(LoginScreen.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(pdf), "application/pdf")
                .setClass(RuntimeEnvironment.getApplication(), LoginScreen.class)).setup();
        IxleVanMain main = session.waitForStarted(IxleVanMain.class);
        session.acceptTerms();

        waitUntil("the documents list", () -> main.findViewById(R.id.fax_out_files_listview) != null);
        ListView list = (ListView) main.findViewById(R.id.fax_out_files_listview);
        waitUntil("the imported document", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
        int row = list.getHeaderViewsCount();
        View rowView = list.getAdapter().getView(row, null, list);
        assertEquals("report.pdf", ((TextView) rowView.findViewById(R.id.document_name)).getText().toString());

        list.performItemClick(rowView, row, list.getAdapter().getItemId(row));
        waitUntil("the preview", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent previewIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        PDFPreviewActivity preview = Robolectric.buildActivity(PDFPreviewActivity.class, previewIntent).setup().get();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse("the preview opens the document", latest instanceof AlertDialog && preview.getString(
                R.string.fax_preview_error_alert_title).contentEquals(shadowOf((AlertDialog) latest).getTitle()));

        preview.findViewById(R.id.btnTopRightImage).performClick();
        tapInDialogs(preview.getString(R.string.faxout_document_context_menu_faxout));
        FaxOutMainActivity faxOut = Robolectric.buildActivity(FaxOutMainActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        ListView attachments = (ListView) faxOut.findViewById(R.id.fax_out_documents_listview);
        waitUntil("the attachment", () -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 1);

        preview.findViewById(R.id.btnTopRightImage).performClick();
        tapInDialogs(preview.getString(R.string.fax_preview_menu_delete_fax));
        tapInDialogs(preview.getString(R.string.dialog_btn_delete));
        assertTrue(preview.isFinishing());
        shadowOf(main).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        waitUntil("the deletion", () -> list.getAdapter().getCount() == list.getHeaderViewsCount());
    }
}
