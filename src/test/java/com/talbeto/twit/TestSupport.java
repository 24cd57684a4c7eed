/*
 * Shares one service across the whole test run. The service starts on first use, and its address
 * is published in the twit.service.url system property before the app reads it. Tests drive the
 * app by idling Robolectric's main looper in short polls until a condition holds. They also build
 * the next activity a screen started and look up the newest request the service recorded for an
 * action. The service lives in a static, so every test in the JVM sees the same growing request
 * log.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talbeto.twit.standin.TwitServiceStandIn;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: one stand-in service for the run, with the app pointed at it, and waiting
 * while the app's background tasks talk to it.
 */
public final class TestSupport {

    /**
     * Created on the first call to service() and kept for the whole JVM, so requests from earlier
     * tests stay in its log.
     */
    private static TwitServiceStandIn service;

    /**
     * Call before the app's classes are used (first thing in @Before): the app reads the service
     * address once.
     */
    public static synchronized TwitServiceStandIn service() {
        if (service == null) {
            try {
                service = TwitServiceStandIn.start(0);
            } catch (IOException e) {
                // A service that cannot start becomes an AssertionError, so callers need not
                // declare IOException.
                throw new AssertionError(e);
            }
            // Set only on the first call; later calls return the running service and leave the
            // property alone.
            System.setProperty("twit.service.url", service.url());
        }
        return service;
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Each of the 500 rounds sleeps at least 20 ms, so 500 × 20 ms gives the ten-second limit,
        // plus the time spent idling and checking.
        for (int i = 0; i < 500; i++) {
            // Idling first runs work that background tasks posted to the main looper, so the check
            // below sees its effects in the same round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The next activity the given one started, built and resumed as Android would.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        // The array carries the intent out of the lambda, which may only capture effectively final
        // locals. getNextStartedActivity removes the intent it returns, so it is read once and
        // kept.
        waitFor(expected.getSimpleName() + " to start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            fail("started " + started[0].getComponent().getClassName() + " instead of " + expected.getName());
        }
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // is ready to interact with.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /**
     * The last request the service received with this action, or null.
     */
    public static Map<String, String> lastRequest(String action) {
        List<Map<String, String>> requests = service().requests();
        // Walks from newest to oldest so the latest match wins; an empty log or no match gives
        // null.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (action.equals(requests.get(i).get("action"))) {
                return requests.get(i);
            }
        }
        return null;
    }
}
