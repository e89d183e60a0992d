/*
 * Column name lists used as query projections for stored fax documents: SUMMARY_PROJECTION asks
 * for the wider set of thirteen columns, while FAXOUT_DOCUMENT_PROJECTION asks for a narrower set
 * of six.
 */
package com.ixlevan.android.faxout;

public class FaxOutDocumentProjection {
	public final static String[] SUMMARY_PROJECTION = new String[] {
		"_id",
		"ATT_ID",
		"FILE_NAME",
		"FILE_KIND",
		"FILE_SIZE",
        "FILE_PATH",
        "FILE_URI",
        "FILE_LAST_MODIFIED",
        "PARENT_ATT_ID",
        "IS_LEFT",
        "CREATED",
        "FULL_NAME",
        "SOURCES"
	};

	// this is for fax out document
	public final static String[] FAXOUT_DOCUMENT_PROJECTION = new String[] {
		"_id",
		"ATT_ID",
		"FILE_KIND",
		"FULL_NAME",
		"FILE_PATH",
		"SOURCES"
	};
}
