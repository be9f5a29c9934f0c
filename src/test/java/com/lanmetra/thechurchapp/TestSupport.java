/*
 * Shared helpers for the Robolectric tests: one StandInServer per JVM, reused by every test class,
 * and a polling wait that runs the main looper between checks of a condition.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmetra.standin.StandInServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class TestSupport {
    /**
     * Static, so tests in different classes reuse one server on one port; the synchronized
     * startServer guards its creation.
     */
    private static StandInServer server;

    private TestSupport() {
    }

    /** Starts the stand-in server on its port once per JVM; each call forgets what it recorded and its switches. */
    public static synchronized StandInServer startServer() {
        if (server == null) {
            try {
                // Binding PORT a second time would fail, so the server is created only while the
                // field is null.
                server = new StandInServer().start(StandInServer.PORT);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server failed to start: " + e.getMessage(), e);
            }
        }
        // Runs on every call, including the first, so each test starts with an empty record.
        server.reset();
        return server;
    }

    /** Runs the main looper's due tasks until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first lets main-thread callbacks run before each check of the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                // A 20 ms pause between polls lets background threads, such as network loads, make
                // progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
