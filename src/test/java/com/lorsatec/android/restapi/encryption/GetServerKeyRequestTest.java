/*
 * Checks that GetServerKeyRequest turns a result code, an optional JSON reply and an optional
 * error code into exactly one callback. Each case goes through onResponse, if there is a reply,
 * and then onCompletion. The callback's output is read back as short text, so the cases compare
 * plain strings.
 */
package com.lorsatec.android.restapi.encryption;

import static org.junit.Assert.assertEquals;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.restapi.RestErrorResponse;

import java.io.StringReader;

import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetServerKeyRequestTest {

    /** 32 bytes, Base64. */
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";

    /**
     * Builds a request with its result code, and an error response when errorCode is given, then
     * feeds it the reply and completes it. Returns whatever the callbacks appended, for example
     * "key 32" when a 32-byte key arrives.
     */
    private static String outcome(final int result, final String reply, final String errorCode) throws Exception {
        final StringBuilder got = new StringBuilder();
        GetServerKeyRequest.GetServerKeyCallback callback = new GetServerKeyRequest.GetServerKeyCallback() {
            // Reports only the key's length, never its bytes; a success with a null key appends
            // "no key", which the short-value case and the ACT-308 case expect.
            public void success(SecretKey key) { got.append(key == null ? "no key" : "key " + key.getEncoded().length); }
            public void onServerError() { got.append("server"); }
            public void onAuthError() { got.append("auth"); }
            public void onInitAuthError() { got.append("init"); }
            public void onNetError() { got.append("net"); }
        };
        GetServerKeyRequest request = new GetServerKeyRequest("test", "inst-1", callback) {
            {
                // setResult and mRestErrorResponse are set in the anonymous subclass's
                // initializer, so they are already in place when onResponse and onCompletion run.
                setResult(result);
                if (errorCode != null) {
                    mRestErrorResponse = RestErrorResponse.parse(new JsonReader(new StringReader(
                            "{\"errorCode\":\"" + errorCode + "\"}")));
                }
            }
        };
        assertEquals("/restapi/v1.0/client-info/custom-data/inst-1", request.getPath());
        // A null reply skips onResponse, which models a completion with no body; with result 0
        // that is expected to end in onServerError.
        if (reply != null) {
            request.onResponse(new StringReader(reply), null, "application/json", null, reply.length(), null);
        }
        request.onCompletion();
        return got.toString();
    }

    @Test
    public void eachResultReachesItsCallback() throws Exception {
        // Result 0 with a reply gives success. -206 and -2 go to the network error and -207 to the
        // auth error. With -204 the error code decides: ACT-308 gives success with a null key, and
        // any other code gives a server error.
        assertEquals("key 32", outcome(0, "{\"value\":\"" + KEY + "\"}", null));
        assertEquals("no key", outcome(0, "{\"value\":\"AAEC\"}", null));
        assertEquals("server", outcome(0, null, null));
        assertEquals("net", outcome(-206, null, null));
        assertEquals("net", outcome(-2, null, null));
        assertEquals("auth", outcome(-207, null, null));
        assertEquals("no key", outcome(-204, null, "ACT-308"));
        assertEquals("server", outcome(-204, null, "ACT-100"));
    }
}
