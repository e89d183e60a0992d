/*
 * Exercises the documents feature through the UI in two parts. First, a PDF file is imported on a
 * signed-in session, listed after the header rows, and opened in the PDF preview. From the
 * preview's menu it is sent to the fax-out screen and then deleted, and the deletion result is fed
 * back to the main screen by hand. Second, a PDF built in memory is handed over by a test content
 * provider and previewed with its four pages. The helpers tap and touch dialogs and views, idling
 * the main looper so posted work settles before each check.
 */
package com.ixlevan.android.faxout;

import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ringcentralapp.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Documents: a file is imported into the app, listed, opened in the PDF preview, sent as a fax and deleted; a PDF 1.5
 * that another app hands over by a content:// uri is listed and previewed with its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final AppSession session = new AppSession();

    /** Taps the entry of the given text in the dialogs that show (menus, confirmations). */
    static void tapInDialogs(String text) {
        // Wraps the session helper so that a missing entry fails with the wanted text named in the
        // message.
        assertTrue("no " + text + " showing", AppSession.tapInDialogs(text));
    }

    /** Touches the middle of the shown menu row of the given text, as a finger does. */
    static void touchRow(String text) {
        // Idling first lets the menu dialog lay out before its rows are searched; a row with no
        // height would be rejected by touch.
        shadowOf(Looper.getMainLooper()).idle();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> rows = new ArrayList<>();
        menu.findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first matching row is touched; if nothing matches, get(0) throws.
        touch(menu, rows.get(0), text);
    }

    /**
     * Touches the middle of the shown view through its window's root, as a finger does: a view drawn over it (an action
     * bar) takes the touch.
     */
    static void touch(View window, View view, String what) {
        // A view of zero height takes no space, so a touch at its middle would land on something
        // else.
        assertTrue(what + " shown", view.isShown() && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a view at (100, 20) in its window, 48 by 48 pixels, is touched at (124,
        // 44).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events go to the window root rather than to the view, so whatever is drawn on top
        // at that point receives them.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the preview's ⋮ button where it shows, and sees its menu open. */
    static void openMenu(PDFPreviewActivity preview) {
        touch(preview.getWindow().getDecorView(), preview.findViewById(R.id.btnTopRightImage), "the menu button");
        assertTrue("the menu opens", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the document's row in the documents list and starts the PDF preview that it asks for. */
    static PDFPreviewActivity openPreview(IxleVanMain main, ListView list) {
        // The first data row comes right after the header rows, so its position equals the header
        // count; with one header it is row 1.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // The main screen starts the preview for a result, and the shadow only records that
        // intent, so the test builds the preview activity from it.
        waitUntil("the preview", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(PDFPreviewActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .setup().get();
    }

    /** Taps "fax out" in the preview's menu and starts the fax-out screen, which gets the document attached. */
    static FaxOutMainActivity faxOut(PDFPreviewActivity preview) {
        openMenu(preview);
        tapInDialogs(preview.getString(R.string.faxout_document_context_menu_faxout));
        // The intent the preview started is reused, so the fax-out screen receives whatever
        // document the menu put in it.
        FaxOutMainActivity faxOut = Robolectric.buildActivity(FaxOutMainActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        ListView attachments = (ListView) faxOut.findViewById(R.id.fax_out_documents_listview);
        // The adapter is checked for null first, since the list can be polled before an adapter is
        // set.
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
        // This passes unless the latest dialog is an alert titled with the preview error text; any
        // other dialog, or none at all, is accepted.
        assertFalse("the preview opens the document", latest instanceof AlertDialog && preview.getString(
                R.string.fax_preview_error_alert_title).contentEquals(shadowOf((AlertDialog) latest).getTitle()));
        View back = preview.findViewById(R.id.btnTopLeftImage);
        assertTrue("the back button shown", back.isShown() && back.getHeight() > 0);
        faxOut(preview);

        openMenu(preview);
        touchRow(preview.getString(R.string.fax_preview_menu_delete_fax));
        tapInDialogs(preview.getString(R.string.dialog_btn_delete));
        assertTrue(preview.isFinishing());
        // The preview was built apart from the main screen, so its result code and intent are
        // delivered to main by hand before the list is polled.
        shadowOf(main).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        waitUntil("the deletion", () -> list.getAdapter().getCount() == list.getHeaderViewsCount());
        // The documents screen of the settings opens on the list, now without the deleted document.
        ListView documents = (ListView) Robolectric.buildActivity(FaxOutChooseFilesActivity.class).setup().get()
                .findViewById(R.id.fax_out_files_listview);
        // Header rows alone make up the count, so no document remains in the settings list.
        assertEquals(documents.getHeaderViewsCount(), documents.getAdapter().getCount());

        // Another app hands over a PDF 1.5 of 4 pages, its objects in a compressed stream, by a content:// uri.
        Handover.file = tmp.newFile("four.pdf");
        Files.write(Handover.file.toPath(), compressedPdf(4));
        Robolectric.setupContentProvider(Handover.class, "com.example.handover");
        ListView handedOver = session.importPdf(Uri.parse("content://com.example.handover/four.pdf"));
        assertEquals("four.pdf", ((TextView) handedOver.getAdapter().getView(handedOver.getHeaderViewsCount(), null, handedOver)
                .findViewById(R.id.document_name)).getText().toString());
        PDFPreviewActivity four = openPreview(session.main(), handedOver);
        View counter = four.findViewById(R.id.page_counter);
        // The counter is hidden until a scroll. The text lastPageCounter returns must read 4 of 4,
        // and by that point the counter is shown.
        assertFalse("no page counter before a scroll", counter.isShown());
        assertEquals(four.getString(R.string.fax_preview_page_counter, 4, 4), AppSession.lastPageCounter(four));
        assertTrue("the page counter shown after a scroll", counter.isShown());
    }

    /** A PDF 1.5 as most writers make it: its objects in a deflated object stream, found through an xref stream. */
    private static byte[] compressedPdf(int pages) throws IOException {
        // Objects are numbered from 2: the catalog is 2, the page tree 3, and the pages 4 onward.
        // Object 1 is the object stream, and the xref stream takes the next number after the last
        // page. The empty second entry is held for the page tree and filled in once its kids are
        // known.
        List<String> objects = new ArrayList<>(Arrays.asList("<< /Type /Catalog /Pages 3 0 R >>", ""));
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            // With 4 pages the kids read 4 0 R 5 0 R 6 0 R 7 0 R, and each page names 3 as its
            // parent.
            kids.append(i + 4).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 3 0 R /MediaBox [0 0 612 792] >>");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        StringBuilder index = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < objects.size(); i++) {
            // The header holds pairs of object number and offset into the body. Each offset is the
            // body's length before that object, so the first offset is 0.
            index.append(i + 2).append(' ').append(body.length()).append(' ');
            body.append(objects.get(i)).append('\n');
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.5\n".getBytes(StandardCharsets.ISO_8859_1));
        int objectStream = pdf.size();
        // /First is the header's length, so a reader finds the body right where the pairs end.
        stream(pdf, "1 0 obj << /Type /ObjStm /N " + objects.size() + " /First " + index.length(), index.toString() + body);
        int xref = pdf.size();
        // Offsets are split into a high byte and a low byte to fill the two-byte field of /W [1 2
        // 1], so this layout holds only while offsets stay below 65536.
        StringBuilder entries = new StringBuilder("\0\0\0\377\1" + (char) (objectStream >> 8) + (char) (objectStream & 255) + "\0");
        for (int i = 0; i < objects.size(); i++) {
            // Each object gets a row pointing into the object stream by its index i; with 4 pages
            // there are six such rows, for objects 2 to 7.
            entries.append("\2\0\1").append((char) i);
        }
        // The last row is the xref stream's own entry, with its offset split the same way as the
        // object stream's.
        entries.append('\1').append((char) (xref >> 8)).append((char) (xref & 255)).append('\0');
        // With 4 pages the xref stream is object 8 and /Size is 9, one past the highest object
        // number.
        stream(pdf, (objects.size() + 2) + " 0 obj << /Type /XRef /Size " + (objects.size() + 3) + " /W [1 2 1] /Root 2 0 R", entries.toString());
        pdf.write(("startxref\n" + xref + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return pdf.toByteArray();
    }

    private static void stream(ByteArrayOutputStream pdf, String dictionary, String data) throws IOException {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // Closing the deflater finishes the compressed data, so deflated.size() below is read only
        // after the block ends.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(data.getBytes(StandardCharsets.ISO_8859_1));
        }
        // /Length is the compressed size, not the text's size, since the stream holds deflated
        // bytes.
        pdf.write((dictionary + " /Filter /FlateDecode /Length " + deflated.size() + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        deflated.writeTo(pdf);
        pdf.write("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Another app's provider, which hands over one file by a content:// uri. */
    public static class Handover extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider itself; the test sets the
         * file before registering it.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every uri with one row of the file's name and length; the projection, selection
         * and order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            row.addRow(new Object[] {file.getName(), file.length()});
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
