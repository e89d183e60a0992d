/*
 * Checks how RestTokenReply.parse turns an HTTP status and a token reply body into a result code,
 * the tokens, the owner id and the error fields.
 */
package com.lorsatec.android.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestTokenReplyTest {

    @Test
    public void grantedTokensNameTheMailbox() {
        RestTokenReply reply = RestTokenReply.parse(200, "{\"access_token\":\"A\",\"token_type\":\"bearer\","
                + "\"expires_in\":3600,\"refresh_token\":\"R\",\"owner_id\":\"1001\",\"scope\":null}");
        // owner_id arrives as a string and is read as a long, and the null scope doesn't stop the
        // parsing.
        assertEquals(RestApiErrorCodes.OK, reply.result);
        assertEquals("R", reply.refreshToken);
        assertEquals(3600L, reply.expiresIn);
        assertEquals(1001L, reply.ownerId);
    }

    @Test
    public void failuresGiveTheCodesAndErrorsTheSignInScreensTellApart() {
        RestTokenReply rejected = RestTokenReply.parse(400,
                "{\"errorCode\":\"OAU-140\",\"error\":\"invalid_grant\",\"error_description\":\"Invalid resource owner credentials\"}");
        // Both 400 and 401 give AUTHORIZATION_FAILED. The error type comes from error when that
        // field is present, and otherwise from errorCode.
        assertEquals(RestApiErrorCodes.AUTHORIZATION_FAILED, rejected.result);
        assertEquals("invalid_grant", rejected.errorType);
        assertEquals("Invalid resource owner credentials", rejected.errorDescription);

        RestTokenReply expired = RestTokenReply.parse(401, "{\"errorCode\":\"TokenExpired\",\"message\":\"gone\"}");
        assertEquals(RestApiErrorCodes.AUTHORIZATION_FAILED, expired.result);
        assertEquals("TokenExpired", expired.errorType);

        // A body that isn't JSON gives HTTP_ERROR and no error type.
        RestTokenReply down = RestTokenReply.parse(503, "<html>busy</html>");
        assertEquals(RestApiErrorCodes.HTTP_ERROR, down.result);
        assertNull(down.errorType);

        // Even with status 200, a reply that has no access token, or isn't JSON at all, is an
        // HTTP_ERROR.
        assertEquals(RestApiErrorCodes.HTTP_ERROR, RestTokenReply.parse(200, "{\"token_type\":\"bearer\"}").result);
        assertEquals(RestApiErrorCodes.HTTP_ERROR, RestTokenReply.parse(200, "not json").result);
    }
}
