/*
 * Checks FaxOutDocumentType's static lookups: the type code a file name gets from the text after
 * its last dot, the extension name a name yields, and the signature and content-type tables.
 */
package com.ixlevan.android.faxout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaxOutDocumentTypeTest {

    @Test
    public void typeComesFromTheLastExtensionIgnoringCase() {
        // Only "PDF" after the last dot counts, and its upper case still matches pdf; the ".v2"
        // before it is ignored.
        assertEquals(FaxOutDocumentType.TYPE_EXTENSION.pdf.code(), FaxOutDocumentType.getExtensionType("Report.v2.PDF"));
        assertEquals(FaxOutDocumentType.TYPE_EXTENSION.docx.code(), FaxOutDocumentType.getExtensionType("a.docx"));
    }

    @Test
    public void unknownMissingOrEmptyExtensionIsTheDefaultType() {
        // Each case below falls back to fax_default: an unknown extension, no dot at all, a dot
        // with nothing after it, and a null name.
        int def = FaxOutDocumentType.TYPE_EXTENSION.fax_default.code();
        assertEquals(def, FaxOutDocumentType.getExtensionType("notes.abc"));
        assertEquals(def, FaxOutDocumentType.getExtensionType("README"));
        assertEquals(def, FaxOutDocumentType.getExtensionType("archive."));
        assertEquals(def, FaxOutDocumentType.getExtensionType(null));
    }

    @Test
    public void extensionNameFallsBackToTheWholeName() {
        assertEquals("gz", FaxOutDocumentType.getExtensionName("a.tar.gz"));
        // Unlike the type lookup, a name that ends in a dot comes back whole, not as an empty
        // extension.
        assertEquals("archive.", FaxOutDocumentType.getExtensionName("archive."));
        assertEquals("README", FaxOutDocumentType.getExtensionName("README"));
        assertNull(FaxOutDocumentType.getExtensionName(null));
    }

    @Test
    public void signatureTableHoldsOnlyRealSignaturesAndTheLaterOfTwoWins() {
        assertEquals("pdf", FaxOutDocumentType.FILE_EXTENSION_NAME_STREAM_TYPE.get("255044462D312E"));
        assertEquals("tiff", FaxOutDocumentType.FILE_EXTENSION_NAME_STREAM_TYPE.get("49492A00"));
        assertFalse(FaxOutDocumentType.FILE_EXTENSION_NAME_STREAM_TYPE.containsKey("00000000"));
        assertFalse(FaxOutDocumentType.FILE_EXTENSION_NAME_STREAM_TYPE.containsValue("jpeg"));
        // FILE_CONTENT_TYPE is keyed by the type code, not by the extension text.
        assertEquals("image/tiff", FaxOutDocumentType.FILE_CONTENT_TYPE.get(FaxOutDocumentType.TYPE_EXTENSION.tif.code()));
    }
}
