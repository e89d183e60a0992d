/*
 * Mutable holder for a document's name, type, size, encrypted path, source, creation time and
 * attachment id.
 */
package com.ixlevan.android.faxout;

public class DocumentItem {
	public String documentFullName;
	public int documentType;
	public long documentSize;
	public String encryptedDocumentPath;
	public int source;
	public long createTime;
        public String attId;
}
