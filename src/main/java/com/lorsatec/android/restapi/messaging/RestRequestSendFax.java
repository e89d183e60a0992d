/*
 * Sends a fax as a POST with a multipart/mixed body made of a JSON part and then one part per
 * readable attachment file. The constructor builds the JSON text, which holds the recipients,
 * resolution and cover page settings. getAttachment assembles the whole body in memory:
 * addJsonPart writes the JSON part, then addAttachments writes the file parts. getTotalFileSize
 * adds up the same part layout to presize the buffer. onResponse parses the returned message info,
 * and onCompletion broadcasts the request id, outbox id, error code and a success flag based on
 * the result code and the parsed message status.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.Intent;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.FileCipher;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.faxout.AttachmentPOJO;
import com.ixlevan.android.faxout.FaxOutDocumentType;
import com.ixlevan.android.phoneparser.PhoneNumber;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestRequestSendFax extends RestRequest {
	private static final HttpMethod HTTP_METHOD = HttpMethod.POST;
	static final String TAG = "[RC]RestRequestSendFax";
	
	/**
	 * Files to stream into the body; null when the cover-page-only constructor is used, and then
	 * only the JSON part is written.
	 */
	private AttachmentPOJO[] mFilePaths = null;
	/**
	 * Set by onResponse; onCompletion reads its messageStatus only when the result code is 0.
	 */
	private MessageInfo mResponseMessageInfo;
	private String mRequestBody;
	private String mRequestUrlPath;
	/**
	 * Returned unchanged in the completion broadcast so receivers can match the result to their
	 * outbox entry.
	 */
	private String mOutboxID;

	public RestRequestSendFax(String outbox_id, PhoneNumber[] toPhones, AttachmentPOJO[] filePaths, int cover_index, String cover_page_text, String faxRevolution) {
		super(HTTP_METHOD, TAG, LogHttp.HEADER_ONLY, LogHttp.ALL);
		mFilePaths = filePaths;
		mOutboxID = outbox_id;
		
		// Request URL
		mRequestUrlPath = "/restapi/v1.0/account/~/extension/~/fax";
		
		// Request Body
		try {
			// Each recipient becomes an object holding its E.164 number under "phoneNumber", and
			// the objects are collected in the "to" array.
			JSONArray jsonPhones = new JSONArray();
			for(PhoneNumber phone: toPhones) {
				JSONObject jsonPhone = new JSONObject();
				jsonPhone.put("phoneNumber", phone.e164);
				jsonPhones.put(jsonPhone);
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("to", jsonPhones);
			jsonObject.put("faxResolution", faxRevolution);
			// The cover index is sent as a string, so 0 becomes "0".
			jsonObject.put("coverIndex", String.valueOf(cover_index));
			jsonObject.put("coverPageText", cover_page_text);
			mRequestBody = jsonObject.toString();
		} catch (JSONException e) {
			// On a JSON error the body text is empty, so the JSON part carries no payload.
			mRequestBody = "";
		}
	}

	public RestRequestSendFax(String outbox_id, PhoneNumber[] toPhones, AttachmentPOJO[] filePaths) {
		// Defaults are cover index 0, empty cover text and "High" resolution.
		this(outbox_id, toPhones, filePaths, 0, "", "High");
	}
	
	public RestRequestSendFax(String outbox_id, PhoneNumber[] toPhones, int cover_index, String cover_page_text) {
		// With null attachments, addAttachments returns at once and the fax holds only the cover
		// page data.
		this(outbox_id, toPhones, null, cover_index, cover_page_text, "High");
	}
	
	@Override
	public void onResponse(Reader responseReader, InputStream responseStream, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException {
		MktLog.d(TAG, "onResponse()...");
		JsonReader jreader = new JsonReader(responseReader);
		mResponseMessageInfo = new MessageInfo().parse(jreader);
	}
		
	@Override
	public String getPath() {
		return mRequestUrlPath;
	}
	@Override
	public boolean hasAttachment () {
		// Returns true unconditionally, even when mFilePaths is null; the body then holds only the
		// JSON part and the closing delimiter.
		return true;
	}
	
	static final String CP_MIME = "multipart/mixed";
	/**
	 * This boundary must match the Content-Type header and every delimiter written by addJsonPart,
	 * addAttachments, getAttachment and getTotalFileSize.
	 */
	static final String MSGAPI_SMS_BOUNDARY = "Boundary_1_14413901_1361871080888";
	static final String CONTENT_TYPE_JSON = "application/json";
	
	@Override
	public void onHeaderForming(HttpMessage httpRequest) {
		super.onHeaderForming(httpRequest);
		httpRequest.addHeader("Content-Type", CP_MIME+"; boundary="+MSGAPI_SMS_BOUNDARY);
	}

    private void addJsonPart(ByteArrayOutputStream baos) throws IOException
    {
    	// The part is written as a delimiter line, a Content-Type header, a blank line, and then
    	// the JSON text with a trailing CRLF; getTotalFileSize counts the same bytes.
    	baos.write(("--" + MSGAPI_SMS_BOUNDARY + "\r\n").getBytes());
		baos.write(("Content-Type: " + CONTENT_TYPE_JSON + "\r\n").getBytes());
		baos.write( ("\r\n").getBytes() );
		baos.write((mRequestBody + "\r\n").getBytes());
    }
    
    private void addAttachments(ByteArrayOutputStream baos) throws IOException
    {
    	if (mFilePaths == null || mFilePaths.length == 0)
			return;
    	
        final byte[] buffer = new byte[2048];
        int len;
        InputStream inputStream;
    	
	    for (int i = 0; i < mFilePaths.length; i++) {
	    	AttachmentPOJO file = mFilePaths[i];
			File fileToAttach = new File(file.filePath);
			// Missing or unreadable files are skipped without error; getTotalFileSize applies the
			// same check, so its size sum and the written parts cover the same files.
			if (! fileToAttach.exists() || !fileToAttach.canRead()) {
				continue;
			}

			// each attachment stream is closed before the next one is opened
			BufferedInputStream bis = null;
			try {
				// When user encryption is on, the file is decrypted while it is streamed, using
				// the master key held in memory.
				if (CurrentUserSettings.getSettings().isEncrypted()) {
					FileCipher mFileCipher = new FileCipher(MasterKeyProvider.getMasterKeyFromMemory());
					inputStream = mFileCipher.getDecryptedStream(fileToAttach);
				} else {
					inputStream = new FileInputStream(fileToAttach);
				}
				bis = new BufferedInputStream(inputStream, 2048);
	
				baos.write(("--" + MSGAPI_SMS_BOUNDARY + "\r\n").getBytes());
				// The content type is looked up by the attachment's kind, and the default fax
				// content type is used when no entry matches.
				baos.write(("Content-Type: " + FaxOutDocumentType.FILE_CONTENT_TYPE.get(file.fileKind, FaxOutDocumentType.TYPE_EXTENSION.fax_default.contentType()) + "\r\n").getBytes());
				baos.write(String.format("Content-disposition: attachment; filename=\"%s\"\r\n", file.fullName).getBytes());
	
				baos.write( ("\r\n").getBytes() );
				// Copies in 2048-byte chunks; for example, a 5000-byte file takes reads of 2048,
				// 2048 and 904 bytes.
				while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
					baos.write(buffer, 0 , len);
				}
				// A CRLF separates attachments but is not written after the last one, because
				// getAttachment puts its own CRLF before the closing delimiter.
				if (i < mFilePaths.length - 1)
					baos.write( ("\r\n").getBytes() );
	    	} catch (Exception ex) {
				MktLog.e(TAG , "addAttachments(), " + ex.getMessage());
				// Any failure, including a decryption failure, becomes a bare IOException, which
				// getAttachment turns into a null body.
				throw new IOException();
	    	} finally {
				if (bis != null) {
					try { bis.close(); } 
					catch (Exception e) { MktLog.e(TAG , "close stream error, " + e.getMessage()); }
				}
	    	}
	    }

    }
	@Override
	public ByteArrayOutputStream getAttachment() {
		
		ByteArrayOutputStream baos = null;
		try {
			// The buffer is presized to the computed total so it does not need to grow while files
			// are copied.
			baos = new RCMByteArrayOutputStream ( getTotalFileSize() );
			addJsonPart(baos);

			addAttachments(baos);

			baos.write(("\r\n" + "--" + MSGAPI_SMS_BOUNDARY + "--").getBytes());
		} catch (Exception ex) {
			MktLog.e(TAG , "getAttachment(), " + ex.getMessage());
			try {
				if (baos != null) {
					baos.close();
				}
				System.gc();
			} catch (IOException e) {
				MktLog.e(TAG , "getAttachment(), close stream error " + ex.getMessage());
			}
			// A null return tells the caller that no body could be built.
			baos = null;
		}
		return baos;
    }

	/**
	 * Mirrors, byte for byte, the headers and separators written by addJsonPart, addAttachments
	 * and getAttachment, and adds each included file's length.
	 */
	private int getTotalFileSize() {
		int totalFileSize = ("--" + MSGAPI_SMS_BOUNDARY + "\r\n").getBytes().length;
		totalFileSize += ("Content-Type: " + CONTENT_TYPE_JSON + "\r\n").getBytes().length;
		totalFileSize += ("\r\n" ).getBytes().length;
		totalFileSize += (mRequestBody + "\r\n").getBytes().length;
		
		if (mFilePaths != null) {
			for (int i=0; i< mFilePaths.length; ++i)
			{
				AttachmentPOJO file = mFilePaths[i];
				File fileToAttach = new File(file.filePath);
				if(!fileToAttach.exists() || !fileToAttach.canRead()) {
					continue;
				}

				totalFileSize +=  ("--" + MSGAPI_SMS_BOUNDARY + "\r\n").getBytes().length;
				totalFileSize += ("Content-Type: " + 
								FaxOutDocumentType.FILE_CONTENT_TYPE.get(file.fileKind, FaxOutDocumentType.TYPE_EXTENSION.fax_default.contentType()) + "\r\n").getBytes().length;
				totalFileSize += String.format("Content-disposition: attachment; filename=\"%s\"\r\n", file.fullName).getBytes().length;

				totalFileSize += ("\r\n").getBytes().length;
				// Adds the file's length on disk; the compound assignment narrows this long to
				// int.
				totalFileSize += fileToAttach.length();
				if (i < mFilePaths.length - 1)
					totalFileSize += ("\r\n").getBytes().length;
			}
		}
		totalFileSize += ("\r\n" + "--" + MSGAPI_SMS_BOUNDARY + "--").getBytes().length;
		return totalFileSize;
	}
	
	@Override
	public void onCompletion () {
		MktLog.d(TAG, "onCompletion()");
		// broadcast Send Fax completion event
        Intent result_intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_DONE");
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAXOUT_OUTBOX_ID", mOutboxID);

		int error_code = getResult();
		// Any nonzero result counts as failure, whatever the response body says.
		if (error_code != 0) {
			MktLog.w(TAG, "onCompletion(): initial error_code = " + error_code + ": " + RestApiErrorCodes.getMsg(error_code));
            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
		} else {
			// With result 0, only the statuses DeliveryFailed and SendingFailed count as failure;
			// any other status, including null, counts as success.
			if ("DeliveryFailed".equals(mResponseMessageInfo.messageStatus) ||
				"SendingFailed".equals(mResponseMessageInfo.messageStatus) ){
				result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
			} else {
				result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
			}
		}
        // broadcast result
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", error_code);
		IxleVanApp.getContextRC().sendBroadcast(result_intent);
	}
}
