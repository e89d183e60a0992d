/*
 * Exercises the telephony layer below the UI. setUp saves a SIP account and resets SipLib's
 * registration and answer codes. start initializes WtlInstance, creates one RcTelephonyService and
 * sends a registration whose callback logs outcomes into registration. pumpUntil runs each started
 * telephony command in that service and idles the main looper, so SipLib's callbacks reach the
 * call's TelephonyCallback, which logs into events, only while pumping. The tests cover an
 * outgoing call and hangup, a failed registration with retry and a busy callee, a hangup the stack
 * rejects, and an incoming call ended by the far end.
 */
package com.ixlevan.wtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;
import com.ixlevan.wtl.internal.SipLib;
import com.ixlevan.wtl.service.RcTelephonyService;
import com.ixlevan.wtl.utils.AccountManagment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * SIP registration and calls as the app runs them: commands go through RcTelephonyService to the
 * SIP stack stand-in, whose callbacks drive the call state machine.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallFlowTest {

    private Application app;
    private ServiceController<RcTelephonyService> service;
    private AccountAuthority account;
    /**
     * Call callback events in arrival order: confirmed, media, or finished with its code. Tests
     * read the last entry and count the finishes.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * One entry per registration outcome, either ok with the expiry or failed with the code.
     */
    private final List<String> registration = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from these: registration and outgoing INVITEs succeed with 200 unless a
        // test changes them.
        SipLib.setRegistrationResult(200);
        SipLib.setRemoteAnswer(200);
        account = new AccountAuthority("101", "secret", "101", "sip.test", "127.0.0.1", "tcp", "PLAIN");
        AccountManagment.saveAccount(app, account, false);
        // The registration state is static and outlives a test.
        ((RcRegistrationManager) PhoneManager.registrationManager()).dispose();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // The controller exists only if start ran.
            service.destroy();
        }
    }

    private void start() {
        WtlInstance.initialize(app, false);
        // create runs only onCreate. Commands arrive later through pumpUntil's onStartCommand
        // calls.
        service = Robolectric.buildService(RcTelephonyService.class).create();
        PhoneManager.registrationManager().setRegistrationCallback(new RegistrationManager.RegistrationCallback() {
            @Override
            public void onRegistrationSuccess(int expires) {
                registration.add("ok " + expires);
            }

            @Override
            public void onRegistrationFailed(int code, String reason) {
                registration.add("failed " + code);
            }
        });
        // The cast picks the overload that takes an IncomingCallCallback for the null argument.
        // The incoming-call test adds its own callback through addIncomingCallCallbacks instead.
        PhoneManager.registrationManager().register(account, (RegistrationManager.IncomingCallCallback) null);
    }

    /** Runs started commands in the service and the main looper until the condition holds. */
    private void pumpUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after five seconds of wall-clock time, with rounds about 5 ms apart.
        long end = System.currentTimeMillis() + 5000;
        // Local to each pump, so ids start again from 1 on every call to pumpUntil.
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            Intent next;
            // Drains every pending start intent before idling. Intents for other services are
            // dequeued and ignored.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (RcTelephonyService.class.getName().equals(next.getComponent().getClassName())) {
                    service.get().onStartCommand(next, 0, ++startId);
                }
            }
            // Idling after the commands runs anything they posted to the main thread before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // A short pause between rounds, so results that arrive later still fall within the
            // five-second bound.
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    private TelephonyCallback recorder() {
        return new TelephonyCallback() {
            @Override
            public void onConfirmed() {
                events.add("confirmed");
            }

            @Override
            public void onMediaRouted() {
                events.add("media");
            }

            @Override
            public void onFinished(int code) {
                events.add("finished " + code);
            }
        };
    }

    @Test
    public void registersThenCallGoesThroughItsStatesAndHangsUp() throws Exception {
        start();
        pumpUntil(() -> PhoneManager.registrationManager().isRegistred());
        // The first outcome must be a success with a 3600 s expiry.
        assertEquals("ok 3600", registration.get(0));
        // Renewal is due 900 s before a 3600 s expiry.
        assertEquals(2700, RcRegistrationManager.getRegExpireInterval());

        final TelephonyCall call = PhoneManager.createCall(account);
        call.subscribe(recorder());
        // invite sets IN_PROGRESS at once, before any command has been pumped.
        call.invite("102", "101");
        assertEquals(CallState.IN_PROGRESS, call.state());
        // Reaching TALK is not enough: the confirmed callback must also have been delivered to the
        // recorder.
        pumpUntil(() -> call.state() == CallState.TALK && events.contains("confirmed"));
        assertTrue(call.getCallStartTime() > 0);

        // hangUp sets FINISHED synchronously. TERMINATED and removal from PhoneManager happen only
        // while pumping.
        call.hangUp();
        assertEquals(CallState.FINISHED, call.state());
        pumpUntil(() -> call.state() == CallState.TERMINATED && PhoneManager.calls().isEmpty());
        // The last event carries the 200 of the ended call, and exactly one finished event is sent
        // over the whole call.
        assertEquals("finished 200", events.get(events.size() - 1));
        assertEquals(1, events.stream().filter(e -> e.startsWith("finished")).count());
    }

    @Test
    public void failedRegistrationAndBusyCalleeEndTheirPaths() throws Exception {
        // Set before start, so the first registration fails with 503.
        SipLib.setRegistrationResult(503);
        start();
        // Waits for any outcome, because isRegistred would stay false after a failure.
        pumpUntil(() -> !registration.isEmpty());
        assertEquals("failed 503", registration.get(0));
        assertFalse(PhoneManager.registrationManager().isRegistred());
        // After a failure the watchdog renews in 150 s.
        assertEquals(150, RcRegistrationManager.getRegExpireInterval());

        // Setting 200 and registering again recovers from the failure without a new service.
        SipLib.setRegistrationResult(200);
        PhoneManager.registrationManager().register(account, (RegistrationManager.IncomingCallCallback) null);
        pumpUntil(() -> PhoneManager.registrationManager().isRegistred());

        // Every later INVITE is answered with 486, so the call ends without ever being confirmed.
        SipLib.setRemoteAnswer(486);
        final TelephonyCall call = PhoneManager.createCall(account);
        call.subscribe(recorder());
        call.invite("103", "101");
        // A non-empty events list shows that the finish callback arrived, not just the state
        // change.
        pumpUntil(() -> call.state() == CallState.TERMINATED && !events.isEmpty());
        assertEquals("finished 486", events.get(events.size() - 1));
        assertFalse(events.contains("confirmed"));
        assertTrue(PhoneManager.calls().isEmpty());
    }

    @Test
    public void hangupTheStackRefusesRemovesTheCall() throws Exception {
        start();
        pumpUntil(() -> PhoneManager.registrationManager().isRegistred());
        // A call the SIP stack never saw: its hangup command fails and the call is dropped.
        final RcTelephonyCall call = (RcTelephonyCall) PhoneManager.createCall(account);
        // Forced into IN_PROGRESS so that hangUp acts even though no invite was sent.
        call.setCallState(CallState.IN_PROGRESS);
        call.hangUp();
        // Only the call's removal is awaited; TERMINATED is then checked as the state the refused
        // hangup leaves.
        pumpUntil(() -> PhoneManager.calls().isEmpty());
        assertEquals(CallState.TERMINATED, call.state());
    }

    @Test
    public void incomingCallIsOfferedAnsweredAndEndedByTheFarEnd() throws Exception {
        final List<TelephonyCall> offered = new ArrayList<TelephonyCall>();
        RegistrationManager.IncomingCallCallback onCall = new RegistrationManager.IncomingCallCallback() {
            @Override
            public void onCall(TelephonyCall call) {
                offered.add(call);
            }
        };
        // Added before start so the offer is caught, and removed in finally so the callback is not
        // left on the registration manager for later tests.
        PhoneManager.registrationManager().addIncomingCallCallbacks(onCall);
        try {
            start();
            pumpUntil(() -> PhoneManager.registrationManager().isRegistred());
            // SipLib returns the call at once; the offer to the callbacks arrives only while
            // pumping.
            final TelephonyCall call = SipLib.incomingCall("6505550100", "Far End");
            pumpUntil(() -> !offered.isEmpty());
            // The offered call must be the same one SipLib returned.
            assertEquals(call, offered.get(0));
            assertTrue(call.callInfo().isIncoming());
            assertEquals("6505550100", call.callInfo().from());

            call.subscribe(recorder());
            call.answer();
            pumpUntil(() -> call.state() == CallState.TALK && events.contains("confirmed"));

            // The far end hangs up with 487, which must come back as the finish code.
            SipLib.remoteHangup(call.getId(), 487);
            pumpUntil(() -> events.contains("finished 487"));
            assertTrue(PhoneManager.calls().isEmpty());
        } finally {
            ((RcRegistrationManager) PhoneManager.registrationManager()).removeIncomingCallCallback(onCall);
        }
    }
}
