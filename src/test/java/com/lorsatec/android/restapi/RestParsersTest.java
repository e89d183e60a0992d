/*
 * Feeds literal JSON through Gson's JsonReader into the REST parsers and checks the fields they
 * fill, then checks the ISO 8601 time conversion. The inputs include names the parsers don't know
 * (x, extra) and null values, which they must skip or accept.
 */
package com.lorsatec.android.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.restapi.common.RestUtils;

import java.io.StringReader;

import org.junit.Test;

public class RestParsersTest {

    private static JsonReader json(String text) {
        return new JsonReader(new StringReader(text));
    }

    @Test
    public void restErrorTakesItsCodeFromTheListAndMapsLogicalCodes() throws Exception {
        // The code and parameter name are taken from the entry in the errors list, and the unknown
        // x object is skipped.
        RestErrorResponse error = RestErrorResponse.parse(json(
                "{\"message\":\"bad\",\"errors\":[{\"errorCode\":\"InvalidParameter-22\",\"parameterName\":\"syncToken\"}],\"x\":{\"y\":1}}"));
        assertEquals("InvalidParameter-22", error.errorCode);
        assertEquals("syncToken", error.parameterName);
        assertEquals(-401, error.numericErrorCode());
        assertEquals("InvalidParameter-22", error.getErrorType());
        // Codes are mapped to numbers by name; a code with no mapping gives UNKNOWN_CODE.
        assertEquals(RestErrorResponse.UNKNOWN_CODE, RestErrorResponse.parse(json("{\"errorCode\":\"MSG-1\"}")).numericErrorCode());
        assertEquals(-410, RestErrorResponse.parse(json("{\"errorCode\":\"OldThreadReply\"}")).numericErrorCode());
    }

    @Test
    public void signInErrorIsKnownByItsOAuthError() throws Exception {
        RestErrorResponse error = RestErrorResponse.parse(json(
                "{\"error\":\"invalid_grant\",\"error_description\":\"expired\",\"errorCode\":null}"));
        // When the OAuth error field is present, it is the error type rather than errorCode; a
        // JSON null errorCode stays null.
        assertEquals("invalid_grant", error.getErrorType());
        assertEquals("expired", error.errorDescription);
        assertNull(error.errorCode);
        assertEquals(RestErrorResponse.UNKNOWN_CODE, error.numericErrorCode());
    }

    @Test
    public void pagingAndNavigationOfAListReply() throws Exception {
        JsonReader reader = json("{\"paging\":{\"page\":1,\"totalPages\":3,\"perPage\":100,\"totalElements\":250,\"pageStart\":0,\"pageEnd\":99,\"extra\":[1]},"
                + "\"navigation\":{\"firstPage\":{\"uri\":\"http://h/p?page=1\"},\"nextPage\":{\"uri\":\"http://h/p?page=2\"}}}");
        // The reader sits on each member's value before its parser runs, and each parser must stop
        // right after that value, or endObject fails.
        reader.beginObject();
        reader.nextName();
        RestRequestPaging paging = RestRequestPaging.onPagingElementResponse(reader);
        reader.nextName();
        RestRequestNavigation navigation = RestRequestNavigation.onNavigationElementResponse(reader);
        reader.endObject();
        assertEquals(3, paging.totalPages);
        assertEquals(99, paging.pageEnd - paging.pageStart);
        // nextPage is taken from the uri field of the nextPage object.
        assertEquals("http://h/p?page=2", navigation.nextPage);
        reader = json("{\"nextPage\":\"http://h/p?page=3\",\"lastPage\":null}");
        // nextPage may also be a plain string, and when it is missing the field is null.
        assertEquals("http://h/p?page=3", RestRequestNavigation.onNavigationElementResponse(reader).nextPage);
        assertNull(RestRequestNavigation.onNavigationElementResponse(json("{\"firstPage\":{\"uri\":\"x\"}}")).nextPage);
    }

    @Test
    public void isoTimesWithZoneFractionOrNothingReadable() {
        assertEquals(1394014830000L, RestUtils.iso8601TimeToMilliseconds("2014-03-05T10:20:30Z"));
        // The two-digit fraction .12 counts as 120 ms.
        assertEquals(1394014830120L, RestUtils.iso8601TimeToMilliseconds("2014-03-05T10:20:30.12Z"));
        // Offsets are subtracted: 12:20:30+02:00 and 08:20:30-0200, which has no colon, both come
        // to 10:20:30 UTC.
        assertEquals(1394014830000L, RestUtils.iso8601TimeToMilliseconds("2014-03-05T12:20:30+02:00"));
        assertEquals(1394014830000L, RestUtils.iso8601TimeToMilliseconds("2014-03-05T08:20:30-0200"));
        // Unparseable or null input gives 0 instead of throwing.
        assertEquals(0L, RestUtils.iso8601TimeToMilliseconds("yesterday"));
        assertEquals(0L, RestUtils.iso8601TimeToMilliseconds(null));
    }
}
