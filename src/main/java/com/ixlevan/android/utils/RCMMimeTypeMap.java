/*
 * Maps document MIME types to file extensions through one lazily built, shared instance. Lookups
 * ignore case in the type, and unknown types return null.
 */
package com.ixlevan.android.utils;

import java.util.HashMap;
import java.util.Locale;

/**
 * The file extensions of document types that a fax can carry, for the MIME types that the
 * platform's own map may not know.
 */
public class RCMMimeTypeMap {
    /**
     * Created on first use by getSingleton.
     */
    private static RCMMimeTypeMap sInstance;
    private final HashMap<String, String> mExtensions = new HashMap<String, String>();

    private RCMMimeTypeMap() {
        mExtensions.put("application/pdf", "pdf");
        mExtensions.put("application/msword", "doc");
        mExtensions.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        mExtensions.put("application/vnd.ms-excel", "xls");
        mExtensions.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        mExtensions.put("application/vnd.ms-powerpoint", "ppt");
        mExtensions.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        mExtensions.put("application/rtf", "rtf");
        // Both RTF types map to "rtf", so the table cannot be read in reverse one to one.
        mExtensions.put("text/rtf", "rtf");
        mExtensions.put("text/plain", "txt");
        mExtensions.put("text/html", "html");
        mExtensions.put("image/tiff", "tif");
        mExtensions.put("image/jpeg", "jpg");
        mExtensions.put("image/png", "png");
        mExtensions.put("image/gif", "gif");
        mExtensions.put("image/bmp", "bmp");
    }

    /**
     * Synchronized, so two first calls at once cannot build two maps.
     */
    public static synchronized RCMMimeTypeMap getSingleton() {
        if (sInstance == null) {
            sInstance = new RCMMimeTypeMap();
        }
        return sInstance;
    }

    /** The extension without a dot, or null for an unknown or null type. */
    public String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        // Lowercased first, so "Application/PDF" gives "pdf". Parameters are not stripped, so
        // "text/plain; charset=utf-8" gives null.
        return mExtensions.get(mimeType.toLowerCase(Locale.US));
    }
}
