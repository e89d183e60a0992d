/*
 * Maps file names to integer document type codes, and those codes to a MIME content type, an icon
 * drawable and an extension. TYPE_EXTENSION is the single table; the static block copies it into
 * the public lookup maps when the class loads, so adding an entry there updates every map.
 * getExtensionType lowercases the text after the last dot and scans the enum, falling back to code
 * 0 (fax_default) for unknown, missing or empty extensions.
 */
package com.ixlevan.android.faxout;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ringcentralapp.android.R;

import java.util.HashMap;

public class FaxOutDocumentType {
	/**
	 * The tables below are keyed by TYPE_EXTENSION code, except the stream-type map, which is
	 * keyed by the stream-type string; all stay empty until the static block runs at class load.
	 */
	public static SparseArray<String> FILE_CONTENT_TYPE = new SparseArray<String>();
	public static SparseIntArray FILE_DRAWABLE = new SparseIntArray();
	public static SparseArray<String> FILE_EXTENSION_NAME = new SparseArray<String>();
	public static HashMap<String, String> FILE_EXTENSION_NAME_STREAM_TYPE = new HashMap<String, String>();
	
	/**
	 * Each constant holds a code, an extension without its dot, a stream-type string, a MIME
	 * content type and an icon; codes run 0 to 40 without gaps and serve as sparse-array keys, so
	 * a new constant needs an unused code or it overwrites another's entries.
	 */
	public enum TYPE_EXTENSION {
		//default
    	fax_default(0, "", "00000000", "application/octet-stream", R.drawable.icon_fax_file_default),
    	bmp(1, "bmp", "424D", "image/bmp", R.drawable.icon_fax_file_bmp),
    	c(2, "c", "00000000", "text/plain", R.drawable.icon_fax_file_c),
    	cpp(3, "cpp", "00000000", "text/plain", R.drawable.icon_fax_file_cpp),
    	csv(4, "csv", "00000000", "text/csv", R.drawable.icon_fax_file_csv),
    	doc(5, "doc", "00000000", "application/msword", R.drawable.icon_fax_file_doc),
    	docm(6, "docm", "00000000", "application/vnd.ms-word.document.macroenabled.12", R.drawable.icon_fax_file_docm),
    	docx(7, "docx", "00000000", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.icon_fax_file_docx),
    	dot(8, "dot", "00000000", "application/msword", R.drawable.icon_fax_file_dot),
    	xml(9, "xml", "3C3F786D6C", "application/xml", R.drawable.icon_fax_file_xml),
    	wpd(10, "wpd", "FF575043", "application/vnd.wordperfect", R.drawable.icon_fax_file_wpd),
    	err(11, "err", "00000000", "text/plain", R.drawable.icon_fax_file_err),
    	gif(12, "gif", "47494638", "image/gif", R.drawable.icon_fax_file_gif),
    	h(13, "h", "00000000", "text/plain", R.drawable.icon_fax_file_h),
    	hpp(14, "hpp", "00000000", "text/plain", R.drawable.icon_fax_file_hpp),
    	htm(15, "htm", "00000000", "text/html", R.drawable.icon_fax_file_htm),
    	html(16, "html", "68746D6C3E", "text/html", R.drawable.icon_fax_file_html),
    	jpeg(17, "jpeg", "", "image/jpeg", R.drawable.icon_fax_file_jpeg),
    	jpg(18, "jpg", "FFD8FF", "image/jpeg", R.drawable.icon_fax_file_jpg),
    	log(19, "log", "00000000", "text/plain", R.drawable.icon_fax_file_log),
    	pcx(20, "pcx", "0A0501", "image/x-pcx", R.drawable.icon_fax_file_pcx),
    	pdf(21, "pdf", "255044462D312E", "application/pdf", R.drawable.icon_fax_file_pdf),
    	png(22, "png", "89504E47", "image/png", R.drawable.icon_fax_file_png),
    	ppt(23, "ppt", "00000000", "application/vnd.ms-powerpoint", R.drawable.icon_fax_file_ppt),
    	pptm(24, "pptm", "00000000", "application/vnd.ms-powerpoint.presentation.macroenabled.12", R.drawable.icon_fax_file_pptm),
    	pptx(25, "pptx", "00000000", "application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.icon_fax_file_pptx),
    	psd(26, "psd", "38425053", "image/vnd.adobe.photoshop", R.drawable.icon_fax_file_psd),
    	pub(27, "pub", "00000000", "application/x-mspublisher", R.drawable.icon_fax_file_pub),
    	rtf(28, "rtf", "7B5C727466", "application/rtf", R.drawable.icon_fax_file_rtf),
    	tga(29, "tga", "00000000", "image/x-tga", R.drawable.icon_fax_file_tga),
    	tif(30, "tif", "49492A00", "image/tiff", R.drawable.icon_fax_file_tif),
    	tiff(31, "tiff", "49492A00", "image/tiff", R.drawable.icon_fax_file_tiff),
    	txt(32, "txt", "00000000", "text/plain", R.drawable.icon_fax_file_txt),
    	vsd(33, "vsd", "00000000", "application/vnd.visio", R.drawable.icon_fax_file_vsd),
    	vsdx(34, "vsdx", "00000000", "application/vnd.visio", R.drawable.icon_fax_file_vsdx),
    	wps(35, "wps", "00000000", "application/vnd.ms-works", R.drawable.icon_fax_file_wps),
    	wri(36, "wri", "00000000", "application/x-mswrite", R.drawable.icon_fax_file_wri),
    	xls(37, "xls", "00000000", "application/vnd.ms-excel", R.drawable.icon_fax_file_xls),
    	xlsb(38, "xlsb", "00000000", "application/vnd.ms-excel.sheet.binary.macroenabled.12", R.drawable.icon_fax_file_xlsb),
    	xlsm(39, "xlsm", "00000000", "application/vnd.ms-excel.sheet.macroenabled.12", R.drawable.icon_fax_file_xlsm),
    	xlsx(40, "xlsx", "00000000", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.icon_fax_file_xlsx);
    	
        private int code, drawable;
        private String file_name, stream_type, content_type;

 
        /**
         * Extension names must be lowercase to match getExtensionType, which lowercases its input
         * before comparing with equals.
         */
        TYPE_EXTENSION(int code, String name, String type, String content, int drawable) { 
        	this.code = code; 
        	this.file_name = name;
        	this.stream_type = type;
        	this.content_type = content;
        	this.drawable = drawable;
        }
 
        public int code() { 
        	return code; 
        }
        
        public String fileName() {
        	return file_name;
        }
 
        public String contentType() {
        	return content_type;
        }
 
        public int drawable() {
        	return drawable;
        }
 
        public String streamType() {
        	return stream_type;
        }
    }
    
    // fill the lookup tables from TYPE_EXTENSION
    static {
        for (TYPE_EXTENSION type : TYPE_EXTENSION.values()) {
            FILE_CONTENT_TYPE.put(type.code(), type.contentType());
            FILE_DRAWABLE.put(type.code(), type.drawable());
            FILE_EXTENSION_NAME.put(type.code(), type.fileName());
            // Only a stream type that is neither "00000000" (compared ignoring case) nor empty
            // goes into the reverse map; tif and tiff share one stream type, so the later put
            // leaves it mapped to "tiff".
            if (!"00000000".equalsIgnoreCase(type.streamType())) {
            	if (!TextUtils.isEmpty(type.streamType())) {
            		FILE_EXTENSION_NAME_STREAM_TYPE.put(type.streamType(), type.fileName());
            	}
            }
        }
    }
    // get file extension
    public static String getExtensionName(String filename) {
        // Returns the text after the last dot with its case kept; a null, empty, dotless or
        // dot-ending name comes back unchanged, e.g. "a.tar.gz" gives "gz" but "report." gives
        // "report.".
        if ((filename != null) && (filename.length() > 0)) {
            int i = filename.lastIndexOf('.');

            if ((i >-1) && (i < (filename.length() - 1))) {
                return filename.substring(i + 1);
            }
        }
        return filename;
    }
    // get the file type
    public static int getExtensionType(String filename) {
    	String ext = "";
    	// Same split as getExtensionName, but a failed split leaves ext empty instead of returning
    	// the whole name, so such names get the default code.
    	if ((filename != null) && (filename.length() > 0)) {
            int i = filename.lastIndexOf('.');
            if ((i >-1) && (i < (filename.length() - 1))) {
                ext = filename.substring(i + 1);
            }
        }
    	
    	// Lowercasing lets "Scan.PDF" match pdf and return 21; the scan goes linearly over all 41
    	// constants and returns the first match.
    	if(!TextUtils.isEmpty(ext)) {
    		ext = ext.toLowerCase();
    		for (TYPE_EXTENSION type : TYPE_EXTENSION.values()) {
        		if(type.fileName().equals(ext)) {
        			return type.code();
        		}
        	}
    		// Both fallbacks return fax_default's code 0, e.g. for "notes.xyz" or "README".
    		return TYPE_EXTENSION.fax_default.code();
    	}
    	return TYPE_EXTENSION.fax_default.code();
    }
}
