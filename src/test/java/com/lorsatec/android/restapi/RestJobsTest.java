/*
 * Runs the REST jobs against a local server started for each test. setUp points the REST URL at
 * it, creates a session and waits until it is authorized; tearDown destroys every session and
 * stops the server. A job either goes through send, which waits on the shared done latch that the
 * test's anonymous subclass counts down in onCompletion, or through an API call whose outcome
 * arrives as a broadcast caught by listen and read by awaitBroadcast. rows then checks what the
 * job stored in the content provider for user 1001.
 */
package com.lorsatec.android.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.notifications.SubscriptionFilter;
import com.ixlevan.android.provider.UriHelper;
import com.lorsatec.android.restapi.account.RestPhoneNumbers;
import com.lorsatec.android.restapi.blockednumber.RestAddBlockedNumber;
import com.lorsatec.android.restapi.blockednumber.RestBlockedNumbers;
import com.lorsatec.android.restapi.callflip.RestCallFlip;
import com.lorsatec.android.restapi.calllog.CallLogAPIRest;
import com.lorsatec.android.restapi.conference.RestConference;
import com.lorsatec.android.restapi.encryption.GetServerKeyRequest;
import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.lorsatec.android.restapi.messaging.MsgApiRest;
import com.lorsatec.android.restapi.notification.PlfCreateSubscriptionReq;
import com.ixlevan.android.presence.PresenceDataStore;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.lorsatec.android.restapi.presence.RestRequestGetSpecificPresence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the REST part, each run as the app runs it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RestJobsTest {

    /**
     * Result extras are named with this prefix followed by the extra's name.
     */
    private static final String EXTRA_PREFIX = "com.ringcentralapp.android.intent.extra.";

    private Context app;
    private RestSession session;
    /**
     * It starts at one and is never reset, so within a test only the first send actually waits.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * The receiver from listen adds to this list on the main looper; awaitBroadcast reads it after
     * idling that looper.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The one-time move of the old server addresses runs first, so it keeps the stub's.
        RCMConfig.migrateToSharedPreferences(app);
        // Whatever start returns becomes the REST URL, so every request of the session goes to
        // this server.
        RCMConfig.set_REST_URL(app, stubserver.Main.start(0));
        session = RestSession.createSession(Long.MIN_VALUE);
        session.authorize("16505550100", "101", "secret101", false);
        // The sign-in completes on its own, so the state is polled at most 500 times at 20 ms,
        // about ten seconds, before the assertion below fails the test.
        for (int i = 0; i < 500 && session.getState() != RestSessionState.AUTHORIZED; i++) {
            Thread.sleep(20);
        }
        assertEquals(RestSessionState.AUTHORIZED, session.getState());
    }

    @After
    public void tearDown() {
        RestSession.destroyAll(true);
        stubserver.Main.stop();
    }

    /**
     * Fails if the session refuses the request, waits up to 20 seconds on done and then returns
     * the result code. The request must count done down itself in onCompletion, or the wait times
     * out.
     */
    private int send(RestRequest request) throws Exception {
        assertTrue(session.sendRequest(request));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return request.getResult();
    }

    /**
     * Every action name gets the app's action prefix, and a single receiver adds each matching
     * intent to broadcasts.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.ringcentralapp.android.intent.action." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Sleeps 20 ms and runs the main looper's pending work on each turn, for up to 1000 turns
     * (about 20 seconds), until count broadcasts have arrived. The count must then match exactly,
     * and the last one, at index count - 1, is returned. For example, with one broadcast already
     * seen, count 2 waits for the second and returns it.
     */
    private Intent awaitBroadcast(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && broadcasts.size() < count; i++) {
            Thread.sleep(20);
            // Receivers are called from main looper messages, and idling is what runs them here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, broadcasts.size());
        return broadcasts.get(count - 1);
    }

    /**
     * Counts the rows returned by a query on the table's URI for user 1001; the cursor is closed
     * even if counting throws.
     */
    private int rows(String table) {
        Cursor cursor = app.getContentResolver().query(UriHelper.getUri(table, 1001), null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void callLogFullSyncStoresTheRecords() throws Exception {
        listen("ACTION_GET_CALL_LOG_LIST_DONE");
        // success is only the call's own return value; the job's outcome is read from the extra of
        // the DONE broadcast.
        assertTrue(CallLogAPIRest.getInstance().getCallLogList(app, 0, 50).success);
        assertTrue(awaitBroadcast(1).getBooleanExtra(EXTRA_PREFIX + "EXTRA_CALL_LOG_SUCCESS", false));
        assertTrue(rows("call_log") > 0);
    }

    @Test
    public void messageListFullThenIncrementalSync() throws Exception {
        listen("ACTION_GET_MESSAGE_LIST_DONE", "ACTION_SYNC_MESSAGE_LIST_DONE");
        assertTrue(MsgApiRest.getInstance().getMessageList(app, 1, 50).success);
        assertTrue(awaitBroadcast(1).getBooleanExtra(EXTRA_PREFIX + "EXTRA_MSGAPI_SUCCESS", false));
        // The incremental sync needs the token that the full sync stored for the mailbox.
        assertTrue(MsgApiRest.getInstance().syncMessageList(app, 1).success);
        assertTrue(awaitBroadcast(2).getBooleanExtra(EXTRA_PREFIX + "EXTRA_MSGAPI_SUCCESS", false));
    }

    @Test
    public void blockedNumberAddedThenListed() throws Exception {
        // The add request gets its own latch, which keeps done free for the list request sent
        // after it.
        final CountDownLatch added = new CountDownLatch(1);
        RestAddBlockedNumber add = new RestAddBlockedNumber(1, "16505559999", "Spam") {
            @Override
            public void onCompletion() {
                super.onCompletion();
                added.countDown();
            }
        };
        assertTrue(session.sendRequest(add));
        assertTrue(added.await(20, TimeUnit.SECONDS));
        assertEquals(0, add.getResult());
        assertEquals(0, send(new RestBlockedNumbers(1) {
            @Override
            public void onCompletion() {
                super.onCompletion();
                done.countDown();
            }
        }));
    }

    @Test
    public void callFlipNumbers() throws Exception {
        assertEquals(0, send(new RestCallFlip(1) {
            @Override
            public void onCompletion() {
                super.onCompletion();
                done.countDown();
            }
        }));
    }

    @Test
    public void phoneNumbers() throws Exception {
        assertEquals(0, send(new RestPhoneNumbers(1, null) {
            @Override
            public void onCompletion() {
                super.onCompletion();
                done.countDown();
            }
        }));
        assertTrue(rows("phone_numbers") > 0);
    }

    @Test
    public void conferencing() throws Exception {
        // The callback is left empty; completion is seen through done instead.
        assertEquals(0, send(new RestConference(1001, new RestConference.ResultCallback() {
            @Override
            public void onCompletionCalled() {
            }
        }) {
            @Override
            public void onCompletion() {
                super.onCompletion();
                done.countDown();
            }
        }));
    }

    @Test
    public void serverKeyStoredThenRead() throws Exception {
        final StringBuilder got = new StringBuilder();
        final CountDownLatch stored = new CountDownLatch(1);
        SecretKey key = new SecretKeySpec(new byte[32], "AES");
        assertTrue(session.sendRequest(new SetServerKeyRequest(1001, "inst-7", new SetServerKeyRequest.SetServerKeyCallback() {
            // Both outcomes count stored down, so a failure shows up as its error code in got
            // rather than as a timeout.
            public void success() { got.append("stored;"); stored.countDown(); }
            public void onError(SetServerKeyRequest.ErrorCode code) { got.append(code).append(';'); stored.countDown(); }
        }, key)));
        assertTrue(stored.await(20, TimeUnit.SECONDS));
        // Every callback counts done down, so send returns on any outcome. got records which
        // callback ran, and the final assertion accepts only success in both steps.
        send(new GetServerKeyRequest("test", "inst-7", new GetServerKeyRequest.GetServerKeyCallback() {
            public void success(SecretKey k) { got.append("read ").append(k.getEncoded().length); done.countDown(); }
            public void onServerError() { got.append("server"); done.countDown(); }
            public void onAuthError() { got.append("auth"); done.countDown(); }
            public void onInitAuthError() { got.append("init"); done.countDown(); }
            public void onNetError() { got.append("net"); done.countDown(); }
        }));
        assertEquals("stored;read 32", got.toString());
    }

    @Test
    public void pushSubscriptionCreated() throws Exception {
        ArrayList<SubscriptionFilter> filters = new ArrayList<SubscriptionFilter>();
        filters.add(new SubscriptionFilter("~", "~", "message-store"));
        PlfCreateSubscriptionReq create = new PlfCreateSubscriptionReq(3, filters) {
            @Override
            public void onCompletion() {
                super.onCompletion();
                done.countDown();
            }
        };
        assertEquals(0, send(create));
        // A result of 0 doesn't show the HTTP status, so the 200 is checked separately.
        assertEquals(200, create.getHttpCode());
    }

    @Test
    public void presenceReadThenDoNotDisturbSet() throws Exception {
        listen("DND_STATUS_SUCCESS", "DND_STATUS_CHANG_FAILED");
        PresenceDataStore.getInstance(); // made on the main thread, as the screens do
        // Presence is read for user 1001 alone, so exactly one presence row is expected.
        assertEquals(0, send(new RestRequestGetSpecificPresence(new Long[] {1001L}) {
            @Override
            public void onCompletion() {
                super.onCompletion();
                done.countDown();
            }
        }));
        assertEquals(1, rows("presence"));
        // The outcome arrives as one of the two listened actions; the first broadcast must be the
        // success one, so a failure fails the test instead of timing out.
        assertTrue(PresenceAPI.updateUserStatus(app, "Available", "DoNotAcceptAnyCalls"));
        assertEquals("com.ringcentralapp.android.intent.action.DND_STATUS_SUCCESS", awaitBroadcast(1).getAction());
    }
}
