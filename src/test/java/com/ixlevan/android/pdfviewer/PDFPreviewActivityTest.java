/*
 * Writes PDF text to a temporary file and opens it in PDFPreviewActivity through its filePath and
 * fileExtension extras. One test checks that a three-page document's page counter reaches the last
 * page when the scroll thumb is dragged to the bottom. The other checks that a file that is not a
 * PDF brings up the error alert.
 */
package com.ixlevan.android.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A document opened in the PDF preview: its pages are counted and paged through; a broken file is refused. */
@RunWith(RobolectricTestRunner.class)
public class PDFPreviewActivityTest {
    /**
     * Each test's file lives in a folder JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PDFPreviewActivity open(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        // ISO-8859-1 writes one byte per character, so the PDF text reaches the file unchanged.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFPreviewActivity.class)
                .putExtra("filePath", file.getPath()).putExtra("fileExtension", "pdf");
        return Robolectric.buildActivity(PDFPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void draggingTheScrollThumbToTheBottomShowsTheLastOfThreePages() throws Exception {
        // A minimal document: a catalog, a page tree declaring /Count 3, and three page objects
        // numbered 3 to 5 in the loop below.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n");
        for (int i = 3; i <= 5; i++) {
            pdf.append(i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n");
        }
        PDFPreviewActivity screen = open("three.pdf", pdf.append("%%EOF\n").toString());
        View viewer = screen.findViewById(R.id.controller);
        // Laying the viewer out at 480 by 800 gives the touch coordinates below a real size to map
        // onto.
        viewer.layout(0, 0, 480, 800);

        long t = SystemClock.uptimeMillis();
        // The press lands near the right edge at the top, and the move drags it to the last pixel
        // row (799), the bottom of the scroll range.
        viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 475, 5, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 475, 799, 0));

        TextView counter = (TextView) screen.findViewById(R.id.page_counter);
        // The counter format receives the current page and the page count, both 3 here.
        assertEquals(screen.getString(R.string.fax_preview_page_counter, 3, 3), counter.getText().toString());
    }

    @Test
    public void aFileThatIsNoPdfShowsTheErrorDialog() throws Exception {
        PDFPreviewActivity screen = open("broken.pdf", "not a pdf");
        // The text "not a pdf" fails to open, and the latest dialog carries the error alert title.
        assertEquals(screen.getString(R.string.fax_preview_error_alert_title),
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
    }
}
