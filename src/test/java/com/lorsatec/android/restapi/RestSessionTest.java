/*
 * Tests RestSession's sign-in and request handling against a local server, as seen through its
 * state-change broadcasts. setUp points the REST URL at a freshly started server and registers a
 * receiver, guarded by the internal permission, that records each RestSessionStateChange in
 * changes. settle waits until the session's state and the last recorded change agree. Probe is a
 * minimal GET that keeps its reply body as text, so a test can check the body along with the
 * result code, the HTTP code and the parsed error.
 */
package com.lorsatec.android.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.encryption.GeneralSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session against the server replacement (stubs/stubserver), as the sign-in screens use it. */
@RunWith(RobolectricTestRunner.class)
public class RestSessionTest {

    /**
     * Filled on the main looper in broadcast order; settle reads only the last entry.
     */
    private final List<RestSessionStateChange> changes = new ArrayList<RestSessionStateChange>();

    /** A GET that keeps the body of its answer. */
    private static class Probe extends RestRequest {
        private final String mPath;
        private final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Stays empty unless onResponse runs.
         */
        String body = "";

        Probe(String path) {
            super(HttpMethod.GET, "probe", LogHttp.ALL, LogHttp.ALL);
            mPath = path;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public void onResponse(Reader response, InputStream stream, String contentType, String encoding,
                               long length, Header[] headers) throws IOException {
            StringBuilder sb = new StringBuilder();
            // Reads the whole reply one char at a time until read returns -1.
            for (int c = response.read(); c >= 0; c = response.read()) {
                sb.append((char) c);
            }
            body = sb.toString();
        }

        @Override
        public void onCompletion() {
            mDone.countDown();
        }

        /**
         * Waits for completion only when the session accepts the request. A refused request
         * returns at once with the result it was given, which is how the signed-out case gets
         * INVALID_SESSION_STATE.
         */
        Probe sendWith(RestSession session) throws InterruptedException {
            if (session.sendRequest(this)) {
                assertTrue(mDone.await(20, TimeUnit.SECONDS));
            }
            return this;
        }
    }

    @Before
    public void setUp() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        RCMConfig.migrateToSharedPreferences(app);
        RCMConfig.set_REST_URL(app, stubserver.Main.start(0));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add((RestSessionStateChange) intent.getParcelableExtra(RestSessionStateChange.EXTRA));
            }
        }, new IntentFilter(RestSessionStateChange.ACTION), "com.ringcentralapp.android.INTERNAL_PERMISSION", null);
    }

    @After
    public void tearDown() {
        RestSession.destroyAll(true);
        stubserver.Main.stop();
    }

    /**
     * Runs the main looper on each turn, for up to 3000 turns of 20 ms (about a minute), then
     * returns the last change. Without the check that the state and the last change agree, a
     * failed state seen before its broadcast would return the older change.
     */
    private RestSessionStateChange settle(RestSession session) throws InterruptedException {
        // The state changes before its broadcast reaches the main looper: wait for both.
        for (int i = 0; i < 3000 && (session.getState() == RestSessionState.AUTHORIZATION || changes.isEmpty()
                || changes.get(changes.size() - 1).getState() != session.getState()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return changes.get(changes.size() - 1);
    }

    @Test
    public void rejectedThenGrantedSignInNamesTheUser() throws Exception {
        RestSession session = RestSession.createSession(Long.MIN_VALUE);
        // Before any sign-in the session refuses requests, so the probe never waits.
        assertEquals(RestApiErrorCodes.INVALID_SESSION_STATE, new Probe("/restapi/v1.0/account/~").sendWith(session).getResult());

        assertTrue(session.authorize("16505550100", "101", "wrong", false));
        RestSessionStateChange failed = settle(session);
        assertEquals(RestSessionState.AUTHORIZATION_FAILED, failed.getState());
        assertEquals(RestApiErrorCodes.AUTHORIZATION_FAILED, failed.getStatusCode());
        assertEquals("invalid_grant", failed.getError_type());
        assertFalse(session.isAuthValid());

        // The same session object signs in again after the failure and is then registered under
        // the user id from the reply.
        assertTrue(session.authorize("16505550100", "101", "secret101", false));
        assertEquals(RestSessionState.AUTHORIZED, settle(session).getState());
        assertEquals(1001L, GeneralSettings.getSettings().getCurrentUserId());
        assertSame(session, RestSession.get(1001L));
    }

    @Test
    public void requestsGetTheirResultsThroughExpiryAndLostServer() throws Exception {
        RestSession session = RestSession.createSession(Long.MIN_VALUE);
        session.authorize("16505550100", "102", "secret102", false);
        assertEquals(RestSessionState.AUTHORIZED, settle(session).getState());

        Probe ok = new Probe("/restapi/v1.0/account/~/extension/~").sendWith(session);
        assertEquals(RestApiErrorCodes.OK, ok.getResult());
        assertTrue(ok.body, ok.body.contains("\"extensionNumber\":\"102\""));

        // After expireAccessToken, the next request must still come back OK.
        session.expireAccessToken();
        assertEquals(RestApiErrorCodes.OK, new Probe("/restapi/v1.0/account/~/extension/~").sendWith(session).getResult());

        Probe missing = new Probe("/restapi/v1.0/account/~/no-such-thing").sendWith(session);
        // An HTTP failure gives HTTP_ERROR, and the status and the parsed error body are kept on
        // the request.
        assertEquals(RestApiErrorCodes.HTTP_ERROR, missing.getResult());
        assertEquals(404, missing.getHttpCode());
        assertEquals("ResourceNotFound", missing.getErrorResponse().errorCode);

        // With the server gone, the request fails with NETWORK_ERROR rather than HTTP_ERROR.
        stubserver.Main.stop();
        assertEquals(RestApiErrorCodes.NETWORK_ERROR, new Probe("/restapi/v1.0/account/~").sendWith(session).getResult());
    }
}
