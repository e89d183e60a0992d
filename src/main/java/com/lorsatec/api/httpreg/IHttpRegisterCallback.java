/*
 * Receives register's outcome: the parsed response on success, or the HTTP status (0 if none was
 * received) on failure.
 */
package com.lorsatec.api.httpreg;

import com.lorsatec.parsers.httpreg.HttpRegisterResponse;

public interface IHttpRegisterCallback {
	void onFinished(HttpRegisterResponse response);
	void onFailed(int http_status);
}
