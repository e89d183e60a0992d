/*
 * Pulls login credentials out of a callback URI. The query parameter "ol" carries a prefixed,
 * encrypted JSON payload whose "cmd" must be "completeSetup". getLoginInfo returns
 * LoginInfo.empty() for every other outcome, including null input and any thrown exception, so
 * callers check the result instead of catching errors. isUrlCommand separately tests whether an
 * intent's URI path begins with a given command.
 */
package com.ixlevan.android.utils;

import android.content.Intent;
import android.net.Uri;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class URLCallbackHandler {
	private static final String URL_PREFIX = "CDEP1";
    private static final String URL_COMPLETE_SETUP = "completeSetup";

	/**
	 * This is a prefix match, so cmd "/a" also accepts path "/ab". A null intent, data or path
	 * gives false.
	 */
	public static final boolean isUrlCommand(Intent intent, String cmd) {
		return     intent != null 
				&& intent.getData() != null 
				&& intent.getData().getPath() != null 
				&& intent.getData().getPath().startsWith(cmd);
	}
	
	public static LoginInfo getLoginInfo(Uri data) {
		if (data != null) {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED)
				MktLog.d("[RC]URLCallbackHandler", "Handling Uri : " + data.toString());

			try {
				// A malformed URI makes the URI constructor throw, and the catch below turns that
				// into an empty result.
				List<NameValuePair> params = URLEncodedUtils.parse(new URI(data.toString()), (String) null);

				if (params != null) {
					for (NameValuePair pair : params) {
						if (BUILD.TRACES_TO_LOGCAT_ENABLED)
							MktLog.d("[RC]URLCallbackHandler", "Query parameters, name : " + pair.getName() + " value : " + pair.getValue());
						
						// Only the first "ol" value that starts with the prefix is processed. The
						// break below ends the loop even when its command is not completeSetup.
						if ("ol".equals(pair.getName()) && pair.getValue() != null && pair.getValue().startsWith(URL_PREFIX)) {
							String base64EncodedData = pair.getValue().substring(URL_PREFIX.length());
							base64EncodedData = RCEncryption.decrypt(base64EncodedData);

							JSONObject jParams = new JSONObject(base64EncodedData);
						
							String cmd = jParams.getString("cmd");
							if (cmd != null && cmd.compareTo(URL_COMPLETE_SETUP) == 0) {
	                            String credUsername = jParams.optString("number");
	                            String credExtension = jParams.optString("pin");
		                        
								if (BUILD.TRACES_TO_LOGCAT_ENABLED)
									MktLog.d("[RC]URLCallbackHandler", "Found credentials, account number : " + credUsername + " account extension : " + credExtension);

        						// "number" and "pin" become the username and extension. optString
        						// yields an empty string when a field is absent.
        						return new LoginInfo(credUsername, credExtension, "", false);
							} else if (cmd != null) {
								MktLog.d("[RC]URLCallbackHandler", "command is unknown: " + cmd);
							} else {
								MktLog.e("[RC]URLCallbackHandler", "command is not defined");
							}
							
							break;
						}
					}
				} else {
					MktLog.e("[RC]URLCallbackHandler", "Unable to parse query");
				}
			} catch (Throwable t) {
				MktLog.e("[RC]URLCallbackHandler", "Exception when parsing queue", t);
			}
		}

		return LoginInfo.empty();
	}
}
