/*
 * Mutable holder for an attachment's name, kind code and file path.
 */
package com.ixlevan.android.faxout;

public class AttachmentPOJO {
	public String fullName;
	public int fileKind;
	public String filePath;
}
