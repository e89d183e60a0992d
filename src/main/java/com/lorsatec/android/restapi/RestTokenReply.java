/*
 * Turns the HTTP status and body of a token request into one RestTokenReply. A success body is
 * read field by field with a streaming JSON reader, and a failure body goes to
 * RestErrorResponse.fromText for the error type and text. The result code is set last, from the
 * status and from whether an access token was found, so callers check result before they rely on
 * any other field.
 */
package com.lorsatec.android.restapi;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lorsatec.android.logging.MktLog;

import java.io.StringReader;

/**
 * The answer of the token endpoint (/restapi/oauth/token) as RestSession uses it: the tokens, the
 * access token's lifetime in seconds and the mailbox that signed in (owner_id); or, for a failure,
 * its result code and the error that the sign-in screens tell apart.
 */
class RestTokenReply {

    /**
     * Every path through parse overwrites this default, so a reply from parse never keeps it
     * unchecked.
     */
    int result = RestApiErrorCodes.OK;
    String accessToken;
    String refreshToken;
    /**
     * Seconds exactly as sent; stays 0 when the answer has no expires_in.
     */
    long expiresIn;
    long ownerId;
    String errorType;
    String errorDescription;

    /**
     * A 2xx with an access token is OK; 400, 401 and 403 are rejected credentials (-207); a 2xx
     * without a token or any other status is -204.
     */
    static RestTokenReply parse(int httpCode, String text) {
        RestTokenReply reply = new RestTokenReply();
        // Integer division maps every 2xx status to 2, so 200 and 201 both take this branch.
        if (httpCode / 100 == 2) {
            try {
                JsonReader reader = new JsonReader(new StringReader(text));
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // A JSON null is consumed and the field keeps its default, so "refresh_token":
                    // null leaves refreshToken null instead of making nextString throw.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                    } else if ("access_token".equals(name)) {
                        reply.accessToken = reader.nextString();
                    } else if ("refresh_token".equals(name)) {
                        reply.refreshToken = reader.nextString();
                    } else if ("expires_in".equals(name)) {
                        reply.expiresIn = reader.nextLong();
                    } else if ("owner_id".equals(name)) {
                        // nextString also returns the text of a bare JSON number, so both
                        // "owner_id": "123" and "owner_id": 123 give 123.
                        reply.ownerId = Long.parseLong(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (Exception e) {
                MktLog.e("[RC]RestTokenReply", "invalid token answer: " + e);
                // Any read or number error drops the token, so a half-read answer ends as
                // HTTP_ERROR rather than as a partial success.
                reply.accessToken = null;
            }
            reply.result = TextUtils.isEmpty(reply.accessToken) ? RestApiErrorCodes.HTTP_ERROR : RestApiErrorCodes.OK;
            return reply;
        }
        RestErrorResponse error = RestErrorResponse.fromText(text);
        if (error != null) {
            reply.errorType = error.getErrorType();
            // Prefers the error description and falls back to the message when the body has none.
            reply.errorDescription = error.errorDescription != null ? error.errorDescription : error.message;
        }
        // The error fields are filled before the code is chosen, so a 500 keeps whatever type and
        // text its body carried.
        reply.result = (httpCode == 400 || httpCode == 401 || httpCode == 403)
                ? RestApiErrorCodes.AUTHORIZATION_FAILED : RestApiErrorCodes.HTTP_ERROR;
        return reply;
    }
}
