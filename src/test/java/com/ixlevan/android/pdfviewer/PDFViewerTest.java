package com.ixlevan.android.pdfviewer;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int mPage = -1;
    private int mCount = -1;

    /** A PDF of three letter-size pages, as the preview opens it. */
    private Document openThreePages() throws Exception {
        File pdf = tmp.newFile("three.pdf");
        StringBuilder sb = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n");
        for (int i = 3; i <= 5; i++) {
            sb.append(i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n");
        }
        sb.append("trailer << /Root 1 0 R >>\n%%EOF\n");
        Files.write(pdf.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        PDFFileStream stream = new PDFFileStream();
        stream.open(pdf.getPath());
        Document doc = new Document();
        assertEquals(0, doc.OpenStream(stream, null));
        return doc;
    }

    @Test
    public void draggingTheThumbToTheBottomShowsTheLastPage() throws Exception {
        PDFViewer viewer = new PDFViewer(RuntimeEnvironment.getApplication());
        viewer.open(openThreePages(), new PDFViewer.IPDFViewerEvents() {
            public void onLongPressed(int pageno, float x, float y) { }
            public void onSingleTap(MotionEvent event) { }
            public void onPageChanged(int pageNumber, int pagesCount) {
                mPage = pageNumber;
                mCount = pagesCount;
            }
            public void onScrollStarted() { }
        });
        viewer.layout(0, 0, 480, 800);

        long t = SystemClock.uptimeMillis();
        viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 475, 5, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 475, 799, 0));

        assertEquals(3, mCount);
        assertEquals(2, mPage);
    }
}
