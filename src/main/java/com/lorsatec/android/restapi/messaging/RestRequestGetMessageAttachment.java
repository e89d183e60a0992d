/*
 * Downloads one message attachment with a GET request, stores it as a file named after the message
 * id, then records the outcome in the message database and broadcasts it. The request framework
 * calls onResponse with the body stream and headers. onResponse checks the length and the
 * Content-Disposition header, writes the bytes to disk and, when the user's settings say so,
 * passes the file to the encryptor; any local failure is kept in mResult. onCompletion then reads
 * getResult, which prefers the base class's error over mResult. It updates the message's sync
 * status and file columns and sends a done intent carrying the request id, message id and error
 * code.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.FilesMigrator;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;

public class RestRequestGetMessageAttachment extends RestRequest {

	private static final String TAG = "[RC]RestRequestGetMessageAttachment";
	private static final HttpMethod HTTP_METHOD = HttpMethod.GET;

	private String mRequestUrlPath;
	private long mMessageId;
	/**
	 * Local error code set in onResponse; 0 means no local failure, and -312 to -315 mark the
	 * failure cases below.
	 */
	private int mResult = 0;
    private String mFileExtension;
    private String mFilePath;
    /**
     * Mailbox used for the row update when the settings report mailbox id 0; captured at
     * construction and refreshed in onCompletion whenever a nonzero id is seen.
     */
    private long mLastMailboxId = 0;

    RestRequestGetMessageAttachment(final long messageId, final long attachmentId) {
		super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.HEADER_ONLY);

        // Both ids go into the path as decimal text, e.g. message 42 and attachment 7 give
        // .../message-store/42/content/7.
        mRequestUrlPath = String.format(
                "/restapi/v1.0/account/~/extension/~/message-store/%s/content/%s", messageId,
                attachmentId);

        mMessageId = messageId;

        if (mLastMailboxId == 0) {
            mLastMailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
        }
    }

	/** {@inheritDoc} */
	@Override
	public String getPath() {
		return mRequestUrlPath;
	}

	/** {@inheritDoc} */
	@Override
	public void onResponse(Reader reader, InputStream inputStream, String contentType,
		String contentEncoding, long contentLength, Header[] allHeaders) throws IOException {

		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.d(TAG, "onResponse(): contentType = " + contentType
			    + "; contentEncoding = " + contentEncoding + "; length = " + contentLength);
		}

		// A zero or negative length is rejected before any file is touched, so an earlier download
		// for this message stays on disk.
		if (contentLength <= 0) {
			MktLog.e(TAG, "onResponse(): error -312 Invalid content length " + contentLength);
			mResult = -312;
			return;
		}

		// Header names are matched case-insensitively, and only the first Content-Disposition
		// header is used.
		Header header = null;
		if (allHeaders != null) {
			for (Header h : allHeaders) {
				if ("Content-Disposition".equalsIgnoreCase(h.getName())) {
					header = h;
					break;
				}
			}
		}

		if (header == null) {
			MktLog.e(TAG, "onResponse(): error -313 No Content-Disposition header");
			mResult = -313;
			return;
		}

		// The filename comes from the first header element that carries that parameter; e.g.
		// attachment; filename="voice.mp3" yields voice.mp3.
		final HeaderElement[] hes = header.getElements();
		String filename = null;

		for (HeaderElement he : hes) {
			NameValuePair nvp = he.getParameterByName("filename");
			if (nvp != null) {
				filename = nvp.getValue();
				break;
			}
		}

		if (TextUtils.isEmpty(filename)) {
			MktLog.e(TAG, "onResponse(): error -314 No or empty filename element in Content-Disposition");
			mResult = -314;
			return;
		}

		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.i(TAG, "onResponse(): attachment filename on server: " + filename);
		}

        // Only the extension of the server's filename is kept, e.g. voice.mp3 gives mp3, while a
        // name with no dot gives an empty extension and fails with -314. The stored file is named
        // from the message id, not from the server name.
        mFileExtension = MimeTypeMap.getFileExtensionFromUrl(filename);

        if (TextUtils.isEmpty(mFileExtension)) {
            MktLog.e(TAG, "onResponse(): error -314 Can't extract extension of the file");
            mResult = -314;
            return;
        }

        mFilePath = FileUtils.getFilePathForMsg(FileUtils.getSDPath(IxleVanApp.getContextRC()),
                String.valueOf(mMessageId), mFileExtension);

        MktLog.i(TAG, "onResponse(): file path: " + mFilePath);

        File dstFile = new File(mFilePath);

        // An existing file is removed first so old bytes cannot survive; a failed delete is only
        // logged, and FileOutputStream truncates the file anyway. For a new path, the parent
        // directories are created.
        if (dstFile.exists()) {
            if (!dstFile.delete()) {
                MktLog.w(TAG, "onResponse(): cannot delete file");
            }
        } else {
            dstFile.getParentFile().mkdirs();
        }

        OutputStream os = null;

        // The body is copied one byte at a time into a buffered stream, and the bytes are counted
        // for the log.
        try {
            os = new BufferedOutputStream(new FileOutputStream(dstFile));

            int readByte;
            int writtenByteCount = 0;

            // Copy until end of stream or until the user logs out
            readByte = inputStream.read();
            // The loop also stops when IxleVanApp.isLogout becomes set, so a logout
            // mid-download leaves a partial file and is reported as -315.
            while (readByte != -1 && !IxleVanApp.isLogout) {
                os.write(readByte);
                readByte = inputStream.read();

                writtenByteCount += 1;
            }

            // readByte is -1 only when the end of input was reached, so any other value here means
            // the loop stopped because of logout.
            if (readByte != -1) {
                mResult = -315;
            }

            os.flush();
            
            MktLog.e(TAG, "onResponse(): " + writtenByteCount + " bytes written");
        } catch (Throwable t) {
            MktLog.e(TAG, "onResponse(): error -315 file write failed: " + t.toString(), t);

            mResult = -315;
        } finally {
            if (os != null) {
                os.close();
            }
        }

        // When the settings mark storage as encrypted, the written file is handed to the migrator
        // with the in-memory master key and the same storage root used to build its path.
        if (CurrentUserSettings.getSettings().isEncrypted()) {
            FilesMigrator.getEncryptorMigrator(FileUtils.getSDPath(IxleVanApp.getContextRC()),
                    MasterKeyProvider.getMasterKeyFromMemory()).processSingleFile(
                    dstFile);
        }
	}

	/** {@inheritDoc} */
	@Override
	public void onCompletion() {
		MktLog.d(TAG, "onCompletion()...");

		final Intent intent =
		    new Intent("com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_ATTACHMENT_DONE");
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());

		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MESSAGE_ID", mMessageId);

		// getResult merges the framework's status with mResult, so either a transport error or a
		// local -312..-315 counts as failure.
		final int errorCode = getResult();

		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errorCode);

		final Context context = IxleVanApp.getContextRC();

		// sync_status is 3 on failure and 2 on success; it is written both through MessageUtils
		// and into the content values below.
		int syncStatus;

		if (errorCode != 0) {
			MktLog.e(TAG, "onCompletion(): error code = " + errorCode + ": "
			    + RestApiErrorCodes.getMsg(errorCode));

			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);

			syncStatus = 3;

			MessageUtils.updateMessageField(context, mMessageId, "sync_status", syncStatus);
		} else {
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);

			syncStatus = 2;

			MessageUtils.updateMessageField(context, mMessageId, "sync_status", syncStatus);
		}

		final ContentValues values = new ContentValues();

		values.put("sync_status", syncStatus);

		// File path and extension are stored only on success, so a failed download leaves those
		// columns as they were.
		if (errorCode == 0) {
			values.put("file_path", mFilePath);
			values.put("FileExt", mFileExtension);
		}

        // When the current mailbox id is 0, the update targets mLastMailboxId; e.g. current 0 and
        // last 55 update rows through the load_messages_body URI for mailbox 55.
        long currMailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        if (currMailboxId != 0) {
            mLastMailboxId = currMailboxId;
        }

		final int the_number_of_rows_updated = context.getContentResolver().update(
                UriHelper.getUri("load_messages_body", (currMailboxId == 0 ? mLastMailboxId : currMailboxId)),
				values,
				"MsgID = ? ",
				new String[] { String.valueOf(mMessageId) });

        MktLog.i(TAG, "mMessageId : " + TextFormatUtils.maskSensitiveInfoLeave4(mMessageId) + "; updated count: "
                + the_number_of_rows_updated + "; sync_status: " + syncStatus + "; mailboxId: " + currMailboxId
                + "; mLastMailboxId: " + mLastMailboxId);

		// The broadcast is sent after the database update, so receivers that query the row see the
		// new values.
		IxleVanApp.getContextRC().sendBroadcast(intent);

		MktLog.d(TAG, "onCompletion(): finish");
	}

	/** {@inheritDoc} */
	@Override
	public int getResult() {
		// A nonzero base result wins, and mResult is used only when the base reports 0.
		int result = super.getResult();
		if (result == 0) {
			result = mResult;
		}

		return result;
	}
}
