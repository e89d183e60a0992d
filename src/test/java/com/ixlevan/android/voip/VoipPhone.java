/*
 * Signs the app in, can wait for SIP registration, and does the service dispatch that Robolectric
 * leaves undone. On each waitFor poll, runService drains stopped and then started
 * telephony-service intents into a single RcTelephonyService controller, and only then checks the
 * caller's condition, so service work happens only inside waits. started and open take the next
 * started activity of a given class and build it; dial uses the session's dial pad and builds the
 * validation screen. One instance holds the service controller and its start-id counter, so it
 * belongs to one test.
 */
package com.ixlevan.android.voip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.ringout.CallValidator;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.service.RcTelephonyService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app signed in with VoIP on, as the settings after sign-in say: the HTTP registration on the server
 * replacement gives the SIP account and the SIP stack stand-in registers it. Robolectric does not run
 * started services: the commands the app starts for the telephony service are run here, as Android would.
 */
final class VoipPhone {

    final Application app = RuntimeEnvironment.getApplication();
    final AppSession session;
    final IxleVanMain main;
    /**
     * Created on the first start command and destroyed when a stop arrives. It is null while the
     * service is not running.
     */
    private ServiceController<RcTelephonyService> service;
    /**
     * Counts start commands so each onStartCommand gets a new id: 1, then 2, and so on.
     */
    private int startId;
    /** Android hands a result to the receiver's handler (the main looper); Robolectric's calls it on the sender's thread. */
    private final Handler mainLooper = new Handler(Looper.getMainLooper());

    VoipPhone(AppSession session) throws Exception {
        // Registered by default, since the call tests need a working SIP account before the first
        // call.
        this(session, true);
    }

    /** Signs in; with registered, waits for the SIP registration too. */
    VoipPhone(AppSession session, boolean registered) throws Exception {
        this.session = session;
        main = session.signIn();
        if (registered) {
            // Polls through waitFor, so the commands that sign-in started are run in the service
            // while waiting.
            waitFor("the SIP registration", () -> PhoneManager.registrationManager().isRegistred());
        }
    }

    /** Runs the commands started for the telephony service (and stops it when told); true, to be chained into a condition. */
    boolean runService() {
        Intent next;
        // The app stops the service before it starts the commands that follow (a stop comes first).
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            // Only a stop of the telephony service, while one exists, destroys it. Stops of other
            // services are dequeued and dropped.
            if (service != null && RcTelephonyService.class.getName().equals(next.getComponent().getClassName())) {
                service.destroy();
                service = null;
            }
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (RcTelephonyService.class.getName().equals(next.getComponent().getClassName())) {
                if (service == null) {
                    // create runs only onCreate. Commands reach the service through onStartCommand
                    // below.
                    service = Robolectric.buildService(RcTelephonyService.class).create();
                }
                // The receiver is wrapped so each result is posted to the main looper and
                // delivered when that looper runs, not on the thread doing this polling.
                final ResultReceiver receiver = next.getParcelableExtra(RcTelephonyService.EXTRA_STATUS_RECEIVER);
                if (receiver != null) {
                    next.putExtra(RcTelephonyService.EXTRA_STATUS_RECEIVER, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int code, Bundle data) {
                            mainLooper.post(() -> receiver.send(code, data));
                        }
                    });
                }
                // Pre-increment, so the first command gets id 1.
                service.get().onStartCommand(next, 0, ++startId);
            }
        }
        // Always true, so the call can sit at the head of an && chain without changing the
        // outcome.
        return true;
    }

    void waitFor(String what, BooleanSupplier condition) {
        // runService runs on every poll before the condition, so the condition sees the effects of
        // commands started since the last poll.
        AppSession.waitUntil(what, () -> runService() && condition.getAsBoolean());
    }

    /** Waits for the app to start an activity of the given class (others started meanwhile are passed over). */
    Intent started(Class<? extends Activity> type) {
        // A one-element array lets the lambda keep the match, because locals captured by a lambda
        // must be effectively final.
        final Intent[] found = new Intent[1];
        waitFor("the start of " + type.getSimpleName(), () -> {
            // Each poll dequeues one started activity. Intents that don't match, or that have no
            // component, are consumed and are no longer available to later calls.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Dials the number on the main screen's dial pad and runs the call's validation, which the app starts for a result. */
    void dial(String number) {
        session.dial(number);
        // Idling the main looper lets the dial's posted work start the validation activity before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Built from the main screen's pending for-result intent. setup takes the validation
        // screen through its lifecycle to resumed.
        Robolectric.buildActivity(CallValidator.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
    }

    <T extends Activity> T open(Class<T> type) {
        // Waits for the start intent of the given class, then builds and resumes the activity with
        // that intent.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }
}
