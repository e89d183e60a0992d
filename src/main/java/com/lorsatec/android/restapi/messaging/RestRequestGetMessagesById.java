/*
 * Fetches one or more messages by id in a single GET request and applies each message's
 * transcription fields to the local messages table. The constructor joins the ids into the path.
 * onResponse reads either a single JSON object or a multipart body whose first part lists
 * per-message statuses and whose later parts hold the messages, and it collects the parsed
 * MessageInfo objects into mMessageInfos. onCompletion writes each collected entry by MsgID and
 * then starts loading message bodies; when nothing was collected it only logs the error code.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.restapi.messaging.parsers.MultipartMsgInfoResponse;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.UriHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;

public class RestRequestGetMessagesById extends RestRequest {

	private static final String TAG = "[RC]RestRequestGetMessagesById";

	private String mUrl;
	private List<MessageInfo> mMessageInfos;

	/**
	 * A null or empty list leaves mUrl and mMessageInfos null. Otherwise the ids are joined with
	 * commas, e.g. ["11","12"] gives .../message-store/11,12.
	 */
	public RestRequestGetMessagesById(List<String> list) {
		super(HttpMethod.GET, TAG, LogHttp.ALL, LogHttp.ALL);
		if (list == null || list.isEmpty()) {
			mUrl = null;
		} else {
			mMessageInfos = new ArrayList<MessageInfo>();
			mUrl = String.format("/restapi/v1.0/account/~/extension/~/message-store/%s", msgIdsToString(list));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCompletion() {
		MktLog.d(TAG, "onCompletion()...");
		if (!mMessageInfos.isEmpty()) {
			// Rows are addressed through the messages URI for the current user id, with one update
			// per parsed message matched on MsgID.
			final Uri uri = UriHelper.getUri("messages",
					GeneralSettings.getSettings().getCurrentUserId());
			for (MessageInfo messageInfo : mMessageInfos) {
				final ContentValues value = messageInfo.getTranscriptionContentValue();
				IxleVanApp.getContextRC().getContentResolver()
					.update(uri, value, "MsgID = ?",
						new String[]{String.valueOf(messageInfo.id)});
			}

			// Body loading starts only after at least one message was parsed.
			LocalSyncService.loadMsgBodiesViaRest(IxleVanApp.getContextRC(),
					GeneralSettings.getSettings().getCurrentUserId());
		} else {
			final int errorCode = getResult();
			MktLog.e(TAG, "onCompletion(): errorCode: " + errorCode + ": " + RestApiErrorCodes.getMsg(errorCode));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onResponse(Reader reader, InputStream inputStream, String contentType, String contentEncoding,
	                       long contentLength, Header[] allHeaders) throws IOException {
		MktLog.d(TAG, "onResponse()");
		// Content-Type picks the format: a value containing application/json means a single
		// object, otherwise the text after boundary= is the multipart separator. For example,
		// multipart/mixed; boundary=abc gives abc, and a value with no boundary= gives an empty
		// string.
		boolean isApplicationJson = false;
		String responseBoundary = "";
		if (allHeaders != null) {
			for (Header h : allHeaders) {
				if("Content-Type".equalsIgnoreCase(h.getName())){
					final String val = h.getValue();
					if(!TextUtils.isEmpty(val)){
						if(val.contains("application/json")){
							isApplicationJson = true;
						} else {
							responseBoundary = StringUtils.substringAfter(val, "boundary=");
						}
					}
				}
			}
		}

		if(isApplicationJson) {
			final JsonReader jsonReader = new JsonReader(reader);
			mMessageInfos.add(new MessageInfo().parse(jsonReader));
		} else {
			// A non-JSON response without a boundary parameter is only logged, and nothing is
			// collected.
			if(TextUtils.isEmpty(responseBoundary)) {
				MktLog.e(TAG, "Response without responseBoundary.");
			} else {
				// Multipart response: split the body into parts at each boundary line
				final BufferedReader bufferedReader = new BufferedReader(reader);
				final List<StringBuilder> jsonAll = new ArrayList<StringBuilder>();
				StringBuilder message = null;

				try{
					String line;
					// A line containing the boundary closes the current part, which is kept only
					// if non-empty, and starts a new one. The closing boundary line also contains
					// it, so it flushes the last part. Lines mentioning Content-Type are dropped,
					// and the rest are concatenated without newlines.
					while ((line = bufferedReader.readLine()) != null) {
						if(line.contains(responseBoundary)) {
							if(message != null && message.length() > 0) jsonAll.add(message);
							message = new StringBuilder();
						}
						else if(!line.contains("Content-Type"))message.append(line);
					}
				} finally {
					try{bufferedReader.close();
					}catch (IOException err){
						MktLog.d(TAG, "Try close reader.", err);
					}
				}

				if(!jsonAll.isEmpty()) {
					// The first part holds the per-message statuses
					JsonReader jsonReader = new JsonReader(new StringReader(jsonAll.get(0).toString()));
					final MultipartMsgInfoResponse multipartMsgInfoResponse = new MultipartMsgInfoResponse().parse(jsonReader);
					if (multipartMsgInfoResponse.response != null && !multipartMsgInfoResponse.response.isEmpty()) {
						// Status entry i pairs with message part i after the status part; e.g.
						// statuses [200, 404, 200] parse the first and third message parts and
						// skip the second. Entries beyond the available parts are ignored.
						final List<StringBuilder> messagesSrc = new ArrayList<StringBuilder>(jsonAll.subList(1, jsonAll.size()));
						for (int i = 0, count = multipartMsgInfoResponse.response.size(); i < count; i++) {
							if(multipartMsgInfoResponse.response.get(i).status == 200
									&& i < messagesSrc.size()) {
								jsonReader = new JsonReader(new StringReader(messagesSrc.get(i).toString()));
								mMessageInfos.add(new MessageInfo().parse(jsonReader));
							}
						}
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getPath() {
		return mUrl;
	}

	/**
	 * Joins the ids with commas and no spaces; a single id yields just that id, with no trailing
	 * comma.
	 */
	private static String msgIdsToString(final List<String> msgIds) {
		final StringBuilder sb = new StringBuilder();
		int lastIdx = msgIds.size() - 1;
		for (int i = 0; i < msgIds.size(); ++i) {
			sb.append(msgIds.get(i));
			if (i != lastIdx) {
				sb.append(",");
			}
		}

		return sb.toString();
	}
}
