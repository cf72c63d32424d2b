/*
 * Starts a fresh RatesServer before each Robolectric test and points the app at it through a
 * system property, then releases the database, clears the property and stops the server
 * afterwards. Tests call waitFor to let loader threads and the main looper run until a UI
 * condition holds.
 */
package com.zalrolia.hkrate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.data.RateDatabase;
import ratesserver.RatesServer;

/**
 * Runs each test against the rates stand-in on 127.0.0.1, reached through the app's own setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected RatesServer server;

    @Before
    public void startServer() throws Exception {
        server = RatesServer.start(0);
        System.setProperty("hkrate.server", server.url());
    }

    @After
    public void stopServer() {
        // JUnit runs @After whether the test passed or failed, so the database is released after
        // every test.
        RateDatabase.release();
        System.clearProperty("hkrate.server");
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Lets background loads and the main looper run until the condition holds (10 s at most). The
     * looper's clock moves on too, so delayed posts (auto refresh, layout) run.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Each pass advances the looper clock 50 ms, so 200 passes make the 10 s limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep gives loader threads time, since idling the looper doesn't wait for
            // them.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }
}
