// Plain stand-in for the Radaee PDF library's document (a renderer; not served; see README,
// stubs/): it opens a PDF file and knows its pages and their sizes, from Android's PdfRenderer
// where that works, else from the page objects in the file and its compressed streams. It renders
// nothing.
package com.radaee.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.radaee.util.PDFFileStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

public class Document {
    /** Letter size in points, for pages whose size is not known. */
    static final float DEFAULT_WIDTH = 612;
    static final float DEFAULT_HEIGHT = 792;

    private float[] mWidths;
    private float[] mHeights;

    /** 0 when the file opened; -1 when it can't be read; -2 when it is no PDF or holds no page. */
    public int OpenStream(PDFFileStream stream, String password) {
        // The password is never read in this stub, unlike Radaee's OpenStream, which uses it to
        // open an encrypted document.
        File file = stream == null ? null : stream.getFile();
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        if (!new String(bytes, 0, Math.min(bytes.length, 1024), StandardCharsets.ISO_8859_1).contains("%PDF-")) {
            return -2;
        }
        if (!openWithRenderer(file)) {
            // Page objects sit in the file or, from PDF 1.5, in its compressed object streams.
            StringBuilder text = new StringBuilder(new String(bytes, StandardCharsets.ISO_8859_1));
            Matcher streams = Pattern.compile("(?<!end)stream\r?\n").matcher(text.toString());
            while (streams.find()) {
                try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes, streams.end(), bytes.length - streams.end()))) {
                    text.append(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // not a deflated stream
                }
            }
            Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
            int count = 0;
            while (m.find()) {
                count++;
            }
            mWidths = new float[count];
            mHeights = new float[count];
            java.util.Arrays.fill(mWidths, DEFAULT_WIDTH);
            java.util.Arrays.fill(mHeights, DEFAULT_HEIGHT);
        }
        return mWidths.length > 0 ? 0 : -2;
    }

    private boolean openWithRenderer(File file) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            int count = renderer.getPageCount();
            float[] widths = new float[count];
            float[] heights = new float[count];
            for (int i = 0; i < count; i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    widths[i] = page.getWidth();
                    heights[i] = page.getHeight();
                }
            }
            mWidths = widths;
            mHeights = heights;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public int GetPageCount() {
        return mWidths == null ? 0 : mWidths.length;
    }

    public float GetPageWidth(int pageno) {
        return mWidths[pageno];
    }

    public float GetPageHeight(int pageno) {
        return mHeights[pageno];
    }

    public void Close() {
        mWidths = null;
        mHeights = null;
    }
}
