package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import farmserver.FarmServer;

import java.util.function.BooleanSupplier;

/** Base of the app's tests: the server stand-in runs for the whole test run. */
public abstract class AppTest {
    static FarmServer server;

    static synchronized FarmServer server() throws Exception {
        if (server == null) {
            server = new FarmServer(FarmServer.loadSettings()).start();
        }
        return server;
    }

    public AppTest() {
        try {
            server();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds: web calls answer on a worker thread. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }
}
